package org.vallavik.image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.FileIO;

/**
* Common base for image file headers, so that applications can read/write
* header metadata without depending on the details of the file format.
* 
* The metadata stored in this header includes:
* <ul> 
* <li> Matrix size</li>
* <li> Voxel sizes</li>
* <li> Voxel data type</li>
* </ul>
*/
public abstract class ImageHeader {
    public static final short DT_BINARY = 1;
    public static final short DT_BYTE = 2;
    public static final short DT_SHORT = 4;
    public static final short DT_INT = 8;
    public static final short DT_FLOAT = 16;
    public static final short DT_DOUBLE = 64;

    /**
     * The base accessors return null, 0 or false and the setters do nothing, so a subclass must
     * override any of them it needs.
     */
    public float[] getVoxelSizes() { return null; }
    public void setVoxelSizes(float[] pixdim) { }

    public short[] getDimensions() { return null; }
    public void setDimensions(short[] dim) { }

    public float getMax() { return 0f; }
    public float getMin() { return 0f; }

    public void setMax(float max) { }
    public void setMin(float min) { }

    public short getBits() { return 0; }

    public short getType() { return 0; }
    public void setType(short type) { }

    public void out(PrintStream out) { }

    public String getDescription() { return null; }
    public void setDescription(String description) { }

    public byte[] getBytes() { return null; }
    public static byte[] getBytes(NiftiHeader header) { return null; }

    /** Initialize this header from an array of bytes. */
    public boolean setBytes(byte[] bytes) { return false; }

    /**
     * Copies the string into the fixed-size field, truncating if it is longer and zero-padding the
     * rest. Each char keeps only its low 8 bits.
     */
    protected void fromString(byte[] bytes, String str) {
        int len = str.length();
        int length = bytes.length;
        for(int i=0; i<length; i++) {
            if ( i < len ) bytes[i] = (byte)str.charAt(i);
            else bytes[i] = 0;
        }
    }

    protected String toString(byte[] arr) {
        String result = "";

        for(int i=0; i<arr.length; i++) {
            // Every zero byte is dropped, including ones in the middle, so "AB\0CD" reads back as
            // "ABCD".
            if (arr[i] != 0) 
                result += (char)arr[i];
        }
        return result;
    }

    protected String toString2(byte[] arr) {
        String result = "";

        for(int i=0; i<arr.length; i++) {
            // Prints numeric byte values, each followed by a space, including the last one.
            result += arr[i] + " ";
        }
        return result;
    }

    protected String toString(short[] arr) {
        String result = "";

        for(int i=0; i<arr.length; i++) {
            result += arr[i] + " ";
        }
        return result;
    }

    protected String toString(float[] arr) {
        String result = "";

        for(int i=0; i<arr.length; i++) {
            result += arr[i] + " ";
        }
        return result;
    }


