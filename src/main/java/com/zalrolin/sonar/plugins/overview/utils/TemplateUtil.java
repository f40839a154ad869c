/*
 * Renders the plugin's Velocity templates to strings and fills Velocity contexts with issue data
 * for them. Each render method builds its own VelocityEngine that loads templates from the
 * classpath. It then merges a context holding the i18n bundle, baseUrl and license banner, and
 * returns the output as one string. fillVelocityContextWithIssuesBreakdown uses the SonarQube
 * helpers to add sorted and per-severity rule counts and the matching rule objects to a context
 * the caller supplies. printOverviewSummary writes a summary's values to the debug log.
 */
package com.zalrolin.sonar.plugins.overview.utils;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.overview.OverviewPlugin;
import com.zalrolin.sonar.plugins.overview.OverviewWebService;

import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.api.SonarQubeOverviewSummary;
import es.sonarqube.exceptions.SonarQubeException;
import es.sonarqube.managers.SonarQubeRuleManager;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Rules;

public class TemplateUtil {
	
	private static final Logger LOG = Loggers.get(TemplateUtil.class);

	private TemplateUtil() {
	}
	
    /**
     * Charset name used both when loading a template and in setEncoding.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * A classpath resource path, resolved by the ClasspathResourceLoader set on each engine.
     */
    private static final String REPORT_INVALID_TEMPLATE = "/static/templates/overview_invalid.vm";

