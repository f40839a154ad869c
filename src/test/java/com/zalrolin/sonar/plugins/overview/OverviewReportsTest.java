/*
 * Runs the report handlers against FakeSonarQube. The HTML and PDF building methods are private
 * and sit past the licence check, so they are called by reflection. handle() itself is called only
 * to check that an invalid licence yields the error and no report. PDF output is turned back into
 * text with OpenPDF so that the figures can be searched. Each expected figure is a sum over the
 * fake's three projects.
 */
package com.zalrolin.sonar.plugins.overview;

import static com.zalrolin.sonar.plugins.overview.FakeSonarQube.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zalrolin.sonar.plugins.overview.FakeSonarQube.CapturedResponse;
import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.TemplateUtil;

import es.sonarqube.managers.SonarQubeOverviewManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.client.WsClient;

/** The reports, behind the licence check that the stand-in licence never passes. */
public class OverviewReportsTest {

	/**
	 * JUnit 4 builds a new test instance per method, so each test starts with an empty calls list.
	 * The assertFalse checks on calls rely on this.
	 */
	private final FakeSonarQube sonarQube = new FakeSonarQube();

	@Test
	public void the_html_report_shows_the_figures_of_all_projects() throws Exception {
		// Private methods are found by their exact parameter types, so a changed signature fails
		// here with NoSuchMethodException.
		Method render = privateMethod(OverviewAllProjectsReportHandler.class, "renderAllProjectsPage", WsClient.class, String.class,
				List.class, String.class, Locale.class);
		String html = (String) render.invoke(new OverviewAllProjectsReportHandler(settings(Collections.emptyMap())), sonarQube.client(),
				"main branch", Arrays.asList("main branch", "develop"), "", Locale.ENGLISH);

		// Total lines are 1200+300+50 = 1550, and Java lines are 1000+300 = 1300, both in English
		// grouping. Rule names come from api/rules/show, and develop comes from the listed
		// branches.
		assertContains(html, "1,550", "1,300", "xml", "Null pointers should not be dereferenced", "Hard-coded credentials are security-sensitive",
				"develop");
		// The no-measures template shows the licence status text.
		assertContains(TemplateUtil.renderSimpleTemplate("/static/templates/no-measures-found.vm", "", Locale.ENGLISH),
				"no valid licence is installed");
	}

	@Test
	public void the_pdf_of_all_projects_holds_their_figures_and_asks_for_the_chosen_branch() throws Exception {
		Method generate = privateMethod(OverviewDownloadPdfHandler.class, "generatePdf", Response.class, String.class, Locale.class, WsClient.class);
		CapturedResponse main = new CapturedResponse();
		// A null branch means the main branch.
		generate.invoke(new OverviewDownloadPdfHandler(), main.response, null, Locale.ENGLISH, sonarQube.client());

		verify(main.response).setHeader("Content-Type", "application/pdf");
		assertContains(pdfText(main.output.toByteArray()), "1,550", "Track uses of TODO tags");
		// With a null branch, no request carried a branch parameter at all.
		assertFalse(sonarQube.calls.stream().anyMatch(call -> call.contains("branch=")));

		// The fake gives 404 for measures on develop, but the call is recorded first. The first
		// run added no "branch=" call, so the matches below come from this run alone.
		generate.invoke(new OverviewDownloadPdfHandler(), new CapturedResponse().response, "develop", Locale.ENGLISH, sonarQube.client());
		for (String api : new String[] { "api/measures/component", "api/issues/search", "api/hotspots/search" }) {
			assertTrue(api, sonarQube.calls.stream().anyMatch(call -> call.startsWith(api) && call.contains("branch=develop")));
		}
	}

