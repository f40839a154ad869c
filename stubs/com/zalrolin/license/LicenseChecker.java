/*
 * Stand-in for the maker's licence library com.zalrolin.license (served by no registry): see README.
 * It holds no licence and reads no key, setting or date: every check refuses.
 */
package com.zalrolin.license;

public class LicenseChecker {

	public boolean isValidLicense() {
		return false;
	}

	public boolean isEvaluationLicense() {
		return false;
	}

	public String getLicenseStatus() {
		return "no valid licence is installed";
	}
}
