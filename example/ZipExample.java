import br.gov.serpro.comum.progresso.IMostrarProgresso;
import lanrenor.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's files, prints the zip's entries, then extracts that folder of the zip into dest,
 * printing the progress of both. Run from the project root after mvn -B -q compile:
 * java -cp target/classes example/ZipExample.java <folder> <zip> <dest>
 */
public class ZipExample {

    /**
     * Progress window that prints the percentages; exibir() waits until the controller closes it.
     */
    static class ConsoleWindow implements IMostrarProgresso {

        private final CountDownLatch closed = new CountDownLatch(1);

        public void exibir() {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; exibir() then returns before the
                // window is closed.
                Thread.currentThread().interrupt();
            }
        }

        public void atualizarProgresso(int percentual) {
            System.out.println("  " + percentual + "%");
        }

        public void fechar() {
            closed.countDown();
        }
    }

    /**
     * Exits with a usage line when fewer than three arguments are given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: java -cp target/classes example/ZipExample.java <folder> <zip> <dest>");
            return;
        }
        File folder = new File(args[0]);
        // Sums only the folder's own files, since zipDirectoryWithProgress passes over subfolders,
        // so the total matches the bytes zipped.
        long totalSize = 0;
        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                totalSize += f.length();
            }
        }

        System.out.println("Zipping " + folder + " into " + args[1]);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(args[1]));
        ZipUtil.zipDirectoryWithProgress(zos, args[0], "", new ConsoleWindow(), 0, totalSize);
        // Must close before listEntries reads the zip, because the zip's central directory is
        // written on close.
        zos.close();

        ZipUtil.listEntries(args[1]);

        System.out.println("Extracting " + folder.getName() + "/ into " + args[2]);
        // Extracts only the entries under the folder's own name, with the same total as zipping.
        ZipUtil.unzipWithProgress(args[1], args[2], folder.getName(), new ConsoleWindow(), 0, totalSize);
    }
}
