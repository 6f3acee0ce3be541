package org.vallavik.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that only takes inserts that keep its text a float, an integer or a positive
 * integer, and caps the text at maxCharacters. Float is the default type.
 */
public class FloatDocument extends PlainDocument {
  private int maxCharacters;
  private boolean integer = false;
  // this is a very specific case – when we only want the characters 0-9
  private boolean positiveInt = false;

  private boolean debug = false;

  public FloatDocument(int size) {
    maxCharacters = size;
    if (debug) {
      System.out.println("FloatDocument: debugging!");
    }
  }

  public FloatDocument(int type, int size) {
    this(size);
    setType(type);
  }

  // type 2 is integer, type 3 is positive integer, anything else is float
  public void setType(int type) {
    // Both flags are assigned, so a call replaces any earlier type. setInteger and setPositiveInt
    // below only ever set their own flag.
    integer = type == 2;
    positiveInt = type == 3;
  }

  public void setMaxCharacters(int max) {
    maxCharacters = max;
  }

  /**
   * This is called for a particular insert.  It does not watch through
   * the entire document.
   *
   * The string coming in has not yet been integrated into the document.
   * So, we need to make sure that when we parse the string, we include
   * the string in the calculation if it were already there.  After all,
   * the string already entered could cause the whole thing to form
   * incorrectly.
   *
   * @param offset, string, attributes – see PlainDocument
   */
  public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
    // Long inserts are cut, not refused. With a limit of 5, 3 characters present and a paste of
    // "1234", only "12" is kept. When the sum equals the limit exactly, roomLeft equals the string
    // length and nothing is cut.
    if (getLength()+string.length() >= maxCharacters) {
      int roomLeft = maxCharacters-getLength();
      // The text can already be longer than the limit after setMaxCharacters lowers it. Without
      // the clamp, substring would throw.
      if (roomLeft < 0) roomLeft = 0;
      string = string.substring(0,roomLeft);

      if (debug) {
        System.out.println("limiting to "+maxCharacters);
      }
    }

