/*
 * Exercises the AC report programs on the ACR data: the simulation workbook, the rule log, the
 * preventive check log, current workflows, workflow history, scheduling of favourite analyses and
 * the user risk matrix. Each test prepares rows by SQL, picks its output file through
 * AcData.fresh, runs a program with name=value arguments and compares a workbook sheet row by row
 * through rows(). The data is loaded once for the whole class, so several tests first clear the
 * rows they assert on, such as workflows() deleting ACR's runs, approvals and headers, to keep
 * results independent of test order.
 */
package ac.report;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ac.AcData;
import ac.dashboard.ViolationLegacy;
import ac.workflow.WorkflowRun;
import cn.DB;
import cn.Run;
import cn.rallalin.Task;

/** Jobs 12-17 and 19: the AC workbooks and the scheduling of favourite analyses, on the ACR data. */
class ReportsTest {

	@BeforeAll
	static void data() {
		AcData.load();
	}

	/**
	 * Filter arguments are URL-encoded with UTF-8, so spaces become '+' and quotes and braces
	 * percent escapes: "ADMIN1 ACR" becomes "ADMIN1+ACR".
	 */
	static String encode(String json) {
		return URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/** The rows of a workbook's sheet, cells joined by "|". */
	static List<String> rows(String file, int sheet) throws Exception {
		// The header row is kept, so index 0 holds the column titles and data starts at 1.
		return AcData.sheet(file, sheet).stream().map(row -> String.join("|", row)).toList();
	}

	/** One functionality of an sod_func cause list as ViolationJSON writes it: one activity, one role, its tcode. */
	static String func(int func, int act, int role, String tcode) {
		// Builds one JSON object; a cause list is several of them joined by commas inside '[...]'.
		// For func(1, 2, 3, "FB01") the role entry has c_id -1 and assign false, and its single
		// authorization pairs the S_TCODE object and TCD field ids with low FB01 and an empty
		// high.
		return "{\"func_id\":" + func + ",\"acts\":[{\"a_id\":" + act + ",\"role\":[{\"r_id\":" + role + ",\"c_id\":-1,\"assign\":false,\"r_auth\":[{\"o_id\":"
				+ AcData.sTcode + ",\"f_id\":" + AcData.tcd + ",\"low\":\"" + tcode + "\",\"high\":\"\"}]}]}]}";
	}

	@Test
	void simulationReportWritesARowPerCauseOfEachSimulatedViolation() throws Exception {
		// Rows of task 7100 are removed first, so only these two violations exist: one sod_func
		// with two functionalities and one critical tcode with one cause.
		Run.sql("DELETE FROM sod_simulation_violation WHERE task_id = 7100",
				"INSERT INTO sod_simulation_violation (task_id, username, rule_id, causes_json) VALUES (7100, 'ACR_SIM', " + AcData.sodFunc + ", '["
						+ func(AcData.pay, AcData.fbAct, AcData.zPay, "FB01") + "," + func(AcData.vend, AcData.fkAct, AcData.zVend, "FK01") + "]')",
				"INSERT INTO sod_simulation_violation (task_id, username, rule_id, causes_json) VALUES (7100, 'ACR_SIM', " + AcData.critTcode
						+ ", '[{\"tcode\":\"SU01\",\"role\":[{\"r_id\":" + AcData.zAdmin + ",\"c_id\":" + AcData.zComp + ",\"assign\":true,\"r_auth\":[{\"o_id\":"
						+ AcData.sTcode + ",\"f_id\":" + AcData.tcd + ",\"low\":\"SU01\",\"high\":\"\"}]}]}]')");
		int id = AcData.task(26, "tester", "{\"simulation_id\":7100,\"language\":\"en\"}", "{}");
		String file = AcData.fresh("AC_Simulation_" + id + ".xlsx");

		assertEquals(0, Run.program("cn.fendalix.ReportStarter", "taskid=" + id));

		assertEquals(Task.STATUS_COMPLETE, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + id));
		List<String> rows = rows(file, 0);
		// One header row plus one row per cause: two functionalities and one tcode make 4.
		assertEquals(4, rows.size());
		assertTrue(rows.get(1).endsWith("|SoD functionalities|ACR-SF|Risk ACR-SF|Display Message||About ACR-SF|ACR_SIM|Z_PAY||ACR pay|S_TCODE|S_TCODE (TCD FB01)"), rows.get(1));
		assertTrue(rows.get(2).endsWith("|ACR_SIM|Z_VEND||ACR vendor|S_TCODE|S_TCODE (TCD FK01)"));
		assertTrue(rows.get(3).endsWith("|Critical T-code|ACR-CT|Risk ACR-CT|Display Message||About ACR-CT|ACR_SIM|Z_ADMIN|Z_COMP||S_TCODE|S_TCODE (TCD SU01)"));
	}

