/*
 * Stand-in for the maker's report library es.sonar.report.manager (served by no registry): see README.
 */
package es.sonar.report.manager.configuration;

import java.util.Locale;

public class ReportConfiguration {

	private ReportLayout layout = ReportLayout.VERTICAL;
	private boolean watermark;
	private Locale userLocale;
	private ReportImage headerImage;
	private ReportImage footerImage;
	private String customFooterImageUrl;
	private FontsType fontType;

	public ReportLayout getLayout() { return layout; }
	public void setLayout(ReportLayout layout) { this.layout = layout; }
	public boolean isWatermark() { return watermark; }
	public void setWatermark(boolean watermark) { this.watermark = watermark; }
	public Locale getUserLocale() { return userLocale; }
	public void setUserLocale(Locale userLocale) { this.userLocale = userLocale; }
	public ReportImage getHeaderImage() { return headerImage; }
	public void setHeaderImage(ReportImage headerImage) { this.headerImage = headerImage; }
	public ReportImage getFooterImage() { return footerImage; }
	public void setFooterImage(ReportImage footerImage) { this.footerImage = footerImage; }
	public String getCustomFooterImageUrl() { return customFooterImageUrl; }
	public void setCustomFooterImageUrl(String customFooterImageUrl) { this.customFooterImageUrl = customFooterImageUrl; }
	/** Kept as set: every font type is written in the built-in Helvetica of OpenPDF. */
	public void setFontType(FontsType fontType) { this.fontType = fontType; }
}
