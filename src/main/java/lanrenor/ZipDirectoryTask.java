/*
 * Adds the regular files found directly in one source folder to an already open ZipOutputStream,
 * each under an entry prefixed with the folder's own name and '/', optionally keeping only names
 * that end with a filter string. Subfolders are not descended into, because only entries that are
 * files are added. Each file's bytes are written and run through a CRC32 whose value is set on the
 * entry before the entry is closed. Progress adds the bytes written here to a count done earlier,
 * over a total supplied by the caller. A cancel or an I/O error ends the run after the current
 * entry is closed, and the error is kept for getError; the ZipOutputStream itself is left open.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.ProgressTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDirectoryTask extends ProgressTask {

    final int bufferSize = 2048;
    ZipOutputStream zipOut = null;
    String entryPrefix = null;
    String extensionFilter = null;
    String sourceDir = null;
    File sourceFolder = null;
    IOException error = null;
    long bytesWritten = 0;
    long totalSize = 0;
    long progressDone = 0;
    RandomAccessFile currentFile = null;
    volatile boolean cancelled = false;

    public ZipDirectoryTask(ZipOutputStream zipOutputStream, String sourceDirPath, String extFilter, long progressDone, long totalSizeToProcess) {
        this.zipOut = zipOutputStream;
        // Must not be null; an empty string means every file is added.
        this.extensionFilter = extFilter;
        this.entryPrefix = new File(ZipUtil.withTrailingSeparator(sourceDirPath)).getName() + "/";
        this.sourceDir = sourceDirPath;
        this.sourceFolder = new File(sourceDir);
        this.totalSize = totalSizeToProcess;
        this.progressDone = progressDone;
    }

    @Override
    public void run() {
        // File.list returns null when the folder does not exist or cannot be listed, and then
        // nothing is added.
        String[] fileNames = sourceFolder.list();
        String sourcePath = "";
        boolean doAdd = false;

        if (fileNames != null) {
            for (int index = 0; index < fileNames.length; index++) {
                sourcePath = new File(sourceFolder, fileNames[index]).getPath();
                doAdd = false;

                // Se não houver filtro ou o nome do arquivo terminar com o filtro,
                // então o arquivo sera adicionado no arquivo zip
                if (extensionFilter.length() == 0) {
                    doAdd = true;
                } else if (fileNames[index].endsWith(extensionFilter)) {
                    doAdd = true;
                }

                // Se a flag estiver levantada para add
                if (doAdd && new File(sourcePath).isFile()) {
                    byte[] buffer = new byte[bufferSize];
                    int bufferRead = 0;

                    // Cria o objeto para leitura do arquivo
                    try {
                        CRC32 crc = new CRC32();

                        // Associate a file input stream for the current file
                        currentFile = new RandomAccessFile(sourcePath, "r");

                        File sourceFile = new File(sourcePath);
                        String fileName = sourceFile.getName();
                        String entryName = entryPrefix + fileName;

                        // Backslashes become '/', the separator used in zip entry names.
                        ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));
                        entry.setSize(sourceFile.length());
                        entry.setTime(sourceFile.lastModified());
                        entry.setMethod(ZipUtil.compressionMethod);

                        zipOut.putNextEntry(entry);

                        // Transfer bytes from the current file to the ZIP file
                        while ((bufferRead = currentFile.read(buffer)) != -1) {
                            // The cancel check comes after the read, so the chunk just read is
                            // neither counted nor written.
                            if (cancelled) {
                                return;
                            }

                            bytesWritten += bufferRead;
                            zipOut.write(buffer, 0, bufferRead);
                            crc.update(buffer, 0, bufferRead);
                        }

                        // Complete the entry
                        entry.setCrc(crc.getValue());

                    } catch (IOException e) {
                        recordError(e);
                        return;
                    } finally {
                        // Runs on normal end, cancel and error alike, so the source file is closed
                        // and the entry finished on each path.
                        closeCurrentEntry();
                    }
                }	// Fim if(doAdd)
            }
        }
    }

    @Override
    public int getProgress() {
        // Example: 1000 bytes done earlier plus 500 written here over a total of 3000 gives 1500 /
        // 3000 * 100 = 50.
        return (int) ((float) (progressDone + bytesWritten) / totalSize * 100);
    }

    @Override
    public void cancel() {
        cancelled = true;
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
            if (currentFile != null) {
                currentFile.close();
            }
            // The entry is closed even when putNextEntry failed; an error here is kept as well.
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
