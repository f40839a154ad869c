/*
 * Static helpers that merge per-project SonarQube issue breakdowns and prepare their data for
 * reports. aggregateIssueBreakdown folds a list of breakdowns into one: it sums the counters,
 * appends the issue lists and adds the per-rule occurrence maps through
 * addRulesFromProjectBreakdown. getAllIssuesFromBreakdown flattens a breakdown's five severity
 * rule maps into one map ordered by MapUtil, and getRulesObjectsFromIssuesMap fetches a rule
 * object for each key of such a map. The other methods log measure maps at trace level, derive the
 * web context path from the server configuration, and parse localized numeric strings into longs.
 * The class keeps no state besides its logger.
 */
package com.zalrolin.sonar.plugins.overview.utils;

import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeRuleManager;
import es.sonarqube.utils.FormatUtils;
import es.sonarqube.utils.MapUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.sonarqube.ws.Rules;

public class SonarQube {

	/**
	 * Used by the measure-printing and parsing helpers; the trace output appears only when that
	 * level is enabled for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQube.class);
	
	/**
	 * Private, so the class is reached only through its static methods.
	 */
	private SonarQube() {
	}
	
	/**
	 * From a specific breakdown for all the projects in the organization, get a list
	 * of all the issues and return a plain sorted map with the rule ID and the
	 * total number of occurrences.
	 * 
	 * @param breakdown
	 * @return A sorted map including all the issues from all the projects.
	 */
	public static Map<String, Long> getAllIssuesFromBreakdown(SonarQubeIssuesBreakdown breakdown) {
	
	    // The merge goes into a fresh map, so the breakdown's own severity maps are only read and
	    // never altered.
	    Map<String, Long> allIssues = new HashMap<>();
	
	    // Each severity map is copied with putAll in the order blocker, critical, major, minor,
	    // info. A rule ID present under more than one severity keeps only the count from the last
	    // map copied, so blocker {r1:4} and info {r1:1} give r1 → 1 rather than 5.
	    allIssues.putAll(breakdown.getBlockerRules());
	    allIssues.putAll(breakdown.getCriticalRules());
	    allIssues.putAll(breakdown.getMajorRules());
	    allIssues.putAll(breakdown.getMinorRules());
	    allIssues.putAll(breakdown.getInfoRules());
	
	    // The result's iteration order is set by MapUtil.sortByValue over the occurrence counts,
	    // not by the HashMap built above.
	    return MapUtil.sortByValue(allIssues);
	
	}


