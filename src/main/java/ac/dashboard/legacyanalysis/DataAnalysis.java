/*
 * Runs the legacy dashboard analysis for a task's system and client. It loads every violation id
 * from the legacy table, reads the rows in chunks and passes each row to five counters, then has
 * each counter write its results. After that it rebuilds the risk frequency spreadsheets and runs
 * the approval and workflow steps. The counters only accumulate during the loop; all their
 * database writes happen afterwards, in the order set out in main, and the connection and log are
 * closed last.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.ViolationLegacy;
import ac.risk.Risk;
import ac.workflow.WorkflowAutoStarter;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;
import cn.rallalin.Task;

import java.sql.ResultSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the entry point for the ACCESS CONTROL - Dashboard
 * data analysis unique for Legacy systems.
 */
public class DataAnalysis {

	/**
	 * Entry point which will also start the analysis for the system and client of the given task.
	 *
	 * @param args command-line arguments, see task
	 */
	public static void main(String[] args) {
		// Setup
		Arguments myArgs = Arguments.handle(args);
		// The task is looked up from the required taskid argument and supplies the system and
		// client used throughout.
		Task task = Task.getById(myArgs.getInt("taskid"));

		Log.log("Starting dashboard analysis for " + task.system + " / " + task.client);

		String legacyTable = ViolationLegacy.getTable(task.system, task.client);
		// The table name comes from ViolationLegacy and is concatenated directly into the SQL.
		int[] ids = DB.getOneNumberColumn("SELECT id FROM " + legacyTable);
		long numberOfViolations = ids.length;
		Log.log("Found " + ids.length + " legacy violations to analyze");

		CountApprovedMitigated countApprovedMitigated = new CountApprovedMitigated();
		CountReactionWarnings countReactionWarnings = new CountReactionWarnings();
		CountMostOccuringRisks countMostOccuringRisks = new CountMostOccuringRisks();
		CountRiskPerGroup countRiskPerGroup = new CountRiskPerGroup();
		CountUserRisks countUserRisks = new CountUserRisks();

		task.setStatusDetails("Analyzing data");

		// Splitting into chunks keeps each IN list below bounded by the chunk size of 1000.
		int[][] chunks = Utils.chunk(ids, 1000);
		int i = 0;
		// Only the chunks are used from here on, so this method's reference to the full id array
		// is dropped.
		ids = null;
		for (int j = 0; j < chunks.length; j++) {
			int[] chunk = chunks[j];

			// A failed memory check stops the loop and skips the remaining chunks. The saves below
			// still run with whatever was counted so far.
			if (!Memory.ok4Analysis()) {
				Log.log("Trouble with available memory on chunk " + j + ". This should be handled!!! ..but as for right now we just BREAK!");
				break;
			}

			ResultSet rs = DB.getData(
				"SELECT risk_id, user_id, approved, preventive_check_handle, id FROM `" + legacyTable + "`"
					+ " WHERE id IN (" + StringUtils.join(ArrayUtils.toObject(chunk), ",") + "); "
			);
			try {
				while (rs.next()) {

					Risk risk = Risk.getById(rs.getInt(1));
					SapUser user = SapUser.getById(rs.getInt(2));
					boolean approved = rs.getBoolean(3);

					// Rows whose risk cannot be loaded are logged and skipped and are not counted
					// in i. Every counter receives the same rows, so their totals stay aligned.
					if (risk != null) {
						countApprovedMitigated.count(risk, approved);
						countReactionWarnings.count(risk);
						countMostOccuringRisks.count(risk);
						countRiskPerGroup.count(risk);
						countUserRisks.count(risk, user.getUserName());
						i++;
					} else {
						Log.log("RISK IS NULL for r: '" + rs.getInt("risk_id") + "' u: '" + rs.getInt("user_id") + "' ");
					}
				}
				Log.log(Memory.statement("Analyzed " + i + " ; " + numberOfViolations + " violations. Chunk " + j + " ; " + chunks.length));
				rs.close();
			} catch (Exception ex) {
				Log.log("ac.dashboard.DataAnalysis go() failed!");
				Log.logException(ex);
			}
		}
		Log.log(Memory.statement("Analyzed " + i + " ; " + numberOfViolations + " violations in " + chunks.length + " chunks."));

		//// Save data
		countApprovedMitigated.saveData(task.system, task.client);
		countReactionWarnings.saveData(task.system, task.client);
		Log.log(Memory.statement("AnalyzeRiskOccurrence (1/5) - setRiskGrouping - Defined Risks per Group"));
		countRiskPerGroup.saveRiskGrouping(task.system, task.client);
		Log.log(Memory.statement("AnalyzeRiskOccurrence (2/5) - setRiskStats - Top 20 risks"));
		countMostOccuringRisks.saveData(task.system, task.client);
		Log.log(Memory.statement("AnalyzeRiskOccurrence (3/5) - setRiskOccurrenceStats - Risk per Group"));
		countRiskPerGroup.saveData(task.system, task.client);

		task.setStatusDetails("Risk occurrence document");
		Log.log(Memory.statement("AnalyzeRiskOccurrence (5/5) - deleteOldDocuments"));
		// Old spreadsheets are deleted for every available language before new ones are created
		// for the active ones, so a language that is no longer active keeps no stale file.
		RiskOccurenceDocuments.deleteOldDocuments(task.system, task.client);
		Log.log(Memory.statement("AnalyzeRiskOccurrence (6/5) - createRiskOccurrenceDocument"));
		RiskOccurenceDocuments.createNewDocuments(task.system, task.client);

		task.setStatusDetails("Dashboard user analysis");
		Log.log(Memory.statement("Dashboard user analyzer (1/3) UserRisksStats"));
		// The user statistics are written in three steps, all reading the state that
		// countUserRisks accumulated in the loop above.
		countUserRisks.saveData(task.system, task.client);
		Log.log(Memory.statement("Dashboard user analyzer (2/3) TopTwentyUsers"));
		countUserRisks.saveTop20Data(task.system, task.client);
		Log.log(Memory.statement("Dashboard user analyzer (3/3) UsersStats"));
		countUserRisks.saveUserStats(task.system, task.client);

		task.setStatusDetails("Workflows and approvals");
		Log.log(Memory.statement("Workflows and approvals (1/3) removeUnusedApprovals"));
		AnalyzeUserLegacy.removeUnusedApprovals(task.system, task.client);

		Log.log(Memory.statement("Workflows and approvals (2/3) check for auto start workflows"));
		WorkflowAutoStarter.checkForWorkflows(task.system, task.client);

		Log.log(Memory.statement("Workflows and approvals (3/3) Analyzing workflows"));
		WorkflowAnalysis.analyze(task.system, task.client);

		//// Closing connections
		Log.log(Memory.statement("Ending dashboard analysis for " + task.system + " / " + task.client));
		// The database and log are closed only after every save and workflow step has run.
		DB.close();
		Log.close();
	}

}
