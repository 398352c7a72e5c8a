// Stand-in for the PBX: its call model.
package de.starface.ch.processing.model;

public class CallModel {

	public CallContextMapper getCallContextMapper() {
		return new CallContextMapper();
	}
}
