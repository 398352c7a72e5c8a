// Stand-in for the PBX: the priorities of report entries.
package de.vertico.starface.persistence.hibernate.reporting;

public enum ReportPriority {
	CRITICAL
}
