/*
 * Extracts from a zip file the non-folder entries whose direct parent folder equals zipDir,
 * writing each one flat into destDir under its bare file name. Before a file is written, its
 * target path is resolved canonically and checked to lie inside destDir, and an entry that would
 * land outside ends the whole run as an error. Bytes written are added to a count done earlier,
 * giving progress over a caller-supplied total. Cancel stops at the next chunk and any I/O error
 * ends the run; in either case, and at normal end, the entry stream, output file and zip file are
 * closed.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.ProgressTask;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractAllTask extends ProgressTask {

    final int bufferSize = 2048;
    String zipPath = null; // Nome do Arquivo Zip a ser descompactado
    String destDir = null; // Diretório para onde os arquivos serão extraídos
    /**
     * Must equal File.getParent of an entry's name exactly, such as docs for docs/report.txt, with
     * no trailing separator.
     */
    String zipDir = null;
    IOException error = null;
    long bytesWritten = 0;
    long totalSize = 0;
    long progressDone = 0;
    RandomAccessFile outFile = null;
    ZipFile zipFile = null;
    InputStream entryStream = null;
    volatile boolean cancelled = false;

    public ZipExtractAllTask(String zipFile, String dir, String zipDir, long alreadyProcessedSize, long totalSizeToProcess) throws IOException {
        this.zipPath = zipFile;
        this.destDir = dir;
        this.zipDir = zipDir;
        this.totalSize = totalSizeToProcess;
        this.progressDone = alreadyProcessedSize;
    }

    @Override
    public void run() {
        try {
            String dirName = "";

            if (destDir != null && destDir.length() > 0) {
                // A null or empty destDir leaves fileName as the bare name, so files go to the
                // working directory, which is also the base isInsideDir checks.
                dirName = destDir + File.separator;
            }

            zipFile = new ZipFile(zipPath);
            ZipEntry ze = null;
            File dir = null;
            boolean extract = true;
            byte[] buffer = new byte[bufferSize];

            // Percorre as entradas do arquivo zip
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                ze = (ZipEntry) entries.nextElement();

                // Only the direct parent is compared, so entries in deeper subfolders of zipDir
                // are skipped; a root-level entry has a null parent and is never extracted, and a
                // folder entry has no bytes to extract.
                File entryFile = new File(ze.getName());

                if (entryFile.getParent() != null && entryFile.getParent().equals(zipDir) && !ze.isDirectory()) {
                    extract = true;
                } else {
                    extract = false;
                }

                if (extract) {

                    // Monta o nome do arquivo de saída para qual o arquivo
                    // será extraído
                    String fileName = dirName + new File(ze.getName()).getName();

                    // Canonical paths resolve .. and links, so a name such as .. that would climb
                    // out of destDir fails here before any file is created.
                    if (!isInsideDir(destDir, ZipUtil.normalizeSeparators(fileName))) {
                        throw new IOException("Entrada fora do diretorio de destino: " + ze.getName());
                    }

                    // Verifica se há algum tipo de diretório para ser criado
                    int index = fileName.lastIndexOf("/");

                    if (index < 0) {
                        index = fileName.lastIndexOf("\\");
                    }

                    // Se encontrou a / na string, cria o diretório em
                    // questão
                    if (index >= 0) {
                        String parentPath = ZipUtil.normalizeSeparators(fileName.substring(0, index));
                        dir = new File(parentPath);
                        // Since fileName holds only destDir and the bare name, this creates
                        // destDir itself when it is missing.
                        dir.mkdirs();
                    }

                    // Cria um stream para ler este elemento do arquivo
                    entryStream = zipFile.getInputStream(ze);
                    // Cria um arquivo para gravar o resultado
                    new File(ZipUtil.normalizeSeparators(fileName)).delete();
                    // The old file is deleted just before, because rw mode does not truncate and a
                    // longer previous file would leave stale bytes past the new end.
                    outFile = new RandomAccessFile(ZipUtil.normalizeSeparators(fileName), "rw");

                    try {
                        int bytesRead = 0;

                        do {
                            bytesRead = entryStream.read(buffer);

                            if (bytesRead != -1) {
                                // Tested after a successful read, so after a cancel the chunk just
                                // read is not written.
                                if (cancelled) {
                                    return;
                                }

                                bytesWritten += bytesRead;
                                outFile.write(buffer, 0, bytesRead);
                            }
                        }
                        while (bytesRead != -1);

                    } catch (EOFException ex) {
                        // Rethrown as a plain IOException carrying the same message, so it is
                        // recorded by the outer catch like any other I/O failure.
                        throw new IOException(ex.getMessage());
                    } finally {
                        // Closing here finishes each extracted file before the next entry;
                        // closeResources closes the last handles again at the end.
                        entryStream.close();
                        outFile.close();
                    }

                } // if (extract)
            }// for loop
        } catch (FileNotFoundException e) {
            // Both catches record the error the same way; FileNotFoundException covers a missing
            // zip file or an output path that cannot be opened.
            recordError(e);
        } catch (IOException e) {
            recordError(e);
        } finally {
            closeResources();
        }
    }

    @Override
    public int getProgress() {
        // Example: 2000 bytes done earlier plus 1000 written here over a total of 4000 gives 3000
        // / 4000 * 100 = 75.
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

    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir != null && baseDir.length() > 0 ? baseDir : ".").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator keeps a sibling such as /out/data2/x from passing as inside
        // /out/data, whose prefix is /out/data/.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public IOException getError() {
        return error;
    }

    private void closeResources() {
        try {
            if (entryStream != null) {
                entryStream.close();
            }
            if (outFile != null) {
                outFile.close();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public Object getSource() {
        return null;
    }
}
