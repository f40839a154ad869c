/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.managers;

import es.sonarqube.exceptions.SonarQubeException;

import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.rules.ShowRequest;

public class SonarQubeRuleManager {

	private final WsClient client;

	public SonarQubeRuleManager(WsClient client) {
		this.client = client;
	}

	public Rules.Rule getRule(String key) throws SonarQubeException {
		try {
			return client.rules().show(new ShowRequest().setKey(key)).getRule();
		} catch (HttpException e) {
			throw new SonarQubeException("Unable to get rule " + key + ": " + e.content(), e);
		}
	}
}
