/*
 * Stand-in for the operator's back end (the REST API that com.sylerio.ops.OpsClient calls), part of
 * the replacement server: POST <root>/<Name>JSON with the form field jsonIn =
 * {"sylerio_in":{...,"ah":hash}}. The hash is recomputed from the received fields and checked (-1 on
 * mismatch); the reply is a bare integer or {"sylerio_out":{...,"r":n}}, application/json; UTF-8.
 * Dispatch is on the last path segment; the operations themselves are in OperatorBackEnd.
 */
package es.valnerix.apparca.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OpsHandler implements HttpHandler {

	/** One operation of the API: the request fields (sylerio_in) in, a reply out. */
	public interface Operation {
		/** an Integer (bare reply) or the object sent as sylerio_out */
		Object run(JsonNode in);
	}

	static class Entry {
		final Operation operation;
		final boolean envelope;
		final String[] hashFields;

		Entry(Operation operation, boolean envelope, String[] hashFields) {
			this.operation = operation;
			this.envelope = envelope;
			this.hashFields = hashFields;
		}
	}

	static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Entry> operations = new HashMap<>();
	private final byte[] key;

	public OpsHandler(OperatorBackEnd backEnd) {
		this.key = hashKey(backEnd.hashSalt(), backEnd.hashKey());
		backEnd.register(this);
	}

	/** an operation whose reply is a bare integer; the hash covers these request fields in this order */
	public void bare(String name, Operation operation, String... hashFields) {
		operations.put(name, new Entry(operation, false, hashFields));
	}

	/** an operation whose reply is {"sylerio_out":{...}} */
	public void envelope(String name, Operation operation, String... hashFields) {
		operations.put(name, new Entry(operation, true, hashFields));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Entry entry = operations.get(path.substring(path.lastIndexOf('/') + 1));
			if (entry == null || !"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonNode in = MAPPER.readTree(formField(form, "jsonIn")).get("sylerio_in");
			Object reply;
			if (!hash(in, entry.hashFields).equalsIgnoreCase(in.path("ah").asText())) {
				reply = entry.envelope ? result(-1) : Integer.valueOf(-1);
			} else {
				reply = entry.operation.run(in);
			}
			if (entry.envelope) {
				ObjectNode out = MAPPER.createObjectNode();
				out.set("sylerio_out", (JsonNode) reply);
				reply = out;
			}
			byte[] body = MAPPER.writeValueAsBytes(reply);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/** {"r": code}, the body of an envelope reply */
	public static ObjectNode result(int code) {
		return MAPPER.createObjectNode().put("r", code);
	}

	static String formField(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return "{}";
	}

	// "ah" = upper(base64(DESede/ECB/PKCS5Padding(concatenated field values, key)))
	String hash(JsonNode in, String[] fields) {
		StringBuilder data = new StringBuilder();
		for (String field : fields) {
			flatten(in.get(field), data);
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			byte[] sealed = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sealed).toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// values as text, arrays and objects as the concatenation of their values
	private static void flatten(JsonNode value, StringBuilder data) {
		if (value == null || value.isNull()) {
			return;
		}
		if (value.isContainerNode()) {
			for (JsonNode item : value) {
				flatten(item, data);
			}
		} else {
			data.append(value.asText());
		}
	}

	// 24-byte key: running sum of the salt's bytes (then of the index), times the key number, mod 256
	static byte[] hashKey(String salt, long number) {
		byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[24];
		int total = 0;
		for (int i = 0; i < key.length; i++) {
			total += i < saltBytes.length ? saltBytes[i] : i;
			key[i] = (byte) ((total * number) % 256);
		}
		return key;
	}
}
