package org.vallavik.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A list of experiments (each with one or many foci).  This is the container
 * that is used for loading data from a file and that can then be written
 * out in the correct format.  A single list can have lots of experiments.
 */

public class FociList {
  /**
   * Row i holds experiment i's foci and comments[i] holds its text, and both arrays always have
   * the same length. Null means no data. setExperiments and read never leave a null row.
   */
  private Foci[][] experiments = null;
  private String[] comments;
  private File f;
  private int precision = -1;

  private String readError;
  private String lineBreak = StringUtilities.lineBreak();
  
  /**
   * True only after setSize fills the list with placeholders. setExperiments and a successful
   * setFoci clear it.
   */
  private boolean isFake = false;

  /**
   * Returns the number of experiments in this FociList.
   */
  public int getCount() {
    if (experiments == null) return(0);
    return(experiments.length);
  }

  /**
   * Returns the number of foci points for experiment i
   */
  public int getCount(int i) {
    try {
      return(experiments[i].length);
    }
    catch (Exception e) {
      return(0);
    }
  }

  /**
   * The precision passed on when writing out each Foci.  -1 is the default.
   */
  public void setPrecision(int i) {
    precision = i;
  }

  /**
   * Returns the total number of foci values in the data structure.
   */

  public int size() {
  	int sum = 0;
	int size = getCount();
	for (int i=0;i<size;i++) {
	  sum += experiments[i].length;
	}
	return(sum);
  }
  
  public boolean isFake() {
    return(isFake);
  }
  
  /**
   * Replaces all data with one experiment of size default Foci, all coordinates zero, and marks
   * the list fake.
   */
  public void setSize(int size) {
  	// first make dummy stuff
  	experiments = new Foci[1][size];
  	comments = new String[1];
  	comments[0] = "";
  	for (int i=0;i<size;i++) {
  	  experiments[0][i] = new Foci();
  	}
  	isFake = true;
  }
  
  public boolean isEmpty() {
	return(size()==0);
  }

  /**
   * Returns the foci for the given experiment and foci number.
   */
  public Foci getFoci(int ex, int foci) {
    try {
      return(experiments[ex][foci]);
    }
    catch (Exception e) {
      return(null);
    }
  }

  /**
   * Sets the foci for the given experiment and foci number.
   */
  public void setFoci(int ex, int fn, Foci f) {
    try {
      experiments[ex][fn] = f;
      isFake = false;
    }
    catch (Exception e) {
      System.out.println("FociList.setFoci("+ex+","+fn+", foci) didn't work");
      System.out.println(e.getMessage());
    }
  }

  
  /**
   * Returns the foci for the given (flattened) index of foci.
   */
  public Foci get(int fnB) {
    return(getFoci(fnB));
  }
  
  /**
   * Returns the foci for the given (flattened) index of foci.
   */
  public Foci getFoci(int fnB) {
    int[] inds = getIndices(fnB);
    if (inds == null) return(null);
    return(experiments[inds[0]][inds[1]]);
  }
  
  public java.util.ArrayList toArrayList() {
  	java.util.ArrayList list = new java.util.ArrayList();
  
  	for (int i=0;i<size();i++) {
  	  Foci f = get(i);
  	  list.add(new XyzCoordinates(f.x, f.y, f.z));
  	}
  	return(list);
  }

  /**
   * Sets the foci for the given (flattened) index of foci.
   */
  public void setFoci(int fnB, Foci f) {
    int[] inds = getIndices(fnB);
    if (inds == null) return;
    experiments[inds[0]][inds[1]] = f;
    isFake = false;
  }

  /**
   * Return the indices of the given (flattened) foci number
   */
  private int[] getIndices(int fnB) {
    if (experiments == null) return(null);
    try {
      for (int i=0;i<experiments.length;i++) {
        if (experiments[i].length > fnB) {
          int[] ld = new int[2];
          ld[0] = i;
          ld[1] = fnB;
          return(ld);
        }
        fnB -= experiments[i].length;
      }
    }
    catch (Exception e) {
      return(null);// do nothing, this just wasn't a valid foci number
    }
    return(null);
  }

  /**
   * Return the expIndex of the given (flattened) foci number
   */
  public int getIndex(int fnB) {
    int[] inds = getIndices(fnB);
    if (inds == null) return(-1);
    return(inds[0]);
  }

  /**
   * Used to set the experiments in this FociList.  Obviously, if you want
   * to set the foci directly, this goes strait to the data structure --
   * no copying or anything.
   */
  public void setExperiments(String[] desc, Foci[][] foci) {
    if (foci == null) {
      experiments = null;
      comments = null;
      return;
    }

    // The caller's array is kept, not copied, and its null rows are replaced in place.
    experiments = foci;
    comments = new String[experiments.length];
    for (int i=0;i<experiments.length;i++) {
      // A missing, short or null description gives an empty comment.
      if (desc == null || i>=desc.length || desc[i] == null) {
        comments[i] = "";
      }
      else {
        comments[i] = desc[i];
      }

      // just in case this experiment has a null in it...
      if (foci[i] == null) experiments[i] = new Foci[0];
      else experiments[i] = foci[i];
    }
    isFake = false;
  }

  /**
   * Returns the string form of what to write.  It typically be written to
   * a file, but doesn't have to.
   */
  public String toString() {
    // Gives the same text that write puts in a file.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(baos, true);
    stream(out);
    return(baos.toString());
  }

