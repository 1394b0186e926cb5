/*
 * Runs HttpSubmitter against an HttpServer on loopback, bound to port 0 so the system picks a free
 * port, with a new server for each test. The handler records each request's Content-Type and body
 * in arrival order, so index i is the i-th request of the test. It answers 500 on /fail and 200 on
 * every other path. The tests cover form posts, zipping files and a user message either as a raw
 * zip body or as a multipart upload, and argument and server errors.
 */
package com.norvabex.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28 against a server on this machine. */
class HttpSubmitterTest {
	@TempDir
	Path dir;

	private HttpServer server;
	/**
	 * The handler appends before it sends its response, so the lists are filled by the time the
	 * submitting call gets its answer.
	 */
	private final List<String> contentTypes = new ArrayList<String>();
	private final List<byte[]> bodies = new ArrayList<byte[]>();

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			bodies.add(exchange.getRequestBody().readAllBytes());
			final byte[] answer = "thanks".getBytes(StandardCharsets.UTF_8);
			// The response length is fixed to the bytes of "thanks" before they are written.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private URL url(String path) throws IOException {
		// The real port is read back from the server because it was bound to port 0.
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/** The entries of the zip with their text. */
	private static Map<String, String> unzip(byte[] zip) throws IOException {
		// The map is sorted by entry name, and each entry's contents are read whole as UTF-8 text.
		final Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	void postAndSubmit() throws IOException {
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user", "joe");
		form.put("note", "a & b");
		HttpSubmitter.postRequest(url("/register"), form);
		assertTrue(contentTypes.get(0).startsWith("application/x-www-form-urlencoded"));
		// Form encoding turns spaces into "+" and "&" into "%26"; the LinkedHashMap keeps user
		// before note.
		assertEquals("user=joe&note=a+%26+b", new String(bodies.get(0), StandardCharsets.UTF_8));

		final Path logs = Files.createDirectories(dir.resolve("logs/sub"));
		Files.write(dir.resolve("logs/dw.log"), "log text".getBytes(StandardCharsets.UTF_8));
		// The lock file is expected to be left out of the zip.
		Files.write(dir.resolve("logs/dw.log.lck"), new byte[0]);
		Files.write(logs.resolve("inner.txt"), "inner".getBytes(StandardCharsets.UTF_8));
		final Set<File> files = Set.of(dir.resolve("logs").toFile());
		HttpSubmitter.submitFiles(files, url("/report"), "it broke", null, false);
		assertEquals("application/zip", contentTypes.get(1));
		// The folder's contents sit at the zip's root, so the entries are "dw.log" and
		// "sub/inner.txt", not paths under "logs/".
		final Map<String, String> plain = unzip(bodies.get(1));
		assertEquals("log text", plain.get("dw.log"));
		assertEquals("inner", plain.get("sub/inner.txt"));
		assertFalse(plain.containsKey("dw.log.lck"));
		// The message becomes one entry whose name starts with UserMessage_.
		assertEquals(1, plain.keySet().stream().filter(name -> name.startsWith("UserMessage_")).count());
		assertTrue(plain.containsValue("it broke"));

		// With the last flag true, the zip goes as a multipart upload; with a null message, only
		// the two files are zipped.
		HttpSubmitter.submitFiles(files, url("/report"), null, null, true);
		final String type = contentTypes.get(2);
		assertTrue(type.startsWith("multipart/form-data; boundary="), type);
		// ISO-8859-1 maps every byte to one character and back, so the binary zip survives being
		// sliced as a String.
		final String body = new String(bodies.get(2), StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("filename=\"DWReport_"), body);
		// The zip starts after the first blank line, which ends the part headers.
		final int start = body.indexOf("\r\n\r\n") + 4;
		// The zip ends before the CRLF and "--" of the closing boundary, whose value is taken
		// after '=' in the Content-Type.
		final int end = body.lastIndexOf("\r\n--" + type.substring(type.indexOf('=') + 1));
		final Map<String, String> multipart = unzip(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(Set.of("dw.log", "sub/inner.txt"), multipart.keySet());
	}

	@Test
	void metaFilesAndErrors() throws IOException {
		HttpSubmitter.submitDWMetaFiles(url("/meta"), "from the host", null, false);
		// The meta-file zip must carry the message text as one of its entries.
		assertTrue(unzip(bodies.get(0)).containsValue("from the host"));

		final IOException failed = assertThrows(IOException.class, () -> HttpSubmitter.postRequest(url("/fail"), Map.of("a", "1")));
		// A 500 reply becomes an IOException whose message has the code and reason phrase.
		assertEquals("Server return error: 500 Internal Server Error", failed.getMessage());
		// A URL that is not HTTP is rejected as an argument error.
		assertThrows(IllegalArgumentException.class, () -> HttpSubmitter.postRequest(new URL("ftp://127.0.0.1/"), Map.of()));
		// An empty set of files is an argument error, while a null set throws
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> HttpSubmitter.submitFiles(Set.of(), url("/x"), null, null, false));
		assertThrows(NullPointerException.class, () -> HttpSubmitter.submitFiles(null, url("/x"), null, null, false));
	}
}
