/*
 * Serves an HTML overview of every project on the server for one branch, rendered from a Velocity
 * template. handle reads the locale, public root URL and requested branch, and builds the branch
 * list from plugin settings. It then checks the license and the project count to choose between
 * the full page, a no-measures page and an invalid-license page. renderAllProjectsPage gathers
 * project keys, fetches an overview summary and an issue breakdown for the chosen branch, adds
 * rule data and a sorted language distribution, and merges everything into the template. The
 * summary, breakdown and rule steps are each timed and logged at debug level.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.overview.utils.OverviewConstants;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;
import com.zalrolin.sonar.plugins.overview.utils.TemplateUtil;

import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.api.SonarQubeOverviewSummary;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeIssueManager;
import es.sonarqube.managers.SonarQubeOverviewManager;
import es.sonarqube.managers.SonarQubeRuleManager;
import es.sonarqube.utils.FormatUtils;
import es.sonarqube.utils.MapUtil;
import es.sonarqube.utils.SVGUtils;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class OverviewAllProjectsReportHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(OverviewAllProjectsReportHandler.class);

	/**
	 * Server configuration, read for the public root URL and for the configured branch entries.
	 */
	private final Configuration settings;

	/**
	 * Encoding passed both when loading the template and when setting it on the template itself.
	 */
	private static final String UTF_8 = "UTF-8";

	public OverviewAllProjectsReportHandler(Configuration settings) {
		this.settings = settings;
	}

	@Override
	public void handle(Request request, Response response) throws Exception {
		LOG.debug("Requesting overview all projects report...");
		String report = "";
		Locale userLocale = OverviewWebService.getUserLocaleFromRequest(request);
		String baseUrl = SonarQube.getPublicRootUrl(settings);
		// Without a branch parameter the main-branch label is used, which later sends the summary
		// and issue queries down their main-branch paths.
		String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : OverviewConstants.MAIN_BRANCH_LABEL;
		LOG.debug("Processing available branch setting:");
		List<String> branches = new ArrayList<>();
		// The main-branch label goes first so the template offers it alongside the configured
		// branches.
		branches.add(OverviewConstants.MAIN_BRANCH_LABEL);
		// Each value of the multi-valued setting is an index; the display name lives under a
		// nested key built from the base key, that index and a name suffix. A missing name becomes
		// an empty string and is still added, so the list can hold blank entries.
		for (String branchNumber : settings.getStringArray("zalrolinPortfolio.branches")) {
			String name = settings.get(new StringBuilder("zalrolinPortfolio.branches").append(".").append(branchNumber).append(".")
					.append("zalrolinPortfolio.name.branches").toString()).orElse("").trim();
			LOG.debug("Available branch name:  {}", name);
			branches.add(name);
		}
		// Only a valid license leads to web-service calls; otherwise the invalid-license page is
		// rendered without querying any projects.
		if (OverviewPlugin.getLicenseChecker().isValidLicense()) {
			// The client reaches this same server in-process through the request's local
			// connector.
			WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
			SonarQubeOverviewManager sonarQubeOverviewManager = new SonarQubeOverviewManager(
					wsClient, userLocale);
			Integer projectsNumber = sonarQubeOverviewManager.getTotalNumberOfProjects();
			LOG.debug("Total projects: {}", projectsNumber);
			// With zero projects the missing-measures template is rendered instead of running the
			// aggregation queries.
			if (projectsNumber > 0)	{
				report = this.renderAllProjectsPage(wsClient, branch, branches, baseUrl, userLocale);
			} else {
				report = TemplateUtil.renderSimpleTemplate("/static/templates/no-measures-found.vm", baseUrl, userLocale);
			}
		} else {
			report = TemplateUtil.renderReportInvalid(baseUrl, userLocale);
		}
		// The HTML is written in one call after the whole report is built, so an exception earlier
		// in handle leaves nothing written.
		response.stream().setMediaType("text/html");
		response.stream().output().write(report.getBytes());
		LOG.debug("Report finished");
	}

	/**
	 * Builds the Velocity context step by step and then merges it. The project keys feed both the
	 * summary and the breakdown, and the summary's language distribution is sorted near the end,
	 * so these steps must stay in this order.
	 */
	private String renderAllProjectsPage(WsClient wsClient, String selectedBranch, List<String> branches, String baseUrl, Locale userLocale) throws SonarQubeException {
		VelocityEngine velocityEngine = TemplateUtil.initVelocityEngine();
		Template template = velocityEngine.getTemplate("/static/templates/overview_all.vm", UTF_8);
		VelocityContext velocityContext = new VelocityContext();
		template.setEncoding(UTF_8);
		SonarQubeOverviewManager sonarQubeOverviewManager = new SonarQubeOverviewManager(wsClient, userLocale);
		SonarQubeRuleManager sonarQubeRuleManager = new SonarQubeRuleManager(wsClient);
		velocityContext.put("i18n", OverviewWebService.getResourceBundle(userLocale));
		velocityContext.put("baseUrl", baseUrl);
		velocityContext.put("number", FormatUtils.getNumber(userLocale));
		velocityContext.put("percent", FormatUtils.getPercentage(userLocale));
		velocityContext.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(
				OverviewPlugin.getLicenseChecker(), "https://store.zalrolin.com?pluginKey=zalrolin-sonarqube-overview-report&platform=sonarqube", userLocale));
		// selectedBranch is put only when non-empty, so an empty branch parameter leaves that
		// variable undefined in the template.
		if (selectedBranch != null && !selectedBranch.isEmpty()) {
			velocityContext.put("selectedBranch", selectedBranch);
		}
		velocityContext.put("branches", branches);
		List<String> projectsKeys = sonarQubeOverviewManager.getAllProjectKeys();
		Instant startTimeOverviewSummary = Instant.now();
		SonarQubeOverviewSummary overviewSummary;
		// Only the main-branch label selects the branch-less summary call; any other value,
		// including a configured branch name, is passed through as a branch.
		if (OverviewConstants.MAIN_BRANCH_LABEL.equals(selectedBranch)) {
			overviewSummary = sonarQubeOverviewManager.getOverviewSummary(projectsKeys);
		} else {
			overviewSummary = sonarQubeOverviewManager.getOverviewSummary(projectsKeys, selectedBranch);
		}
		Instant finishTimeOverviewSummary = Instant.now();
		// Milliseconds divided by 1000.0 give fractional seconds; for example, 1530 ms is logged
		// as 1.53 s.
		double elapsedTimeOverviewSummary = Duration.between(startTimeOverviewSummary, finishTimeOverviewSummary).toMillis() / 1000.0;
		LOG.debug("Overview All projects summary information retrieved ( {} s )", elapsedTimeOverviewSummary);
		velocityContext.put("overviewSummary", overviewSummary);
		TemplateUtil.printOverviewSummary(overviewSummary);
		LOG.debug("selectedBranch:                                 {}", selectedBranch);
		Instant startTimeIssuesBreakdown = Instant.now();
		SonarQubeIssueManager issueManager = new SonarQubeIssueManager(wsClient, userLocale);
		SonarQubeIssuesBreakdown issuesBreakdown;
		// For the main branch, a single call covers all project keys at once.
		if (OverviewConstants.MAIN_BRANCH_LABEL.equals(selectedBranch)) {
			issuesBreakdown = issueManager.getIssueBreakdown(projectsKeys, false);
		} else {
			// For any other branch, the breakdown is fetched once per project key and then merged,
			// so this path costs one call per project.
			List<SonarQubeIssuesBreakdown> issuesBreakdownList = new ArrayList<>();
			for (String projectKey : projectsKeys) {
				issuesBreakdownList.add(issueManager.getIssueBreakdown(projectKey, selectedBranch, null, false));
			}
			issuesBreakdown = SonarQube.aggregateIssueBreakdown(issuesBreakdownList);
		}
		velocityContext.put("issuesBreakdown", issuesBreakdown);
		Instant finishTimeIssuesBreakdown = Instant.now();
		double elapsedTimeIssuesBreakdown = Duration.between(startTimeIssuesBreakdown, finishTimeIssuesBreakdown).toMillis() / 1000.0;
		LOG.debug("Issues Breakdown retrieved ( {} s )", elapsedTimeIssuesBreakdown);
		LOG.debug("Issue breakdown (blocker):  {}", issuesBreakdown.getTotalBlockerIssues());
		LOG.debug("Issue breakdown (critical): {}", issuesBreakdown.getTotalCriticalIssues());
		LOG.debug("Issue breakdown (major):    {}", issuesBreakdown.getTotalMajorIssues());
		LOG.debug("Issue breakdown (minor):    {}", issuesBreakdown.getTotalMinorIssues());
		LOG.debug("Issue breakdown (info):     {}", issuesBreakdown.getTotalInfoIssues());
		LOG.debug("Issue breakdown (total):    {}", issuesBreakdown.getTotalIssuesCount());
		Instant startTimeRulesObjects = Instant.now();
		// Fills the context with further breakdown-derived entries with help from the rule
		// manager; its duration is logged as the rules step.
		TemplateUtil.fillVelocityContextWithIssuesBreakdown(velocityContext, issuesBreakdown, sonarQubeRuleManager);
		Instant finishTimeRulesObjects = Instant.now();
		double elapsedTimeRulesObjects = Duration.between(startTimeRulesObjects, finishTimeRulesObjects).toMillis() / 1000.0;
		LOG.debug("Rules objects retrieved ( {} s )", elapsedTimeRulesObjects);
		// The distribution's string values are parsed into longs using the user's locale before
		// sorting by value, so locale-formatted numbers compare numerically.
		Map<String, Long> languageDistributionOrdered = MapUtil.sortByValue(SonarQube.formatStringValueMapToLong(
				overviewSummary.getLanguageDistribution(), userLocale));
		LOG.debug("Overview Summary (sorted language distribution):  {}", languageDistributionOrdered);
		velocityContext.put("sortedLanguageDistribution", languageDistributionOrdered);
		// The escape utility class and the SVG helper are exposed so the template can call them
		// directly.
		velocityContext.put("StringEscapeUtils", StringEscapeUtils.class);
		velocityContext.put("SVGUtils", SVGUtils.getInstance());
		StringWriter writer = new StringWriter();
		template.merge(velocityContext, writer);
		return writer.toString();
	}

}
