// Stand-in for the PBX: the categories of report entries.
package de.vertico.starface.persistence.hibernate.reporting;

public enum ReportCategory {
	LICENSING
}
