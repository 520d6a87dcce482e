package ac.dashboard.reportrole;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.dashboard.DashboardSettings;
import ac.dashboard.TranslateReport;
import ac.report.standard.Report;
import ac.report.tools.Settings;
import ac.risk.Violation;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.rallalin.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/*
 * A listener to create report and csv file.
 */
class RoleReportListener implements ViolationListener {
	private final Report report;
	
	RoleReportListener(final Task task, final Settings params) {
		// The report is created and started in the constructor, so the listener is ready before
		// engine.analyze is called.
		report = Report.createReport(task, params);
		
		// Start the report.
		report.start(RoleAnalysis.getBaseFilename(params.system, params.client) + "en");
	}
	
	@Override
	public boolean violationFound(final AnalysisUser user, final Violation[] violations) {
		// Passes on the report's return value unchanged, so the report decides what the engine is
		// told.
		return report.violationFound(user, violations);
	}
	
	@Override
	public void close() {
		report.close();
	}
	
	/*
	 * This method deletes old excel report files for dashboard.
	 */
	static void deleteOldReports(final String system, final String client) {
		Log.log("Deleting old dashboard role analysis reports.");
		
		// Go through each possible language.
		for(Language language : Language.getAvailableLanguages()) {
			// Get the filepath of the file.
			Path filepath = getDashboardReportFilename(language.isoString, system, client);
			try {
				// Try to delete the file.
				if(Files.deleteIfExists(filepath))
					Log.log("Deleted "+filepath.toString());
				else
					Log.log("No file "+filepath.toString());
			} catch (IOException e) {
				Log.log("ac.dashboard.roleanalysis.DashboardRoleReportListener failed to delete "+filepath.getFileName()+". Maybe file does not exist.");
				Log.logException(e);
			}
		}
	}
	
	/*
	 * This static method returns the filepath to the Excel report.
	 */
	private static Path getDashboardReportFilename(String languageISO, final String system, final String client) {
		// Example: system "P01", client "100", language "en" gives the report path followed by
		// "AC_RoleCompliance_P01_100_en.xlsx".
		return Paths.get(Config.getReportPath()+RoleAnalysis.getBaseFilename(system, client)+languageISO+".xlsx");
	}
	
	/*
	 * This static method translates the reports.
	 */
	static void translateReports(Task task, DashboardSettings settings) {
		// Save the basePath for Excel-file.
		String baseFilename = RoleAnalysis.getBaseFilename(settings.reportParams.system, settings.reportParams.client);
		
		// Translate the report.
		TranslateReport.translateReport(task, baseFilename, settings);
	}
	
}
