/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportImage;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.data.OverviewTagData;
import es.sonar.report.manager.data.OverviewTagsReportData;
import es.sonarqube.api.SonarQubeIssuesBreakdown;
import es.sonarqube.api.SonarQubeOverviewSummary;
import es.sonarqube.utils.FormatUtils;
import es.sonarqube.utils.MapUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Rules.Rule;

public class Report {

	private static final Font TITLE = new Font(Font.HELVETICA, 16, Font.BOLD);
	private static final Font BOLD = new Font(Font.HELVETICA, 9, Font.BOLD);
	private static final Font TEXT = new Font(Font.HELVETICA, 9);
	private static final Font MARK = new Font(Font.HELVETICA, 90, Font.BOLD, new Color(230, 230, 230));

	private final ReportType type;
	private ReportConfiguration config = new ReportConfiguration();
	private OverviewReportData data;
	private OverviewTagsReportData tagsData;
	private NumberFormat number;
	private NumberFormat percent;

	Report(ReportType type) {
		this.type = type;
	}

	public void setConfiguration(ReportConfiguration configuration) { this.config = configuration; }
	public void setData(OverviewReportData data) { this.data = data; }
	public void setData(OverviewTagsReportData data) { this.tagsData = data; }

	/** Writes the PDF to the stream and leaves it open. */
	public void save(OutputStream out) throws IOException {
		boolean summary = type == ReportType.OVERVIEW_SUMMARY_REPORT;
		if (summary ? data == null : tagsData == null) {
			throw new IllegalStateException("No data for " + type);
		}
		Locale locale = config.getUserLocale() == null ? Locale.ENGLISH : config.getUserLocale();
		number = FormatUtils.getNumber(locale);
		percent = FormatUtils.getPercentage(locale);
		Document document = new Document(config.getLayout() == ReportLayout.HORIZONTAL ? PageSize.A4.rotate() : PageSize.A4, 36, 36, 60, 50);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		writer.setCloseStream(false);
		Phrase header = new Phrase(label(config.getHeaderImage()), BOLD);
		Phrase footer = new Phrase(label(config.getFooterImage()), BOLD);
		Image logo = logo();
		writer.setPageEvent(new PdfPageEventHelper() {
			@Override
			public void onEndPage(PdfWriter writer, Document document) {
				PdfContentByte canvas = writer.getDirectContent();
				Rectangle page = document.getPageSize();
				ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, header, 36, page.getHeight() - 35, 0);
				if (logo == null) {
					ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, footer, 36, 20, 0);
				} else {
					canvas.addImage(logo);
				}
				if (config.isWatermark()) {
					ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
							new Phrase("EVALUATION", MARK), page.getWidth() / 2, page.getHeight() / 2, 45);
				}
			}
		});
		document.open();
		document.add(new Paragraph(summary ? "Overview Report" : "Overview Report by Group / Tag", TITLE));
		String branch = summary ? data.getBranch() : tagsData.getBranch();
		document.add(new Paragraph("Branch: " + (branch == null ? "main branch" : branch), TEXT));
		document.add(summary ? summary() : tags());
		document.close();
	}

	private PdfPTable summary() {
		SonarQubeOverviewSummary s = data.getOverviewSummary();
		SonarQubeIssuesBreakdown i = data.getIssuesBreakdown();
		PdfPTable grid = new PdfPTable(2);
		grid.setWidthPercentage(100);
		grid.setSpacingBefore(10);
		grid.getDefaultCell().setBorder(0);
		table(grid, "Summary", "Projects", n(s.getTotalProjects()), "Lines of code", n(s.getNcloc()), "Bugs", n(s.getBugs()),
				"Vulnerabilities", n(s.getVulnerabilities()), "Security hotspots", n(s.getSecurityHotspots()),
				"Code smells", n(s.getCodeSmells()), "Duplications", pct(s.getDuplicationDensity()), "Coverage", pct(s.getCoverage()));
		table(grid, "Languages", cells(s.getLanguageDistribution()));
		table(grid, "Size rating: " + s.getSizeRating(), cells(s.getSizeRatingDistribution()));
		table(grid, "Health rating: " + s.getHealthRating(), cells(s.getHealthRatingDistribution()));
		table(grid, "Reliability rating: " + s.getReliabilityRating(), cells(s.getReliabilityRatingDistribution()));
		table(grid, "Security rating: " + s.getSecurityRating(), cells(s.getSecurityRatingDistribution()));
		table(grid, "Security review rating: " + s.getSecurityReviewRating(), cells(s.getSecurityReviewRatingDistribution()));
		table(grid, "Maintainability rating: " + s.getMaintainabilityRating(), cells(s.getMaintainabilityRatingDistribution()));
		table(grid, "Duplications rating: " + s.getDuplicationsRating(), cells(s.getDuplicationsRatingDistribution()));
		table(grid, "Coverage rating", cells(s.getCoverageRatingDistribution()));
		table(grid, "Issues by severity", "Blocker", n(i.getTotalBlockerIssues()), "Critical", n(i.getTotalCriticalIssues()),
				"Major", n(i.getTotalMajorIssues()), "Minor", n(i.getTotalMinorIssues()), "Info", n(i.getTotalInfoIssues()));
		table(grid, "Issues by type", "Bugs", n(i.getTotalBlockerBugsIssues() + i.getTotalCriticalBugsIssues()
				+ i.getTotalMajorBugsIssues() + i.getTotalMinorBugsIssues() + i.getTotalInfoBugsIssues()),
				"Vulnerabilities", n(i.getTotalBlockerVulnerabilitiesIssues() + i.getTotalCriticalVulnerabilitiesIssues()
				+ i.getTotalMajorVulnerabilitiesIssues() + i.getTotalMinorVulnerabilitiesIssues() + i.getTotalInfoVulnerabilitiesIssues()),
				"Code smells", n(i.getTotalBlockerCodeSmellsIssues() + i.getTotalCriticalCodeSmellsIssues()
				+ i.getTotalMajorCodeSmellsIssues() + i.getTotalMinorCodeSmellsIssues() + i.getTotalInfoCodeSmellsIssues()));
		Map<String, Long> occurrences = new HashMap<>();
		for (Map<String, Long> rules : List.of(i.getBlockerRules(), i.getCriticalRules(), i.getMajorRules(), i.getMinorRules(), i.getInfoRules())) {
			rules.forEach((key, count) -> occurrences.merge(key, count, Long::sum));
		}
		Map<String, Rule> names = data.getRules() == null ? Map.of() : data.getRules();
		Map<String, Long> top = new LinkedHashMap<>();
		MapUtil.sortByValue(occurrences).entrySet().stream().limit(10)
				.forEach(e -> top.put(names.containsKey(e.getKey()) ? names.get(e.getKey()).getName() : e.getKey(), e.getValue()));
		table(grid, "Top rules", cells(top));
		table(grid, "Hotspots by priority", cells(data.getHotspotsBreakdown().getHotspotsByPriority()));
		table(grid, "Hotspots by status", cells(data.getHotspotsBreakdown().getHotspotsByStatus()));
		grid.completeRow();
		return grid;
	}

	private PdfPTable tags() {
		PdfPTable table = new PdfPTable(new float[] { 4, 2, 2, 2, 2, 2, 2, 2, 2, 2 });
		table.setWidthPercentage(100);
		table.setSpacingBefore(10);
		table.setHeaderRows(1);
		for (String header : new String[] { "Name", "Projects", "Health rating", "Lines of code", "Bugs", "Vulnerabilities",
				"Security hotspots", "Code smells", "Coverage", "Duplications" }) {
			table.addCell(new Phrase(header, BOLD));
		}
		List<String> names = new ArrayList<>(tagsData.getTagData().keySet());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		for (String name : names) {
			OverviewTagData tag = tagsData.getTagData().get(name);
			SonarQubeOverviewSummary s = tag.getOverviewSummary();
			for (String cell : new String[] { tag.getTag(), n(tag.getProjectKeys().size()), tag.getHealthRating(), n(s.getNcloc()),
					n(s.getBugs()), n(s.getVulnerabilities()), n(s.getSecurityHotspots()), n(s.getCodeSmells()),
					pct(s.getCoverage()), pct(s.getDuplicationDensity()) }) {
				table.addCell(new Phrase(cell == null ? "-" : cell, TEXT));
			}
		}
		return table;
	}

	private static void table(PdfPTable grid, String title, String... cells) {
		PdfPTable table = new PdfPTable(2);
		PdfPCell head = new PdfPCell(new Phrase(title, BOLD));
		head.setColspan(2);
		table.addCell(head);
		for (String cell : cells) {
			table.addCell(new Phrase(cell == null ? "-" : cell, TEXT));
		}
		grid.addCell(table);
	}

	private String[] cells(Map<String, ?> map) {
		List<String> cells = new ArrayList<>();
		map.forEach((key, value) -> {
			cells.add(key);
			cells.add(value instanceof Number ? n((Number) value) : String.valueOf(value));
		});
		return cells.toArray(new String[0]);
	}

	private String n(Number value) {
		return value == null ? "-" : number.format(value);
	}

	private String pct(Double value) {
		return value == null ? "-" : percent.format(value / 100);
	}

	private static String label(ReportImage image) {
		return image == ReportImage.SONARQUBE ? "SonarQube" : "zalrolin";
	}

	/** The custom footer image, or null. */
	private Image logo() {
		String url = config.getCustomFooterImageUrl();
		if (config.getFooterImage() == ReportImage.CUSTOM) {
			try {
				Image image = Image.getInstance(new URL(url));
				image.scaleToFit(100, 25);
				image.setAbsolutePosition(36, 12);
				return image;
			} catch (Exception e) {
				LoggerFactory.getLogger(Report.class).warn("Unable to load the footer image {}: {}", url, e.getMessage());
			}
		}
		return null;
	}
}
