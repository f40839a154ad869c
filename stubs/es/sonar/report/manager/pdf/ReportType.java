/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.pdf;

public enum ReportType {
	OVERVIEW_SUMMARY_REPORT, OVERVIEW_TAGS_REPORT
}
