/*
 * Handles France fiscalization requests by their "command". Each request first runs the German
 * controller's init, so both countries share one server id, cipher and key. "getInfo" answers that
 * id, and "sign" returns a signature chained to the previous one. Failures come back as an "error"
 * field, never as exceptions. A command that matches no case returns an empty object.
 */
package org.valrotor.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;

public class FiscalizationFranceController extends FiscalizationController {

    public static JSONObject execute(JSONObject parsedInput) {

        // Default response
        JSONObject response = new JSONObject();

        // A request without "command" is rejected here, before any initialization runs.
        if (!parsedInput.containsKey("command")) {

            response.put("error", "no command");
            return response;
        }

        // Init runs on every request; if it throws, its message is returned and no command runs.
        try {
            // the same server id, cipher and secret key as Germany
            FiscalizationGermanyController.init();
        }
        catch (Exception e) {
            TimedLog.println(e);
            e.printStackTrace();
            response.put("error", "initialization failed: " + e.getMessage());
            return response;
        }

        // An unknown command matches no case and leaves the response empty, with no error key.
        switch(parsedInput.get("command").toString()) {

            case "getInfo":

                response.put("serverId", getServerId());

            break;

            case "sign":

                if (!parsedInput.containsKey("data")) {

                    response.put("error", "no data");
                    return response;
                }

                try {
                    // On success the response from sign replaces the default object, so it holds
                    // only the two signature fields.
                    response = sign(parsedInput.get("data").toString());
                }
                catch (Exception e) {
                    TimedLog.println(e);
                    e.printStackTrace();
                    // If sign throws, response still points at the original empty object, so the
                    // error goes into that object.
                    response.put("error", e.getMessage());
                }

            break;
        }

        return response;
    }

    /**
     * Chains each receipt to the one before: the signature is the encrypted SHA-256 over the
     * previous signature and the receipt's text. The last signature is kept in a file, so the
     * chain goes on after a restart.
     */
    private static synchronized JSONObject sign(String data) throws Exception {

        JSONObject response = new JSONObject();

        Path path = Paths.get(Server.filePath + "france_last_signature");
        // With no file yet, the chain starts from an empty previous signature, so the first hash
        // covers the data alone.
        String previousSignature = Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim() : "";

        // The previous signature and the data are joined with no separator before hashing.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((previousSignature + data).getBytes(StandardCharsets.UTF_8));

        // The shared cipher is set up again on each call; synchronized keeps calls to this method
        // from interleaving on the cipher and the file.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        String signature = Server.encodeBase64ToString(cipher.doFinal(hash));

        // The file is overwritten only after encryption succeeds, so a failed sign leaves the last
        // link of the chain as it was.
        Files.write(path, signature.getBytes(StandardCharsets.UTF_8));

        response.put("signature", signature);
        response.put("previousSignature", previousSignature);

        return response;
    }
}
