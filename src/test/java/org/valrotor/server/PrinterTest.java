/*
 * Tests print jobs against printer stubs on separate loopback addresses, each answering the paper
 * status differently. It also tests the printer details and host scan requests. The answer's error
 * is the print code: none when printed, 1 for an image under remote processing, 6 near paper end
 * with success still true, 3 paper end with nothing printed, and 2 when no printer is reachable.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** The printing stand-ins bind 127.0.0.17 to .19 and .21, outside the range the scan test looks at. */
class PrinterTest {

	/**
	 * The job data is "Hi\n", which the stubs log as hex 48 69 0a.
	 */
	static final String DATA = Server.encodeBase64ToString("Hi\n".getBytes());

	static JSONObject print(String ip, String extra) {
		return TestServer.request("{\"Printer\": {\"ip\": \"" + ip + "\", \"data\": \"" + DATA + "\"" + extra + "}}");
	}

	@Test
	void printJobsAndErrors() throws Exception {
		// An 8×1 image; only the first pixel is set white, and the others stay 0, which is black
		// in TYPE_INT_RGB.
		BufferedImage image = new BufferedImage(8, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFFFFFF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String withImage = ", \"image\": \"" + Server.encodeBase64ToString(png.toByteArray()) + "\"";
		// The static flag is saved here and restored in finally, because this test changes it.
		Boolean remote = PrinterController.remoteImageProccessing;
		try (TestServer.Stub ok = new TestServer.Stub("Printer", "ok", "127.0.0.17");
				TestServer.Stub nearEnd = new TestServer.Stub("Printer", "nearend", "127.0.0.18");
				TestServer.Stub paperEnd = new TestServer.Stub("Printer", "paperend", "127.0.0.19")) {
			JSONObject answer = print("127.0.0.17", "");
			assertEquals(true, answer.get("success"));
			assertNull(answer.get("error"));
			ok.waitFor("hex: 48 69 0a", 10000);

			PrinterController.remoteImageProccessing = true;
			assertEquals(1L, print("127.0.0.17", withImage).get("error"));
			PrinterController.remoteImageProccessing = false;
			// Traced: width 8 gives (8 + 7) / 8 = 1 byte per row. getRGB reports full alpha for an
			// RGB image, so no pixel is transparent. Each black pixel x sets 0x80 >> x, so pixels
			// 1 to 7 give 0x7f.
			assertNull(print("127.0.0.17", withImage).get("error"));
			// GS v 0, 1 byte a row, 1 row, first pixel white, the rest black; then the data
			ok.waitFor("hex: 1d 76 30 00 01 00 01 00 7f 48 69 0a", 10000);

			answer = print("127.0.0.18", "");
			assertEquals(6L, answer.get("error"));
			// Near end is only a warning: the job printed, so success stays true next to error 6.
			assertEquals(true, answer.get("success"));
			nearEnd.waitFor("hex: 48 69 0a", 10000);

			answer = print("127.0.0.19", "");
			assertEquals(3L, answer.get("error"));
			assertEquals(false, answer.get("success"));
			paperEnd.waitFor("nothing printed", 10000);
			// The stub's log must show no printed job, because print returns before sending the
			// data.
			assertFalse(paperEnd.lines.stream().anyMatch(line -> line.contains("printed job")));

			assertEquals(2L, print("127.0.0.20", "").get("error"));
		} finally {
			PrinterController.remoteImageProccessing = remote;
		}
	}

	@Test
	void printerDetailsAndHostScan() throws Exception {
		try (TestServer.Stub printer = new TestServer.Stub("Printer", "ok", "127.0.0.1")) {
			JSONObject details = (JSONObject) TestServer.request("{\"PnP\": {\"command\": \"printer_details\", \"ip\": \"127.0.0.1\"}}").get("details");
			assertEquals("1.01", details.get("firmware_version"));
			assertEquals("STAND-IN", details.get("maker_name"));
			assertEquals("TM-STANDIN", details.get("model_name"));
			assertEquals("SN0001", details.get("serial_number"));

			assertEquals(List.of("127.0.0.1"), new HostScanner().scanNetwork("127.0.0.0/28"));
		}
		// A printer that does not answer: a timeout, and the connection is closed
		try (TestServer.Stub silent = new TestServer.Stub("Printer", "silent", "127.0.0.21")) {
			// The silent stub never answers, so the details report "timeout"; the stub still logs
			// the query bytes it received.
			JSONObject details = (JSONObject) TestServer.request("{\"PnP\": {\"command\": \"printer_details\", \"ip\": \"127.0.0.21\"}}").get("details");
			assertEquals("timeout", details.get("error"));
			silent.waitFor("hex: 1d 49 41", 3000);
		}
		// The broadcast address fails at once with "Network is unreachable", sending nothing:
		// the error comes through, and the details' thread pool still ends
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertThrows(SocketException.class, () -> new ESCPOS().getDeviceDetails(List.of("255.255.255.255")));
		// A short pause gives the pool's threads time to end before the check.
		Thread.sleep(500);
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
	}
}