	/**
	 * From all the projects available in the organization, get a list of all the
	 * projects and _breakdowns_, and return the aggregate data for all of them.
	 * 
	 * @param breakdowns
	 * @return The aggregated breakdown.
	 */
	public static SonarQubeIssuesBreakdown aggregateIssueBreakdown(List<SonarQubeIssuesBreakdown> breakdowns) {
	
	    // Initialize
	    SonarQubeIssuesBreakdown aggregate = new SonarQubeIssuesBreakdown();
	    // Every counter starts at 0L because the loop reads each one through its getter and adds
	    // to it. An empty list therefore returns a breakdown with all totals at zero and all rule
	    // maps empty.
	    aggregate.setTotalIssuesCount(0L);
	    aggregate.setTotalBlockerIssues(0L);
	    aggregate.setTotalCriticalIssues(0L);
	    aggregate.setTotalMajorIssues(0L);
	    aggregate.setTotalMinorIssues(0L);
	    aggregate.setTotalInfoIssues(0L);
	    // Each rule map is a new map owned by the aggregate, so addRulesFromProjectBreakdown
	    // writes into these maps and only reads the projects' maps.
	    aggregate.setBlockerRules(new HashMap<>());
	    aggregate.setCriticalRules(new HashMap<>());
	    aggregate.setMajorRules(new HashMap<>());
	    aggregate.setMinorRules(new HashMap<>());
	    aggregate.setInfoRules(new HashMap<>());
	
	    // Bug, vulnerability and code smell rule maps get the same treatment: one fresh map per
	    // severity, fifteen in all.
	    aggregate.setBlockerBugsRules(new HashMap<>());
	    aggregate.setCriticalBugsRules(new HashMap<>());
	    aggregate.setMajorBugsRules(new HashMap<>());
	    aggregate.setMinorBugsRules(new HashMap<>());
	    aggregate.setInfoBugsRules(new HashMap<>());
	
	    aggregate.setBlockerVulnerabilitiesRules(new HashMap<>());
	    aggregate.setCriticalVulnerabilitiesRules(new HashMap<>());
	    aggregate.setMajorVulnerabilitiesRules(new HashMap<>());
	    aggregate.setMinorVulnerabilitiesRules(new HashMap<>());
	    aggregate.setInfoVulnerabilitiesRules(new HashMap<>());
	
	    aggregate.setBlockerCodeSmellsRules(new HashMap<>());
	    aggregate.setCriticalCodeSmellsRules(new HashMap<>());
	    aggregate.setMajorCodeSmellsRules(new HashMap<>());
	    aggregate.setMinorCodeSmellsRules(new HashMap<>());
	    aggregate.setInfoCodeSmellsRules(new HashMap<>());
	    // The per-type severity totals start at zero for the same reason as the overall counters.
	    aggregate.setTotalBlockerBugsIssues(0L);
	    aggregate.setTotalCriticalBugsIssues(0L);
	    aggregate.setTotalMajorBugsIssues(0L);
	    aggregate.setTotalMinorBugsIssues(0L);
	    aggregate.setTotalInfoBugsIssues(0L);
	
	    aggregate.setTotalBlockerVulnerabilitiesIssues(0L);
	    aggregate.setTotalCriticalVulnerabilitiesIssues(0L);
	    aggregate.setTotalMajorVulnerabilitiesIssues(0L);
	    aggregate.setTotalMinorVulnerabilitiesIssues(0L);
	    aggregate.setTotalInfoVulnerabilitiesIssues(0L);
	
	    aggregate.setTotalBlockerCodeSmellsIssues(0L);
	    aggregate.setTotalCriticalCodeSmellsIssues(0L);
	    aggregate.setTotalMajorCodeSmellsIssues(0L);
	    aggregate.setTotalMinorCodeSmellsIssues(0L);
	    aggregate.setTotalInfoCodeSmellsIssues(0L);
	
	    // Loop and add
	    for (SonarQubeIssuesBreakdown issuesBreakdown : breakdowns) {
	
	        // Each project's counters are added to the running totals, so two projects with 120
	        // and 35 issues leave a total of 155.
	        aggregate.setTotalIssuesCount(aggregate.getTotalIssuesCount() + issuesBreakdown.getTotalIssuesCount());
	        aggregate.setTotalBlockerIssues(aggregate.getTotalBlockerIssues() + issuesBreakdown.getTotalBlockerIssues());
	        aggregate.setTotalCriticalIssues(aggregate.getTotalCriticalIssues() + issuesBreakdown.getTotalCriticalIssues());
	        aggregate.setTotalMajorIssues(aggregate.getTotalMajorIssues() + issuesBreakdown.getTotalMajorIssues());
	        aggregate.setTotalMinorIssues(aggregate.getTotalMinorIssues() + issuesBreakdown.getTotalMinorIssues());
	        aggregate.setTotalInfoIssues(aggregate.getTotalInfoIssues() + issuesBreakdown.getTotalInfoIssues());
	
	        // Issue lists are appended with addAll in the order the projects appear in the input,
	        // and nothing is deduplicated.
	        aggregate.getBlockerBugsIssues().addAll(issuesBreakdown.getBlockerBugsIssues());
	        aggregate.getCriticalBugsIssues().addAll(issuesBreakdown.getCriticalBugsIssues());
	        aggregate.getMajorBugsIssues().addAll(issuesBreakdown.getMajorBugsIssues());
	        aggregate.getMinorBugsIssues().addAll(issuesBreakdown.getMinorBugsIssues());
	        aggregate.getInfoBugsIssues().addAll(issuesBreakdown.getInfoBugsIssues());
	
	        aggregate.getBlockerVulnerabilitiesIssues().addAll(issuesBreakdown.getBlockerVulnerabilitiesIssues());
	        aggregate.getCriticalVulnerabilitiesIssues().addAll(issuesBreakdown.getCriticalVulnerabilitiesIssues());
	        aggregate.getMajorVulnerabilitiesIssues().addAll(issuesBreakdown.getMajorVulnerabilitiesIssues());
	        aggregate.getMinorVulnerabilitiesIssues().addAll(issuesBreakdown.getMinorVulnerabilitiesIssues());
	        aggregate.getInfoVulnerabilitiesIssues().addAll(issuesBreakdown.getInfoVulnerabilitiesIssues());
	
	        aggregate.getBlockerCodeSmellsIssues().addAll(issuesBreakdown.getBlockerCodeSmellsIssues());
	        aggregate.getCriticalCodeSmellsIssues().addAll(issuesBreakdown.getCriticalCodeSmellsIssues());
	        aggregate.getMajorCodeSmellsIssues().addAll(issuesBreakdown.getMajorCodeSmellsIssues());
	        aggregate.getMinorCodeSmellsIssues().addAll(issuesBreakdown.getMinorCodeSmellsIssues());
	        aggregate.getInfoCodeSmellsIssues().addAll(issuesBreakdown.getInfoCodeSmellsIssues());
	
	        aggregate.getBlockerIssues().addAll(issuesBreakdown.getBlockerIssues());
	        aggregate.getCriticalIssues().addAll(issuesBreakdown.getCriticalIssues());
	        aggregate.getMajorIssues().addAll(issuesBreakdown.getMajorIssues());
	        aggregate.getMinorIssues().addAll(issuesBreakdown.getMinorIssues());
	        aggregate.getInfoIssues().addAll(issuesBreakdown.getInfoIssues());
	
	        // Handling the per-rule occurrence maps
	        addRulesFromProjectBreakdown(issuesBreakdown.getBlockerRules(), aggregate.getBlockerRules());
	        // Rule maps are merged by summing the counts per rule ID, so a rule seen in several
	        // projects accumulates. This differs from the rulesObjects step further down, where
	        // putAll keeps the last project's object for a shared key.
	        addRulesFromProjectBreakdown(issuesBreakdown.getCriticalRules(), aggregate.getCriticalRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMajorRules(), aggregate.getMajorRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMinorRules(), aggregate.getMinorRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getInfoRules(), aggregate.getInfoRules());
	
	        // Each type-and-severity map is merged only into its matching aggregate map; pairing a
	        // getter with the wrong aggregate map would mix counts across types.
	        addRulesFromProjectBreakdown(issuesBreakdown.getBlockerBugsRules(), aggregate.getBlockerBugsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getCriticalBugsRules(), aggregate.getCriticalBugsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMajorBugsRules(), aggregate.getMajorBugsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMinorBugsRules(), aggregate.getMinorBugsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getInfoBugsRules(), aggregate.getInfoBugsRules());
	
	        addRulesFromProjectBreakdown(issuesBreakdown.getBlockerVulnerabilitiesRules(),
	                aggregate.getBlockerVulnerabilitiesRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getCriticalVulnerabilitiesRules(),
	                aggregate.getCriticalVulnerabilitiesRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMajorVulnerabilitiesRules(),
	                aggregate.getMajorVulnerabilitiesRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMinorVulnerabilitiesRules(),
	                aggregate.getMinorVulnerabilitiesRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getInfoVulnerabilitiesRules(),
	                aggregate.getInfoVulnerabilitiesRules());
	
	        addRulesFromProjectBreakdown(issuesBreakdown.getBlockerCodeSmellsRules(),
	                aggregate.getBlockerCodeSmellsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getCriticalCodeSmellsRules(),
	                aggregate.getCriticalCodeSmellsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMajorCodeSmellsRules(), aggregate.getMajorCodeSmellsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getMinorCodeSmellsRules(), aggregate.getMinorCodeSmellsRules());
	        addRulesFromProjectBreakdown(issuesBreakdown.getInfoCodeSmellsRules(), aggregate.getInfoCodeSmellsRules());
	
	        // Handle the rulesObjects
	        aggregate.getRulesObjects().putAll(issuesBreakdown.getRulesObjects());
	
	        // Totals for bugs, vulnerabilities and code smells
	        aggregate.setTotalBlockerBugsIssues(
	                aggregate.getTotalBlockerBugsIssues() + issuesBreakdown.getTotalBlockerBugsIssues());
	        // These totals are summed independently of the issue lists appended above, so each one
	        // equals the sum of the inputs' totals whatever the list sizes are.
	        aggregate.setTotalCriticalBugsIssues(
	                aggregate.getTotalCriticalBugsIssues() + issuesBreakdown.getTotalCriticalBugsIssues());
	        aggregate.setTotalMajorBugsIssues(
	                aggregate.getTotalMajorBugsIssues() + issuesBreakdown.getTotalMajorBugsIssues());
	        aggregate.setTotalMinorBugsIssues(
	                aggregate.getTotalMinorBugsIssues() + issuesBreakdown.getTotalMinorBugsIssues());
	        aggregate.setTotalInfoBugsIssues(aggregate.getTotalInfoBugsIssues() + issuesBreakdown.getTotalInfoBugsIssues());
	
	        aggregate.setTotalBlockerVulnerabilitiesIssues(aggregate.getTotalBlockerVulnerabilitiesIssues()
	                + issuesBreakdown.getTotalBlockerVulnerabilitiesIssues());
	        aggregate.setTotalCriticalVulnerabilitiesIssues(aggregate.getTotalCriticalVulnerabilitiesIssues()
	                + issuesBreakdown.getTotalCriticalVulnerabilitiesIssues());
	        aggregate.setTotalMajorVulnerabilitiesIssues(aggregate.getTotalMajorVulnerabilitiesIssues()
	                + issuesBreakdown.getTotalMajorVulnerabilitiesIssues());
	        aggregate.setTotalMinorVulnerabilitiesIssues(aggregate.getTotalMinorVulnerabilitiesIssues()
	                + issuesBreakdown.getTotalMinorVulnerabilitiesIssues());
	        aggregate.setTotalInfoVulnerabilitiesIssues(aggregate.getTotalInfoVulnerabilitiesIssues()
	                + issuesBreakdown.getTotalInfoVulnerabilitiesIssues());
	
	        aggregate.setTotalBlockerCodeSmellsIssues(
	                aggregate.getTotalBlockerCodeSmellsIssues() + issuesBreakdown.getTotalBlockerCodeSmellsIssues());
	        aggregate.setTotalCriticalCodeSmellsIssues(
	                aggregate.getTotalCriticalCodeSmellsIssues() + issuesBreakdown.getTotalCriticalCodeSmellsIssues());
	        aggregate.setTotalMajorCodeSmellsIssues(
	                aggregate.getTotalMajorCodeSmellsIssues() + issuesBreakdown.getTotalMajorCodeSmellsIssues());
	        aggregate.setTotalMinorCodeSmellsIssues(
	                aggregate.getTotalMinorCodeSmellsIssues() + issuesBreakdown.getTotalMinorCodeSmellsIssues());
	        aggregate.setTotalInfoCodeSmellsIssues(
	                aggregate.getTotalInfoCodeSmellsIssues() + issuesBreakdown.getTotalInfoCodeSmellsIssues());
	
	    } // loop
	
	    return aggregate;
	
	}

