/*
 * Static facade over the Server and PrinterController settings for an embedding host. It also
 * offers a one-shot entry that runs a JSON command string through ServerHandler and returns JSON
 * text.
 */
package org.valrotor.server;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ServerApi {

	/**
	 * Static, so constructing another ServerApi replaces the server that run() and getPort() use
	 * on every instance.
	 */
	private static Server server = null;

	public ServerApi(int port) {
		ServerApi.server = new Server(port);
	}

	public void run() {
		server.run();
	}
	
	public int getPort() {
		return server.port;
	}

	public static void setFilePath(String filePath) {		
		Server.filePath = filePath;
	}

	public static void setAppName(String APP_NAME) {		
		Server.APP_NAME = APP_NAME;
	}

	public static String getAppName() {		
		return Server.APP_NAME;
	}

	public static void setAppVersion(String VERSION) {
		Server.APP_VERSION = VERSION;
	}

	public static String getAppVersion() {
		return Server.APP_VERSION;
	}
	
	public static void setIsCordova(Boolean CORDOVA) {		
		Server.IS_CORDOVA = CORDOVA;
	}
	
	public static void setDisableUpdate(Boolean disable_update) {		
		Server.disableUpdate = disable_update;
	}

	public static Boolean getDisableUpdate() {
		return Server.disableUpdate;
	}

	public static void setContexts() {
		Server.setContexts();
	}

	public static void detectFilePath() {
		Server.detectFilePath();
	}
	
	public static void setRemoteImageProccessing(Boolean processing) {
		PrinterController.remoteImageProccessing = processing;
	}

	public static Boolean getRemoteImageProccessing() {
		return PrinterController.remoteImageProccessing;
	}

	
	/**
	 * File path detection runs first on every call, and the handler is called with a null channel.
	 * The message must parse to a JSON object; any exception, including a parse or cast failure,
	 * comes back as {"error": message} instead of being thrown.
	 */
	public static String processData(String jsonMessage) {
		ServerApi.detectFilePath();

		try {
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(jsonMessage);
			JSONObject response = ServerHandler.processData(obj, null);

			return response.toJSONString();
		}
		catch (Exception e) {
			JSONObject response = new JSONObject();
			response.put("error", e.getMessage());

			return response.toJSONString();
		}

	}

}
