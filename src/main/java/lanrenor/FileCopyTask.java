/*
 * Copies one file stream to another in 8 KB chunks on the task's thread, counting bytes so that
 * progress is a percentage of the size given at construction. Cancel sets a flag and also closes
 * both streams from the calling thread, so the copy's next read or write fails and the loop ends.
 * Both streams are closed once the copy ends, whatever its outcome.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.ProgressTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopyTask extends ProgressTask {

    final int bufferSize = 8192;
    FileOutputStream output;
    FileInputStream input;
    long bytesCopied = 0;
    /**
     * A float, so the division in getProgress is done in floating point and not as integer
     * division.
     */
    float totalSize = 0;
    volatile boolean cancelled = false;

    public FileCopyTask(FileInputStream inputFile, FileOutputStream outputFile, long fileSize) {
        this.output = outputFile;
        this.input = inputFile;
        this.totalSize = fileSize;
    }

    @Override
    public void run() {
        copyData();
    }

    private void copyData() {
        try {
            byte[] data = new byte[bufferSize];
            int bytesRead = 0;
            while ((bytesRead = input.read(data)) != -1 && !cancelled) {
                output.write(data, 0, bytesRead);
                bytesCopied += bytesRead;
            }
            output.flush();

        } catch (IOException e) {
            // A cancel closes the streams under the copy, which is not an error of the copy.
            if (!cancelled) {
                setError(e);
            }
            e.printStackTrace();
            System.out.println("Erro na thread de c\u00ef\u00bf\u00bdpia do Arquivo " + e.getMessage());
        } finally {
            // Closes the output first, then the input, even when closing the output throws.
            try {
                try {
                    output.close();
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                setError(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getProgress() {
        // Example: 4096 bytes copied of 16384 gives 4096 / 16384.0 * 100 = 25.
        return (int) (bytesCopied / totalSize * 100f);
    }

    @Override
    public void cancel() {
        try {
            cancelled = true;
            // The flag is set before the streams are closed, so the copy thread sees it when its
            // read or write then fails.
            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getSource() {
        return input;
    }
}
