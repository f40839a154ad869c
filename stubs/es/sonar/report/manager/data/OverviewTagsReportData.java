/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.data;

import java.util.List;
import java.util.Map;

public class OverviewTagsReportData {

	private final Map<String, List<String>> tagProjectKeys;
	private final Map<String, OverviewTagData> tagData;
	private final String branch;

	public OverviewTagsReportData(Map<String, List<String>> tagProjectKeys, Map<String, OverviewTagData> tagData, String branch) {
		this.tagProjectKeys = tagProjectKeys;
		this.tagData = tagData;
		this.branch = branch;
	}

	public Map<String, OverviewTagData> getTagData() { return tagData; }
	public String getBranch() { return branch; }
}
