/*
 * Registers one global SonarQube web page with a fixed key and display name, so it is reachable
 * outside any single project's scope.
 */
package com.zalrolin.sonar.plugins.overview;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.Page.Scope;
import org.sonar.api.web.page.PageDefinition;

public class OverviewAllProjectsPageDefinition implements PageDefinition {
	
	@Override
	public void define(Context context) {
		context.addPage(Page.builder("zalrolinPortfolio/overview_all")
				   .setName("Overview All Projects")
				   .setScope(Scope.GLOBAL)
				   .build());
	}
}
