/*
 * Stand-in for a network ESC/POS receipt printer, not a real one: answers the status request
 * DLE EOT 4 and the printer-ID requests GS I 65..68 on TCP 9100, prints the job it receives,
 * and accepts connections on 9073 (which HostScanner looks for). A silent one answers no
 * printer-ID request and prints it with the job when the connection closes.
 * Start: java stubs/Printer.java [ok|nearend|paperend|silent] [ADDRESS, default 127.0.0.1]
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

public class Printer {

    public static void main(String[] args) throws Exception {
        String status = args.length > 0 ? args[0] : "ok";
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        // real-time status of the paper roll sensor: fixed bits 0x12, near end 0x0C, paper end 0x60
        int statusByte = 0x12 | (status.equals("nearend") ? 0x0C : 0) | (status.equals("paperend") ? 0x60 : 0);
        ServerSocket printer = new ServerSocket(9100, 50, address);
        ServerSocket scan = new ServerSocket(9073, 50, address);
        new Thread(() -> {
            while (true) {
                try (Socket socket = scan.accept()) {
                    System.out.println("connection on 9073 from " + socket.getInetAddress().getHostAddress());
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }).start();
        System.out.println("Printer ready on " + address.getHostAddress() + " ports 9100 and 9073, status " + status);
        while (true) {
            try (Socket socket = printer.accept()) {
                serve(socket, statusByte, status.equals("silent"));
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    // Requests are answered while they come before the job; every other byte is the job.
    static void serve(Socket socket, int statusByte, boolean silent) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (job.size() == 0 && b == 0x10) {
                int[] rest = {in.read(), in.read()};
                if (rest[0] == 0x04 && rest[1] == 0x04) {
                    System.out.printf("status request DLE EOT 4, answered %02x%n", statusByte);
                    out.write(statusByte);
                    out.flush();
                    continue;
                }
                job.write(b);
                for (int r : rest) if (r >= 0) job.write(r);
            } else if (job.size() == 0 && b == 0x1D && !silent) {
                int c = in.read();
                if (c == 'I') {
                    int n = in.read();
                    String id = n == 65 ? "1.01" : n == 66 ? "STAND-IN" : n == 67 ? "TM-STANDIN" : n == 68 ? "SN0001" : null;
                    if (id != null) {
                        System.out.println("printer ID request GS I " + n + ", answered " + id);
                        out.write(("_" + id + "\0").getBytes("ISO-8859-1"));
                        out.flush();
                        continue;
                    }
                    job.write(b);
                    job.write(c);
                    if (n >= 0) job.write(n);
                } else {
                    job.write(b);
                    if (c >= 0) job.write(c);
                }
            } else {
                job.write(b);
            }
        }
        if (job.size() == 0) {
            System.out.println("connection closed, nothing printed");
        } else {
            byte[] bytes = job.toByteArray();
            System.out.println("printed job of " + bytes.length + " bytes, hex: " + HexFormat.ofDelimiter(" ").formatHex(bytes));
            System.out.println("printed job text: " + new String(bytes, "ISO-8859-1").replaceAll("[\\x00-\\x1f\\x7f]", "."));
        }
    }
}