  public void print() {
    stream(System.out);
  }

  private void stream(PrintStream out) {
    int size = getCount();
    for (int i=0;i<size;i++) {
      // The comment is printed with no line break of its own. Comments built by read end in
      // lineBreak.
      out.print(comments[i]);
      for (int j=0;j<experiments[i].length;j++) {
        out.println(experiments[i][j].getString("\t",precision));
      }
    }
  }

  public void setFile(File f) {
    this.f = f;
  }

  public String getName() {
    // f is null until setFile, write or read sets it.
    return(f.getName());
  }


  /**
   * Writes the list to the given file, overwriting it.
   */
  public void write(File f) {
    if (f == null) return;
    // f is recorded even if the file then fails to open.
    this.f = f;

    PrintStream out;
    try {
      FileOutputStream fout = new FileOutputStream(f);
      out = new PrintStream(fout);
    }
    catch (Exception e) {
      System.out.print("Unable to open file "+f.getName()+"\n");
      return;
    }

    stream(out);
    try {
      out.flush();
      out.close();
    }
    catch (Exception e) {
      System.out.print("Unable to close file "+f.getName()+"\n");
    }
  }

  public void read(File file) {
    f = file;

    readError = "";
    String[] lines = StringUtilities.readLines(f);

    // parse each of them
    String[][] s = new String[lines.length][];
    for (int i=0;i<lines.length;i++) {
      s[i] = StringUtilities.parseFoci(lines[i],0);
      // ignore errors from empty commented lines
      if (s[i].length == 1 && (!StringUtilities.isComment(s[i]))) {
        readError += "#"+(i+1)+": \"";
        if (s[i][0].length() > 40) {
          readError += s[i][0].substring(0,37)+"...";
        }
        else {
          readError += s[i][0];
        }
        readError += "\"\n";
      }
    }
    // Null means no errors. Otherwise only the final newline is removed.
    if (readError.equals("")) readError = null;
    else {
      readError = readError.substring(0,readError.length()-1);
    }

    int[] start = countExperiments(s); // these are line numbers, not table numbers

    experiments = new Foci[start.length][];
    comments = new String[start.length];
    
    for (int i=0;i<start.length;i++) {
      readNextExperiment(i, s, start[i]);
    }
  }

  public String getReadErrors() {
    return(readError);
  }

  private boolean readNextExperiment(int expIndex, String[][] s, int start) {
    String comment = "";
    ArrayList list = new ArrayList();
    
    // This leading break is written out as the blank line that separates experiments, so the file
    // splits the same way when read back.
    if (expIndex != 0) comment += lineBreak;

    for (int line=start;line<s.length;line++) {
      // An experiment ends at its first blank line.
      if (s[line].length==0) break; // blank line

      // Lines that are not coordinates become this experiment's comment, in order, and are written
      // before all of its foci.
      Foci f = getFoci(s[line]);
      if (f != null) {
        list.add(f);
      }
      else { // this is a comment
        comment += getComment(s[line]);
      }
    }
    comments[expIndex] = comment;

    int size = list.size();
    experiments[expIndex] = new Foci[size];
    for (int i=0;i<size;i++) {
      experiments[expIndex][i] = (Foci)list.get(i);
    }
    return(false);
  }

  private Foci getFoci(String[] s) {
    if (s == null) return(null);
    // Needs at least three tokens, and the first three must parse as floats.
    if (s.length < 3)                      return(null);

    Foci f = new Foci();
    try {
      f.x = Float.parseFloat(s[0]);
      f.y = Float.parseFloat(s[1]);
      f.z = Float.parseFloat(s[2]);
    }
    catch (Throwable t) {
      return(null);
    }
    try {
      // Tokens 3 and 4 are optional, and reading past the end ends this block. With three tokens s
      // stays "" rather than null. The text after the coordinates loses its leading whitespace,
      // so a comment that write put after a tab reads back unchanged.
      f.s = "";
      if (s[3] != null) f.s += s[3];
      if (s[4] != null) f.s += s[4].stripLeading();
      if ("".equals(f.s)) {
        f.s = null;
      }
      else if (!StringUtilities.isComment(f.s)) {
        f.s = "//"+f.s;
      }
    }
    catch (Exception was) {}

    return(f);
  }

  private String getComment(String[] s) {
    String s2 = "";

    for (int i=0;i<s.length;i++) {
      // Tokens are joined with single spaces.
      s2 += (i == 0 ? "" : " ")+s[i];
    }
    if (!StringUtilities.isComment(s2)) s2 = "// "+s2;
    s2 += lineBreak;
    return(s2);
  }

  /**
   * Finds where each experiment in the table starts: every non-blank line
   * that follows a blank line (or the beginning) starts a new experiment.
   */
  private static int[] countExperiments(String[][] s) {
    ArrayList as = new ArrayList();

    // Starting as blank makes a non-blank first line begin experiment 0, and a run of blank lines
    // counts once. Token counts {0,3,3,0,0,3} give starts {1,5}.
    boolean previousBlank = true;
    for (int i=0;i<s.length;i++) {
      if (previousBlank && s[i].length>0) {
        as.add(new Integer(i));
      }
      previousBlank = s[i].length == 0;
    }
    int[] start = new int[as.size()];
    for (int i=0;i<start.length;i++) {
      start[i] = ((Integer)as.get(i)).intValue();
    }
    return(start);
  }
}
