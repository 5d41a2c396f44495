/*
 * Stand-in: ONE replacement for the outside servers the app talks to (the operator's REST API,
 * the street GeoJSON, the WMS tiles, the card-payment page). JDK HttpServer on 127.0.0.1, at the
 * port of the setting "apparca.server.port" (system property, default 8089), which the app's
 * settings (string resources, wms.properties) point at. Started in-process by the tests.
 */
package es.valnerix.apparca.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ReplacementServer {

	public static final int PORT = Integer.getInteger("apparca.server.port", 8089);

	private final HttpServer http;
	public final OperatorBackEnd backEnd;

	public ReplacementServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		// each part of the replacement registers its context here
		backEnd = new OperatorBackEnd();
		http.createContext("/ops/", new OpsHandler(backEnd));
		http.createContext("/tpvv", new TpvvPage(backEnd));
		http.createContext("/streets", new StreetsHandler());
		http.createContext("/wms", new WmsHandler());
		http.createContext("/xyz/", new XyzHandler());
	}

	public ReplacementServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ReplacementServer().start();
		System.out.println("Replacement server on http://127.0.0.1:" + PORT + "/");
	}
}
