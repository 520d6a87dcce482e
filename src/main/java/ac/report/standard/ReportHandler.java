/*
 * Runs one report task as its own program: main reads the task id from the arguments, loads the
 * task and its settings, creates and starts the report, then registers it as a listener on an
 * AnalyzeEngine over the active risks and either a user or a role iterator. After analysis the
 * database and log are closed and the exit code tells whether the result is complete.
 */
package ac.report.standard;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.RoleIterator;
import ac.analysis.UserIterator;
import ac.report.tools.Settings;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

public class ReportHandler {
	
	/**
	 * Builds the command that launches this class's main, appended to the standard Java includes
	 * from Config.
	 */
	public static String getExecutionString() {
		return Config.getJavaStandardIncludes()+" ac/report/standard/ReportHandler ";
	}

	public static void main(String[] args) {
		Arguments myArgs=Arguments.handle(args); 
		int task_id=myArgs.getInt("taskid");
		Task task=Task.getById(task_id);
		Settings params=new Settings(task.params);
		Translator translator=Translator.getInstance(params.getLanguageISO());
		task.setStatusDetails(translator.getText("Preparing report"));
			
		Log.log("Creating report listener.");
		Report report=Report.createReport(task,params);

		report.start(ReportStarter.getBaseFilename(task.type, task.id));

		Risk[] risks=Risk.getActiveReportRisks(params);
		AnalysisIterator analysisIterator;
		if (params.isUserReport()) {
			Log.log("Loading user iterator.");
			analysisIterator=new UserIterator(params);
		} else {
			Log.log("Loading dummy users for role report.");
			analysisIterator= new RoleIterator(params);
		}
		Log.log("Creating engine and adding report listener.");
		AnalyzeEngine engine=new AnalyzeEngine(risks, analysisIterator);
		engine.addListener(report);
		Log.log("Starting analysis.");
		task.setStatusDetails(translator.getText("Analyzing..."));
		engine.analyze();
		Log.log("Finished analysis.");
		DB.close();
		Log.close();
		// Exit code 2 marks an incomplete result, either partial Excel output or an analysis cut
		// short by low memory or a detached listener; 0 means a complete run.
		if (params.isExcel() && report.isExcelPartial()) {
			System.exit(2);
		}
		if (engine.isPartial()) {
			System.exit(2);
		}
		System.exit(0);
	}
}
