/*
 * Exercises ZipUtil's zip, list, read, extract and copy calls on trees built with TestFiles,
 * checking each outcome as a whole map of entry or file names to text. Entries from zipFiles keep
 * the full paths given, while zipFilesRelative and the stream helpers name them from a base.
 * Extraction tests cover flat output, a cut root, full structure and entries that would land
 * outside the destination. One test turns ZipUtil's static append mode on and restores it in
 * finally so later tests see it off.
 */
package lanrenor;

import static lanrenor.TestFiles.bytes;
import static lanrenor.TestFiles.contents;
import static lanrenor.TestFiles.map;
import static lanrenor.TestFiles.printed;
import static lanrenor.TestFiles.readAll;
import static lanrenor.TestFiles.tree;
import static lanrenor.TestFiles.vector;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The zip, list, extract and copy jobs of ZipUtil, on files made in a temporary folder.
 */
public class ZipUtilTest {

	@Rule
	public TestFiles tmp = new TestFiles();

	@Test
	public void zipFilesStoresFilesAndFoldersUnderTheirPaths() throws IOException {
		File a = tmp.write("a.txt", "alpha");
		tmp.write("d/b.txt", "beta");
		File dir = new File(tmp.getRoot(), "d");
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipUtil.zipFiles(zip.getPath(), vector(a.getPath(), dir.getPath()));
		// The file keeps the path given as its name, and the folder's files are added one level
		// down under the folder's path.
		assertEquals(map(a.getPath(), "alpha", dir.getPath() + "/b.txt", "beta"), contents(zip));
		// A missing folder ends the list, and the zip is closed with what came before it.
		ZipUtil.zipFiles(zip.getPath(), vector(a.getPath(), dir.getPath() + "/missing", dir.getPath()));
		assertEquals(map(a.getPath(), "alpha"), contents(zip));
	}

	@Test
	public void zipFilesRecursesOnlyWithDashRFiltersBySuffixAndNeverAddsItself() throws IOException {
		tmp.write("d/a.txt", "alpha");
		tmp.write("d/b.log", "beta");
		tmp.write("d/sub/c.txt", "gamma");
		String dir = new File(tmp.getRoot(), "d").getPath();
		File zip = new File(dir, "out.zip");
		// A missing "-r" folder leaves recursion off for the next call.
		ZipUtil.zipFiles(new File(tmp.getRoot(), "none.zip").getPath(), vector("-r" + dir + "/missing"));
		// Without recursion sub/c.txt is left out, and out.zip, though it sits inside d, is not
		// taken as an entry of itself.
		ZipUtil.zipFiles(zip.getPath(), vector(dir));
		assertEquals(map(dir + "/a.txt", "alpha", dir + "/b.log", "beta"), contents(zip));
		// With "-r" and a "*.txt" suffix, sub/c.txt is reached and b.log is filtered out.
		ZipUtil.zipFiles(zip.getPath(), vector("-r" + dir + "/*.txt"));
		assertEquals(map(dir + "/a.txt", "alpha", dir + "/sub/c.txt", "gamma"), contents(zip));
	}

	@Test
	public void appendModeWritesAfterTheExistingZip() throws IOException {
		File a = tmp.write("a.txt", "alpha");
		File b = tmp.write("b.txt", "beta");
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipUtil.zipFiles(zip.getPath(), vector(a.getPath()));
		byte[] first = Files.readAllBytes(zip.toPath());
		// Append mode is static state seen by every later call, hence the reset in finally.
		ZipUtil.setAppendMode(true);
		try {
			assertTrue(ZipUtil.isAppendMode());
			ZipUtil.zipFiles(zip.getPath(), vector(b.getPath()));
		} finally {
			ZipUtil.setAppendMode(false);
		}
		byte[] both = Files.readAllBytes(zip.toPath());
		// The first archive's bytes stay untouched as a prefix of the file.
		assertArrayEquals(first, Arrays.copyOf(both, first.length));
		// A zip reader looks for the central directory at the end of the file, so only the second
		// archive's entry is seen.
		assertEquals(map(b.getPath(), "beta"), contents(zip));
	}

