/*
 * Imitates SonarQube's web API for the plugin's tests by serving it through the LocalConnector
 * interface. A WsClient from client() sends each request to call(), which appends it to calls and
 * answers from four fixed tables as protobuf messages. An unknown key gets a 404 JSON body, and an
 * unknown path throws. request() builds a Mockito Request whose local connector is this fake, so a
 * handler under test reaches the same tables. CapturedResponse keeps what a handler writes, and
 * settings() backs a Configuration with a map. Calls pile up for the life of one fake, so checks
 * on calls see every request made through it.
 */
package com.zalrolin.sonar.plugins.overview;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectTags;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/** Answers the web API calls of the plugin with three projects, as SonarQube's local connector would. */
public class FakeSonarQube implements LocalConnector {

	// key, tag, then measures
	static final String[][] PROJECTS = {
			{ "alpha", "team-a", "ncloc:1200", "ncloc_language_distribution:java=1000;xml=200", "alert_status:OK", "bugs:2",
					"vulnerabilities:1", "security_hotspots:1", "code_smells:2", "duplicated_lines_density:2.0", "coverage:80.0",
					"reliability_rating:3.0", "security_rating:5.0", "security_review_rating:1.0", "sqale_rating:1.0" },
			{ "beta", "team-a", "ncloc:300", "ncloc_language_distribution:java=300", "alert_status:ERROR", "bugs:0",
					"vulnerabilities:0", "security_hotspots:0", "code_smells:1", "duplicated_lines_density:6.0",
					"reliability_rating:1.0", "security_rating:1.0", "security_review_rating:1.0", "sqale_rating:1.0" },
			{ "gamma", "team-b", "ncloc:50", "ncloc_language_distribution:js=50", "alert_status:OK", "bugs:0",
					"vulnerabilities:0", "security_hotspots:1", "code_smells:1", "duplicated_lines_density:0.0",
					"reliability_rating:1.0", "security_rating:1.0", "security_review_rating:5.0", "sqale_rating:2.0" } };
	// project, type, severity, rule
	static final String[][] ISSUES = { { "alpha", "BUG", "MAJOR", "java:S2259" }, { "alpha", "BUG", "MAJOR", "java:S2259" },
			{ "alpha", "VULNERABILITY", "CRITICAL", "java:S2068" }, { "alpha", "CODE_SMELL", "MINOR", "java:S1481" },
			{ "beta", "CODE_SMELL", "MINOR", "java:S1481" }, { "gamma", "CODE_SMELL", "INFO", "javascript:S1135" } };
	/**
	 * Each rule is a key and then its name, and api/rules/show looks it up by key. Every rule used
	 * in ISSUES has a row here, so each issue's rule resolves to a name.
	 */
	static final String[][] RULES = { { "java:S2259", "Null pointers should not be dereferenced" },
			{ "java:S2068", "Hard-coded credentials are security-sensitive" }, { "java:S1481", "Unused local variables should be removed" },
			{ "javascript:S1135", "Track uses of TODO tags" } };
	// project, review priority, status
	static final String[][] HOTSPOTS = { { "alpha", "HIGH", "TO_REVIEW" }, { "gamma", "LOW", "REVIEWED" } };

	/** The calls received, as path?param=value&... */
	final List<String> calls = new ArrayList<>();

	/**
	 * The local client routes requests to call() of this instance rather than over HTTP. A new
	 * client is made per call, but all of them share the calls list.
	 */
	WsClient client() {
		return WsClientFactories.getLocal().newClient(this);
	}

