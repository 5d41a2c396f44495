/*
 * Stand-in for the WMS / WMS-C map server of the base map (GetMap): it draws a plain background with a grid
 * at the requested WIDTH x HEIGHT, as PNG or JPEG after FORMAT.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class WmsHandler implements HttpHandler {

	static final int GRID_STEP = 32;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq).toUpperCase(),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] body;
		String type;
		int status = 200;
		try {
			if (!"GetMap".equalsIgnoreCase(params.get("REQUEST"))) {
				throw new IllegalArgumentException("REQUEST=GetMap only");
			}
			// LAYERS, SRS and BBOX are ignored, so unlike a WMS server every map of one size is
			// the same grid.
			int width = Integer.parseInt(params.get("WIDTH"));
			int height = Integer.parseInt(params.get("HEIGHT"));
			// Any other or missing FORMAT gives PNG, where a WMS server reports an unsupported
			// format.
			boolean jpeg = String.valueOf(params.get("FORMAT")).toLowerCase().contains("jp");
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xF2EFE9));
			g.fillRect(0, 0, width, height);
			g.setColor(new Color(0xB0B0B0));
			for (int x = 0; x < width; x += GRID_STEP) {
				g.drawLine(x, 0, x, height - 1);
			}
			for (int y = 0; y < height; y += GRID_STEP) {
				g.drawLine(0, y, width - 1, y);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, jpeg ? "jpeg" : "png", out);
			body = out.toByteArray();
			type = jpeg ? "image/jpeg" : "image/png";
		} catch (RuntimeException e) {
			status = 400;
			type = "application/vnd.ogc.se_xml";
			body = ("<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException>"
					+ e.getMessage() + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
