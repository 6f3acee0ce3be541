/*
 * Static helpers for copying and moving files, touching paths through the shell, and finding
 * readable resources on disk or next to a class. Copies run check to validate the source and
 * prepare the destination folder, then scriptCopy, which writes a one-line cp command to a
 * temporary bash script and runs it; move tries a plain rename first and falls back to copy
 * followed by deleting the source. The open methods share one lookup rule through getStream and
 * getUrl: an existing file path wins, otherwise a class resource is used. Copy and move report
 * problems as IOException, while the open methods print a message and return null.
 */
package org.vallavik.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

public class FileIO {
	public FileIO() {
	}

	public static void automount(File f) {
		automount(f.getAbsolutePath(), true);
	}

	/**
	 * Does nothing on Windows. Elsewhere a temporary bash script lists the escaped path with
	 * output discarded and then removes itself through rm "$0"; with waitFor false this returns
	 * without waiting. Failures are printed, never thrown.
	 */
	public static void automount(String path, boolean waitFor) {
		if (System.getProperty("os.name").startsWith("Win")) return;
		File f;
		try {
			f = File.createTempFile("temp_automount_script", "sh");
			// escape shell metacharacters with a backslash
			String escaped = "";
			for (int i = 0; i < path.length(); i++) {
				char c = path.charAt(i);
				// Every character except letters, digits and '/' gets a backslash, so /data/my
				// scan.img becomes /data/my\ scan\.img and stays one shell word.
				if (!Character.isLetterOrDigit(c) && c != '/') escaped += "\\";
				escaped += c;
			}
			PrintWriter action = new PrintWriter(new FileOutputStream(f));
			action.println("#!/bin/bash");
			action.println("ls " + escaped + " > /dev/null 2>&1");
			action.println("rm -f \"$0\"");
			action.flush();
			action.close();
		} catch (Throwable t) {
			System.out.println("unable to automount " + path);
			t.printStackTrace();
			return;
		}
		try {
			Process automount = Runtime.getRuntime().exec("/bin/bash -f " + f.getAbsolutePath());
			if (waitFor) automount.waitFor();
		} catch (Exception e) {
			System.out.println("unable to automount " + path);
			e.printStackTrace();
		}
	}

