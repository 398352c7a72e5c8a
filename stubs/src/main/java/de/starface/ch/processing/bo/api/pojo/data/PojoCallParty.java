// Stand-in for the PBX: a plain copy of one party of a call.
package de.starface.ch.processing.bo.api.pojo.data;

public class PojoCallParty {

	private final String peerName;

	public PojoCallParty(String peerName) {
		this.peerName = peerName;
	}

	public String getPeerName() {
		return peerName;
	}
}
