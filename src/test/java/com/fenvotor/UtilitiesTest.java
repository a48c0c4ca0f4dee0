/*
 * Checks Utilities.executeHttpRequest against a local HTTP server acting as the proxy, which
 * redirects /start to /plain and answers /plain with a body of unknown length.
 */
package com.fenvotor;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/** A proxy on this machine that sends /start on to /plain, which answers without a length. */
	@Test
	public void aRedirectKeepsTheProxyAndTheLengthAndMayPostToAnAddressWithoutAQuery() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/start")) {
				// Names under .invalid never resolve, so both requests can reach only this server,
				// as the proxy.
				exchange.getResponseHeaders().set("Location", "http://ads.invalid/plain");
				exchange.sendResponseHeaders(302, -1);
			} else {
				// A length of 0 makes the body chunked, so no Content-Length is sent.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("answer and more".getBytes(StandardCharsets.UTF_8));
				}
			}
			exchange.close();
		});
		proxy.start();
		try {
			String answer = Utilities.executeHttpRequest("http://ads.invalid/start?a=1", null, "127.0.0.1",
					proxy.getAddress().getPort(), 1, 1, 6);
			// The expected answer is the body cut to its first six characters.
			assertEquals("answer", answer);
		} finally {
			proxy.stop(0);
		}
	}
}
