/*
 * Routes a JSON dispenser request to one of two controllers, chosen by its "type" field, and
 * returns that controller's reply. A main method builds a sample Credit message, parses it with
 * json-simple and sends it through the router.
 */
package org.valrotor.server;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DispenserController {


    public static void main(String[] args) {
        // Numbers joined in unquoted become JSON numbers, while port is quoted and so parses as a
        // string.
        String messageString = "{\"type\": \"smartschank\"," +
                "\"method\": \"Credit\"," +
                "\"waiter\": " + 2 + "," +
                "\"position\": " + 1 + "," +
                "\"plu\": " + 101 + "," +
                "\"amount\": " + 2 + "," +
                "\"title\": \"" + "Coca Cola" + "\"," +
                "\"table\": " + 40 + "," +
                "\"ip\": \"" + "10.10.50.135" + "\"," +
                "\"port\": \"" + "28001" + "\"" +
                "}";
        try {
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(messageString);
            // Channel and request guid are passed as null, so the chosen controller runs without a
            // connection.
            DispenserController.request(json, null, null);
        } catch (ParseException e) {
            // The position is the offset in messageString where parsing failed.
            TimedLog.println("position: " + e.getPosition());
            TimedLog.println(e);
        }
    }

    public static JSONObject request(JSONObject json, Channel channel, String requestGuid) {
        // Only an exact "smartschank" selects that controller; a missing type key or any other
        // value goes to the Gruber controller.
        if (json.containsKey("type")
                && json.get("type").toString().equals("smartschank"))
            return DispenserSmartschankController.request(json, channel, requestGuid);
        else return DispenserGruberController.request(json, channel, requestGuid);
}








}
