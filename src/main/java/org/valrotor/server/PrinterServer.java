/*
 * Accepts a single connection on TCP port 9100 and reads up to 50 bytes with a one-second timeout.
 * It prints them as text and then one value per line, and closes both sockets whatever happens;
 * main runs this once.
 */
package org.valrotor.server;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterServer {

    private ServerSocket serverSocket = null;
    private Socket socket = null;

    public PrinterServer() {

    }

    public void listen() {

        try {

            serverSocket = new ServerSocket(9100);

            socket = serverSocket.accept();

            InputStream input = socket.getInputStream();

            byte[] data = new byte[50];

            // length is the count the helper reports, but the buffer is not trimmed to it, so the
            // string and the loop below both cover all 50 slots, with unfilled ones left zero.
            int length = PrinterController.readInputStreamWithTimeout(input, data, 1000);

            String message = new String(data, "ISO-8859-1");
            System.out.printf("\n-------- DEVICE RECEIVING -----\n%s\n", message);

            TimedLog.println("LENGTH: " + length);

            for(int i = 0; i < data.length; i++) {
                TimedLog.println(data[i]);
            }
        } catch (Exception e) {
            TimedLog.println(e.toString());
        } finally {
            try {
                // Runs on success and on failure; errors while closing are dropped.
                if (socket != null) socket.close();
                if (serverSocket != null) serverSocket.close();
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) {
        PrinterServer server = new PrinterServer();
        server.listen();

    }
}