	/**
	 * Adds a breadown to an aggegated one.
	 * 
	 * @param projectBreakdownMap
	 * @param aggregateBreakdownMap
	 */
	private static void addRulesFromProjectBreakdown(Map<String, Long> projectBreakdownMap, Map<String, Long> aggregateBreakdownMap) {
	    // Adds each project count onto the aggregate count for the same rule, treating a rule not
	    // yet present as 0. For example, aggregate {r1:3} plus project {r1:2, r2:1} becomes {r1:5,
	    // r2:1}. The aggregate map is changed in place.
	    for (Map.Entry<String, Long> entry : projectBreakdownMap.entrySet()) {
	        String rule = entry.getKey();
	        Long occurrences = entry.getValue();
	
	        aggregateBreakdownMap.put(rule, aggregateBreakdownMap.getOrDefault(rule, 0L) + occurrences);
	    }
	}
	
	/**
	 * Setup the rules object for each rule type.
	 */
	public static Map<String, Rules.Rule> getRulesObjectsFromIssuesMap(SonarQubeRuleManager ruleManager, Map<String, Long> issuesByRuleMap)
	        throws SonarQubeException {
	    // A new map per call; its keys mirror issuesByRuleMap and its values are whatever the rule
	    // manager returns for each key.
	    Map<String, Rules.Rule> ruleObjects = new HashMap<>();
	    for (String rule : issuesByRuleMap.keySet()) {
	        // putIfAbsent never finds an existing key here, because keySet yields each rule once,
	        // so getRule runs once per distinct rule. A SonarQubeException from any lookup
	        // propagates, and the partly built map is dropped.
	        ruleObjects.putIfAbsent(rule, ruleManager.getRule(rule));
	    }
	    return ruleObjects;
	}

