/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.managers;

import java.util.Locale;
import java.util.function.IntToLongFunction;

import org.sonarqube.ws.client.WsClient;

public final class SonarQubeManagerFactory {

	static final int PAGE_SIZE = 500;

	private SonarQubeManagerFactory() {
	}

	public static SonarQubeOverviewManager createSonarQubeOverviewManager(WsClient client, Locale locale) {
		return new SonarQubeOverviewManager(client, locale);
	}

	public static SonarQubeIssueManager createSonarQubeIssueManager(WsClient client, Locale locale) {
		return new SonarQubeIssueManager(client, locale);
	}

	public static SonarQubeHotspotManager createSonarQubeHotspotManager(WsClient client) {
		return new SonarQubeHotspotManager(client);
	}

	public static SonarQubeRuleManager createSonarQubeRuleManager(WsClient client) {
		return new SonarQubeRuleManager(client);
	}

	public static SonarQubeSettingsManager createSonarQubeSettingsManager(WsClient client) {
		return new SonarQubeSettingsManager(client);
	}

	/** Reads pages 1, 2, ... of PAGE_SIZE items until all the items that the pages count are read. */
	static void readAllPages(IntToLongFunction readPageAndGetTotal) {
		long total;
		int page = 0;
		do {
			total = readPageAndGetTotal.applyAsLong(++page);
		} while ((long) page * PAGE_SIZE < total);
	}
}
