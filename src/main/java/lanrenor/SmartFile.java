package lanrenor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

import org.apache.commons.io.FileSystemUtils;

/**
 * File with helpers for copying, deleting, space checks and path names.
 */
public class SmartFile extends File {

	final int bufferSize = 8192;
	String filePath = null;

	public SmartFile(String path) {
		super(path);
		this.filePath = path;
	}

	/**
	 * Reads the line ending just before the file pointer, scanning back one byte at a time, and
	 * leaves the pointer before that line's terminator. Bytes become chars one to one, so only
	 * single-byte encodings read correctly. Returns null when nothing is left at the start.
	 */
	public static String readPreviousLine(RandomAccessFile raf) throws IOException{

		  StringBuffer line = new StringBuffer();
		  int ch = -1;
		  boolean eol = false;
		  // Posição imediatamente anterior ao cursor de RAF.
		  long pos = raf.getFilePointer() - 1;

		  while (!eol) {
		     // Before the start of the file there is nothing left to read.
		     raf.seek(Math.max(pos, 0));

		     ch = pos < 0 ? -1 : raf.read();
		     switch (ch) {

		        case -1:
		        case '\n':
		   
		           eol = true;
		           raf.seek(Math.max(pos, 0));
		           break;

		        case '\r':

		           // Passes over the '\r' of a CRLF pair whose '\n' ended the previous line.
		           if ((raf.read()) != '\n') {
		              eol = true;
		              raf.seek(pos);
		           }
		           break;

		        default:
		           line.append((char) ch);
		           break;
		     }
		     pos = pos - 1;
		  }

		  if (ch == -1 && line.length() == 0) {
		     return null;
		  }

		  return reverse(line.toString());
		}

   private static String reverse(String string) {

		   char[] chars = new char[string.length()];
		   StringBuilder stringBuilder = new StringBuilder();

		   string.getChars(0, string.length(), chars, 0);

		   for (int i = string.length()-1; i > -1; i--) {
		     stringBuilder.append(chars[i]);
		   }
		   return stringBuilder.toString();
	}


    /**
     * Creates the destination's parent folder, then opens both streams; the returned task owns and
     * closes them.
     */
    public FileCopyTask createCopyTask(String destPath) throws FileOperationException, IOException {

        ensureDirectory(new File(destPath).getAbsoluteFile().getParent());
        FileInputStream fis = new FileInputStream(this.getCanonicalPath());
        FileOutputStream fos = new FileOutputStream(destPath);

        return new FileCopyTask(fis, fos, this.length());
    }


    /**
     * Cria o diretório especificado em destPath se necessário.
     *
     * @param destPath Diretório a ser criado
     * @throws FileOperationException
     */
    public void ensureDirectory(String destPath) throws FileOperationException {

        boolean dirOk = true;
        File dir = new File(destPath);

        if (!dir.exists()) {
            // mkdirs false with dir still absent is a failure; an existing dir is accepted as is.
            dirOk = dir.mkdirs();
        }

        if (!dirOk) {
            throw new FileOperationException(String.format("N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel criar o diret\u00ef\u00bf\u00bdrio %s", destPath));
        }
    }


