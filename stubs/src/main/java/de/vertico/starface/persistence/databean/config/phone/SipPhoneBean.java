// Stand-in for the PBX: a SIP account.
package de.vertico.starface.persistence.databean.config.phone;

public class SipPhoneBean {

	private final String name;
	private boolean suspended;

	public SipPhoneBean(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
}
