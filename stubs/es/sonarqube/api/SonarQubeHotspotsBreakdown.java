/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 * The security hotspots of a set of projects, counted by review priority and by status.
 */
package es.sonarqube.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class SonarQubeHotspotsBreakdown {

	private final Map<String, Long> byPriority = new LinkedHashMap<>();
	private final Map<String, Long> byStatus = new LinkedHashMap<>();

	public SonarQubeHotspotsBreakdown() {
		for (String priority : new String[] { "HIGH", "MEDIUM", "LOW" }) {
			byPriority.put(priority, 0L);
		}
		byStatus.put("TO_REVIEW", 0L);
		byStatus.put("REVIEWED", 0L);
	}

	public void add(String priority, String status) {
		byPriority.merge(priority, 1L, Long::sum);
		byStatus.merge(status, 1L, Long::sum);
	}

	/** Hotspots per review priority: HIGH, MEDIUM, LOW. */
	public Map<String, Long> getHotspotsByPriority() { return byPriority; }

	/** Hotspots per status: TO_REVIEW, REVIEWED. */
	public Map<String, Long> getHotspotsByStatus() { return byStatus; }
}
