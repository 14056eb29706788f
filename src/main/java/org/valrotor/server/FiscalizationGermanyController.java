/*
 * Handles fiscalization commands given as a JSON object. execute checks the provider and command
 * keys, runs init, then dispatches on the command. A "request" command opens a TCP socket to the
 * given ip and port, sends a fixed opening byte sequence, then the JSON payload behind a length
 * header, then a fixed closing sequence, and parses the device's reply as JSON. The GetExportData
 * function repeats such requests and joins the base64 parts into a .tar file under
 * Server.filePath. An "uploadExport" command posts such a file as multipart form data to a backend
 * URL and, on success, deletes it and other matching export files; caught failures are reported
 * through an "error" key in the returned object.
 */
package org.valrotor.server;

import com.google.common.primitives.Bytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * All methods are static, so no instance state exists; execute is the entry point, and main runs
 * it once with a sample request.
 */
public class FiscalizationGermanyController extends FiscalizationController {

    /**
     * The provider and command keys are checked before init, so a malformed request fails without
     * touching the cipher setup. An unknown command falls through the switch and returns the
     * response without any error key.
     */
    public static JSONObject execute(JSONObject parsedInput) {

        // Default response
        JSONObject response = new JSONObject();

        if (!parsedInput.containsKey("provider")) {

            response.put("error", "no provider");
            return response;
        }

        if (!parsedInput.containsKey("command")) {

            response.put("error", "no command");
            return response;
        }

        try {
            // init runs on every call, so the GUID, cipher and secret key are set up again for
            // each request.
            init();
        }
        catch (Exception e) {
            TimedLog.println(e);
            e.printStackTrace();
            response.put("error", "initialization failed: " + e.getMessage());
            return response;
        }

        switch(parsedInput.get("command").toString()) {

            case "getInfo":

                // For getInfo only serverId is filled in, whatever the provider value is.
                response.put("serverId", getServerId());

                switch(parsedInput.get("provider").toString()) {

                }

            break;

            case "request":

                // Any provider other than the single case below returns an error at once.
                switch(parsedInput.get("provider").toString()) {

                    case "epson":

                        // port is parsed with Integer.parseInt outside any try, so a non-numeric
                        // port throws NumberFormatException out of execute.
                        if (
                            !parsedInput.containsKey("ip") ||
                            !parsedInput.containsKey("port")
                        ) {

                            response.put("error", "no ip or port");
                            return response;
                        }

                        // Do epsonExportData if necessary
                        JSONObject requestData = (JSONObject) parsedInput.get("data");

                        // Only a function value of exactly GetExportData takes the export path,
                        // which also needs tseId; any other function, or none at all, goes through
                        // one plain request.
                        if (requestData.containsKey("function")) {

                            if (requestData.get("function").toString().equals("GetExportData")) {

                                if (!parsedInput.containsKey("tseId")) {

                                    response.put("error", "no tseId given");
                                    return response;
                                }

                                response = epsonExportData(
                                    parsedInput.get("tseId").toString(),
                                    parsedInput.get("ip").toString(),
                                    Integer.parseInt(parsedInput.get("port").toString()),
                                    requestData
                                );
                            }
                            else {

                                response = epsonRequest(
                                    parsedInput.get("ip").toString(),
                                    Integer.parseInt(parsedInput.get("port").toString()),
                                    requestData
                                );
                            }
                        }
                        else {

                            response = epsonRequest(
                                parsedInput.get("ip").toString(),
                                Integer.parseInt(parsedInput.get("port").toString()),
                                requestData
                            );
                        }

                        // Separate public key from certificate if necessary
                        try {

                            // This post-processing runs only when the reply's output object has
                            // logMessageCertificate, for plain requests and export replies alike.
                            if (
                                response.containsKey("output") &&
                                ((JSONObject) response.get("output")).containsKey("logMessageCertificate")
                            ) {

                                // Removing and re-adding the provider registers a fresh
                                // BouncyCastle instance under the name BC, so getInstance with
                                // "BC" below finds it even on first use.
                                Security.removeProvider("BC");
                                Security.addProvider(new BouncyCastleProvider());

                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");

                                // The certificate arrives base64-encoded and is decoded to raw
                                // bytes before parsing.
                                byte[] encodedBytes = Server.decodeBase64(
                                    ((JSONObject) response.get("output")).get(
                                        "logMessageCertificate"
                                    ).toString().getBytes()
                                );

                                InputStream input = new ByteArrayInputStream(encodedBytes);

                                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(input);

                                // The begin and end markers wrap the base64 of the encoded
                                // certificate with no line breaks, and the whole string is
                                // base64-encoded again before it is stored as certificate.
                                String eolString = "-----BEGIN CERTIFICATE-----" +
                                    Server.encodeBase64ToString(certificate.getEncoded()) +
                                    "-----END CERTIFICATE-----"
                                ;
                                ((JSONObject) response.get("output")).put("certificate", Server.encodeBase64ToString(eolString.getBytes()));

                                // publicKey holds the base64 of the key's getEncoded form, which
                                // for public keys is the X.509 SubjectPublicKeyInfo structure.
                                byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
                                ((JSONObject) response.get("output")).put("publicKey", Server.encodeBase64ToString(publicKeyBytes));
                            }
                        }
                        catch (Exception e) {

                            TimedLog.println(e);
                            e.printStackTrace();
                            // A parsing failure keeps the device's output in the response and adds
                            // error beside it.
                            response.put("error", e.getMessage());
                        }
                    break;

                    default:

                        response.put("error", "no valid provider given");
                        return response;
                }

            break;

            case "uploadExport":

                // A provider other than the one case leaves the response empty, with no error key.
                switch(parsedInput.get("provider").toString()) {

                    case "epson":

                        if (parsedInput.containsKey("token") && parsedInput.containsKey("companyIntegrationId") && parsedInput.containsKey("tseId") && parsedInput.containsKey("backendUrl") && parsedInput.containsKey("file")) {
                            String backendUrl = parsedInput.get("backendUrl").toString();
                            // The trailing slash lets uploadExport append its path directly: a
                            // value ending in api becomes api/, while one already ending in / is
                            // kept as is.
                            if (!backendUrl.substring(backendUrl.length() - 1).equals("/")) { backendUrl += "/"; }
                            setBackendUrl(backendUrl);
                            response = uploadExport(
                                parsedInput.get("token").toString(),
                                parsedInput.get("companyIntegrationId").toString(),
                                parsedInput.get("file").toString(),
                                parsedInput.get("tseId").toString()
                            );
                        }
                        else {

                            response.put("error", "parameter missing");
                            return response;
                        }

                    break;
                }

            break;
        }

        return response;
    }

