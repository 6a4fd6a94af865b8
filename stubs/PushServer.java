// Stand-in for the game's push server, which is not rebuilt here: just enough for MessageService to run against.
// java stubs/PushServer.java PORT SPINS_FILE
// POST /user/pushinfo with a JSON body {"udid": ...} answers that player's spins from SPINS_FILE, a properties
// file of udid=spins lines read again on each request: {"success":1,"data":{"userinfo":{"spins":N}}}, or
// {"success":0} for an unknown udid. Other paths get 404.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
	private static final Pattern UDID = Pattern.compile("\"udid\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path spinsFile = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 404;
			String answer = "";
			if ("POST".equals(exchange.getRequestMethod())
					&& "/user/pushinfo".equals(exchange.getRequestURI().getPath())) {
				Properties spins = new Properties();
				try (Reader reader = Files.newBufferedReader(spinsFile)) {
					spins.load(reader);
				}
				Matcher udid = UDID.matcher(body);
				String count = udid.find() ? spins.getProperty(udid.group(1)) : null;
				status = 200;
				answer = count == null ? "{\"success\":0}"
						: "{\"success\":1,\"data\":{\"userinfo\":{\"spins\":" + Integer.parseInt(count.trim()) + "}}}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Push server stand-in on http://localhost:" + port + "/user/pushinfo, spins from " + spinsFile);
	}
}
