// Stand-in for the update and log servers of nmsg.htmon, on loopback:
// GET answers with the signature file as it is on disk (404 when missing);
// POST prints one log record as a line and answers 200.
// Run: java stubs/HtmServer.java PORT SIGNATURE_FILE
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.nio.file.*;

public class HtmServer {
	public static void main(String[] args) throws Exception {
		Path sigFile = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			byte[] out = new byte[0];
			int status = 200;
			if (x.getRequestMethod().equals("POST")) {
				StringBuilder record = new StringBuilder();
				for (String field : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&"))
					record.append(record.length() > 0 ? " " : "").append(URLDecoder.decode(field, UTF_8));
				System.out.println(record);
			} else if (Files.isReadable(sigFile))
				out = Files.readAllBytes(sigFile);
			else
				status = 404;
			x.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		System.out.println("listening on " + server.getAddress());
	}
}
