/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 * Sums and counts the measures of the projects, read one project at a time from api/measures/component.
 */
package es.sonarqube.managers;

import es.sonarqube.api.SonarQubeOverviewSummary;
import es.sonarqube.utils.FormatUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.SearchProjectsRequest;
import org.sonarqube.ws.client.components.SearchRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;

public class SonarQubeOverviewManager {

	private static final List<String> PROJECTS = Collections.singletonList("TRK");
	private static final String PAGE_SIZE = String.valueOf(SonarQubeManagerFactory.PAGE_SIZE);
	private static final List<String> RATINGS = Arrays.asList("A", "B", "C", "D", "E");
	private static final List<String> SIZES = Arrays.asList("XS", "S", "M", "L", "XL");
	private static final String[] RATING_METRICS = { "reliability_rating", "security_rating", "security_review_rating", "sqale_rating" };
	private static final List<String> METRICS = Arrays.asList("ncloc", "ncloc_language_distribution", "alert_status", "bugs",
			"vulnerabilities", "security_hotspots", "code_smells", "duplicated_lines_density", "coverage", "reliability_rating",
			"security_rating", "security_review_rating", "sqale_rating");

	private final WsClient client;
	private final NumberFormat number;

	public SonarQubeOverviewManager(WsClient client, Locale locale) {
		this.client = client;
		this.number = FormatUtils.getNumber(locale);
	}

	public Integer getTotalNumberOfProjects() {
		return (int) client.components().search(new SearchRequest().setQualifiers(PROJECTS).setPs("1")).getPaging().getTotal();
	}

	public List<String> getAllProjectKeys() {
		List<String> keys = new ArrayList<>();
		SonarQubeManagerFactory.readAllPages(page -> {
			Components.SearchWsResponse response = client.components()
					.search(new SearchRequest().setQualifiers(PROJECTS).setPs(PAGE_SIZE).setP(String.valueOf(page)));
			response.getComponentsList().forEach(component -> keys.add(component.getKey()));
			return response.getPaging().getTotal();
		});
		return keys;
	}

	public List<String> getProjectTags() {
		return new ArrayList<>(client.projectTags().search(new org.sonarqube.ws.client.projecttags.SearchRequest().setPs("100")).getTagsList());
	}

	public List<String> getProjectKeysForTag(String tag) {
		List<String> keys = new ArrayList<>();
		SonarQubeManagerFactory.readAllPages(page -> {
			Components.SearchProjectsWsResponse response = client.components().searchProjects(
					new SearchProjectsRequest().setFilter("tags = " + tag).setPs(PAGE_SIZE).setP(String.valueOf(page)));
			response.getComponentsList().forEach(component -> keys.add(component.getKey()));
			return response.getPaging().getTotal();
		});
		return keys;
	}

	public SonarQubeOverviewSummary getOverviewSummary(List<String> projectKeys) {
		return getOverviewSummary(projectKeys, null);
	}

