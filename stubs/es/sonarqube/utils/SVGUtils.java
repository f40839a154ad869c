/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.utils;

public final class SVGUtils {

	private static final SVGUtils INSTANCE = new SVGUtils();
	private static final String COLORS = "A#00aa00B#b0d513C#eabe06D#ed7d20E#d02f3a";

	private SVGUtils() {
	}

	public static SVGUtils getInstance() {
		return INSTANCE;
	}

	/** A round badge holding a rating letter A to E, coloured as SonarQube colours it. */
	public String getRatingBadge(String rating) {
		int index = rating == null || rating.length() != 1 ? -1 : COLORS.indexOf(rating);
		String color = index < 0 ? "#999999" : COLORS.substring(index + 1, index + 8);
		return "<svg width=\"24\" height=\"24\"><circle cx=\"12\" cy=\"12\" r=\"12\" fill=\"" + color
				+ "\"/><text x=\"12\" y=\"17\" text-anchor=\"middle\" fill=\"#fff\" font-family=\"sans-serif\">"
				+ (index < 0 ? "-" : rating) + "</text></svg>";
	}
}