	@Test
	public void zipFilesRelativeNamesEntriesFromTheBase() throws IOException {
		tmp.write("base/a.txt", "alpha");
		tmp.write("base/sub/b.txt", "beta");
		File zip = new File(tmp.getRoot(), "out.zip");
		// Names start from the base folder, giving a.txt and sub/b.txt; "missing" adds nothing.
		ZipUtil.zipFilesRelative(zip.getPath(), new File(tmp.getRoot(), "base").getPath(), vector("a.txt", "sub", "missing"));
		assertEquals(map("a.txt", "alpha", "sub/b.txt", "beta"), contents(zip));
	}

	@Test
	public void addsFilesFoldersAndRawEntriesToAnOpenStream() throws IOException {
		tmp.write("base/a.txt", "alpha");
		tmp.write("base/sub/b.txt", "beta");
		String base = new File(tmp.getRoot(), "base").getPath();
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// Each helper writes into the same open stream, which the test closes once all three have
		// run.
		ZipUtil.addFilesToZip(zip.getPath(), zos, base, vector("a.txt"));
		ZipUtil.addDirectoryToZip(zip.getCanonicalPath(), zos, base, "sub", "");
		// A raw entry takes its bytes directly, with no source file.
		ZipUtil.writeEntry("raw.txt", zos, bytes("gamma"));
		zos.close();
		assertEquals(map("a.txt", "alpha", "sub/b.txt", "beta", "raw.txt", "gamma"), contents(zip));
	}

	@Test
	public void listsEntries() throws IOException {
		final File zip = tmp.zip("d/a.txt", "alpha", "d/b.txt", "beta");
		// Names come back in the order the entries were written.
		assertEquals(Arrays.asList("d/a.txt", "d/b.txt"), ZipUtil.listEntryNames(zip.getPath()));
		String printed = printed(new TestFiles.IORun() {
			public void run() throws IOException {
				ZipUtil.listEntries(zip.getPath());
			}
		});
		// "5 Bytes" is the size of "alpha", and the output begins with the first entry's line.
		assertTrue(printed, printed.startsWith("File: d/a.txt") && printed.contains("5 Bytes") && printed.contains("File: d/b.txt"));
	}

	@Test
	public void readsOneEntrysSizeBytesAndText() throws IOException {
		final File zip = tmp.zip("d/a.txt", "alpha", "d/sub/b.txt", "beta", "c.txt", "gamma", "old/e.txt", "e");
		// A bare name matches d/a.txt by its last part; "d/" sums every entry below d, subfolders
		// included, 5 + 4 = 9; an absent folder gives -1.
		assertEquals(5, ZipUtil.entrySize(zip.getPath(), "a.txt"));
		assertEquals(9, ZipUtil.entrySize(zip.getPath(), "d/"));
		assertEquals(-1, ZipUtil.entrySize(zip.getPath(), "x/"));
		// b.txt is found below d/sub/ by its bare name.
		assertArrayEquals(bytes("beta"), readAll(ZipUtil.openEntryStream(zip.getPath(), "b.txt")));
		// The entry's text is printed as it is, with no line end added.
		assertEquals("gamma", printed(new TestFiles.IORun() {
			public void run() throws IOException {
				ZipUtil.printEntryContents(zip.getPath(), "c.txt");
			}
		}));
	}

	@Test
	public void extractsEntriesFlat() throws IOException {
		File zip = tmp.zip("d/a.txt", "alpha", "d/sub/b.txt", "beta");
		File all = new File(tmp.getRoot(), "all");
		// Longer than "alpha", so a partial overwrite would show.
		tmp.write("all/a.txt", "0123456789abcdef");
		ZipUtil.extractAllTo(zip.getPath(), all.getPath());
		// Folders are dropped, so each file lands directly in all.
		assertEquals(map("a.txt", "alpha", "b.txt", "beta"), tree(all));
		File some = new File(tmp.getRoot(), "some");
		// Named by its full entry path, yet extracted flat.
		ZipUtil.extractFiles(zip.getPath(), vector("d/sub/b.txt"), some.getPath());
		assertEquals(map("b.txt", "beta"), tree(some));
		File named = new File(tmp.getRoot(), "named");
		ZipUtil.extractNamedEntry(zip.getPath(), named.getPath(), "a.txt");
		assertEquals(map("a.txt", "alpha"), tree(named));
	}

