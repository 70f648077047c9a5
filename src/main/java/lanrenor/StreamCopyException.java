package lanrenor;

/**
 * Checked exception for a stream copy that failed, such as in DigestStreamCopyTask.
 */
public class StreamCopyException extends Exception {

	public StreamCopyException(final String message, final Throwable originalException) {

		// The original exception becomes the cause, so getCause() returns it.
		super(message, originalException);
	}
}
