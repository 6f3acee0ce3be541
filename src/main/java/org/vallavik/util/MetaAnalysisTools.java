/*
 * Supports a meta-analysis workflow: it converts between Gaussian FWHM and standard deviation,
 * computes kernel coefficients, reads and writes focus coordinate lists from text, and builds and
 * parses compact description strings for ALE and p-value images. ALE descriptions take two forms:
 * an old space-separated "name:count std mask:size" and a new "!"-separated
 * "mask!name:count!sub:count!fwhm". The builders shorten names until the result fits 40
 * characters. A p-value description is an ALE description with trial and second counts appended,
 * so getPValDescriptionError checks that a p-value header starts with the matching ALE string. All
 * methods are static, and the only static field is the debug flag that gates diagnostic printing.
 */
package org.vallavik.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class MetaAnalysisTools
{

  /**
   * Gates every diagnostic print in the parsers; nothing in the class changes it.
   */
  private static boolean debug =  false;

  /**
   * Coefficient of the squared distance in a Gaussian exponent, -1/(2σ²); sigma 2 gives -0.125.
   */
  public static double getNumerator(double sigma)
  {
    return -1/(2*sigma*sigma);
  }

  /**
   * voxelSize cubed divided by (2π)^1.5·σ³, the 3D Gaussian normalization scaled by one voxel's
   * volume; voxelSize 2 and sigma 1 give 8/15.75, about 0.508.
   */
  public static double getDenominator(double sigma, int voxelSize)
  {
    return (double) (voxelSize*voxelSize*voxelSize)/
           (Math.pow((Math.PI*2),1.5)*(sigma*sigma*sigma));
  }

  /**
   * Divides the parsed FWHM by 2√(2 ln 2), about 2.3548, so "10" gives about 4.2466; text that is
   * not a number returns -1, which callers must treat as failure.
   */
  public static double getSTD(String FWHM)
  {
    double f = -1;
    try
    {
      f = new Double(FWHM).doubleValue();
    }
    catch(java.lang.NumberFormatException e)
    {
      return -1;
    }
    double std = f/(2*Math.sqrt(2*Math.log(2)));
    return std;
  }

  /**
   * Inverse of getSTD: 4.2466 gives back about 10.
   */
  public static double getFWHM(double std)
  {
    return std*2*Math.sqrt(2*Math.log(2));
  }

  /**
   * Turns text into XyzCoordinates line by line; null text gives an empty list.
   */
  public static ArrayList parseFoci(String text)
  {
     ArrayList list = new ArrayList();
     if(text == null)
       return list;
     try
     {
       StringReader in = new StringReader(text);
       BufferedReader input = new BufferedReader(in);
       String line = "";
       while(line != null)
       {
         line = input.readLine();
         if(line == null)
           break;
         if(line.startsWith("//"))
           continue;
         if(line.startsWith("#"))
           continue;
         // A header line discards everything collected so far, so only the foci after the last
         // header are returned.
         if(StringUtilities.isHeader(line))
         {
           list.clear();
           continue;
         }
         String[] tokens = StringUtilities.scan(line);
         // Lines with other than three tokens are skipped without notice.
         if(tokens.length != 3)
           continue;
         XyzCoordinates Focus = new XyzCoordinates();
         Focus.x = new Float(tokens[0]).floatValue();
         Focus.y = new Float(tokens[1]).floatValue();
         Focus.z = new Float(tokens[2]).floatValue();
         list.add(Focus);
       }
       input.close();
       in.close();
       return list;
     }
     catch(Exception e)
     {
       // On any exception, such as a token that is not a float, the stack trace is printed and the
       // list is returned holding the foci parsed before that line.
       e.printStackTrace();
     }
     return list;
  }

  /**
   * Rejoins the file's lines with newlines and reuses parseFoci; returns null, not an empty list,
   * when readLines returns null.
   */
  public static ArrayList readFoci(String path)
  {
     String[] text = StringUtilities.readLines(new File(path));
     if(text == null)
       return null;
     String s = "";
     String end = "\n";
     for(int i = 0; i < text.length; i++)
       s += text[i] + end;
     return parseFoci(s);
  }

  /**
   * Writes header lines verbatim, then one tab-separated x, y, z line per entry; readFoci skips
   * header lines that start with // or #, match isHeader, or lack three tokens.
   */
  public static void writeFoci(String path,String[] header,ArrayList list)
  {
    File f = new File(path);
    PrintStream out;
    try
    {
      FileOutputStream fout = new FileOutputStream(f);
      out = new PrintStream(fout);
    }
    catch(Exception e){
      // If the file cannot be opened, a message is printed and nothing is written.
      System.out.print("Unable to open file "+f.getName()+"\n");
      return;
    }
    if(header != null)
    {
      for(int i = 0; i < header.length; i++)
        out.println(header[i]);
    }
    if(list != null)
    {
      for(int i = 0; i < list.size(); i++)
      {
        // Every element must be an XyzCoordinates or the cast throws.
        XyzCoordinates xyz = (XyzCoordinates)list.get(i);
        out.println(xyz.x+"\t"+xyz.y+"\t"+xyz.z);
      }
    }
    try
    {
      out.flush();
      out.close();
    }
    catch(Exception e){
      System.out.print("Unable to close file "+f.getName()+"\n");
    }
  }

  /**
   * Experiments are runs of three-number lines separated by blank lines. The three passes (count
   * experiments, size each one, fill) must treat lines identically, or an index runs past its
   * array. Comment lines, and lines with other than zero or three numbers, are skipped without
   * touching the blank and good flags.
   */
  public static XyzCoordinates[][] scanFoci(String fociName)
  {
    int nLines = StringUtilities.CountLinesInFile(fociName);
    String[] text = StringUtilities.readLines(new File(fociName));
    // Keeps the last nLines entries so text is exactly as long as the count that bounds the three
    // loops below.
    if(text != null)
      text = Arrays.copyOfRange(text, text.length - nLines, text.length);
    // how many experiments are there
    int nExp = 0;
    // Starts true so a file opening with coordinates counts its first experiment; for lines "1 2
    // 3", "4 5 6", "", "", "7 8 9", nExp is 2, because the second blank line does not open another
    // experiment.
    boolean previousBlank = true;
    for(int i = 0; i < nLines; i++)
    {
      if(text[i].startsWith("#")){continue;}
      if(text[i].startsWith("//")){continue;}
      String[] current = StringUtilities.scan(text[i]);
      if((current.length == 3)&&(previousBlank)){nExp++;}
      // Malformed lines are echoed to standard output and leave previousBlank unchanged.
      if((current.length != 0)&&(current.length != 3))
        System.out.println(text[i]);
      else
        previousBlank = (current.length == 0);
    }
    // How many foci in each experiment
    XyzCoordinates[][] foci = new XyzCoordinates[nExp][];
    boolean previousGood = false;
    int currentExp = 0;
    int nFoci = 0;
    for(int i = 0; i < nLines; i++)
    {
      if(text[i].startsWith("#")){continue;}
      if(text[i].startsWith("//")){continue;}
      String[] current = StringUtilities.scan(text[i]);
      if((current.length != 0)&&(current.length != 3)){continue;}
      if(current.length == 3)
        nFoci++;
      // A blank line right after a coordinate line closes the current experiment and fixes its
      // size; later blank lines do nothing because previousGood is then false. In the example this
      // allocates a row of 2.
      if((current.length == 0)&&(previousGood))
      {
        foci[currentExp] = new XyzCoordinates[nFoci];
        currentExp++;
        nFoci = 0;
      }
      previousGood = (current.length == 3);
    }
    // Get last experiment
    if(nFoci != 0)
    {
      // When the file does not end with a blank line the last experiment is still open here and is
      // sized now; in the example, 1.
      foci[currentExp] = new XyzCoordinates[nFoci];
      currentExp++;
      nFoci = 0;
    }
    // Now fill the foci
    previousGood = false;
    // The third pass repeats the same transitions, so currentExp and currentFoci follow the row
    // sizes fixed above.
    currentExp = 0;
    int currentFoci = 0;
    for(int i = 0; i < nLines; i++)
    {
      if(text[i].startsWith("#")){continue;}
      if(text[i].startsWith("//")){continue;}
      String[] current = StringUtilities.scan(text[i]);
      if((current.length != 0)&&(current.length != 3)){continue;}
      if(current.length == 3)
      {
        XyzCoordinates xyz = new XyzCoordinates();
        // A token that is not a float throws NumberFormatException out of scanFoci.
        xyz.x = Float.parseFloat(current[0]);
        xyz.y = Float.parseFloat(current[1]);
        xyz.z = Float.parseFloat(current[2]);
        foci[currentExp][currentFoci] = xyz;
        currentFoci++;
      }
      // Moves to the next row at the same blank-after-coordinates point where the second pass
      // allocated.
      if((current.length == 0)&&(previousGood))
      {
        currentExp++;
        currentFoci = 0;
      }
      previousGood = (current.length == 3);
    }
    return foci;
  }

  /*
    Tests to see if a description string is formatted
    like an ALE image description
  */
  public static boolean isAleDescription(String description)
  {
    // A p-value description parses as ALE with two extra parts (8 new, 7 old), so requiring
    // exactly 6 or 5 parts tells a plain ALE description from a p-value one.
    String[] parts = parseALE_new(description);
    if((parts != null)&&(parts.length == 6))
      return true;
    parts = parseALE_old(description);
    if((parts != null)&&(parts.length == 5))
      return true;
    return false;
  }

  /**
   * Unlike isAleDescription, accepts trailing extra parts, so it also splits p-value descriptions;
   * returns null when neither format matches. New-format results start with mask size, FWHM, foci
   * name, foci count, sub name and sub count; old-format results start with foci name, foci count,
   * std, mask name and mask size.
   */
  public static String[] getAleParts(String description)
  {
    String[] parts = parseALE_new(description);
    if(parts != null)
      return parts;
    parts = parseALE_old(description);
    return parts;
  }

  //
  // old format is
  //   <foci>:<# foci> <std> <mask>:<size>  <# trials> <# seconds>...
  //
  private static String[] parseALE_old(String description)
  {
    // Splits on whitespace, so names must hold no spaces; "study:25 4.2 mask:2" gives
    // {"study","25","4.2","mask","2"}.
    StringTokenizer st = new StringTokenizer(description);
    // Need, at least, 3 items
    if(st.countTokens() < 3)
      return null;
    String fociStuff = st.nextToken();
    String std_str   = st.nextToken();
    String maskStuff = st.nextToken();
    String[] foci = splitFoci(fociStuff);
    if(foci == null)
      return null;
    String fociName = foci[0];
    String fociSize = foci[1];
    foci = splitFoci(maskStuff);
    if(foci == null)
      return null;
    String maskName = foci[0];
    String maskSize = foci[1];
    // Test to see if the numbers can be parsed
    try{
      // Only validates; the parsed numbers are dropped and the original strings are returned.
      Integer.parseInt(fociSize);
      Float.parseFloat(std_str);
      Integer.parseInt(maskSize);
    }catch(Exception e){return null;}
    // Tokens beyond the first three are appended after the five fixed fields.
    int remainder = st.countTokens();
    String[] result = new String[5+remainder];
    result[0] = fociName;
    result[1] = fociSize;
    result[2] = std_str;
    result[3] = maskName;
    result[4] = maskSize;
    for(int i = 0; i < remainder; i++)
      result[5+i] = st.nextToken();
    if(debug)
    {
      for(int i = 0; i < result.length; i++)
        System.out.print(result[i]+"*");
      System.out.println();
    }
    return result;
  }

  //
  // new format is
  //   <mask size>!<foci>:<# foci>!<sub foci>:<# sub foci>!<FWHM>...
  //
  private static String[] parseALE_new(String desc)
  {
    // "2!abc:5!!10" splits into {"2","abc:5","","10"}; the empty third part makes splitFoci return
    // null, leaving both sub-foci fields null. Old-format text has no "!", gives one part, and
    // returns null here.
    String[] parts = desc.split("!");
    if(parts.length < 4)
      return null;
    String[] foci = splitFoci(parts[1]);
    if(foci == null)
      return null;
    String fociName = foci[0];
    String nFoci = foci[1];
    String subFociName = null;
    String nSubFoci = null;
    foci = splitFoci(parts[2]);
    if(foci != null)
    {
      subFociName = foci[0];
      nSubFoci = foci[1];
    }
    // Test to see if the numbers can be parsed
    try{
      // The mask size must be an int and the FWHM a float; any failure prints a stack trace and
      // the string counts as not new format.
      Integer.parseInt(parts[0]);
      Float.parseFloat(parts[3]);
      int i = Integer.parseInt(nFoci);
      if(nSubFoci != null)
        i = Integer.parseInt(nSubFoci);
    }catch(Exception e){
      e.printStackTrace();
      return null;
    }
    // Parts after the fourth, such as p-value trials and seconds, follow the six fixed fields.
    String[] result = new String[6 + parts.length - 4];
    result[0] = parts[0];
    result[1] = parts[3];
    result[2] = fociName;
    result[3] = nFoci;
    result[4] = subFociName;
    result[5] = nSubFoci;
    for(int i = 0; i < (parts.length - 4); i++)
      result[6+i] = parts[4+i];
    if(debug)
    {
      for(int i = 0; i < result.length; i++)
        System.out.print(result[i]+"*");
      System.out.println();
    }
    return result;
  }

  /*
    Split foci into foci name and number of foci
  */
  private static String[] splitFoci(String foci)
  {
    // String.split drops trailing empty strings, so "name:" yields one piece and is rejected, as
    // is a name with a second colon; the count piece must parse as an int.
    String[] split = foci.split(":");
    if(split.length != 2)
      return null;
    try{
      Integer.parseInt(split[1]);
    }catch(Exception e)
    {
      if(debug)
        System.out.println("MetaAnalysisTools.checkFoci: "+split[1]);
      return null;
    }
    return split;
  }

  /*
    removes 'sep' from 's'
  */
  private static String removeSep(String s,String sep)
  {
    if(s == null)
      return s;
    if(sep == null)
      return s;
    if(sep.length() < 1)
      return s;
    int index = s.indexOf(sep);
    while(index != -1)
    {
      s = s.substring(0,index) + s.substring(index+1,s.length());
      if(debug)
        System.out.println("removeSep: "+s);
      index = s.indexOf(sep);
    }
    return s;
  }

  /**
   * Same as the full form with no sub-foci, leaving the third segment empty.
   */
  public static String getAleDescription(int nMask,String fwhm,String foci,int nFoci)
  {
    return getAleDescription(nMask,fwhm,foci,nFoci,null,0);
  }

  /**
   * Strips "!" and ":" from the names so parseALE_new and splitFoci can split the result back. The
   * sub segment stays empty unless sub is non-null and nSub is positive; (2, "10", "abc", 5) gives
   * "2!abc:5!!10".
   */
  public static String getAleDescription(int nMask,String fwhm,
                                         String foci,int nFoci,
                                         String sub,int nSub)
  {
    String sep = "!";
    String fociSep = ":";
    foci = removeSep(foci,sep);
    foci = removeSep(foci,fociSep);
    sub  = removeSep(sub,sep);
    sub  = removeSep(sub,fociSep);
    String fociOne = foci+fociSep+nFoci;
    String fociTwo = "";
    if(sub != null)
    {
      if(nSub > 0)
        fociTwo = sub+fociSep+nSub;
    }
    String ale   = nMask+sep+fociOne+sep+fociTwo+sep+fwhm;
    // Past 40 characters each name loses its last character and the whole build repeats; a
    // 45-character string with both names goes 43, 41, then 39 and is returned.
    if(ale.length() <= 40)
      return ale;
    // Description is getting too long
    // Shorten the names by one character and try again
    if(foci.length() > 0)
      foci = foci.substring(0,foci.length()-1);
    if(sub != null)
    {
      if(sub.length() > 0)
        sub  = sub.substring(0,sub.length()-1);
    }
    return getAleDescription(nMask,fwhm,foci,nFoci,sub,nSub);
  }

  /**
   * Builds the old format "foci:nFoci std mask:nMask", trying shorter versions until one fits 40
   * characters.
   */
  public static String getAleDescrip(String foci,int nFoci,float std,
                                     String mask,int nMask)
  {
    // Remove all spaces from foci and mask names
    mask = mask.replace(" ", "");
    int index = foci.indexOf(" ");
    while(index >= 0)
    {
      foci = foci.substring(0,index)+foci.substring(index+1,foci.length());
      index = foci.indexOf(" ");
    }
    String temp = foci+":"+nFoci+" "+std+" "+mask+":"+nMask;
    if(temp.length() <= 40)
      return temp;

    // Second try keeps only the text after the last file separator in each name, so "/data/a.txt"
    // becomes "a.txt" where the separator is "/".
    String fileSeparator = System.getProperty("file.separator");

    // Strip out paths
    index = foci.indexOf(fileSeparator);
    while(index >= 0)
    {
      foci = foci.substring(index+1,foci.length());
      index = foci.indexOf(fileSeparator);
    }
    index = mask.indexOf(fileSeparator);
    while(index >= 0)
    {
      mask = mask.substring(index+1,mask.length());
      index = mask.indexOf(fileSeparator);
    }

    temp = foci+":"+nFoci+" "+std+" "+mask+":"+nMask;
    if(temp.length() <= 40)
      return temp;

    // Third try caps each name at 10 characters; the last resort cuts the string at 40, which can
    // drop the tail of the mask count.
    if(foci.length() > 10)
      foci = foci.substring(0,10);
    if(mask.length() > 10)
      mask = mask.substring(0,10);

    temp = foci+":"+nFoci+" "+std+" "+mask+":"+nMask;
    if(temp.length() <= 40)
      return temp;
    return temp.substring(0,40);
  }

  /**
   * True only when getPValParts yields two numbers and neither is -1, the value treated here as
   * unreadable.
   */
  public static boolean isPValDescription(String description)
  {
    int[] parts = getPValParts(description);
    if(parts == null)
       return false;
    if(parts.length != 2)
       return false;
    if(parts[0] == -1)
       return false;
    if(parts[1] == -1)
       return false;
    return true;
  }

  /*
    Processes the p value header
    <mask size>!<foci>:<# foci>!<sub foci>:<# sub foci>!<FWHM>!<# trials>!<# seconds>
    or the old space separated format with 5 parts
      array[0] = trials
      array[1] = seconds
  */
  public static int[] getPValParts(String description)
  {
    // A new p-value header is a new ALE description plus two "!" parts, exactly six; anything else
    // is retried as the old format.
    String[] parts = description.split("!");
    // New p value headers have 6 parts
    if((parts == null)||(parts.length != 6))
    {
      // Might be old format
      parts = description.split(" ");
      if((parts == null)||(parts.length != 5))
      {
        if(debug)
           System.out.println("MAT.getPValParts() - unable to parse: "+description);
        return null;
      }
    }
    int size = parts.length;
    // Trials and seconds are the last two parts in both formats.
    String trials = parts[size-2];
    String time   = parts[size-1];
    int nTrials = StringUtilities.fromExpString(trials);
    int nSeconds = StringUtilities.fromExpString(time);
    if(debug)
    {
       System.out.println(description);
       if(size == 5)
         System.out.println("MAT.getPValParts() - parsing old description");
       else
         System.out.println("MAT.getPValParts() - parsing new description");
       System.out.println("MAT.getPValParts() - nTrials:  "+nTrials);
       System.out.println("MAT.getPValParts() - nSeconds: "+nSeconds);
    }
    return new int[]{nTrials,nSeconds};
  }

  /**
   * Returns null when the header is acceptable, otherwise a message. The checks run in order: an
   * ALE header, an unparseable header, a prefix that differs from the given ALE description, then
   * trials below 1.
   */
  public static String getPValDescriptionError(String descrip, String ale, String name)
  {
    if(MetaAnalysisTools.isAleDescription(descrip))
      return name+" is an ALE image, not a P Value image";
    int[] parts = MetaAnalysisTools.getPValParts(descrip);
    if((parts == null)||(parts.length != 2))
      return "The header is not properly formatted.";
    // A p-value description is built by appending to its ALE description, so a matching one starts
    // with exactly that string.
    if(!descrip.startsWith(ale))
    {
      return "Parameters do not match ALE image.";
    }
    else
    {
      if(parts[0] < 1)
        return "Unable to read number of trials";
    }
    return null;
  }

  /**
   * Appends trials and seconds, written by toExpString, with the ALE format's own separator;
   * returns null when ale does not split into exactly 5 or 6 parts.
   */
  public static String getPValDescription(String ale, int nTrial, int nSec)
  {
    // The new format uses ! instead of ' ' to separate values
    String[] parts = getAleParts(ale);
    if(parts == null)
      return null;
    String sep;
    int exp = 1;
    if(parts.length == 5) // Old format
    {
       sep = " ";
    } else if(parts.length == 6) // New format
    {
       sep = "!";
    } else {
       return null;
    }
    String temp = null;
    do
    {
      // Rounds both counts down to a multiple of exp, which grows 1, 10, 100 each round until the
      // string fits 62 characters; 12345 goes 12345, 12340, 12300.
      nTrial = (nTrial/exp)*exp;
      nSec  = (nSec/exp)*exp;
      String trial = StringUtilities.toExpString(nTrial);
      String time  = StringUtilities.toExpString(nSec);
      temp = ale+sep+trial+sep+time;
      exp *= 10;
    }while(temp.length() > 62);
    return temp;
  }

}
