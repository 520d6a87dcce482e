package cn.fendalix;

import ac.report.Simulation;
import ac.report.standard.ReportHandler;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;
import cn.rallalin.TaskType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import um.report.Report;

/**
 * Starts reports by executing them in their own JVM.
 */
public class ReportStarter {

	/**
	 * Type 999 returns a full .txt name; all other types return a prefix plus id with no
	 * extension, e.g. type 7, id 42 gives AC_RiskAnalysis_42.
	 */
	public static String getBaseFilename(int type, int id) {
		String baseFilename = "";

		switch (type) {
			case TaskType.UM_REPORT:
				baseFilename = "UM_Report_";
				break;
			case TaskType.AC_REPORT:
				baseFilename = "AC_RiskAnalysis_";
				break;
			case TaskType.APM_REPORT:
				baseFilename = "APM_Report_";
				break;
			case TaskType.IC_AC_AUTO_REPORT:
				baseFilename = "IC_AC_Auto_Report_";
				break;
			case TaskType.AC_SIMULATION_REPORT:
				baseFilename = "AC_Simulation_";
				break;
			case 999: //Append .txt file, this is where error messages can be stored for the user.
				return id + "_ERROR_MESSAGE.txt";
			default:
				baseFilename = "Unknown";
				Log.log("getBaseFilename Report type '" + type + "' not valid. Returning Unknown.");
				break;
		}

		return baseFilename + id;
	}

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);

		// Every child JVM gets the same ini, user, system, client and task id, and logs to a
		// separate _content.log file.
		String childArguments = TaskHandler.getChildArguments(task);
		String logfileparam = "logfile=" + Log.getFilename() + "_content.log ";

		TaskParameters tp = new TaskParameters(task.params);
		Translator translator = Translator.getInstance(tp.getLanguageISO());

		//Assuming the worst, the report was never run successfully or didn't even start
		int exitCode = 3;
		int exitCodeXlsx = 0;

		//task.type determines the report type.
		switch (task.type) {
			case TaskType.UM_REPORT:
				exitCode = TaskHandler.executeJVM(Report.getExecutionString() + childArguments + logfileparam, task);
				break;
			case TaskType.AC_REPORT:
				exitCode = TaskHandler.executeJVM(ReportHandler.getExecutionString() + childArguments + logfileparam, task);
				break;
			case TaskType.APM_REPORT:
				exitCode = TaskHandler.executeJVM(apm.report.Report.getExecutionString() + childArguments + logfileparam, task);
				break;
			case TaskType.AC_SIMULATION_REPORT:
				exitCode = TaskHandler.executeJVM(Simulation.getExecutionString() + childArguments + logfileparam, task);
				break;
			default:
				Log.log("Report type not defined.");
				exitCode = 1;
				break;
		}

		Log.log("Report had exit code " + exitCode);

		//Need to determine if exitCode is 1, then see if there is any data; if report files have data, it is partial.
		String reportKind = tp.getString("type");
		reportKind = (Utils.isEmpty(reportKind) ? "" : reportKind);

		// Post-processing is skipped for UR reports and types 13 and 26, which write their own
		// files; UR reports also set their own status.
		if (!"UR".contentEquals(reportKind) && task.type != TaskType.APM_REPORT && task.type != TaskType.AC_SIMULATION_REPORT) {

			//Test if files were created even though the report ended with exit code 1.
			if (exitCode == 1) {
				// Exit code 1 is downgraded to partial (2) only when every expected output exists:
				// both the selections and data CSV for Excel, the data CSV otherwise.
				if (tp.isExcel() && (new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + "_selections.csv").exists()) && (new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv").exists())) {
					//If it is excel and files already exists, then it is partial data.
					exitCode = 2;
					Log.log("Report had exit code 1 but files exists and we assume it is partial. Setting exitCode = " + exitCode);
				} else if (!tp.isExcel() && (new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv").exists())) {
					//If it isn't excel and file already exists, then it is partial data.
					exitCode = 2;
					Log.log("Report had exit code 1 but the file exists and we assume it is partial. Setting exitCode = " + exitCode);
				}
			}

			if (exitCode != 1) {
				if (tp.isExcel()) {
					task.setStatusDetails(translator.getText("Converting to .xlsx"));
					exitCodeXlsx = convertReport(task, translator, logfileparam);
					task.setStatusDetails(translator.getText("Complete"));

				} else {
					String csvFilename = Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv";
					try {
						long size = Files.size(Paths.get(csvFilename));

						//Compress files larger than 50 MB
						if (size > 52428800L) {
							task.setStatusDetails(translator.getText("Compressing file size {1}B", new String[] {"" + size}));
							// The report filename is only changed when the file is zipped; smaller
							// files keep the .csv name already stored.
							task.getAttributes().setReportFilename(CSVfile.compressToZipFile(csvFilename));
						}
					} catch (IOException e) {
						Log.log("Unable to get filesize from '" + csvFilename + "'.");
						Log.logException(e);
					}
				}
			}
		}

		if (!"UR".contentEquals(reportKind)) {
			//Reload the task and update its status
			task = Task.getById(task_id);
			// Failure wins over partial: an exit code of 1 from either step gives status 4,
			// otherwise 2 gives 3, else 2.
			if (exitCode == 1 || exitCodeXlsx == 1) {
				task.setStatus(Task.STATUS_FAILED);
			} else if (exitCode == 2 || exitCodeXlsx == 2) {
				task.setStatus(Task.STATUS_PARTIAL);
			} else {
				task.setStatus(Task.STATUS_COMPLETE);
			}
		}

		// DB and log are closed before exiting since System.exit skips any later cleanup.
		DB.close();
		Log.close();

		if (exitCode == 1 || exitCodeXlsx == 1) {
			System.exit(1);
		} else if (exitCode == 2 || exitCodeXlsx == 2) {
			System.exit(2);
		}
		System.exit(0);
	} /*end main()*/

	public static int convertReport(Task task, Translator translator, String logfileparam) {
		/*
		 * Post-processing converter if, the "excel" was specified.
		 */
		try {
			// Short pause before the converter starts reading the CSV files the report just wrote.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.log("Thread sleep before executing csvToExcel FAILED!");
			Log.logException(e);
		}

		// The converter takes pairs of file path and sheet title separated by spaces, so paths
		// containing spaces would split wrongly.
		String filenameString = Config.getReportPath() + ReportStarter.getBaseFilename(task.type, task.id) + "_selections" + ".csv " + translator.getText("Selections") + " "
				+ Config.getReportPath() + ReportStarter.getBaseFilename(task.type, task.id) + ".csv " + translator.getText("Data") + " ";
		return convert(task, logfileparam, filenameString);
	} /*end convertReport()*/

	public static int convert(Task task, String logfileparam, String filenameString) {
		int exitCodeXlsx = TaskHandler.executeJVM(TaskHandler.getConverterExecutionString() + logfileparam + filenameString, task);
		Log.log("csvToExcel had exit code " + exitCodeXlsx);
		return exitCodeXlsx;
	} /*end convert()*/
}
