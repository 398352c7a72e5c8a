// Stand-in for the PBX: the event it publishes when a fax has been received.
package de.starface.bo.events;

import de.starface.integration.uci.java.v30.types.FaxListEntry;

public class NewFaxListEntryEvent {

	private final FaxListEntry faxListEntry;
	private final int accountId;

	public NewFaxListEntryEvent(FaxListEntry faxListEntry, int accountId) {
		this.faxListEntry = faxListEntry;
		this.accountId = accountId;
	}

	public FaxListEntry getFaxListEntry() {
		return faxListEntry;
	}

	public int getAccountId() {
		return accountId;
	}
}
