package lanrenor;

/**
 * Checked exception that ZipUtil.zipListWithProgress may throw.
 */
public class ExtractionException extends Exception {
}
