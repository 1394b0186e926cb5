/*
 * Checks several format helpers. It edits .ini name/value lines by section and reads them back. It
 * parses and formats URL query strings, writes and reads URI info keys as JSON, and reads schemes,
 * default ports and archive names from VFS URIs. It also checks content type flags. The ini part
 * also needs the Eclipse platform's install and instance locations.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.norvabex.util.Const;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest {
	@TempDir
	Path dir;

	/** J22 */
	@Test
	void iniFiles() throws Exception {
		final File ini = Files.write(dir.resolve("app.ini"), List.of("-startup", "plugins/a.jar", "-vmargs", "-Xmx512m")).toFile();
		// An empty section means the whole file; with an empty separator "-Xmx512m" is replaced in
		// place by "-Xmx1024m".
		IniFileUtil.setNameValuePair(ini, "", "-Xmx", "1024m", "");
		assertEquals("-Xmx1024m", IniFileUtil.getValueForName(ini, "", "-Xmx", false));
		// With a line ending as separator the value is the line after the name, and passing true
		// to getValueForName reads that line.
		IniFileUtil.setNameValuePair(ini, "", "-startup", "plugins/b.jar", Const.LINE_ENDING);
		assertEquals("plugins/b.jar", IniFileUtil.getValueForName(ini, "", "-startup", true));
		// A new name in the empty section goes to the top of the file, as "-Dnew=1".
		IniFileUtil.setNameValuePair(ini, "", "-Dnew=", "1", "");
		assertEquals(List.of("-Dnew=1", "-startup", "plugins/b.jar", "-vmargs", "-Xmx1024m"), Files.readAllLines(ini.toPath()));
		// a section's names stand below its head
		IniFileUtil.setNameValuePair(ini, "-vmargs", "-Dvm=", "2", "");
		assertEquals(List.of("-Dnew=1", "-startup", "plugins/b.jar", "-vmargs", "-Dvm=2", "-Xmx1024m"), Files.readAllLines(ini.toPath()));
		assertEquals("-Xmx1024m", IniFileUtil.getValueForName(ini, "-vmargs", "-Xmx", false));
		// "-startup" stands above the "-vmargs" head, so it is not found there; missing names give
		// "".
		assertEquals("", IniFileUtil.getValueForName(ini, "-vmargs", "-startup", false));
		assertEquals("", IniFileUtil.getValueForName(ini, "", "-missing", false));
		// An empty name throws IllegalArgumentException, and a null section throws
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> IniFileUtil.setNameValuePair(ini, "", "", "v", ""));
		assertThrows(NullPointerException.class, () -> IniFileUtil.getValueForName(ini, null, "n", false));

		// in the host, the product's <module>.ini is copied from the install area to the instance area
		final File installed = new File(Platform.getInstallLocation().getURL().getPath(), "Test.ini");
		installed.getParentFile().mkdirs();
		Files.write(installed.toPath(), List.of("-Xmx256m"));
		// The Test.ini written to the install area is expected back as a file in the instance area
		// with the same lines.
		final File writable = IniFileUtil.getWritableAppIniFile(false);
		assertEquals(new File(Platform.getInstanceLocation().getURL().getPath(), "Test.ini"), writable);
		assertEquals(List.of("-Xmx256m"), Files.readAllLines(writable.toPath()));
		assertNull(IniFileUtil.getWritableAppIniFile(true)); // no test.ini
		final File copy = dir.resolve("copy.ini").toFile();
		IniFileUtil.copyFile(writable, copy);
		assertEquals(List.of("-Xmx256m"), Files.readAllLines(copy.toPath()));
	}

	/** J23 */
	@Test
	void queryStrings() throws Exception {
		// The query gives four pairs: a=1, b="x y" (decoded), a=2 and flag with no value.
		final URI uri = new URI("http://host/p?a=1&b=x%20y&a=2&flag");
		final List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
		assertEquals(4, pairs.size());
		// Lookup in the pair list ignores case, so "B" finds b; flag's value is null.
		assertEquals("x y", URLEncodedUtils.getValue(pairs, "B"));
		assertNull(URLEncodedUtils.getValue(pairs, "flag"));
		final Map<String, String[]> map = URLEncodedUtils.parseToMap(uri, null);
		// The map keeps repeated names together in order, and getValue returns the first, "1";
		// lookup there is case sensitive.
		assertArrayEquals(new String[] { "1", "2" }, map.get("a"));
		assertEquals("1", URLEncodedUtils.getValue(map, "a"));
		assertNull(URLEncodedUtils.getValue(map, "A"));
		// A space is formatted as '+', and a null value as "name=".
		assertEquals("a=1&b=x+y&flag=", URLEncodedUtils.format(List.of(pairs.get(0), pairs.get(1), pairs.get(3)), "UTF-8"));
		assertTrue(URLEncodedUtils.parse(new URI("http://host/p"), null).isEmpty());
		// A pair with two '=' signs is rejected.
		assertThrows(IllegalArgumentException.class, () -> URLEncodedUtils.parse(new URI("http://host/?a=1=2"), null));
		assertThrows(NullPointerException.class, () -> URLEncodedUtils.getValue(pairs, null));
	}

	/** J24 */
	@Test
	void uriInfoJson() throws Exception {
		final StringWriter text = new StringWriter();
		final JsonWriter writer = new JsonWriter(text);
		writer.beginObject();
		UriInfoKey.USERNAME.toJsonWriter(writer, "joe");
		UriInfoKey.PASSIVE_MODE.toJsonWriter(writer, true);
		UriInfoKey.EXPLICIT_MODE.toJsonWriter(writer, false);
		writer.endObject();
		writer.close();
		// Keys are written by their short JSON names, and booleans as 1 and 0.
		assertEquals("{\"un\":\"joe\",\"pm\":1,\"em\":0}", text.toString());

		// Replacing 0 with false checks that booleans are read from both numbers and literals.
		final JsonReader reader = new JsonReader(new StringReader(text.toString().replace("\"em\":0", "\"em\":false")));
		reader.beginObject();
		final Object[] expected = { "joe", true, false };
		for (int i = 0; reader.hasNext(); i++)
			assertEquals(expected[i], UriInfoKey.fromJson(reader.nextName()).fromJsonReader(reader));
		reader.endObject();
		assertSame(UriInfoKey.USER_DIR_IS_ROOT, UriInfoKey.fromScript("userDirIsRoot"));
		assertEquals("pwd", UriInfoKey.PASSWORD.toJson());
		assertEquals("password", UriInfoKey.PASSWORD.toScript());
		assertFalse(UriInfoKey.PASSWORD.isSavable());
		assertTrue(UriInfoKey.USERNAME.isSavable());
	}

	/** J25 */
	@Test
	void vfsUrisAndContentTypes() {
		// Schemes are lowercased, an archive URI gives its first scheme, and a plain path gives
		// "".
		assertEquals("sftp", VfsUtil.getScheme("SFTP://host/dir"));
		assertEquals("zip", VfsUtil.getScheme("zip:file:///a.zip!/x"));
		assertEquals("", VfsUtil.getScheme("/local/path"));
		assertEquals(22, VfsUtil.getDefaultPort("sftp", false));
		assertEquals(21, VfsUtil.getDefaultPort("ftps://", false)); // explicit TLS
		assertEquals(990, VfsUtil.getDefaultPort("ftps", true)); // implicit SSL
		assertEquals(443, VfsUtil.getDefaultPort("webdavs", false));
		assertEquals(443, VfsUtil.getDefaultPort("dropbox", false));
		assertEquals(-1, VfsUtil.getDefaultPort("gopher", false));
		final StringBuilder name = new StringBuilder("zip:file:///a.zip!/inner/b.txt");
		// getRootName returns the part before "!" and leaves the inner path in the builder; with
		// no "!" it returns everything and empties the builder.
		assertEquals("zip:file:///a.zip", VfsUtil.getRootName(name));
		assertEquals("/inner/b.txt", name.toString());
		final StringBuilder plain = new StringBuilder("file:///a");
		assertEquals("file:///a", VfsUtil.getRootName(plain));
		assertEquals("", plain.toString());
		// The extension check ignores case and looks only at the last path segment.
		assertTrue(VfsUtil.hasArchiveExtension("/dir/a.TGZ"));
		assertFalse(VfsUtil.hasArchiveExtension("/dir.zip/readme"));
		assertTrue(VfsUtil.hasArchiveScheme("jar:file:///x.jar!/"));
		// An archive scheme counts only when it comes first.
		assertFalse(VfsUtil.hasArchiveScheme("file:zip:x"));
		assertTrue(VfsUtil.hasCompositeScheme("tar:gz://x"));
		assertFalse(VfsUtil.hasCompositeScheme("ftp://x"));
		assertTrue(VfsUtil.hasRemoteScheme("dropbox://folder"));
		assertFalse(VfsUtil.hasRemoteScheme("file:///x"));
		assertTrue(VfsUtil.isVfsUri("/a/b.war"));
		assertFalse(VfsUtil.isVfsUri("/a/b.txt"));
		assertTrue(VfsUtil.isCloudScheme("google"));
		assertFalse(VfsUtil.isCloudScheme("ftp"));
		// An empty scheme is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> VfsUtil.isCloudScheme(""));

		assertEquals("google://", VfsService.GOOGLE.fullScheme());
		assertTrue(VfsService.FTP.cloudSchemes().contains(VfsService.DROPBOX.scheme()));
		assertEquals(9, VfsService.count());

		assertTrue(ContentType.ARCHIVE_ZIP.isArchive() && ContentType.ARCHIVE_ZIP.isStructure() && ContentType.ARCHIVE_ZIP.isVfs());
		assertTrue(ContentType.IMAGE_PNG.isBinary() && ContentType.IMAGE_PNG.isImage());
		// isText gives different answers for PDF depending on its argument.
		assertTrue(ContentType.PDF.isCompoundDoc() && !ContentType.PDF.isText(true) && ContentType.PDF.isText(false));
		assertTrue(ContentType.TEXT_XML.isText(true));
		assertFalse(ContentType.BINARY.isText(false));
		assertTrue(ContentType.PREVIEW.isText(false));
		assertTrue(ContentType.UNKNOWN.isUnknown());
		assertEquals("text/html", ContentType.TEXT_HTML.toString());
		assertEquals("d", ContentType.FOLDER.docTypeKey());
	}
}
