/*
 * Declares the web API controller api/zalrolin_overview with three actions: an HTML report of all
 * projects, a PDF of that report, and a PDF of project groups or tags. The injected configuration
 * goes to the HTML and groups handlers; the all-projects PDF handler is built without it. The two
 * static helpers let handlers choose the request's language and load the matching report texts.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;

public class OverviewWebService implements WebService {

	/**
	 * Supplied by the platform through the constructor and passed on to the handlers that read the
	 * plugin's settings.
	 */
	private final Configuration settings;

	public OverviewWebService(Configuration settings) {
		this.settings = settings;
	}

	@Override
	public void define(Context context) {
		// Each action below is reached as api/zalrolin_overview/ followed by the action key.
		NewController controller = context.createController("api/zalrolin_overview")
				.setDescription("zalrolin Overview Report")
				.setSince("1.0");
		controller.createAction("all_projects_report")
				.setDescription("HTML overview report of all projects.")
				.setSince("1.0")
				.setHandler(new OverviewAllProjectsReportHandler(settings))
				.createParam("branch").setDescription("Branch to report; the main branch when absent.");
		// Unlike the other two actions, this handler receives no configuration.
		controller.createAction("download_pdf")
				.setDescription("PDF overview report of all projects.")
				.setSince("1.0")
				.setHandler(new OverviewDownloadPdfHandler())
				.createParam("branch").setDescription("Branch to report; the main branch when absent.");
		NewAction groupsAction = controller.createAction("download_groups_pdf")
				.setDescription("PDF overview report of one project group or tag, or of all of them side by side.")
				.setSince("1.0")
				.setHandler(new OverviewGroupsDownloadPdfHandler(settings));
		// The type parameter is limited to these two values.
		groupsAction.createParam("type").setDescription("Project groups or project tags.")
				.setPossibleValues("overview_groups", "tags");
		groupsAction.createParam("portfolio").setDescription("Name of the group or tag; all of them when absent.");
		// Must come after every createAction call, because it completes the controller's
		// definition.
		controller.done();
	}

	/** The user's language from the Accept-Language header, English when it is missing or not supported. */
	public static Locale getUserLocaleFromRequest(Request request) {
		// Only the first language tag is used. For example, "de-DE,de;q=0.9" is split on commas
		// and semicolons, and "de-DE" becomes the locale. The value is null when the header is
		// absent.
		Locale locale = request.header("Accept-Language")
				.map(header -> Locale.forLanguageTag(header.split("[,;]")[0].trim()))
				.orElse(null);
		return ReportUtils.isLocaleSupported(locale) ? locale : Locale.ENGLISH;
	}

	/** The texts of the report templates. */
	public static ResourceBundle getResourceBundle(Locale locale) {
		// Looked up through this class's own class loader, so the message files packaged with the
		// plugin are found.
		return ResourceBundle.getBundle("com.zalrolin.sonar.plugins.overview.messages", locale,
				OverviewWebService.class.getClassLoader());
	}
}