	private static void renameTo(File source, File dest) throws IOException {
		boolean copyOkay = true;
		renameTo(source, dest, copyOkay);
	}
	/**
	 * Unlike check, this clears the way itself: missing parent folders are created and an existing
	 * dest is deleted. A failed rename falls back to wholeCopy and then deleting the source; if
	 * that delete fails, copyOkay true only prints a note while false throws. Any IOException from
	 * the copy or delete step is rethrown with a Copy failed prefix.
	 */
	private static void renameTo(File source, File dest, boolean copyOkay) throws IOException {
		if ((source == null) || (dest == null)) throw new IOException("Invalid Parameters");
		if (!source.exists()) throw new IOException("Source file does not exist - " + source.getAbsolutePath());
		File parent = dest.getAbsoluteFile().getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs()) throw new IOException("Unable to write at " + parent.getAbsolutePath());
		}
		if (dest.exists()) {
			if (!dest.delete()) {
				String s = "Unable to write at " + dest.getAbsolutePath();
				throw new IOException(s);
			}
		}
		if (source.renameTo(dest)) return;
		try {
			wholeCopy(source, dest);
			if (!source.delete()) {
				System.out.println("Copied only - " + dest.getAbsolutePath());
				if (!copyOkay) throw new IOException("Copied but didn't move");
			}
			return;
		}
		catch (IOException e) {
			throw new IOException("Copy failed: " + e.getMessage());
		}
	}

	/**
	 * Runs before any data moves: the source must exist and be readable, the destination's parent
	 * is created if missing and must be a readable, writable directory, and an existing
	 * destination is deleted when overwrite is true or rejected otherwise.
	 */
	private static void check(File source, File dest, boolean overwrite) throws IOException {
		if ((source == null) || (dest == null)) throw new IOException("Invalid Parameters");
		if (!source.exists()) throw new IOException("Source file does not exist - " + source.getAbsolutePath());
		if (!source.canRead()) throw new IOException("Insufficient permissions - " + source.getAbsolutePath());
		File parent = dest.getAbsoluteFile().getParentFile();
		if (!parent.exists() && !parent.mkdirs()) throw new IOException("Unable to create directory - " + parent.getAbsolutePath());
		if (!parent.isDirectory()) throw new IOException("Not a directory - " + parent.getAbsolutePath());
		if (!parent.canRead() || !parent.canWrite()) throw new IOException("Insufficient permissions - " + parent.getAbsolutePath());
		if (dest.exists()) {
			if (overwrite) {
				if (!dest.delete()) throw new IOException("Insufficient permissions - " + dest.getAbsolutePath());
			}
			else {
				throw new IOException("Destination file already exists - " + dest.getAbsolutePath());
			}
		}
	}

	public static void copy(File source, File dest) throws IOException {
		copy(source, dest, true);
	}
	/**
	 * Success is judged by size after the script: if the destination length differs from the
	 * source, say 512 of 1000 bytes, the destination is deleted so the existence check below
	 * throws. A nonzero script exit throws from scriptCopy before this.
	 */
	public static void copy(File source, File dest, boolean overwrite) throws IOException {
		check(source, dest, overwrite);
		scriptCopy(source, dest);
		long sLen = source.length();
		long dLen = dest.length();
		if (sLen != dLen) {
			try {
				dest.delete();
			} catch (Throwable t) {
				;
			}
		}
		if (!dest.exists()) {
			throw new IOException("Unable to create destination file - " + dest.getAbsolutePath());
		}
	}

	public static void copy(String source, String dest) throws IOException {
		copy(new File(source), new File(dest));
	}
	public static void move(String source, String dest) throws IOException {
		move(new File(source), new File(dest));
	}

	public static void move(File source, File dest) throws IOException {
		move(source, dest, true, true);
	}
	/**
	 * A successful rename returns at once. Otherwise copy runs check again, which passes because
	 * the first check already cleared the destination. If the source then cannot be deleted,
	 * copyOkay true leaves both files in place without error and false throws.
	 */
	public static void move(File source, File dest, boolean overwrite, boolean copyOkay) throws IOException {
		check(source, dest, overwrite);
		try {
			if (source.renameTo(dest)) return;
		} catch (Throwable t) {
			;
		}
		copy(source, dest, overwrite);
		try {
			if (source.delete()) return;
		} catch (Throwable t) {
			;
		}
		if (source.exists() && !copyOkay) throw new IOException("Unable to delete source file - " + source.getAbsolutePath());
	}

	/**
	 * The script name embeds the source name and the current time in milliseconds, and
	 * createTempFile adds its own unique part.
	 */
	private static void scriptCopy(File source, File dest) throws IOException {
		String unique = source.getName();
		long milli = System.currentTimeMillis();
		File f;
		String path;
		try {
			// Create a unique temporary file that will contain
			// the shell command necessary to perform the copy.
			f = File.createTempFile("move_" + unique + "_" + milli, ".sh");
			path = f.getAbsolutePath();
		} catch (Throwable t) {
			throw new IOException("Unable to create temp file");
		}

		// escape shell metacharacters with a backslash
		String temp = "";
		String sourcePath = source.getAbsolutePath();
		for (int i = 0; i < sourcePath.length(); i++) {
			char c = sourcePath.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '/') temp += "\\";
			temp += c;
		}
		sourcePath = temp;

		temp = "";
		String destPath = dest.getAbsolutePath();
		for (int i = 0; i < destPath.length(); i++) {
			char c = destPath.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '/') temp += "\\";
			temp += c;
		}
		destPath = temp;

		try {
			PrintWriter action = new PrintWriter(new FileOutputStream(f));
			String cp = "cp " + sourcePath + " " + destPath;
			action.println(cp);
			action.flush();
			action.close();
		} catch (Throwable t) {
			throw new IOException("Unable to write temp file");
		}
		// Run the temporary script.
		Process p;
		try {
			// bash -f turns off filename expansion while the script runs.
			p = Runtime.getRuntime().exec("/bin/bash -f " + path);
		} catch (Throwable t) {
			throw new IOException("Unable to run temp file");
		}
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			;
		}
		// The script is removed whether or not the copy worked, and a nonzero cp exit status
		// becomes an IOException.
		f.delete();
		int exit = p.exitValue();
		if (exit != 0) throw new IOException("Copy script returned exit value of " + exit);
	}

	/**
	 * Copies one byte per pass, seeking both files to the same offset, until read reports end of
	 * file; the destination is opened rw, so an existing longer file keeps its bytes beyond the
	 * source length.
	 */
	private static void slowCopy(File s, File d) throws IOException {
		String source = s.getAbsolutePath();
		String dest = d.getAbsolutePath();
		// Open the source and destination files
		RandomAccessFile sfile = new RandomAccessFile(source, "r");
		RandomAccessFile dfile = new RandomAccessFile(dest, "rw");
		if ((sfile == null) || (dfile == null)) throw new IOException("Unable to open files");
		int size = 1;
		int partialTally = 0, bytes_read = 0;
		byte[] bytes = new byte[size];
		long i = 0, offset;
		// Read bytes from the source file one byte at a time.
		while (true) {
			offset = i * size;
			sfile.seek(offset);
			bytes_read = sfile.read(bytes);
			if (bytes_read < 0) break;
			if (bytes == null) break;
			if (bytes.length < size) partialTally++;
			// Write the bytes to the destination file
			dfile.seek(offset);
			dfile.write(bytes);
			i++;
		}
		if (partialTally > 1) throw new IOException("Error reading bytes from source file");
		sfile.close();
		dfile.close();
	}

	/**
	 * An empty source is rejected before anything is opened. The file is read a byte at a time
	 * with readFully into a memory buffer that is written to dest in one go after the loop; a
	 * 3-byte file takes three reads, and the fourth ends the loop with EOFException.
	 */
	private static void wholeCopy(File s, File d) throws IOException {
		String source = s.getAbsolutePath();
		String dest = d.getAbsolutePath();
		long sourceSize = s.length();
		if (sourceSize == 0) throw new IOException("Source file is empty");
		System.out.println("FileIO:       sFile  - " + sourceSize);
		DataInputStream dis;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		try {
			FileInputStream fis = new FileInputStream(source);
			dis = new DataInputStream(fis);
			baos = new ByteArrayOutputStream();
			FileOutputStream fos = new FileOutputStream(dest);
			dos = new DataOutputStream(fos);
		} catch (Exception e) {
			System.out.println("FileIO:       Unable to open files");
			throw new IOException("Unable to open files");
		}
		int size = 1;
		int tally = 0, nBytes;
		long sum = 0;
		byte[] bytes = new byte[size];
		while (true) {
			try {
				nBytes = size;
				dis.readFully(bytes);
			} catch (EOFException e) {
				break;
			}
			if (nBytes < 0) break;
			if (bytes == null) break;
			if (bytes.length < size) tally++;
			// Buffer the bytes for the destination file
			baos.write(bytes);
			sum += nBytes;
		}
		try {
			dis.close();
			baos.writeTo(dos);
			dos.flush();
			dos.close();
		} catch (Throwable t) { ; }
		long destSize = d.length();
		if (sum != sourceSize) {
			System.out.println("FileIO:       Incomplete copy (" + sum + " of " + sourceSize + " bytes)");
			throw new IOException("Error reading bytes from source file");
		}
		if (destSize != sourceSize) {
			System.out.println("FileIO:       Incomplete copy (" + destSize + " of " + sourceSize + " bytes)");
			throw new IOException("Error reading bytes from source file");
		}
		if (tally > 1) {
			System.out.println("FileIO:       Error reading bytes from source file");
			throw new IOException("Error reading bytes from source file");
		}
	}

	/**
	 * An existing path opens the file directly. Otherwise the path is cut to its last component
	 * and resolved against class c's package, so images/logo.gif becomes logo.gif. A path like
	 * /x/y.gif, whose first slash is at index 0, is not split and resolves from the classpath
	 * root.
	 */
	private static InputStream getStream(Class c, String path) throws Exception {
		if ((new File(path)).exists()) return new FileInputStream(path);
		String sep = System.getProperty("file.separator");
		if (path.indexOf("/") > 0) sep = "/";
		if (path.indexOf(sep) > 0) {
			StringTokenizer st = new StringTokenizer(path, sep);
			while (st.hasMoreTokens()) path = st.nextToken();
		}
		return c.getResourceAsStream(path);
	}

	/**
	 * An existing file path gives its file URL; if that is malformed, the lookup falls through to
	 * the resource search.
	 */
	public static URL getUrl(Class c, String path) {
		if ((new File(path)).exists()) {
			try {
				return new File(path).toURI().toURL();
			} catch (MalformedURLException e) {;}
		}
		String sep = System.getProperty("file.separator");
		if (path.indexOf("/") > 0) sep = "/";
		if (path.indexOf(sep) > 0) {
			StringTokenizer st = new StringTokenizer(path, sep);
			while (st.hasMoreTokens()) path = st.nextToken();
		}
		// Uses the same last-component rule as getStream; the result is null when class c finds no
		// such resource.
		URL url = c.getResource(path);
		return url;
	}

	public static BufferedReader openReader(Class c, String path) {
		try {
			InputStream in = getStream(c, path);
			// Decodes with the platform default charset. A missing resource gives a null stream,
			// so building the reader throws and ends in the null return with a stack trace.
			return new BufferedReader(new InputStreamReader(in));
		} catch (Throwable t) {
			System.out.println("org.vallavik.util.FileIO - " + t.getMessage());
			System.out.println("openReader: can't open " + path);
			t.printStackTrace();
			return null;
		}
	}

	public static BufferedInputStream openStream(Class c, String path) {
		try {
			InputStream in = getStream(c, path);
			// Here a missing resource returns null directly, with no message.
			return (in == null) ? null : new BufferedInputStream(in);
		} catch (Throwable t) {
			System.out.println("org.vallavik.util.FileIO - " + t.getMessage());
			System.out.println("openStream: can't open " + path);
			return null;
		}
	}

	public static ImageIcon openIcon(Class c, String name) {
		return openIcon(c, name, name);
	}

	public static ImageIcon openIcon(Class c, String name, String description) {
		// The one-argument form passes the name as the description too.
		URL url = getUrl(c, name);
		if (url == null) {
			String s = "org.vallavik.util.FileIO - ";
			System.out.println(s + "loadIcon: can't open " + name);
			return null;
		}
		return new ImageIcon(url, description);
	}

	/**
	 * A null observer throws before the try. Otherwise getUrl (an existing file, else the class
	 * resource) is tried first, then name as a file path. MediaTracker blocks until loading
	 * finishes, and any error returns null.
	 */
	public static Image openImage(Component observer, String name) throws NullPointerException {
		Class c = observer.getClass();
		try {
			Image image;
			URL url = getUrl(c, name);
			if (url != null) {
				image = Toolkit.getDefaultToolkit().getImage(url);
			} else {
				image = Toolkit.getDefaultToolkit().getImage(name);
			}
			// The single image is tracked under ID 0. waitForAll does not throw when loading
			// fails, so a broken image is still returned; null comes only from exceptions such as
			// an interrupt while waiting.
			MediaTracker tracker = new MediaTracker(observer);
	    tracker.addImage(image, 0);
	    tracker.waitForAll();
	    return image;
		} catch (Throwable e) {
			System.out.println("org.vallavik.util.FileIO - " + e.getMessage());
			System.out.println("openImage: can't open " + name);
			return null;
		}
	}
 }
