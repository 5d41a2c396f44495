/*
 * Stand-in for the card-payment page of the bank (Redsys/Sermepa "realizarPago"), a BILLING service,
 * part of the replacement server: the form TPVVSermepaActivity posts (Ds_SignatureVersion,
 * Ds_MerchantParameters = base64 JSON with DS_MERCHANT_ORDER, _AMOUNT, _URLOK, _URLKO, Ds_Signature)
 * is answered unpaid (redirect to DS_MERCHANT_URLKO) unless a test's own call setPay(true) makes it pay:
 * then the operator's back end is notified of the payment (in-process, it credits the user) and the
 * answer redirects to DS_MERCHANT_URLOK.
 */
package es.valnerix.apparca.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TpvvPage implements HttpHandler {

	private static volatile boolean pay = false;

	private final OperatorBackEnd backEnd;

	public TpvvPage(OperatorBackEnd backEnd) {
		this.backEnd = backEnd;
	}

	/** whether the page pays the orders posted from now on (default false: unpaid) */
	public static void setPay(boolean value) {
		pay = value;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonNode parameters = OpsHandler.MAPPER.readTree(
					Base64.getDecoder().decode(OpsHandler.formField(form, "Ds_MerchantParameters").trim()));
			String order = URLDecoder.decode(parameters.path("DS_MERCHANT_ORDER").asText(), StandardCharsets.UTF_8);
			boolean paid = pay && backEnd.paymentNotified(order, parameters.path("DS_MERCHANT_AMOUNT").asInt());
			String target = parameters.path(paid ? "DS_MERCHANT_URLOK" : "DS_MERCHANT_URLKO").asText();
			byte[] body = ("<html><body><a href='" + target + "'>" + target + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Location", target);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(302, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} catch (IllegalArgumentException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}
}
