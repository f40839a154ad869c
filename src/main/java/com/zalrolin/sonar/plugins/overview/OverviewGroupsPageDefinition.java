/*
 * Registers a second global SonarQube web page, for project groups, with a fixed key and display
 * name, reachable outside any single project.
 */
package com.zalrolin.sonar.plugins.overview;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.Page.Scope;
import org.sonar.api.web.page.PageDefinition;

public class OverviewGroupsPageDefinition implements PageDefinition {
	
	@Override
	public void define(Context context) {
		context.addPage(Page.builder("zalrolinPortfolio/overview_groups")
				   .setName("Overview Project Groups")
				   .setScope(Scope.GLOBAL)
				   .build());
	}
}
