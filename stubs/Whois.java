// Stand-in for the whois.radb.net routing registry, which can't be reached here.
// Listens on port 43 of loopback, reads one query line (an IP) and answers with the most specific
// route object of the route file whose prefix holds that IP, or a "no entries found" line.
// Run: java stubs/Whois.java stubs/routes.txt

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Whois {
	public static void main(String[] args) throws Exception {
		String[] objects = new String(Files.readAllBytes(Paths.get(args[0]))).split("\n\\s*\n");
		try (ServerSocket server = new ServerSocket(43, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String answer = lookup(objects, in.readLine());
					OutputStream out = socket.getOutputStream();
					out.write((answer == null ? "% No entries found for the selected source(s).\n" : answer.trim() + "\n\n").getBytes());
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* the object whose "route:" prefix holds ip with the longest mask, or null */
	private static String lookup(String[] objects, String query) {
		long ip = toLong(query.trim());
		String best = null;
		int bestLength = -1;
		for (String object : objects) {
			if (!object.contains("route:")) {
				continue;
			}
			String[] route = object.replaceAll("(?s).*route:\\s*(\\S+).*", "$1").split("/");
			int length = Integer.parseInt(route[1]);
			long mask = (0xffffffffL << (32 - length)) & 0xffffffffL;
			if (length > bestLength && (toLong(route[0]) & mask) == (ip & mask)) {
				best = object;
				bestLength = length;
			}
		}
		return best;
	}

	/* dotted IPv4 as a number; anything else gives -1, which no route holds */
	private static long toLong(String ip) {
		if (!ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			return -1;
		}
		long value = 0;
		for (String part : ip.split("\\.")) {
			value = value * 256 + Integer.parseInt(part);
		}
		return value;
	}
}
