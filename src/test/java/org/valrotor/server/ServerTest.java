/*
 * Tests the server's own endpoints against one TestServer started before all tests. The cases are
 * the HTTP status page and the WebSocket request cycle with request ids, guid caching and
 * fragmented frames. Others cover Info under concurrent connects, broadcasts, JSONP callbacks, TLS
 * on both secure ports and the window's update button. The last ones cover the Germany server id,
 * the France signature chain and ServerApi without a network. Clients are opened in
 * try-with-resources, so each test's connections close with it.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

	static final String HTTP = "http://127.0.0.1:" + TestServer.PORT;

	@BeforeAll
	static void start() {
		TestServer.start();
	}

	/**
	 * Sends a GET and returns the response with its body as a string; the caller checks the
	 * status.
	 */
	static HttpResponse<String> get(HttpClient client, String uri) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void statusPageShowsVersionAndConnections() throws Exception {
		try (TestServer.Client client = new TestServer.Client("ws://127.0.0.1:" + TestServer.PORT + "/websocket")) {
			// A request completed first ensures this client is in the channel map before the page
			// is fetched.
			client.request("{\"Ping\": 1}");
			HttpResponse<String> page = get(HttpClient.newHttpClient(), HTTP + "/");
			assertEquals(200, page.statusCode());
			assertTrue(page.body().contains(Server.APP_VERSION));
			// The page shows a connection as "# " followed by its key in ServerHandler.channelMap.
			assertTrue(page.body().contains("# " + ServerHandler.channelMap.keySet().iterator().next()));
		}
	}

	@Test
	void webSocketPingInfoCacheAndFragments() throws Exception {
		try (TestServer.Client client = new TestServer.Client("ws://127.0.0.1:" + TestServer.PORT + "/websocket")) {
			// request_id is echoed in the answer; request_guid makes this answer the one returned
			// for later requests with the same guid.
			JSONObject ping = client.request("{\"Ping\": 1, \"request_id\": 7, \"request_guid\": \"guid-ws-1\"}");
			assertEquals(true, ping.get("success"));
			assertEquals(7L, ping.get("request_id"));

			JSONObject info = client.request("{\"Info\": 1}");
			assertEquals(Server.APP_VERSION, ((JSONObject) info.get("Server")).get("version"));
			assertFalse(((JSONObject) info.get("Clients")).isEmpty());

			// A repeated guid gets the first answer, not an Info answer
			JSONObject cached = client.request("{\"Info\": 1, \"request_guid\": \"guid-ws-1\"}");
			// The whole cached answer equals the Ping answer, request_id 7 included.
			assertEquals(ping, cached);

			// The JSON is split over two text frames, and the server must join them before
			// parsing.
			client.webSocket.sendText("{\"Pi", false).join();
			client.webSocket.sendText("ng\": 1, \"request_id\": 8}", true).join();
			assertEquals(8L, client.next().get("request_id"));
		}

		// Info walks the client map while other clients come and go on other worker threads
		String ws = "ws://127.0.0.1:" + TestServer.PORT + "/websocket";
		// Fifty idle sockets make the client map large, so an Info walk overlaps with the churn
		// thread's 200 connect-and-abort cycles.
		HttpClient http = HttpClient.newHttpClient();
		List<WebSocket> idle = new ArrayList<>();
		for (int i = 0; i < 50; i++) {
			idle.add(http.newWebSocketBuilder().buildAsync(URI.create(ws), new WebSocket.Listener() {}).join());
		}
		Thread churn = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				http.newWebSocketBuilder().buildAsync(URI.create(ws), new WebSocket.Listener() {}).join().abort();
			}
		});
		churn.start();
		try (TestServer.Client client = new TestServer.Client(ws)) {
			while (churn.isAlive()) {
				client.send("{\"Info\": 1}");
				// The 10 second poll limit keeps a lost answer from hanging the test; a null
				// answer then fails the assertion.
				JSONObject answer = client.messages.poll(10, TimeUnit.SECONDS);
				assertEquals(true, answer == null ? null : answer.get("success"));
			}
		} finally {
			// The idle sockets are aborted even when an assertion fails.
			idle.forEach(WebSocket::abort);
		}
	}

	@Test
	void broadcastReachesOtherClientsOnly() throws Exception {
		try (TestServer.Client sender = new TestServer.Client("ws://127.0.0.1:" + TestServer.PORT + "/websocket");
				TestServer.Client receiver = new TestServer.Client("ws://127.0.0.1:" + TestServer.PORT + "/websocket")) {
			receiver.request("{\"Ping\": 1}");
			assertEquals(true, sender.request("{\"Broadcast\": {\"text\": \"hello\"}, \"Return\": 1}").get("success"));

			JSONObject message = receiver.next();
			assertEquals("hello", message.get("text"));
			// The Return field of the request is passed on to the receiver with the broadcast.
			assertTrue(message.containsKey("Return"));
			// If nothing has arrived after 300 ms, the sender was left out of its own broadcast.
			Thread.sleep(300);
			assertTrue(sender.messages.isEmpty());

			// Receivers that name nobody connected: nothing arrives
			sender.request("{\"Broadcast\": {\"text\": \"nobody\"}, \"Receivers\": {\"10.99.99.99\": 1}}");
			Thread.sleep(300);
			assertTrue(receiver.messages.isEmpty());
		}
	}

	@Test
	void jsonpAnswersAndRefusesUnsafeCallbacks() throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		String data = URLEncoder.encode("{\"Ping\": 1}", StandardCharsets.UTF_8);

		// A plain callback name wraps the JSON answer as cb('...').
		HttpResponse<String> response = get(client, HTTP + "/json?callback=cb&data=" + data);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("cb('{"));
		assertTrue(response.body().contains("\"success\":true"));

		// An echoed guid with quotes and a backslash: the script string holds the JSON unchanged
		String guid = "it's \"q\" \\";
		JSONObject ping = new JSONObject();
		ping.put("Ping", 1);
		ping.put("request_guid", guid);
		String body = get(client, HTTP + "/json?callback=cb&data=" + URLEncoder.encode(ping.toJSONString(), StandardCharsets.UTF_8)).body();
		// Strips "cb('" (4 characters) and "')" (2 characters), leaving the string literal.
		String literal = body.substring(4, body.length() - 2);
		// Every quote or backslash in the literal must be escaped by a backslash, so the string
		// cannot end early.
		assertTrue(literal.matches("([^'\\\\]|\\\\.)*"), literal);
		// Removing the escapes must give back JSON whose guid equals the original.
		assertEquals(guid, ((JSONObject) new JSONParser().parse(literal.replaceAll("\\\\(.)", "$1"))).get("request_guid"));

		// A callback that is not a plain name is refused with 400, and so is a request without any
		// callback.
		assertEquals(400, get(client, HTTP + "/json?callback=alert(1)&data=" + data).statusCode());
		assertEquals(400, get(client, HTTP + "/json?data=" + data).statusCode());
	}

	@Test
	void tlsOnBothSecurePorts() throws Exception {
		// trustAll lets the client accept the server's certificate.
		HttpClient client = HttpClient.newBuilder().sslContext(TestServer.trustAll()).build();
		// a client that allows forward-secret suites only
		HttpClient forwardSecret = HttpClient.newBuilder().sslContext(TestServer.trustAll())
				.sslParameters(new SSLParameters(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2"})).build();
		// The two ports after PORT are the secure ones; each must serve the page, pass a
		// forward-secret TLS 1.2 handshake and accept wss.
		for (int port = TestServer.PORT + 1; port <= TestServer.PORT + 2; port++) {
			assertTrue(get(client, "https://127.0.0.1:" + port + "/").body().contains(Server.APP_VERSION));
			assertEquals(200, get(forwardSecret, "https://127.0.0.1:" + port + "/").statusCode());
			try (TestServer.Client secure = new TestServer.Client("wss://127.0.0.1:" + port + "/websocket")) {
				assertEquals(true, secure.request("{\"Ping\": 1}").get("success"));
			}
		}
	}

	@Test
	void windowOpensWithUpdateButton() {
		// Without a display the test is skipped.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		JFrame window = null;
		// Picks the visible frame titled with the app name; if there is none, window stays null
		// and the loop below throws.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && frame.getTitle().equals(Server.lang("app.name")) && frame.isVisible()) {
				window = (JFrame) frame;
			}
		}
		boolean hasButton = false;
		for (Component component : window.getContentPane().getComponents()) {
			hasButton |= component instanceof JButton && ((JButton) component).getText().equals(Server.lang("update.search"));
		}
		assertTrue(hasButton);
	}

	@Test
	void germanyServerIdStaysTheSame() {
		String request = "{\"Fiscalization\": {\"type\": \"Germany\", \"provider\": \"epson\", \"command\": \"getInfo\"}}";
		Object first = TestServer.request(request).get("serverId");
		// The id must not be empty, and a second request must return the same one.
		assertTrue(first.toString().length() > 0);
		assertEquals(first, TestServer.request(request).get("serverId"));
		assertEquals("no provider", TestServer.request("{\"Fiscalization\": {\"type\": \"Germany\", \"command\": \"getInfo\"}}").get("error"));
	}

	@Test
	void franceSignaturesFormAChain() {
		String sign = "{\"Fiscalization\": {\"type\": \"France\", \"command\": \"sign\", \"data\": \"%s\"}}";
		JSONObject first = TestServer.request(String.format(sign, "receipt 1"));
		JSONObject second = TestServer.request(String.format(sign, "receipt 2"));
		assertEquals(true, second.get("success"));
		// The second signature's previous link is the first signature.
		assertEquals(first.get("signature"), second.get("previousSignature"));
		assertNotEquals(first.get("signature"), second.get("signature"));

		JSONObject noData = TestServer.request("{\"Fiscalization\": {\"type\": \"France\", \"command\": \"sign\"}}");
		assertEquals(false, noData.get("success"));
		assertEquals("no data", noData.get("error"));
	}

	@Test
	void serverApiProcessesWithoutNetwork() throws Exception {
		// processData takes and returns JSON text directly, with no connection.
		JSONObject response = (JSONObject) new JSONParser().parse(ServerApi.processData("{\"Ping\": 1, \"request_id\": 3}"));
		assertEquals(true, response.get("success"));
		assertEquals(3L, response.get("request_id"));
		// Input that is not JSON still returns parseable JSON, but without a success field.
		assertNull(((JSONObject) new JSONParser().parse(ServerApi.processData("not json"))).get("success"));
	}
}
