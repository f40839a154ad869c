/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.managers;

import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.exceptions.SonarQubeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

public class SonarQubeIssueManager {

	private final WsClient client;

	public SonarQubeIssueManager(WsClient client, Locale locale) {
		this.client = client;
	}

	/** The unresolved issues of the projects' main branches. */
	public SonarQubeIssuesBreakdown getIssueBreakdown(List<String> projectKeys, boolean withRulesObjects) throws SonarQubeException {
		if (projectKeys.isEmpty()) {
			return new SonarQubeIssuesBreakdown();
		}
		return getIssueBreakdown(new SearchRequest().setComponentKeys(projectKeys), withRulesObjects);
	}

	/** The unresolved issues of a project's branch or pull request (both null: the main branch). */
	public SonarQubeIssuesBreakdown getIssueBreakdown(String projectKey, String branch, String pullRequest, boolean withRulesObjects)
			throws SonarQubeException {
		return getIssueBreakdown(new SearchRequest().setComponentKeys(Collections.singletonList(projectKey))
				.setBranch(branch).setPullRequest(pullRequest), withRulesObjects);
	}

	private SonarQubeIssuesBreakdown getIssueBreakdown(SearchRequest request, boolean withRulesObjects) throws SonarQubeException {
		SonarQubeIssuesBreakdown breakdown = new SonarQubeIssuesBreakdown();
		Set<String> ruleKeys = new HashSet<>();
		request.setResolved("false").setPs(String.valueOf(SonarQubeManagerFactory.PAGE_SIZE));
		try {
			SonarQubeManagerFactory.readAllPages(page -> {
				Issues.SearchWsResponse response = client.issues().search(request.setP(String.valueOf(page)));
				for (Issues.Issue issue : response.getIssuesList()) {
					breakdown.add(issue);
					ruleKeys.add(issue.getRule());
				}
				return response.getPaging().getTotal();
			});
		} catch (HttpException e) {
			// A project or branch that is not found adds nothing
			if (e.code() != 404) {
				throw new SonarQubeException("Unable to search issues: " + e.content(), e);
			}
		}
		if (withRulesObjects) {
			SonarQubeRuleManager ruleManager = new SonarQubeRuleManager(client);
			for (String ruleKey : ruleKeys) {
				breakdown.getRulesObjects().put(ruleKey, ruleManager.getRule(ruleKey));
			}
		}
		return breakdown;
	}
}
