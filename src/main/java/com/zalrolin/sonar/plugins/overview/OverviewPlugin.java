/*
 * Registers the plugin's pieces with SonarQube: two page definitions and the web service that
 * serves the reports, plus three settings the reports read. The settings are a set of extra branch
 * names, a set of project groups, and a footer logo address, all filed under one shared category.
 * A single LicenseChecker is created once and handed out to any caller through a static getter.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.LicenseChecker;

import org.sonar.api.Plugin;
import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.PropertyFieldDefinition;

public class OverviewPlugin implements Plugin {

	/**
	 * Every setting below uses this category, so all three appear together on one settings page.
	 */
	private static final String CATEGORY = "zalrolin Overview Report";

	/**
	 * Created once when the class loads, so every caller of getLicenseChecker gets the same
	 * instance.
	 */
	private static final LicenseChecker LICENSE_CHECKER = new LicenseChecker();

	public static LicenseChecker getLicenseChecker() {
		return LICENSE_CHECKER;
	}

	@Override
	public void define(Context context) {
		context.addExtensions(OverviewAllProjectsPageDefinition.class, OverviewGroupsPageDefinition.class, OverviewWebService.class);
		// As a PROPERTY_SET, this setting holds a list of rows; each row here has one field, the
		// branch name.
		context.addExtension(PropertyDefinition.builder("zalrolinPortfolio.branches")
				.name("Branches")
				.description("Branches offered besides the main branch in the overview of all projects.")
				.category(CATEGORY)
				.type(PropertyType.PROPERTY_SET)
				.fields(PropertyFieldDefinition.build("zalrolinPortfolio.name.branches").name("Branch name").build())
				.build());
		// Each row pairs a group name with one string that holds all of its project keys.
		context.addExtension(PropertyDefinition.builder("zalrolinPortfolio.overview")
				.name("Project groups")
				.description("Groups of projects reported together: a name and the comma-separated keys of its projects.")
				.category(CATEGORY)
				.type(PropertyType.PROPERTY_SET)
				.fields(PropertyFieldDefinition.build("zalrolinPortfolio.name.overview").name("Group name").build(),
						PropertyFieldDefinition.build("zalrolinPortfolio.list.overview").name("Project keys").build())
				.build());
		// No type is set, so this setting is a plain string.
		context.addExtension(PropertyDefinition.builder("zalrolinPortfolio.footer_logo_url")
				.name("Footer logo URL")
				.description("Address of the image printed in the footer of the PDF reports.")
				.category(CATEGORY)
				.build());
	}
}
