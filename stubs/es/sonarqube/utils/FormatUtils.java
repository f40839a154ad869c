/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 */
package es.sonarqube.utils;

import java.text.NumberFormat;
import java.util.Locale;

public final class FormatUtils {

	private FormatUtils() {
	}

	public static NumberFormat getNumber(Locale locale) {
		return NumberFormat.getNumberInstance(locale);
	}

	public static NumberFormat getPercentage(Locale locale) {
		NumberFormat format = NumberFormat.getPercentInstance(locale);
		format.setMaximumFractionDigits(1);
		return format;
	}
}
