/*
 * Tests card requests against a terminal stub. For a payment, a point-of-sale client sends the
 * Card request and a cashier client answers the terminal's device requests. The payment result and
 * its receipts then come back to the point-of-sale client. Another test runs the OpiServer check
 * on its own thread with a fresh socket and asserts that it ends. The last test covers login and
 * the errors for a missing amount or device.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class CardTest {

	static final String WS = "ws://127.0.0.1:" + TestServer.PORT + "/websocket";

	@Test
	void paymentConfirmedThroughCardInput() throws Exception {
		// Each call passes the terminal's port and listen port, and optionally a mode argument for
		// the stub; every run uses its own port pair.
		pay("22101", "22102");
		// the terminal's Command without attributes, and with a numeric UnpredictableNumber
		pay("22105", "22106", "plain");
		pay("22107", "22108", "number");
	}

	static void pay(String... terminalArgs) throws Exception {
		TestServer.start();
		try (TestServer.Stub terminal = new TestServer.Stub("Terminal", terminalArgs);
				TestServer.Client pos = new TestServer.Client(WS);
				TestServer.Client cashier = new TestServer.Client(WS)) {
			// A request completed on the cashier's connection before the payment is sent makes
			// sure that client is connected when the device requests go out.
			cashier.request("{\"Ping\": 1}");
			// This is send rather than request: the answer arrives only after the cashier
			// confirms, and it is read later with pos.next().
			pos.send("{\"Card\": {\"ip\": \"127.0.0.1\", \"port\": " + terminalArgs[0] + ", \"listen_port\": " + terminalArgs[1]
					+ ", \"type\": \"CardPayment\", \"device\": \"T1\", \"amount\": \"5.00\", \"currency\": \"EUR\", \"cardtypes\": []},"
					+ " \"request_guid\": \"card-pay-" + terminalArgs[0] + "\"}");

			// The cashier's client gets the terminal's device requests and confirms
			JSONObject request;
			// Device requests without an Input key are skipped until the one asking for input
			// arrives.
			do {
				request = (JSONObject) ((JSONObject) cashier.next().get("Card")).get("DeviceRequest");
			} while (!request.containsKey("Input"));
			// The cashier confirms by sending back the same RequestID with input "true".
			cashier.request("{\"CardInput\": {\"RequestID\": " + request.get("RequestID") + ", \"input\": \"true\"}}");

			JSONObject answer = pos.next();
			assertEquals(true, answer.get("success"));
			JSONObject card = (JSONObject) answer.get("Card");
			assertEquals("Success", ((JSONObject) card.get("CardServiceResponse")).get("OverallResult"));
			JSONArray receipts = (JSONArray) card.get("DeviceRequests");
			// Exactly one device request comes back in the answer, and it carries the amount and
			// currency of the payment.
			assertEquals(1, receipts.size());
			assertTrue(receipts.get(0).toString().contains("Amount 5.00 EUR"));
			terminal.waitFor("answered CardPayment Success", 10000);
		}
	}

	@Test
	void checkEndsWhenItClosesItsSocket() throws Exception {
		// closed after inactivity, then after an error
		for (long lastAccepted : new long[] {0, System.currentTimeMillis()}) {
			OpiServer check = new OpiServer();
			check.checkListener = new OpiServer();
			check.checkListener.lastAccepted = lastAccepted;
			check.checkSocket = new Socket();
			Thread thread = new Thread(check);
			thread.start();
			// join waits at most 5 seconds; terminate is called either way, and the assertion then
			// reports a thread that was still running.
			thread.join(5000);
			check.terminate();
			assertFalse(thread.isAlive(), "the check goes on with a closed socket");
		}
	}

	@Test
	void loginAndErrors() throws Exception {
		// The error cases below run after this stub is closed, so they pass without a terminal to
		// answer.
		try (TestServer.Stub terminal = new TestServer.Stub("Terminal", "22103", "22104")) {
			JSONObject login = TestServer.request("{\"Card\": {\"ip\": \"127.0.0.1\", \"port\": 22103, \"listen_port\": 22104,"
					+ " \"type\": \"Login\", \"device\": \"T1\"}, \"request_guid\": \"card-login-1\"}");
			assertEquals(true, login.get("success"));
			assertEquals("Success", ((JSONObject) ((JSONObject) login.get("Card")).get("ServiceResponse")).get("OverallResult"));
		}
		JSONObject noAmount = TestServer.request("{\"Card\": {\"ip\": \"127.0.0.1\", \"port\": 22103, \"type\": \"CardPayment\", \"device\": \"T1\","
				+ " \"currency\": \"EUR\", \"cardtypes\": []}, \"request_guid\": \"card-err-1\"}");
		assertEquals(false, noAmount.get("success"));
		assertNull(noAmount.get("Card"));
		JSONObject noDevice = TestServer.request("{\"Card\": {\"ip\": \"127.0.0.1\", \"port\": 22103, \"type\": \"Login\"}, \"request_guid\": \"card-err-2\"}");
		assertEquals(false, noDevice.get("success"));
	}
}
