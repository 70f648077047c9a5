package lanrenor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Message digest of one algorithm from one provider, given out as lowercase hex.
 */
public class HashDigest {

	private MessageDigest digest;

	/**
	 * An unknown algorithm or provider is a programming error, so it is thrown unchecked.
	 */
	public HashDigest(String provider, String algorithm) {

		try {
			this.digest = MessageDigest.getInstance(algorithm, provider);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void update(byte[] data, int offset, int length) {

		this.digest.update(data, offset, length);
	}

	/**
	 * Digest of the bytes given so far; a copy is finished, so more bytes may still be added.
	 */
	public String getValue() {

		StringBuilder hex = new StringBuilder();
		try {
			// Digests a clone, because digest() resets the digest it is called on; updates go on
			// from the same bytes.
			for (byte b : ((MessageDigest) this.digest.clone()).digest()) {
				// Two hex digits per byte, so 0x0a gives "0a" and a SHA-1 gives 40 characters.
				hex.append(String.format("%02x", b));
			}
		} catch (CloneNotSupportedException e) {
			// Cloning a digest depends on its provider; a failure is thrown unchecked.
			throw new IllegalStateException(e);
		}
		return hex.toString();
	}
}
