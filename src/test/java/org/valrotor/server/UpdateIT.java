package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs copies of the packaged jar, each in a folder of its own, against the office stand-in. */
class UpdateIT {

	static final Path JAR = Path.of("target/gn_server.jar").toAbsolutePath();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	Path dir;

	/** Starts a copy of the jar; the environment keeps the restarted server on the stand-in, without window. */
	Path start(int office, int port) throws Exception {
		Path jar = Files.copy(JAR, dir.resolve("gn_server.jar"));
		String url = "-DofficeUrl=http://127.0.0.1:" + office;
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-DdisableGui", url, "-jar", jar.toString(), String.valueOf(port));
		builder.environment().put("JAVA_TOOL_OPTIONS", url + " -DdisableGui -Duser.home=" + dir);
		builder.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		return jar;
	}

	/** Ends the started server and its restarted successor. */
	@AfterEach
	void stop() {
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir.toString())).forEach(p -> {
			p.destroy();
			p.onExit().join();
		});
	}

	/** Sends the request until the server answers with a body holding the text. */
	static String await(String method, String uri, String text) throws Exception {
		for (int i = 0; i < 120; i++) {
			try {
				String body = HTTP.send(HttpRequest.newBuilder(URI.create(uri)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
						HttpResponse.BodyHandlers.ofString()).body();
				if (body.contains(text)) {
					return body;
				}
			} catch (IOException e) {} // not listening (yet, or again)
			Thread.sleep(500);
		}
		fail("no " + text + " from " + method + " " + uri);
		return null;
	}

	@Test
	void versionCheckAndUpdateByMessage() throws Exception {
		Path offered = Files.copy(JAR, dir.resolve("offered.jar"));
		try (FileSystem zip = FileSystems.newFileSystem(offered)) {
			Path manifest = zip.getPath("META-INF/MANIFEST.MF");
			Files.writeString(manifest, Files.readString(manifest).replaceAll("Implementation-Version: [^\r\n]*", "Implementation-Version: 9.9.9"));
		}
		try (TestServer.Stub office = new TestServer.Stub("Office", "25110", "9.9.9", offered.toString())) {
			Path jar = start(25110, 25120);
			await("GET", "http://127.0.0.1:25120/", Server.lang("update.stableversion") + ": 9.9.9");

			try (TestServer.Client client = new TestServer.Client("ws://127.0.0.1:25120/websocket")) {
				assertEquals(true, client.request("{\"Update\": 1}").get("success"));
			}
			// The restarted server gets the same arguments, so it listens on the same port
			await("GET", "http://127.0.0.1:25120/", "</b> 9.9.9 ");
			assertEquals(-1, Files.mismatch(jar, offered));

			office.waitFor("\"outdated\": false", 60000);
			assertFalse(await("GET", "http://127.0.0.1:25120/", "</b> 9.9.9 ").contains(Server.lang("update.stableversion")));
		}
	}

	@Test
	void updateWithWrongHashKeepsTheJar() throws Exception {
		Path offered = Files.copy(JAR, dir.resolve("offered.jar"));
		try (TestServer.Stub office = new TestServer.Stub("Office", "25111", "9.9.9", offered.toString())) {
			// The stand-in keeps the hash it gave out first; the file then changes
			HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:25111/gn_server.jar.sha256")).build(), HttpResponse.BodyHandlers.ofString());
			Files.writeString(offered, "not the jar");
			Path jar = start(25111, 25130);

			await("POST", "http://127.0.0.1:25130/", "update-status");
			assertTrue(await("POST", "http://127.0.0.1:25130/status", "\"error\":\"").contains("\"updating\":false"));
			assertEquals(-1, Files.mismatch(jar, JAR));
		}
	}
}
