// Stand-in for the PBX: licence key helpers.
package de.starface.license.manager;

public final class LicenseUtil {

	private LicenseUtil() {
	}

	/** Groups a key in fives joined by '-': "abcdefghij" gives "abcde-fghij". */
	public static String formatLicenseKey(String key) {
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < key.length(); i += 5) {
			formatted.append(i == 0 ? "" : "-").append(key, i, Math.min(i + 5, key.length()));
		}
		return formatted.toString();
	}
}
