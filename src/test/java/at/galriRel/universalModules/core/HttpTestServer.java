package at.galriRel.universalModules.core;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Test-Helfer: HTTP-Server auf localhost, den das Programm ueber http.proxyHost/http.proxyPort
 * erreicht. Er liefert die Dateien nach dem Pfad der Anfrage, der Host faellt weg.
 */
class HttpTestServer {
	static HttpServer start(Map<String, byte[]> files) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
