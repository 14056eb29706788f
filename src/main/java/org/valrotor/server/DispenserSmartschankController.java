/*
 * Serializes calls to a cash dispenser per ip:port with a polling queue, then turns a JSON
 * parameter object into one REST call and maps the reply into a JSON result. request enqueues a
 * hash, polls every 500 ms until getNextQueueHash names it, and evicts a stalled head after 30 s
 * through removeQueueHash. The three helpers synchronize on the class and share the static maps.
 * After each call request drops its own hash, and it re-enters itself to follow a Location header
 * or to run the second pass of a Query.
 */
package org.valrotor.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DispenserSmartschankController {
	/**
	 * requestQueues maps ip:port to a map of hash to itself whose insertion order is the queue
	 * order; timedOutQueueHashes is keyed by hash alone across all endpoints; lastProceeds holds
	 * the millisecond time the endpoint's queue last advanced or last evicted its head.
	 */
	public static Map						requestQueues			= new LinkedHashMap(), timedOutQueueHashes = new LinkedHashMap(), lastProceeds = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * Creates the endpoint queue on first use and returns true when the hash is already queued;
	 * put returns null for a new key, so a fresh insert returns false.
	 */
	public static synchronized boolean addQueueHash(String ipAndPort, String queueHash) {
		if (!requestQueues.containsKey(ipAndPort)) {
			requestQueues.put(ipAndPort, new LinkedHashMap());
		}
		if (((LinkedHashMap) requestQueues.get(ipAndPort)).containsKey(queueHash)) {
			return true;
		}
		TimedLog.println("Add hash: [" + ipAndPort + "] " + queueHash);
		if (((LinkedHashMap) requestQueues.get(ipAndPort)).put(queueHash, queueHash) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when ip or port is missing, the method is unknown, the wait fails or any
	 * exception occurs; passing the same uuid on recursion keeps the same hash.
	 */
	public static JSONObject request(final JSONObject params, final Channel cashpayChanel, String uuid) {
		if (!params.containsKey("ip") || !params.containsKey("port")) {
			return null;
		}

		String ipAndPort = params.get("ip").toString() + ":" + params.get("port").toString();
		// Without a uuid the hash is a random number from 0 to 9999.
		String queueHash = uuid != null ? uuid : String.valueOf((int) (Math.random() * 10000));
		boolean proceed = false;
		addQueueHash(ipAndPort, queueHash);

		// Waiting in queue (if still proceeding)
		try {
			while (proceed == false) {
				Thread.sleep(500L);
				// Re-adding is a no-op while the hash is queued and puts it back at the tail if it
				// was removed.
				addQueueHash(ipAndPort, queueHash);
				String proceedHash = getNextQueueHash(ipAndPort);
				if (proceedHash.equals(queueHash)) {
					proceed = true;
					lastProceeds.put(ipAndPort, System.currentTimeMillis());
					TimedLog.println("Proceed: [" + ipAndPort + "] " + queueHash);
				} else {
					TimedLog.println("Waiting in queue: [" + ipAndPort + "] " + queueHash + " ?= " + proceedHash);
					// Eviction only starts once the endpoint has proceeded at least once; if the
					// queue last advanced at t=0 and this poll runs at t=30500 ms, the head is
					// evicted and the clock resets, so the next eviction waits another 30 s.
					if (lastProceeds.containsKey(ipAndPort) && System.currentTimeMillis() - (Long) lastProceeds.get(ipAndPort) >= 30000L) {
						TimedLog.println("Remove hash from queue after timeout: [" + ipAndPort + "] " + proceedHash);
						removeQueueHash(ipAndPort, proceedHash, true);
						lastProceeds.put(ipAndPort, System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			// Dropping the hash here keeps a failed waiter from blocking the endpoint's queue.
			removeQueueHash(ipAndPort, queueHash, false);
			return null;
		}

		try {
			// A missing method throws and ends in the catch below with null; action stays get
			// unless a branch changes it.
			String method = params.get("method").toString(), subResource = null, action = "get", url;
			final JSONObject body = new JSONObject();

			/* Prepare */
			String scheme = "http";
			if (params.containsKey("scheme") && params.get("scheme") != null) {
				scheme = params.get("scheme").toString();
			}
			String api = "cash";
			if (params.containsKey("api") && params.get("api") != null) {
				api = params.get("api").toString();
			}
			String version = "1.0";
			if (params.containsKey("version") && params.get("version") != null) {
				version = params.get("version").toString();
			}

			// Base URL of the dispenser API
			url = scheme + "://" + params.get("ip").toString() + (params.get("ip").toString().contains(":") ? "" : ":" + params.get("port").toString()) + "/" + api + "/" + version;
			// containsKey is true even when Debits was stored as null, so the second pass of a
			// Query always asks for credits.
			if (method.equals("Query")) {
				// Debits first, credits once the debits are known
				if (params.containsKey("Debits")) {
					subResource = "credits";
				} else {
					subResource = "debits";
				}
			} else if (method.equals("Credit")) {
				// Credits
				subResource = "credits";
				if (params.containsKey("id") && params.get("id") != null) {
					subResource += "/" + params.get("id").toString();
				}
				if (params.containsKey("action")) {
					action = params.get("action").toString();
				}
				if (params.containsKey("Credits") && params.get("Credits") != null) {
					body.put("Credits", params.get("Credits"));
				}
				// Example: plu and amount without id send a POST to credits; the Location reply
				// yields an id, and the recursive call, now with an id, sends a PUT to credits/id
				// carrying the article fields.
				if (params.containsKey("plu") && params.containsKey("amount")) {
					action = "post";
					if (params.containsKey("id") && params.get("id") != null) {
						action = "put";
						body.put("PLU", params.get("plu").toString());
						body.put("Count", params.get("amount").toString());
						if (params.containsKey("waiter") && params.get("waiter") != null) {
							body.put("Waiter", params.get("waiter").toString());
						}
						if (params.containsKey("title") && params.get("title") != null) {
							body.put("Articlename", params.get("title").toString());
						}
						if (params.containsKey("price") && params.get("price") != null) {
							body.put("Price", params.get("price").toString());
						}
						if (params.containsKey("table") && params.get("table") != null) {
							body.put("Table", params.get("table").toString());
						}
						if (params.containsKey("seat") && params.get("seat") != null) {
							body.put("Place", params.get("seat").toString());
						}
					}
				}
			} else if (method.equals("Debit")) {
				// Debits
				subResource = "debits";
				if (params.containsKey("id") && params.get("id") != null) {
					subResource += "/" + params.get("id").toString();
				}
				if (params.containsKey("action")) {
					action = params.get("action").toString();
				}
				if (params.containsKey("Debits") && params.get("Debits") != null) {
					body.put("Debits", params.get("Debits"));
				}
			} else {
				removeQueueHash(ipAndPort, queueHash, false);
				return null;
			}

			TimedLog.println("Sending to dispenser: " + body.toJSONString());

			HttpResponse response;
			DefaultHttpClient httpClient = new DefaultHttpClient();

			// Any other action, including the default get, sends a GET with no body.
			if (action.equals("post")) {
				// POST resource
				HttpPost postRequest = new HttpPost(url + "/" + subResource);
				StringEntity input = new StringEntity(body.toJSONString());
				input.setContentType("application/json");
				postRequest.setEntity(input);

				response = httpClient.execute(postRequest);
			} else if (action.equals("put")) {
				// PUT resource
				HttpPut putRequest = new HttpPut(url + "/" + subResource);
				StringEntity input = new StringEntity(body.toJSONString());
				input.setContentType("application/json");
				putRequest.setEntity(input);

				response = httpClient.execute(putRequest);
			} else if (action.equals("delete")) {
				// DELETE resource
				HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(url + "/" + subResource);
				StringEntity input = new StringEntity(body.toJSONString());
				input.setContentType("application/json");
				deleteRequest.setEntity(input);
				response = httpClient.execute(deleteRequest);
			} else {
				// GET resource
				HttpGet getRequest = new HttpGet(url + "/" + subResource);
				response = httpClient.execute(getRequest);
			}
			TimedLog.println("URL: " + action + " - " + url + "/" + subResource);

			// A reply without an entity reads as empty text; lines are rejoined with newline
			// separators.
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() != null ? response.getEntity().getContent() : InputStream.nullInputStream())));
			String text = "", line;
			while ((line = br.readLine()) != null) {
				text += (text.equals("") ? "" : "\n") + line;
			}

			// Each call builds its own client and shuts down its connection manager once the body
			// is read.
			httpClient.getConnectionManager().shutdown();

			JSONObject jsonObj = new JSONObject();
			boolean success = false;
			TimedLog.println("Receiving from dispenser: " + text);

			Integer status = response.getStatusLine().getStatusCode();
			// Any status from 200 through 500 counts as success, so 404 gives true and 503 gives
			// false.
			if (status >= 200 && status <= 500) {
				success = true;
			}
			jsonObj.put("status", status);
			if (response.containsHeader("Location")) {
				String id = response.getFirstHeader("Location").getValue().replaceFirst(url + "/" + subResource + "/", "");
				TimedLog.println("Location: " + response.getFirstHeader("Location").getValue());
				// The id is the last path segment of the Location value, so a location ending in
				// credits/42 gives 42.
				int pos = response.getFirstHeader("Location").getValue().lastIndexOf("/");
				id = response.getFirstHeader("Location").getValue().substring(pos + 1);
				TimedLog.println("ID: " + id);

				// The id is written into the caller's params, and the own hash is removed before
				// recursing so the new call can queue again under the same uuid; its result is
				// returned instead of this one.
				params.put("id", id);
				removeQueueHash(ipAndPort, queueHash, false);
				return request(params, cashpayChanel, uuid);
			}

			if (!text.equals("")) {
				try {
					JSONParser parser = new JSONParser();
					// Parse errors and non-object bodies are ignored, leaving only status and
					// success; Credits wins over Debits, and anything else goes under data.
					JSONObject jsonResponse = (JSONObject) parser.parse(text);
					if (jsonResponse.containsKey("Credits")) {
						jsonObj.put("Credits", jsonResponse.get("Credits"));
					} else {
						if (jsonResponse.containsKey("Debits")) {
							jsonObj.put("Debits", jsonResponse.get("Debits"));
						} else {
							jsonObj.put("data", jsonResponse);
						}
					}
				} catch (Exception e) {}
			}

			jsonObj.put("success", success);
			removeQueueHash(ipAndPort, queueHash, false);

			/* Begin of job specific operations: */
			if (method.equals("Query") && subResource.equals("debits")) {
				if (jsonObj.containsKey("Debits")) {
					params.put("Debits", jsonObj.get("Debits"));
				} else {
					params.put("Debits", null);
				}
				return request(params, cashpayChanel, uuid);
			} else if (method.equals("Query") && subResource.equals("credits")) {
				if (params.containsKey("Debits")) {
					jsonObj.put("Debits", params.get("Debits"));
				}
			}
			/* End of job specific operations. */

			TimedLog.println(jsonObj.toJSONString());

			return jsonObj;
		} catch (Exception e) {
			TimedLog.println("main " + e.toString());
			removeQueueHash(ipAndPort, queueHash, false);
			return null;
		}
	}

	/**
	 * A timed-out hash is also marked globally, so getNextQueueHash skips it even after it is
	 * re-added; the method returns true when the hash was already gone.
	 */
	public static synchronized boolean removeQueueHash(String ipAndPort, String queueHash, Boolean timedOut) {
		if (timedOut) {
			timedOutQueueHashes.put(queueHash, queueHash);
		}
		if (!((LinkedHashMap) requestQueues.get(ipAndPort)).containsKey(queueHash)) {
			TimedLog.println("Hash already removed: [" + ipAndPort + "] " + queueHash);
			return true;
		}
		TimedLog.println("Remove hash: [" + ipAndPort + "] " + queueHash);
		if (((LinkedHashMap) requestQueues.get(ipAndPort)).remove(queueHash) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the queue in insertion order and returns the first hash not marked timed out; if every
	 * hash is marked it returns the last one, and null if the queue is empty.
	 */
	public static synchronized String getNextQueueHash(String ipAndPort) {
		Iterator iterator = ((LinkedHashMap) requestQueues.get(ipAndPort)).entrySet().iterator();
		String hash = null;
		while (iterator.hasNext()) {
			hash = (String) ((Map.Entry) iterator.next()).getKey();
			if (!timedOutQueueHashes.containsKey(hash)) {
				break;
			} else {
				TimedLog.println("Omitting timed out hash: [" + ipAndPort + "] " + hash);
			}
		}
		return hash;
	}
}
