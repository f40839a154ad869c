/*
 * Holds a shared message key and cannot be instantiated.
 */
package com.zalrolin.sonar.plugins.overview.utils;

public final class MessageConstants {
	public static final String ERROR = "error";

	private MessageConstants() {
		throw new IllegalAccessError("Constant class");
	}
}
