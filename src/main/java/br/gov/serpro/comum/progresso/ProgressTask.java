package br.gov.serpro.comum.progresso;

/**
 * Long task run on its own thread; a ProgressController reports its progress. An error is kept
 * for the caller to read after join().
 */
public abstract class ProgressTask<S, H> extends Thread {

	/**
	 * Set on the task's thread. join() makes the value visible to the caller without further
	 * locking.
	 */
	private Exception error = null;

	/**
	 * Percentage done, from 0 to 100.
	 */
	public abstract int getProgress();

	public abstract void cancel();

	public abstract S getSource();

	/**
	 * Hash of the data processed; null unless the task computes one.
	 */
	public H getHashValue() {

		// Tasks that compute a hash override this.
		return null;
	}

	protected void setError(Exception error) {

		this.error = error;
	}

	public Exception getError() {

		return this.error;
	}
}
