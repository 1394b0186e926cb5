/*
 * Runs a few library calls on data it creates itself: a two-pattern match on file names, then a
 * listing, a byte comparison and a byte order mark lookup over three temporary files, which it
 * deletes before exiting. Each result is only printed, not checked.
 */
import com.norvabex.io.BomDetector;
import com.norvabex.io.BomHeader;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.regex.DualPattern;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Calls a few jobs of the library that need no Eclipse host, on input that it makes. */
public class Example {
	public static void main(String[] args) throws Exception {
		// The two calls differ only in the second name, report.bak against other.bak, so the
		// printed pair contrasts a matching base name with a different one.
		final DualPattern pattern = DualPattern.compile("(\\w+)\\.txt", "($1)\\.bak", 0);
		System.out.println("report.txt / report.bak match: " + pattern.matches("report.txt", "report.bak"));
		System.out.println("report.txt / other.bak match: " + pattern.matches("report.txt", "other.bak"));

		final Path dir = Files.createTempDirectory("norvabex-example");
		// a.txt and b.txt get identical bytes, because U+FEFF encoded as UTF-16LE puts the
		// UTF-16LE mark FF FE first; c.txt is plain UTF-8 with no mark.
		final File a = Files.write(dir.resolve("a.txt"), "\uFEFFsame text".getBytes(StandardCharsets.UTF_16LE)).toFile();
		final File b = Files.write(dir.resolve("b.txt"), "\uFEFFsame text".getBytes(StandardCharsets.UTF_16LE)).toFile();
		final File c = Files.write(dir.resolve("c.txt"), "other text".getBytes(StandardCharsets.UTF_8)).toFile();

		final IFileSystem fs = IO.fileSystem();
		System.out.println("file system: " + fs.getClass().getName());
		for (FileInfo info : fs.listFileInfos(dir.toFile(), 0, null, 0))
			System.out.println("  " + info);
		System.out.println("a.txt equals b.txt: " + fs.compareByteByByte(a, b, null));
		System.out.println("a.txt equals c.txt: " + fs.compareByteByByte(a, c, null));

		final BomHeader bomA = BomDetector.getBomHeader(Files.readAllBytes(a.toPath()));
		final BomHeader bomC = BomDetector.getBomHeader(Files.readAllBytes(c.toPath()));
		System.out.println("BOM of a.txt: " + (bomA == null ? "none" : bomA.uiCharset()));
		System.out.println("BOM of c.txt: " + (bomC == null ? "none" : bomC.uiCharset()));

		// The directory comes after its three files, so it is already empty when its turn comes.
		for (File f : new File[] { a, b, c, dir.toFile() })
			fs.delete(f, false);
		System.exit(0); // the file system's folder watcher thread does not end by itself
	}
}
