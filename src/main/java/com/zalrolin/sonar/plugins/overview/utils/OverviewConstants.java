/*
 * Shared labels: the main branch marker and the quality gate status names used as measure keys.
 */
package com.zalrolin.sonar.plugins.overview.utils;

public final class OverviewConstants {
	public static final String MAIN_BRANCH_LABEL = "main branch";
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";

	private OverviewConstants() {
		throw new IllegalAccessError("Constant class");
	}
}
