package org.valrotor.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
	public static Map						requestQueues			= new LinkedHashMap(), timedOutQueueHashes = new LinkedHashMap(), lastProceeds = Collections.synchronizedMap(new LinkedHashMap());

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

	public static JSONObject request(final JSONObject share, final Channel cashpayChanel, String uuid) {
		if (!share.containsKey("ip") || !share.containsKey("port")) {
			return null;
		}

		String ipAndPort = share.get("ip").toString() + ":" + share.get("port").toString();
		String queueHash = uuid != null ? uuid : new Integer((int) (Math.random() * 10000)).toString();
		boolean proceed = false;
		addQueueHash(ipAndPort, queueHash);

		// Waiting in queue (if still proceeding)
		try {
			while (proceed == false) {
				Thread.sleep(500L);
				addQueueHash(ipAndPort, queueHash);
				String proceedHash = getNextQueueHash(ipAndPort);
				if (proceedHash.equals(queueHash)) {
					proceed = true;
					lastProceeds.put(ipAndPort, System.currentTimeMillis());
					TimedLog.println("Proceed: [" + ipAndPort + "] " + queueHash);
				} else {
					TimedLog.println("Waiting in queue: [" + ipAndPort + "] " + queueHash + " ?= " + proceedHash);
					if (lastProceeds.containsKey(ipAndPort) && System.currentTimeMillis() - (Long) lastProceeds.get(ipAndPort) >= 30000L) {
						TimedLog.println("Remove hash from queue after timeout: [" + ipAndPort + "] " + proceedHash);
						removeQueueHash(ipAndPort, proceedHash, true);
						lastProceeds.put(ipAndPort, System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			removeQueueHash(ipAndPort, queueHash, false);
			return null;
		}

		try {
			String method = share.get("method").toString(), subResource = null, action = "get", url;
			final JSONObject body = new JSONObject();

			/* Prepare */
			String scheme = "http";
			if (share.containsKey("scheme") && share.get("scheme") != null) {
				scheme = share.get("scheme").toString();
			}
			String api = "cash";
			if (share.containsKey("api") && share.get("api") != null) {
				api = share.get("api").toString();
			}
			String version = "1.0";
			if (share.containsKey("version") && share.get("version") != null) {
				version = share.get("version").toString();
			}

			// Base URL of the dispenser API
			url = scheme + "://" + share.get("ip").toString() + (share.get("ip").toString().contains(":") ? "" : ":" + share.get("port").toString()) + "/" + api + "/" + version;
			if (method.equals("Query")) {
				// Debits first, credits once the debits are known
				if (share.containsKey("Debits")) {
					subResource = "credits";
				} else {
					subResource = "debits";
				}
			} else if (method.equals("Credit")) {
				// Credits
				subResource = "credits";
				if (share.containsKey("id") && share.get("id") != null) {
					subResource += "/" + share.get("id").toString();
				}
				if (share.containsKey("action")) {
					action = share.get("action").toString();
				}
				if (share.containsKey("Credits") && share.get("Credits") != null) {
					body.put("Credits", share.get("Credits"));
				}
				if (share.containsKey("plu") && share.containsKey("amount")) {
					action = "post";
					if (share.containsKey("id") && share.get("id") != null) {
						action = "put";
						body.put("PLU", share.get("plu").toString());
						body.put("Count", share.get("amount").toString());
						if (share.containsKey("waiter") && share.get("waiter") != null) {
							body.put("Waiter", share.get("waiter").toString());
						}
						if (share.containsKey("title") && share.get("title") != null) {
							body.put("Articlename", share.get("title").toString());
						}
						if (share.containsKey("price") && share.get("price") != null) {
							body.put("Price", share.get("price").toString());
						}
						if (share.containsKey("table") && share.get("table") != null) {
							body.put("Table", share.get("table").toString());
						}
						if (share.containsKey("seat") && share.get("seat") != null) {
							body.put("Place", share.get("seat").toString());
						}
					}
				}
			} else if (method.equals("Debit")) {
				// Debits
				subResource = "debits";
				if (share.containsKey("id") && share.get("id") != null) {
					subResource += "/" + share.get("id").toString();
				}
				if (share.containsKey("action")) {
					action = share.get("action").toString();
				}
				if (share.containsKey("Debits") && share.get("Debits") != null) {
					body.put("Debits", share.get("Debits"));
				}
			} else {
				removeQueueHash(ipAndPort, queueHash, false);
				return null;
			}

			TimedLog.println("Sending to dispenser: " + body.toJSONString());

			HttpResponse response;
			DefaultHttpClient httpClient = new DefaultHttpClient();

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

			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() != null ? response.getEntity().getContent() : InputStream.nullInputStream())));
			String text = "", line;
			while ((line = br.readLine()) != null) {
				text += (text.equals("") ? "" : "\n") + line;
			}

			httpClient.getConnectionManager().shutdown();

			JSONObject jsonObj = new JSONObject();
			boolean success = false;
			TimedLog.println("Receiving from dispenser: " + text);

			Integer status = response.getStatusLine().getStatusCode();
			if (status >= 200 && status <= 500) {
				success = true;
			}
			jsonObj.put("status", status);
			if (response.containsHeader("Location")) {
				String id = response.getFirstHeader("Location").getValue().replaceFirst(url + "/" + subResource + "/", "");
				TimedLog.println("Location: " + response.getFirstHeader("Location").getValue());
				int pos = response.getFirstHeader("Location").getValue().lastIndexOf("/");
				id = response.getFirstHeader("Location").getValue().substring(pos + 1);
				TimedLog.println("ID: " + id);

				share.put("id", id);
				removeQueueHash(ipAndPort, queueHash, false);
				return request(share, cashpayChanel, uuid);
			}

			if (!text.equals("")) {
				try {
					JSONParser parser = new JSONParser();
					Object objResponse = parser.parse(text);
					org.json.simple.JSONObject jsonResponse = (org.json.simple.JSONObject) objResponse;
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
					share.put("Debits", jsonObj.get("Debits"));
				} else {
					share.put("Debits", null);
				}
				return request(share, cashpayChanel, uuid);
			} else if (method.equals("Query") && subResource.equals("credits")) {
				if (share.containsKey("Debits")) {
					jsonObj.put("Debits", share.get("Debits"));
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

	public static synchronized String getNextQueueHash(String ipAndPort) {
		Set set = ((LinkedHashMap) requestQueues.get(ipAndPort)).entrySet();
		Iterator iterator = set.iterator();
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
