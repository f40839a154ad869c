/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.data;

import es.sonarqube.api.SonarQubeHotspotsBreakdown;
import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.api.SonarQubeOverviewSummary;

import java.util.Map;

import org.sonarqube.ws.Rules.Rule;

public class OverviewReportData {

	private final SonarQubeOverviewSummary overviewSummary;
	private final SonarQubeIssuesBreakdown issuesBreakdown;
	private final SonarQubeHotspotsBreakdown hotspotsBreakdown;
	private final Map<String, Rule> rules;
	private final String branch;

	public OverviewReportData(SonarQubeOverviewSummary overviewSummary, SonarQubeIssuesBreakdown issuesBreakdown,
			SonarQubeHotspotsBreakdown hotspotsBreakdown, Map<String, Rule> rules, String branch) {
		this.overviewSummary = overviewSummary;
		this.issuesBreakdown = issuesBreakdown;
		this.hotspotsBreakdown = hotspotsBreakdown;
		this.rules = rules;
		this.branch = branch;
	}

	public SonarQubeOverviewSummary getOverviewSummary() { return overviewSummary; }
	public SonarQubeIssuesBreakdown getIssuesBreakdown() { return issuesBreakdown; }
	public SonarQubeHotspotsBreakdown getHotspotsBreakdown() { return hotspotsBreakdown; }
	public Map<String, Rule> getRules() { return rules; }
	public String getBranch() { return branch; }
}
