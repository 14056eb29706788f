/*
 * Serializes requests to a UDP device identified by ip:port so that only one caller at a time
 * talks to each device. A caller enters its hash into that device's queue, then polls every 500 ms
 * until its hash is the first entry not marked as timed out. It then builds an ASCII telegram for
 * the requested method, sends it and, for most methods, waits up to one second for a single reply,
 * which it parses into a JSONObject. Finally it leaves the queue. All four static maps are shared
 * across callers, and a waiter evicts the head of the queue once 30 seconds pass without progress.
 */
package org.valrotor.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;

/**
 * All state is static; the two plain LinkedHashMaps are only touched inside the synchronized
 * static methods, while the other two maps are synchronized wrappers.
 */
public class DispenserGruberController {

	/**
	 * Per ip:port running number sent as two digits in each telegram; starts at 0, then runs 1 to
	 * 99 and wraps back to 1.
	 */
	public static Map telegramNumbers = Collections.synchronizedMap(new LinkedHashMap());
	/**
	 * Maps ip:port to a LinkedHashMap whose keys (stored as their own values) are request hashes
	 * in arrival order; the first usable key is the head of the queue.
	 */
	public static LinkedHashMap requestQueues = new LinkedHashMap();
	/**
	 * Hashes evicted for taking too long, shared across all devices; getNextQueueHash skips any
	 * hash found here.
	 */
	public static LinkedHashMap timedOutQueueHashes = new LinkedHashMap();
	/**
	 * Per ip:port time in milliseconds (Long) of the last proceed or eviction; the 30-second
	 * eviction clock runs from this value.
	 */
	public static Map lastProceeds = Collections.synchronizedMap(new LinkedHashMap());
	
	/**
	 * Creates the device queue on first use. It returns true only when the hash is already queued,
	 * because put on a new key returns null. Putting an existing key does not move it in a
	 * LinkedHashMap, so repeated calls keep the caller's place.
	 */
	public static synchronized boolean addQueueHash(String ip, String hash) {
		if (!requestQueues.containsKey(ip))
			requestQueues.put(ip, new LinkedHashMap());
		if (((LinkedHashMap)requestQueues.get(ip)).containsKey(hash))
			return true;
		else {
			TimedLog.println("Add hash: [" + ip + "] " + hash);
			if (((LinkedHashMap)requestQueues.get(ip)).put(hash ,hash) != null)
				return true;
			else
				return false;
		}
	}	
	
