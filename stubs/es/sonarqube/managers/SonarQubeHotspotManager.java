/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.managers;

import es.sonarqube.api.SonarQubeHotspotsBreakdown;

import java.util.List;

import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.SearchRequest;

public class SonarQubeHotspotManager {

	private final WsClient client;

	public SonarQubeHotspotManager(WsClient client) {
		this.client = client;
	}

	/** The hotspots of the projects on a branch (null: the main branch); a project that is not found adds nothing. */
	public SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(List<String> projectKeys, String branch) {
		SonarQubeHotspotsBreakdown breakdown = new SonarQubeHotspotsBreakdown();
		for (String projectKey : projectKeys) {
			try {
				SonarQubeManagerFactory.readAllPages(page -> {
					Hotspots.SearchWsResponse response = client.hotspots().search(new SearchRequest().setProjectKey(projectKey)
							.setBranch(branch).setPs(String.valueOf(SonarQubeManagerFactory.PAGE_SIZE)).setP(String.valueOf(page)));
					response.getHotspotsList().forEach(hotspot -> breakdown.add(hotspot.getVulnerabilityProbability(), hotspot.getStatus()));
					return response.getPaging().getTotal();
				});
			} catch (HttpException e) {
				if (e.code() != 404) {
					throw e;
				}
			}
		}
		return breakdown;
	}
}
