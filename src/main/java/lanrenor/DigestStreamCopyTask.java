/*
 * Copies a monitored input stream to an output stream in 1 KB chunks and feeds each chunk to a
 * SHA1 digest, so getHashValue gives the hash of the bytes copied. Progress is read from the input
 * stream, and cancel only sets a flag that the copy loop tests.
 */
package lanrenor;

import br.gov.serpro.comum.progresso.MonitoredInputStream;
import br.gov.serpro.comum.progresso.ProgressTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DigestStreamCopyTask extends ProgressTask<InputStream, String> {
	
	private OutputStream output;
	private MonitoredInputStream input;
	private volatile boolean cancelled = false;
	private HashDigest digest;
	
	public DigestStreamCopyTask(MonitoredInputStream inputStream, OutputStream outputStream) {
		
		this.output = outputStream;
		this.input = inputStream;
		this.digest = new HashDigest("SUN", "SHA1");
	}
	
	@Override
	public void cancel() {
	
		this.cancelled = true;
	}
	
	
	
	@Override
	public InputStream getSource() {

		return this.input;
	}
	
	@Override
	public String getHashValue() {
	
		return this.digest.getValue();
	}

	@Override
	public int getProgress() {
	
		return this.input.getProgress();
	}

	@Override
	public void run() {

		try
		{
			
			byte[] data = new byte[1024];
			int bytesRead = 0;
			
			// The read comes before the flag test, so after a cancel the chunk just read is
			// neither written nor hashed.
			while ((bytesRead = this.input.read(data)) != -1 && ! cancelled){
				
				output.write(data, 0, bytesRead);
				digest.update(data, 0, bytesRead);
			}
		}
		catch(Exception e)
		{
			super.setError(new StreamCopyException("Erro ao copiar Stream.", e));
		}
		finally{
			
			try {
				
				// The nested finally closes the output even when closing the input throws, and a
				// failed close goes through the same error path as a failed copy.
				try {
					this.input.close();
				} finally {
					this.output.close();
				}
				
			} catch (IOException e) {
				
				super.setError(new StreamCopyException("Erro ao copiar Stream.", e));
			}
		}
	}
}
