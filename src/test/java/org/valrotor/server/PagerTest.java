/*
 * Tests Pager requests over a serial port. A linked pseudo-terminal pair is started; the server
 * writes pager calls to one end, and a stub on the other end logs each number it receives. A busy
 * port and a port that does not exist must both fail.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.fazecast.jSerialComm.SerialPort;

class PagerTest {

	static Object call(String port, String number) {
		return TestServer.request("{\"Pager\": {\"port\": \"" + port + "\", \"number\": \"" + number + "\"}}").get("success");
	}

	@Test
	void pagerCallsReachTheStandIn() throws Exception {
		// a pseudo-terminal pair: the server writes to /dev/ttyUSB24, the stand-in reads the other end
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB24",
				"pty,raw,echo=0,link=target/pager-other").inheritIO().start();
		try {
			// Waits up to 10 seconds (100 tries of 100 ms) for the link of the other end to appear
			// before the stub opens it.
			for (int i = 0; i < 100 && !Files.exists(Path.of("target/pager-other")); i++) {
				Thread.sleep(100);
			}
			try (TestServer.Stub pager = new TestServer.Stub("Pager", "target/pager-other")) {
				assertEquals(true, call("/dev/ttyUSB24", "42"));
				assertEquals(true, call("/dev/ttyUSB24", "1234"));
				pager.waitFor("called 42", 10000);
				pager.waitFor("called 1234", 10000);

				// a port that is busy cannot be opened
				SerialPort busy = SerialPort.getCommPort("/dev/ttyUSB24");
				// Opening the port here first makes it busy, so the server's own open fails.
				busy.openPort();
				try {
					assertEquals(false, call("/dev/ttyUSB24", "7"));
				} finally {
					busy.closePort();
				}
			}
			// A device that does not exist also fails, checked after the stub is closed.
			assertEquals(false, call("/dev/ttyNOPE", "5"));
		} finally {
			// The pair process is ended even when an assertion fails.
			socat.destroy();
			socat.waitFor();
		}
	}
}
