// Stand-in for the PBX: its persons and accounts.
package de.vertico.starface.persistence.connector;

public class PersonAndAccountHandler {

	/** The stand-in PBX's accounts are its installed users (pbx.maxUsers). */
	public int getAccountCountWithoutRoot() {
		return Integer.getInteger("pbx.maxUsers", 0);
	}
}
