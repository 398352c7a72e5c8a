// Stand-in for the PBX: an event that files an entry in the PBX's report.
package de.starface.core.component.reporting;

import de.vertico.starface.persistence.hibernate.reporting.ReportEntry;

public class ReportEvent {

	private final ReportEntry entry;

	public ReportEvent(ReportEntry entry) {
		this.entry = entry;
	}
}
