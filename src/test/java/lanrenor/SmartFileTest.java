/*
 * Checks SmartFile's line, folder, permission, space, name and stream helpers, plus a few ZipUtil
 * string helpers, against files in a fresh temporary folder. Each test builds its inputs, calls
 * the helper and compares the result; one test writes a bare-named file into the working folder
 * and deletes it in a finally block.
 */
package lanrenor;

import static lanrenor.TestFiles.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * The file jobs of SmartFile, on files made in a temporary folder.
 */
public class SmartFileTest {

    @Rule
    public TestFiles tmp = new TestFiles();

    @Test
    public void readsLinesBackwardsWithEitherLineEnd() throws IOException {
        for (String eol : Arrays.asList("\n", "\r\n")) {
            // The file name carries the line-end length, lines1 or lines2, so each pass gets its
            // own file.
            RandomAccessFile raf = new RandomAccessFile(tmp.write("lines" + eol.length(), "alpha" + eol + "beta" + eol), "r");
            raf.seek(raf.length());
            // Reading back from the end, the empty text after the final line end comes first, then
            // the lines in reverse, then null at the start of the file.
            assertEquals("", SmartFile.readPreviousLine(raf));
            assertEquals("beta", SmartFile.readPreviousLine(raf));
            assertEquals("alpha", SmartFile.readPreviousLine(raf));
            assertNull(SmartFile.readPreviousLine(raf));
            raf.close();
        }
    }

    @Test
    public void makesFoldersAndDeletesTrees() throws Exception {
        File dir = new File(tmp.getRoot(), "a/b");
        // Both a and b are missing, so the folder has to be made together with its parent.
        new SmartFile(tmp.getRoot().getPath()).ensureDirectory(dir.getPath());
        assertTrue(dir.isDirectory());
        tmp.write("a/b/c.txt", "gamma");
        assertTrue(SmartFile.deleteRecursively(new File(tmp.getRoot(), "a")));
        assertFalse(new File(tmp.getRoot(), "a").exists());
        // A plain file and a non-empty folder, so deleteAll is expected to remove both kinds.
        File[] files = {tmp.write("x.txt", "x"), tmp.write("y/z.txt", "z").getParentFile()};
        SmartFile.deleteAll(files);
        assertFalse(files[0].exists() || files[1].exists());
    }

    @Test
    public void aFolderThatCannotBeMadeIsNamedInTheError() throws IOException {
        String asked = new File(tmp.write("file", "x"), "sub").getPath();
        try {
            // A folder cannot be made below a regular file, and the SmartFile's own path differs
            // from the one asked for, so the message must name the folder that failed.
            new SmartFile("elsewhere").ensureDirectory(asked);
            fail("a folder was made below a file");
        } catch (FileOperationException e) {
            // The message is also the assertion text, so a failure shows it.
            assertTrue(e.getMessage(), e.getMessage().endsWith(asked));
        }
    }

    @Test
    public void checksThatAFileCanBeWrittenOrRead() throws IOException {
        SmartFile existing = new SmartFile(tmp.write("a.txt", "alpha").getPath());
        assertTrue(existing.isWritable() && existing.isReadable());
        SmartFile missing = new SmartFile(new File(tmp.getRoot(), "new.txt").getPath());
        // A missing file counts as writable when its folder exists, but not as readable.
        assertTrue(missing.isWritable());
        assertFalse(missing.exists() || missing.isReadable());
        // Not writable when the folders above it are missing.
        assertFalse(new SmartFile(new File(tmp.getRoot(), "no/such/dir/f.txt").getPath()).isWritable());
    }

    @Test
    public void checksFreeSpaceBeforeACopy() throws IOException {
        SmartFile small = new SmartFile(tmp.write("a.txt", "alpha").getPath());
        assertTrue(small.hasEnoughSpaceOn(new SmartFile(tmp.getRoot().getPath())));
        // No disk has Long.MAX_VALUE bytes free, so this must be false.
        assertFalse(SmartFile.hasEnoughSpaceFor(Long.MAX_VALUE, tmp.getRoot().getPath()));
    }

    @Test
    public void pathAndNameHelpers() {
        // A name follows the last separator of either kind; the extension is only the final dot
        // part, dot included, and null when there is none; only the last extension is replaced.
        assertEquals("c.txt", SmartFile.getFileName("a\\b/c.txt"));
        assertEquals(".gz", SmartFile.getExtension("a.tar.gz"));
        assertNull(SmartFile.getExtension("README"));
        assertEquals("a.b.c", SmartFile.replaceExtension("a.b.b", ".c"));
        // Backslashes become slashes and one trailing slash is added; a slash already there is not
        // doubled, and an empty path stays empty.
        assertEquals("a/b/", SmartFile.normalizeDirPath("a\\b"));
        assertEquals("a/b/", ZipUtil.withTrailingSeparator("a\\b/"));
        assertEquals("", ZipUtil.withTrailingSeparator(""));
        assertEquals("a/b", ZipUtil.normalizeSeparators("a\\b"));
        // Padding is with spaces up to the width given.
        assertEquals("  ab", ZipUtil.padLeft("ab", 4));
        assertEquals("ab  ", ZipUtil.padRight("ab", 4));
    }

    @Test
    public void writesAStreamToAFileInANewOrTheWorkingFolder() throws IOException {
        File nested = new File(tmp.getRoot(), "a/b/out.txt");
        // The folders a/b do not exist yet, so the writer has to make them.
        SmartFile.writeStreamToFile(new ByteArrayInputStream(bytes("alpha")), nested.getPath());
        assertEquals("alpha", new String(Files.readAllBytes(nested.toPath()), "UTF-8"));
        // A name with no parent folder, written in the working folder and deleted in finally.
        File bare = new File(tmp.getRoot().getName() + ".txt");
        try {
            SmartFile.writeStreamToFile(new ByteArrayInputStream(bytes("beta")), bare.getPath());
            assertEquals("beta", new String(Files.readAllBytes(bare.toPath()), "UTF-8"));
        } finally {
            bare.delete();
        }
    }
}
