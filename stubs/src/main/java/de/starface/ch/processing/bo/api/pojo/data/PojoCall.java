// Stand-in for the PBX: a plain copy of a call.
package de.starface.ch.processing.bo.api.pojo.data;

public class PojoCall {

	private final PojoCallParty caller;

	public PojoCall(String callerPeerName) {
		this.caller = new PojoCallParty(callerPeerName);
	}

	public PojoCallParty getCaller() {
		return caller;
	}
}
