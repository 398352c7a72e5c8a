// Stand-in for the PBX: its autoprovisioning of phones.
package de.vertico.starface.phonesetup.autoprov;

public class Autoprovisioning {

	public void setAutoprovEnabled(boolean autoprovEnabled) {
		System.out.println("Autoprovisioning " + (autoprovEnabled ? "switched on" : "switched off"));
	}
}
