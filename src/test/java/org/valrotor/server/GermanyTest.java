/*
 * Tests Germany fiscalization requests against TSE and office stubs. The cases are the certificate
 * output with its public key, a transaction pair followed by an export that is written to a file
 * and uploaded, and the server id with the error answers. germany wraps the given fields in a
 * Germany request with a fixed provider. tse builds a "request" command whose data names a
 * function, and adds transaction fields only for functions ending in "Transaction".
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class GermanyTest {

	static JSONObject germany(String fields) {
		return TestServer.request("{\"Fiscalization\": {\"type\": \"Germany\", \"provider\": \"epson\", " + fields + "}}");
	}

	static JSONObject tse(int port, String function, String more) {
		return germany("\"command\": \"request\", \"ip\": \"127.0.0.1\", \"port\": " + port + more
				+ ", \"data\": {\"storage\": {\"type\": \"TSE\", \"vendor\": \"TSE1\"}, \"function\": \"" + function + "\", \"input\": {\"clientId\": \"POS1\""
				+ (function.endsWith("Transaction") ? ", \"transactionNumber\": 1, \"processType\": \"Kassenbeleg-V1\", \"processData\": \"Beleg^5.00\"" : "") + "}}");
	}

	@Test
	void certificateWithPublicKey() throws Exception {
		try (TestServer.Stub stub = new TestServer.Stub("Tse", "26100")) {
			JSONObject output = (JSONObject) tse(26100, "GetLogMessageCertificate", "").get("output");
			// The certificate field decodes to PEM text.
			String certificate = new String(Base64.getDecoder().decode((String) output.get("certificate")));
			assertTrue(certificate.startsWith("-----BEGIN CERTIFICATE-----MII"));
			// logMessageCertificate decodes to bytes that the X.509 factory parses; the publicKey
			// field must equal the encoded form of that certificate's key.
			ECPublicKey key = (ECPublicKey) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
					Base64.getDecoder().decode((String) output.get("logMessageCertificate")))).getPublicKey();
			assertArrayEquals(key.getEncoded(), Base64.getDecoder().decode((String) output.get("publicKey")));
		}
	}

	@Test
	void exportWrittenThenUploaded() throws Exception {
		try (TestServer.Stub stub = new TestServer.Stub("Tse", "26101");
				TestServer.Stub office = new TestServer.Stub("Office", "26102", "1.0", "none")) {
			// On a fresh stub the signature counter is 1 after the start and 2 after the finish.
			assertEquals(1L, ((JSONObject) tse(26101, "StartTransaction", "").get("output")).get("signatureCounter"));
			assertEquals(2L, ((JSONObject) tse(26101, "FinishTransaction", "").get("output")).get("signatureCounter"));

			// GetExportData needs a tseId and answers with a file name relative to
			// Server.filePath.
			String name = (String) ((JSONObject) tse(26101, "GetExportData", ", \"tseId\": \"T1\"").get("output")).get("exportData");
			// The file is read only after the stub logs a request for bytes from offset 512 on.
			stub.waitFor("bytes 512-", 1000);
			File file = new File(Server.filePath + name);
			// The export holds a FinishTransaction line with the values 1 and 2 from the calls
			// above.
			assertTrue(Files.readString(file.toPath()).contains("FinishTransaction;1;2;"));
			// Two older exports are created, one for the same tseId and one for another, to check
			// which files the upload removes.
			File old = new File(Server.filePath + "epson_export_T1_1000.tar"), other = new File(Server.filePath + "epson_export_T2_1000.tar");
			Files.writeString(old.toPath(), "old");
			Files.writeString(other.toPath(), "other");
			long size = file.length();

			String upload = "\"command\": \"uploadExport\", \"companyIntegrationId\": \"5\", \"tseId\": \"T1\", \"file\": \"" + name
					+ "\", \"backendUrl\": \"http://127.0.0.1:26102\", \"token\": ";
			// An empty token makes the upload fail.
			assertEquals("upload failed", germany(upload + "\"\"").get("error"));
			// A file one level above the export folder, named through "../", is refused; the test
			// deletes it afterwards.
			File outside = new File(Server.filePath + "../epson_export_T1_1.tar");
			Files.writeString(outside.toPath(), "outside");
			assertEquals("file outside the export folder", germany(upload.replace(name, "../" + outside.getName()) + "\"secret\"").get("error"));
			assertTrue(outside.delete());
			JSONObject result = (JSONObject) germany(upload + "\"secret\"").get("result");
			// The reported size must equal the file length read before the upload.
			assertEquals(size, result.get("size"));
			// After a successful upload, both the new export and the older T1 file are gone; the
			// T2 file stays until the test deletes it.
			assertFalse(file.exists() || old.exists());
			assertTrue(other.delete());
		}
	}

	@Test
	void serverIdAndErrors() throws Exception {
		// getInfo must answer the id stored in the server_guid file.
		assertEquals(Files.readString(new File(Server.filePath + "server_guid").toPath()).trim(), germany("\"command\": \"getInfo\"").get("serverId"));
		assertEquals("no provider", TestServer.request("{\"Fiscalization\": {\"type\": \"Germany\", \"command\": \"getInfo\"}}").get("error"));
		assertEquals("no command", germany("\"ip\": \"127.0.0.1\"").get("error"));
		assertEquals("no ip or port", germany("\"command\": \"request\", \"port\": 26103, \"data\": {}").get("error"));
		assertEquals("no tseId given", tse(26103, "GetExportData", "").get("error"));
		// With the "corrupt" mode the stub's answer fails to decompress, and the decompressor's
		// "invalid block type" message comes through in the error.
		try (TestServer.Stub stub = new TestServer.Stub("Tse", "26104", "corrupt")) {
			assertTrue(((String) tse(26104, "GetLogMessageCertificate", "").get("error")).contains("invalid block type"));
		}
		// uploadExport with only a tseId gives "parameter missing".
		assertEquals("parameter missing", germany("\"command\": \"uploadExport\", \"tseId\": \"T1\"").get("error"));
	}
}
