/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.configuration;

public enum ReportLayout {
	VERTICAL, HORIZONTAL
}