    /**
     * Each add helper writes at offset and returns the offset just past what it wrote, so calls
     * can be chained. There is no bounds check, so running past the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int addChar(byte[] buffer, int offset, char ch) {
        buffer[offset] = (byte) ch;
        return offset + 1;
    }

    protected int addByteArr(byte[] buffer, int offset, byte[] bytes) {
        for(int i=0; i<bytes.length; i++) {
            buffer[offset + i] = bytes[i];
        }
        return offset + bytes.length;
    }

    protected int addCharArr(byte[] buffer, int offset, char[] chars) {
        for(int i=0; i<chars.length; i++) {
            buffer[offset + i] = (byte)chars[i];
        }
        return offset + chars.length;
    }

    protected int addShort(byte[] buffer, int offset, short value) {
        // The byte order is whatever ByteConverter produces; readers of this buffer must use the
        // same order.
        byte[] temp = ByteConverter.getBytes(value);
        for(int j=0; j<2; j++) {
            buffer[offset + j] = temp[j];
        }
        return offset + 2;
    }

    protected int addShortArr(byte[] buffer, int offset, short[] values) {
        byte[] temp;
        for(int k=0; k<values.length; k++) {
            temp = ByteConverter.getBytes(values[k]);
            for(int j=0; j<2; j++) {
                buffer[offset + j] = temp[j];
            }
            // Advances by 2 per element, so n shorts take 2n bytes.
            offset += 2;
        }
        return offset;
    }
    protected int addInt(byte[] buffer, int offset, int value) {
        byte[] temp = ByteConverter.getBytes(value);
        for(int j=0; j<4; j++) {
            buffer[offset + j] = temp[j];
        }
        return offset + 4;
    }

    protected int addIntArr(byte[] buffer, int offset, int[] values) {
        byte[] temp;
        for(int k=0; k<values.length; k++) {
            temp = ByteConverter.getBytes(values[k]);
            for(int j=0; j<4; j++) {
                buffer[offset + j] = temp[j];
            }
            // Advances by 4 per element, so n ints take 4n bytes.
            offset += 4;
        }
        return offset;
    }


    protected int addFloat(byte[] buffer, int offset, float value) {
        byte[] temp = ByteConverter.getBytes(value);
        for(int j=0; j<4; j++) {
            buffer[offset + j] = temp[j];
        }
        return offset + 4;
    }

    protected int addFloatArr(byte[] buffer, int offset, float[] values) {
        byte[] temp;
        for(int k=0; k<values.length; k++) {
            temp = ByteConverter.getBytes(values[k]);
            for(int j=0; j<4; j++) {
                buffer[offset + j] = temp[j];
            }
            offset += 4;
        }
        return offset;
    }

    protected char[] getCharArr(byte[] bytes, int offset, int size) {
        char[] chars = new char[size];
        for(int i=0; i<size; i++) {
            chars[i] = (char)bytes[i+offset];
        }
        return chars;
    }

    /**
     * Returns -1 if the file cannot be opened, otherwise whatever the private overload returns: 0
     * on success, -2 on a write failure.
     */
    public int writeHeader(String file) {

        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( file );
            bout = new BufferedOutputStream(fout);                    
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + file);
            return -1;
        }

        return(writeHeader(bout));
    }


    private int writeHeader( BufferedOutputStream bout ) {
        try (bout) {
            // A subclass must override getBytes; with the base version this returns null, the
            // write throws, and -2 is returned.
            byte[] b = getBytes();
            bout.write(b);
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            e.printStackTrace();
            return -2;
        }	
    }


    public static byte[] readHeaderBytes(Class clazz, String name) {

        BufferedInputStream bin = FileIO.openStream(clazz, name);
        return(readHeaderBytes(bin));
    }

    public static byte[] readHeaderBytes(String path) {
        return readHeaderBytes(new java.io.File(path));
    }

    public static byte[] readHeaderBytes(File f) {
        
        // A null or missing file returns null without printing anything; other open or read
        // failures print a message and also return null.
        if (f==null || !f.exists()) return null;
        BufferedInputStream bin;
        try{
            FileInputStream fis = new FileInputStream(f);
            bin = new BufferedInputStream(fis);
            return readHeaderBytes(bin);
        }
        catch (Throwable t){
            System.out.println("readHeader: can't read file "+f.getName());
        }
        return null;
    }

    public static byte[] readHeaderBytes( BufferedInputStream bin) {

        // A null stream, which the class-based overload passes on when opening fails, yields null
        // rather than an exception.
        if (bin==null) return null;

        try (bin) {
            // The buffer is always 348 bytes, and a stream that ends before them gives null; the
            // stream is closed here, so callers must not read from it again.
            byte[] b = new byte[348];
            if (bin.readNBytes(b, 0, 348) < 348) throw new java.io.EOFException("header ends early"); // read header
            bin.close();
            return b;
        }catch (Exception e) { e.printStackTrace(); return null;}
    }
    
    /**
     * This method takes a double array and writes it as a binary file.  The
     * assumption is that the elements of the double array follow the ordering
     * x changes fastest, y changes next, z changes last.
     * @param path The path to write the double data to.
     * @param image The double[] array to write to file.
     * @return Will return 0 if successful, -1 if unable to open file, -2 if unable to write to file.
     */
    public static int writeImage(String path, double[] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -1;
        }
        try (bout) {
            byte[] b=null;
            for (int i=0; i < image.length; i++) {
                // Each double becomes 8 bytes through ByteConverter, written in array order.
                b=ByteConverter.getBytes(image[i]);
                bout.write(b);
            }
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }
    
    /**
     * This method takes a float array and writes it as a binary file.  The
     * assumption is that the elements of the float array follow the ordering
     * x changes fastest, y changes next, z changes last.
     * @param path The path to write the float data to.
     * @param image The float[] array to write to file.
     * @return Will return 0 if successful, -1 if unable to open file, -2 if unable to write to file.
     */
    public static int writeImage(String path, float[] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -1;
        }
        try (bout) {
            byte[] b=null;
            for (int i=0; i < image.length; i++) {
                // Each float becomes 4 bytes through ByteConverter, written in array order.
                b=ByteConverter.getBytes(image[i]);
                bout.write(b);
            }
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }
    
    /**
     * This method takes a int array and writes it as a binary file.  The
     * assumption is that the elements of the int array follow the ordering
     * x changes fastest, y changes next, z changes last.
     * @param path The path to write the int data to.
     * @param image The int[] array to write to file.
     * @return Will return 0 if successful, -1 if unable to open file, -2 if unable to write to file.
     */
    public static int writeImage(String path, int[] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -1;
        }
        try (bout) {
            byte[] b=null;
            for (int i=0; i < image.length; i++) {
                b=ByteConverter.getBytes(image[i]);
                bout.write(b);
            }
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }
    public static int writeImage(String path, short[] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -1;
        }
        try (bout) {
            byte[] b=null;
            for (int i=0; i < image.length; i++) {
                b=ByteConverter.getBytes(image[i]);
                bout.write(b);
            }
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }
    /**
     * This method takes a byte array and writes it as a binary file.  The
     * assumption is that the elements of the byte array follow the ordering
     * x changes fastest, y changes next, z changes last.
     * @param path The path to write the byte data to.
     * @param image The byte[] array to write to file.
     * @return Will return 0 if successful, -1 if unable to open file, -2 if unable to write to file.
     */
    public static int writeImage(String path, byte[] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -1;
        }
        try (bout) {
            // Bytes are written as they are, with no conversion.
            bout.write(image);
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }
    
    public static int writeImage(String path, float[][][] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            // Open failure returns -10 here, unlike the -1 returned by the one-dimensional
            // overloads.
            return -10;
        }
        try (bout) {
            byte[] b=null;
            int totalBytes = 0;
            // Z is the outer loop and x the inner one, so x changes fastest, giving the same
            // on-disk order the one-dimensional overloads expect. Every sub-array is taken to be
            // as long as image[0] and image[0][0].
            for (int z = 0; z < image[0][0].length; z++) {
              for (int y = 0; y < image[0].length; y++) {
                for (int x = 0; x < image.length; x++) {
                  b=ByteConverter.getBytes(image[x][y][z]);
                  bout.write(b);
                  // A running count only. For example, 256x256x128 floats give 8,388,608 voxels
                  // times 4 bytes, or 33,554,432 bytes.
                  totalBytes += b.length;
                }
              }
            }
            // An int count, so it would overflow past 2,147,483,647 bytes.
            System.out.println(totalBytes+" bytes written");
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }

    public static int writeImage(String path, double[][][] image) {
        BufferedOutputStream bout;
        try {
            FileOutputStream fout = new FileOutputStream( new File(path) );
            bout = new BufferedOutputStream(fout);
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't open " + path);
            return -10;
        }
        try (bout) {
            byte[] b=null;
            int totalBytes = 0;
            for (int z = 0; z < image[0][0].length; z++) {
              for (int y = 0; y < image[0].length; y++) {
                for (int x = 0; x < image.length; x++) {
                  b=ByteConverter.getBytes(image[x][y][z]);
                  bout.write(b);
                  totalBytes += b.length;
                }
              }
            }
            System.out.println(totalBytes+" bytes written");
            bout.flush();
            bout.close();
            return 0;
        } catch (Exception e) { 
            System.out.println("WriteToFile: can't write " + path);
            return -2;
        }	
    }

    public static boolean checkImageFile(ImageHeader header, String path, long offset) {
        
        short[] dim = header.getDimensions();
        // Only dim[1] to dim[3] are multiplied, so dim[0] is not counted as an extent. The product
        // is an int: 256*256*256 gives 16,777,216.
        int numVoxels = dim[1]*dim[2]*dim[3];
        // Integer division, so 16 bits gives 2 bytes per voxel, and any value below 8 gives 0.
        int bytes = header.getBits() / 8;
        
        File file = new File(path);
        // check if file exists
        if (!file.exists()) {
            System.out.println(path + " does not exist");
            return false;
        }
        
        // check if readable
        if (!file.canRead()) {
            System.out.println(path + " is not readable");
            return false;
        }
        
        // check if a regular file
        if (!file.isFile()) {
            System.out.println(path + " is not a file");
            return false;
        }
        
        long fileSize = file.length();
        
        // The bytes before offset are not image data, so only the rest must equal voxels times
        // bytes per voxel. For example, 352 + 16,777,216*2 is needed for a 256-cubed 16-bit image
        // at offset 352.
        long size = fileSize - offset;
       
        // check the image size vs. expected
        if (size != numVoxels*bytes) {
          System.out.print("dimensions: ("+dim[1]+","+dim[2]+","+dim[3]+","+bytes+")");
          System.out.println(" -> expected size: " + numVoxels*bytes);

          System.out.print("file size: "+fileSize + ", offset: " + offset);
          System.out.println(" -> image size: " +size);
          
          return false;
        }
        
        return true;
        
    }

}
