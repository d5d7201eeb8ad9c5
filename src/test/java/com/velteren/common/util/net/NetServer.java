package com.velteren.common.util.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.http.NetHttpCon;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The tests' HTTP server on 127.0.0.1: answers by path, records each request and points AcpConfig's
 * server roots at itself until stop(). A plain socket server, since the JDK's HttpServer answers 400 to the raw
 * JSON ({"...}) the code leaves in its query strings.
 */
public class NetServer {
	public static class Req {
		public String method, path, query, body;
		/** header names in lower case */
		public final Map<String, String> headers = new HashMap<>();
	}

	public final List<Req> reqs = new CopyOnWriteArrayList<>();
	/** path → reply (String or byte[]); other paths get 404 */
	public final Map<String, Function<Req, Object>> routes = new ConcurrentHashMap<>();
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final String oldUrl = AcpConfig.S_serverURL, oldScoreUrl = AcpConfig.S_serverScoreURL, oldToken = AcpConfig.S_bettoken;

	public NetServer() throws IOException {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket so = server.accept();
					new Thread(() -> serve(so)).start();
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		AcpConfig.S_serverURL = AcpConfig.S_serverScoreURL = url();
	}

	private void serve(Socket so) {
		try (so) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
			OutputStream out = so.getOutputStream();
			Req r = new Req();
			String[] line = line(in).split(" ");
			r.method = line[0];
			String[] target = line[1].split("\\?", 2);
			r.path = target[0];
			r.query = target.length > 1 ? target[1] : null;
			for (String h = line(in); !h.isEmpty(); h = line(in))
				r.headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(r.headers.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
			byte[] body = new byte[Integer.parseInt(r.headers.getOrDefault("content-length", "0"))];
			in.readFully(body);
			r.body = new String(body, StandardCharsets.UTF_8);
			reqs.add(r);
			Function<Req, Object> route = routes.get(r.path);
			Object reply = route == null ? "" : route.apply(r);
			byte[] b = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
			out.write(((route == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(b);
		} catch (IOException e) {
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public NetServer on(String path, Object reply) {
		routes.put(path, r -> reply);
		return this;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		AcpConfig.S_serverURL = oldUrl;
		AcpConfig.S_serverScoreURL = oldScoreUrl;
		AcpConfig.S_bettoken = oldToken;// set by the signed URLs
	}

	/** Waits until no request thread of either stack is alive, then runs what they posted to the main looper. */
	public static void settle() throws InterruptedException {
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetHttp || t instanceof NetHttpCon));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds (at most 10 s). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
