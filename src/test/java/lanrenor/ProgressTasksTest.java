/*
 * Runs ZipUtil's zip and extract calls and the copy tasks with a RecordingWindow, then checks the
 * files written, the zip entries and the last percentage reported. The zip and extract calls get
 * the window directly and are expected to leave 100 as its last percentage. The copy tasks are
 * started and joined by the test, alone or under a ProgressController, and their errors are read
 * from getError() after join(). Files live in the TestFiles folder, apart from one bare-named file
 * in the working folder that a finally block deletes.
 */
package lanrenor;

import static lanrenor.TestFiles.contents;
import static lanrenor.TestFiles.map;
import static lanrenor.TestFiles.tree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import br.gov.serpro.comum.progresso.IMostrarProgresso;
import br.gov.serpro.comum.progresso.ProgressController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The long tasks, run as a caller runs them: under a ProgressController that reports to the
 * caller's window.
 */
public class ProgressTasksTest {

    /**
     * Gives each test a new temporary folder, removed after the test.
     */
    @Rule
    public TestFiles tmp = new TestFiles();

    /**
     * A modal window, as a caller hands in: exibir() waits until the controller closes it, and
     * every percentage reported is kept.
     */
    static class RecordingWindow implements IMostrarProgresso {

        /**
         * Percentages may be added from another thread than the one that reads them, so a
         * copy-on-write list is used.
         */
        final List<Integer> reported = new CopyOnWriteArrayList<Integer>();
        /**
         * Count of one: the first fechar() releases every exibir() waiting on it, and later
         * exibir() calls return at once.
         */
        final CountDownLatch closed = new CountDownLatch(1);

        public void exibir() {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked error, so the test fails instead of going on
                // as if the window had closed.
                throw new IllegalStateException(e);
            }
        }

        public void atualizarProgresso(int percentual) {
            reported.add(percentual);
        }

        public void fechar() {
            closed.countDown();
        }

