/*
 * Stand-in for an Epson TSE (German fiscal signing unit) reached over TCP, not the real device.
 * It answers the frames of FiscalizationGermanyController.epsonRequest: a short reply to the
 * opening and closing frames, and a JSON answer with a newline to the JSON frame. Functions:
 * GetLogMessageCertificate, StartTransaction, FinishTransaction (signed with a key made at start
 * by the JDK's keytool), GetExportData (the journal in parts); any other: an error result.
 * With "corrupt" it sends each JSON answer as a damaged zlib stream, as a faulty device would.
 * Start: java stubs/Tse.java PORT [corrupt]
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * Makes a fresh key pair at each start, then serves one connection at a time and passes each JSON
 * frame to handle, which reads request fields with value. All connections share static state: the
 * transaction number, the signature counter, the journal of signed lines, and the export buffer
 * with its offset. The first GetExportData builds the export from the journal and hands it out 512
 * bytes per call. The buffer is cleared only after the last part, so a broken-off export resumes
 * where it stopped, and the journal is never emptied. Unlike a real TSE, which keeps its key and
 * counters, all of this is lost when the process ends.
 */
public class Tse {
    static final int PART = 512;
    static PrivateKey key;
    static String certificate;
    static StringBuilder journal = new StringBuilder();
    static long transactions = 0, counter = 0;
    static byte[] export;
    static int exported = 0;
    static boolean corrupt;

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("tse");
        Path store = dir.resolve("tse.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tse",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=TSE stand-in", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "tsepass")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(store), "tsepass".toCharArray());
        key = (PrivateKey) keyStore.getKey("tse", "tsepass".toCharArray());
        certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("tse").getEncoded());
        Files.delete(store);
        Files.delete(dir);

        corrupt = args.length > 1 && args[1].equals("corrupt");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("TSE ready on port " + args[0]);
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                int first;
                while ((first = in.read()) != -1) {
                    if (first == 0x10) {
                        byte[] frame = new byte[11];
                        in.readFully(frame);
                        System.out.println(frame[3] == 3 ? "session opened" : "session closed");
                        out.write("OK".getBytes());
                    } else if (first == 0x1C) {
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        int length = in.readUnsignedByte() + 256 * in.readUnsignedByte();
                        byte[] body = new byte[length];
                        in.readFully(body);
                        String json = new String(body, 4, length - 4, "windows-1252");
                        System.out.println("request: " + json);
                        String reply = handle(json);
                        System.out.println("reply: " + (reply.length() > 300 ? reply.substring(0, 300) + "..." : reply));
                        byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
                        out.write(corrupt ? damaged(bytes) : bytes);
                    } else {
                        System.out.println("ignored byte " + first);
                    }
                }
            } catch (Exception e) {
                System.out.println("connection: " + e);
            }
        }
    }

    static String handle(String json) throws Exception {
        String function = value(json, "function");
        String output;
        switch (function) {
            case "GetLogMessageCertificate":
                output = "\"logMessageCertificate\": \"" + certificate + "\"";
                break;
            case "StartTransaction":
            case "FinishTransaction":
                long number = function.equals("StartTransaction") ? ++transactions : Long.parseLong(value(json, "transactionNumber"));
                long time = System.currentTimeMillis() / 1000;
                String data = function + ";" + number + ";" + (++counter) + ";" + time + ";"
                        + value(json, "processType") + ";" + value(json, "processData");
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key);
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                String signature = Base64.getEncoder().encodeToString(signer.sign());
                journal.append(data).append(";").append(signature).append("\n");
                output = "\"transactionNumber\": " + number + ", \"signatureCounter\": " + counter
                        + ", \"logTime\": " + time + ", \"signature\": \"" + signature + "\"";
                break;
            case "GetExportData":
                if (export == null) {
                    export = ("certificate;" + certificate + "\n" + journal).getBytes(StandardCharsets.UTF_8);
                    exported = 0;
                }
                int end = Math.min(export.length, exported + PART);
                String part = Base64.getEncoder().encodeToString(Arrays.copyOfRange(export, exported, end));
                System.out.println("export part of bytes " + exported + "-" + end + " of " + export.length);
                exported = end;
                boolean complete = end == export.length;
                if (complete) {
                    export = null;
                }
                output = "\"exportData\": \"" + part + "\", \"exportStatus\": \"" + (complete ? "EXPORT_COMPLETE" : "EXPORT_INCOMPLETE") + "\"";
                break;
            default:
                return "{\"result\": \"ERROR\", \"function\": \"" + function + "\", \"error\": \"unknown function " + function + "\"}";
        }
        return "{\"result\": \"EXECUTION_OK\", \"function\": \"" + function + "\", \"output\": {" + output + "}}";
    }

    // A zlib stream of the data whose first block has the invalid type 3.
    static byte[] damaged(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] z = new byte[data.length + 64];
        z = Arrays.copyOf(z, deflater.deflate(z));
        z[2] |= 6;
        return z;
    }

    // The value of a string or number field of the request, unescaped only as far as json-simple escapes "/".
    static String value(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9]+)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2).replace("\\/", "/") : m.group(1);
    }
}
