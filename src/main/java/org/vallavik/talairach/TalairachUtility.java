/*
 * Queries a coordinate-lookup server over TCP and turns its replies into text. Each sendLine call
 * opens a new socket with the current host, port and timeout, so setHost and setTimeout affect
 * only later calls. Network failures come back as the NETWORK_ERROR string rather than an
 * exception, which is why run, gray and test check replies with startsWith. run builds and retries
 * the request and, for option 3, sorts the reply by hit count; gray then picks the first
 * gray-matter line from that sorted list.
 */
package org.vallavik.talairach;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class TalairachUtility {
	private String host = "www.talairach.org";
	private int port = 1600;
    private int timeout = 1000;
	public static String NETWORK_ERROR = "Could not connect to the Talairach Daemon server.  Check your network connection.";
	public static String NO_GRAY_FOUND = "No Gray Matter found within +/-5mm";
	private boolean debug = false;

	public TalairachUtility() {
	}


	public void setHost(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Bytes are cast straight to char with no charset decoding. Reading stops at a zero byte or
	 * after 8088 bytes, and a read timeout or an early close ends in the IOException branch.
	 */
	public String sendLine(String st) {
		if (debug) System.out.println(host + ":" + port + " "  + timeout + "msec " + st);
		Socket t = null;
		try {
			t = new Socket(host, port);
			t.setSoTimeout(timeout);
			DataInputStream dis = new DataInputStream(t.getInputStream());
			PrintWriter writer = new PrintWriter(t.getOutputStream());

			writer.print(st);
			writer.flush();

			int r = 0;
			char[] ocst = new char[8088];

			boolean endofr = false;
			while (!endofr && r < 8088) {
				byte a = dis.readByte();
				ocst[r++] = (char) a;
				if (a == 0) endofr = true;
			}
			writer.close();
			dis.close();
			t.close();
			// r - 1 drops the last character read: the zero terminator, or the final data byte
			// when 8088 bytes arrive without one.
			return new String(ocst, 0, r - 1);
		} catch (UnknownHostException e) {
			System.out.println("TalairachUtility UnknownHost "+e.getMessage());
			return NETWORK_ERROR;
		} catch (SocketException e) {
			System.out.println("TalairachUtility SocketException "+e.getMessage());
			return NETWORK_ERROR;
		} catch (IOException e) {
			System.out.println("TalairachUtility IOException "+e.getMessage());
			return NETWORK_ERROR;
		} finally {
			try { if (t != null) t.close(); } catch (IOException e) { }
		}
	}

	public boolean test() {
		String result = sendLine("2,1,1,1\0");
		return !result.startsWith(NETWORK_ERROR);
	}

	public String run(int x, int y, int z) {
		return run(x, y, z, 2, 0);
	}

	public String gray(int x, int y, int z) {
		String result = run(x, y, z, 3, 5);
		if (result.startsWith(NETWORK_ERROR)) return result;
		String[] split = result.split("\n");
		String best = null;
		for (int i = 0; i < split.length; i++) {
			if (split[i].indexOf("Gray") > -1) {
				best = split[i];
				break;
			}
		}
		if (best == null) return NO_GRAY_FOUND;
		String[] s = best.split(",");
		String label = s[1] + "." + s[2] + "." + s[3] + "." + s[4] + "." + s[5];
		return label;
	}

	/**
	 * The request is option,x,y,z plus a zero byte, and option 3 inserts a cube width of
	 * 2*range+1, so gray's call for (10,-20,5) with range 5 sends 3:11,10,-20,5.
	 */
	public String run(int x, int y, int z, int TDOption, int SearchRange) {
		String st = "" + TDOption;
		if (TDOption == 3) st += ":" + ((2 * SearchRange) + 1);
		st += "," + x + "," + y + "," + z + "\0";

		String result = sendLine(st);
		if (result.startsWith(NETWORK_ERROR)) {
			// Up to five retries, so six attempts in all.
			for (int i = 0; i < 5; i++) {
				result = sendLine(st);
				if (!result.startsWith(NETWORK_ERROR)) break;
			}
			if (result.startsWith(NETWORK_ERROR)) return result;
		}

		if ((TDOption == 1) || (TDOption == 2)) return result;

		// it will return line(s); each with hits and ranges

		StringTokenizer tak = new StringTokenizer(result, ":");
		int size = tak.countTokens();

		int j = 0;
		int[] hits = new int[size];
		String[] label = new String[size];
		// Tokens alternate count and label; a non-numeric count or a missing label throws, and j
		// keeps only the pairs completed before that.
		try {
			while (tak.hasMoreTokens()) {
				hits[j] = Integer.parseInt(tak.nextToken());
				label[j] = tak.nextToken();
				j++;
			}
		} catch (Exception e) {
		}

		if (j < 1) return result;

		int index[] = new int[size];
		int sorthit[] = new int[size];

		// Selection sort by count: each pass takes the largest remaining count and zeroes it, so
		// counts 2,7,3 come out as 7,3,2 with indexes 1,2,0, and ties keep the earlier entry
		// first.
		for (int x1 = 0; x1 < j; x1++) {

			int max = 0, imax = 0;
			for (int x2 = 0; x2 < j; x2++) {
				if (hits[x2] > max) {
					max = hits[x2];
					imax = x2;
				}
			}
			sorthit[x1] = max;
			index[x1] = imax;
			hits[imax] = 0;
		}
		result = "";
		for (x = 0; x < j; x++) {
			result += sorthit[x] + "," + label[index[x]] + "\n";
		}
		return result;
	}
}