   /**
    * Loads a velocity template, merges together with the required data
    * and saves the rendered output in a String object.
    * @param templatePath the resource path to the template file
    * @param baseUrl base URL exposed to the template
    * @param locale locale used for the texts and the banner
    * @return string with rendering
    */
   public static String renderSimpleTemplate(String templatePath, String baseUrl, Locale locale) {
       // A new engine is set up on every call, so no engine state is shared between renders;
       // templatePath must name a resource on the classpath.
       VelocityEngine ve = initVelocityEngine();
       Template t = ve.getTemplate(templatePath, UTF_8);
       VelocityContext context = new VelocityContext();
       t.setEncoding(UTF_8);
       // Templates read their localized texts through the i18n key, and the same locale is passed
       // on to the banner.
       context.put("i18n", OverviewWebService.getResourceBundle(locale));
       context.put("baseUrl", baseUrl);
       context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(), "https://store.example?pluginKey=zalrolin-sonarqube-overview-report&platform=sonarqube", locale));
       StringWriter writer = new StringWriter();
       // Output is collected in a StringWriter, so the whole rendered page is held in memory as
       // one string.
       t.merge(context, writer);
       return writer.toString();
   }

    public static String renderReportInvalid(String baseUrl, Locale locale) {
        // Sets up the engine inline with the same two properties as initVelocityEngine, then
        // renders the fixed invalid-report template with the same three context keys.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loaders", "classpath");
        ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ve.init();
        Template t = ve.getTemplate(REPORT_INVALID_TEMPLATE, UTF_8);
        VelocityContext context = new VelocityContext();
        t.setEncoding(UTF_8);
        context.put("baseUrl", baseUrl);
        context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(), "https://store.example?pluginKey=zalrolin-sonarqube-overview-report&platform=sonarqube", locale));
        context.put("i18n", OverviewWebService.getResourceBundle(locale));
        StringWriter writer = new StringWriter();
        t.merge(context, writer);
        return writer.toString();
    }

    /**
     * Points Velocity's resource loading at ClasspathResourceLoader and initializes the engine,
     * which has to happen before getTemplate is called on it.
     */
    public static VelocityEngine initVelocityEngine() {
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loaders", "classpath");
        ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ve.init();
        return ve;
    }
    
    public static void fillVelocityContextWithIssuesBreakdown(VelocityContext context, SonarQubeIssuesBreakdown issuesBreakdown, SonarQubeRuleManager ruleManager) throws SonarQubeException {
    	
        // The combined, value-ordered map feeds both topIssuesByRule and the rule-object lookup
        // below, so each rule key under topIssuesByRule gets one lookup.
        Map<String, Long> allIssuesMapSorted = SonarQube.getAllIssuesFromBreakdown(issuesBreakdown);

        // Setup the issues (plus companion of rules objects)
        context.put("topIssuesByRule", allIssuesMapSorted);

        // Stratified
		context.put("blockerIssuesByRule", issuesBreakdown.getBlockerRules());
        // The severity maps are put as the breakdown returns them and are not reordered here.
        context.put("criticalIssuesByRule", issuesBreakdown.getCriticalRules());
        context.put("majorIssuesByRule", issuesBreakdown.getMajorRules());
        context.put("minorIssuesByRule", issuesBreakdown.getMinorRules());
        context.put("infoIssuesByRule", issuesBreakdown.getInfoRules()); 

        // Setup the rules objects
        Map<String, Rules.Rule> rulesObjects = SonarQube.getRulesObjectsFromIssuesMap(ruleManager, allIssuesMapSorted);
        // Put only after every lookup has succeeded. When getRule throws, the caller's context
        // keeps the issue maps but has no rulesObjects entry.
        context.put("rulesObjects", rulesObjects);

    }
    
    /**
     * Debug level only; each line logs one getter of the summary, with the distributions shown as
     * the logger formats those objects.
     */
    public static void printOverviewSummary(SonarQubeOverviewSummary overviewSummary) {
    	
		LOG.debug("Overview Summary (total projects):              {}", overviewSummary.getTotalProjects());
		LOG.debug("Overview Summary (size rating):                 {}", overviewSummary.getSizeRating());
    	LOG.debug("Overview Summary (size rating distribution):    {}", overviewSummary.getSizeRatingDistribution());
		LOG.debug("Overview Summary (ncloc):                       {}", overviewSummary.getNcloc());
		LOG.debug("Overview Summary (language distribution):       {}", overviewSummary.getLanguageDistribution());
		LOG.debug("Overview Summary (health rating):               {}", overviewSummary.getHealthRating());
    	LOG.debug("Overview Summary (health distribution):         {}", overviewSummary.getHealthRatingDistribution());
		LOG.debug("Overview Summary (reliability rating):          {}", overviewSummary.getReliabilityRating());
		LOG.debug("Overview Summary (reliability distribution):    {}", overviewSummary.getReliabilityRatingDistribution());
		LOG.debug("Overview Summary (security rating):             {}", overviewSummary.getSecurityRating());
		LOG.debug("Overview Summary (security distribution):       {}", overviewSummary.getSecurityRatingDistribution());      
		LOG.debug("Overview Summary (review rating):               {}", overviewSummary.getSecurityReviewRating());             
		LOG.debug("Overview Summary (review distribution):         {}", overviewSummary.getSecurityReviewRatingDistribution());
		LOG.debug("Overview Summary (maintainability rating):      {}", overviewSummary.getMaintainabilityRating());
    	LOG.debug("Overview Summary (maintainability distrib.):    {}", overviewSummary.getMaintainabilityRatingDistribution());
		LOG.debug("Overview Summary (bugs):                        {}", overviewSummary.getBugs()); 
		LOG.debug("Overview Summary (vulnerabilities):             {}", overviewSummary.getVulnerabilities());
		LOG.debug("Overview Summary (hotspots):                    {}", overviewSummary.getSecurityHotspots());
		LOG.debug("Overview Summary (code smells):                 {}", overviewSummary.getCodeSmells());
		LOG.debug("Overview Summary (duplications):                {}", overviewSummary.getDuplicationDensity());
		LOG.debug("Overview Summary (duplications rating):         {}", overviewSummary.getDuplicationsRating());
		LOG.debug("Overview Summary (duplications distribution):   {}", overviewSummary.getDuplicationsRatingDistribution());
		LOG.debug("Overview Summary (coverage rating):             {}", overviewSummary.getCoverage());
		LOG.debug("Overview Summary (coverage distribution):       {}", overviewSummary.getCoverageRatingDistribution());
    }

}
