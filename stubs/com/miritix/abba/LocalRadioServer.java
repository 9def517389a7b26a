/*
 * STAND-IN: a small local internet radio and file server for runs and tests, in place of the
 * remote servers the tracks name. It is not part of the app. JDK HttpServer on localhost; the port
 * comes from the setting abba.radio.port (default 8765, the port the track data names), the
 * served folder from abba.radio.files (default stubs/radio).
 *   GET|HEAD /files/<name>   a file of the folder
 *   GET /live                a live stream that keeps sending the folder's live.ogg (or tone3.ogg)
 *                            at BITRATE_KBPS until the listener leaves
 *   GET /live/7.html         the stream's status line: current listeners, stream status, peak,
 *                            max, unique listeners, bitrate, song title
 *   GET /<other>/7.html      a page that is not a status line
 */
package com.miritix.abba;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class LocalRadioServer {
	public static final int BITRATE_KBPS = 16;
	public static final int MAX_LISTENERS = 8;
	public static final String SONG_TITLE = "Local Radio - Live";

	private final HttpServer server;
	private final File folder;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean running = true;

	private LocalRadioServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the configured port and folder. */
	public static LocalRadioServer start() throws IOException {
		return new LocalRadioServer(Integer.getInteger("abba.radio.port", 8765),
				new File(System.getProperty("abba.radio.files", "stubs/radio")));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + getPort() + path;
	}

	public void stop() {
		running = false;
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/live/7.html")) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/7.html")) {
				send(exchange, 200, "text/html",
						"<html><body><h1>No stream here</h1></body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/live")) {
				stream(exchange);
			} else if (path.startsWith("/files/") && !path.contains("..")) {
				File file = new File(folder, path.substring("/files/".length()));
				if (file.isFile()) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The song title in this status line never changes, unlike a real radio server, whose status
	 * line gives the song now playing.
	 */
	private synchronized String statusPage() {
		int status = running && liveSource().isFile() ? 1 : 0;
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners
				+ "," + status + "," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
				+ "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
	}

	private File liveSource() {
		File live = new File(folder, "live.ogg");
		return live.isFile() ? live : new File(folder, "tone3.ogg");
	}

	/**
	 * Listeners get the same file looped from its start, paced by a fixed sleep, rather than live
	 * audio.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS || !liveSource().isFile()) {
				send(exchange, 503, "text/plain", "no slot".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
					+ exchange.getRequestHeaders().getFirst("User-Agent"));
		}
		try {
			byte[] audio = Files.readAllBytes(liveSource().toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = BITRATE_KBPS * 1000 / 8 / 4;
			for (int offset = 0; running; offset = (offset + chunk) % audio.length) {
				out.write(audio, offset, Math.min(chunk, audio.length - offset));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener left or the server stopped
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (name.endsWith(".pls")) {
			return "audio/x-scpls";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			exchange.getResponseBody().write(body);
		}
	}

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) throws IOException {
		LocalRadioServer radio = start();
		System.out.println("Local radio on " + radio.url("/live"));
	}
}
