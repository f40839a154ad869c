/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.pdf;

public class PDFReportManager {

	public Report createReport(ReportType type) {
		return new Report(type);
	}
}
