/*
 * Writes a set of files into an already open ZipOutputStream, each under the entry name mapped to
 * its path, in the map's key iteration order. Each file's bytes are copied in 2 KB chunks and run
 * through a CRC32 that is set on the entry before closeCurrentEntry closes it. Progress counts the
 * bytes written here plus a count done earlier against a caller-supplied total. Cancel or the
 * first I/O error ends the run, and the error is kept for getError.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.ProgressTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFilesTask extends ProgressTask {

    final int bufferSize = 2048;
    ZipOutputStream zipOut = null;
    RandomAccessFile currentFile = null;
    /**
     * Keys are source file paths; values are the entry names, used as given with no separator
     * conversion.
     */
    Map<String, String> filesToZip = null;
    long bytesWritten = 0;
    long totalSize = 0;
    long progressDone = 0;
    IOException error;
    volatile boolean cancelled = false;

    public ZipFilesTask(ZipOutputStream zipOutputStream, Map<String, String> filesToZip, long progressDone, long totalSizeToProcess) {
        this.zipOut = zipOutputStream;
        this.filesToZip = filesToZip;
        this.totalSize = totalSizeToProcess;
        this.progressDone = progressDone;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        Set<String> filePaths = filesToZip.keySet();

        for (String srcFile : filePaths) {
            File sourceFile = new File(srcFile);

            try {
                CRC32 crc = new CRC32();

                String entryName = filesToZip.get(srcFile);

                // Setup ZIP entry
                ZipEntry entry = new ZipEntry(entryName);
                entry.setMethod(ZipUtil.compressionMethod);
                // Size and time are read from the file on disk before it is opened; a missing file
                // gives length 0 and then fails when opened below.
                entry.setSize(sourceFile.length());
                entry.setTime(sourceFile.lastModified());

                zipOut.putNextEntry(entry);
                // Opened after putNextEntry, so when the open fails an entry has already been
                // started, and closeCurrentEntry still closes it.
                currentFile = new RandomAccessFile(srcFile, "r");

                while ((bytesRead = currentFile.read(buffer)) != -1) {
                    if (cancelled) {
                        return;
                    }

                    bytesWritten += bytesRead;
                    crc.update(buffer, 0, bytesRead);
                    zipOut.write(buffer, 0, bytesRead);
                }

                // Complete the entry
                entry.setCrc(crc.getValue());

            } catch (IOException e) {
                recordError(e);
                return;
            } finally {
                // When the open has failed, currentFile still holds the previous, already closed
                // file, and closing it again has no effect.
                closeCurrentEntry();
            }
        }// for
    }

    @Override
    public int getProgress() {
        // Example: 500 bytes done earlier plus 1500 written here over a total of 4000 gives 2000 /
        // 4000 * 100 = 50.
        return (int) ((float) (progressDone + bytesWritten) / totalSize * 100);
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    private void recordError(IOException e) {
        error = e;
        e.printStackTrace();
    }

    public IOException getError() {
        return error;
    }

    private void closeCurrentEntry() {
        try {
            if (currentFile != null)
                currentFile.close();

            if (zipOut != null)
                zipOut.closeEntry();

        } catch (IOException e1) {
            recordError(e1);
        }
    }

    @Override
    public Object getSource() {
        return null;
    }
}
