/*
 * Gathers SonarQube data for the overview PDF reports through four managers, all created once in
 * the constructor from the same client. generateReportData builds one report over a list of
 * projects. It fetches the overview summary and copies the OK and ERROR quality gate measures into
 * its health rating distribution. It then fetches the issue breakdown, the rules behind those
 * issues and the hotspot breakdown, in that order. generateTagsReportData repeats the summary step
 * for each tag and adds a health rating computed from that distribution. The private helpers time
 * each remote fetch and log the elapsed seconds.
 */
package com.zalrolin.sonar.plugins.overview.pdf;

import com.zalrolin.sonar.plugins.overview.utils.OverviewConstants;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;

import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.data.OverviewTagData;
import es.sonar.report.manager.data.OverviewTagsReportData;
import es.sonarqube.api.SonarQubeHotspotsBreakdown;
import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.api.SonarQubeOverviewSummary;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeHotspotManager;
import es.sonarqube.managers.SonarQubeIssueManager;
import es.sonarqube.managers.SonarQubeManagerFactory;
import es.sonarqube.managers.SonarQubeOverviewManager;
import es.sonarqube.managers.SonarQubeRuleManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;

public class OverviewReportDataBuilder {
	private static final Logger LOGGER = LoggerFactory.getLogger(OverviewReportDataBuilder.class);

	private SonarQubeOverviewManager sonarQubeOverviewManager;
	private SonarQubeIssueManager sonarQubeIssueManager;
	private SonarQubeHotspotManager sonarQubeHotspotManager;
	private SonarQubeRuleManager sonarQubeRuleManager;

	/**
	 * Used to parse the distribution's string values into longs when a tag's health rating is
	 * computed.
	 */
	private Locale userLocale;

	/**
	 * Private, so a builder can only be made through the constructor that creates its managers.
	 */
	@SuppressWarnings("unused")
	private OverviewReportDataBuilder() {
	}

	/**
	 * The overview and issue managers are built with the user locale, while the hotspot and rule
	 * managers get only the client.
	 */
	public OverviewReportDataBuilder(WsClient client, Locale userLocale) throws SonarQubeException {
		LOGGER.debug("Creating managers to retrieve information...");
		this.sonarQubeOverviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(client, userLocale);
		this.sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(client, userLocale);
		this.sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(client);
		this.sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(client);
		LOGGER.debug("Managers created!");

		this.userLocale = userLocale;
	}

	/**
	 * When tags is non-empty, the caller's projectKeys are used unchanged and the tag values
	 * themselves are never looked up here. The branch string is passed to every fetch and stored
	 * in the result.
	 */
	public OverviewReportData generateReportData(List<String> projectKeys, List<String> tags, String branch) throws SonarQubeException {
		// If no tags are set, replace the project keys with the ones retrieved
		// for the tags (all project keys)
		if (tags.isEmpty()) {
			projectKeys = getProjectKeys(tags);
		}

		// Get overview summary of the projects
		SonarQubeOverviewSummary overviewSummary = generateOverviewSummary(projectKeys, branch);

		// Both lookups run before either put, so a failure on either leaves both entries
		// unwritten. The warning is logged and the report is still built.
		try {
			String okQualityGateStatus = overviewSummary.getMeasureValueForMetric(OverviewConstants.STATUS_OK);
			String ngQualityGateStatus = overviewSummary.getMeasureValueForMetric(OverviewConstants.STATUS_ERROR);

			LOGGER.debug("Quality Gate Status OK: {}", okQualityGateStatus);
			LOGGER.debug("Quality Gate Status ERROR: {}", ngQualityGateStatus);

			// The measure values are stored as strings under the status names themselves, so the
			// distribution gains the keys OK and ERROR.
			overviewSummary.getHealthRatingDistribution().put(OverviewConstants.STATUS_OK, okQualityGateStatus);
			overviewSummary.getHealthRatingDistribution().put(OverviewConstants.STATUS_ERROR, ngQualityGateStatus);
		} catch (SonarQubeException e) {
			LOGGER.warn("Unable to get measure value for metric! {}", e.getMessage());
		}

		// Get issues breakdown information
		SonarQubeIssuesBreakdown issuesBreakdown = generateIssuesBreakdown(projectKeys, branch);

		// Get all rule objects associated to retrieved issues
		Map<String, Rules.Rule> rules = SonarQube.getRulesObjectsFromIssuesMap(sonarQubeRuleManager, SonarQube.getAllIssuesFromBreakdown(issuesBreakdown));

		// Get hotspots breakdown information
		SonarQubeHotspotsBreakdown hotspotsBreakdown = generateHotspotsBreakdown(projectKeys, branch);

		return new OverviewReportData(overviewSummary, issuesBreakdown, hotspotsBreakdown, rules, branch);
	}

