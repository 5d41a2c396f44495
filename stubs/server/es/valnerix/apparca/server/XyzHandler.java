/*
 * Stand-in for an XYZ (OpenStreetMap-style) tile server: GET /xyz/{z}/{x}/{y}.png draws a plain 256x256 PNG tile
 * and keeps the "{z}/{x}/{y}" of each tile asked for.
 */
package es.valnerix.apparca.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class XyzHandler implements HttpHandler {

	/** Tiles asked for since the start, as "z/x/y". */
	public static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String tile = exchange.getRequestURI().getPath().substring("/xyz/".length());
		byte[] body = new byte[0];
		int status = 404;
		if (tile.matches("\\d+/\\d+/\\d+\\.png")) {
			REQUESTED.add(tile.substring(0, tile.length() - 4));
			BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xAAD3DF));
			g.fillRect(0, 0, 256, 256);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			body = out.toByteArray();
			status = 200;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