	@Test
	void ruleLogListsTheMatchingLogEntriesNewestFirst() throws Exception {
		Run.sql("INSERT INTO sod_log (`system`, client, log_type, rule_id, `timestamp`, `user`, `action`, log) VALUES "
				+ "('ACR', '100', 'rule', " + AcData.crit + ", '2024-01-01 10:00:00', 'ADMIN1', 'Risk created', 'ACR-CR'), "
				+ "('ACR', '100', 'rule', " + AcData.crit + ", '2024-01-02 10:00:00', 'ADMIN2', 'RU name', 'Renamed'), "
				+ "('ACR', '100', 'functionality', " + AcData.pay + ", '2024-01-03 10:00:00', 'ADMIN1', 'func created', 'ACR pay')");
		String file = AcData.fresh("ACR_rulelog.xlsx");

		assertEquals(0, Run.program("ac.report.RuleLog", "system=ACR", "client=100", "filename=" + file, "filter=" + encode("ADMIN1 ACR"), "language=en"));

		// ADMIN2's rename is left out by the filter and the rest come newest first; the rule
		// entry's risk id is zero-padded to five digits, so an id of 42 shows as 00042, while the
		// functionality entry has none.
		assertEquals(List.of("Timestamp|Username|Type|Risk id|Name|Entry",
				"2024-01-03 10:00:00|ADMIN1|functionality||ACR pay|Funtionality created as ACR pay",
				"2024-01-01 10:00:00|ADMIN1|rule|" + String.format("%05d", AcData.crit) + "|Risk ACR-CR|Risk created as ACR-CR"), rows(file, 0));
	}

	@Test
	void preventiveCheckLogListsTheRisksOfChecksThatFoundNewOnes() throws Exception {
		String file = AcData.fresh("ACR_preventive.xlsx");
		// The per-system violation table is created from the template when absent and emptied, so
		// rows from an earlier run cannot add to the expected ones.
		Run.sql("CREATE TABLE IF NOT EXISTS sod_preventive_check_violation_acr_100 LIKE sod_preventive_check_violation_template",
				"DELETE FROM sod_preventive_check_violation_acr_100",
				"INSERT INTO sod_preventive_check (handle, `system`, client, username, `timestamp`, analysis_complete, `action`, action_ts, assignments_json) VALUES "
						+ "('acr1', 'ACR', '100', 'ADMIN1', '2024-02-01 09:00:00', 1, 'workflow', '2024-02-01 09:05:00', '[{\"username\":\"ACR_BOB\",\"new\":true}]'), "
						+ "('acr2', 'ACR', '100', 'ADMIN2', '2024-02-02 09:00:00', 1, 'cancel', NULL, '[{\"username\":\"ACR_DORA\",\"new\":false}]')",
				"INSERT INTO sod_preventive_check_violation_acr_100 (handle, username, rule_id, approver, `type`) VALUES ('acr1', 'ACR_BOB', " + AcData.sodFunc
						+ ", 'Anne Approver', 'post'), ('acr1', 'ACR_BOB', " + AcData.sodRole + ", 'Anne Approver', 'post'), ('acr2', 'ACR_DORA', " + AcData.crit + ", '', 'pre')");

		assertEquals(0, Run.program("ac.report.PreventiveCheckLog", "system=ACR", "client=100",
				"filter=" + encode("{\"filename\":\"ACR_preventive.xlsx\",\"language\":\"en\",\"filterDetails\":\"X\"}")));

		List<String> rows = rows(file, 0);
		assertEquals("Timestamp|Admin|Completed|Action|Action time|Approved|Risk|Risk name|Username|Approvers", rows.get(0));
		// Only the two rows of check acr1 are expected, one per risk of ACR_BOB, and acr2's row
		// for ACR_DORA is absent; both sides are sorted since the order of rows with equal
		// timestamps is not asserted.
		assertEquals(List.of("2024-02-01 09:00:00|ADMIN1|1|workflow|2024-02-01 09:05:00|No|ACR-SF|Risk ACR-SF|ACR_BOB|Anne Approver",
				"2024-02-01 09:00:00|ADMIN1|1|workflow|2024-02-01 09:05:00|No|ACR-SR|Risk ACR-SR|ACR_BOB|Anne Approver"), rows.subList(1, rows.size()).stream().sorted().toList());
	}

