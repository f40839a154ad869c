/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 * Unresolved issues of a set of projects, counted and listed per severity and per type and severity,
 * with the occurrences of each rule. Keys: "MAJOR" for a severity, "BUG:MAJOR" for a type and severity.
 */
package es.sonarqube.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonarqube.ws.Issues.Issue;
import org.sonarqube.ws.Rules;

public class SonarQubeIssuesBreakdown {

	private Long totalIssuesCount = 0L;
	private final Map<String, Long> totals = new HashMap<>();
	private final Map<String, Map<String, Long>> rules = new HashMap<>();
	private final Map<String, List<Issue>> issues = new HashMap<>();
	private final Map<String, Rules.Rule> rulesObjects = new HashMap<>();

	/** Counts one unresolved issue under its severity and under its type and severity. */
	public void add(Issue issue) {
		totalIssuesCount++;
		for (String key : new String[] { issue.getSeverity().name(), issue.getType().name() + ":" + issue.getSeverity().name() }) {
			totals.put(key, total(key) + 1);
			rules(key).merge(issue.getRule(), 1L, Long::sum);
			issues(key).add(issue);
		}
	}

	private Long total(String key) {
		return totals.getOrDefault(key, 0L);
	}

	private Map<String, Long> rules(String key) {
		return rules.computeIfAbsent(key, k -> new HashMap<>());
	}

	private List<Issue> issues(String key) {
		return issues.computeIfAbsent(key, k -> new ArrayList<>());
	}