	@Test
	public void extractsBelowTheCutRootAndTheLastEntryToItsOwnFolder() throws IOException {
		File zip = tmp.zip("base/a.txt", "alpha", "base/sub/b.txt", "beta", "base/last.txt", "omega");
		File all = new File(tmp.getRoot(), "all");
		// "base" is cut from each name while deeper folders such as sub stay.
		ZipUtil.extractAllWithRoot(zip.getPath(), all.getPath(), "base");
		assertEquals(map("a.txt", "alpha", "sub/b.txt", "beta", "last.txt", "omega"), tree(all));
		File tree = new File(tmp.getRoot(), "tree");
		File special = new File(tmp.getRoot(), "special");
		// The last entry, last.txt, goes to special, and the rest go below tree with "base/" cut.
		ZipUtil.extractTree(zip.getPath(), tree.getPath(), "base/", special.getPath());
		assertEquals(map("a.txt", "alpha", "sub/b.txt", "beta"), tree(tree));
		assertEquals(map("last.txt", "omega"), tree(special));
		// An empty destination is the working folder.
		File here = new File(tmp.getRoot().getName());
		try {
			// With "base" cut, the entry lands in the folder here below the working folder, which
			// finally deletes.
			ZipUtil.extractAllWithRoot(tmp.zip("base/" + here.getName() + "/a.txt", "alpha").getPath(), "", "base");
			assertEquals(map("a.txt", "alpha"), tree(here));
		} finally {
			SmartFile.deleteRecursively(here);
		}
	}

	@Test
	public void unzipStreamKeepsStructure() throws IOException {
		File zip = tmp.zip("d/a.txt", "alpha", "d/sub/b.txt", "beta");
		File dest = new File(tmp.getRoot(), "dest");
		// Each entry keeps its full path, d included, below dest.
		ZipUtil.unzipStream(Files.newInputStream(zip.toPath()), dest.getPath());
		assertEquals(map("d/a.txt", "alpha", "d/sub/b.txt", "beta"), tree(dest));
	}

	@Test
	public void entriesClimbingOutOfTheDestinationAreRefused() throws IOException {
		File dest = tmp.newFolder("dest");
		try {
			// dest is a child of the root, so "../evil.txt" would land in the root.
			ZipUtil.unzipStream(Files.newInputStream(tmp.zip("../evil.txt", "x").toPath()), dest.getPath());
			fail("unzipStream wrote outside its destination");
		} catch (IOException expected) {
		}
		try {
			// Flat extraction keeps the last "/" segment, in which "\\" is a separator too.
			ZipUtil.extractAllTo(tmp.zip("..\\evil.txt", "x").getPath(), dest.getPath());
			fail("extractAllTo wrote outside its destination");
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		// Nothing was written inside dest either.
		assertEquals(0, dest.list().length);
	}

	@Test
	public void copiesFilesAndFolders() throws IOException {
		File a = tmp.write("src/a.txt", "alpha");
		tmp.write("src/sub/b.txt", "beta");
		String src = new File(tmp.getRoot(), "src").getPath();
		File files = new File(tmp.getRoot(), "files");
		// copyFiles flattens: the file and the files of the "-r" folder land directly in files.
		ZipUtil.copyFiles(files.getPath(), vector(a.getPath(), "-r" + src + "/sub"));
		assertEquals(map("a.txt", "alpha", "b.txt", "beta"), tree(files));
		File dir = new File(tmp.getRoot(), "dir");
		// The folder sub is made again under dir with its files.
		ZipUtil.copyDirectory(dir.getPath(), src, "sub", "");
		assertEquals(map("sub/b.txt", "beta"), tree(dir));
		File kept = new File(tmp.getRoot(), "kept");
		ZipUtil.copyDirectoryPreserveStructure(kept.getPath(), tmp.getRoot().getPath(), "src", ".txt");
		// Only src/a.txt is expected, so sub/b.txt is not copied even though it ends in .txt.
		assertEquals(map("src/a.txt", "alpha"), tree(kept));
		try {
			// The destination lies below a regular file, so it cannot be made and an IOException
			// is expected.
			ZipUtil.copyFiles(new File(a, "below").getPath(), vector(src + "/sub"));
			fail("a folder's files that could not be copied were not reported");
		} catch (IOException expected) {
		}
	}
}
