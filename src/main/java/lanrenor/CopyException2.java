package lanrenor;

/**
 * Checked exception that ZipUtil.zipListWithProgress may throw.
 */
public class CopyException2 extends Exception {
}