	@Override
	public LocalResponse call(LocalRequest request) {
		// Parameters are recorded as key=value pairs, with multiple values joined by commas and
		// the pairs sorted. This keeps the string the same whatever the map order: component=alpha
		// and ps=500 always give path?component=alpha&ps=500. Tests search these strings, for
		// example for "branch=".
		calls.add(request.getPath() + "?" + request.getParameterMap().entrySet().stream()
				.map(param -> param.getKey() + "=" + String.join(",", param.getValue())).sorted().collect(Collectors.joining("&")));
		// This value is only used by the measures case and is null for the other paths.
		String component = request.getParam("component");
		switch (request.getPath()) {
		case "api/components/search":
			// Returns all three projects whatever the parameters are, with a paging total of 3.
			return answer(Components.SearchWsResponse.newBuilder().setPaging(paging(PROJECTS.length))
					.addAllComponents(Arrays.stream(PROJECTS).map(p -> component(p[0])).collect(Collectors.toList())).build());
		case "api/components/search_projects":
			// The call must carry a filter parameter. Only the exact form "tags = <tag>" matches,
			// so "tags = team-a" gives alpha and beta, and any other filter gives an empty page.
			List<Components.Component> tagged = Arrays.stream(PROJECTS).filter(p -> request.getParam("filter").equals("tags = " + p[1]))
					.map(p -> component(p[0])).collect(Collectors.toList());
			return answer(Components.SearchProjectsWsResponse.newBuilder().setPaging(paging(tagged.size())).addAllComponents(tagged).build());
		case "api/project_tags/search":
			// The two tags are fixed and ignore all parameters.
			return answer(ProjectTags.SearchResponse.newBuilder().addTags("team-a").addTags("team-b").build());
		case "api/measures/component":
			for (String[] project : PROJECTS) {
				// Measures exist only for the main branch. Any branch parameter, such as develop,
				// gets a 404 even for a known project, although the call has already been
				// recorded.
				if (project[0].equals(component) && request.getParam("branch") == null) {
					Measures.Component.Builder measures = Measures.Component.newBuilder().setKey(component);
					// Columns 0 and 1 hold the key and the tag, so the measures start at index 2.
					for (String measure : Arrays.asList(project).subList(2, project.length)) {
						// Each measure is split at ':' into the metric and its value. The
						// distribution value "java=1000;xml=200" holds no colon, so it stays whole
						// as the second part.
						String[] metricValue = measure.split(":");
						measures.addMeasures(Measures.Measure.newBuilder().setMetric(metricValue[0]).setValue(metricValue[1]));
					}
					return answer(Measures.ComponentWsResponse.newBuilder().setComponent(measures).build());
				}
			}
			// Reached for an unknown component or for any branch.
			return notFound();
		case "api/issues/search":
			// componentKeys is required and comma-separated. For example, "alpha,gamma" gives
			// alpha's four issues and gamma's one. Branch, types and severities are ignored.
			List<String> keys = Arrays.asList(request.getParam("componentKeys").split(","));
			// valueOf throws on a name that is not in the enum, so ISSUES may only hold real rule
			// type and severity names.
			List<Issues.Issue> issues = Arrays.stream(ISSUES).filter(i -> keys.contains(i[0]))
					.map(i -> Issues.Issue.newBuilder().setProject(i[0]).setType(Common.RuleType.valueOf(i[1]))
							.setSeverity(Common.Severity.valueOf(i[2])).setRule(i[3]).build())
					.collect(Collectors.toList());
			return answer(Issues.SearchWsResponse.newBuilder().setPaging(paging(issues.size())).addAllIssues(issues).build());
		case "api/hotspots/search":
			// Hotspots are filtered by projectKey alone, and the branch is ignored. Each hotspot
			// carries only its probability and status.
			List<Hotspots.SearchWsResponse.Hotspot> hotspots = Arrays.stream(HOTSPOTS).filter(h -> h[0].equals(request.getParam("projectKey")))
					.map(h -> Hotspots.SearchWsResponse.Hotspot.newBuilder().setVulnerabilityProbability(h[1]).setStatus(h[2]).build())
					.collect(Collectors.toList());
			return answer(Hotspots.SearchWsResponse.newBuilder().setPaging(paging(hotspots.size())).addAllHotspots(hotspots).build());
		case "api/rules/show":
			for (String[] rule : RULES) {
				// A key that is not in RULES falls through to a 404.
				if (rule[0].equals(request.getParam("key"))) {
					return answer(Rules.ShowResponse.newBuilder().setRule(Rules.Rule.newBuilder().setKey(rule[0]).setName(rule[1])).build());
				}
			}
			return notFound();
		case "api/settings/values":
			// An empty response, so every setting asked of the server comes back unset.
			return answer(Settings.ValuesWsResponse.getDefaultInstance());
		default:
			// Makes a test fail loudly when the code under test calls an API path that this switch
			// does not handle.
			throw new IllegalArgumentException("Unexpected call " + request.getPath());
		}
	}

