/*
 * Writes log lines to standard output, and only String messages get a "[yyyy-MM-dd HH:mm:ss]"
 * prefix. The Exception and Error overloads also record the message for getLastErrorMessage().
 */
package org.valrotor.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class TimedLog {

	/**
	 * Shared by all callers. It holds the message of the most recently logged Exception or Error,
	 * which is null if that throwable had no message.
	 */
	private static String lastErrorMessage;
	
	public static void println(JSONObject msg){
		
		System.out.println(msg);
		
	}

	public static void println(Error msg){
		
		System.out.println(msg);
		lastErrorMessage = msg.getMessage();
		
	}
	
	public static String getCurrentTimeStamp() {
	    // A new formatter is made on each call, because SimpleDateFormat keeps mutable state and
	    // must not be shared between threads.
	    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return sdfDate.format(new Date());
	}

	public static void println(byte msg) {
		
		System.out.println(msg);
		
	}

	public static void println(String msg) {

		System.out.println("[" + getCurrentTimeStamp() + "] " + msg);
		
	}

	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public static void println(Exception msg) {

		System.out.println(msg);
		lastErrorMessage = msg.getMessage();

	}
}
