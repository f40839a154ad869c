/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.managers;

import java.util.Collections;

import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.settings.ValuesRequest;

public class SonarQubeSettingsManager {

	private final WsClient client;

	public SonarQubeSettingsManager(WsClient client) {
		this.client = client;
	}

	/** The value of a global setting, null when it is not set. */
	public String get(String key) {
		Settings.ValuesWsResponse values = client.settings().values(new ValuesRequest().setKeys(Collections.singletonList(key)));
		return values.getSettingsCount() == 0 ? null : values.getSettings(0).getValue();
	}
}
