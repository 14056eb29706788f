/*
 * Sends a pager number to a serial device as one 5-byte frame at 9600 baud, 8 data bits, one stop
 * bit and no parity; main only runs request() with a fixed sample message.
 */
package org.valrotor.server;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PagerController {

    public PagerController() {

    }

    public static void main(String[] args) {


        String jsonMessage = "{" +
            "\"number\": \"4\"," +
            "\"port\": \"/dev/tty.usbserial-FTHE9F7Q\"" +
        "}";

        try {

            JSONParser parser = new JSONParser();
            JSONObject obj = (JSONObject) parser.parse(jsonMessage);

            request(obj, null, null);

        } catch (ParseException e) {
            TimedLog.println("position: " + e.getPosition());
            TimedLog.println(e);
        }

    }

    /**
     * Returns null on success and 1 when port or number is missing, no system port has the name,
     * the port will not open, or writing fails.
     */
    public static Integer request(JSONObject data, Channel currentChannel, String requestGuid) {

        if (data.containsKey("port") && data.containsKey("number")) {

            Integer number = Integer.parseInt(data.get("number").toString());

            String port = data.get("port").toString();
            // Only the last path segment is matched, because getSystemPortName() gives the bare
            // name: "/dev/ttyS0" is looked up as "ttyS0".
            String[] portDetails = port.split("/");

            port = portDetails[portDetails.length - 1];

            SerialPort chosenPort = null;
            SerialPort[] ports = SerialPort.getCommPorts();

            // If several ports share the name, the last one found wins.
            for (SerialPort serialPort : ports) {

                if (serialPort.getSystemPortName().equals(port)) {

                    chosenPort = serialPort;
                }
            }

            if (chosenPort == null) {
                TimedLog.println("Serial port not found: " + port);
                return 1;
            }

            try {

                TimedLog.println("Connecting to: " + chosenPort.getSystemPortName());

                boolean opened = chosenPort.openPort();
                TimedLog.println("Port opened: " + opened);
                if (!opened) {
                    return 1;
                }


                chosenPort.setBaudRate(9600);
                chosenPort.setNumDataBits(8);
                chosenPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                chosenPort.setParity(SerialPort.NO_PARITY);

                // frame: two header bytes, the two low bytes of the pager number, then an XOR check byte
                byte[] send = new byte[5];

                send[0] = (byte)0x02;
                send[1] = (byte)0x01;


                ByteBuffer b = ByteBuffer.allocate(4);
                b.order(ByteOrder.BIG_ENDIAN);
                // Big-endian, so the number's two low bytes land in result[2] (high) and result[3]
                // (low); only 16 bits are sent, so 65536 goes out as 00 00.
                b.putInt(number);
                byte[] result = b.array();

                send[2] = result[2];
                send[3] = result[3];
                // The check byte XORs the second header byte with both number bytes: number 4
                // gives the frame 02 01 00 04 05, and 300 (01 2C) gives 02 01 01 2C 2C.
                send[4] = (byte)( 0xff & (0x01 ^ result[2] ^ result[3]));

                chosenPort.writeBytes(send, send.length);
                // closePort() flushes what the port has not sent yet: let the frame leave first
                Thread.sleep(50);


                TimedLog.println("Port closed: " + chosenPort.closePort());

            } catch (Exception e) {
                TimedLog.println(e);
                return 1;
            }

            return null;
        }

        return 1;
    }

}