	/**
	 * Makes one summary fetch per map entry, so N tags cost N fetches, and a project listed under
	 * two tags is fetched for both. Results go into a HashMap keyed by tag, so their iteration
	 * order need not match the input map, which is also passed on unchanged. A measure failure is
	 * logged for that tag only and does not stop the other tags.
	 */
	public OverviewTagsReportData generateTagsReportData(Map<String, List<String>> mapTagProjectKeys, String branch) {
		Map<String, OverviewTagData> overviewTagData = new HashMap<>();
		// Fill overviewTagData with the information retrieved
		for (Map.Entry<String, List<String>> data : mapTagProjectKeys.entrySet()) {
			String tag = data.getKey();
			List<String> projectKeys = data.getValue();
			LOGGER.debug("Processing [{}] with {} project keys", tag, projectKeys.size());
			LOGGER.debug("{}", projectKeys);

			SonarQubeOverviewSummary overviewSummary = sonarQubeOverviewManager.getOverviewSummary(projectKeys, branch);

			try {
				String okQualityGateStatus = overviewSummary.getMeasureValueForMetric(OverviewConstants.STATUS_OK);
				String ngQualityGateStatus = overviewSummary.getMeasureValueForMetric(OverviewConstants.STATUS_ERROR);

				LOGGER.debug("Quality Gate Status OK: {}", okQualityGateStatus);
				LOGGER.debug("Quality Gate Status ERROR: {}", ngQualityGateStatus);

				overviewSummary.getHealthRatingDistribution().put(OverviewConstants.STATUS_OK, okQualityGateStatus);
				overviewSummary.getHealthRatingDistribution().put(OverviewConstants.STATUS_ERROR, ngQualityGateStatus);
			} catch (SonarQubeException e) {
				LOGGER.warn("Unable to get measure value for metric! {}", e.getMessage());
			}
			LOGGER.debug("Quality Gate Status: {}", overviewSummary.getHealthRatingDistribution());

			// The distribution's string values, including the OK and ERROR entries just added, are
			// parsed to longs with the user locale before the rating is computed. If the measure
			// lookup failed, those two entries are not added first.
			String tagHealthRating = sonarQubeOverviewManager.computeHealthRating(SonarQube.formatStringValueMapToLong(overviewSummary.getHealthRatingDistribution(), userLocale));

			overviewTagData.put(tag, new OverviewTagData(tag, projectKeys, overviewSummary, tagHealthRating));
		}

		return new OverviewTagsReportData(mapTagProjectKeys, overviewTagData, branch);
	}

	/**
	 * With an empty list, returns every project key the overview manager reports. Otherwise it
	 * concatenates the keys for each tag, so a project carrying two of the tags appears twice.
	 */
	private List<String> getProjectKeys(List<String> tags) {
		Instant start = Instant.now();
		List<String> projectKeys = new ArrayList<>();
		if (tags.isEmpty()) {
			projectKeys = this.sonarQubeOverviewManager.getAllProjectKeys();
		} else {
			for (String tag : tags) {
				projectKeys.addAll(this.sonarQubeOverviewManager.getProjectKeysForTag(tag));
			}
		}

		Instant finish = Instant.now();
		// Whole milliseconds divided by 1000.0 give seconds with millisecond precision, e.g. 1534
		// ms is logged as 1.534 s.
		double elapsed = (Duration.between(start, finish).toMillis() / 1000.0);
		LOGGER.info("Project keys retrieved ( {} s )", elapsed);
		return projectKeys;
	}

	private SonarQubeOverviewSummary generateOverviewSummary(List<String> projectKeys, String branch) {
		Instant start = Instant.now();
		SonarQubeOverviewSummary overviewSummary = this.sonarQubeOverviewManager.getOverviewSummary(projectKeys, branch);
		Instant finish = Instant.now();
		double elapsed = (Duration.between(start, finish).toMillis() / 1000.0);
		LOGGER.info("Overview Summary information retrieved ( {} s )", elapsed);
		return overviewSummary;
	}

	/**
	 * For the main branch label, one call covers all projects. For any other branch, each project
	 * is queried separately with that branch and the results are merged, e.g. three projects on
	 * branch dev make three calls and one aggregation.
	 */
	private SonarQubeIssuesBreakdown generateIssuesBreakdown(List<String> projectKeys, String branch) throws SonarQubeException {
		Instant start = Instant.now();
		SonarQubeIssuesBreakdown issuesBreakdown;
		if (OverviewConstants.MAIN_BRANCH_LABEL.equals(branch)) {
			issuesBreakdown = this.sonarQubeIssueManager.getIssueBreakdown(projectKeys, false);
		} else {
			List<SonarQubeIssuesBreakdown> issuesBreakdowns = new ArrayList<>();
			for (String projectKey : projectKeys) {
				issuesBreakdowns.add(this.sonarQubeIssueManager.getIssueBreakdown(projectKey, branch, null, false));
			}
			issuesBreakdown = SonarQube.aggregateIssueBreakdown(issuesBreakdowns);
		}

		Instant finish = Instant.now();
		double elapsed = (Duration.between(start, finish).toMillis() / 1000.0);
		LOGGER.info("Issues Breakdown retrieved ( {} s )", elapsed);

		LOGGER.debug("Issue breakdown (blocker):  {}", issuesBreakdown.getTotalBlockerIssues());
		LOGGER.debug("Issue breakdown (critical): {}", issuesBreakdown.getTotalCriticalIssues());
		LOGGER.debug("Issue breakdown (major):    {}", issuesBreakdown.getTotalMajorIssues());
		LOGGER.debug("Issue breakdown (minor):    {}", issuesBreakdown.getTotalMinorIssues());
		LOGGER.debug("Issue breakdown (info):     {}", issuesBreakdown.getTotalInfoIssues());
		LOGGER.debug("Issue breakdown (total):    {}", issuesBreakdown.getTotalIssuesCount());
		return issuesBreakdown;
	}

	private SonarQubeHotspotsBreakdown generateHotspotsBreakdown(List<String> projectKeys, String branch) {
		Instant start = Instant.now();
		// The branch string, including the main branch label, is passed to the hotspot manager
		// unchanged.
		SonarQubeHotspotsBreakdown hotspotsBreakdown = this.sonarQubeHotspotManager.getAllSonarQubeHotspotsBreakdown(projectKeys, branch);
		Instant finish = Instant.now();
		double elapsed = (Duration.between(start, finish).toMillis() / 1000.0);
		LOGGER.info("Hotspots breakdown retrieved ( {} s )", elapsed);
		return hotspotsBreakdown;
	}

}
