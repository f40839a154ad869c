/*
 * Tests the static helpers of SonarQube: summing issue breakdowns, reading locale-formatted
 * numbers, and the public root URL taken from the web context setting.
 */
package com.zalrolin.sonar.plugins.overview.utils;

import static com.zalrolin.sonar.plugins.overview.FakeSonarQube.settings;
import static org.junit.Assert.assertEquals;

import es.sonarqube.api.SonarQubeIssuesBreakdown;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;

public class SonarQubeTest {

	@Test
	public void aggregating_breakdowns_sums_their_totals_rules_and_issues() {
		SonarQubeIssuesBreakdown first = breakdown(Common.RuleType.BUG, Common.Severity.MAJOR, "java:S2259", "java:S2259");
		// first holds two S2259 issues and second holds one S2259 and one S1481, all of them major
		// bugs. Together that makes 4 issues, with S2259 counted 3 times and S1481 once.
		SonarQubeIssuesBreakdown second = breakdown(Common.RuleType.BUG, Common.Severity.MAJOR, "java:S2259", "java:S1481");

		SonarQubeIssuesBreakdown aggregate = SonarQube.aggregateIssueBreakdown(Arrays.asList(first, second));

		assertEquals(Long.valueOf(4), aggregate.getTotalIssuesCount());
		assertEquals(Long.valueOf(4), aggregate.getTotalMajorIssues());
		assertEquals(Long.valueOf(4), aggregate.getTotalMajorBugsIssues());
		// None of these issues are code smells, so their major count is zero.
		assertEquals(Long.valueOf(0), aggregate.getTotalMajorCodeSmellsIssues());
		assertEquals(Map.of("java:S2259", 3L, "java:S1481", 1L), aggregate.getMajorRules());
		assertEquals(Map.of("java:S2259", 3L, "java:S1481", 1L), aggregate.getMajorBugsRules());
		// The issue list keeps all four issues, including repeats of the same rule.
		assertEquals(4, aggregate.getMajorBugsIssues().size());
		// Rule counts across all severities equal the major counts, since every issue here is
		// major.
		assertEquals(Map.of("java:S2259", 3L, "java:S1481", 1L), SonarQube.getAllIssuesFromBreakdown(aggregate));
	}

	private static SonarQubeIssuesBreakdown breakdown(Common.RuleType type, Common.Severity severity, String... rules) {
		SonarQubeIssuesBreakdown breakdown = new SonarQubeIssuesBreakdown();
		for (String rule : rules) {
			// Each add counts one issue. Its type and severity choose which totals and rule maps
			// it lands in, as the assertions above show.
			breakdown.add(Issues.Issue.newBuilder().setType(type).setSeverity(severity).setRule(rule).build());
		}
		return breakdown;
	}

	@Test
	public void formatting_a_distribution_skips_the_values_that_are_not_numbers() {
		// "1,234" is read with English grouping as 1234. "n/a" cannot be parsed and is dropped
		// instead of causing a failure.
		assertEquals(Map.of("OK", 1234L), SonarQube.formatStringValueMapToLong(Map.of("OK", "1,234", "ERROR", "n/a"), Locale.ENGLISH));
	}

	@Test
	public void the_public_root_url_is_the_web_context_without_trailing_slashes() {
		// Every trailing slash is removed, so "/sonar//" gives "/sonar".
		assertEquals("/sonar", SonarQube.getPublicRootUrl(settings(Map.of("sonar.web.context", "/sonar//"))));
		// When no web context is set, the result is an empty string.
		assertEquals("", SonarQube.getPublicRootUrl(settings(Collections.emptyMap())));
	}
}