	private static Components.Component component(String key) {
		// TRK is SonarQube's qualifier for a project.
		return Components.Component.newBuilder().setKey(key).setQualifier("TRK").build();
	}

	private static Common.Paging paging(int total) {
		// Every total here is at most 6, well under the page size of 500, so each result fits on
		// page 1.
		return Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(total).build();
	}

	private static LocalResponse answer(Message message) {
		// Status 200 with the message as protobuf bytes. response() picks the matching media type.
		return response(200, message.toByteArray());
	}

	private static LocalResponse notFound() {
		// A 404 whose body has the errors/msg shape that SonarQube's web API uses for errors.
		return response(404, "{\"errors\":[{\"msg\":\"not found\"}]}".getBytes());
	}

	private static LocalResponse response(int status, byte[] bytes) {
		return new LocalResponse() {
			public int getStatus() { return status; }
			// The media type follows the status: protobuf for 200, JSON for anything else.
			public String getMediaType() { return status == 200 ? "application/x-protobuf" : "application/json"; }
			public byte[] getBytes() { return bytes; }
			public Collection<String> getHeaderNames() { return Collections.emptyList(); }
			public String getHeader(String name) { return null; }
		};
	}

	/** A request to a handler with these params, through this fake. */
	Request request(Map<String, String> params) {
		// CALLS_REAL_METHODS makes Request's concrete methods run their own code, which reaches
		// the methods stubbed below.
		Request request = mock(Request.class, CALLS_REAL_METHODS);
		// A handler that builds a local WsClient from this request ends up in call() of this fake.
		doReturn(this).when(request).localConnector();
		// Every header is absent, so an Accept-Language lookup sees an empty Optional.
		doReturn(Optional.empty()).when(request).header(anyString());
		// hasParam is stubbed to true for each given key.
		params.forEach((key, value) -> doReturn(true).when(request).hasParam(key));
		// The order of these stubs matters. Mockito uses the latest matching stub, so the
		// catch-all null comes first and the per-key values after it override it. In the reverse
		// order, anyString would hide them.
		doReturn(null).when(request).param(anyString());
		params.forEach((key, value) -> doReturn(value).when(request).param(key));
		return request;
	}

	/** A response that keeps what is written to it: its stream in output, its JSON in json. */
	static class CapturedResponse {
		/**
		 * Collects the bytes a handler writes through stream().output(), such as HTML or PDF.
		 */
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final StringWriter json = new StringWriter();
		/**
		 * A plain mock, so calls such as setHeader are recorded and can be verified.
		 */
		final Response response = mock(Response.class);

		CapturedResponse() {
			Response.Stream stream = mock(Response.Stream.class);
			// stream() always returns this one stream mock, and its output() always returns the
			// same buffer.
			when(stream.output()).thenReturn(output);
			when(response.stream()).thenReturn(stream);
			// newJsonWriter returns the same writer over json on every call.
			when(response.newJsonWriter()).thenReturn(JsonWriter.of(json));
		}
	}

	/** Settings as SonarQube holds them: a property set is a comma-separated list of indexes. */
	public static Configuration settings(Map<String, String> values) {
		// Only get, hasKey and getStringArray are overridden, so the other Configuration methods
		// keep their interface defaults built on them.
		return new Configuration() {
			public Optional<String> get(String key) { return Optional.ofNullable(values.get(key)); }
			public boolean hasKey(String key) { return values.containsKey(key); }
			// The value is split on commas without trimming. "1,2" gives ["1","2"] and "alpha,
			// gamma" gives "alpha" and " gamma". A missing key gives an empty array.
			public String[] getStringArray(String key) { return values.containsKey(key) ? values.get(key).split(",") : new String[0]; }
		};
	}
}
