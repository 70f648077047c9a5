/*
 * Extracts the zip entries named in a list and keeps each entry's full path below destDir, so
 * docs/a.txt becomes destDir/docs/a.txt with docs created as needed. For each requested name the
 * entries are scanned from the start until an exact match is found; a name with no match is
 * skipped without error. The containment check, cancel flag, error recording and final closing
 * work as in ZipExtractAllTask.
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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractSelectedTask extends ProgressTask {

	final int bufferSize = 2048;
	String zipPath = null;		// Nome do Arquivo Zip a ser descompactado
	String destDir = null;		// Diretório para onde os arquivos serão extraídos
	List<String> filesToExtract = null;
	IOException error = null;
	long bytesWritten = 0;
	long totalSize = 0;
	long progressDone = 0;
	volatile boolean cancelled = false;
	ZipFile zipFile = null;
	InputStream entryStream = null;
	RandomAccessFile outFile = null;

	public ZipExtractSelectedTask(String zipFile, String dir, List<String> filesToExtract, long totalSizeToProcess) throws IOException {
		this.zipPath = zipFile;
		this.destDir = dir;
		this.filesToExtract = filesToExtract;
		this.totalSize = totalSizeToProcess;
	}

	@Override
	public void run() {

		try {
			String dirName = "";

			if (this.destDir != null && this.destDir.length() > 0) {
				dirName = this.destDir + File.separator;
			}

			zipFile = new ZipFile(this.zipPath);

			// Each requested name starts a fresh scan of zipFile.entries(), so the work grows with
			// the list size times the entry count.
			for (String entryName : this.filesToExtract) {

				ZipEntry ze = null;
				File dir = null;
				boolean extract = true;
				byte[] buffer = new byte[1024];

				// Procura a entrada com o nome pedido
				for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
					ze = (ZipEntry) entries.nextElement();

					// The match is exact and case-sensitive on the whole name, so docs/a.txt does
					// not match a request for a.txt.
					if (ze.getName().equals(entryName)) {
						extract = true;
					}
					else {
						extract = false;
					}

					if (extract) {
						// Monta o nome do arquivo de saída para qual o arquivo
						// será extraído
						String fileName = dirName + entryName;

						// A name whose .. parts resolve outside destDir, such as ../x, is rejected
						// here and ends the whole run.
						if (!isInsideDir(this.destDir, ZipUtil.normalizeSeparators(fileName))) {
							throw new IOException("Entrada fora do diretorio de destino: " + entryName);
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
							// Creates the entry's folders, such as destDir/docs for docs/a.txt.
							dir.mkdirs();
						}

						// Cria um stream para ler este elemento do arquivo
						entryStream = zipFile.getInputStream(ze);
						// Cria um arquivo para gravar o resultado
						new File(ZipUtil.normalizeSeparators(fileName)).delete();
						// The old file is deleted first so that a longer previous file leaves no
						// bytes past the new end in rw mode.
						outFile = new RandomAccessFile(ZipUtil.normalizeSeparators(fileName), "rw");

						try {

							int bytesRead = 0;

							do {
								bytesRead = entryStream.read(buffer);

								if (bytesRead != -1) {
									// Tested after a successful read, so after a cancel the chunk
									// just read is not written.
									if (cancelled) {
										return;
									}

									bytesWritten += bytesRead;
									outFile.write(buffer, 0, bytesRead);
								}

							} while (bytesRead != -1);

						}
						catch (EOFException ex) {
							throw new IOException(ex.getMessage());
						}
						finally {
							entryStream.close();
							if (outFile != null) {
								outFile.close();
							}
						}

						// Ends the scan at the first match, so a duplicated entry name is
						// extracted once per request.
						break;
					} // if (extract)
				}// for loop
			}
		}
		catch (FileNotFoundException e) {
			recordError(e);
		}
		catch (IOException e) {
			recordError(e);
		}
		finally {
			closeResources();
		}
	}

	@Override
	public int getProgress() {
		// Example: 256 bytes written plus a count done earlier of 0 over a total of 1024 gives 25.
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
		// The trailing separator keeps a sibling such as /out/data2 from passing as inside
		// /out/data.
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

		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public Object getSource() {
		return null;
	}
}
