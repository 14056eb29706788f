package org.valrotor.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * State shared by the fiscalization controllers: this server's id, the AES cipher with its secret
 * key, and the backend address that exports are uploaded to.
 */
public class FiscalizationController {

    protected static String serverId = null;
    protected static Cipher cipher = null;
    protected static SecretKey secretKey = null;
    private static String backendUrl = null;

    public static void initGUID() throws Exception {
        // The id is made once and kept in a file, so it stays the same across restarts.
        Path path = Paths.get(Server.filePath + "server_guid");

        if (!Files.exists(path)) {
            Files.write(path, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }

        serverId = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
    }

    public static String getServerId() {
        return serverId;
    }

    public static void initCipher() throws Exception {
        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    public static SecretKey stringToSymmetricKey(String text) throws Exception {
        // SHA-256 turns any text into the 32 bytes of an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));

        return new SecretKeySpec(hash, "AES");
    }

    public static void setSecretKey(SecretKey key) {
        secretKey = key;
    }

    public static void setBackendUrl(String url) {
        backendUrl = url;
    }

    public static String getBackendUrl() {
        return backendUrl;
    }
}
