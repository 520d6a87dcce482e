/*
 * Violation listener that forwards violations to a standard Report configured from the dashboard
 * user settings. On construction it deletes the previous xlsx report for every available language
 * and, if reports are enabled, creates and starts the English report. On close it finishes that
 * report and then starts the translations built from the same base filename.
 */
package ac.dashboard.useranalysis;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.dashboard.DashboardSettings;
import ac.dashboard.DashboardUserSettings;
import ac.dashboard.TranslateReport;
import ac.report.standard.Report;
import ac.risk.Violation;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.rallalin.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Configures Report.java from ac.report.standard
 * according to the dashboard user settings.
 */
class UserReportListener implements ViolationListener {

	private final Task task;
	private final Report report;
	private final DashboardUserSettings settings;
	
	UserReportListener(Task task) {
		this.task = task;
		this.settings = new DashboardUserSettings(task.system, task.client);
		
		// Old reports are deleted even when reporting is disabled.
		deleteOldReports(task.system, task.client);
		
		if(makeReport()) {
			report = Report.createReport(task, settings.reportParams);
			// For example, "AC_UserCompliance_ABC_100_en".
			report.start(UserAnalysisHandler.getBaseFilename(task.system, task.client) + "en");
		} else {
			report = null;
		}
	}
	
	/**
	 * Relies on report being non-null; UserAnalysisHandler adds this listener to the engine only
	 * when makeReport() returns true.
	 */
	@Override
	public boolean violationFound(AnalysisUser user, Violation[] violations) {
		return report.violationFound(user, violations);
	}

	@Override
	public void close() {
		// The report is closed before the translations start, so they read the finished output.
		Log.log("UserReportListener closing report.");
		report.close();
		Log.log("UserReportListener starting translations.");
		translateReports(task, settings);
	}
	
	boolean makeReport() {
		return settings.makeReport();
	}
	
	private static void translateReports(Task task, DashboardSettings settings) {
		final String baseFilename = UserAnalysisHandler.getBaseFilename(task.system, task.client);
		TranslateReport.translateReport(task, baseFilename, settings);
	}
	
	/**
	 * A failed delete is logged and the loop moves on to the next language.
	 */
	private static void deleteOldReports(String system, String client) {
		Log.log("Deleting old dashboard user reports.");
		for (Language language : Language.getAvailableLanguages()) {
			Path filepath = getDashboardReportFilename(language.isoString, system, client);
			try {
				if (Files.deleteIfExists(filepath)) {
					Log.log("Deleted " + filepath.toString());
				} else {
					Log.log("No file " + filepath.toString());
				}
			} catch (IOException e) {
				Log.log("ac.dashboard.userreport.DashboardUserReportListener failed to delete " + filepath.getFileName() + ". Maybe file does not exist.");
				Log.logException(e);
			}
		}
	}
	
	/**
	 * For example, the report path followed by "AC_UserCompliance_ABC_100_de.xlsx".
	 */
	private static Path getDashboardReportFilename(String languageISO, String system, String client) {
		return Paths.get(Config.getReportPath() + UserAnalysisHandler.getBaseFilename(system,client) + languageISO + ".xlsx");
	}

}
