/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {

	private MapUtil() {
	}

	/** The entries ordered by value, highest first. */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		Map<K, V> sorted = new LinkedHashMap<>();
		map.entrySet().stream().sorted(Map.Entry.comparingByValue(Collections.reverseOrder()))
				.forEachOrdered(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}
}
