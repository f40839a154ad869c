/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.utils;

import java.util.Map;

public final class SVGUtils {

	private static final SVGUtils INSTANCE = new SVGUtils();
	private static final Map<String, String> COLORS = Map.of("A", "#00aa00", "B", "#b0d513", "C", "#eabe06", "D", "#ed7d20", "E", "#d02f3a");

	private SVGUtils() {
	}

	public static SVGUtils getInstance() {
		return INSTANCE;
	}

	/** A round badge holding a rating letter A to E, coloured as SonarQube colours it. */
	public String getRatingBadge(String rating) {
		boolean known = rating != null && COLORS.containsKey(rating);
		String color = known ? COLORS.get(rating) : "#999999";
		return "<svg width=\"24\" height=\"24\"><circle cx=\"12\" cy=\"12\" r=\"12\" fill=\"" + color
				+ "\"/><text x=\"12\" y=\"17\" text-anchor=\"middle\" fill=\"#fff\" font-family=\"sans-serif\">"
				+ (known ? rating : "-") + "</text></svg>";
	}
}
