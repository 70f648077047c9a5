/*
 * Checked exception raised when a file operation fails, such as a directory that cannot be
 * created, with the usual Exception constructors.
 */
package lanrenor;

public class FileOperationException extends Exception {

	public FileOperationException() {}

	public FileOperationException(final String message) {

		super(message);
	}

	public FileOperationException(final String message, final Throwable originalException) {

		super(message, originalException);
	}

	public FileOperationException(final Throwable originalException) {

		super(originalException);
	}
}
