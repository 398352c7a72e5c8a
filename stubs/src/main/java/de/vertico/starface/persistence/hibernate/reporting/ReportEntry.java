// Stand-in for the PBX: an entry of the PBX's report.
package de.vertico.starface.persistence.hibernate.reporting;

public class ReportEntry {

	private final String summary;
	private final String text;
	private final ReportCategory category;
	private final ReportPriority priority;

	public ReportEntry(String summary, String text, ReportCategory category, ReportPriority priority) {
		this.summary = summary;
		this.text = text;
		this.category = category;
		this.priority = priority;
	}
}
