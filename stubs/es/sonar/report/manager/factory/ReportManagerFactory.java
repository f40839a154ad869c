/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.factory;

import es.sonar.report.manager.pdf.PDFReportManager;

public final class ReportManagerFactory {

	private ReportManagerFactory() {
	}

	public static PDFReportManager createPDFReportManager() {
		return new PDFReportManager();
	}
}
