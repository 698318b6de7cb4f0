package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app talks to and that can't be had here, on 127.0.0.1:
 * the drugstore data service (DataService: database, shifts of a date, drugstores of a shift),
 * the route service (RouteService) and the base-map WMS (a plain image of the asked size, no
 * cartography). Run alone with: java standin.StandInServer [port].
 */
public class StandInServer {
	public static final int DEFAULT_PORT = 8642;

	/** Path and query of every request served, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		new DataService(this).register(server);
		new RouteService(this).register(server);
		server.createContext("/wms", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				log(exchange);
				Map<String, String> query = query(exchange);
				String format = query.get("FORMAT");
				// Any FORMAT that names neither jpeg nor jpg, or no FORMAT at all, gets a PNG
				// image here, whereas a WMS server answers an unsupported format with a service
				// exception.
				String type = format != null && (format.contains("jpeg") || format.contains("jpg")) ? "jpeg" : "png";
				BufferedImage image = new BufferedImage(Integer.parseInt(query.get("WIDTH")), Integer.parseInt(query.get("HEIGHT")),
						BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = image.getGraphics();
				g.setColor(new Color(0xE8, 0xE4, 0xD8));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, type, out);
				send(exchange, 200, "image/" + type, out.toByteArray());
			}
		});
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void log(HttpExchange exchange) {
		requests.add(exchange.getRequestURI().toString());
	}

	/** The query parameters, names in upper case. */
	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq).toUpperCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
	}
}
