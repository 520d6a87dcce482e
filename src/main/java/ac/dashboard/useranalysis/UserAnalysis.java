/*
 * Runs the user analysis for a task in a child JVM and starts it again for as long as it exits
 * with code 3. If reports are enabled, it then starts one converter JVM for each active language
 * to turn the translated CSV files into Excel. It ends by closing the database and log and exiting
 * with a code derived from the child processes.
 */
package ac.dashboard.useranalysis;

import ac.dashboard.DashboardUserSettings;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;

/**
 * Entry point for User Analysis.
 * 1. Get task from TaskID
 * 2. Load user analysis settings
 * 3. Execute user analysis (if settings don't forbid it) by starting a separate 
 * JVM using UserAnalysisHandler.getExecutionString()
 * 4. If reports are turned on, csvToExcel for the report of each active language
 */
public class UserAnalysis {
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		DashboardUserSettings settings = new DashboardUserSettings(task.system, task.client);
		int exitCode = 0;
		int exitCodeXlsx = 0;
		
		if (settings.doAnalysis()) {
			// The trailing space separates these arguments from the logfile argument appended
			// after them.
			String params = "inifile=" + Config.getIniPath() + " user=" + Config.getRemoteUser() + " system=" + task.system + " client=" + task.client + " taskid=" + task_id + " ";
			String logfile = "logfile=" + Log.getFilename();
			
			//Exit code 3 requests a restart.
			exitCode = 3;
			while(exitCode == 3) {
				exitCode = TaskHandler.executeJVM(UserAnalysisHandler.getExecutionString() + params + logfile + "_content.log", task);
				Log.log("Analysis had exit code " + exitCode);
			}
			
			if (settings.makeReport()) {
				Log.log("User report turned on in settings, so start making xlsx files from translated csv's.");
				
				for(Language language : Language.getAvailableLanguages()) {
					if(settings.isLanguageActive(language.isoString)){
						Log.log("Starting Excel conversion for " + language.title);
						
						// Each CSV path is followed by a label (Selections or Data). exitCodeXlsx
						// keeps only the code of the last language converted.
						exitCodeXlsx = TaskHandler.executeJVM(
								TaskHandler.getConverterExecutionString() + logfile + "_content.log "
										+ Config.getReportPath() + UserAnalysisHandler.getBaseFilename(task.system, task.client) + language.isoString + "_selections.csv Selections "
										+ Config.getReportPath() + UserAnalysisHandler.getBaseFilename(task.system, task.client) + language.isoString + ".csv Data ",
								task);
						
						Log.log("csvToExcel " + language.title + " had exit code " + exitCodeXlsx);
					}
				}
			} else {
				Log.log("User report turned off in settings.");
			}
		} else {
			Log.log("User analysis has been turned off in settings.");
		}
		
		DB.close();
		Log.close();
		
		// Code 1 takes precedence over 2. For example, an analysis code of 2 and a last conversion
		// code of 1 give exit 1. exitCode cannot be 3 here because the loop above only ends on
		// another value.
		if(exitCode==1 || exitCodeXlsx==1) {
			System.exit(1);
		}
		if(exitCode==2 || exitCodeXlsx==2) {
			System.exit(2);
		}
			
		System.exit(0);
	}
}
