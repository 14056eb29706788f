package org.valrotor.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds SSL contexts from keystore bytes and decodes the keystore password.
 */
public class PipelineContext {
    private static final byte[] wildcardGnLocal;
    private static final byte[] wildcardGnSelf;

    public static SSLContext getSSLContext(String pName){
        try {
            String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
            if (algorithm == null) {
                algorithm = "";
            }

            // XOR-encoded keystore password, decoded by strreplace
            String password = "<ENCODED_KEYSTORE_PASSWORD>";

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            ByteBuffer buffer = ByteBuffer.wrap(new byte[wildcardGnLocal.length + PipelineContextAdditional.wildcardGnLocal.length]);
            buffer.put(wildcardGnLocal);
            buffer.put(PipelineContextAdditional.wildcardGnLocal);
            byte[] selectedFile = buffer.array();
            if (pName.equals("GnSelf")) {
                ByteBuffer buffer2 = ByteBuffer.wrap(new byte[wildcardGnSelf.length + PipelineContextAdditional.wildcardGnSelf.length]);
                buffer2.put(wildcardGnSelf);
                buffer2.put(PipelineContextAdditional.wildcardGnSelf);
                selectedFile = buffer2.array();
            }
            InputStream inputStream = new ByteArrayInputStream(selectedFile);
            keyStore.load(inputStream, strreplace(password).toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(keyStore, strreplace(password).toCharArray());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String strreplace(String data) {
        // XOR key for the keystore password
        String key = "<PASSWORD_KEY>";
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < data.length(); i++)
            output.append((char) (data.charAt(i) ^ key.charAt(i % key.length())));
        return output.toString();
    }
}