    /**
     * Deletes depth first and stops at the first failure, leaving the rest in place.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null on I/O error, which would throw here.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }


    /**
     * Best effort: failed deletes are ignored.
     */
    public static void deleteAll(File[] files) {
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {

                files[i].delete();

            } else if (files[i].isDirectory()) {

                File[] subFiles = files[i].listFiles();
                deleteAll(subFiles);
                files[i].delete();
            }
        }
    }


    /**
     * Este método avalia se um arquivo pode ou não ser escrito,
     * abrindo uma stream RandomAccess para leitura e escrita e
     * verificando se ocorreu alguma exceção.
     */
    public boolean isWritable() {

        RandomAccessFile raf = null;
        boolean erase = false;

        try {

            if (!this.exists()) {
                erase = true;
            }

            // Opening with "rw" creates a missing file; erase removes it again so the check leaves
            // no trace.
            raf = new RandomAccessFile(this.filePath, "rw");
            return this.canWrite();

        } catch (IOException e) {
            return false;

        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }

                if (erase) {
                    this.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    public boolean isReadable() {
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(this.filePath, "r");
            return this.canRead();

        } catch (FileNotFoundException e) {

            // Any open failure, a missing file included, means the file cannot be read.
            return false;

        } finally {

            try {
                if (raf != null) {
                    raf.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public boolean hasEnoughSpaceOn(SmartFile destDir) throws IOException {

        // Em Windows 95, 98, NT e Me a verificação de espaço livre é ignorada.
        StringTokenizer osTokenizer = new StringTokenizer(System.getProperty("os.name"));
        // The first word of os.name is dropped, so "Windows 98" is checked by "98".
        osTokenizer.nextToken();//descarta a primeira palavra do nome do sistema

        if (osTokenizer.hasMoreTokens()) {
            String osVersion = osTokenizer.nextToken();

            if (osVersion.equals("95") || osVersion.equals("98") || osVersion.equalsIgnoreCase("NT") || osVersion.equalsIgnoreCase("Me")) {
                return true;
            }
        }
        // Sizes are compared in whole KB: a 1500-byte file counts as 1 KB.
        return ((this.length() / 1024) < FileSystemUtils.freeSpaceKb(destDir.getCanonicalPath()));
    }


    public static boolean hasEnoughSpaceFor(long fileSize, String destDirPath) throws IOException {

        // Em Windows 95, 98, NT e Me a verificação de espaço livre é ignorada.
        StringTokenizer osTokenizer = new StringTokenizer(System.getProperty("os.name"));
        osTokenizer.nextToken();//descarta a primeira palavra do nome do sistema

        if (osTokenizer.hasMoreTokens()) {
            String osVersion = osTokenizer.nextToken();

            if (osVersion.equals("95") || osVersion.equals("98") || osVersion.equalsIgnoreCase("NT") || osVersion.equalsIgnoreCase("Me")) {
                return true;
            }
        }
        return (fileSize / 1024) < FileSystemUtils.freeSpaceKb(new File(destDirPath).getCanonicalPath());
    }


    public static String getFileName(String path) {

        // * Normalize path delimiters.
        // * Create a new File object to make use of File functionality.
        return new File(path.replace('\\', '/')).getName();
    }


    public static String getExtension(String fileName) {

        if (fileName.contains(".")) {
            // Includes the dot: "a.tar.gz" gives ".gz". Null when there is none.
            return fileName.substring(fileName.lastIndexOf("."));

        } else {
            return null;
        }
    }


    public static String replaceExtension(String fileName, String extension) {
        return fileName.substring(0, fileName.length() - getExtension(fileName).length()) + extension;
    }


    /**
     * Converts both separators to the platform one and adds a trailing separator; empty input
     * stays empty.
     */
    public static String normalizeDirPath(String dir) {

        if (dir.length() == 0) {
            return "";
        }

        // Replace both '\' and '/' with the platform separator
        dir = dir.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        // Ensure the last character is the separator
        char lastChar = dir.charAt(dir.length() - 1);

        if (lastChar == File.separatorChar) {
            return dir;
        } else {
            return dir + File.separator;
        }
    }




    public static void writeStreamToFile(InputStream input, String destPath) throws IOException {

        // To write file contents
        FileOutputStream output = null;
        // The absolute path has a parent folder even for a bare file name.
        new File(destPath).getAbsoluteFile().getParentFile().mkdirs();

        try {

            // Create new file
            output = new FileOutputStream(destPath);

            // Buffer for the bytes read
            int read = 0;
            byte[] bytes = new byte[1024];

            // Read from the stream and write to file
            while ((read = input.read(bytes)) > 0) {
                output.write(bytes, 0, read);
            }
        }
        finally {

            if (output != null) {
                try {
                    output.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
