/*
 * Stand-in for the publisher's time server, which cannot be had here. A small HTTP server that
 * answers GET /server_time.php with {"now": <its clock in epoch seconds>}. The JVM reaches it
 * through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so the game's URL stays as written.
 */
package com.standin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TimeServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("time server on port " + server.getAddress().getPort());
	}

	/**
	 * A port of 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/server_time.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String now = String.format(Locale.US, "{\"now\": %.3f}", System.currentTimeMillis() / 1000.0);
				byte[] body = now.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
