/*
 * Serves one device-protocol exchange at a time over a plain TCP socket, or, when checkSocket is
 * set, probes that socket periodically instead. run() loops while running is true and picks
 * check() or listen() on each pass; either one can clear running to end the loop. listen() reads a
 * length-prefixed XML DeviceRequest and forwards it as JSON to the WebSocket channels on the same
 * host as currentChannel. When the request asks for input, it waits for a matching cashier answer
 * in the shared responseInputs map, then writes back a length-prefixed XML DeviceResponse.
 * terminate() ends the loop and closes the sockets that listen() blocks on.
 */
package org.valrotor.server;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpiServer implements Runnable {

    /**
     * Volatile so that a write from terminate() on another thread is seen by the loop in run(),
     * which checks it before each pass.
     */
    private volatile boolean running = true;

    private ServerSocket serverSocket = null;

    private Socket socket = null;
    /**
     * Another instance whose lastAccepted check() reads to decide whether that listener has gone
     * quiet.
     */
    public OpiServer checkListener = null;

    /**
     * When true, listen() leaves both sockets open after replying, so the next pass reads the next
     * request on the same connection instead of accepting a new one.
     */
    public Boolean reuseSocket = false;

    /**
     * Epoch milliseconds of the latest pass of listen() that got a connection, new or reused; a
     * checking instance reads it through checkListener.
     */
    public Long lastAccepted = null;
    public Integer port = null;
    /**
     * When non-null, run() calls check() instead of listen() on every pass.
     */
    public Socket checkSocket = null;

    public String terminalID = null;
    public Channel currentChannel = null;
    /**
     * Collects each received request whose Output targets a printer or journal; this class only
     * appends to it.
     */
    public JSONArray deviceRequests = new JSONArray();

    /**
     * Cashier answers keyed by RequestID string; static, so all instances share it, and listen()
     * removes an entry once read so each answer is consumed once.
     */
    public static Map responseInputs = new ConcurrentHashMap();

    /**
     * Ends the loop if the listener's last connection is over a minute old; otherwise, after a
     * 5-second pause, sends one framed HTTP-style request on checkSocket. Any I/O failure closes
     * that socket and ends the loop.
     */
    public void check() {
        try
        {
            // 1000 * 60 is one minute: with lastAccepted at t, this branch fires once now reaches
            // t + 60000 ms; a listener that has never accepted (null) never triggers it.
            if(checkListener != null && checkListener.lastAccepted != null && checkListener.lastAccepted <= System.currentTimeMillis() - 1000 * 60) {
                //the listener connection is inactive
                System.out.printf("\n-------- CHECK INACTIVITY CLOSE -----\n");
                try {
                    if (!checkSocket.isClosed()) {
                        checkSocket.close();
                    }
                }
                catch (Exception ee) {
                    TimedLog.println("check close " + ee.toString());
                }
                running = false;
                return;
            }

            DataOutputStream output = new DataOutputStream(checkSocket.getOutputStream());
            InputStream input = checkSocket.getInputStream();

            // run() calls check() back to back, so this pause sets the pace: about one probe every
            // five seconds.
            Thread.sleep(1000 * 5);

            System.out.printf("\n-------- CHECK -----\n");
            String toSend = "GET / HTTP/1.0\n\n";

            // The 4-byte big-endian length goes first; for this 16-byte string the prefix is 00 00
            // 00 10.
            ByteBuffer b = ByteBuffer.wrap(ByteBuffer.allocate(4).putInt(toSend.getBytes().length).array());
            b.order(ByteOrder.BIG_ENDIAN);
            byte[] result = b.array();

            output.write(result);
            output.write(toSend.getBytes());

            output.flush();
            input.available();

            System.out.printf("\n-------- CHECKED -----\n");
        }
        catch (Exception e) {

            try {
                if (!checkSocket.isClosed()) {
                    checkSocket.close();
                }
            }
            catch (Exception ee) {
                TimedLog.println("check close " + ee.toString());
            }
            running = false;

            TimedLog.println("check " + e.toString());
        }
    }
    /**
     * Stops the run loop and closes both sockets, so a thread blocked in accept() or a read fails
     * out of listen(); errors while closing are ignored.
     */
    public void terminate() {
        running = false;
        try {
            if(serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
            if(socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
        catch (Exception ee)
        {

        }

    }

    /**
     * Binds the server socket if needed, takes or reuses a connection, reads one framed request,
     * answers it, and closes the sockets unless reuseSocket is set. A bind failure ends the loop;
     * any other failure closes the sockets so the next pass starts over.
     */
    public void listen() {

        try {

            byte[] data = null;
            JSONObject receiveCashierJSON = null;

            // Bound lazily from port; port must be set before run() starts, since a null port
            // fails the unboxing here and lands in the catch below.
            if (serverSocket == null || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(port);
            }


            if (socket == null || socket.isClosed()) {
                System.out.printf("\n-------- ACCEPT -----\n");
                socket = serverSocket.accept();
                System.out.printf("\n-------- ACCEPTED -----\n");
            }
            else {
                System.out.printf("\n-------- ACCEPTED REUSE -----\n");
            }

            lastAccepted = System.currentTimeMillis();

            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();

            String toSend = "";

            boolean wait = true;

            {
                // 4-byte length prefix, then the XML request read as it arrives
                data = new byte[4];
                new DataInputStream(input).readFully(data);

                // The prefix is read big-endian: bytes 00 00 01 2C give 300.
                int len = ByteBuffer.wrap(data).getInt();
                // A negative length (top bit set) is rejected before any buffer is sized from it.
                if (len < 0) {
                    throw new IOException("Invalid request length: " + len);
                }
                // Initial capacity is capped at 8192, so a large announced length does not
                // preallocate; the buffer grows only as bytes actually arrive.
                ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream(Math.min(len, 8192));
                byte[] chunk = new byte[8192];
                int remaining = len;
                // read() may return fewer bytes than asked, so the loop runs until remaining
                // reaches zero and collects exactly len bytes; -1 before that means the peer
                // closed mid-request. For len 20000 this takes at least three reads of up to 8192.
                while (remaining > 0) {
                    int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (read < 0) {
                        throw new EOFException("Connection closed after " + (len - remaining) + " of " + len + " bytes");
                    }
                    requestBuffer.write(chunk, 0, read);
                    remaining -= read;
                }
                byte[] request = requestBuffer.toByteArray();

                // ISO-8859-1 maps each byte to one char, matching the charset declared on the
                // reply.
                String receivedRequest = new String(request, "ISO-8859-1");
                System.out.printf("\n-------- DEVICE RECEIVING -----\n%s", receivedRequest);

                // org.json turns the XML into its own JSONObject, with the root element name as
                // the top-level key; the text is reparsed so the rest of the method works with
                // json-simple types and reads the request under "DeviceRequest".
                receiveCashierJSON = (JSONObject)JSONValue.parse(XML.toJSONObject(receivedRequest).toString());

                // The broadcast payload wraps the whole converted request under "Card", together
                // with the app version and a success flag.
                JSONObject processJSON = new JSONObject();
                processJSON.put("Card", receiveCashierJSON);
                processJSON.put("version", Server.APP_VERSION);
                processJSON.put("success", true);

                if (currentChannel != null) {
                    // Only the host part of the remote address is kept: the leading slash is
                    // dropped and the ":port" suffix split off, so channels from the same machine
                    // match even on different ports.
                    String currentChannelAddress = currentChannel.getRemoteAddress().toString().replace("/", "").split(":")[0];
                    for (Map.Entry entry : (Set<Map.Entry>) ServerHandler.channelMap.entrySet()) {

                        Channel channel = (Channel) entry.getValue();
                        TimedLog.println(channel.getRemoteAddress().toString().replace("/", ""));

                        // Skips the sending channel itself (same id) and any channel that is
                        // closed or not connected.
                        if (currentChannelAddress.equals(channel.getRemoteAddress().toString().replace("/", "").split(":")[0]) && currentChannel.getId() != channel.getId() && channel.isOpen() && channel.isConnected()) {

                            TimedLog.println("Sending broadcast to channel " + channel.getId() + " from channel " + currentChannel.getId());

                            // Forward the message to the other open channels of the same host.
                            channel.write(new TextWebSocketFrame(processJSON.toString()));

                        }
                    }
                }

                // A request is stored only when it has an Output whose OutDeviceTarget text
                // contains "Printer" or "Journal"; the test is contains, not equals, so any target
                // name holding either word matches.
                if (((JSONObject)receiveCashierJSON.get("DeviceRequest")).containsKey("Output") && (((JSONObject) ((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString().contains("Printer") || ((JSONObject) ((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString().contains("Journal"))) {

                    deviceRequests.add(receiveCashierJSON);

                }


                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                // root elements
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("DeviceResponse");
                // The reply echoes RequestType and RequestID from the request and names this
                // terminal as WorkstationID; OverallResult is set to Success unconditionally.
                rootElement.setAttribute("RequestType", ((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("RequestType").toString());
                rootElement.setAttribute("WorkstationID", terminalID);
                rootElement.setAttribute("RequestID", ((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("RequestID").toString());
                rootElement.setAttribute("OverallResult", "Success");

                doc.appendChild(rootElement);

                // An Output in the request is acknowledged with the same OutDeviceTarget and
                // OutResult Success.
                if (((JSONObject)receiveCashierJSON.get("DeviceRequest")).containsKey("Output")) {

                    Element outputElement = doc.createElement("Output");
                    outputElement.setAttribute("OutDeviceTarget", ((JSONObject) ((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString());
                    outputElement.setAttribute("OutResult", "Success");

                    rootElement.appendChild(outputElement);
                }

                if (((JSONObject)receiveCashierJSON.get("DeviceRequest")).containsKey("Input") && ((JSONObject)((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("Input")).containsKey("Command")) {

                    // XML.toJSONObject yields a nested object only when Command has attributes;
                    // otherwise the value is just its text, hence the wrap into a "content" key
                    // below.
                    Object commandValue = ((JSONObject) (((JSONObject) receiveCashierJSON.get("DeviceRequest")).get("Input"))).get("Command");
                    // a Command without attributes converts to its text alone
                    JSONObject command = commandValue instanceof JSONObject ? (JSONObject) commandValue : new JSONObject(Map.of("content", commandValue));

                    String command_content = (String) command.get("content");
                    String responseValue = null;
                    String commandTag = null;

                    // The command name picks the element that carries the answer: GetConfirmation
                    // gives InBoolean, GetDecimals and GetMenu give InNumber, GetChar gives
                    // InString. Any other command gets no tag, so there is no wait and no Input
                    // element.
                    if (command_content.equals("GetConfirmation")) {
                        commandTag = "InBoolean";
                    }

                    if (command_content.equals("GetDecimals") || command_content.equals("GetMenu")) {
                        commandTag = "InNumber";
                    }

                    if (command_content.equals("GetChar")) {
                        commandTag = "InString";
                    }

                    if (commandTag != null && responseValue == null) {

                        // The wait defaults to 5 seconds, and a TimeOut attribute replaces it, in
                        // seconds. With TimeOut 30, waitUntil is now + 30000 ms and the loop polls
                        // about 60 times at 500 ms.
                        long timeout = 5;

                        if (command.containsKey("TimeOut")) {
                            timeout = Long.parseLong(command.get("TimeOut").toString());
                        }

                        long waitUntil = System.currentTimeMillis() + timeout * 1000;

                        // wait for the answer to this RequestID to arrive in responseInputs
                        while(wait == true)
                        {
                            // Polls responseInputs for this RequestID; the entry is removed once
                            // read, so a later request with the same ID does not pick up this
                            // answer.
                            if (responseInputs.containsKey(((JSONObject)receiveCashierJSON.get("DeviceRequest")).get("RequestID").toString())) {
                                responseValue = (String)responseInputs.get(((JSONObject) receiveCashierJSON.get("DeviceRequest")).get("RequestID").toString());
                                responseInputs.remove(((JSONObject) receiveCashierJSON.get("DeviceRequest")).get("RequestID").toString());

                                // hash response with unpredictable number
                                if (command.containsKey("UnpredictableNumber")) {

                                    // With an UnpredictableNumber, the value sent is the lowercase
                                    // hex SHA-256 (64 characters) of the answer text followed by
                                    // that number, encoded as UTF-8.
                                    String unpredictableNumber = String.valueOf(command.get("UnpredictableNumber"));
                                    String toHash = responseValue + unpredictableNumber;

                                    responseValue = Hashing.sha256()
                                                    .hashString(toHash, Charsets.UTF_8)
                                                    .toString();
                                }


                                break;
                            }

                            //terminate when timed out
                            if (waitUntil <= System.currentTimeMillis()) {
                                // On timeout responseValue stays null, so no Input element is
                                // added and the reply still reports Success.
                                break;
                            }


                            Thread.sleep(500);
                        }
                    }

                    // The answer is nested as Input (InDeviceTarget CashierKeyboard) > InputValue
                    // > the chosen tag > answer text.
                    if (commandTag != null && responseValue != null) {

                        Element inputElement = doc.createElement("Input");

                        inputElement.setAttribute("InDeviceTarget", "CashierKeyboard");
                        inputElement.setAttribute("InResult", "Success");

                        rootElement.appendChild(inputElement);

                        Element inputValue = doc.createElement("InputValue");

                        inputElement.appendChild(inputValue);

                        Element inputCommand = doc.createElement(commandTag);

                        inputValue.appendChild(inputCommand);

                        inputCommand.appendChild(doc.createTextNode(responseValue));
                    }
                }

                // serialize the response document
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                DOMSource source = new DOMSource(doc);
                transformer.transform(source, result);

                toSend = writer.toString();

                // The transformer omits its own declaration so that this one can name ISO-8859-1,
                // the same charset used to encode the bytes sent below.
                toSend = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" + toSend;
            }

            System.out.printf("\n-------- DEVICE WRITING -----\n%s", toSend);


            // The reply uses the same framing as the request: a 4-byte big-endian count of the
            // ISO-8859-1 bytes, then those bytes.
            ByteBuffer b = ByteBuffer.wrap(ByteBuffer.allocate(4).putInt(toSend.getBytes("ISO-8859-1").length).array());
            b.order(ByteOrder.BIG_ENDIAN);
            byte[] result = b.array();

            output.write(result);
            output.write(toSend.getBytes("ISO-8859-1"));

            output.flush();

            // Closing the server socket too means the next listen() binds the port again from
            // scratch.
            if (!reuseSocket) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            }

        } catch (Exception e) {
            TimedLog.println("listen " + e.toString());

            // A BindException means the port cannot be taken, so terminate() ends the loop instead
            // of retrying the bind on every pass.
            if (e.toString().contains("java.net.BindException")) {
                terminate();
                return;
            }

            // Other failures close both sockets, so the next pass binds and accepts anew rather
            // than reading from a half-consumed stream.
            try {
                if(socket != null && !socket.isClosed()) {
                    socket.close();
                }
                if(serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            }
            catch (Exception ee) {

            }
        }
    }

    @Override
    public void run() {

        // Each pass runs one check or one exchange. The loop has no delay of its own: the pace
        // comes from check()'s sleep and from listen()'s blocking accept and reads.
        while (running) {
            if (checkSocket != null) {
                check();
            }
            else {
                listen();
            }
        }
    }

}
