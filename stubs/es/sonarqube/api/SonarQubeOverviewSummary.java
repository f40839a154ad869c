/*
 * Stand-in for the maker's library es.sonarqube (served by no registry): see README.
 * The figures of a set of projects, as SonarQubeOverviewManager sums and counts them.
 * The distributions count projects and hold numbers written for the user's locale.
 */
package es.sonarqube.api;

import es.sonarqube.exceptions.SonarQubeException;

import java.util.LinkedHashMap;
import java.util.Map;

public class SonarQubeOverviewSummary {

	private Integer totalProjects = 0;
	private Long ncloc = 0L;
	private String sizeRating;
	private String healthRating;
	private String reliabilityRating;
	private String securityRating;
	private String securityReviewRating;
	private String maintainabilityRating;
	private Long bugs = 0L;
	private Long vulnerabilities = 0L;
	private Long securityHotspots = 0L;
	private Long codeSmells = 0L;
	private Double duplicationDensity;
	private String duplicationsRating;
	private Double coverage;
	private final Map<String, String> sizeRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> languageDistribution = new LinkedHashMap<>();
	private final Map<String, String> healthRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> reliabilityRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> securityRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> securityReviewRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> maintainabilityRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> duplicationsRatingDistribution = new LinkedHashMap<>();
	private final Map<String, String> coverageRatingDistribution = new LinkedHashMap<>();

	/** The count of projects under a quality gate status, "OK" or "ERROR". */
	public String getMeasureValueForMetric(String metric) throws SonarQubeException {
		String value = healthRatingDistribution.get(metric);
		if (value == null) {
			throw new SonarQubeException("No measure value for metric " + metric);
		}
		return value;
	}

	public Integer getTotalProjects() { return totalProjects; }
	public void setTotalProjects(Integer totalProjects) { this.totalProjects = totalProjects; }
	public Long getNcloc() { return ncloc; }
	public void setNcloc(Long ncloc) { this.ncloc = ncloc; }
	public String getSizeRating() { return sizeRating; }
	public void setSizeRating(String sizeRating) { this.sizeRating = sizeRating; }
	public String getHealthRating() { return healthRating; }
	public void setHealthRating(String healthRating) { this.healthRating = healthRating; }
	public String getReliabilityRating() { return reliabilityRating; }
	public void setReliabilityRating(String reliabilityRating) { this.reliabilityRating = reliabilityRating; }
	public String getSecurityRating() { return securityRating; }
	public void setSecurityRating(String securityRating) { this.securityRating = securityRating; }
	public String getSecurityReviewRating() { return securityReviewRating; }
	public void setSecurityReviewRating(String securityReviewRating) { this.securityReviewRating = securityReviewRating; }
	public String getMaintainabilityRating() { return maintainabilityRating; }
	public void setMaintainabilityRating(String maintainabilityRating) { this.maintainabilityRating = maintainabilityRating; }
	public Long getBugs() { return bugs; }
	public void setBugs(Long bugs) { this.bugs = bugs; }
	public Long getVulnerabilities() { return vulnerabilities; }
	public void setVulnerabilities(Long vulnerabilities) { this.vulnerabilities = vulnerabilities; }
	public Long getSecurityHotspots() { return securityHotspots; }
	public void setSecurityHotspots(Long securityHotspots) { this.securityHotspots = securityHotspots; }
	public Long getCodeSmells() { return codeSmells; }
	public void setCodeSmells(Long codeSmells) { this.codeSmells = codeSmells; }
	public Double getDuplicationDensity() { return duplicationDensity; }
	public void setDuplicationDensity(Double duplicationDensity) { this.duplicationDensity = duplicationDensity; }
	public String getDuplicationsRating() { return duplicationsRating; }
	public void setDuplicationsRating(String duplicationsRating) { this.duplicationsRating = duplicationsRating; }
	public Double getCoverage() { return coverage; }
	public void setCoverage(Double coverage) { this.coverage = coverage; }
	public Map<String, String> getSizeRatingDistribution() { return sizeRatingDistribution; }
	public Map<String, String> getLanguageDistribution() { return languageDistribution; }
	public Map<String, String> getHealthRatingDistribution() { return healthRatingDistribution; }
	public Map<String, String> getReliabilityRatingDistribution() { return reliabilityRatingDistribution; }
	public Map<String, String> getSecurityRatingDistribution() { return securityRatingDistribution; }
	public Map<String, String> getSecurityReviewRatingDistribution() { return securityReviewRatingDistribution; }
	public Map<String, String> getMaintainabilityRatingDistribution() { return maintainabilityRatingDistribution; }
	public Map<String, String> getDuplicationsRatingDistribution() { return duplicationsRatingDistribution; }
	public Map<String, String> getCoverageRatingDistribution() { return coverageRatingDistribution; }
}