	/**
	 * Logs one line per entry at trace level, so nothing is written unless trace logging is
	 * enabled.
	 */
	public static void printLongMeasuresMap(Map<String, Long> measures) {
		for(Map.Entry<String,Long> entry : measures.entrySet()) {
			LOGGER.trace("Measure key: {} ... Value {}", entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Same as the Long variant, for string-valued measures.
	 */
	public static void printStringMeasuresMap(Map<String, String> measures) {
		for(Map.Entry<String,String> entry : measures.entrySet()) {
			LOGGER.trace("Measure key: {} ... Value {}", entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Builds the public root URL of the server from the sonar.web.context
	 * property, without trailing slashes.
	 *
	 * @return the context path, or an empty string if it is not configured
	 */
	public static String getPublicRootUrl(Configuration config) {

		// Starts empty, so a missing sonar.web.context key yields an empty string.
		StringBuilder url = new StringBuilder();

		if(config.hasKey("sonar.web.context")) {
			// The regex removes the whole run of trailing slashes in one pass: /sonar// becomes
			// /sonar and a lone slash becomes empty. A key present with no value gives an empty
			// string through orElse.
			url.append(config.get("sonar.web.context").orElse("").replaceFirst("(\\/+)$", ""));
		}

		if(url.toString().endsWith("/")) {
			url.setLength(url.length() - 1);
		}

		return url.toString();
	}

	public static Map<String, Long> formatStringValueMapToLong(Map<String, String> measures, Locale locale) {

		// Only entries that parse are put into the target, so it can have fewer keys than the
		// input map.
		Map<String, Long> target = new HashMap<>();

		for(Map.Entry<String, String> measure : measures.entrySet()) {

			String metric = measure.getKey();
			String sValue = measure.getValue();

			try {
				// Parsing follows the number format FormatUtils returns for the locale, so
				// grouping and decimal separators depend on it. longValue drops any fractional
				// part, so a parsed 12.7 becomes 12.
				Long longValue = FormatUtils.getNumber(locale).parse(sValue).longValue();
				target.put(metric, longValue);
			} catch (ParseException e) {
				// A failed parse is logged and the entry skipped rather than rethrown, so one bad
				// value does not stop the remaining measures.
				LOGGER.warn("Unable to parse key [{}] and value [{}]: {}", metric, sValue, e.getMessage());
			}
		}
		return target;
	}
}
