/*
 * Filters Swing text insertions by first rewriting the incoming string through cleanChars and then
 * accepting it only if the whole result fits under a character cap. cleanChars maps a fixed set of
 * accented Latin letters and the en dash to ASCII, drops every other character above
 * maxValidChars, and logs each change to standard error. An insert that would exceed the cap is
 * rejected whole with a beep rather than trimmed.
 */
package org.vallavik.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Only allows a certain number of characters in the document.
 */
public class LimitedDocument extends PlainDocument
{
    // this is the highest int value of a character that is kept as is
    static int maxValidChars = 127;
    /**
     * Checked only in insertString, so text already present stays even if this cap is lowered
     * later.
     */
    int maxCharacters;

    public LimitedDocument (int maxChars) {
        maxCharacters = maxChars;
    }

    /**
     * Builds the result in one pass, one output piece per input character, so the output can be
     * longer than the input (each 'æ' yields two letters) or shorter (dropped characters). Each
     * replacement test must stay before the generic maxValidChars test, or those letters would
     * fall into the drop branch. insertString only calls this for non-null strings, since
     * s.length() on null throws.
     */
    public static String cleanChars(String s){
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < s.length(); i++){
            char c = s.charAt(i);
            // The en dash becomes a plain hyphen-minus, so "1–5" comes out as "1-5".
            if (c == '–'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with a hypen.");
                sb.append("-");
            }
            // these characters can be replaced by an ASCII approximation
            else if (c >= 'à' && c <= 'å'){
                // The ranges follow Unicode order, so 'à', 'á', 'â', 'ã', 'ä' and 'å' all map to
                // 'a'; every replaced character prints two diagnostic lines to standard error.
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'a'.");
                sb.append("a");
            }
            else if (c >= 'À' && c <= 'Å'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'A'.");
                sb.append("A");
            }
            else if (c == 'æ'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'ae'.");
                sb.append("ae");
            }
            else if (c == 'Æ'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'AE'.");
                sb.append("AE");
            }
            else if (c == 'ç'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'c'.");
                sb.append("c");
            }
            else if (c == 'Ç'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'C'.");
                sb.append("C");
            }
            else if (c >= 'è' && c <= 'ë'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'e'.");
                sb.append("e");
            }
            else if (c >= 'È' && c <= 'Ë'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'E'.");
                sb.append("E");
            }
            else if (c >= 'ì' && c <= 'ï'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'i'.");
                sb.append("i");
            }
            else if (c >= 'Ì' && c <= 'Ï'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'I'.");
                sb.append("I");
            }
            else if (c == 'ñ'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'n'.");
                sb.append("n");
            }
            else if (c == 'Ñ'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'N'.");
                sb.append("N");
            }
            else if (c >= 'ò' && c <= 'ö' || c == 'ø'){
                // The lowercase o range stops at 'ö' and adds 'ø' separately, so '÷', which sits
                // between them, is not matched and is later dropped; likewise '×' falls between
                // 'Ö' and 'Ø' and misses the uppercase branch.
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'o'.");
                sb.append("o");
            }
            else if (c >= 'Ò' && c <= 'Ö' || c == 'Ø'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'O'.");
                sb.append("O");
            }
            else if (c >= 'ù' && c <= 'ü'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'u'.");
                sb.append("u");
            }
            else if (c >= 'Ù' && c <= 'Ü'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'U'.");
                sb.append("U");
            }
            else if (c == 'ý' || c == 'ÿ'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'y'.");
                sb.append("y");
            }
            else if (c == 'Ý'){
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Replacing with an 'Y'.");
                sb.append("Y");
            }
            else if (c > maxValidChars) {
                // Reached for any character above maxValidChars that no branch above mapped, such
                // as 'ß' or '€'; it is logged and nothing is appended for it.
                System.err.println("Invalid Character >" + c + "< in unicode block " + Character.UnicodeBlock.of(c)+ ".");
                System.err.println("with the cast int value of " + (int)c + ".  Ignoring.");
            }
            else {
                // Characters at or below maxValidChars pass through unchanged, including control
                // characters such as tab and newline.
                sb.append(c);
            }
        }
        return(sb.toString());
    }

    public void insertString(int offset, String string,
                             AttributeSet attr) throws BadLocationException
    {
        // Cleaning happens before the length check, so the cap applies to the cleaned text: with
        // maxCharacters 5 and "abc" present, inserting "æb" becomes "aeb", 3 + 3 = 6 > 5, and the
        // insert is refused although the raw string had two characters.
        if (string != null) string = cleanChars(string);

        if (string == null) {
            // A null string inserts nothing and gives no beep.
            return;
        }
        else if ( (getLength() + string.length()) <= maxCharacters) {
            super.insertString(offset, string, attr);
        }
        else {
            // Rejection is all or nothing: no part of the string is inserted, and the beep is the
            // only signal.
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
