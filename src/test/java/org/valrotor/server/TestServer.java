/*
 * Starts the server inside this JVM at most once, on a port taken from a system property, and
 * gives tests two helpers that talk to it. Client is a WebSocket connection that accepts any TLS
 * certificate. It reassembles fragmented text frames into JSON objects and queues them for next()
 * to take within 60 s. Stub launches a program from stubs/ with the current JDK and copies each
 * output line into a shared list. Its constructor and waitFor poll that list, so a test can wait
 * for the program to be ready or for a given reply.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the server once for all tests, in this JVM as Server.main does, and the stand-ins of
 * stubs/ as processes. The build points officeUrl at a closed local port and user.home into target/.
 */
class TestServer {

	/**
	 * Integer.getInteger gives 16767 when testPort is unset or is not a number.
	 */
	static final int PORT = Integer.getInteger("testPort", 16767);
	private static boolean started = false;

	/**
	 * The flag is set only after Server.main returns, so if main throws, a later call tries to
	 * start again. Being synchronized keeps parallel callers from starting the server twice.
	 */
	static synchronized void start() {
		if (!started) {
			Server.main(new String[] {String.valueOf(PORT)});
			started = true;
		}
	}

	/** One request over a new WebSocket connection. */
	static JSONObject request(String json) {
		start();
		// Each call opens and aborts its own connection, so separate requests share no socket or
		// queue.
		try (Client client = new Client("ws://127.0.0.1:" + PORT + "/websocket")) {
			return client.request(json);
		}
	}

	/**
	 * The trust manager checks no chain, and the null key managers mean no client certificate is
	 * offered.
	 */
	static SSLContext trustAll() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		return context;
	}

	static class Client implements WebSocket.Listener, AutoCloseable {
		final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
		/**
		 * Holds the fragments of one message until the frame marked last arrives.
		 */
		private final StringBuilder text = new StringBuilder();
		final WebSocket webSocket;

		Client(String uri) {
			HttpClient.Builder builder = HttpClient.newBuilder();
			try {
				builder.sslContext(trustAll());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			webSocket = builder.build().newWebSocketBuilder().buildAsync(URI.create(uri), this).join();
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				try {
					// A top-level JSON array or invalid JSON ends up here as a RuntimeException on
					// the listener thread, and nothing is queued.
					messages.add((JSONObject) new JSONParser().parse(text.toString()));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				text.setLength(0);
			}
			// Asks for exactly one more message; without this call no further onText arrives after
			// the first.
			webSocket.request(1);
			return null;
		}

		void send(String json) {
			webSocket.sendText(json, true).join();
		}

		JSONObject next() {
			try {
				// Returns the oldest queued message, which is the answer to the request only if
				// nothing else arrived before it.
				JSONObject message = messages.poll(60, TimeUnit.SECONDS);
				assertNotNull(message, "no message within 60 s");
				return message;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		JSONObject request(String json) {
			send(json);
			return next();
		}

		@Override
		public void close() {
			// Drops the connection without a WebSocket close handshake.
			webSocket.abort();
		}
	}

	/** A stand-in of stubs/, run as `java stubs/Name.java args`; ready once it prints "ready". */
	static class Stub implements AutoCloseable {
		final Process process;
		/**
		 * Synchronized because the reader thread appends while waitFor iterates under the list's
		 * lock.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<>());

		Stub(String name, String... args) throws Exception {
			List<String> command = new ArrayList<>();
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			command.add("stubs/" + name + ".java");
			Collections.addAll(command, args);
			// Merging stderr into stdout makes stack traces from the stub appear in lines as well.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println("[" + name + "] " + line);
						lines.add(line);
					}
				} catch (Exception e) {}
			});
			// As a daemon, the reader never keeps the test JVM from exiting.
			reader.setDaemon(true);
			reader.start();
			waitFor("ready", 60000);
		}

		/** Waits until a line holds the text, and returns that line. */
		String waitFor(String text, long millis) throws InterruptedException {
			// Every pass rescans the whole list, so a line printed before the call also matches.
			// For example, waitFor("ready") called after "ready" was printed returns at once.
			long until = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < until) {
				synchronized (lines) {
					for (String line : lines) {
						if (line.contains(text)) {
							return line;
						}
					}
				}
				Thread.sleep(50);
			}
			fail("no line with \"" + text + "\" in " + lines);
			// Unreachable, because fail throws; it is there only to satisfy the compiler.
			return null;
		}

		@Override
		public void close() {
			// Asks the process to end but does not wait for it to exit.
			process.destroy();
		}
	}
}
