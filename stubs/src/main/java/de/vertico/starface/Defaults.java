// Stand-in for the PBX: its fixed paths.
package de.vertico.starface;

public final class Defaults {

	private Defaults() {
	}

	public static final class Asterisk {

		/** The folder of received faxes, "<id>.pdf" each: the setting pbx.faxStorage, ending in '/'. */
		public static final String FAX_STORAGE = System.getProperty("pbx.faxStorage", "/var/spool/fax/");

		private Asterisk() {
		}
	}
}
