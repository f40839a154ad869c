/*
 * Streams a PDF overview report covering all projects, optionally for one branch, back to the
 * caller. handle normalises the branch, checks the license and that at least one project exists,
 * and then calls generatePdf. Each failure path in handle instead writes a JSON object with a
 * single error property. generatePdf builds the report data with empty project and portfolio
 * lists, configures a vertical layout with the footer logo setting and the evaluation-license
 * flag, and saves the PDF straight into the response stream.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.MessageConstants;
import com.zalrolin.sonar.plugins.overview.utils.OverviewConstants;
import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;

import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.factory.ReportManagerFactory;
import es.sonar.report.manager.pdf.Report;
import es.sonar.report.manager.pdf.ReportType;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeManagerFactory;
import es.sonarqube.managers.SonarQubeOverviewManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Locale;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class OverviewDownloadPdfHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OverviewDownloadPdfHandler.class);

    @Override
    public void handle(Request request, Response response) throws Exception {
        // An absent parameter yields null, which generatePdf passes on unchanged as the main
        // branch.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
        LOG.info("Requesting Overview Report PDF download for branch {}", branch);
        if (OverviewConstants.MAIN_BRANCH_LABEL.equals(branch)) {
            // The main branch is requested with a null branch
            branch = null;
        }
        Locale userLocale =  OverviewWebService.getUserLocaleFromRequest(request);
        // The client is created before the license check but is only used when the license is
        // valid.
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        if (OverviewPlugin.getLicenseChecker().isValidLicense()) {
            SonarQubeOverviewManager sonarQubeOverviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, userLocale);
            Integer projectsNumber = sonarQubeOverviewManager.getTotalNumberOfProjects();
            LOG.debug("Total projects: {}", projectsNumber);
            // Zero projects produce a JSON error instead of an empty PDF.
            if (projectsNumber > 0) {
                try {
                    this.generatePdf(response, branch, userLocale, wsClient);
                } catch (SonarQubeException ex) {
                    try (JsonWriter json = response.newJsonWriter()) {
                        json.beginObject()
                                .prop(MessageConstants.ERROR, ex.getMessage())
                        .endObject();
                    }
                    response.stream().output();
                }
            } else {
                try (JsonWriter json = response.newJsonWriter()) {
                    json.beginObject()
                            .prop(MessageConstants.ERROR, "No projects found")
                    .endObject();
                }
                response.stream().output();
            }
        } else {
            // The license status text is appended to the error so the caller sees why the license
            // was rejected.
            String status = OverviewPlugin.getLicenseChecker().getLicenseStatus();
            try (JsonWriter json = response.newJsonWriter()) {
                json.beginObject()
                        .prop(MessageConstants.ERROR, "zalrolin Overview Report License is not valid: " + status)
                .endObject();
            }
            response.stream().output();
        }
        LOG.debug("Overview Report generated.");
    }

    private void generatePdf(Response response, String branch, Locale locale, WsClient client) throws SonarQubeException {
        try {
            // The evaluation-license flag is handed to the report configuration as its disclaimer
            // setting.
            boolean evalDisclaimer = OverviewPlugin.getLicenseChecker().isEvaluationLicense();
            Instant startTime = Instant.now();

            OverviewReportDataBuilder dataBuilder = new OverviewReportDataBuilder(client, locale);
            // The footer logo URL is read from server settings through the same local client.
            String footerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(client).get("zalrolinPortfolio.footer_logo_url");
            // Empty project and portfolio lists, together with the possibly null branch, are all
            // the builder receives for this report.
            OverviewReportData reportData = dataBuilder.generateReportData(Collections.emptyList(), Collections.emptyList(), branch);

            ReportConfiguration reportConfig = ReportUtils.initializeReportConfiguration(evalDisclaimer,
                    locale, footerLogoUrl, ReportLayout.VERTICAL);
            Report report = ReportManagerFactory.createPDFReportManager()
                    .createReport(ReportType.OVERVIEW_SUMMARY_REPORT);
            report.setConfiguration(reportConfig);
            report.setData(reportData);

            LOG.info("");
            LOG.info("Generating Overview Report All Projects PDF...");

            // Headers are set before report.save begins writing to the output stream.
            response.setHeader("Content-Type","application/pdf");
            response.setHeader("Content-Disposition", "filename=overview-report-sonarqube.pdf");
            report.save(response.stream().output());
            Instant finish = Instant.now();
            double elapsedTime = Duration.between(startTime, finish).toMillis() / 1000.0;
            LOG.info("Overview Report All Projects PDF generated ( Total elapsed time: {} s )", elapsedTime);

            LOG.info("");

        } catch (IOException ex) {
            // IO failures while saving are logged and not rethrown, so handle still finishes and
            // logs the report as generated.
            LOG.error("Unable to generate PDF", ex);
        }
    }
}
