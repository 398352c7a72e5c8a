// Stand-in for the PBX: its release.
package de.vertico.starface;

public final class StarfaceReleaseInfo {

	/** The stand-in PBX's own version. */
	private static final String VERSION = "1.0.0.0";

	private StarfaceReleaseInfo() {
	}

	public static String getVersion() {
		return VERSION;
	}
}
