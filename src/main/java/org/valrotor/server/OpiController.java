/*
 * Turns a JSON command into an XML card-service request, sends it to a payment terminal over TCP
 * and returns the terminal's reply as JSON. The request method first checks the required keys. It
 * then builds a DOM document: a root element, a POSdata block, type-specific elements, and
 * optional raw XML fragments taken from the parameters. The document is serialized, framed with a
 * 4-byte length prefix and written to a new or reused socket. An OpiServer listener and a checking
 * OpiServer run while the method blocks for the length-prefixed answer. The shared
 * activeRequestSockets map lets a later call write onto the socket of an earlier, still-open
 * request.
 */
package org.valrotor.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OpiController
{
    /**
     * Maps a request_guid to its open Socket, wrapped for use from several threads. An entry is
     * added when a new connection is made. It is removed after a normal reply or in the exception
     * handler, and looked up when a call passes useSocketFromRequestID.
     */
    public static Map activeRequestSockets = Collections.synchronizedMap(new HashMap());

    /**
     * Sends one fixed CardPayment command through request, with no Netty channel and no request
     * GUID, and logs any JSON parse position on failure.
     */
    public static void main(String [] args)
    {
        String cmd = "{\"ip\": \"10.0.10.115\",\"port\": \"20002\",\"listen_port\": \"20007\",\"type\": \"CardPayment\",\"target\": \"Extern\",\"mode\": \"1\",\"PrinterStatus\": \"Available\",\"stan\": \"76\",\"device\": \"9999\",\"amount\": \"5.00\",\"currency\": \"EUR\",\"request_guid\": \"GGGGGGGGGGGGGGGHGGG\",\"cardtypes\": []}";
        JSONParser parser = new JSONParser();
        try { request( (JSONObject)parser.parse(cmd), null, null);  } catch(ParseException e) { TimedLog.println("position: " + e.getPosition()); TimedLog.println(e); }
    }
    /**
     * Returns null in these cases: a required key is missing, the type is unknown, a type-specific
     * key is absent, a reused socket is unavailable, or any exception is caught. Otherwise it
     * returns the parsed reply with success and DeviceRequests added.
     */
    public static JSONObject request(JSONObject opi_parameters, Channel currentChannel, String requestGuid) {
        TimedLog.println(opi_parameters.toJSONString());
        String type;
        String ip;
        String device;
        String request_guid;
        int listen_port;
        int port;
        String request_id;

        // Port and listen_port fall back to 20002 and 20007 when absent or JSON null. A
        // non-numeric value throws NumberFormatException to the caller, because this parsing sits
        // outside the try block.
        if(opi_parameters.containsKey("type") && opi_parameters.containsKey("ip") && opi_parameters.containsKey("device") && opi_parameters.containsKey("request_guid")) {
            type = opi_parameters.get("type").toString();
            ip = opi_parameters.get("ip").toString();
            port = (opi_parameters.get("port") != null ? Integer.parseInt(opi_parameters.get("port").toString()) : 20002);
            listen_port = (opi_parameters.get("listen_port") != null ? Integer.parseInt(opi_parameters.get("listen_port").toString()) : 20007);
            device = opi_parameters.get("device").toString();
            request_guid = opi_parameters.get("request_guid").toString();
            // Keeps the last ten characters of the GUID. For a 19-character GUID, max(19,10)-10 =
            // 9, so substring(9) yields characters 9 to 18. A 6-character GUID gives max(6,10)-10
            // = 0, so the whole string is kept.
            request_id = opi_parameters.get("request_guid").toString().substring(Math.max(opi_parameters.get("request_guid").toString().length(), 10) - 10);
        } else {
            return null;
        }
        OpiServer server = null;
        OpiServer checkServer = null;

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.newDocument();


            String rootname = "CardService";
            // These service types use the root ServiceRequest; the rest use CardServiceRequest.
            // The same rootname later selects the ServiceResponse or CardServiceResponse element
            // when reading OverallResult.
            if(type.equals("Diagnosis") || type.equals("Initialisation") || type.equals("Reconciliation") || type.equals("ReconciliationWithClosure") || type.equals("GetCardCircuits") || type.equals("Login") || type.equals("Logoff") || type.equals("StartMenu") || type.equals("GetStatus")) {
                rootname = "Service";
            }
            Element root_elm = doc.createElement(rootname + "Request");
            root_elm.setAttribute("RequestType", type);
            root_elm.setAttribute("ApplicationSender", "valrotor");
            root_elm.setAttribute("WorkstationID", device);
            root_elm.setAttribute("RequestID", request_id);

            // additionalRootData must be a JSON object, and each value's toString becomes an
            // attribute. Because setAttribute replaces existing values, a key such as RequestType
            // here overrides the attribute set above.
            if(opi_parameters.containsKey("additionalRootData")) {
                for(String key : (java.util.Set<String>) ((JSONObject) opi_parameters.get("additionalRootData")).keySet()) {
                    root_elm.setAttribute(key, ((JSONObject) opi_parameters.get("additionalRootData")).get(key).toString());
                }
            }
            doc.appendChild(root_elm);

            Element POSdata_elm = doc.createElement("POSdata");

            if(opi_parameters.containsKey("additionalPOSData")) {
                for(String key : (java.util.Set<String>) ((JSONObject) opi_parameters.get("additionalPOSData")).keySet()) {
                    POSdata_elm.setAttribute(key, ((JSONObject) opi_parameters.get("additionalPOSData")).get(key).toString());
                }
            }

            // Wrapping the fragment in one element lets a string with several top-level elements,
            // or loose text, parse as a single well-formed document. importNode then deep-copies
            // it into doc so its nodes can be attached here.
            if(opi_parameters.containsKey("additionalXMLPOSData")) {
                String additionalXMLPOSData = opi_parameters.get("additionalXMLPOSData").toString();
                // parse additionalXMLPOSData

                String addPosDataStr = "<AdditionalElement>" + additionalXMLPOSData + "</AdditionalElement>";

                Node node_import = doc.importNode(db.parse(new ByteArrayInputStream(addPosDataStr.getBytes("UTF-8"))).getDocumentElement(), true);
                node_import = node_import.getFirstChild();
                // The children are gathered into a list before appending. appendChild moves each
                // node out of the wrapper, which resets its next sibling, so walking and appending
                // in one loop would stop after the first node.
                ArrayList <Node> nodes_added = new ArrayList <Node> ();

                while(node_import != null) {
                    nodes_added.add(node_import);
                    node_import = node_import.getNextSibling();
                }

                for(Node node_add: nodes_added) {
                    POSdata_elm.appendChild(node_add);
                }
            }

            Element POSTimeStamp_elm = doc.createElement("POSTimeStamp");

            // Dividing by 1000 and multiplying back drops the milliseconds. SimpleDateFormat uses
            // the JVM default time zone, and the pattern writes no offset.
            long unixTime = System.currentTimeMillis() / 1000L;
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            POSTimeStamp_elm.appendChild(doc.createTextNode(spf.format(new Date(unixTime * 1000L))));

            POSdata_elm.appendChild(POSTimeStamp_elm);


            // PrinterStatus, E-JournalStatus and JournalPrinterStatus each default to Available
            // unless the parameter is present and non-null.
            Element PrinterStatus_elm;
            String printerStatus = "Available";

            if(opi_parameters.get("PrinterStatus") != null) {
                printerStatus = opi_parameters.get("PrinterStatus").toString();
            }
            PrinterStatus_elm = doc.createElement("PrinterStatus");
            PrinterStatus_elm.appendChild(doc.createTextNode(printerStatus));
            POSdata_elm.appendChild(PrinterStatus_elm);


            Element EJournalPrinterStatus_elm;
            String eJournalPrinterStatus = "Available";

            if(opi_parameters.get("E-JournalStatus") != null) {
                eJournalPrinterStatus = opi_parameters.get("E-JournalStatus").toString();
            }
            EJournalPrinterStatus_elm = doc.createElement("E-JournalStatus");
            EJournalPrinterStatus_elm.appendChild(doc.createTextNode(eJournalPrinterStatus));
            POSdata_elm.appendChild(EJournalPrinterStatus_elm);

            Element JournalPrinterStatus_elm;
            String journalPrinterStatus = "Available";

            if(opi_parameters.get("JournalPrinterStatus") != null) {
                journalPrinterStatus = opi_parameters.get("JournalPrinterStatus").toString();
            }
            JournalPrinterStatus_elm = doc.createElement("JournalPrinterStatus");
            JournalPrinterStatus_elm.appendChild(doc.createTextNode(journalPrinterStatus));
            POSdata_elm.appendChild(JournalPrinterStatus_elm);

            root_elm.appendChild(POSdata_elm);

            // Payment and refund need amount, currency and cardtypes. cardtypes must be a
            // JSONArray, or the cast throws and the catch returns null. An empty array leaves out
            // CardCircuitCollection entirely.
            if(type.equals("CardPayment") || type.equals("PaymentRefund")) {
                if(!opi_parameters.containsKey("amount") || !opi_parameters.containsKey("currency") || !opi_parameters.containsKey("cardtypes")) return null;
                String amount = opi_parameters.get("amount").toString();
                JSONArray cardtypes = (JSONArray) opi_parameters.get("cardtypes");
                Element TotalAmount_elm = doc.createElement("TotalAmount");
                TotalAmount_elm.setAttribute("Currency", opi_parameters.get("currency").toString());
                root_elm.appendChild(TotalAmount_elm);

                TotalAmount_elm.appendChild(doc.createTextNode(amount));

                if(cardtypes.size() != 0) {
                    Element CardCircuitCollection_elm = doc.createElement("CardCircuitCollection");
                    for(int i = 0; i < cardtypes.size(); i ++) {
                        Element CardCircuit_elm = doc.createElement("CardCircuit");
                        CardCircuit_elm.appendChild(doc.createTextNode(cardtypes.get(i).toString()));
                        CardCircuitCollection_elm.appendChild(CardCircuit_elm);
                    }
                    root_elm.appendChild(CardCircuitCollection_elm);
                }
            } else if(type.equals("PaymentReversal")) {
                // A reversal names the transaction to undo by its STAN, given as an attribute of
                // OriginalTransaction.
                if(!opi_parameters.containsKey("stan")) return null;
                String stan = opi_parameters.get("stan").toString();
                Element OriginalTransaction_elm = doc.createElement("OriginalTransaction");
                OriginalTransaction_elm.setAttribute("STAN", stan);
                root_elm.appendChild(OriginalTransaction_elm);
            } else if(type.equals("TicketReprint") || type.equals("AbortRequest") || type.equals("RepeatLastMessage") || type.equals("GetCardCircuits") || type.equals("Login")) {
                ;
            } else if(type.equals("Logoff")) {
                // For Logoff, Mode is added inside POSdata rather than under the root.
                if(!opi_parameters.containsKey("mode")) return null;
                String mode = opi_parameters.get("mode").toString();
                Element Mode_elm = doc.createElement("Mode");
                Mode_elm.appendChild(doc.createTextNode(mode));
                POSdata_elm.appendChild(Mode_elm);
            } else if(type.equals("Reconciliation") || type.equals("ReconciliationWithClosure") || type.equals("Initialisation") || type.equals("Diagnosis") || type.equals("GetStatus")) {
                ;
            } else if(type.equals("StartMenu")) {
                if(!opi_parameters.containsKey("target")) return null;
                Element target_elm = doc.createElement("Target");
                root_elm.appendChild(target_elm);
                target_elm.appendChild(doc.createTextNode(opi_parameters.get("target").toString()));
            } else {
                // Unknown types return before any socket is opened or any listener is started.
                return null;
            }

            // Extra XML goes under the root after the type-specific elements, using the same wrap,
            // import and collect-then-move steps as the POSdata fragment.
            if(opi_parameters.containsKey("additionalXMLData")) {
                String additionalXMLData = opi_parameters.get("additionalXMLData").toString();
                // parse additionalXMLData

                String addDataStr = "<AdditionalElement>" + additionalXMLData + "</AdditionalElement>";
                Node node_import = doc.importNode(db.parse(new ByteArrayInputStream(addDataStr.getBytes("UTF-8"))).getDocumentElement(), true);
                node_import = node_import.getFirstChild();
                ArrayList <Node> nodes_added = new ArrayList <Node> ();

                while(node_import != null) {
                    nodes_added.add(node_import);
                    node_import = node_import.getNextSibling();
                }

                for(Node node_add: nodes_added) {
                    root_elm.appendChild(node_add);
                }
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            // The transformer's own declaration is suppressed and an ISO-8859-1 declaration is
            // prepended by hand. This matches the encoding used when the text is turned into bytes
            // for the socket.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(new DOMSource(doc), result);
            String xml = writer.toString();
            xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" + xml;
            Socket sock = null;
            Boolean reuse = false;
            // Reuse requires the named request's socket to still be in the map and report
            // connected; otherwise the call returns null without sending.
            if(opi_parameters.containsKey("useSocketFromRequestID")) {
                String requestID = opi_parameters.get("useSocketFromRequestID").toString();

                if(activeRequestSockets.containsKey(requestID) && ((Socket) activeRequestSockets.get(requestID)).isConnected()) {
                    sock = (Socket) activeRequestSockets.get(requestID);
                    reuse = true;
                } else {
                    return null;
                }
            } else {
                // Connect waits at most 5000 ms. The socket is registered under this request's
                // GUID before anything is written, so a concurrent call can reuse it.
                sock = new Socket();
                sock.connect(new InetSocketAddress(ip, port), 5000);
                activeRequestSockets.put(request_guid, sock);
            }
            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();

            Thread.sleep(250);
            // The listener gets the channel, listen port and terminal ID. Its thread is started
            // only for a fresh connection; on reuse the thread object is created but never
            // started.
            server = new OpiServer();
            server.currentChannel = currentChannel;
            server.port = listen_port;
            server.terminalID = device;
            if(opi_parameters.containsKey("reuseListenerSocket") && opi_parameters.get("reuseListenerSocket").toString().equals("1")) {
                server.reuseSocket = true;
            }

            Thread server_thread = new Thread(server);
            if(reuse == false) {
                server_thread.start();
            }


            System.out.printf("\n-------- SERVICE WRITING -----\n%s", xml);
            // message is framed by a 4-byte big-endian length prefix
            ByteBuffer bb = ByteBuffer.wrap(ByteBuffer.allocate(4).putInt(xml.getBytes("ISO-8859-1").length).array());
            bb.order(ByteOrder.BIG_ENDIAN);
            out.write(bb.array());


            // The prefix counts ISO-8859-1 bytes, one per character. A 300-character message is
            // preceded by 00 00 01 2C.
            out.write(xml.getBytes("ISO-8859-1"));
            out.flush();

            // On a reused socket the method reports success as soon as the bytes are flushed. It
            // reads no reply and leaves the socket open and in the map.
            if(reuse) {
                JSONObject json_result = new JSONObject();
                json_result.put("success", true);
                TimedLog.println(json_result.toJSONString());
                return json_result;
            }

            // The checking server is given the request socket and the listener. Its thread runs
            // unless disableCheck is "1".
            checkServer = new OpiServer();

            checkServer.port = listen_port;

            checkServer.checkSocket = sock;
            checkServer.checkListener = server;

            Thread checkServer_thread = new Thread(checkServer);
            if(!opi_parameters.containsKey("disableCheck") || !opi_parameters.get("disableCheck").toString().equals("1")) {
                checkServer_thread.start();
            }

            // Reads the 4-byte big-endian length, then exactly that many payload bytes. readFully
            // blocks until all bytes arrive and throws EOFException if the stream ends first,
            // which lands in the catch.
            byte b[] = new byte[4];
            new DataInputStream(in).readFully(b);
            int payloadLength = ByteBuffer.wrap(b).getInt();
            b = new byte[payloadLength];
            new DataInputStream(in).readFully(b);

            String answer = new String(b, "ISO-8859-1");

            System.out.printf("\n-------- SERVICE RECEIVING -----\n%s", answer);

            // Both servers are terminated even when the check thread was never started.
            server.terminate();
            checkServer.terminate();

            if(!sock.isClosed()) {
                sock.close();
            }
            System.out.print("\n-------- SOCKET CLOSED -----\n");
            // The XML is converted with org.json, then re-parsed into json-simple types. success
            // is true only for a non-empty answer whose response root has OverallResult equal to
            // Success. A missing response root throws NullPointerException and leads to null.
            JSONObject json_result = (JSONObject) JSONValue.parse(org.json.XML.toJSONObject(answer).toString());
            json_result.put("DeviceRequests", server.deviceRequests);
            json_result.put("success", answer.length() > 0 && ((JSONObject) json_result.get(rootname + "Response")).get("OverallResult")
                    .toString()
                    .equals("Success"));

            TimedLog.println(json_result.toJSONString());

            activeRequestSockets.remove(request_guid);
            return json_result;

        } catch(Exception e) {
            // Cleanup stops any servers already created, then removes and closes the socket stored
            // under this request_guid. Errors from close are ignored so that null is still
            // returned.
            if(server != null) server.terminate();
            if(checkServer != null) checkServer.terminate();
            TimedLog.println("main " + e.toString());
            Socket sock = (Socket) activeRequestSockets.remove(request_guid);
            try { if(sock != null) sock.close(); } catch(Exception ee) { }
            return null;
        }
    }

}
