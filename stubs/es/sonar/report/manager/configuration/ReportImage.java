/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 * The logos are art the project lacks: text labels stand in for them.
 */
package es.sonar.report.manager.configuration;

public enum ReportImage {
	SONARQUBE, CUSTOM, ZALROLIN
}
