/*
 * Answers a discovery command. By default it scans the /24 network of each own address for
 * printers and reports their details; with command "printer_details" it describes the single
 * printer at the given "ip".
 */
package org.valrotor.server;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class PlugandplayController {

    public static void init() throws Exception {
    }

    private static JSONObject getPrinterDetails(String ip) {
        return new ESCPOS().getDeviceDetails(ip);
    }

    private static List getPrinterIps(String networkIp) {
        return new HostScanner().scanNetwork(networkIp);
    }

    private static List getPrinterDetails(List ipAddresses) {
        return new ESCPOS().getDeviceDetails(ipAddresses);
    }

    static JSONObject execute(JSONObject data) {

        JSONObject result = new JSONObject();

        // A missing "command" key means "scan".
        String command = data.getOrDefault("command", "scan").toString();

        // any command other than "printer_details" scans the local networks
        switch (command) {
            case "scan":
            default:
                String hostname = IpTools.getOwnHostname();
                List<String> addresses = IpTools.getOwnAddresses(true);

                List<String> printerIps = new ArrayList<String>();

                for (String address : addresses) {
                    // The last octet becomes 0 and "/24" is appended, so a.b.c.37 is scanned as
                    // a.b.c.0/24; an address without a trailing dotted number is kept whole, with
                    // "/24" added.
                    String networkAddress = address.replaceAll("\\.[0-9]+$", ".0") + "/24";
                    printerIps.addAll(getPrinterIps(networkAddress));
                }

                // The scan result holds the IPs found, their details, this host's name and its own
                // addresses.
                result.put("printer_ips", printerIps);
                result.put("printer_details", getPrinterDetails(printerIps));
                result.put("hostname", hostname);
                result.put("addresses", addresses);
                break;
            case "printer_details":

                // "ip" must be present in data, since its toString() is passed on.
                Object address = data.get("ip");

                result.put("details", getPrinterDetails(address.toString()));
                break;
        }

        return result;
    }

    public static void main(String[] args) {

    }

}