	/** Two runs of BOB's workflow on ACR-SF (rejected, then approved) and ALICE's pending one on ACR-CR. */
	static void workflows() {
		String runs = WorkflowRun.getTablename("ACR", "100"), approvals = WorkflowRun.getApprovalTable("ACR", "100");
		// All ACR runs, approvals and headers are deleted first, so each test calling this starts
		// from exactly these three runs.
		Run.sql("DELETE FROM " + runs, "DELETE FROM " + approvals, "DELETE FROM ac_workflow_header WHERE `system` = 'ACR'");
		int bob = AcData.insert("INSERT INTO ac_workflow_header (`system`, client, risk_id, username, `status`, run) VALUES ('ACR', '100', " + AcData.sodFunc + ", 'ACR_BOB', 2, 2)");
		int alice = AcData.insert("INSERT INTO ac_workflow_header (`system`, client, risk_id, username, `status`, run) VALUES ('ACR', '100', " + AcData.crit + ", 'ACR_ALICE', 1, 1)");
		// Shared prefix of the run insert; each use appends the header id, status, message, run
		// number and creation time. The reports show status 3, 2 and 1 as Rejected, Approved and
		// Pending.
		String run = "INSERT INTO " + runs + " (admin, admin_system, admin_client, workflow_id, `status`, message, run, created) VALUES ('ADMIN1', 'ACR', '100', ";
		int rejected = AcData.insert(run + bob + ", 3, 'first try', 1, '2024-03-01 10:00:00')");
		int approved = AcData.insert(run + bob + ", 2, 'second try', 2, '2024-03-05 10:00:00')");
		AcData.insert(run + alice + ", 1, 'waiting', 1, '2024-03-06 10:00:00')");
		// Each of BOB's runs gets one approval by ACR_APP with the same status as the run.
		Run.sql("INSERT INTO " + approvals + " (run_id, username, comment, `status`) VALUES (" + rejected + ", 'ACR_APP', 'No way', 3), (" + approved + ", 'ACR_APP', 'Fine', 2)");
	}

