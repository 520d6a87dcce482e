/*
 * Child-JVM entry point that loads the task, builds the active risks and the user iterator from
 * the task parameters, and runs the AnalyzeEngine. The engine gets a report listener when reports
 * are enabled and always gets a legacy comparison listener. The exit code it returns tells the
 * parent whether the run succeeded, failed, or failed because of low memory.
 */
package ac.dashboard.useranalysis;

import ac.analysis.AnalyzeEngine;
import ac.analysis.UserIterator;
import ac.report.tools.Settings;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Memory;
import cn.rallalin.Task;

/**
 * UserAnalysisHandler is used when users are analyzed with taskID.
 * This Handler also creates a legacy comparison listener.
 */
class UserAnalysisHandler {

	/**
	 * The trailing space lets callers append arguments directly.
	 */
	public static String getExecutionString() { 
		return Config.getJavaStandardIncludes() + " ac/dashboard/useranalysis/UserAnalysisHandler ";
	}
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		//create settings object
		Settings params = new Settings(task.params);
		Risk[] risks = Risk.getActiveReportRisks(params);
		UserIterator userIterator = new UserIterator(params);
		
		Log.log(Memory.statement("Creating engine and listeners."));
		AnalyzeEngine engine = new AnalyzeEngine(risks, userIterator);
		UserReportListener reportListener = new UserReportListener(task);
		
		if (reportListener.makeReport()) {
			Log.log("Adding report listener.");
			engine.addListener(reportListener);
		} else {
			Log.log("NOT adding report listener due to Nightly Job settings where report is turned off.");	
		}
		
		Log.log(Memory.statement("AnalyzeEngine setting Thread to priority MIN_PRIORITY."));
		// Lowers the priority of the thread that calls engine.analyze() below.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		Log.log(Memory.statement("Creating legacy comparison listener."));
		final LegacyComparisonListener legacy = new LegacyComparisonListener(params, userIterator);
		engine.addListener(legacy);
		
		Log.log(Memory.statement("Starting analysis."));
		
		try {
			// An exception here exits with 1 at once, skipping DB.close() and Log.close().
			engine.analyze();
		} catch(Exception e) {
			Log.log("ANALYSIS FAILED!");
			Log.log("SERIOUS ERROR while analyzing users shutting down HARD.");
			System.exit(1);
		}
		
		Log.log(Memory.statement("Finished analysis."));
		
		DB.close();
		Log.close();
		
		// A failure caused by low memory and a partial run both map to 2, any other failure maps
		// to 1, and success maps to 0.
		if (engine.isFailed()) {
			if (engine.isLowMemory()) {
				System.exit(2);
			} else {
				System.exit(1);
			}
		} else if (engine.isPartial()) {
			System.exit(2);
		}
		System.exit(0);
	}
	
	/**
	 * For system "ABC" and client "100" this gives "AC_UserCompliance_ABC_100_"; callers append a
	 * language code and a file extension.
	 */
	static String getBaseFilename(String system, String client) {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("AC_UserCompliance");
		sb.append('_');
		sb.append(system);
		sb.append('_');
		sb.append(client);
		sb.append('_');
		
		return sb.toString();
	}
}
