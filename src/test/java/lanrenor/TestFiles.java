/*
 * Extends JUnit's TemporaryFolder, so a test holding it as a @Rule gets a fresh root before each
 * test and loses it afterwards. The write and zip helpers build inputs below that root; contents,
 * tree and printed read results back as sorted maps or text, so a test can compare a whole outcome
 * with one assertEquals against map(...).
 */
package lanrenor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.rules.TemporaryFolder;

/**
 * Temporary folder for the tests, with helpers that make files and zips in it and read back
 * zips, folders and what is printed.
 */
public class TestFiles extends TemporaryFolder {

	/**
	 * Lets printed run a body that throws IOException, which Runnable does not allow.
	 */
	interface IORun {
		void run() throws IOException;
	}

	File write(String path, String text) throws IOException {
		File f = new File(getRoot(), path);
		// Parent folders are made first so nested paths such as d/sub/c.txt work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes(text));
		return f;
	}

	/** A new zip with the given entry names and texts, in that order. */
	File zip(String... namesAndTexts) throws IOException {
		// A temporary name, so several zips in one test do not overwrite each other.
		File zip = File.createTempFile("test", ".zip", getRoot());
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			// Names are used as given, which lets tests build entries such as "../evil.txt"; an
			// odd argument count throws at i + 1.
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(bytes(namesAndTexts[i + 1]));
		}
		zos.close();
		return zip;
	}

	static String printed(IORun run) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush so each println lands in the buffer; the original stream comes back in finally
		// even if the body throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Every entry of the zip, by name, with its text. */
	static Map<String, String> contents(File zip) throws IOException {
		// Sorted, so it equals a map() built in any order.
		Map<String, String> contents = new TreeMap<String, String>();
		ZipFile zf = new ZipFile(zip);
		try {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry ze = en.nextElement();
				contents.put(ze.getName(), new String(readAll(zf.getInputStream(ze)), StandardCharsets.UTF_8));
			}
		} finally {
			zf.close();
		}
		return contents;
	}

	/** Every file below dir, by its path relative to dir, with its text. */
	static Map<String, String> tree(File dir) throws IOException {
		Map<String, String> tree = new TreeMap<String, String>();
		// walk also yields dir and its subfolders, which the regular-file check skips; the stream
		// is closed in finally to release the folders it opened.
		Stream<Path> paths = Files.walk(dir.toPath());
		try {
			for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
				Path p = it.next();
				if (Files.isRegularFile(p)) {
					tree.put(dir.toPath().relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
				}
			}
		} finally {
			paths.close();
		}
		return tree;
	}

	static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A repeated key keeps its last value.
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Vector<String> vector(String... items) {
		// A Vector because the ZipUtil list calls take one.
		return new Vector<String>(Arrays.asList(items));
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		// Closes the stream it was given, so callers need not.
		in.close();
		return out.toByteArray();
	}
}
