package ac.dashboard.reportrole;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.RoleIterator;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.Task;

public class RoleAnalysis {
	/*
	 * This static method returns the string to execute the role analysis.
	 */
	public static String getExecutionString() {
		// The trailing space lets callers append arguments directly.
		return Config.getJavaStandardIncludes() + " ac/dashboard/reportrole/RoleAnalysis ";
	}
	
	/*
	 * This static method is run when internal java is executed.
	 */
	public static void main(String[] args) {
		// Load arguments and task. 
		Arguments myArgs = Arguments.handle(args);
		// Expects a taskid argument naming an existing task; the system and client are taken from
		// that task.
		Task task = Task.getById(myArgs.getInt("taskid"));
		
		// Load nightly job report settings.
		DashboardRoleSettings settings = new DashboardRoleSettings(task.system, task.client);
		
		// Check if analysis should be done.
		if(settings.doAnalysis()) {
			// Load the risk object
			Risk[] risks = Risk.getActiveReportRisks(settings.reportParams);

			// Load dummy users
			Log.log("Loading dummy users for role report.");
			AnalysisIterator analysisIterator = new RoleIterator(settings.reportParams);

			// Create engine to calculate eventual violations.
			Log.log("Creating engine.");
			AnalyzeEngine engine = new AnalyzeEngine(risks, analysisIterator);

			// Manually add listener to calculate role compliance settings.
			Log.log("Creating role calculations listener.");
			RoleViolationAnalyzer roleAnalyzer = new RoleViolationAnalyzer(task.system, task.client);
			engine.addListener(roleAnalyzer);

			// Old xlsx reports are deleted even when makeReport is off, so no stale report stays
			// after an analysis without a report.
			RoleReportListener.deleteOldReports(task.system, task.client);

			// Check if report should be made.
			if(settings.makeReport()) {
				// Add listener to create reports
				Log.log("Adding report listener.");
				RoleReportListener reportListener = new RoleReportListener(task, settings.reportParams);
				engine.addListener(reportListener);

				// Start doing the analysis.
				engine.analyze();

				// Translate the reports.
				RoleReportListener.translateReports(task, settings);
			} else {
				Log.log("NOT adding report listener due to Nightly Job settings where report is turned off.");
				// Start doing the analysis.
				engine.analyze();
			}
			
			// Write the actions to database and close.
			DB.close();
			// DB and Log are closed before System.exit, because exit ends the JVM right away.
			Log.close();

			
			// Set correct exit code.
			if(engine.isFailed()) {
				// Exit code 2 (low memory or partial) is treated by RoleAnalysisTaskHandler as not
				// failed, so Excel conversion still runs; 1 means failed.
				if(engine.isLowMemory()) {
					System.exit(2);
				} else {
					System.exit(1);
				}
			} else if(engine.isPartial()) {
				System.exit(2);
			}
			System.exit(0);

		} else {
			// Write log that analysis was turned off in settings.
			Log.log("Role analysis is turned off in AC settings.");
			Log.log("Role analysis can be turned back on in AC Settings->Nightly job.");

			// Write the actions to database and close.
			DB.close();
			Log.close();

			System.exit(0);
		}
	}

	/*
	 * This method returns the base filename for reports in ac.
	 */
	public static String getBaseFilename(String system, String client) {
		// Example: system "P01", client "100" gives "AC_RoleCompliance_P01_100_"; callers append
		// the language code and the extension.
		StringBuilder sb = new StringBuilder();
		sb.append("AC_RoleCompliance");
		sb.append('_');
		sb.append(system);
		sb.append('_');
		sb.append(client);
		sb.append('_');
		return sb.toString();
	}
}
