/*
 * Tests the Dispenser request against two dispenser stubs. For the type used when "type" is
 * absent, it covers a credit read back by waiter and position, a test send, an empty position and
 * an unknown method. For the HTTP-based type, it covers a credit, a query that lists it, and a
 * delete.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class DispenserTest {

	/**
	 * Returns only the "Dispenser" object of the answer, so the callers check that object's own
	 * success field.
	 */
	static JSONObject dispenser(String fields) {
		return (JSONObject) TestServer.request("{\"Dispenser\": {" + fields + "}}").get("Dispenser");
	}

	@Test
	void gruberCreditThenWaiterCredits() throws Exception {
		try (TestServer.Stub stub = new TestServer.Stub("GruberDispenser", "23101")) {
			String gruber = "\"ip\": \"127.0.0.1\", \"port\": 23101, ";
			assertEquals(true, dispenser(gruber + "\"method\": \"Credit\", \"waiter\": 7, \"plu\": 101, \"amount\": 3").get("success"));

			JSONObject credits = dispenser(gruber + "\"method\": \"WaiterCredits\", \"waiter\": 7, \"position\": 1");
			assertEquals(true, credits.get("success"));
			// The JSON parser reads integers as Long, which is why the expected values are 7L,
			// 101L and 3L.
			assertEquals(7L, credits.get("waiter"));
			assertEquals(101L, credits.get("plu"));
			assertEquals("+", credits.get("operator"));
			assertEquals(3L, credits.get("amount"));

			// a short title is padded to the full 25 characters
			assertEquals(true, dispenser(gruber + "\"method\": \"TestSend\", \"plu\": 101, \"status\": 1, \"title\": \"Cola\"").get("success"));

			// no credit at that position: the dispenser answers NAK
			assertEquals(false, dispenser(gruber + "\"method\": \"WaiterCredits\", \"waiter\": 7, \"position\": 2").get("success"));

			// The full answer is kept here, so both the top-level success and the missing
			// Dispenser object can be checked.
			JSONObject unknown = TestServer.request("{\"Dispenser\": {" + gruber + "\"method\": \"Fly\"}}");
			assertEquals(false, unknown.get("success"));
			assertNull(unknown.get("Dispenser"));
		}
	}

	@Test
	void smartschankCreditThenQuery() throws Exception {
		try (TestServer.Stub stub = new TestServer.Stub("SmartschankDispenser", "23102")) {
			// Here the ip field already carries host and port.
			String smartschank = "\"type\": \"smartschank\", \"ip\": \"127.0.0.1:23102\", \"port\": 23102, ";
			JSONObject credit = dispenser(smartschank + "\"method\": \"Credit\", \"plu\": 101, \"amount\": 2, \"waiter\": 3, \"title\": \"Cola\"");
			assertEquals(true, credit.get("success"));
			// The stub must have received the credit's PUT before the query runs, so the query can
			// list it.
			stub.waitFor("PUT /cash/1.0/credits/1 ", 5000);

			JSONObject query = dispenser(smartschank + "\"method\": \"Query\"");
			// Query values come back as strings, unlike the numeric fields of the other type.
			JSONObject listed = (JSONObject) ((JSONArray) query.get("Credits")).get(0);
			assertEquals("101", listed.get("PLU"));
			assertEquals("2", listed.get("Count"));
			assertEquals("Cola", listed.get("Articlename"));
			// The same entry is expected under both Credits and Debits.
			assertEquals(listed, ((JSONArray) query.get("Debits")).get(0));

			// an ip without port takes the port field; a delete answers 204 without body
			String plainIp = "\"type\": \"smartschank\", \"ip\": \"127.0.0.1\", \"port\": 23102, ";
			JSONObject deleted = dispenser(plainIp + "\"method\": \"Debit\", \"id\": \"1\", \"action\": \"delete\"");
			assertEquals(true, deleted.get("success"));
			assertEquals(204L, deleted.get("status"));
		}
	}
}