	/** The summary of the projects on a branch (null: the main branch); a key that names no project adds nothing. */
	public SonarQubeOverviewSummary getOverviewSummary(List<String> projectKeys, String branch) {
		SonarQubeOverviewSummary summary = new SonarQubeOverviewSummary();
		Map<String, Long> sums = new HashMap<>();
		Map<String, Map<String, Long>> counts = new HashMap<>();
		Map<String, Long> languages = new HashMap<>();
		double duplications = 0;
		double coverage = 0;
		int projects = 0;
		for (String projectKey : projectKeys) {
			Map<String, String> measures = getMeasures(projectKey, branch);
			if (measures == null) {
				continue;
			}
			projects++;
			for (String metric : new String[] { "ncloc", "bugs", "vulnerabilities", "security_hotspots", "code_smells" }) {
				sums.merge(metric, Long.parseLong(measures.getOrDefault(metric, "0")), Long::sum);
			}
			count(counts, "size", sizeRating(Long.parseLong(measures.getOrDefault("ncloc", "0"))));
			count(counts, "alert_status", measures.get("alert_status"));
			for (String metric : RATING_METRICS) {
				count(counts, metric, measures.containsKey(metric) ? RATINGS.get((int) Double.parseDouble(measures.get(metric)) - 1) : null);
			}
			if (measures.containsKey("duplicated_lines_density")) {
				double density = Double.parseDouble(measures.get("duplicated_lines_density"));
				duplications += density;
				count(counts, "duplications", duplicationsRating(density));
				sums.merge("duplications", 1L, Long::sum);
			}
			if (measures.containsKey("coverage")) {
				double projectCoverage = Double.parseDouble(measures.get("coverage"));
				coverage += projectCoverage;
				count(counts, "coverage", coverageRating(projectCoverage));
				sums.merge("coverage", 1L, Long::sum);
			}
			for (String language : measures.getOrDefault("ncloc_language_distribution", "").split(";")) {
				String[] lines = language.split("=");
				if (lines.length == 2) {
					languages.merge(lines[0], Long.parseLong(lines[1]), Long::sum);
				}
			}
		}
		summary.setTotalProjects(projects);
		summary.setNcloc(sums.getOrDefault("ncloc", 0L));
		summary.setSizeRating(sizeRating(summary.getNcloc()));
		summary.setBugs(sums.getOrDefault("bugs", 0L));
		summary.setVulnerabilities(sums.getOrDefault("vulnerabilities", 0L));
		summary.setSecurityHotspots(sums.getOrDefault("security_hotspots", 0L));
		summary.setCodeSmells(sums.getOrDefault("code_smells", 0L));
		// Duplications and coverage: the plain mean of the projects that have the measure
		if (sums.containsKey("duplications")) {
			summary.setDuplicationDensity(duplications / sums.get("duplications"));
			summary.setDuplicationsRating(duplicationsRating(summary.getDuplicationDensity()));
		}
		if (sums.containsKey("coverage")) {
			summary.setCoverage(coverage / sums.get("coverage"));
		}
		Map<String, Long> statuses = counts.getOrDefault("alert_status", new HashMap<>());
		summary.setHealthRating(computeHealthRating(statuses));
		// An overall rating is the worst rating of the projects
		summary.setReliabilityRating(worst(counts.get("reliability_rating")));
		summary.setSecurityRating(worst(counts.get("security_rating")));
		summary.setSecurityReviewRating(worst(counts.get("security_review_rating")));
		summary.setMaintainabilityRating(worst(counts.get("sqale_rating")));
		format(summary.getSizeRatingDistribution(), SIZES, counts.get("size"));
		format(summary.getHealthRatingDistribution(), Arrays.asList("OK", "ERROR"), statuses);
		format(summary.getReliabilityRatingDistribution(), RATINGS, counts.get("reliability_rating"));
		format(summary.getSecurityRatingDistribution(), RATINGS, counts.get("security_rating"));
		format(summary.getSecurityReviewRatingDistribution(), RATINGS, counts.get("security_review_rating"));
		format(summary.getMaintainabilityRatingDistribution(), RATINGS, counts.get("sqale_rating"));
		format(summary.getDuplicationsRatingDistribution(), RATINGS, counts.get("duplications"));
		format(summary.getCoverageRatingDistribution(), RATINGS, counts.get("coverage"));
		format(summary.getLanguageDistribution(), new ArrayList<>(languages.keySet()), languages);
		return summary;
	}

	/**
	 * The health of a set of projects from the share of them that pass their quality gate ("OK" among "OK" and "ERROR"):
	 * A from 80 %, B from 60 %, C from 40 %, D from 20 %, else E; null when no project has a status.
	 */
	public String computeHealthRating(Map<String, Long> projectsPerStatus) {
		long passed = projectsPerStatus.getOrDefault("OK", 0L);
		long total = passed + projectsPerStatus.getOrDefault("ERROR", 0L);
		return total == 0 ? null : RATINGS.get(Math.max(0, 4 - (int) (passed * 5 / total)));
	}

	private Map<String, String> getMeasures(String projectKey, String branch) {
		try {
			Measures.ComponentWsResponse response = client.measures().component(new ComponentRequest()
					.setComponent(projectKey).setBranch(branch).setMetricKeys(METRICS));
			Map<String, String> measures = new HashMap<>();
			response.getComponent().getMeasuresList().forEach(measure -> measures.put(measure.getMetric(), measure.getValue()));
			return measures;
		} catch (HttpException e) {
			if (e.code() == 404) {
				return null;
			}
			throw e;
		}
	}

	private static void count(Map<String, Map<String, Long>> counts, String metric, String value) {
		if (value != null) {
			counts.computeIfAbsent(metric, key -> new HashMap<>()).merge(value, 1L, Long::sum);
		}
	}

	private void format(Map<String, String> distribution, List<String> keys, Map<String, Long> counts) {
		for (String key : keys) {
			distribution.put(key, number.format(counts == null ? 0L : counts.getOrDefault(key, 0L)));
		}
	}

	private static String worst(Map<String, Long> projectsPerRating) {
		return projectsPerRating == null ? null : Collections.max(projectsPerRating.keySet());
	}

	/** SonarQube's size of a project: XS under 1k lines, S under 10k, M under 100k, L under 500k, else XL. */
	private static String sizeRating(long ncloc) {
		return ncloc < 1_000 ? "XS" : ncloc < 10_000 ? "S" : ncloc < 100_000 ? "M" : ncloc < 500_000 ? "L" : "XL";
	}

	/** SonarQube's duplications filter: A under 3 %, B under 5 %, C under 10 %, D under 20 %, else E. */
	private static String duplicationsRating(double density) {
		return density < 3 ? "A" : density < 5 ? "B" : density < 10 ? "C" : density < 20 ? "D" : "E";
	}

	/** SonarQube's coverage filter: A from 80 %, B from 70 %, C from 50 %, D from 30 %, else E. */
	private static String coverageRating(double coverage) {
		return coverage >= 80 ? "A" : coverage >= 70 ? "B" : coverage >= 50 ? "C" : coverage >= 30 ? "D" : "E";
	}
}
