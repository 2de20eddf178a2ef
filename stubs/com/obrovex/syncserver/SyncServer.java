// Stand-in for the reading-position sync server that the reader (alr/AlApp.readSyncNet1 and
// writeSyncPos1) reaches at http://reader-sync.example/aldb/index2.php. It keeps, per user (u)
// and book name (n), the last value (v) put, and answers a get in the form that
// alr/syncPosStruct.scanNet reads.
//
// Requests: POST (any method is taken) with the parameters in the query string:
//   o=put&u=<user>&n=<book name, URL-encoded>&v=<value, e.g. !<id>!<position>>  answers "1"
//   o=get&u=<user>&n=<book name, URL-encoded>  answers "1" + the value last put, e.g.
//     "1!<id>!<position>", or "0 value not found" when nothing was put for that user and book.
// The other parameters (p, a) are not used.
//
// Start: java -cp <classes> com.obrovex.syncserver.SyncServer <port>   (the reader's URL uses
// port 80). It listens on the loopback address only.
package com.obrovex.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {

	public static final String PATH = "/aldb/index2.php";

	private final HttpServer server;
	private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

	private SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public static SyncServer start(int port) throws IOException {
		SyncServer s = new SyncServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		while (in.read() != -1)
			;
		in.close();

		HashMap<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		String o = params.get("o");
		String u = params.get("u");
		String n = params.get("n");

		int code = 200;
		String res;
		if (u == null || n == null) {
			code = 400;
			res = "0 no user or name";
		} else if ("put".equals(o)) {
			String v = params.get("v");
			if (v == null) {
				code = 400;
				res = "0 no value";
			} else {
				values.put(key(u, n), v);
				res = "1";
			}
		} else if ("get".equals(o)) {
			String v = values.get(key(u, n));
			res = v == null ? "0 value not found" : "1" + v;
		} else {
			code = 400;
			res = "0 unknown operation";
		}

		byte[] body = res.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String key(String u, String n) {
		return u + "\n" + n;
	}

	private static HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		HashMap<String, String> res = new HashMap<String, String>();
		if (query == null)
			return res;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i <= 0)
				continue;
			res.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return res;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: SyncServer <port>");
			System.exit(2);
		}
		SyncServer s = start(Integer.parseInt(args[0]));
		System.out.println("sync server on 127.0.0.1:" + s.getPort() + PATH);
	}
}
