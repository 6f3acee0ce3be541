/*
 * Parses version strings such as "1.2.3rc2" into numeric parts, an optional pre-release qualifier
 * and a number after that qualifier, and orders them. setVersion drives parsing:
 * parseVersionString splits the text into tokens, convertVersionToken ranks each one, and the
 * first token ranked below zero becomes the qualifier. compareVersions then orders two parsed
 * versions by numeric parts, then by qualifier rank, then by post-qualifier number.
 */
package org.vallavik.util;

import java.util.ArrayList;

public class Version {

	/** Version number is given by the digits and characters in x.x.x.x 
	 * later digits count less.  */
	private int[] numbers;
	/** alpha, beta or release-candidate qualifier; counts as less than the plain version */
	private String qualifier;
	private String fullString;
	/** the digits after the qualifier, or zero */
	private int postQualifier;
	
	public Version(String versionString){
		setVersion(versionString);
	}

	private void init(){
		numbers = null;
		qualifier = null;
		postQualifier = 0;
	}

	/**
	 * Splits at '.' and wherever the text changes between letter and non-letter or between digit
	 * and non-digit, skipping spaces. For example, "1.2.3rc2" gives ["1","2","3","rc","2"]. The
	 * loop runs one past the end, and the failed charAt there yields a '.', which flushes the last
	 * token.
	 */
	private static ArrayList parseVersionString(String s){
		ArrayList list = new ArrayList();
		if(s==null || s.length() < 1){
			return list;
		}
		String token = "";
		char c = '.';
		char lastChar = c;
		for(int i=0; i<=s.length(); i++){
			try {
				c = s.charAt(i);
			} catch(Exception e){
				c = '.'; // end
			}
			if(c == ' '){
				continue ;
			}
			boolean split = false;
			if(c == '.'){
				split = true;
			} else {
				if(Character.isLetter(lastChar) != Character.isLetter(c)){
					split = true; // changed between letter and non-letter
				} else if(Character.isDigit(lastChar) != Character.isDigit(c)){
					split = true;
				}
			}
			lastChar = c;
			if(split){
				if(token.length() > 0){
					list.add(token);
					token = "";
				}
			}
			if(c != '.'){
				token = token + c;
			}
		}
		return list;
	}

	/**
	 * Integers map to their value. Alpha, beta and release-candidate style words map to -3, -2 and
	 * -1, and any other text, empty text or null maps to 0. So a plain version outranks every
	 * qualifier.
	 */
	private static int convertVersionToken(String token){
		int value = 0;
		try {
			value = Integer.parseInt(token);
			return value;
		} catch(Exception e){
			// not a number
		}
		if (token==null || token.length() < 1){
			return 0;
		}
		token = token.toLowerCase();
		if(token.startsWith("a")){
			// alpha 
			return -3;
		} else if(token.startsWith("b")){
			// beta
			return -2;
		} else if (token.startsWith("rc") || token.startsWith("release") || token.startsWith("preview") || token.startsWith("final")){
			// release candidate
			return -1;
		}
		return 0;
	}
	
	public void setVersion(String versionString){
		init();
		fullString = versionString;
		ArrayList list = parseVersionString(versionString);
		// qualIndex stays at the list size when there is no qualifier, which makes every token a
		// numeric part.
		int qualIndex = list.size();
		for(int i=0; i<list.size(); i++){
			String stoken = (String)list.get(i);
			int tokenValue = convertVersionToken(stoken);
			if(tokenValue < 0){
				qualifier = stoken;
				qualIndex = i; 
				break;
			}
		}
		// Only the one token after the qualifier is kept as postQualifier; any further tokens are
		// ignored.
		if((qualIndex + 1)<list.size()){
			String stoken = (String)list.get(qualIndex+1);
			postQualifier = convertVersionToken(stoken);
		}
		if((list.size()-qualIndex) > 2){
			System.out.println("too many post-qualifier tokens");
		}
		numbers = new int[qualIndex];
		for(int i=0; i<qualIndex; i++){
			String stoken = (String)list.get(i);
			numbers[i] = convertVersionToken(stoken);
		}
	}

	public String toString(){
		String version = "";
		for(int i=0; i<numbers.length; i++){
			version += numbers[i];
			if(i!=(numbers.length-1)){
				version += ".";
			}
		}
		if(qualifier != null){
			version += qualifier;
			if(postQualifier > 0){
				version += postQualifier;
			}
		}
		return version;
	}

	public boolean isGreaterThan(String versionString){
		return isGreaterThan(new Version(versionString));
	}

	public boolean isGreaterThan(Version v){
		return compareVersions(this, v)>0;
	}

	public static int compareVersions(String a, String b){
		Version va = new Version(a);
		Version vb = new Version(b);
		return compareVersions(va, vb);
	}
	
	public static int compareVersions(Version a, Version b){
		// A version with fewer parts is padded with zeros, so "1.2" equals "1.2.0". A missing
		// qualifier ranks 0, so "1.0" > "1.0rc1" > "1.0b1" > "1.0a1".
		for(int i=0; i<a.numbers.length || i<b.numbers.length; i++){
			int ai = 0;
			try {
				ai = a.numbers[i];
			} catch(Exception e){
				ai = 0;
			}
			int bi = 0;
			try {
				bi = b.numbers[i];
			} catch(Exception e){
				bi = 0;
			}
			if(ai > bi){
				return 1;
			}
			if(ai < bi){
				return -1;
			}
		}
		int ai = convertVersionToken(a.qualifier);
		int bi = convertVersionToken(b.qualifier);
		if(ai > bi){
			return 1;
		}
		if(ai < bi){
			return -1;
		}
		if(a.postQualifier > b.postQualifier){
			return 1;
		}
		if(a.postQualifier < b.postQualifier){
			return -1;
		}
		return 0;
	}
}