	@Test
	void currentWorkflowsListEveryRunOfTheSystem() throws Exception {
		workflows();
		String file = AcData.fresh("ACR_current.xlsx");

		// get=ALL with an empty filter lists the runs of every admin, newest creation time first.
		assertEquals(0, Run.program("ac.report.CurrentWorkflows", "system=ACR", "client=100", "filename=" + file, "admin=ADMIN1", "get=ALL",
				"filter=" + encode("{\"filter\":\"\"}"), "language=en"));

		List<String> rows = rows(file, 0);
		assertEquals("Created at|Risk|Risk name|User|User Email|Status|Admin|Admin Email|Admin Comment|Approvers|Approver comments", rows.get(0));
		assertTrue(rows.get(1).startsWith("2024-03-06 10:00:00|ACR-CR|Risk ACR-CR|First ACR_ALICE (ACR_ALICE)|alice@acr.dk|Pending|ADMIN1||waiting|"), rows.get(1));
		assertTrue(rows.get(2).startsWith("2024-03-05 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Approved|ADMIN1||second try|Anne Approver (ACR_APP)|"));
		assertTrue(rows.get(3).startsWith("2024-03-01 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Rejected|"));
		// The header plus the three runs.
		assertEquals(4, rows.size());
	}

	@Test
	void currentWorkflowsOfOneAdminWithAQuoteInTheNameMatchingTheFilter() throws Exception {
		workflows();
		String runs = WorkflowRun.getTablename("ACR", "100");
		// Copies every run under admin D'ARCY one day later; the quote is doubled inside the SQL
		// literal but passed as a plain quote in the program argument.
		Run.sql("INSERT INTO " + runs + " (admin, admin_system, admin_client, workflow_id, `status`, message, run, created) "
				+ "SELECT 'D''ARCY', 'ACR', '100', workflow_id, `status`, message, run, created + INTERVAL 1 DAY FROM " + runs);
		String file = AcData.fresh("ACR_current_darcy.xlsx");

		assertEquals(0, Run.program("ac.report.CurrentWorkflows", "system=ACR", "client=100", "filename=" + file, "admin=D'ARCY",
				"filter=" + encode("{\"filter\":\"AND risk.signature = 'ACR-SF'\"}"), "language=en"));

		List<String> rows = rows(file, 0);
		// Admin and risk filters leave D'ARCY's two copies of BOB's runs, dated 03-05 + 1 = 03-06
		// and 03-01 + 1 = 03-02, plus the header.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1).startsWith("2024-03-06 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Approved|D'ARCY||second try|"), rows.get(1));
		assertTrue(rows.get(2).startsWith("2024-03-02 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Rejected|D'ARCY||first try|"), rows.get(2));
	}

	@Test
	void workflowHistoryListsTheFinishedRunsMatchingTheFilter() throws Exception {
		workflows();
		String file = AcData.fresh("ACR_history.xlsx");

		assertEquals(0, Run.program("ac.report.WorkflowHistory", "system=ACR", "client=100", "filename=" + file,
				"filter=" + encode("{\"filter\":\"AND risk.signature = 'ACR-SF'\"}")));

		// Approver comments are written as "username (status): comment".
		assertEquals(List.of("Created at|Risk|Risk name|User|User Email|Status|Admin|Admin Email|Admin Comment|Approvers|Approver comments",
				"2024-03-05 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Approved|ADMIN1||second try|Anne Approver (ACR_APP)|ACR_APP (Approved): Fine",
				"2024-03-01 10:00:00|ACR-SF|Risk ACR-SF|First ACR_BOB (ACR_BOB)|bob@acr.dk|Rejected|ADMIN1||first try|Anne Approver (ACR_APP)|ACR_APP (Rejected): No way"),
				rows(file, 0));
	}

