// Stand-in for the PBX: its SIP accounts, named by the setting pbx.phones.
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.config.phone.SipPhoneBean;

import java.util.Arrays;

public class SipAndPhonesHandler {

	/** The SIP account of that name, or null when pbx.phones has none. */
	public SipPhoneBean getPhoneSip(String name) {
		boolean known = Arrays.stream(System.getProperty("pbx.phones", "").split(",")).map(String::trim).anyMatch(name::equals);
		return known ? new SipPhoneBean(name) : null;
	}

	public void updateSipPhoneSuspendedStatusAndReloadAsterisk(SipPhoneBean phone) {
		System.out.println("SIP account " + phone.getName() + " suspended = " + phone.isSuspended() + "; Asterisk reloaded");
	}
}
