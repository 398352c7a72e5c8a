// Stand-in for the PBX: an entry of its fax list.
package de.starface.integration.uci.java.v30.types;

import java.util.Date;

public class FaxListEntry {

	private final boolean incomingFax;
	private final String id;
	private final String calledNumber;
	private final String callerNumber;
	private final Date receptionTime;

	public FaxListEntry(boolean incomingFax, String id, String calledNumber, String callerNumber, Date receptionTime) {
		this.incomingFax = incomingFax;
		this.id = id;
		this.calledNumber = calledNumber;
		this.callerNumber = callerNumber;
		this.receptionTime = receptionTime;
	}

	public boolean isIncomingFax() {
		return incomingFax;
	}

	public String getId() {
		return id;
	}

	public String getCalledNumber() {
		return calledNumber;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public Date getReceptionTime() {
		return receptionTime;
	}
}
