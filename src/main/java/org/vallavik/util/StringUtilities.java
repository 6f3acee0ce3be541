/*
 * Static helpers for turning numbers into short text, pulling numbers out of text lines and
 * reading and writing line-based text files. The relativePath pair shortens a file path against a
 * base directory or the home directory. fromExpString and toExpString convert between integers and
 * a compact mantissa-e-exponent form, and round hands its digit work to roundByHand. Line parsing
 * builds on isComment, scan and parseFoci, and scanLines joins readLines with scan to turn a whole
 * file into numeric tokens per line. The class holds no state.
 */
package org.vallavik.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtilities {
	
	/**
	 * Resolves f against the home directory and marks the result with "~/". For example, with home
	 * /home/u, the file /home/u/docs/a.txt comes back as "./docs/a.txt", which becomes
	 * "~/docs/a.txt". An absolute path returned by the two-argument form starts with "/" and is
	 * passed through without the prefix.
	 */
	public static String relativePath(File f){
		File pwd = new File(System.getProperty("user.home"));
		String relative = relativePath(pwd, f);
		if(relative.startsWith("/")){
			return relative;
		}
		if(relative.startsWith("./")){
			relative = relative.substring(2);
		}
		relative = "~/" + relative;
		return relative;
	}
	
	public static String relativePath(File current, File f){
		/* Return the relative path to f from the current file, or the
		 * absolute path of f if that is shorter.  */
		String sep = System.getProperty("file.separator");
		// Both paths are made absolute so that their leading directory names can be matched token
		// by token.
		String base = current.getAbsolutePath();
		String path = f.getAbsolutePath();
		StringTokenizer baseTokens = new StringTokenizer(base, sep);
		StringTokenizer pathTokens = new StringTokenizer(path, sep);
		String relative = "";
		while(baseTokens.hasMoreTokens() && pathTokens.hasMoreTokens()){
			String baseToken = baseTokens.nextToken();
			String pathToken = pathTokens.nextToken();
			// Matching leading names are shared ancestors and add nothing to the relative path.
			if(baseToken.equals(pathToken)){
				continue ; // keep looping
			} else {
				// a difference: go up one level and into the path's token
				relative = "../" + pathToken;
				break ; 
			}
		}
		for(int i=0; i<baseTokens.countTokens(); i++){
			// need to add a parent for each of these...
			relative = "../" + relative;
		}
		// When the base is a full prefix of the file's path, nothing has been built yet. A "./" is
		// added only if more than one name remains.
		if(relative.length() == 0 && pathTokens.countTokens() > 1){
			relative = "./";
		}
		while(pathTokens.hasMoreTokens()){
			// A separator is added only between names. An empty result or one already ending in
			// "/" gets none.
			if(relative.length() > 0 && !relative.endsWith("/")){
				relative = relative + "/";
			}
			relative = relative + pathTokens.nextToken();
		}
		if(f.isDirectory() && relative.length() > 0){
			relative = relative + "/";
		}
		String absolute = f.getAbsolutePath();
		// The absolute path wins only when it is strictly shorter. In the "../v/x" case it is
		// "/home/v/x", 9 characters against 6, so the relative form is kept.
		if(absolute.length() < relative.length()){
			relative = absolute;
		}
		return relative;
	}
	
	/**
	 * Accepts either a plain integer or mantissa "e" exponent, for example "5e3" gives 5 * 1000 =
	 * 5000. Text with no 'e' that is not an integer gives -1. A mantissa or exponent that is not
	 * an integer throws NumberFormatException from the second parse.
	 */
	public static int fromExpString(String exp){
		int result = -1;
		try {
			result = Integer.parseInt(exp);
			return result;
		}
		catch(NumberFormatException e){
			// e followed by a number
		}
		int index = exp.indexOf("e");
		if(index == -1){
			return -1;
		}
		String mantissa = exp.substring(0, index);
		String exponentText = exp.substring(index+1, exp.length());
		int mult = Integer.parseInt(mantissa);
		int exponent = Integer.parseInt(exponentText);
		// The power is computed as a double and cast to int before multiplying, so the result
		// wraps on int overflow.
		result = mult * (int)Math.pow(10, exponent);
		return result;
	}
	
	/**
	 * Only numbers ending in at least two zeros are shortened, so 1500 becomes "15e2" while 150
	 * stays "150". fromExpString reads either form back.
	 */
	public static String toExpString(int i){
		String trial = i+"";
		if(trial.endsWith("00")){
			int exp = 0;
			while(trial.endsWith("0")){
				trial = trial.substring(0, trial.length()-1);
				exp++;
			}
			if(exp>0){
				trial = trial + "e" + exp;
			}
		}
		return trial;
	}
	
	
	/**
	 * Pads on the left with spaces up to width i. Text already longer than i is returned
	 * unchanged.
	 */
	public static String rightAlign(String s, int i){
		int l = s.length();
	
		if (l > i){
			// too long: returned unchanged
		} else {
			for(int j=0; j<(i-l); j++){
			    s = " " + s;
			}
		}

		return s;
	}
	
	/**
	 * Cuts the double's text to max characters but keeps any exponent part whole. For example,
	 * 1.2345678E-5 with max 8 keeps "E-5" (3 characters) and cuts the mantissa to 5, giving
	 * "1.234E-5".
	 */
	public static String trim(double value, int max){
		String s = value+"";
		if(s.length() < max){
			return s;
		}
		int i = s.indexOf("E");
		if(i < 0){
			// Without an exponent the text is simply cut, so digits past max are dropped rather
			// than rounded.
			s = s.substring(0, max);
			return s;
		}
		StringTokenizer st = new StringTokenizer(s, "E");
		if(st.countTokens() != 2){
			System.out.print("util.trim() - weird! ");
			System.out.println(st.countTokens()+" tokens!");
		}
		String first = st.nextToken();
		String second = "E" + st.nextToken();
		int length = second.length();
		if(second.length() >= max){
			System.out.print("util.trim() - weird! ");
			System.out.println("second="+st.countTokens());
		}
		// The mantissa gets whatever room is left after the exponent part.
		first = first.substring(0, max - length);
		s = first + second;
		return s;
	}
	
	/* Round to the specified number of decimal places.  Non-recursive, 
	 * performed by hand.  Numbers ending with 5 get rounded up.  */
	public static String round(double d, int decimal){
		// BigDecimal's plain text avoids scientific notation, so the fraction digits can be read
		// straight after the '.'.
		String text = Double.isFinite(d) ? BigDecimal.valueOf(d).toPlainString() : Double.toString(d);
		boolean neg = (d<0)?true:false;
		long coefficent = 0;
		if(neg){
			// The whole part is truncated toward zero, so the sign of the value is carried
			// separately in neg.
			coefficent = (long)Math.ceil(d);
		} else {
			coefficent = (long)Math.floor(d);
		}
		int index = text.indexOf(".");
		// No '.' occurs for NaN, Infinity and large whole numbers, whose text is returned unchanged.
		if(index == -1){
			// no decimal change
			return text;
		}
		String s = text.substring(index+1);
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[chars.length];
		for(int i=0; i<chars.length; i++){
			// Each fraction character becomes its digit value, one byte per decimal place.
			bytes[i] = (byte)Character.getNumericValue(chars[i]);
		}
		return roundByHand(neg, coefficent, bytes, decimal);
	}
	
	/**
	 * Rounds the fraction digits half up, away from zero, and builds the result text from the
	 * whole part and the kept digits.
	 */
	private static String roundByHand(boolean neg, long coefficent, byte[] digits, int decimal){
		if(decimal < 1){
			// Zero or fewer places returns only the truncated whole part, so -2.7 gives "-2".
			return coefficent+"";
		}
		if(decimal >= digits.length){
			// Asking for more places than exist keeps every digit, with no rounding step.
			decimal = digits.length;
		}
		if(decimal < digits.length){
			// Setting the first dropped digit to 10 makes the carry loop add one to the last kept
			// digit. For example, 2.346 to 2 places has digits [3,4,6]; the 6 becomes 10 and
			// carries, giving [3,5,0] and "2.35".
			if(digits[decimal]>=5){
				digits[decimal] = (byte)10; // up the digit by 1
			}
			for(int i=decimal; i>0; i--){
				while(digits[i]>9){
					digits[i-1]++;
					digits[i] -= 10;
				}
			}
			// A carry out of the first fraction digit moves the whole part one step away from
			// zero. For example, 1.96 to 1 place gives digits [10,0], then 2 with [0], then "2".
			while(digits[0] > 9){
				// carry away from zero
				if(neg){
					coefficent--;
				} else {
					coefficent++;
				}
				digits[0] -= 10;
			}
		}
		String result = Long.toString(coefficent)+".";
		for(int i=0; i<decimal; i++){
			result += digits[i];
		}
		// Trailing zeros are removed, and the loop stops at the '.', so "2.0" becomes "2." and the
		// next step gives "2".
		while(result.endsWith("0")){
			result = result.substring(0, result.length() - 1);
		}
		if(result.endsWith(".")){
			result = result.substring(0, result.length()-1);
		}
		// The sign is added back here because a whole part of zero prints without a minus. For
		// example, -0.46 to 1 place gives "0.5" before this step and "-0.5" after it.
		if(neg && !result.startsWith("-")){
			result = "-" + result;
		}
		return result;
	}
	
	/* scan a line for numbers: runs of digits, '.', '-' and 'E' that parse
	 * as a number.  */
	public static String[] scan(String line){
		// A run of candidate characters is kept only if Double.parseDouble accepts it. For
		// example, "x=1.5, y=-2E3" yields "1.5" and "-2E3", while a lone "-" or "E" is dropped.
		ArrayList list = new ArrayList();
		int length = line.length();
		int last = -1;
		char c = ' ';
		for(int i=0; i<length; i++){
			c = line.charAt(i);
			if(Character.isDigit(c) || c=='.' || c=='-' || c =='E'){
				if(last<0){
					last = i; // a new string of numerals
				}
			} else {
				if(last>=0){
					// the numeric string has just ended
					String sub = line.substring(last, i);
					last = -1;
					try {
						Double.parseDouble(sub);
						list.add(sub);
					} catch(Throwable t){
						// was not a number
					}
				}
			}
		}
		// A run that reaches the end of the line is never closed by a non-numeric character, so it
		// is checked here.
		if(last > -1){
			// finish last token
			try {
				Double.parseDouble(line.substring(last, length));
				list.add(line.substring(last, length));
			} catch(Throwable t){
				// was not a number
			}
		}
		String[] s = new String[list.size()];
		for(int i=0;i<list.size(); i++){
			s[i] = (String)list.get(i);
		}
		return s;
	}
	
	/**
	 * Needs at least 8 characters and at least 8 digits, with no letters and no '/'. Separators
	 * such as '-' or spaces are allowed, so "123-45-6789" passes.
	 */
	public static boolean isSSN(String ssn){
		if(ssn == null){ return false; }
		if(ssn.length() < 8){ return false; }
		int digits = 0;
		for(int i=0; i<ssn.length(); i++){
			char c = ssn.charAt(i);
			if(Character.isLetter(c)){ return false; }
			if(c == '/'){ return false; }
			if(Character.isDigit(c)){ digits++; }
		}
		return (digits>=8);
	}
	
	public static String lineBreak(){
		String st = System.getProperty("os.name");
		// Windows systems get CRLF; every other os.name gets a bare LF.
		if(st.startsWith("Win")){
				return "\r\n";
		}
		return "\n";
	}
	
	public static boolean isComment(String[] line){
		if(line != null && line.length >= 1){
			return isComment(line[0]);
		} else {
			return false;
		}
	}
	
	public static boolean isComment(String line){
		if(line == null){
			return false;
		}
		return line.startsWith("#") || line.startsWith("//");
	}
	
	/**
	 * True only if the line has at least one '-' or '_' and nothing else but spaces, tabs, CR, LF
	 * or NUL characters. An empty or all-blank line is false.
	 */
	public static boolean isHeader(String line){
		/* anything with only dashes and whitespace */
		boolean dash = false;
		for(int i=0; i<line.length(); i++){
			char c = line.charAt(i);
			if(c == ' ' || c == '\t' || c =='\n' || c=='\r' || c==0){
				continue ; // whitespace, ignore
			}
			if(c == '-' || c == '_'){
				dash = true;
			} else {
				return false;
			}
		}
		return dash;
	}
	
	
	public static String[] parseFoci(String line){
		return parseFoci(line, -1);
	}
	
	/**
	 * Looks for three numeric tokens in a row, split on whitespace or commas. It returns them with
	 * the text before, the text after (null when z is the last token) and the two separators, as
	 * {x, y, z, before, after, sep1, sep2}. A line with no such triple, or a comment line, comes
	 * back as a one-element array. For "p1 1.0, 2.0 3.0 note" it gives 1.0, 2.0, 3.0, "p1 ", "
	 * note", ", " and " ".
	 */
	public static String[] parseFoci(String line, int startingIndex){
		if(line==null){
			return new String[0];
		}
		if(isComment(line)){
			// comment lines are returned whole
			return new String[] { line };
		}
		// Commas with spaces around them yield empty tokens, which the next loop drops.
		String[] split = line.split("\\s|,");
		ArrayList list = new ArrayList();
		for(int i=0; i<split.length; i++){
			if(split[i].length()>0){
				list.add(split[i]);
			}
		}
		split = new String[list.size()];
		for(int i=0; i<split.length; i++){
			split[i] = (String)list.get(i);
		}
		if(split.length == 0){
		  return split;
		}
		int first = 0; // first time x, y and z are seen consecutively
		// An index of -1 asks for a search; any other index only checks that the three tokens from
		// that position parse.
		if(startingIndex == -1){
		  first = findFociStart(split);
		} else {
		  first = checkFociStart(split, startingIndex);
		}
		if(first == -1){
			// none found: return whole line
			return new String[] { line };
		}
		String[] xyz = new String[] { split[first], split[first+1], split[first+2] };
		String before = null;
		String after = null;
		int startIndex = 0;
		int tempIndex = 0;
		// The search walks past each earlier token in turn, so that x is found after them and not
		// inside an earlier token with the same text. For example, in "11 1 2 3" the "1" is found
		// after "11", not inside it.
		for(int i=0; i<first; i++){
			tempIndex = line.indexOf(split[i], tempIndex);
			tempIndex += split[i].length();
		}
		startIndex = line.indexOf(xyz[0], tempIndex);
		before = line.substring(0, startIndex);
		startIndex += xyz[0].length();
		tempIndex = line.indexOf(xyz[1], startIndex);
		String sep1 = line.substring(startIndex, tempIndex);
		startIndex = tempIndex;
		startIndex += xyz[1].length();
		tempIndex = line.indexOf(xyz[2], startIndex);
		String sep2 = line.substring(startIndex, tempIndex);
		startIndex = tempIndex;
		startIndex += xyz[2].length();
		if((first+3) < split.length){
			after = line.substring(startIndex);
		}
		return new String[] { xyz[0], xyz[1], xyz[2], before, after, sep1, sep2 };
	}
	
	/**
	 * Returns the index of the first of three numeric tokens in a row, or -1. A token that does
	 * not parse, or parses as NaN, clears any partial match, so "1 2 a 3 4 5" starts at the 3.
	 */
	private static int findFociStart(String[] split){
	  String[] xyz = new String[] { null, null, null };
	  int first=-1;
	  for(int i=0; i<split.length; i++){
	    float f = Float.NaN;
	    boolean success = true;
	    try {
	      f = Float.parseFloat(split[i]);
	    }
	    catch(Exception e){
	      success = false;
	    }
	    if(!success || Float.isNaN(f)){
	      if(xyz[0] != null){
	        // interrupting text
	        xyz[0] = null;
	        xyz[1] = null;
	        xyz[2] = null;
	      }
	      continue;
	    }
	    for(int j=0; j<3; j++){
	      if(xyz[j]==null){
	        xyz[j] = split[i];
	        if(j==0){
	          first = i;
	        }
	        break;
	      }
	    }
	    if(xyz[2] != null){
	      break; // enough
	    }
	  }
	  if(xyz[2] == null){
	    first = -1; // xyz was not found
	  }
	  return first;
	}

	/**
	 * Tokens past the end of the array throw inside the try and are reported as -1, like tokens
	 * that do not parse.
	 */
	private static int checkFociStart(String[] split, int start){
	  for(int i=0; i<3; i++){
	    boolean success = true;
	    try {
	      Float.parseFloat(split[start+i]);
	    }
	    catch(Exception e){
	      success = false;
	    }
	    if(!success){
	      return -1;
	    }
	  }
	  return start;
	}
	
	public static String[][] scanLines(File f){
		/* Read all lines, then parse each into tokens.  
		 * Return array of scanned lines.  */
		String[] lines = readLines(f);
		// readLines returns null on failure, and that null is passed on.
		if(lines==null){
			return null;
		}
		String[][] scanned = new String[lines.length][];
		for(int i=0; i<lines.length; i++){
			// Lines starting with '#' or '//' are kept whole; every other line is reduced to its
			// numeric tokens by scan.
			if(lines[i].startsWith("#") || lines[i].startsWith("//")){
				scanned[i] = new String[] { lines[i] };
			} else {
				scanned[i] = scan(lines[i]);
			}
		}
		return scanned;
	}
	
	/**
	 * Returns only the first line of the resource. It returns null if the stream is empty or if
	 * anything throws.
	 */
	public static String readOnlineString(String uri){
		try {
			URL url = new URL(uri);
			InputStreamReader in = new InputStreamReader(url.openStream());
			BufferedReader inStream = new BufferedReader(in);
			String result = inStream.readLine();
			inStream.close();
			return result;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Reads every line with the platform default charset. It returns null for a null file or any
	 * read error, printing the message.
	 */
	public static String[] readLines(File f){
		if(f==null){
			return null;
		}
		ArrayList lines = new ArrayList();
		try {
			FileInputStream in = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader input = new BufferedReader(isr);
			String line = "";
			while(line != null){
				line = input.readLine();
				if(line==null){
					break;
				}
				lines.add(line);
			}
			input.close();
			isr.close();
			in.close();
		}		
		catch(Exception e){
			System.out.println("StringUtilities.readLines("+f.getName()+") - "+e.getMessage());
			return null;
		}
		Object[] obj = lines.toArray();
		String[] s = new String[obj.length];
		for(int i=0; i<s.length; i++){
			s[i] = (String)obj[i];
		}
		return s;
	}
	/**
	 * Each header line resets the count, so a file with 3 lines, a dashed line and 2 more lines
	 * gives 2.
	 */
	public static int CountLinesInFile(String path){
		/* Returns number of lines in a text file after the last header line;
		 * returns -1 if fails.  */
		int count = 0;
		try {
			File f  = new File(path);
			FileInputStream in = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader input = new BufferedReader(isr);
			String line = "";
			while(line != null){
				line = input.readLine();
				if(line != null){ 
					count++;
					if(isHeader(line)){
						count = 0;
					}
				}
			}	
			input.close();
			isr.close();
			in.close();
		}
		catch(Exception e){
			System.err.println("CountLinesInFile: unable to open "+path);
			System.err.println(e.getMessage());
			return -1;
		}
		return count;
	}
	/**
	 * Returns the first size lines. If the file is shorter, readLine returns null for the missing
	 * lines, so those slots are null.
	 */
	public static String[] getHeader(String path, int size){
		if(size < 0){
			return null;
		}
		if(size == 0){
			return new String[0];
		}
		String[] s = new String[size];
		try {
			File f  = new File(path);
			FileInputStream in = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader input = new BufferedReader(isr);
			for(int i=0; i<size; i++){ 
				try {
					s[i] = input.readLine();
				} catch(Exception e){
					s[i] = null;
				}
			}	
			input.close();
			isr.close();
			in.close();
		}
		catch(Exception e){
			System.out.println("getHeader: unable to read "+path);
			return null;
		}
		return s;
	}
	/**
	 * Overwrites the file. Write failures are only printed, so the caller cannot tell whether the
	 * write succeeded.
	 */
	public static void writeStrings(String path, String[] header){
		File f = new File(path);
		try {
			FileOutputStream fout = new FileOutputStream(f);
			PrintStream out = new PrintStream(fout);
			for(int i=0; i<header.length; i++){ 
				out.println(header[i]);
			}
			out.flush();
			out.close();
			fout.close();
		}
		catch(Exception e){
			System.out.print("Unable to write file "+f.getName()+"\n");
		}
	}
	
	public static boolean writeLines(File f, String[] lines){
		try {
			FileOutputStream fos = new FileOutputStream(f);
			PrintStream out = new PrintStream(fos);
			for(int i=0; i<lines.length; i++){
				out.println(lines[i]);
			}
			out.flush();
			fos.flush();
			out.close();
			fos.close();
			// Returns true only if nothing threw and the PrintStream recorded no error, since
			// PrintStream does not throw on write errors.
			return !out.checkError();
		}
		catch(Exception e){
			System.out.println("StringUtilities.writeLines("+f.getName()+") - "+e.getMessage());
			return false;
		}
	}
}
