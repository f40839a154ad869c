/*
 * Checks what the plugin wires into SonarQube: its extensions, property definitions and field
 * keys, page keys, and the web service's actions and parameters. It also checks how the user's
 * locale is picked from the Accept-Language header.
 */
package com.zalrolin.sonar.plugins.overview;

import static com.zalrolin.sonar.plugins.overview.FakeSonarQube.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarRuntime;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.PropertyFieldDefinition;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.web.page.Page;

public class OverviewPluginTest {

	@Test
	public void the_plugin_registers_its_pages_web_service_and_settings() {
		// A bare Mockito runtime is enough to build the context.
		Plugin.Context context = new Plugin.Context(mock(SonarRuntime.class));
		new OverviewPlugin().define(context);
		List<?> extensions = context.getExtensions();
		// containsAll only checks presence, so other extensions may be registered as well.
		assertTrue(extensions.containsAll(Arrays.asList(OverviewAllProjectsPageDefinition.class, OverviewGroupsPageDefinition.class,
				OverviewWebService.class)));
		// toMap throws on a duplicate key, so two property definitions with the same key would
		// fail here.
		Map<String, List<String>> settingFields = extensions.stream().filter(PropertyDefinition.class::isInstance)
				.map(PropertyDefinition.class::cast).collect(Collectors.toMap(PropertyDefinition::key,
						setting -> setting.fields().stream().map(PropertyFieldDefinition::key).collect(Collectors.toList())));
		// Map equality demands exactly these three definitions, with each field list in this
		// order. footer_logo_url has no fields.
		assertEquals(Map.of("zalrolinPortfolio.branches", List.of("zalrolinPortfolio.name.branches"),
				"zalrolinPortfolio.overview", List.of("zalrolinPortfolio.name.overview", "zalrolinPortfolio.list.overview"),
				"zalrolinPortfolio.footer_logo_url", List.of()), settingFields);

		org.sonar.api.web.page.Context pages = new org.sonar.api.web.page.Context();
		new OverviewAllProjectsPageDefinition().define(pages);
		new OverviewGroupsPageDefinition().define(pages);
		// Pages are listed in the order the two definitions added them.
		assertEquals(List.of("zalrolinPortfolio/overview_all", "zalrolinPortfolio/overview_groups"),
				pages.getPages().stream().map(Page::getKey).collect(Collectors.toList()));

		WebService.Context webServices = new WebService.Context();
		// The web service defines its actions without any settings.
		new OverviewWebService(settings(Collections.emptyMap())).define(webServices);
		WebService.Controller controller = webServices.controller("api/zalrolin_overview");
		// paramKeys sorts the keys, so the order of declaration doesn't matter.
		assertEquals(List.of("branch"), paramKeys(controller.action("all_projects_report")));
		assertEquals(List.of("branch"), paramKeys(controller.action("download_pdf")));
		WebService.Action groups = controller.action("download_groups_pdf");
		assertEquals(List.of("portfolio", "type"), paramKeys(groups));
		// The allowed values of type are compared as a set, ignoring order.
		assertEquals(Set.of("overview_groups", "tags"), groups.param("type").possibleValues());
	}

	private static List<String> paramKeys(WebService.Action action) {
		return action.params().stream().map(WebService.Param::key).sorted().collect(Collectors.toList());
	}

	@Test
	public void the_user_locale_is_a_supported_language_of_the_request_else_english() {
		// Only the language is compared, so "es-ES" passes as "es" whatever region is kept.
		assertEquals("es", localeOf("es-ES,es;q=0.9,en;q=0.8").getLanguage());
		// French is not supported and falls back to English, even though the header lists no
		// English.
		assertEquals(Locale.ENGLISH, localeOf("fr-FR,fr;q=0.9"));
		assertEquals(Locale.ENGLISH, localeOf(null));
	}

	private static Locale localeOf(String acceptLanguage) {
		Request request = mock(Request.class);
		// ofNullable turns a null argument into an absent header.
		doReturn(Optional.ofNullable(acceptLanguage)).when(request).header("Accept-Language");
		return OverviewWebService.getUserLocaleFromRequest(request);
	}
}