	@Test
	void scheduledReportsRequeueTheDueFavouritesForTheTaskMachineryAndTheirMail() throws Exception {
		String params = "{\"system\":\"ACR\",\"client\":\"100\",\"language\":\"en\",\"outputFormat\":\"1\",\"crit_role\":\"X\"}";
		int due = AcData.task(7, "ACR_ALICE", params, "{\"fav\":\"S\",\"frequency\":2,\"name\":\"Weekly critical roles\"}");
		int ranToday = AcData.task(7, "ACR_BOB", params, "{\"fav\":\"S\",\"frequency\":1,\"name\":\"Also daily\"}");
		// Both tasks are set to status 2: the one with frequency 2 last started long ago, the one
		// with frequency 1 started now, so only the first is expected to be due.
		Run.sql("UPDATE queue_task SET `status` = 2, `start` = '2024-01-01 10:00:00' WHERE id = " + due,
				"UPDATE queue_task SET `status` = 2, `start` = NOW() WHERE id = " + ranToday);

		assertEquals(0, Run.program("ac.report.ScheduledReports", "system=ACR", "client=100"));

		// The due task is reset to status 0 with its start cleared and recorded in queued_reports
		// for ACR_ALICE, while the task that ran today is left complete.
		assertEquals("0 null", DB.getOne("SELECT CONCAT(`status`, ' ', IFNULL(`start`, 'null')) FROM queue_task WHERE id = " + due));
		assertEquals(Task.STATUS_COMPLETE, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + ranToday));
		assertEquals(due + " ACR_ALICE", DB.getOne("SELECT GROUP_CONCAT(report_id, ' ', `user`) FROM queued_reports WHERE `system` = 'ACR'"));

		String file = AcData.fresh("AC_RiskAnalysis_" + due + ".xlsx");
		// Moves every other task at status 0 to 2, leaving the requeued favourite as the only
		// waiting task when TaskController runs it.
		Run.sql("UPDATE queue_task SET `status` = 2 WHERE `status` = 0 AND id <> " + due);
		assertEquals(0, Run.program("cn.rallalin.TaskController", "taskid=" + due));
		assertEquals(Task.STATUS_COMPLETE, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + due));
		assertTrue(Files.exists(Path.of(file)));

		// A second scheduling pass right after the run leaves the favourite complete, as its start
		// is now today.
		assertEquals(0, Run.program("ac.report.ScheduledReports", "system=ACR", "client=100"));
		assertEquals(Task.STATUS_COMPLETE, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + due));
	}

	@Test
	void userRiskMatrixMarksEachUsersRisksPerActiveLanguage() throws Exception {
		String legacy = ViolationLegacy.getTable("ACR", "100");
		// The legacy table and ACR's document languages are cleared, then five violations are set:
		// ALICE on ACR-CR, CARL on ACR-CR (approved) and ACR-CT, BOB on ACR-SR and ACR-SF.
		Run.sql("DELETE FROM " + legacy, "DELETE FROM sod_dashboard_document_language WHERE `system` = 'ACR'",
				"INSERT INTO " + legacy + " (user_id, risk_id, approved) VALUES (" + AcData.alice + ", " + AcData.crit + ", 0), (" + AcData.carl + ", " + AcData.crit
						+ ", 1), (" + AcData.carl + ", " + AcData.critTcode + ", 0), (" + AcData.bob + ", " + AcData.sodRole + ", 0), (" + AcData.bob + ", " + AcData.sodFunc + ", 0)");
		String en = AcData.fresh("AC_User_Risk_Matrix_ACR_100_en.xlsx"), da = AcData.fresh("AC_User_Risk_Matrix_ACR_100_da.xlsx");

		assertEquals(0, Run.program("ac.report.ReportXtab", "system=ACR", "client=100"));

		// The totals row counts violations, 5 overall, 2 for ACR-CR and 1 for each other risk; an
		// approved violation shows A instead of X, as in CARL's ACR-CR cell.
		assertEquals(List.of("|ACR group", "User|Total|ACR-CR Risk ACR-CR|ACR-SR Risk ACR-SR|ACR-CT Risk ACR-CT|ACR-SF Risk ACR-SF", "Total|5|2|1|1|1", "",
				"ACR_ALICE, First ACR_ALICE|1|X|||", "ACR_BOB, First ACR_BOB|2||X||X", "ACR_CARL, First ACR_CARL|2|A||X|"),
				rows(en, 0));
		// With ACR's document languages removed, only the English matrix is written.
		assertFalse(Files.exists(Path.of(da)));
	}
}