    /**
     * Inflates zlib data in 1024-byte steps until the stream reports finished. A step that yields
     * nothing while more input is needed means the data was cut short; it is reported as
     * IOException instead of looping forever. end() in finally frees the inflater's native state
     * even on failure.
     */
    private static byte[] epsonUncompress(byte[] data) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);

            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int i = 0;
                try {
                    i = inflater.inflate(buffer);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }
                if (i == 0 && !inflater.finished() && inflater.needsInput()) {
                    throw new IOException("incomplete zlib data");
                }
                byteArrayOutputStream.write(buffer, 0, i);
            }
        } finally {
            inflater.end();
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Runs one session on a fresh connection: an opening sequence, the JSON request and a closing
     * sequence, each sent by epsonSendAndRead, which waits for a reply. Only the reply to the JSON
     * message is parsed and returned; the other two replies are read and dropped. Any exception,
     * including a reply that is not JSON, yields an object holding only error.
     */
    public static JSONObject epsonRequest (final String ip, final int port, JSONObject requestData) {

        JSONObject response = new JSONObject();

        String jsonInputString = requestData.toJSONString();

        // Connect Socket
        try (Socket socket = new Socket()) {

            // Connecting gives up after 5000 ms; no read timeout is set on the socket.
            socket.connect(new InetSocketAddress(ip, port), 5000);

            // Initialize Byte Array
            List data = new ArrayList();

            data.add((byte) 16);
            data.add((byte) 20);
            data.add((byte) 6);
            data.add((byte) 1);
            data.add((byte) 3);
            data.add((byte) 1);
            data.add((byte) 3);
            data.add((byte) 20);
            data.add((byte) 1);
            data.add((byte) 6);
            data.add((byte) 2);
            data.add((byte) 8);

            epsonSendAndRead(data, socket);

            // Identify JSON
            data = new ArrayList();

            // The payload is encoded as cp1252, so characters outside that code page are replaced
            // before sending.
            byte[] jsonBytes = jsonInputString.getBytes("cp1252");
            // The length counts the payload plus the 4 bytes that follow the length fields (73 and
            // three zeros), split into a low and a high byte: a 600-byte payload gives 604, so
            // packages is 2 and remainingBytes is 92, since 2*256+92 = 604.
            int packages = (jsonBytes.length + 4) / 256;
            int remainingBytes = ((jsonBytes.length + 4) - packages * 256);

            data.add((byte) 28);
            data.add((byte) '(');
            data.add((byte) 'P');
            data.add((byte) remainingBytes);
            data.add((byte) packages);
            data.add((byte) 73);
            data.add((byte) 0);
            data.add((byte) 0);
            data.add((byte) 0);

            for (int i = 0; i < jsonBytes.length; i++) {

                data.add(jsonBytes[i]);
            }

            String receivedString = epsonSendAndRead(data, socket);

            // End Session
            data = new ArrayList();

            data.add((byte) 16);
            data.add((byte) 20);
            data.add((byte) 6);
            data.add((byte) 1);
            data.add((byte) 1);
            data.add((byte) 1);
            data.add((byte) 3);
            data.add((byte) 20);
            data.add((byte) 1);
            data.add((byte) 6);
            data.add((byte) 2);
            data.add((byte) 8);

            epsonSendAndRead(data, socket);

            socket.close();

            JSONParser parser = new JSONParser();

            // Parsing happens after the closing sequence has been exchanged, so a malformed reply
            // still ends the session first.
            response = (JSONObject) parser.parse(receivedString);
        }
        catch (Exception e) {
            TimedLog.println("Exception on request: " + e);
            e.printStackTrace();
            response.put("error", e.getMessage());
        }

        return response;
    }

    /**
     * Sends the listed bytes and reads one reply. When the first two reply bytes are 83 and 39,
     * its first six bytes are dropped; zlib data is then inflated, one trailing newline byte is
     * removed, and the rest is decoded as UTF-8.
     */
    private static String epsonSendAndRead(List data, Socket socket) throws IOException, InterruptedException {

        String msg = null;
        byte[] buffer;
        // Get input and output streams
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        // The list holds boxed Byte values, and each is unboxed into the array in list order.
        buffer = new byte[data.size()];

        int i = 0;
        for (Iterator dataIterator = data.iterator(); dataIterator.hasNext(); i++) {
            buffer[i] = (byte) dataIterator.next();
        }

        // Send data to server
        out.write(buffer);
        out.flush();

        // Read now data from server
        BufferedInputStream bis = new BufferedInputStream(in);

        ByteArrayOutputStream receivedData = new ByteArrayOutputStream();

        // Calculate bytes to be received from server
        int bytesAvailable = bis.available();
        // Polls available() until data arrives, then keeps sleeping 100 ms while the count is
        // still changing, so the read below takes a count that stayed the same across one pause.
        while (bytesAvailable == 0) {
            bytesAvailable = bis.available();
            // A reply of 1024 bytes or more gets an extra 100 ms pause before the stability check.
            if (bytesAvailable >= 1024) {
                Thread.sleep(100);
            }
            while (bis.available() != bytesAvailable) {
                bytesAvailable = bis.available();
                Thread.sleep(100);
            }
            Thread.sleep(0);
        }
        // Reads one byte at a time up to the measured count; bytes that arrive later stay in the
        // stream for the next call.
        for (i = 0; i < bytesAvailable; i++) {
            receivedData.write((byte) bis.read());
        }

        byte[] receivedBuffer = receivedData.toByteArray();

        if (
            receivedBuffer.length > 6 &&
            receivedBuffer[0] == (byte) 83 &&
            receivedBuffer[1] == (byte) 39
        ) {
            receivedBuffer = Arrays.copyOfRange(receivedBuffer, 6, receivedBuffer.length);
        }

        // zlib header
        if (
            receivedBuffer.length > 1 &&
            receivedBuffer[0] == (byte) 120 &&
            receivedBuffer[1] == (byte) 156
        ) {

            receivedBuffer = epsonUncompress(receivedBuffer);
        }

        if (receivedBuffer[receivedBuffer.length - 1] == (byte) 10) {
            receivedBuffer = Arrays.copyOfRange(receivedBuffer, 0, receivedBuffer.length - 1);
        }

        msg = new String(receivedBuffer, StandardCharsets.UTF_8);

        // Package is too large, data has to be received on multiple packages
        if (bytesAvailable == 65541) {
            List dataAdditional = new ArrayList();
            dataAdditional.add((byte) 6);

            msg += epsonSendAndRead(dataAdditional, socket);
        }

        return msg;
    }

    /**
     * Runs execute once with a sample request for the log message certificate, which also goes
     * through the certificate and public key extraction in execute.
     */
    public static void main(String[] args) {

        try {

            Server.detectFilePath();

            String requestString = "{\"command\": \"request\"";
            requestString += ", \"provider\": \"epson\"";
            requestString += ", \"ip\": \"10.0.10.226\"";
            requestString += ", \"port\": \"9100\"";
            requestString += ", \"data\":";
            requestString += "{\"storage\":{";
            requestString += "\"type\":\"TSE\"";
            requestString += ",\"vendor\":\"TSE1\"";
            requestString += "}";
            requestString += ",\"function\":\"GetLogMessageCertificate\"";
            requestString += ",\"input\":{";
            requestString += "\"clientId\":\"ClientId_POS1\"";
            requestString += "}";
            requestString += ",\"compress\":{";
            requestString += "\"required\":false";
            requestString += ",\"type\":\"\"";
            requestString += "}";
            requestString += "}";
            requestString += "}";

            // Parse input
            JSONParser parser = new JSONParser();
            JSONObject parsedInput = (JSONObject) parser.parse(requestString);

            TimedLog.println(execute(parsedInput));
        }
        catch (Exception e) {

            e.printStackTrace();
            TimedLog.println(e);
        }
    }

    /**
     * Uploads one export file to the backend and, on a success reply, returns its result and
     * removes that file and other exports whose names match it.
     */
    public static JSONObject uploadExport(
        String token,
        String companyIntegrationId,
        String file,
        String tseId
    ) {

        JSONObject response = new JSONObject();

        try {

            File myFile = new File(Server.filePath + file);

            // Canonical paths resolve .. and links, so a name such as ../x is rejected unless it
            // still lands inside Server.filePath; the added separator also rejects a sibling
            // folder whose name merely starts with the same text.
            if (!myFile.getCanonicalPath().startsWith(new File(Server.filePath).getCanonicalPath() + File.separator)) {

                response.put("error", "file outside the export folder");
                return response;
            }

            String myUrl = getBackendUrl() + "companyintegrations/index/" +
                companyIntegrationId +
                "/?options=true&format=json&access_token=" + token +
                "&uploadExport=true&tseId=" + URLEncoder.encode(tseId, "UTF-8");

            // The read timeout is 600 seconds; connect and write timeouts stay at the library
            // defaults.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .build()
            ;
            RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file, RequestBody.create(MediaType.parse("application/x-tar"), myFile))
                .build()
            ;
            Request request = new Request.Builder()
                .url(myUrl)
                .post(requestBody)
                .build()
            ;
            Response httpResponse = httpClient.newCall(request).execute();

            JSONParser parser = new JSONParser();

            String stringResult = httpResponse.body().string();

            JSONObject parsedResponse = (JSONObject) parser.parse(stringResult);

            // success is read with toString, so a reply without that key throws
            // NullPointerException, which the outer catch turns into an error.
            if (
                parsedResponse.get("success").toString().equals("true") &&
                parsedResponse.containsKey("result")
            ) {

                response.put("result", parsedResponse.get("result"));

                TimedLog.println("epson export: successfully uploaded " + file);

                // Delete old files

                try
                {

                    // The uploaded file is removed first, then the loop removes every file in the
                    // folder whose first three underscore-separated name parts equal the uploaded
                    // file's and whose second part is export.
                    myFile.delete();

                    String[] fileExplode = myFile.getName().split("_");

                    File folder = new File(Server.filePath);
                    File[] listOfFiles = folder.listFiles();

                    for (File eachFile : listOfFiles) {

                        String[] tmpFileExplode = eachFile.getName().split("_");

                        // Example: after uploading epson_export_T1_100.tar,
                        // epson_export_T1_200.tar is deleted too, while epson_export_T2_100.tar
                        // and any name with fewer than three parts are kept.
                        if (
                            tmpFileExplode.length >= 3 &&
                            tmpFileExplode[0].equals(fileExplode[0]) &&
                            tmpFileExplode[1].equals(fileExplode[1]) &&
                            tmpFileExplode[2].equals(fileExplode[2]) &&
                            tmpFileExplode[1].equals("export")
                        ) {

                            eachFile.delete();
                            TimedLog.println("epson export: deleted obsolete " + eachFile.getName());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Cleanup errors are only logged; the response still carries result.
                    TimedLog.println("Exception on delete: " + e);
                    e.printStackTrace();
                }
            }
            else {

                response.put("error", "upload failed");
            }
        }
        catch (Exception e)
        {
            TimedLog.println("Exception on request: " + e);
            e.printStackTrace();
            response.put("error", e.getMessage());
        }

        return response;
    }

    /**
     * Sets up the GUID, then the cipher, then the symmetric secret key; execute calls this before
     * handling any command.
     */
    public static void init() throws Exception {

        initGUID();
        initCipher();
        setSecretKey(stringToSymmetricKey("SYMMETRIC_KEY_PLACEHOLDER"));
    }

    /**
     * Repeats the same request until the device reports EXPORT_COMPLETE, decoding each part's
     * base64 exportData and appending it to one byte array held in memory. The array is written
     * once at the end, to a file named from the URL-encoded tseId and the current time in seconds.
     * exportData in the returned output is then replaced by that file name, the form uploadExport
     * takes as its file argument.
     */
    private static JSONObject epsonExportData(
        String tseId, String ip, Integer port, JSONObject requestData
    ) {

        JSONObject response = new JSONObject();

        try {

            Date date = new Date();
            // Example: tseId A/B at 1000 seconds past the epoch gives epson_export_A%2FB_1000.tar.
            String file = "epson_export_" + URLEncoder.encode(tseId, "UTF-8") + "_" + (int) (date.getTime() / 1000) + ".tar";
            String path = Server.filePath + file;

            // files are received one by one part as long as bytes are left, until no bytes are left
            Boolean bytesLeft = true;

            byte[] data = new byte[0];

            while (bytesLeft) {

                response = epsonRequest(ip, port, requestData);

                // A device error ends the export; parts received so far are discarded and no file
                // is written.
                if ( response.containsKey("error") ) {

                    return response;
                }

                try {

                    String content = ((JSONObject) response.get("output")).get("exportData").toString();

                    TimedLog.println("epson export: part received, length: " + content.length());

                    byte[] decoded = Server.decodeBase64(content.getBytes());

                    TimedLog.println("epson export: part decoded, length: " + decoded.length);

                    data = Bytes.concat(data, decoded);
                }
                catch (Exception e) {

                    TimedLog.println(e);
                    e.printStackTrace();
                    response.put("error", e.getMessage());
                    return response;
                }

                // Any status other than EXPORT_COMPLETE leads to another request with the
                // unchanged requestData for the next part.
                if(((JSONObject) response.get("output")).get("exportStatus").toString().equals("EXPORT_COMPLETE")) {

                    TimedLog.println("epson export: completely received, length: " + data.length + ", file: " + path);

                    bytesLeft = false;

                    try (OutputStream os = new FileOutputStream(path)) {

                        os.write(data);

                        ((JSONObject) response.get("output")).put("exportData", file);
                    }
                    catch(Exception e) {

                        TimedLog.println(e);
                        e.printStackTrace();
                        // A write failure adds error, but the loop still ends, since bytesLeft was
                        // already cleared.
                        response.put("error", e.getMessage());
                    }
                }
            }
        }
        catch (Exception e) {

            TimedLog.println(e);
            e.printStackTrace();
            response.put("error", e.getMessage());
        }

        return response;
    }
}