	@Test
	public void the_pdfs_of_groups_and_tags_hold_the_figures_of_their_projects() throws Exception {
		// "1,2" lists the group indexes, and each group's name and list sit under .<index>. keys.
		// "Front " and "alpha, gamma" carry spaces that the expected maps below do not.
		OverviewGroupsDownloadPdfHandler handler = new OverviewGroupsDownloadPdfHandler(settings(Map.of("zalrolinPortfolio.overview", "1,2",
				"zalrolinPortfolio.overview.1.zalrolinPortfolio.name.overview", "Front ",
				"zalrolinPortfolio.overview.1.zalrolinPortfolio.list.overview", "alpha, gamma",
				"zalrolinPortfolio.overview.2.zalrolinPortfolio.name.overview", "Back",
				"zalrolinPortfolio.overview.2.zalrolinPortfolio.list.overview", "beta")));
		Method portfolioMap = privateMethod(OverviewGroupsDownloadPdfHandler.class, "getPortfolioMap", String.class, SonarQubeOverviewManager.class);
		SonarQubeOverviewManager manager = new SonarQubeOverviewManager(sonarQube.client(), Locale.ENGLISH);
		// overview_groups is read from the settings. tags comes from the fake's tag search and its
		// "tags = <tag>" project filter.
		Map<?, ?> groups = (Map<?, ?>) portfolioMap.invoke(handler, "overview_groups", manager);
		Map<?, ?> tags = (Map<?, ?>) portfolioMap.invoke(handler, "tags", manager);
		assertEquals(Map.of("Front", List.of("alpha", "gamma"), "Back", List.of("beta")), groups);
		// These follow the tag column of FakeSonarQube.PROJECTS.
		assertEquals(Map.of("team-a", List.of("alpha", "beta"), "team-b", List.of("gamma")), tags);

		CapturedResponse group = new CapturedResponse();
		// generatePdf is overloaded: a List is one group's projects, and a Map holds every tag.
		// Each overload is picked by its parameter types.
		privateMethod(OverviewGroupsDownloadPdfHandler.class, "generatePdf", Response.class, String.class, List.class, Locale.class, WsClient.class)
				.invoke(handler, group.response, "Front", groups.get("Front"), Locale.ENGLISH, sonarQube.client());
		// Front is alpha plus gamma, so its lines are 1200+50 = 1250.
		assertContains(pdfText(group.output.toByteArray()), "1,250", "Track uses of TODO tags");

		CapturedResponse allTags = new CapturedResponse();
		privateMethod(OverviewGroupsDownloadPdfHandler.class, "generatePdf", Response.class, String.class, Map.class, Locale.class, WsClient.class)
				.invoke(handler, allTags.response, "tags", tags, Locale.ENGLISH, sonarQube.client());
		// team-a is alpha plus beta, giving 1200+300 = 1500. team-b is gamma alone, giving 50.
		assertContains(pdfText(allTags.output.toByteArray()), "team-a", "1,500", "team-b", "50");
		PdfReader reader = new PdfReader(allTags.output.toByteArray());
		// The all-tags report has a landscape first page, wider than it is high.
		assertTrue("landscape", reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight());
	}

	@Test
	public void the_health_rating_of_a_tag_comes_from_the_share_of_its_projects_that_pass_the_quality_gate() throws Exception {
		OverviewReportDataBuilder builder = new OverviewReportDataBuilder(sonarQube.client(), Locale.ENGLISH);
		// Alpha and gamma pass the quality gate and beta fails it. So half has 1 of 2 projects
		// passing (C), all has 2 of 2 (A), and none has 0 of 1 (E).
		Map<String, List<String>> tags = Map.of("half", List.of("alpha", "beta"), "all", List.of("alpha", "gamma"), "none", List.of("beta"));
		Map<String, String> ratings = new java.util.HashMap<>();
		builder.generateTagsReportData(tags, null).getTagData().forEach((tag, data) -> ratings.put(tag, data.getHealthRating()));
		assertEquals(Map.of("half", "C", "all", "A", "none", "E"), ratings);
	}

	@Test
	public void without_a_valid_licence_every_handler_answers_the_licence_error_and_no_report() throws Exception {
		CapturedResponse html = new CapturedResponse();
		// With no parameters, the HTML handler writes the licence status as a page into the
		// stream.
		new OverviewAllProjectsReportHandler(settings(Collections.emptyMap())).handle(sonarQube.request(Collections.emptyMap()), html.response);
		assertContains(html.output.toString(), "no valid licence is installed");
		// stream() returns the same stream mock again, so the verify lands on the one the handler
		// used.
		verify(html.response.stream()).setMediaType("text/html");

		for (RequestHandler handler : Arrays.asList(new OverviewDownloadPdfHandler(), new OverviewGroupsDownloadPdfHandler(settings(Collections.emptyMap())))) {
			CapturedResponse pdf = new CapturedResponse();
			// type=tags gives the groups handler its type parameter. Each PDF handler must answer
			// with the JSON error and write no PDF bytes.
			handler.handle(sonarQube.request(Map.of("type", "tags")), pdf.response);
			assertEquals("{\"error\":\"zalrolin Overview Report License is not valid: no valid licence is installed\"}", pdf.json.toString());
			assertEquals(0, pdf.output.size());
		}
		// The licence is checked before any measures or issues are fetched.
		assertFalse(sonarQube.calls.stream().anyMatch(call -> call.startsWith("api/measures") || call.startsWith("api/issues")));
	}

	private static Method privateMethod(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
		// getDeclaredMethod only finds methods declared on the class itself, not inherited ones.
		// setAccessible lets private ones be invoked.
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	private static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			// Page numbers start at 1. A newline after each page keeps the last word of one page
			// from running into the next.
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	private static void assertContains(String text, String... expected) {
		for (String part : expected) {
			// The failure message holds the whole text, to show what was searched.
			assertTrue(part + " in " + text, text.contains(part));
		}
	}
}
