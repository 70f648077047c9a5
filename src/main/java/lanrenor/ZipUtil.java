/*
 * Builds and reads zip archives and copies files on disk through static helpers over
 * java.util.zip. The zipping methods walk a vector of names: a plain file becomes one entry, and
 * any other name is parsed as an optional "-r" prefix, a directory and a "*" suffix filter, then
 * handed to addDirectoryToZip. Most extract methods enumerate a ZipFile and pass each entry's
 * 1-based position to extractEntries, which writes it flat under a target folder after an isWithin
 * containment check. The static fields compressionMethod, appendMode and recurseDirectories are
 * shared by all calls, and recurseDirectories is set for one "-r" item and then restored. The
 * progress variants run a task thread under a ProgressController, show a window, join the thread
 * and rethrow any error the task stored.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.IMostrarProgresso;
import br.gov.serpro.comum.progresso.ProgressController;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Set on each entry written by the file and directory zipping methods; writeEntry leaves its
	 * entries at the stream's own default.
	 */
	static int compressionMethod = ZipOutputStream.DEFLATED;

	/**
	 * Passed as the append flag of FileOutputStream, so when true the new archive bytes are
	 * written after whatever the file already holds instead of replacing it.
	 */
	static boolean appendMode = false;
	/**
	 * Read by addDirectoryToZip, copyDirectory and copyDirectoryPreserveStructure to decide
	 * whether to descend into subfolders.
	 */
	static boolean recurseDirectories = false;

	/**
	 * Prints one line per entry: the name padded to 30 columns, the size right-aligned in 15, the
	 * compressed-to-original ratio and the modification time.
	 */
	public static void listEntries(String zipFileName) throws IOException {
		try {
			ZipFile zf = new ZipFile(zipFileName);
			ZipEntry ze = null;
			Enumeration en = zf.entries();
			while (en.hasMoreElements()) {
				ze = (ZipEntry) en.nextElement();
				System.out.print("File: " + padRight(ze.getName(), 30));
				System.out.print(padLeft(ze.getSize() + " Bytes", 15));
				long percent = 0;
				// The guard keeps an empty entry from dividing by zero; 300 compressed bytes out
				// of 1000 print as 30%.
				if (ze.getSize() != 0)
					percent = (100 * ze.getCompressedSize() / ze.getSize());
				System.out.print(padRight("(" + percent + "%)", 6));
				java.util.Date d = new java.util.Date(ze.getTime());
				String ds = d.toString();
				// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 4 to 19
				// keep just "MMM dd HH:mm:ss".
				System.out.println(" " + ds.substring(4, 19));
			}
			zf.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void setAppendMode(boolean isAppend) {
		appendMode = isAppend;
	}

	public static boolean isAppendMode() {
		return appendMode;
	}

	/**
	 * Writes a new archive from the names in srcFileVector, each a file path or a directory
	 * pattern such as "-rsrc\*.java", and closes the stream at the end.
	 */
	public static void zipFiles(String zipFile, Vector srcFileVector) throws IOException {
		ZipOutputStream zos = null;
		RandomAccessFile raf = null;
		byte[] barray = new byte[1024];
		String srcFile = "";
		int indx = 0;
		File fsrc;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile, appendMode));
		} catch (IOException e) {
			System.out.println("Cannot create zip file " + zipFile);
			throw e;
		}
		for (; indx < srcFileVector.size(); indx++) {
			srcFile = (String) srcFileVector.elementAt(indx);
			fsrc = new File(srcFile);
			if (fsrc.isFile()) {
				try {
					// Everything up to and including the last ".\" is dropped from the entry name,
					// so "C:\work\.\docs\a.txt" is stored as "docs/a.txt"; without that marker the
					// whole path is kept.
					int il = srcFile.lastIndexOf(".\\");
					String fn = srcFile;
					if (il > -1) {
						fn = srcFile.substring(il + 2);
					}
					// The first pass only computes the CRC, because the entry header is filled in
					// before putNextEntry and the data is then read again from the start.
					CRC32 crc = new CRC32();
					int i;
					raf = new RandomAccessFile(srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1) {
							crc.update(barray, 0, i);
						}
					} while (i != -1);

					raf.close();
					ZipEntry ze = new ZipEntry(fn.replace('\\', '/'));
					ze.setMethod(compressionMethod);
					ze.setSize(fsrc.length());
					ze.setTime(fsrc.lastModified());
					ze.setCrc(crc.getValue());
					zos.putNextEntry(ze);
					// The file is reopened so the second pass starts at byte zero.
					raf = new RandomAccessFile(srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1) {
							zos.write(barray, 0, i);
						}
					} while (i != -1);
					zos.closeEntry();
					raf.close();
				} catch (IOException e) {
					System.out.println("Error adding file " + srcFile);
					e.printStackTrace();
					throw e;
				}
			} else {
				// The previous flag is kept so a "-r" on this item does not leak into the items
				// after it.
				boolean saveRecurse = recurseDirectories;
				if (srcFile.startsWith("-r")) {
					recurseDirectories = true;
					srcFile = srcFile.substring(2);
				}
				File src = new File(srcFile);
				String sDir = "";
				String filter = "";
				// A wildcard splits the name: "src\*.java" gives directory "src\" and filter
				// ".java", while "src\*.*" gives an empty filter that accepts every file.
				if (srcFile.indexOf('*') > -1) {
					sDir = withTrailingSeparator(srcFile.substring(0, srcFile.indexOf('*')));
					filter = srcFile.substring(srcFile.indexOf('*') + 1);
					if (filter.equals(".*")) {
						filter = "";
					}
				} else {
					sDir = withTrailingSeparator(srcFile);
				}
				// A pattern with nothing before the "*", such as "*.txt", means the working
				// directory.
				if (sDir.length() == 0) {
					sDir = "." + File.separator;
				}
				src = new File(sDir);
				if (!src.exists()) {
					System.out.println("Directory " + sDir + " does not exist");
					// A missing directory stops processing of every remaining item in the vector, and
					// the zip is closed with the entries added so far.
					recurseDirectories = saveRecurse;
					zos.close();
					return;
				}
				// The part up to the last ".\" becomes baseDir and is left out of entry names:
				// "C:\p\.\lib\" gives baseDir "C:\p\." and names under "lib/". Without the marker
				// baseDir is empty.
				int il = sDir.lastIndexOf(".\\");
				String baseDir = sDir.substring(0, il + 1);
				if (il > -1) {
					sDir = sDir.substring(il + 2);
				}
				// The canonical path lets addDirectoryToZip recognise the archive being written
				// when it lies inside the scanned folder.
				String zFileName = new File(zipFile).getCanonicalPath();
				addDirectoryToZip(zFileName, zos, baseDir, sDir, filter);
				recurseDirectories = saveRecurse;
			}
		}
		try {
			zos.close();
		} catch (IOException e) {
			System.out.println("Error closing zip file " + zipFile);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Adds the files of baseDir + srcDir whose names end with filter, naming each entry srcDir +
	 * file name so that baseDir never appears in the archive.
	 */
	public static void addDirectoryToZip(String zipFile, ZipOutputStream zos, String baseDir, String srcDir, String filter) throws IOException {
		String sDir = withTrailingSeparator(srcDir);
		String fullDir = withTrailingSeparator(baseDir) + sDir;
		System.out.println("Processing directory " + fullDir + "...");
		File src = new File(fullDir);
		if (!src.exists()) {
			System.out.println("Directory " + fullDir + " does not exist");
			return;
		}
		// list returns null when the path can't be listed, and then nothing is added.
		String[] files = src.list();
		boolean doAdd = false;
		if (files != null)
		{
			for (int i = 0; i < files.length; i++) {
				String ssFile = fullDir + files[i];
				File sFile = new File(ssFile);
				if (sFile.isDirectory()) {
					if (recurseDirectories) {
						// The recursive call keeps baseDir and extends srcDir, so nested files
						// keep their path below baseDir, for example "lib/sub/x.jar".
						addDirectoryToZip(zipFile, zos, baseDir, sDir + files[i], filter);
					}
				} else {
					doAdd = false;
					if (filter.length() == 0) {
						doAdd = true;
					} else {
						// The filter is a case-sensitive suffix test, so ".java" accepts
						// "Main.java" and rejects "Main.JAVA".
						if (files[i].endsWith(filter)) {
							doAdd = true;
						}
					}
					String zFileName = sFile.getCanonicalPath();
					// never add the zip file being written to itself
					if (zFileName.equalsIgnoreCase(zipFile)) {
						doAdd = false;
					}
					if (doAdd) {
						RandomAccessFile raf = null;
						byte[] barray = new byte[1024];
						int n;
						try {
							// Same two-pass scheme as zipFiles: the CRC is computed first, then
							// the file is reopened and streamed into the entry.
							CRC32 crc = new CRC32();
							raf = new RandomAccessFile(ssFile, "r");
							File f = new File(ssFile);
							do {
								n = raf.read(barray);
								if (n != -1) {
									crc.update(barray, 0, n);
								}
							} while (n != -1);
							raf.close();
							raf = new RandomAccessFile(ssFile, "r");
							String fn = f.getName();
							String r = sDir + fn;
							ZipEntry ze = new ZipEntry(r.replace('\\', '/'));
							ze.setSize(f.length());
							ze.setTime(f.lastModified());
							ze.setMethod(compressionMethod);
							ze.setCrc(crc.getValue());
							zos.putNextEntry(ze);
							do {
								n = raf.read(barray);
								if (n != -1) {
									zos.write(barray, 0, n);
								}
							} while (n != -1);
							zos.closeEntry();
							raf.close();
						} catch (IOException e) {
							e.printStackTrace();
							throw e;
						}
					}
				}
			}
		}
	}
	
	public static void zipDirectoryWithProgress(ZipOutputStream zos, String nomeDiretorioCompactar, String filtro, IMostrarProgresso janelaProgresso,
			long progressoJaDecorrido, long tamanhoTotalProgresso) throws IOException {
		// Runs ZipDirectoryTask on its own thread while a progress window is shown, and returns
		// once that thread has been joined.
		ZipDirectoryTask acaoProgressiva = null;
		ProgressController controleProgresso = null;
		try {
			acaoProgressiva = new ZipDirectoryTask(zos, nomeDiretorioCompactar, filtro, progressoJaDecorrido, tamanhoTotalProgresso);
			controleProgresso = new ProgressController(acaoProgressiva, janelaProgresso);
			// The controller starts before the window is shown, and the join waits for the task to
			// finish before the window is closed.
			controleProgresso.start();
			janelaProgresso.exibir();
			acaoProgressiva.join();
			janelaProgresso.fechar();
		} catch (InterruptedException e) {
			// An interrupt is only printed; the window is not closed on this path, but the finally
			// block still checks the task's error.
			e.printStackTrace();
		} finally {
			// The task stores its IOException rather than letting it end the thread silently, and
			// it is rethrown here on the caller's thread.
			if (acaoProgressiva.getError() != null) {
				throw acaoProgressiva.getError();
			}
		}
	}
	
	public static void zipMapWithProgress(ZipOutputStream zos, Map<String, String> listaCaminhoArquivosCompactar, IMostrarProgresso janelaProgresso, long progressoJaDecorrido,
			long tamanhoTotalProgresso) throws IOException {
		// Same run, show, join and rethrow sequence as zipDirectoryWithProgress, with a
		// ZipFilesTask over the given map.
		ZipFilesTask acaoProgressiva = null;
		ProgressController controleProgresso = null;
		try {
			acaoProgressiva = new ZipFilesTask(zos, listaCaminhoArquivosCompactar, progressoJaDecorrido, tamanhoTotalProgresso);
			controleProgresso = new ProgressController(acaoProgressiva, janelaProgresso);
			controleProgresso.start();
			janelaProgresso.exibir();
			acaoProgressiva.join();
			janelaProgresso.fechar();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (acaoProgressiva.getError() != null) {
				throw acaoProgressiva.getError();
			}
		}
	}
	
	public static void unzipWithProgress(String caminhoArquivoZip, String caminhoDiretorioDestino, String nomeDiretorioNoZip, IMostrarProgresso janelaProgresso,
			long progressoJaDecorrido, long tamanhoTotalProgresso) throws IOException {
		// Same sequence, with a ZipExtractAllTask reading caminhoArquivoZip into
		// caminhoDiretorioDestino.
		ZipExtractAllTask acaoProgressiva = null;
		ProgressController controleProgresso = null;
		try {
			acaoProgressiva = new ZipExtractAllTask(caminhoArquivoZip, caminhoDiretorioDestino, nomeDiretorioNoZip, progressoJaDecorrido, tamanhoTotalProgresso);
			controleProgresso = new ProgressController(acaoProgressiva, janelaProgresso);
			controleProgresso.start();
			janelaProgresso.exibir();
			acaoProgressiva.join();
			janelaProgresso.fechar();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (acaoProgressiva.getError() != null) {
				throw acaoProgressiva.getError();
			}
		}
	}
	
	public static void zipListWithProgress(String caminhoArquivoZip, String caminhoDiretorioDestino, List<String> listaArquivos, IMostrarProgresso janelaProgresso,
			long tamanhoTotalProgresso) throws IOException, CopyException2, ExtractionException, CopyException {
		// Same sequence with a ZipExtractSelectedTask, started through startTask instead of start.
		ZipExtractSelectedTask acaoProgressiva = null;
		ProgressController controleProgresso = null;
		try {
			acaoProgressiva = new ZipExtractSelectedTask(caminhoArquivoZip, caminhoDiretorioDestino, listaArquivos, tamanhoTotalProgresso);
			controleProgresso = new ProgressController(acaoProgressiva, janelaProgresso);
			controleProgresso.startTask();
			janelaProgresso.exibir();
			acaoProgressiva.join();
			janelaProgresso.fechar();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (acaoProgressiva.getError() != null) {
				throw acaoProgressiva.getError();
			}
		}
	}
	
	/**
	 * Returns entry names in the order ZipFile.entries gives them, folder entries included.
	 */
	public static List<String> listEntryNames(String zipFileName) throws IOException {
		List<String> listaNomeArquivos = new ArrayList<String>();
		ZipFile zf = new ZipFile(zipFileName);
		try {
			ZipEntry ze = null;
			Enumeration en = zf.entries();
			while (en.hasMoreElements()) {
				ze = (ZipEntry) en.nextElement();
				listaNomeArquivos.add(ze.getName());
			}
			zf.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			zf.close();
		}
		return listaNomeArquivos;
	}
	
	public static void extractTree(String zipFile, String dir, String rootOff, String aSpecialPath) throws IOException {
		// A trailing separator is dropped so that cutting rootOff.length() characters leaves the
		// leading separator, which joinPaths then absorbs.
		if (rootOff.endsWith(File.separator)) {
			rootOff = rootOff.substring(0, rootOff.length() - 1);
		}
		ZipFile zf = new ZipFile(zipFile);
		ZipEntry ze = null;
		Enumeration en = zf.entries();
		int entryOrder = 0;
		// Each entry except the last goes to dir plus its folder path minus rootOff: with rootOff
		// "app" and dir "C:\dest", "app/conf/x.xml" becomes "\conf", so the file lands in
		// "C:\dest\conf".
		while (en.hasMoreElements()) {
			entryOrder++;
			ze = (ZipEntry) en.nextElement();
			String path = ze.getName();
			// This is checked after nextElement, so it is false only for the final entry, which
			// takes the other branch.
			if (en.hasMoreElements()) {
				try {
					path = path.replace('/', File.separatorChar);
					// An entry with no separator, or one shorter than rootOff, makes substring
					// throw and is skipped. rootOff is cut by its length; its characters are not
					// compared.
					path = path.substring(0, path.lastIndexOf(File.separator));
					path = path.substring(rootOff.length());
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				String targetDir = joinPaths(dir, path);
				// The target must resolve inside dir, or the working directory when dir is empty, so
				// names climbing out with ".." are rejected before anything is written.
				if (!isWithin(new File(dir.length() > 0 ? dir : "."), new File(targetDir))) {
					zf.close();
					throw new IOException("Entry " + ze.getName() + " is outside of " + dir);
				}
				// Only the entry at this position is written, and extractEntries reopens and
				// rescans the archive for it.
				extractEntries(zipFile, null, targetDir, entryOrder);
			} else {
				// the last entry goes to the special path
				extractEntries(zipFile, null, aSpecialPath, entryOrder);
			}
		}
		zf.close();
	}
	
	/**
	 * Same as extractTree but with no special case for the last entry: each entry goes to dir plus
	 * its folder path after rootOff.
	 */
	public static void extractAllWithRoot(String zipFile, String dir, String rootOff) throws IOException {
		if (rootOff.endsWith(File.separator)) {
			rootOff = rootOff.substring(0, rootOff.length() - 1);
		}
		ZipFile zf = new ZipFile(zipFile);
		ZipEntry ze = null;
		Enumeration en = zf.entries();
		int entryOrder = 0;
		while (en.hasMoreElements()) {
			entryOrder++;
			ze = (ZipEntry) en.nextElement();
			String path = ze.getName();
			try {
				path = path.replace('/', File.separatorChar);
				// Top-level entries have no separator, so substring throws here and they are
				// skipped.
				path = path.substring(0, path.lastIndexOf(File.separator));
				path = path.substring(rootOff.length());
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			String targetDir = joinPaths(dir, path);
			if (!isWithin(new File(dir.length() > 0 ? dir : "."), new File(targetDir))) {
				zf.close();
				throw new IOException("Entry " + ze.getName() + " is outside of " + dir);
			}
			extractEntries(zipFile, null, targetDir, entryOrder);
		}
		zf.close();
	}
	
	/**
	 * Compares only the last name component, so each entry named zipEntryName in any folder is
	 * written flat into dir, and later ones overwrite earlier ones.
	 */
	public static void extractNamedEntry(String zipFile, String dir, String zipEntryName) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		ZipEntry ze = null;
		Enumeration en = zf.entries();
		int entryOrder = 0;
		while (en.hasMoreElements()) {
			entryOrder++;
			ze = (ZipEntry) en.nextElement();
			// When there is no "/", lastIndexOf returns -1 and the whole name is kept.
			String entryFileName = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
			if (entryFileName.equals(zipEntryName)) {
				extractEntries(zipFile, null, dir, entryOrder);
			}
		}
		zf.close();
	}
	
	/**
	 * Reads the first entry whose last name component matches fully into memory and returns a
	 * stream over those bytes, or null when none matches.
	 */
	public static BufferedInputStream openEntryStream(String zipFile, String zipEntryName) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		try {
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String entryFileName = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
				if (entryFileName.equals(zipEntryName)) {
					byte[] buffer = new byte[1024];
					int len = 0;
					// ZipInputStream.read returns -1 at the end of the current entry, which ends
					// this copy before the next entry.
					while ((len = zis.read(buffer)) > 0) {
						byteArrayOut.write(buffer, 0, len);
					}
					zis.closeEntry();
					zis.close();
					return new BufferedInputStream(new ByteArrayInputStream(byteArrayOut.toByteArray()));
				}
				zis.closeEntry();
			}
			return null;
		} finally {
			zis.close();
		}
	}
	
	/**
	 * Every entry is written flat into destDir, because extractEntries keeps only the last name
	 * component; same-named files from different folders overwrite each other.
	 */
	public static void extractAllTo(String zipFile, String destDir) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		ZipEntry ze = null;
		Enumeration en = zf.entries();
		int entryOrder = 0;
		while (en.hasMoreElements()) {
			entryOrder++;
			ze = (ZipEntry) en.nextElement();
			extractEntries(zipFile, null, destDir, entryOrder);
		}
		zf.close();
	}
	
	public static void extractFiles(String zipFile, Vector srcFileVector, String dir) throws IOException {
		// Passing -1 lifts the position filter, so the vector alone chooses entries, and a null or
		// empty vector extracts them all.
		extractEntries(zipFile, srcFileVector, dir, -1);
	}
	
	// uncEntry -1 extracts every entry; otherwise only the entry at that 1-based position
	private static void extractEntries(String zipFile, Vector srcFileVector, String dir, int uncEntry) throws IOException {
		// A null or empty dir writes files relative to the working directory.
		String dirName = "";
		if (dir != null && dir.length() > 0) {
			dirName = dir + File.separator;
		}
		boolean doAll = true;
		if (srcFileVector != null && srcFileVector.size() > 0) {
			doAll = false;
		}
		ZipFile zf = new ZipFile(zipFile);
		ZipEntry ze = null;
		File f = null;
		boolean extract = true;
		byte[] barray = new byte[1024];
		Enumeration en = zf.entries();
		int entryOrder = 0;
		while (en.hasMoreElements()) {
			ze = (ZipEntry) en.nextElement();
			entryOrder++;
			if (uncEntry != -1) {
				if (uncEntry != entryOrder) {
					continue;
				}
			}
			if (doAll) {
				extract = true;
			} else {
				// Membership uses the full entry name with "/" separators and case-sensitive
				// equals, so "docs/a.txt" must be listed exactly that way.
				if (srcFileVector.contains(ze.getName())) {
					extract = true;
				} else {
					extract = false;
				}
			}
			// A folder entry has no bytes of its own; the files below it are entries of their own.
			if (extract && !ze.isDirectory()) {
				String fileNoDir = null;
				// Only the last "/" token is kept: "a/b/c.txt" gives "c.txt", so folders inside
				// the archive are not recreated.
				StringTokenizer st = new StringTokenizer(ze.getName(), "/");
				while (st.hasMoreTokens()) {
					fileNoDir = st.nextToken();
				}
				String fileName = dirName + fileNoDir;
				// The containment base is dir, or "." when no dir was given, and the check runs
				// before any folder or file is created.
				File baseDir = new File(dirName.length() > 0 ? dir : ".");
				if (!isWithin(baseDir, new File(normalizeSeparators(fileName)))) {
					zf.close();
					throw new IOException("Entry " + ze.getName() + " is outside of " + baseDir.getPath());
				}
				// As fileNoDir holds no "/", the split point is normally the separator appended to
				// dir, so mkdirs creates dir itself when it is missing.
				int index = fileName.lastIndexOf("/");
				if (index < 0) {
					index = fileName.lastIndexOf("\\");
				}
				if (index >= 0) {
					String fPath = normalizeSeparators(fileName.substring(0, index));
					String fName = normalizeSeparators(fileName.substring(index + 1));
					f = new File(fPath);
					if (!f.isDirectory()) {
						System.out.println("Making directory " + fPath + "...");
						f.mkdirs();
					}
				}
				int i;
				InputStream entryStream = zf.getInputStream(ze);
				// The old file is deleted first because a "rw" RandomAccessFile does not truncate,
				// so a longer earlier file would otherwise keep its trailing bytes.
				new File(normalizeSeparators(fileName)).delete();
				RandomAccessFile raf = new RandomAccessFile(normalizeSeparators(fileName), "rw");
				try {
					do {
						i = entryStream.read(barray);
						if (i != -1)
							raf.write(barray, 0, i);
					} while (i != -1);
				} catch (EOFException ex) {
					throw new IOException(ex.getMessage());
				} finally {
					raf.close();
					entryStream.close();
				}
			}
		}
		zf.close();
		
	}
	/**
	 * Prints entry bytes to standard output decoded with the platform charset; a null or empty
	 * srcFile prints every entry, otherwise names are matched case-insensitively in full.
	 */
	public static void printEntryContents(String zipFile, String srcFile) throws IOException {
		int i;
		boolean doAll = true;
		if (srcFile != null && srcFile.length() > 0) {
			doAll = false;
		}
		try {
			ZipFile zf = new ZipFile(zipFile);
			ZipEntry ze = null;
			boolean extract = true;
			byte[] barray = new byte[1024];
			Enumeration en = zf.entries();
			while (en.hasMoreElements()) {
				ze = (ZipEntry) en.nextElement();
				if (doAll) {
					extract = true;
				} else {
					if (ze.getName().equalsIgnoreCase(srcFile)) {
						extract = true;
					} else {
						extract = false;
					}
				}
				if (extract) {
					InputStream entryStream = zf.getInputStream(ze);
					do {
						i = entryStream.read(barray);
						if (i != -1)
							System.out.print(new String(barray, 0, i));
					} while (i != -1);
				}
			}
			zf.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Appends spaces up to width l, so padRight("ab", 5) gives "ab   "; strings already l long or
	 * longer come back unchanged. The gap can be no wider than the spaces literal.
	 */
	public static String padRight(String s, int l) {
		String spaces = "                                          ";
		int len = s.length();
		int numSpaces = l - len;
		if (numSpaces > 0) {
			return s + spaces.substring(0, numSpaces);
		}
		return s;
	}
	
	/**
	 * Mirror of padRight with the spaces in front: padLeft("42 Bytes", 10) gives "  42 Bytes".
	 */
	public static String padLeft(String s, int l) {
		String spaces = "                                          ";
		int len = s.length();
		int numSpaces = l - len;
		if (numSpaces > 0) {
			return spaces.substring(0, numSpaces) + s;
		}
		return s;
	}
	
	/**
	 * Turns both slash kinds into the platform separator and ensures one at the end, so on Windows
	 * "src/main" becomes "src\main\". An empty path stays empty so callers can still test for it.
	 */
	public static String withTrailingSeparator(String path) {
		if (path.length() == 0) {
			return "";
		}
		path = path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
		char t = path.charAt(path.length() - 1);
		if (t == File.separatorChar) {
			return path;
		}
		return path + File.separator;
	}
	
	/**
	 * Converts whichever slash is not the platform separator and adds nothing at the end, so
	 * "a/b\c" becomes "a\b\c" on Windows and "a/b/c" elsewhere.
	 */
	public static String normalizeSeparators(String fileName) {
		if (File.separatorChar != '/') {
			fileName = fileName.replace('/', File.separatorChar);
		}
		if (File.separatorChar != '\\') {
			fileName = fileName.replace('\\', File.separatorChar);
		}
		return fileName;
	}
	
	/**
	 * Like zipFiles, but each name is resolved against baseDir and stored exactly as given, so
	 * baseDir never appears in the archive.
	 */
	public static void zipFilesRelative(String zipFile, String baseDir, Vector srcFileVector) throws IOException {
		ZipOutputStream zos = null;
		RandomAccessFile raf = null;
		int i = 0;
		byte[] barray = new byte[1024];
		String srcFile = "";
		int indx = 0;
		File fsrc;
		baseDir = withTrailingSeparator(baseDir);
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile, appendMode));
		} catch (IOException e) {
			System.out.println("Cannot create zip file " + zipFile);
			throw e;
		}
		for (; indx < srcFileVector.size(); indx++) {
			srcFile = (String) srcFileVector.elementAt(indx);
			fsrc = new File(baseDir + srcFile);
			if (fsrc.isFile()) {
				try {
					CRC32 crc = new CRC32();
					raf = new RandomAccessFile(baseDir + srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1)
							crc.update(barray, 0, i);
					} while (i != -1);
					raf.close();
					// The entry name is the caller's relative name with "/" separators: baseDir
					// "C:\proj\" and "src\A.java" are stored as "src/A.java".
					ZipEntry ze = new ZipEntry(srcFile.replace('\\', '/'));
					ze.setMethod(compressionMethod);
					ze.setSize(fsrc.length());
					ze.setTime(fsrc.lastModified());
					ze.setCrc(crc.getValue());
					zos.putNextEntry(ze);
					raf = new RandomAccessFile(baseDir + srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1)
							zos.write(barray, 0, i);
					} while (i != -1);
					zos.closeEntry();
					raf.close();
				} catch (IOException e) {
					System.out.println("Error adding file " + baseDir + srcFile);
					e.printStackTrace();
					throw e;
				}
			} else {
				boolean saveRecurse = recurseDirectories;
				if (srcFile.startsWith("-r")) {
					recurseDirectories = true;
					srcFile = srcFile.substring(2);
				}
				File src = new File(baseDir + srcFile);
				String sDir = "";
				String filter = "";
				if (srcFile.indexOf('*') > -1) {
					sDir = withTrailingSeparator(srcFile.substring(0, srcFile.indexOf('*')));
					filter = srcFile.substring(srcFile.indexOf('*') + 1);
					if (filter.equals(".*")) {
						filter = "";
					}
				} else {
					sDir = withTrailingSeparator(srcFile);
				}
				// Only when no baseDir was given is it taken from the ".\" marker; the new value
				// then stays in effect for the remaining items of the vector.
				if (baseDir.length() == 0) {
					if (sDir.length() == 0) {
						sDir = "." + File.separator;
					}
					int il = sDir.lastIndexOf(".\\");
					baseDir = sDir.substring(0, il + 1);
					if (il > -1) {
						sDir = sDir.substring(il + 2);
					}
				}
				src = new File(baseDir + sDir);
				if (!src.exists()) {
					System.out.println("Directory " + sDir + " does not exist");
					recurseDirectories = saveRecurse;
					zos.close();
					return;
				}
				String zFileName = new File(zipFile).getCanonicalPath();
				addDirectoryToZip(zFileName, zos, baseDir, sDir, filter);
				recurseDirectories = saveRecurse;
			}
		}
		try {
			zos.close();
		} catch (IOException e) {
			System.out.println("Error closing zip file " + zipFile);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Same item handling as zipFilesRelative, but it writes into a stream the caller opened and
	 * neither opens nor closes it, even when a directory is missing and it returns early.
	 */
	public static void addFilesToZip(String zipFile, ZipOutputStream zos, String baseDir, Vector srcFileVector) throws IOException
	{
		RandomAccessFile raf = null;
		int i = 0;
		byte[] barray = new byte[1024];
		String srcFile = "";
		int indx = 0;
		File fsrc;
		baseDir = withTrailingSeparator(baseDir);
		for (indx = 0; indx < srcFileVector.size(); indx++) {
			srcFile = (String) srcFileVector.elementAt(indx);
			fsrc = new File(baseDir + srcFile);
			if (fsrc.isFile()) {
				try {
					CRC32 crc = new CRC32();
					raf = new RandomAccessFile(baseDir + srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1)
							crc.update(barray, 0, i);
					} while (i != -1);
					raf.close();
					ZipEntry ze = new ZipEntry(srcFile.replace('\\', '/'));
					ze.setMethod(compressionMethod);
					ze.setSize(fsrc.length());
					ze.setTime(fsrc.lastModified());
					ze.setCrc(crc.getValue());
					zos.putNextEntry(ze);
					raf = new RandomAccessFile(baseDir + srcFile, "r");
					do {
						i = raf.read(barray);
						if (i != -1)
							zos.write(barray, 0, i);
					} while (i != -1);
					zos.closeEntry();
					raf.close();
				} catch (IOException e) {
					System.out.println("Error adding file " + baseDir + srcFile);
					e.printStackTrace();
					throw e;
				}
			} else {
				boolean saveRecurse = recurseDirectories;
				if (srcFile.startsWith("-r")) {
					recurseDirectories = true;
					srcFile = srcFile.substring(2);
				}
				File src = new File(baseDir + srcFile);
				String sDir = "";
				String filter = "";
				if (srcFile.indexOf('*') > -1) {
					sDir = withTrailingSeparator(srcFile.substring(0, srcFile.indexOf('*')));
					filter = srcFile.substring(srcFile.indexOf('*') + 1);
					if (filter.equals(".*")) {
						filter = "";
					}
				} else {
					sDir = withTrailingSeparator(srcFile);
				}
				if (baseDir.length() == 0) {
					if (sDir.length() == 0) {
						sDir = "." + File.separator;
					}
					int il = sDir.lastIndexOf(".\\");
					baseDir = sDir.substring(0, il + 1);
					if (il > -1) {
						sDir = sDir.substring(il + 2);
					}
				}
				src = new File(baseDir + sDir);
				if (!src.exists()) {
					System.out.println("Directory " + sDir + " does not exist");
					recurseDirectories = saveRecurse;
					return;
				}
				String zFileName = new File(zipFile).getCanonicalPath();
				addDirectoryToZip(zFileName, zos, baseDir, sDir, filter);
				recurseDirectories = saveRecurse;
			}
		}
	}
	
	// a name ending in a separator sums the sizes of all entries under that directory
	public static long entrySize(String zipFile, String zipEntryName) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		// Stays -1 when nothing matches.
		long tamanho = -1;
		try {
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				zis.closeEntry();
				// A name ending in a separator matches at any depth: "lib/" counts "lib/a.jar" and
				// "x/lib/b.jar". Math.max turns the -1 start into 0 on the first match, so sizes
				// 10 and 20 sum to 30.
				if ((zipEntryName.endsWith("/") || zipEntryName.endsWith("\\")) && ("/" + ze.getName()).contains("/" + zipEntryName)) {
					tamanho = Math.max(tamanho, 0) + ze.getSize();
				} else {
					// Otherwise the size of the first entry whose last name component equals the
					// name is returned at once.
					String entryFileName = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
					if (entryFileName.equals(zipEntryName)) {
						zis.close();
						return ze.getSize();
					}
					zis.closeEntry();
				}
			}
			return tamanho;
		} finally {
			zis.close();
		}
	}
	
	/**
	 * Writes one entry from bytes held in memory, using the stream's current default method, since
	 * no size, CRC or method is set here.
	 */
	public static void writeEntry(String nomeEntry, ZipOutputStream zos, byte[] dados) throws IOException {
		zos.putNextEntry(new ZipEntry(nomeEntry));
		zos.write(dados);
		zos.closeEntry();
	}
	
	/**
	 * Copies each plain file flat into dDir, keeping only its name, and hands directory patterns
	 * parsed as in zipFiles to copyDirectory.
	 */
	public static void copyFiles(String dDir, Vector srcFileVector) throws IOException {
		RandomAccessFile raf = null;
		RandomAccessFile rafS = null;
		int i = 0;
		byte[] barray = new byte[1024];
		String srcFile = "";
		String destDir = withTrailingSeparator(dDir);
		String destFile = "";
		int indx = 0;
		File fsrc;
		File fdest;
		for (; indx < srcFileVector.size(); indx++) {
			srcFile = normalizeSeparators((String) srcFileVector.elementAt(indx));
			fsrc = new File(srcFile);
			if (fsrc.isFile()) {
				try {
					destFile = srcFile;
					// Everything up to the last separator is dropped, so "C:\src\a.txt" copied to
					// "D:\out\" becomes "D:\out\a.txt".
					int il = destFile.lastIndexOf(File.separator);
					if (il > -1) {
						destFile = destFile.substring(il + 1);
					}
					destFile = destDir + destFile;
					int index = destFile.lastIndexOf(File.separator);
					if (index >= 0) {
						String fPath = destFile.substring(0, index);
						File f = new File(fPath + File.separator);
						if (!f.isDirectory()) {
							f.mkdirs();
						}
					}
					System.out.println("  Copying " + srcFile + " to " + destDir + "... ");
					fdest = new File(destFile);
					// Canonical paths catch the same file reached two ways; copying it onto itself
					// ends the whole loop through return, not an exception.
					if (!fsrc.getCanonicalPath().equals(fdest.getCanonicalPath())) {
						// Deleted first for the same reason as in extractEntries: a "rw"
						// RandomAccessFile keeps the old length.
						fdest.delete();
						rafS = new RandomAccessFile(srcFile, "r");
						raf = new RandomAccessFile(destFile, "rw");
						do {
							i = rafS.read(barray);
							if (i != -1)
								raf.write(barray, 0, i);
						} while (i != -1);
						raf.close();
						rafS.close();
					} else {
						System.out.println("You can't copy " + srcFile + " file onto itself");
						return;
					}
				} catch (IOException e) {
					System.out.println("  Error adding file " + srcFile);
					e.printStackTrace();
					throw e;
				}
			} else {
				boolean saveRecurse = recurseDirectories;
				if (srcFile.startsWith("-r")) {
					recurseDirectories = true;
					srcFile = srcFile.substring(2);
				}
				File src = new File(srcFile);
				String sDir = "";
				String filter = "";
				if (srcFile.indexOf('*') > -1) {
					sDir = withTrailingSeparator(srcFile.substring(0, srcFile.indexOf('*')));
					filter = srcFile.substring(srcFile.indexOf('*') + 1);
					if (filter.equals(".*")) {
						filter = "";
					}
				} else {
					sDir = withTrailingSeparator(srcFile);
				}
				if (sDir.length() == 0) {
					sDir = "." + File.separator;
				}
				// The trailing separator is removed before the existence check.
				src = new File(sDir.substring(0, sDir.length() - 1));
				if (!src.exists()) {
					System.out.println("Directory " + sDir + " does not exist");
					recurseDirectories = saveRecurse;
					return;
				}
				// Here the marker is "." plus the platform separator; without it the whole
				// directory becomes baseDir and sDir is empty, so its files go straight into
				// destDir.
				int il = sDir.lastIndexOf("." + File.separator);
				String baseDir = "";
				if (il > -1) {
					baseDir = sDir.substring(0, il + 1);
					sDir = sDir.substring(il + 2);
				} else {
					baseDir = sDir;
					sDir = "";
				}
				copyDirectory(destDir, baseDir, sDir, filter);
				recurseDirectories = saveRecurse;
			}
		}
	}
	
	/**
	 * Collects the matching files of one folder and passes them to copyFiles aimed at destDir +
	 * srcDir, after recursing into subfolders when recurseDirectories is set.
	 */
	public static void copyDirectory(String destDir, String baseDir, String srcDir, String filter) throws IOException {
		String sDir = withTrailingSeparator(srcDir);
		String fullDir = withTrailingSeparator(baseDir) + sDir;
		File src = new File(fullDir);
		if (!src.exists()) {
			System.out.println("Directory " + fullDir + " does not exist");
			return;
		}
		String[] files = src.list();
		if (files == null) {
			return;
		}
		boolean doAdd = false;
		Vector v = new Vector();
		for (int i = 0; i < files.length; i++) {
			String ssFile;
			// For the working directory itself bare names are used instead of a "./" prefix.
			if (fullDir.equals("." + File.separator)) {
				ssFile = files[i];
			} else {
				ssFile = fullDir + files[i];
			}
			File sFile = new File(ssFile);
			if (sFile.isDirectory()) {
				if (recurseDirectories) {
					copyDirectory(destDir, baseDir, sDir + files[i], filter);
				}
			} else {
				doAdd = false;
				if (filter.length() == 0) {
					doAdd = true;
				} else {
					if (files[i].endsWith(filter)) {
						doAdd = true;
					}
				}
				if (doAdd) {
					v.addElement(ssFile);
				}
			}
		}
		try {
			// Because srcDir is appended to destDir, files from "a\b" under baseDir land in
			// destDir\a\b; the vector holds only files, so copyFiles takes its plain-file path for
			// each.
			copyFiles(withTrailingSeparator(destDir) + srcDir, v);
		} catch (IOException io) {
			io.printStackTrace();
			throw io;
		}
	}
	
	/**
	 * Copies the matching files of baseDir + srcDir into destDir + srcDir, so the folders below
	 * baseDir are kept.
	 */
	public static void copyDirectoryPreserveStructure(String destDir, String baseDir, String srcDir, String filter) throws IOException {
		// Prints its arguments before doing any work.
		System.out.println("copyDirectorySaveStructure(" + destDir + "," + baseDir + "," + srcDir + "," + filter + ")");
		String sDir = withTrailingSeparator(srcDir);
		String fullDir = withTrailingSeparator(baseDir) + sDir;
		System.out.println("  Processing directory " + fullDir + "...");
		File src = new File(fullDir);
		if (!src.exists()) {
			System.out.println("  Directory " + fullDir + " does not exist");
			return;
		}
		String[] files = src.list();
		if (files == null) {
			System.out.println("  files are null");
			return;
		}
		boolean doAdd = false;
		Vector v = new Vector();
		for (int i = 0; i < files.length; i++) {
			String ssFile;
			// This test uses a literal backslash, so on other platforms the working directory
			// still takes the prefixed branch.
			if (fullDir.equals(".\\")) {
				ssFile = files[i];
			} else {
				ssFile = fullDir + files[i];
				System.out.println("  file to copy ssFile: " + ssFile);
			}
			File sFile = new File(ssFile);
			if (sFile.isDirectory()) {
				System.out.println("  the sFile is a dir");
				if (recurseDirectories) {
					copyDirectoryPreserveStructure(destDir, baseDir, sDir + files[i], filter);
				}
			} else {
				doAdd = false;
				if (filter.length() == 0) {
					doAdd = true;
				} else {
					if (files[i].endsWith(filter)) {
						doAdd = true;
					}
				}
				if (doAdd) {
					v.addElement(ssFile);
				}
			}
		}
		try {
			// sDir already ends in a separator, which withTrailingSeparator inside copyFiles
			// leaves unchanged.
			copyFiles(withTrailingSeparator(destDir) + sDir, v);
		} catch (IOException io) {
			io.printStackTrace();
			throw io;
		}
	}
	
	/**
	 * Joins two paths with exactly one separator between them. "a\" + "\b", "a" + "b" and "a\" +
	 * "b" all give "a\b". An empty first path gives "b" for both "\b" and "b", relative to the
	 * working directory.
	 */
	private static String joinPaths(String previousDir, String nextDir) {
		String concat = null;
		if (previousDir.length() == 0 || previousDir.endsWith(File.separator)) {
			if (nextDir.startsWith(File.separator)) {
				concat = previousDir + nextDir.substring(1);
			} else {
				concat = previousDir + nextDir;
			}
		} else {
			if (nextDir.startsWith(File.separator)) {
				concat = previousDir + nextDir;
			} else {
				concat = previousDir + File.separator + nextDir;
			}
		}
		return concat;
	}
	
	/**
	 * Unlike extractEntries, keeps each entry's folder path below caminhoDestino, creating folders
	 * as needed.
	 */
	public static void unzipStream(InputStream is, String caminhoDestino) throws IOException {
		ZipInputStream in = new ZipInputStream(is);
		ZipEntry entry = null;
		while ((entry = in.getNextEntry()) != null) {
			// The separator is appended only once, on the first entry; a blank destination leaves
			// names relative to the working directory.
			if (!caminhoDestino.trim().equals("") && !caminhoDestino.endsWith(String.valueOf(File.separatorChar))) {
				caminhoDestino = caminhoDestino + File.separatorChar;
			}
			File arquivoTemp = new File(caminhoDestino + entry.getName());
			File diretorioBase = new File(caminhoDestino.trim().equals("") ? "." : caminhoDestino);
			// The containment check runs before any folder or file is created for the entry.
			if (!isWithin(diretorioBase, arquivoTemp)) {
				throw new IOException("Entry " + entry.getName() + " is outside of " + diretorioBase.getPath());
			}
			if (entry.isDirectory()) {
				arquivoTemp.mkdirs();
			} else {
				if (arquivoTemp.getParentFile() != null && !arquivoTemp.getParentFile().exists()) {
					arquivoTemp.getParentFile().mkdirs();
				}
				// writeStream reads only up to the end of the current entry, so the loop can go on
				// to getNextEntry.
				writeStream(in, caminhoDestino + entry.getName());
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The separator on the prefix keeps
	 * "/data/app2" from passing as inside "/data/app", and the base itself counts as inside.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Copies until read returns 0 or -1 and leaves is open so a ZipInputStream can advance to its
	 * next entry; a failure to close the output is printed, not thrown.
	 */
	private static void writeStream(InputStream is, String caminhoDestino) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(caminhoDestino);
			byte[] bytesArquivo = new byte[1024];
			int bytesLidos = 0;
			while ((bytesLidos = is.read(bytesArquivo)) > 0) {
				fos.write(bytesArquivo, 0, bytesLidos);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
