/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.exceptions;

public class SonarQubeException extends Exception {

	public SonarQubeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SonarQubeException(String message) {
		super(message);
	}
}
