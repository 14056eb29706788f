/*
 * Stand-in for an OPI card terminal, not a real one. Every message either way is a 4-byte
 * big-endian length, then XML. It answers ServiceRequests and CardServiceRequests; for CardPayment
 * and PaymentRefund it first connects back to the POS's listen port with DeviceRequests: a receipt
 * for the printer and, for a payment, the cashier's confirmation (Aborted if missing or false).
 * Start: java stubs/Terminal.java [PORT [POS_LISTEN_PORT [CONFIRM]]]   (defaults 20002, 20007, timeout)
 * CONFIRM is the form of the confirmation's Command: timeout (TimeOut="30"), plain (no attributes)
 * or number (UnpredictableNumber="12345678": the answer is the SHA-256 hex of "true12345678").
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Terminal {

    static int posPort;
    static int deviceRequestId = 0;
    static String confirm;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20002;
        posPort = args.length > 1 ? Integer.parseInt(args[1]) : 20007;
        confirm = args.length > 2 ? args[2] : "timeout";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Terminal ready on port " + port + ", POS listen port " + posPort);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String xml = read(in);
                if (xml.startsWith("GET ")) {
                    System.out.println("keep-alive frame");
                    continue;
                }
                System.out.println("received " + xml);
                Element request = parse(xml);
                String type = request.getAttribute("RequestType");
                String workstation = request.getAttribute("WorkstationID");
                String result = "Success";
                if (type.equals("CardPayment") || type.equals("PaymentRefund")) {
                    Element amount = (Element) request.getElementsByTagName("TotalAmount").item(0);
                    String text = amount.getTextContent().trim() + " " + amount.getAttribute("Currency");
                    device(socket.getInetAddress(), workstation, "Output", "<Output OutDeviceTarget=\"Printer\">"
                            + "<TextLine>Stand-in terminal</TextLine><TextLine>" + type + "</TextLine>"
                            + "<TextLine>Amount " + text + "</TextLine></Output>");
                    if (type.equals("CardPayment")) {
                        String attributes = confirm.equals("plain") ? "" : confirm.equals("number") ? " UnpredictableNumber=\"12345678\"" : " TimeOut=\"30\"";
                        String yes = confirm.equals("number") ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                .digest("true12345678".getBytes(StandardCharsets.UTF_8))) : "true";
                        NodeList confirmed = device(socket.getInetAddress(), workstation, "Input",
                                "<Input InDeviceTarget=\"CashierKeyboard\"><Command" + attributes + ">GetConfirmation</Command></Input>")
                                .getElementsByTagName("InBoolean");
                        if (confirmed.getLength() == 0 || !confirmed.item(0).getTextContent().trim().equals(yes)) {
                            result = "Aborted";
                        }
                    }
                }
                String root = request.getTagName().replace("Request", "Response");
                write(socket.getOutputStream(), "<" + root + " RequestType=\"" + type + "\" WorkstationID=\"" + workstation
                        + "\" RequestID=\"" + request.getAttribute("RequestID") + "\" OverallResult=\"" + result + "\"/>");
                System.out.println("answered " + type + " " + result);
            }
        } catch (EOFException e) {
            System.out.println("connection closed");
        } catch (Exception e) {
            System.out.println("error " + e);
        }
    }

    /**
     * Sends a DeviceRequest to the POS on a new connection and returns its DeviceResponse. The POS
     * opens its listener anew for each device request, and a connection that reaches the closing
     * one is reset: try again for a few seconds.
     */
    static Element device(InetAddress pos, String workstation, String type, String body) throws Exception {
        String request = "<DeviceRequest RequestType=\"" + type + "\" WorkstationID=\"" + workstation
                + "\" RequestID=\"" + (++deviceRequestId) + "\">" + body + "</DeviceRequest>";
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(pos, posPort)) {
                write(socket.getOutputStream(), request);
                String response = read(new DataInputStream(socket.getInputStream()));
                System.out.println("device response " + response);
                return parse(response);
            } catch (java.io.IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String read(DataInputStream in) throws Exception {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    static void write(OutputStream out, String xml) throws Exception {
        byte[] data = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" + xml).getBytes(StandardCharsets.ISO_8859_1);
        out.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
        out.flush();
        System.out.println("sent " + xml);
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
    }
}