    if (debug) {
      System.out.println("maxChar = "+maxCharacters);
      System.out.println("current = *"+getText(0,getLength())+"*");
      System.out.println("insert = *"+string+"*");
      System.out.println("roomLeft = "+(maxCharacters - getLength()));
      System.out.println("offset = "+offset);
      System.out.println(":before trys...");
    }
    // full will have all the text in it -- integrand already
    String start = "";
    String end = "";
    // The check runs on the document with the insert spliced in at offset. Inserting "5" at offset
    // 1 into "12" is checked as "152".
    try {
      // if offset == 0, nothing is before it
      if (offset > 0) start = getText(0,offset);
      if (offset < getLength()) {
        end = getText(offset,getLength()-offset);
      }

      // make sure neither start nor end has a trailing newline
      if (start.endsWith("\n")) {
        start = start.substring(0,start.length()-1);
        if (debug) System.out.println("FloatDocument: start has newline");
      }
      if (string.endsWith("\n")) {
        string = string.substring(0,string.length()-1);
        if (debug) System.out.println("FloatDocument: string has newline");
      }
      if (end.endsWith("\n")) {
        end = end.substring(0,end.length()-1);
        if (debug) System.out.println("FloatDocument: end has newline");
      }
    } // just catch any failure and move on
    catch (Throwable t) {
      System.out.println("FloatDocument: getting pieces");
    }
    String full = start+string+end;
    if (debug) System.out.println("full *"+full+"* ("+start+"+"+string+"+"+end+")");
    if (positiveInt) {
      insertPositive(full, offset, string, attributes);
    }
    else if (integer) insertInteger(full, offset, string, attributes);
    else insertFloat(full, offset, string, attributes);
  }

  private void insertPositive(String full, int offset, String string, AttributeSet attributes) throws BadLocationException {
    if (debug) System.out.println("positive int");
    // get rid of all the negs
    int index = string.indexOf("-");
    while (index >= 0) {
      // A string made only of minus signs, even "--", is never inserted.
      if (string.length() <= 1) return; // just get negs? no way dude!
      String before = "";
      if (index > 0) before = string.substring(0,index);
      String after = "";
      if (index != string.length()) after = string.substring(index+1,string.length());
      if (debug) System.out.println("string="+string+", before="+before+", after="+after);
      string = before + after;
      index = string.indexOf("-");
    }

    // full was built before the minus signs were removed, so they are removed from it too.
    // parseInt also rejects values past the int range, so such an insert is dropped.
    try {
      Integer.parseInt(full.replace("-", ""));
      super.insertString(offset, string, attributes);
    }
    catch (Exception e) {
      // do nothing
    }
  }

  private void insertInteger(String full, int offset, String string, AttributeSet attributes) throws BadLocationException {
    if (debug) System.out.println("integer");
    try {
      Integer.parseInt(full);
      super.insertString(offset, string, attributes);
    }
    catch (Exception e) {
      // have to check for a - at the beginning
      if (string.equals("-") && offset == 0 && !getText(0,getLength()).startsWith("-")) {
        super.insertString(offset, string, attributes);
      }
      return;
    }
  }

  private void insertFloat(String full, int offset, String string, AttributeSet attributes) throws BadLocationException {
    if (debug) System.out.println("float");
    float num = Float.NaN;
    try {
      // num stays NaN on a parse error. The text "NaN" itself also parses to NaN, so both cases
      // fall through to the character filter.
      num = Float.parseFloat(full);
    }
    catch (Exception e) {}

    if (!Float.isNaN(num)) {
      // yay, it's a valid number.  just go ahead and enter it.
      super.insertString(offset, string, attributes);
      return;
    }

    // An insert that does not parse is filtered, not refused, so partial entries such as "-" or
    // "1e" can still be typed.
    String valid = "";
    // go through each character to make sure it's ok.
    // ok if:
    //     [0-9]
    //     [.] and only 1 . so far in what is being inserted
    //     [e|E]
    //     [-] at the very beginning, or right after an e or E
    // make a new String that contains just those characters
    for (int i=0;i<string.length();i++) {
      char c = string.charAt(i);
      if (Character.isDigit(c)) {
        valid += c;
        continue;
      }
      if (c == '.') {
        // Only a second dot within this insert is dropped. A dot already in the document is not
        // checked here.
        if (valid.indexOf(".") == -1) {
          valid += c;
          continue;
        }
        continue;
      }

      if (c == '-') {
        // we only get here if the whole text didn't parse as a number,
        // so the minus sign is only kept in a few specific spots

        // if it's at the beginning, and there isn't one there already
        if (i == 0 && offset==0 && !getText(0,getLength()).startsWith("-")) {
          // ok
          valid += c;
          continue;
        }
        else {
          // check to see if it is right after an exponent
          String whole = getText(0,offset)+valid;
          // A minus that meets neither rule falls past the e test and is dropped, as is any other
          // character.
          if (whole.length() < 1) continue; //bail out
          char prev = whole.charAt(whole.length()-1);
          if (prev == 'e' || prev == 'E') {
            valid += c;
            continue;
          }
        }
      }

      if (c == 'e' || c == 'E') {
        valid += c;
        continue;
      }
    }

    if (valid.length() > 0) super.insertString(offset, valid, attributes);
  }

  /**
   * Deletions are not checked. Removing "5" from "1e5" leaves "1e", for which getFloatValue
   * returns NaN.
   */
  public void remove(int offset, int length) throws BadLocationException {
    // nothing special here
    super.remove(offset, length);
  }

  /**
   * Does not use dialog box if can't parse value.  Returns 0 for empty text,
   * NaN if the text can't be parsed.
   */
  public float getFloatValue() {
    float num = Float.NaN;
    String t;
    try {
      t = getText(0,getLength());
    }
    catch (Exception e) {
      return 0;
    }
    if (t.equals("")) return 0;
    try {
      num = new Float(t).floatValue();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Problems in FloatDocument.getFloatValue()");
      System.out.println("I didn't monitor the text well enough.  Poop.");
    }
    return num;
  }

  public void setInteger() {
    // Does not clear positiveInt. When both flags are set, insertString applies the
    // positive-integer rule.
    integer = true;
  }

  public void setPositiveInt() {
    positiveInt = true;
  }
}
