/*
 * Helpers for PDF report setup: a locale check that accepts only the es and en languages, and a
 * builder for the report configuration.
 */
package com.zalrolin.sonar.plugins.overview.utils;

import es.sonar.report.manager.configuration.FontsType;
import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportImage;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonarqube.utils.ParamsUtils;

import java.util.Locale;

public final class ReportUtils {

	private ReportUtils() {

	}

	/**
	 * A null locale returns false. Only the language is compared, so es-MX or en-GB pass.
	 */
	public static boolean isLocaleSupported(Locale locale) {
		return (locale != null) && (locale.getLanguage().equals("es") || locale.getLanguage().equals("en"));
	}

	public static ReportConfiguration initializeReportConfiguration(boolean isEnableWaterMark, Locale userLocale, String customFooterImageUrl, ReportLayout reportLayout) {
		ReportConfiguration overviewReportConfiguration = new ReportConfiguration();

		overviewReportConfiguration.setLayout(reportLayout);
		overviewReportConfiguration.setWatermark(isEnableWaterMark);
		overviewReportConfiguration.setUserLocale(userLocale);
		overviewReportConfiguration.setHeaderImage(ReportImage.SONARQUBE);

		// A footer URL that has a value switches the footer to the custom image and is stored.
		// Otherwise a fixed default footer image is used and the URL is not stored. The header
		// image and the font are the same in both cases.
		if (ParamsUtils.hasValue(customFooterImageUrl)) {
			overviewReportConfiguration.setFooterImage(ReportImage.CUSTOM);
			overviewReportConfiguration.setCustomFooterImageUrl(customFooterImageUrl);
		} else {
			overviewReportConfiguration.setFooterImage(ReportImage.ZALROLIN);
		}

		overviewReportConfiguration.setFontType(FontsType.ROBOTO);

		return overviewReportConfiguration;
	}

}
