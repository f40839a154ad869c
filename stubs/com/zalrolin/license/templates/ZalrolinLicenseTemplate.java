/*
 * Stand-in for the maker's licence library com.zalrolin.license (served by no registry): see README.
 */
package com.zalrolin.license.templates;

import com.zalrolin.license.LicenseChecker;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public final class ZalrolinLicenseTemplate {

	private ZalrolinLicenseTemplate() {
	}

	/** The banner of every report page: empty for a valid licence, else its status and a link to the store. */
	public static String getHtmlBanner(LicenseChecker licenseChecker, String storeUrl, Locale locale) {
		if (licenseChecker.isValidLicense()) {
			return "";
		}
		return "<div class=\"license-banner\" style=\"background:#fdf1e5;border:1px solid #f0a050;padding:8px\">"
				+ "zalrolin Overview Report: " + StringEscapeUtils.escapeHtml(licenseChecker.getLicenseStatus())
				+ ". <a href=\"" + StringEscapeUtils.escapeHtml(storeUrl) + "\" target=\"_blank\">Get a licence</a></div>";
	}
}