        /**
         * Throws IndexOutOfBoundsException when nothing was reported, so an assertion on it also
         * fails if the window was never told a percentage.
         */
        int last() {
            return reported.get(reported.size() - 1);
        }
    }

    /** Writes size random bytes to the file and returns them. */
    static byte[] fill(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes and a failing run can
        // be repeated exactly.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }

    @Test
    public void zipsAFoldersFilesAndPassesOverSubfolders() throws IOException {
        tmp.write("data/a.txt", "alpha");
        tmp.write("data/b.txt", "hello world");
        tmp.write("data/sub/c.txt", "gamma");
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        RecordingWindow window = new RecordingWindow();
        // 16 is 5 + 11, the byte lengths of a.txt and b.txt, the kind of total ZipExample sums
        // over a folder's files. The expected entries carry the folder name "data/" and leave out
        // sub/c.txt.
        ZipUtil.zipDirectoryWithProgress(zos, new File(tmp.getRoot(), "data").getPath(), "", window, 0, 16);
        zos.close();
        assertEquals(map("data/a.txt", "alpha", "data/b.txt", "hello world"), contents(zip));
        assertEquals(100, window.last());
    }

    @Test
    public void zipsAMapOfFiles() throws IOException {
        Map<String, String> toZip = new LinkedHashMap<String, String>();
        // Keys are source paths and values the names the files take in the zip; the linked map
        // keeps the order they were put in.
        toZip.put(tmp.write("a.txt", "alpha").getPath(), "x/first.txt");
        toZip.put(tmp.write("b.txt", "hello world").getPath(), "second.txt");
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        RecordingWindow window = new RecordingWindow();
        ZipUtil.zipMapWithProgress(zos, toZip, window, 4, 20);
        zos.close();
        assertEquals(map("x/first.txt", "alpha", "second.txt", "hello world"), contents(zip));
        assertEquals(100, window.last());
    }

    @Test
    public void extractsOneFolderOfAZip() throws IOException {
        File zip = tmp.zip("d/a.txt", "alpha", "d/sub/b.txt", "beta", "top.txt", "hello world");
        File dest = new File(tmp.getRoot(), "dest");
        // Longer than "alpha", so the expected text shows the old file is replaced in full rather
        // than overwritten only at its start.
        tmp.write("dest/a.txt", "0123456789abcdef");
        RecordingWindow window = new RecordingWindow();
        // Only files directly under "d" are expected, with "d/" cut off; 5 is the length of
        // "alpha", the one such file.
        ZipUtil.unzipWithProgress(zip.getPath(), dest.getPath(), "d", window, 0, 5);
        assertEquals(map("a.txt", "alpha"), tree(dest));
        assertEquals(100, window.last());
    }

    @Test
    public void aMissingZipMakesUnzipWithProgressThrow() {
        try {
            // The missing zip has to reach the caller as an IOException.
            ZipUtil.unzipWithProgress(new File(tmp.getRoot(), "missing.zip").getPath(), tmp.getRoot().getPath(), "d", new RecordingWindow(), 0, 1);
            fail("no error for a missing zip");
        } catch (IOException expected) {
        }
    }

    @Test
    public void extractsListedEntries() throws Exception {
        File zip = tmp.zip("d/a.txt", "alpha", "d/sub/b.txt", "beta", "top.txt", "hello world");
        File dest = new File(tmp.getRoot(), "dest");
        // Holds more bytes than "hello world", so a partial overwrite would leave a tail behind.
        tmp.write("dest/top.txt", "0123456789abcdef");
        RecordingWindow window = new RecordingWindow();
        // Listed entries keep their folders under dest and unlisted ones such as d/a.txt are left
        // out; 15 is 4 + 11, the byte lengths of the two listed entries.
        ZipUtil.zipListWithProgress(zip.getPath(), dest.getPath(), Arrays.asList("d/sub/b.txt", "top.txt"), window, 15);
        assertEquals(map("d/sub/b.txt", "beta", "top.txt", "hello world"), tree(dest));
        assertEquals(100, window.last());
    }

    @Test
    public void listedEntriesClimbingOutAreRefused() throws Exception {
        File zip = tmp.zip("../evil.txt", "x");
        try {
            // dest lies in the temporary root, so "../evil.txt" would resolve to the root's
            // evil.txt, which the check after the catch expects to be absent.
            ZipUtil.zipListWithProgress(zip.getPath(), tmp.newFolder("dest").getPath(), Arrays.asList("../evil.txt"), new RecordingWindow(), 1);
            fail("an entry was written outside its destination");
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void copiesAFileOnItsOwnThread() throws Exception {
        File src = tmp.newFile("src.bin");
        byte[] data = fill(src, 5000);
        File dest = new File(tmp.getRoot(), "out/dest.bin");
        FileCopyTask task = new SmartFile(src.getPath()).createCopyTask(dest.getPath());
        // Started and joined directly, with no controller or window; dest's folder out/ does not
        // exist beforehand.
        task.start();
        task.join();
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertEquals(100, task.getProgress());
        // A relative name with no parent folder, resolved against the working folder; it takes the
        // unique temporary root's name so it does not clash, and finally deletes it.
        File bare = new File(tmp.getRoot().getName() + ".bin");
        try {
            task = new SmartFile(src.getPath()).createCopyTask(bare.getPath());
            task.start();
            task.join();
            assertArrayEquals(data, Files.readAllBytes(bare.toPath()));
        } finally {
            bare.delete();
        }
    }

    /**
     * A full disk: a small file's zipped bytes fail only when its entry is closed, a copy's on its
     * first write.
     */
    @Test
    public void aFullDiskIsTheTasksError() throws Exception {
        // Skipped where /dev/full is absent; there every write fails as if the disk were full.
        assumeTrue(new File("/dev/full").exists());
        File data = tmp.newFolder("data");
        File big = new File(data, "big.bin");
        fill(big, 10000);
        try {
            // The IOException is expected from the call itself, so a failure held back until the
            // entry closes must still reach the caller.
            ZipUtil.zipDirectoryWithProgress(fullDisk(), data.getPath(), "", new RecordingWindow(), 0, 10000);
            fail("a folder that could not be zipped was reported as done");
        } catch (IOException expected) {
        }
        try {
            // A fresh stream for each case, since the first one has already failed.
            ZipUtil.zipMapWithProgress(fullDisk(), map(big.getPath(), "big.bin"), new RecordingWindow(), 0, 10000);
            fail("files that could not be zipped were reported as done");
        } catch (IOException expected) {
        }
        // A copy runs on its own thread and cannot throw to the test, so its failure is read from
        // getError() after join().
        FileCopyTask task = new SmartFile(big.getPath()).createCopyTask("/dev/full");
        task.start();
        task.join();
        assertTrue(task.getError() instanceof IOException);
    }

    static ZipOutputStream fullDisk() throws IOException {
        // Buffered so nothing reaches /dev/full until a flush; without the buffer the first write
        // would fail at once.
        return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream("/dev/full")));
    }

    @Test
    public void aCancelledCopyWritesNothing() throws Exception {
        File src = tmp.newFile("src.bin");
        fill(src, 100000);
        File dest = new File(tmp.getRoot(), "dest.bin");
        FileCopyTask task = new SmartFile(src.getPath()).createCopyTask(dest.getPath());
        // Cancelled before start(), so the copy is expected to stop before writing; dest.length()
        // is 0 whether dest is empty or was never made.
        task.cancel();
        task.start();
        task.join();
        assertEquals(0, dest.length());
    }

    @Test
    public void copiesAStreamWithItsSha1() throws Exception {
        File src = tmp.newFile("src.bin");
        byte[] data = fill(src, 3000);
        File dest = new File(tmp.getRoot(), "dest.bin");
        DigestStreamCopyTask task = new DigestStreamCopyTask(new ProgressInputStream(src.getPath()), new FileOutputStream(dest));
        RecordingWindow window = new RecordingWindow();
        // The controller starts the task, then a thread that reports progress and closes the
        // window once the task ends.
        new ProgressController(task, window).start();
        // Blocks until that thread calls fechar(), as a modal window would.
        window.exibir();
        // join() makes the task's results visible to this thread before dest and the hash are
        // checked.
        task.join();
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        // Signum 1 keeps the digest positive and %040x puts back the leading zeros BigInteger
        // drops, giving 40 lowercase hex digits as HashDigest writes them.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        assertEquals(sha1, task.getHashValue());
        assertEquals(100, window.last());
    }

    @Test
    public void anEmptyFileReadToItsEndIsDone() throws IOException {
        ProgressInputStream in = new ProgressInputStream(tmp.newFile("empty").getPath());
        // An empty file ends at the first read, and that alone must count as 100 percent.
        assertEquals(-1, in.read(new byte[10]));
        assertEquals(100, in.getProgress());
        in.close();
    }
}