	public Long getTotalIssuesCount() { return totalIssuesCount; }
	public void setTotalIssuesCount(Long count) { this.totalIssuesCount = count; }
	public Map<String, Rules.Rule> getRulesObjects() { return rulesObjects; }
	public Long getTotalBlockerIssues() { return total("BLOCKER"); }
	public void setTotalBlockerIssues(Long count) { totals.put("BLOCKER", count); }
	public Map<String, Long> getBlockerRules() { return rules("BLOCKER"); }
	public void setBlockerRules(Map<String, Long> occurrences) { rules.put("BLOCKER", occurrences); }
	public List<Issue> getBlockerIssues() { return issues("BLOCKER"); }
	public Long getTotalCriticalIssues() { return total("CRITICAL"); }
	public void setTotalCriticalIssues(Long count) { totals.put("CRITICAL", count); }
	public Map<String, Long> getCriticalRules() { return rules("CRITICAL"); }
	public void setCriticalRules(Map<String, Long> occurrences) { rules.put("CRITICAL", occurrences); }
	public List<Issue> getCriticalIssues() { return issues("CRITICAL"); }
	public Long getTotalMajorIssues() { return total("MAJOR"); }
	public void setTotalMajorIssues(Long count) { totals.put("MAJOR", count); }
	public Map<String, Long> getMajorRules() { return rules("MAJOR"); }
	public void setMajorRules(Map<String, Long> occurrences) { rules.put("MAJOR", occurrences); }
	public List<Issue> getMajorIssues() { return issues("MAJOR"); }
	public Long getTotalMinorIssues() { return total("MINOR"); }
	public void setTotalMinorIssues(Long count) { totals.put("MINOR", count); }
	public Map<String, Long> getMinorRules() { return rules("MINOR"); }
	public void setMinorRules(Map<String, Long> occurrences) { rules.put("MINOR", occurrences); }
	public List<Issue> getMinorIssues() { return issues("MINOR"); }
	public Long getTotalInfoIssues() { return total("INFO"); }
	public void setTotalInfoIssues(Long count) { totals.put("INFO", count); }
	public Map<String, Long> getInfoRules() { return rules("INFO"); }
	public void setInfoRules(Map<String, Long> occurrences) { rules.put("INFO", occurrences); }
	public List<Issue> getInfoIssues() { return issues("INFO"); }
	public Long getTotalBlockerBugsIssues() { return total("BUG:BLOCKER"); }
	public void setTotalBlockerBugsIssues(Long count) { totals.put("BUG:BLOCKER", count); }
	public Map<String, Long> getBlockerBugsRules() { return rules("BUG:BLOCKER"); }
	public void setBlockerBugsRules(Map<String, Long> occurrences) { rules.put("BUG:BLOCKER", occurrences); }
	public List<Issue> getBlockerBugsIssues() { return issues("BUG:BLOCKER"); }
	public Long getTotalCriticalBugsIssues() { return total("BUG:CRITICAL"); }
	public void setTotalCriticalBugsIssues(Long count) { totals.put("BUG:CRITICAL", count); }
	public Map<String, Long> getCriticalBugsRules() { return rules("BUG:CRITICAL"); }
	public void setCriticalBugsRules(Map<String, Long> occurrences) { rules.put("BUG:CRITICAL", occurrences); }
	public List<Issue> getCriticalBugsIssues() { return issues("BUG:CRITICAL"); }
	public Long getTotalMajorBugsIssues() { return total("BUG:MAJOR"); }
	public void setTotalMajorBugsIssues(Long count) { totals.put("BUG:MAJOR", count); }
	public Map<String, Long> getMajorBugsRules() { return rules("BUG:MAJOR"); }
	public void setMajorBugsRules(Map<String, Long> occurrences) { rules.put("BUG:MAJOR", occurrences); }
	public List<Issue> getMajorBugsIssues() { return issues("BUG:MAJOR"); }
	public Long getTotalMinorBugsIssues() { return total("BUG:MINOR"); }
	public void setTotalMinorBugsIssues(Long count) { totals.put("BUG:MINOR", count); }
	public Map<String, Long> getMinorBugsRules() { return rules("BUG:MINOR"); }
	public void setMinorBugsRules(Map<String, Long> occurrences) { rules.put("BUG:MINOR", occurrences); }
	public List<Issue> getMinorBugsIssues() { return issues("BUG:MINOR"); }
	public Long getTotalInfoBugsIssues() { return total("BUG:INFO"); }
	public void setTotalInfoBugsIssues(Long count) { totals.put("BUG:INFO", count); }
	public Map<String, Long> getInfoBugsRules() { return rules("BUG:INFO"); }
	public void setInfoBugsRules(Map<String, Long> occurrences) { rules.put("BUG:INFO", occurrences); }
	public List<Issue> getInfoBugsIssues() { return issues("BUG:INFO"); }
	public Long getTotalBlockerVulnerabilitiesIssues() { return total("VULNERABILITY:BLOCKER"); }
	public void setTotalBlockerVulnerabilitiesIssues(Long count) { totals.put("VULNERABILITY:BLOCKER", count); }
	public Map<String, Long> getBlockerVulnerabilitiesRules() { return rules("VULNERABILITY:BLOCKER"); }
	public void setBlockerVulnerabilitiesRules(Map<String, Long> occurrences) { rules.put("VULNERABILITY:BLOCKER", occurrences); }
	public List<Issue> getBlockerVulnerabilitiesIssues() { return issues("VULNERABILITY:BLOCKER"); }
	public Long getTotalCriticalVulnerabilitiesIssues() { return total("VULNERABILITY:CRITICAL"); }
	public void setTotalCriticalVulnerabilitiesIssues(Long count) { totals.put("VULNERABILITY:CRITICAL", count); }
	public Map<String, Long> getCriticalVulnerabilitiesRules() { return rules("VULNERABILITY:CRITICAL"); }
	public void setCriticalVulnerabilitiesRules(Map<String, Long> occurrences) { rules.put("VULNERABILITY:CRITICAL", occurrences); }
	public List<Issue> getCriticalVulnerabilitiesIssues() { return issues("VULNERABILITY:CRITICAL"); }
	public Long getTotalMajorVulnerabilitiesIssues() { return total("VULNERABILITY:MAJOR"); }
	public void setTotalMajorVulnerabilitiesIssues(Long count) { totals.put("VULNERABILITY:MAJOR", count); }
	public Map<String, Long> getMajorVulnerabilitiesRules() { return rules("VULNERABILITY:MAJOR"); }
	public void setMajorVulnerabilitiesRules(Map<String, Long> occurrences) { rules.put("VULNERABILITY:MAJOR", occurrences); }
	public List<Issue> getMajorVulnerabilitiesIssues() { return issues("VULNERABILITY:MAJOR"); }
	public Long getTotalMinorVulnerabilitiesIssues() { return total("VULNERABILITY:MINOR"); }
	public void setTotalMinorVulnerabilitiesIssues(Long count) { totals.put("VULNERABILITY:MINOR", count); }
	public Map<String, Long> getMinorVulnerabilitiesRules() { return rules("VULNERABILITY:MINOR"); }
	public void setMinorVulnerabilitiesRules(Map<String, Long> occurrences) { rules.put("VULNERABILITY:MINOR", occurrences); }
	public List<Issue> getMinorVulnerabilitiesIssues() { return issues("VULNERABILITY:MINOR"); }
	public Long getTotalInfoVulnerabilitiesIssues() { return total("VULNERABILITY:INFO"); }
	public void setTotalInfoVulnerabilitiesIssues(Long count) { totals.put("VULNERABILITY:INFO", count); }
	public Map<String, Long> getInfoVulnerabilitiesRules() { return rules("VULNERABILITY:INFO"); }
	public void setInfoVulnerabilitiesRules(Map<String, Long> occurrences) { rules.put("VULNERABILITY:INFO", occurrences); }
	public List<Issue> getInfoVulnerabilitiesIssues() { return issues("VULNERABILITY:INFO"); }
	public Long getTotalBlockerCodeSmellsIssues() { return total("CODE_SMELL:BLOCKER"); }
	public void setTotalBlockerCodeSmellsIssues(Long count) { totals.put("CODE_SMELL:BLOCKER", count); }
	public Map<String, Long> getBlockerCodeSmellsRules() { return rules("CODE_SMELL:BLOCKER"); }
	public void setBlockerCodeSmellsRules(Map<String, Long> occurrences) { rules.put("CODE_SMELL:BLOCKER", occurrences); }
	public List<Issue> getBlockerCodeSmellsIssues() { return issues("CODE_SMELL:BLOCKER"); }
	public Long getTotalCriticalCodeSmellsIssues() { return total("CODE_SMELL:CRITICAL"); }
	public void setTotalCriticalCodeSmellsIssues(Long count) { totals.put("CODE_SMELL:CRITICAL", count); }
	public Map<String, Long> getCriticalCodeSmellsRules() { return rules("CODE_SMELL:CRITICAL"); }
	public void setCriticalCodeSmellsRules(Map<String, Long> occurrences) { rules.put("CODE_SMELL:CRITICAL", occurrences); }
	public List<Issue> getCriticalCodeSmellsIssues() { return issues("CODE_SMELL:CRITICAL"); }
	public Long getTotalMajorCodeSmellsIssues() { return total("CODE_SMELL:MAJOR"); }
	public void setTotalMajorCodeSmellsIssues(Long count) { totals.put("CODE_SMELL:MAJOR", count); }
	public Map<String, Long> getMajorCodeSmellsRules() { return rules("CODE_SMELL:MAJOR"); }
	public void setMajorCodeSmellsRules(Map<String, Long> occurrences) { rules.put("CODE_SMELL:MAJOR", occurrences); }
	public List<Issue> getMajorCodeSmellsIssues() { return issues("CODE_SMELL:MAJOR"); }
	public Long getTotalMinorCodeSmellsIssues() { return total("CODE_SMELL:MINOR"); }
	public void setTotalMinorCodeSmellsIssues(Long count) { totals.put("CODE_SMELL:MINOR", count); }
	public Map<String, Long> getMinorCodeSmellsRules() { return rules("CODE_SMELL:MINOR"); }
	public void setMinorCodeSmellsRules(Map<String, Long> occurrences) { rules.put("CODE_SMELL:MINOR", occurrences); }
	public List<Issue> getMinorCodeSmellsIssues() { return issues("CODE_SMELL:MINOR"); }
	public Long getTotalInfoCodeSmellsIssues() { return total("CODE_SMELL:INFO"); }
	public void setTotalInfoCodeSmellsIssues(Long count) { totals.put("CODE_SMELL:INFO", count); }
	public Map<String, Long> getInfoCodeSmellsRules() { return rules("CODE_SMELL:INFO"); }
	public void setInfoCodeSmellsRules(Map<String, Long> occurrences) { rules.put("CODE_SMELL:INFO", occurrences); }
	public List<Issue> getInfoCodeSmellsIssues() { return issues("CODE_SMELL:INFO"); }
}
