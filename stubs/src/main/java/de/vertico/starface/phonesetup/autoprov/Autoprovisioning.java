// Stand-in for the PBX: its autoprovisioning of phones.
package de.vertico.starface.phonesetup.autoprov;

public class Autoprovisioning {

	private boolean autoprovEnabled = true;

	public void setAutoprovEnabled(boolean autoprovEnabled) {
		this.autoprovEnabled = autoprovEnabled;
		System.out.println("Autoprovisioning " + (autoprovEnabled ? "switched on" : "switched off"));
	}
}
