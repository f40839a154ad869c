/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.data;

import es.sonarqube.api.SonarQubeOverviewSummary;

import java.util.List;

public class OverviewTagData {

	private final String tag;
	private final List<String> projectKeys;
	private final SonarQubeOverviewSummary overviewSummary;
	private final String healthRating;

	public OverviewTagData(String tag, List<String> projectKeys, SonarQubeOverviewSummary overviewSummary, String healthRating) {
		this.tag = tag;
		this.projectKeys = projectKeys;
		this.overviewSummary = overviewSummary;
		this.healthRating = healthRating;
	}

	public String getTag() { return tag; }
	public List<String> getProjectKeys() { return projectKeys; }
	public SonarQubeOverviewSummary getOverviewSummary() { return overviewSummary; }
	public String getHealthRating() { return healthRating; }
}
