package ac.dashboard.reportrole;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;

public class RoleAnalysisTaskHandler {
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		
		int exitCode = 0;
		int exitCodeXlsx = 0;
		
		// Load report settings for nightlyjob.
		DashboardRoleSettings settings = new DashboardRoleSettings(task.system, task.client);

		// Check if analysis is turned on in settings.
		if(settings.doAnalysis()) {
			Log.log("Launching analysis.");
			// The child process gets its own log file named after this log with "_content.log"
			// appended.
			String params = "inifile=" + Config.getIniPath() + " user=" + Config.getRemoteUser() + " system="+task.system+" client="+task.client+" taskid="+task_id+" ";
			String logfile = "logfile=" + Log.getFilename();

			// Only exit code 1 counts as failure; 2 still runs conversion, as the check below
			// shows.
			exitCode = TaskHandler.executeJVM(RoleAnalysis.getExecutionString() + params + logfile+"_content.log", task);
			Log.log("RoleAnalysis had exit code "+exitCode);

			// Check if analysis completed.
			if(exitCode != 1) {
				// Check if the report should be made right now.
				if(settings.makeReport()) {
					Log.log("Making Excel files from CSV generated during analysis.");

					// Go through the languages to convert to excel.
					for(Language language : Language.getAvailableLanguages()) {

						// Check if language is active.
						if(settings.isLanguageActive(language.isoString)) {
							// Converts the selections CSV and the data CSV of each active language
							// into one Excel file; only the last language's exit code is kept in
							// exitCodeXlsx.
							exitCodeXlsx = TaskHandler.executeJVM(
									TaskHandler.getConverterExecutionString() + logfile + "_content.log " 
											+ Config.getReportPath() + RoleAnalysis.getBaseFilename(task.system, task.client) + language.isoString + "_selections.csv Selections "
											+ Config.getReportPath() + RoleAnalysis.getBaseFilename(task.system, task.client) + language.isoString + ".csv Data "
									, task);
							Log.log("csvToExcel had exit code "+exitCodeXlsx);
						}
					}

				} else {
					Log.log("Make report has been turned off in settings. Will not be creating Excel files.");
				}
			} else {
				Log.log("Role analysis FAILED!!!");
			}
    	} else {
    		// Do nothing.
    		Log.log("Role analysis has been turned off in settings.");
		}
		// Write the actions to database and close.
		DB.close();
		Log.close();

		// Set correct exit code.
		if(exitCode == 1 || exitCodeXlsx == 1) {
			System.exit(1);
		} else if(exitCode == 2 || exitCodeXlsx == 2) {
			System.exit(2);
		}
		System.exit(0);
	}
}
