/*
 * Starts the label server in a separate JVM on a free loopback port and compares
 * TalairachUtility's network answers with a Database that loads the same atlas locally.
 * startServer waits for the server's ready line, so queries never race its startup. A second test
 * stops the server before querying to check how failures are reported.
 */
package org.vallavik.talairach;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;
import org.vallavik.util.Foci;

public class TalairachUtilityTest {

	/**
	 * Binding port 0 lets the OS choose an unused port; the socket is closed so the server can
	 * bind it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static Process startServer(int port) throws IOException {
		String java = System.getProperty("java.home") + File.separator +"bin"+ File.separator +"java";
		// The child uses the same java binary and the test classpath; stderr is merged so one
		// reader sees all output.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"labelserver.LabelServer", ""+ port).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Lines are read until the exact ready line; a null line means the process ended first,
		// which fails the test instead of looping.
		for (String line = in.readLine(); !("label server on 127.0.0.1:"+ port).equals(line); line = in.readLine()) {
			assertNotNull("label server ended", line);
		}
		return p;
	}

	private static TalairachUtility utility(int port) {
		TalairachUtility tu = new TalairachUtility();
		tu.setHost("localhost", port);
		return tu;
	}

	/** Against a running label server: test, the label at a point, the sorted cube search and the nearest gray. */
	@Test(timeout = 60000)
	public void answersLikeTheDatabase() throws IOException {
		int port = freePort();
		Process server = startServer(port);
		try {
			TalairachUtility tu = utility(port);
			Database db = new Database();
			db.load("talairach.nii");
			assertTrue(tu.test());
			int[][] points = { { -50, 20, 10 }, { -30, -16, 12 }, { 0, 0, 0 } };
			for (int[] p : points) {
				assertEquals(db.findLabel(p[0], p[1], p[2]).getString(","), tu.run(p[0], p[1], p[2]));
			}
			String expected = "";
			// Expected reply: one "hits,label" line per label from a radius-3 search, in the order
			// searchRange returns.
			for (TDLabel label : db.searchRange(new Foci(-55, -16, 12), 3)) {
				expected += label.getHits() +","+ label.getString(",") +"\n";
			}
			assertEquals(expected, tu.run(-55, -16, 12, 3, 3));
			String gray = null;
			// The expected gray is the first label in a radius-5 search whose fourth level is
			// "Gray Matter", joined with dots.
			for (TDLabel label : db.searchRange(new Foci(-55, -16, 12), 5)) {
				if (gray == null && label.Labels[3].equals("Gray Matter")) gray = label.getString(".");
			}
			assertEquals(gray, tu.gray(-55, -16, 12));
			assertEquals(TalairachUtility.NO_GRAY_FOUND, tu.gray(-30, -16, 12));
		} finally {
			// The server is stopped in finally so it never outlives a failing test.
			server.destroy();
		}
	}

	/** Once the server is gone, test is false and run returns NETWORK_ERROR. */
	@Test(timeout = 60000)
	public void networkErrorWhenServerGone() throws Exception {
		int port = freePort();
		Process server = startServer(port);
		// waitFor ensures the port no longer answers; the 100 ms timeout keeps the failing calls
		// short.
		server.destroy();
		server.waitFor();
		TalairachUtility tu = utility(port);
		tu.setTimeout(100);
		assertFalse(tu.test());
		assertEquals(TalairachUtility.NETWORK_ERROR, tu.run(-50, 20, 10));
	}
}
