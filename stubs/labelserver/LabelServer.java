package labelserver;

/*
 * Stand-in for the remote label server that TalairachUtility queries, which cannot be reached
 * from here. It answers on 127.0.0.1 from talairach.nii through Database.
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.vallavik.talairach.Database;
import org.vallavik.talairach.TDLabel;
import org.vallavik.util.Foci;

public class LabelServer {
	private Database db = new Database();

	/** Usage: LabelServer [port], 1600 by default. */
	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 1600;
		LabelServer server = new LabelServer();
		server.db.load("talairach.nii");
		if (!server.db.loaded) throw new IllegalStateException(server.db.Error);
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("label server on 127.0.0.1:"+ port);
		while (true) {
			try (Socket s = socket.accept()) {
				InputStream in = s.getInputStream();
				StringBuilder request = new StringBuilder();
				for (int b = in.read(); b > 0; b = in.read()) request.append((char) b);
				OutputStream out = s.getOutputStream();
				out.write(server.answer(request.toString()).getBytes());
				out.write(0);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "2,x,y,z" gives the label there as L1,L2,L3,L4,L5; "3:W,x,y,z" gives hits:L1,...,L5 pairs,
	 * joined by ':', for the cube of width W around the point.
	 */
	private String answer(String request) {
		String[] parts = request.split(",");
		Foci f = new Foci(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
		if (parts[0].startsWith("3:")) {
			int width = Integer.parseInt(parts[0].substring(2));
			TDLabel[] found = db.searchRange(f, (width-1)/2);
			String reply = "";
			for (int i=0; i<found.length; i++) {
				reply += ((i > 0) ? ":" : "") + found[i].getHits() +":"+ found[i].getString(",");
			}
			return reply;
		}
		TDLabel label = db.findLabel(f);
		return (label == null) ? "*,*,*,*,*" : label.getString(",");
	}
}
