/*
 * Stand-in for the operator's server of the regulated-street layer, part of the replacement server:
 * GET answers the GeoJSON FeatureCollection of stubs/server/streets.json (CRS member, ESRO/ESRE streets
 * with properties "name" and "type") with its ETag and Last-Modified, or 304 Not Modified when the
 * request's If-None-Match / If-Modified-Since (as GeoUtils.fetchJson sends them) still match it.
 */
package es.valnerix.apparca.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

public class StreetsHandler implements HttpHandler {

	static final File STREETS = new File(OperatorBackEnd.DATA_DIR, "streets.json");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = Files.readAllBytes(STREETS.toPath());
			String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
			long modified = STREETS.lastModified() / 1000 * 1000;
			String noneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
			String modifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			boolean unchanged = noneMatch != null ? noneMatch.equals(etag)
					: modifiedSince != null && parseHttpDate(modifiedSince) >= modified;
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
			if (unchanged) {
				exchange.sendResponseHeaders(304, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private static long parseHttpDate(String text) {
		try {
			return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return -1;
		}
	}
}
