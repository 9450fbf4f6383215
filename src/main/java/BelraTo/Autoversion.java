package BelraTo;

/**
 * Provides API and library version information
 */
public final class Autoversion {
	/**
	 * Must stay parseable as a double: "1.64" gives 1.64, but "1.6.4" would throw.
	 */
	public static final String versionString = "1.64";

	/**
	 * Returns the revision as double value
	 * 
	 * @return The version number
	 */
	public static double getVersionDouble() {
		return Double.parseDouble(versionString);
	}
}
