/*
 * Wraps a FileInputStream opened on a path and counts the bytes returned by its read methods, so
 * getProgress can report how much of the file, whose length is taken at construction, has been
 * consumed. Mark, reset, skip and available pass straight through without changing the count.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.MonitoredInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressInputStream extends MonitoredInputStream {

    /**
     * A float, so the division in getProgress is done in floating point.
     */
    private float totalSize = 0;
    private long bytesRead = 0;
    private FileInputStream input;

    public ProgressInputStream(String filePath) throws FileNotFoundException {
        File file = new File(filePath);
        input = new FileInputStream(file);
        totalSize = file.length();
    }

    @Override
    public int getProgress() {

        try
        {
            // An empty file is read to its end from the start; 0/0 would give NaN, cast to 0.
            if (totalSize == 0) {
                return 100;
            }
            // Example: 300 bytes read of a 1200-byte file gives 300 / 1200.0 * 100 = 25.
            return (int) (bytesRead / totalSize * 100f);

        }
        catch (Exception e)
        {
            // Any failure while computing is reported as complete.
            e.printStackTrace();
            return 100;
        }
    }

    @Override
    public int read() throws IOException {

        int x = input.read();

        // -1 marks the end of the stream and is not a byte, so it is not counted.
        if (x != -1) {
            this.bytesRead++;
        }

        return x;
    }

    @Override
    public int available() throws IOException {

        return input.available();
    }

    @Override
    public void close() throws IOException {

        input.close();
    }

    @Override
    public synchronized void mark(int readlimit) {

        input.mark(readlimit);
    }

    @Override
    public boolean markSupported() {

        return input.markSupported();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int x = input.read(buffer, off, len);

        if (x != -1) {
            this.bytesRead += x;
        }

        return x;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int x = input.read(buffer);

        if (x != -1) {
            this.bytesRead += x;
        }

        return x;
    }

    @Override
    public synchronized void reset() throws IOException {

        input.reset();
    }

    @Override
    public long skip(long n) throws IOException {

        // Skipped bytes are not added to bytesRead, so a skip leaves progress where it was.
        return input.skip(n);
    }
}