	/**
	 * Requires the ip to have a queue already, since the lookup is dereferenced directly. Returns
	 * true both when the hash was already gone and when it is removed now.
	 */
	public static synchronized boolean removeQueueHash(String ip, String hash, Boolean timedOut) {
		if (timedOut)
			timedOutQueueHashes.put(hash, hash);
		
		if (!((LinkedHashMap)requestQueues.get(ip)).containsKey(hash)) {
			TimedLog.println("Hash already removed: [" + ip + "] " + hash);
			return true;
		} else {
			TimedLog.println("Remove hash: [" + ip + "] " + hash);
			if (((LinkedHashMap)requestQueues.get(ip)).remove(hash) != null)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Needs ip and port, plus method and that method's fields. It returns null on missing fields,
	 * an unknown method, an interrupted wait or any exception; otherwise it returns a JSONObject
	 * holding at least "success".
	 */
	public static JSONObject request(JSONObject params, Channel channel, String requestHash) { // Query Success Error Waiter* Table Article* Credit TestGet TestSend
		if (!params.containsKey("ip") || !params.containsKey("port"))
			return null;
		int waiter, position, team, plu, amount, status, price, price1, price2, price3;		
		// Queue, counter and timeout maps are all keyed by this "host:port" string.
		String dispenserGruberKey = params.get("ip").toString() + ":" + params.get("port").toString();
		
		int waitFor = 500;
		int timeoutInMillis = 30000;

		// A missing hash becomes a random integer string from 0 to 9999; two callers holding the
		// same hash share one queue entry.
		if (requestHash == null)
			requestHash = String.valueOf((int)(Math.random() * 10000));
		
		boolean proceedAfterMovingToTopOfTheQueue = false;
		// Joining before the first sleep fixes this caller's position at once.
		addQueueHash(dispenserGruberKey, requestHash);
		try {		
			while (proceedAfterMovingToTopOfTheQueue == false) {
				// Sleeping before each check means even an uncontended request waits at least 500
				// ms.
				Thread.sleep(waitFor);
				addQueueHash(dispenserGruberKey, requestHash);
				String nextHash = getNextQueueHash(dispenserGruberKey);
				if (nextHash.equals(requestHash)) {
					proceedAfterMovingToTopOfTheQueue = true;
					// Restarting the clock here gives this request the full 30 seconds before a
					// waiter may evict it.
					lastProceeds.put(dispenserGruberKey, System.currentTimeMillis()); // Timeout fuer nächsten Request starten
					TimedLog.println("Proceed: [" + dispenserGruberKey + "] " + requestHash);
				} else {
					TimedLog.println("Waiting in queue: [" + dispenserGruberKey + "] " + requestHash + " ?= " + nextHash);
					// Example: the head proceeds at t=1000 and a waiter checks at t=31000;
					// 31000-1000 = 30000 meets the limit, so the head is evicted. No eviction can
					// happen for a device until some request has proceeded on it.
					if (lastProceeds.containsKey(dispenserGruberKey) && System.currentTimeMillis() - ((Long)lastProceeds.get(dispenserGruberKey)) >= timeoutInMillis) {
						TimedLog.println("Remove hash from queue after timeout: [" + dispenserGruberKey + "] " + nextHash);
						// Marking the hash as timed out keeps it skipped, and its owner's own
						// later removal only logs that it is already gone.
						removeQueueHash(dispenserGruberKey, nextHash, true);
						lastProceeds.put(dispenserGruberKey, System.currentTimeMillis()); // Timeout fuer nächsten Request starten
					}
				}
			}
		} catch (Exception ex) {
			// Reached when the sleep is interrupted or the queue lookup fails; the caller gives up
			// its place.
			removeQueueHash(dispenserGruberKey, requestHash, false);
			return null;
		}
			
		// ASCII control characters used for framing and for the single-byte replies.
		final String STX = String.valueOf((char)2);
		final String ETX = String.valueOf((char)3);
		final String ACK = String.valueOf((char)6);
		final String NAK = String.valueOf((char)21);
		final String ENQ = String.valueOf((char)5);
		
		if (!telegramNumbers.containsKey(dispenserGruberKey))
			telegramNumbers.put(dispenserGruberKey, 0);
		String telegram;
		byte[] buff2;
		// Zero-padded field widths; String.format never truncates, so a value wider than its width
		// lengthens the telegram and shifts later fields.
		String zaehler = "%02d";
		String einstellige = "%01d";
		String dreistellige = "%03d";
		String vierstellige = "%04d";
		String fuenfstellige = "%05d";
		String siebenstellige = "%07d";
		// Read before the telegram is built; for example, counter 7 gives "07".
		String ntel = String.format(zaehler, telegramNumbers.get(dispenserGruberKey));
		try {
			// A missing "method" throws here and ends in the outer catch, which returns null.
			String method = params.get("method").toString();
			Boolean waitForResponse = true;
			Boolean waitForAck = true;
			// Query sends a bare ENQ and reads the reply unframed; Success and Error send a bare
			// ACK or NAK and read nothing. Every other method is framed with STX and an LRC and
			// awaits a reply.
			if (method.equals("Query")) {
				telegram = ENQ;
				waitForAck = false;
			} else if (method.equals("Success")) {
				telegram = ACK;
				waitForAck = false;
				waitForResponse = false;
			} else if (method.equals("Error")) {
				telegram = NAK;
				waitForAck = false;
				waitForResponse = false;
			} else if (method.equals("WaiterFree") || method.equals("WaiterLock") || method.equals("WaiterClear") || method.equals("WaiterRemove")) {
				// Each early return leaves the queue first so later callers are not blocked until
				// eviction.
				if (!params.containsKey("waiter")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "e"; // WaiterFree
				if (method.equals("WaiterLock"))
					method2 = "f";  
				if (method.equals("WaiterClear"))
					method2 = "l";  
				if (method.equals("WaiterRemove"))
					method2 = "V";  
				waiter = Integer.parseInt(params.get("waiter").toString());
				// Example: WaiterLock, waiter 5, counter "07" gives "f" + "005" + "00" + "07" +
				// ETX.
				telegram = method2 + String.format(dreistellige, waiter) + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else if (method.equals("WaiterCredits")) {
				if (!params.containsKey("waiter") || !params.containsKey("position")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "m"; // WaiterCredits
				waiter = Integer.parseInt(params.get("waiter").toString()); 
				position = Integer.parseInt(params.get("position").toString());
				// The position takes a single digit; values of 10 or more widen the field.
				telegram = method2 + String.format(dreistellige, waiter) + String.format(einstellige, position) + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else if (method.equals("WaiterTeam")) {
				if (!params.containsKey("waiter") || !params.containsKey("team")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "g"; // WaiterTeam
				waiter = Integer.parseInt(params.get("waiter").toString());
				team = Integer.parseInt(params.get("team").toString());
				telegram = method2 + String.format(dreistellige, waiter) + String.format(dreistellige, team) + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else if (method.equals("Table")) {
				if (!params.containsKey("table") || !params.containsKey("waiter")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "u"; // Table			
				int table = Integer.parseInt(params.get("table").toString());
				waiter = Integer.parseInt(params.get("waiter").toString());
				// Table number in four digits, followed by the waiter in three.
				telegram = method2 + String.format(vierstellige, table) + String.format(dreistellige, waiter) + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle			
			} else if (method.equals("ArticleFood") || method.equals("ArticleBev") || method.equals("ArticleFoodDelete") || method.equals("ArticleBevDelete")) {
				if (!params.containsKey("plu") || !params.containsKey("title")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "p"; // Article*							
				plu = Integer.parseInt(params.get("plu").toString());
				String plustr = String.format(vierstellige, plu);
				String article = params.get("title").toString();
				// The title is forced to exactly 18 characters; "Cola" gets 14 trailing spaces and
				// longer titles are cut.
				Integer len = article.length();
				if (len > 18) {
					article = article.substring(0, 18);
				} else {
					for (int i = 0; i < 18 - len; i++)
						article += ' ';
				}
				// Type digit: 0 food, 1 beverage, 2 delete food, 3 delete beverage.
				String typ = "0"; // Food
				if (method.equals("ArticleBev"))
					typ = "1";
				if (method.equals("ArticleFoodDelete"))
					typ = "2";
				if (method.equals("ArticleBevDelete"))
					typ = "3";
					
				// Each missing price is sent as 0, padded to seven digits.
				price1 = 0; 
				if (params.containsKey("price1"))
					price1 = Integer.parseInt(params.get("price1").toString());
				String p1str = String.format(siebenstellige, price1);
				
				price2 = 0; 
				if (params.containsKey("price2"))
					price2 = Integer.parseInt(params.get("price2").toString());
				String p2str = String.format(siebenstellige, price2);
				
				price3 = 0; 
				if (params.containsKey("price3"))
					price3 = Integer.parseInt(params.get("price3").toString());
				String p3str = String.format(siebenstellige, price3);
				telegram = method2 + plustr + article + typ + p1str + p2str + p3str + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else if (method.equals("Credit")) {
				if (!params.containsKey("waiter") || !params.containsKey("plu")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "b"; // WaiterBuys
				waiter = Integer.parseInt(params.get("waiter").toString());
				plu = Integer.parseInt(params.get("plu").toString());
				// "amount" is not checked by the guard above; if it is absent, the exception path
				// returns null.
				amount = Integer.parseInt(params.get("amount").toString());
				String sign = "+"; // Normale Zahlung
				// A negative amount turns the booking into a reversal. Example: -3 sends command
				// "s", sign "-" and "00003", and the response reports method "Cancel".
				if (amount < 0) {
					method2 = "s"; // Zahlung rückgängig machen
					sign = "-";
					amount = amount * -1;
					method = "Cancel";
				}
				String amoutstr = String.format(fuenfstellige, amount);							
				telegram = method2 + String.format(dreistellige, waiter) + String.format(vierstellige, plu) + sign + amoutstr + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else if (method.equals("TestGet")) {
				if (!params.containsKey("position")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "n"; // TestGetPLU
				position = Integer.parseInt(params.get("position").toString()); 
				telegram = method2 + String.format(einstellige, position) + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle				
			} else if (method.equals("TestSend")) {
				if (!params.containsKey("plu") || !params.containsKey("status") || !params.containsKey("title")) {
					removeQueueHash(dispenserGruberKey, requestHash, false);
					return null;
				}
				String method2 = "a"; // TestSendPLU
				plu = Integer.parseInt(params.get("plu").toString()); 
				status = Integer.parseInt(params.get("status").toString()); 
				price = 0;
				if (params.containsKey("price"))
					price = Integer.parseInt(params.get("price").toString()); 
				String article2 = params.get("title").toString();
				Integer len = article2.length();
				// The title is padded or cut to exactly 25 characters.
				if (len > 25) {
					article2 = article2.substring(0, 25);
				} else {
					for (int i = 0; i < 25 - len; i++)
						article2 += ' ';
				}
				telegram = method2 + String.format(vierstellige, plu) + String.format(einstellige, status) + String.format(siebenstellige, price) + article2 + "00" + ntel + ETX; // TODO Vereinfachung fuer 1 Stelle
			} else {
				removeQueueHash(dispenserGruberKey, requestHash, false);
				return null;
			}
			
			// Encoded with the platform default charset.
			buff2 = telegram.getBytes();			
			if (waitForAck) {
				// The LRC covers the body from the command letter through ETX but not STX; the
				// frame is STX + body + LRC.
				String lrc = String.valueOf((char)calculateLRC(buff2));
				telegram = STX + telegram + lrc;				
				buff2 = telegram.getBytes();
			}
			TimedLog.println("Sending to dispenser: " + telegram);

			// A fresh socket per request; the one-second timeout makes receive throw, which ends
			// in the outer catch returning null.
			DatagramSocket clientSocket = new DatagramSocket();
			clientSocket.setSoTimeout(1000);
			InetAddress IPAddress = InetAddress.getByName(params.get("ip").toString());
			DatagramPacket sendPacket;
			// Replies are read into 32 bytes, and the whole buffer is turned into the string, so
			// fixed offsets below index into it.
			byte[] receiveData = new byte[32];
			DatagramPacket receivePacket;
			sendPacket = new DatagramPacket(buff2, buff2.length, IPAddress, Integer.parseInt(params.get("port").toString()));
			String fromServer = null;
			clientSocket.send(sendPacket); // Ab hier Daten an Dispenser
		
			if (waitForResponse) {
				receivePacket = new DatagramPacket(receiveData, receiveData.length);
				try {
					clientSocket.receive(receivePacket); // Ab hier Daten vom Dispenser
				} finally {
					// Closes the socket even if receive times out; the later close on an already
					// closed socket has no effect.
					clientSocket.close();
				}
				fromServer = new String(receivePacket.getData());
			}			
			clientSocket.close();			
			JSONObject response = new JSONObject();
			boolean success = false;
			if (waitForResponse) {
				TimedLog.println("Receiving from dispenser: " + fromServer);
				response.put("method", method);
				response.put("bytes", fromServer);
			} else {
				success = true;
			}
				
			if (waitForAck) {
				response.put("telegram", Integer.parseInt(ntel));
				// A first character other than ACK, NAK or STX leaves success false.
				if (fromServer.charAt(0) == ACK.charAt(0))	{
					success = true;
				} else if (fromServer.charAt(0) == NAK.charAt(0)) {
					success = false;
				} else if (fromServer.charAt(0) == STX.charAt(0)) {
					// Layout after STX: 's', waiter 3, PLU 4, operator 1, amount 5. Example: STX
					// "s005" "0012" "+" "00003" yields waiter 5, PLU 12, operator "+" and amount
					// 3.
					if (fromServer.charAt(1) == 's') { // WaiterBuys Rückmeldung -1 ???	
						success = true;
						response.put("waiter", Integer.parseInt(fromServer.substring(2,5)));
						response.put("plu", Integer.parseInt(fromServer.substring(5,9)));
						response.put("operator", fromServer.substring(9,10));
						response.put("amount", Integer.parseInt(fromServer.substring(10,15)));
					} else if (fromServer.charAt(1) == 'm') { // Salden
						success = true;
						response.put("waiter", Integer.parseInt(fromServer.substring(2,5)));
						response.put("dispenser", Integer.parseInt(fromServer.substring(5,8)));
						response.put("plu", Integer.parseInt(fromServer.substring(8,12)));
						response.put("operator", fromServer.substring(12,13));
						response.put("amount", Integer.parseInt(fromServer.substring(13,18)));
					} else if (fromServer.charAt(1) == 'n') { // Antwort auf TestGetPLU
						success = true;
						response.put("plu", Integer.parseInt(fromServer.substring(2,6)));
						response.put("title", fromServer.substring(6,22));
					}
				}
			} else if (waitForResponse) { 
				// For an unframed reply, NAK counts as success, and an STX reply is parsed from
				// index 1 with no command letter; characters 23 to 26 are not read.
				if (fromServer.charAt(0) == NAK.charAt(0)) { // Nur bei Query???
					success = true;
				} else if (fromServer.charAt(0) == STX.charAt(0)) { // Table
					success = true;
					response.put("waiter", Integer.parseInt(fromServer.substring(1,4)));
					response.put("party", Integer.parseInt(fromServer.substring(4,5)));
					response.put("table", Integer.parseInt(fromServer.substring(5,9)));
					response.put("plu", Integer.parseInt(fromServer.substring(9,14)));
					response.put("amount", Integer.parseInt(fromServer.substring(14,19)));
					response.put("operator", fromServer.substring(19,20));
					response.put("dispenser", Integer.parseInt(fromServer.substring(20,23)));
					response.put("telegram", Integer.parseInt(fromServer.substring(27,29)));
				}				
			}						
			response.put("success", success);
			
			if (waitForAck) {
				// Only framed sends that finish without an exception advance the counter, so a
				// failed send reuses its number; 99 + 1 exceeds 99 and wraps to 1.
				telegramNumbers.put(dispenserGruberKey, ((Integer)telegramNumbers.get(dispenserGruberKey) + 1));
				if ((Integer)telegramNumbers.get(dispenserGruberKey) > 99)
					telegramNumbers.put(dispenserGruberKey, 1);			
			}
			
			// Leaving the queue lets the next waiter proceed on its next poll.
			removeQueueHash(dispenserGruberKey, requestHash, false);
			return response;	
		} catch (Exception ex) {
			TimedLog.println("main " + ex.toString());
			removeQueueHash(dispenserGruberKey, requestHash, false);
			return null;	
		}
	}	
	
	/**
	 * Walks the queue in arrival order and returns the first hash not marked as timed out. If
	 * every hash is marked, it returns the last one; on an empty queue it returns null. The
	 * device's queue must already exist.
	 */
	public static synchronized String getNextQueueHash(String dispenserGruberKey) { // Ueberspringe mögliche vorherige Timeouts
		Iterator it = ((LinkedHashMap)requestQueues.get(dispenserGruberKey)).entrySet().iterator();
		String nextHash = null;
	    while (it.hasNext()) {    
	        Map.Entry pair = (Map.Entry)it.next();
	        nextHash = (String)pair.getKey(); // TODO Optimieren, dass über ersten Eintrag iteriert wird
	        if (!timedOutQueueHashes.containsKey(nextHash)) {
	        	break;	        	
	        } else {
	    		TimedLog.println("Omitting timed out hash: [" + dispenserGruberKey + "] " + nextHash);        	
	        }
	    }
	    return nextHash;
	}
	
	/**
	 * XOR of all bytes, 0 for an empty array; for example, 0x41 ^ 0x42 = 0x03.
	 */
	public static byte calculateLRC(byte[] bytes) {
		byte LRC = (byte)0x00;
		for (int i = 0; i < bytes.length; i++) {
			LRC ^= bytes[i];			
		}
		return LRC;
	}
}
