package br.gov.serpro.comum.progresso;

import java.io.InputStream;

/**
 * Input stream that tells how far through its source the reader is.
 */
public abstract class MonitoredInputStream extends InputStream {

	/**
	 * Percentage of the source read so far, from 0 to 100.
	 */
	public abstract int getProgress();
}
