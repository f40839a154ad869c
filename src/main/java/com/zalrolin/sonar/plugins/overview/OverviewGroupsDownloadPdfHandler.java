/*
 * Streams a PDF overview report either for project groups defined in settings or for project tags.
 * handle reads type and portfolio and builds a map from each group or tag name to its project
 * keys. After the license check it picks one of two generatePdf overloads: without a portfolio
 * parameter it renders a horizontal tags report over the whole map; with one it renders a vertical
 * summary for that single entry's projects. Both overloads set headers and then save into the
 * response stream. A SonarQubeException, an empty map, an unknown or empty portfolio, or an
 * invalid license each produce a JSON error object instead.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.MessageConstants;
import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;

import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.data.OverviewTagsReportData;
import es.sonar.report.manager.factory.ReportManagerFactory;
import es.sonar.report.manager.pdf.Report;
import es.sonar.report.manager.pdf.ReportType;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeManagerFactory;
import es.sonarqube.managers.SonarQubeOverviewManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class OverviewGroupsDownloadPdfHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OverviewGroupsDownloadPdfHandler.class);

    /**
     * Configuration holding the multi-valued group setting plus each group's name and project-list
     * settings.
     */
    private final Configuration settings;

    public OverviewGroupsDownloadPdfHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        // type selects settings-defined groups when it equals overview_groups and project tags
        // otherwise; portfolio names one entry of the resulting map.
        String type = request.param("type");
        String portfolio = request.param("portfolio");
        // Decided first because it depends only on whether the portfolio parameter is present, not
        // on its value.
        boolean isReportTagsRequested = isTagsReport(request, type, portfolio);

        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        Locale userLocale = OverviewWebService.getUserLocaleFromRequest(request);
        SonarQubeOverviewManager sonarQubeOverviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, userLocale);
        // The map, including its per-tag web-service calls, is built before the license is
        // checked.
        Map<String, List<String>> portfolioMap = getPortfolioMap(type, sonarQubeOverviewManager);
        
        if (OverviewPlugin.getLicenseChecker().isValidLicense()) {
            // A portfolio missing from the map counts as zero projects, for example a null
            // portfolio or a name not configured.
            int projectsNumber = portfolioMap.getOrDefault(portfolio, Collections.emptyList()).size();
            int groupsTagsNumber = portfolioMap.size();
            LOG.debug("Total groups/tags ({}): {}", type, groupsTagsNumber);
            LOG.debug("Total projects ({}): {}", type, projectsNumber);
            // The tags report needs at least one map entry; the single-portfolio report needs at
            // least one key under the named entry; anything else falls through to the not-found
            // error.
            if (isReportTagsRequested && groupsTagsNumber > 0) {
                try {
                    this.generatePdf(response, type, portfolioMap, userLocale, wsClient);
                } catch (SonarQubeException ex) {
                    try (JsonWriter json = response.newJsonWriter()) {
                        json.beginObject()
                                .prop(MessageConstants.ERROR, ex.getMessage())
                                .endObject();
                    }
                    response.stream().output();
                }
            } else if (!isReportTagsRequested && projectsNumber > 0) { 
                try {
                    // The list overload is chosen here by passing the named entry's keys; the tags
                    // branch above passes the type and the whole map instead.
                    this.generatePdf(response, portfolio, portfolioMap.get(portfolio), userLocale, wsClient);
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
                            .prop(MessageConstants.ERROR, "No tags/groups/projects found")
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

    /**
     * Group names come from each configured entry's name setting, trimmed. Two entries with the
     * same name overwrite each other in the HashMap, so the later one wins. A missing name maps
     * its projects under the empty string.
     */
    private Map<String, List<String>> getPortfolioMap(String type, SonarQubeOverviewManager sonarQubeOverviewManager) {
        Map<String, List<String>> portfolioMap = new HashMap<>();

        // Project groups
        if ("overview_groups".equals(type)) {
            LOG.debug("Processing overview groups setting:");
            for (String group : settings.getStringArray("zalrolinPortfolio.overview")) {
                LOG.debug("Overview: {}", group);
                String name = settings.get(new StringBuilder("zalrolinPortfolio.overview").append(".").append(group).append(".")
                        .append("zalrolinPortfolio.name.overview").toString()).orElse("").trim();
                String list = settings.get(new StringBuilder("zalrolinPortfolio.overview").append(".").append(group).append(".")
                        .append("zalrolinPortfolio.list.overview").toString()).orElse("");
                LOG.debug("Overview name:  {}", name);
                LOG.debug("Overview list:  {}", list);
                // All whitespace is removed before splitting; for example, "a, b ,c" becomes
                // "a,b,c" and then [a, b, c].
                list = list.replaceAll("\\s+", "");
                LOG.debug("Processed list: {}", list);
                // The -1 limit keeps empty pieces, so an empty list yields one empty key and
                // "a,,b" yields [a, , b]; such an entry still counts as having projects in handle.
                portfolioMap.put(name, Arrays.asList(list.split(",", -1)));
            }
        } else {
            // Project tags
            List<String> projectTags = sonarQubeOverviewManager.getProjectTags();
            // Each tag triggers its own query for its project keys, so building the tags map costs
            // one call per tag after the tag listing.
            for (String tag : projectTags) {
                List<String> projectKeys = sonarQubeOverviewManager.getProjectKeysForTag(tag);
                portfolioMap.put(tag, projectKeys);
                LOG.debug("Processing project tag {} with {} projects", tag, projectKeys.size());
            }
        }
        return portfolioMap;
    }

    /**
     * Returns true only when the portfolio parameter is absent, whatever type says; the rest of
     * the method is logging.
     */
    private boolean isTagsReport(Request request, String type, String portfolio) {
        boolean isReportTagsRequested = false;
        // If no portfolio parameter, then it is for Project Tags
        if (request.hasParam("portfolio")) {
            LOG.info("Requesting Overview Report PDF download for aggregation: type [{}] portfolio [{}]", type, portfolio);
        } else {
            LOG.info("Requesting Overview Report PDF download for aggregation: type [{}]", type);
            isReportTagsRequested = true;
        }
        return isReportTagsRequested;
    }

    /**
     * Single-portfolio variant: the named entry is wrapped as a one-element portfolio list, passed
     * with its project keys, and laid out vertically as a summary report.
     */
    private void generatePdf(Response response, String portfolio, List<String> projectKeys, Locale locale, WsClient client) throws SonarQubeException {
        try {
            boolean evalDisclaimer = OverviewPlugin.getLicenseChecker().isEvaluationLicense();
            List<String> portfolioList = Collections.singletonList(portfolio);
            Instant startTime = Instant.now();

            OverviewReportDataBuilder dataBuilder = new OverviewReportDataBuilder(client, locale);
            String footerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(client).get("zalrolinPortfolio.footer_logo_url");
            // The branch is always null here, the same value the all-projects handler uses for the
            // main branch.
            OverviewReportData reportData = dataBuilder.generateReportData(projectKeys, portfolioList, null);

            ReportConfiguration reportConfig = ReportUtils.initializeReportConfiguration(evalDisclaimer,
                    locale, footerLogoUrl, ReportLayout.VERTICAL);
            Report report = ReportManagerFactory.createPDFReportManager()
                    .createReport(ReportType.OVERVIEW_SUMMARY_REPORT);
            report.setConfiguration(reportConfig);
            report.setData(reportData);

            LOG.info("");
            // projectKeys is non-null here because handle only calls this variant after finding a
            // non-empty list under the portfolio.
            LOG.info("Generating PDF for {} projects...", projectKeys.size());

            response.setHeader("Content-Type","application/pdf");
            response.setHeader("Content-Disposition", "filename=overview-report-sonarqube.pdf");
            report.save(response.stream().output());
            Instant finish = Instant.now();
            double elapsedTime = Duration.between(startTime, finish).toMillis() / 1000.0;
            LOG.info("Overview Report PDF for {}  projects generated ( Total elapsed time: {} s )", projectKeys.size(), elapsedTime);
            LOG.info("");

        } catch (IOException ex) {
            LOG.error("Unable to generate PDF", ex);
        }
    }

    /**
     * Map variant: every group or tag with its project keys goes to the tags-report builder, again
     * with a null branch, and the result is laid out horizontally.
     */
    private void generatePdf(Response response, String type, Map<String, List<String>> portfolios, Locale locale, WsClient client) throws SonarQubeException {
        try {
            boolean evalDisclaimer = OverviewPlugin.getLicenseChecker().isEvaluationLicense();
            Instant startTime = Instant.now();

            OverviewReportDataBuilder dataBuilder = new OverviewReportDataBuilder(client, locale);
            String footerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(client).get("zalrolinPortfolio.footer_logo_url");
            OverviewTagsReportData reportData = dataBuilder.generateTagsReportData(portfolios, null);

            ReportConfiguration reportConfig = ReportUtils.initializeReportConfiguration(evalDisclaimer,
                    locale, footerLogoUrl, ReportLayout.HORIZONTAL);
            Report report = ReportManagerFactory.createPDFReportManager().createReport(ReportType.OVERVIEW_TAGS_REPORT);
            report.setConfiguration(reportConfig);
            report.setData(reportData);

            LOG.info("");
            LOG.info("Generating PDF for {} {}...", portfolios.size(), type);

            response.setHeader("Content-Type","application/pdf");
            // The file name is derived from type; for example, overview_groups gives
            // overview_groups-report-sonarqube.pdf, and a null type gives
            // null-report-sonarqube.pdf.
            response.setHeader("Content-Disposition", "filename=" + type + "-report-sonarqube.pdf");
            report.save(response.stream().output());
            Instant finish = Instant.now();
            double elapsedTime = Duration.between(startTime, finish).toMillis() / 1000.0;
            LOG.info("Overview Report PDF for {} {} generated ( Total elapsed time: {} s )", portfolios.size(), type, elapsedTime);
            LOG.info("");

        } catch (IOException ex) {
            // IO failures are logged and not rethrown, so handle still logs the report as
            // generated.
            LOG.error("Unable to generate PDF", ex);
        }
    }
}
