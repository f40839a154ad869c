/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.utils;

public final class ParamsUtils {

	private ParamsUtils() {
	}

	public static boolean hasValue(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
