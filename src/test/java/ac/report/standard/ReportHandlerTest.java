/*
 * Runs the AC risk analysis for type 7 tasks on the ACR data through ReportStarter and checks its
 * exit code, the final task status and the CSV or Excel report. analyse() queues a task whose JSON
 * always holds system, client and language plus the test's own options, and rows() reads the CSV
 * back as "column=value" strings, so each test asserts only the columns it names. The data is
 * loaded once for the class, so tests that add users clean them up in a finally block.
 */
package ac.report.standard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ac.AcData;
import cn.DB;
import cn.Run;
import cn.rallalin.Task;

/** Job 11: the AC risk analysis, task type 7, started by ReportStarter as the task machinery starts it. */
class ReportHandlerTest {

	@BeforeAll
	static void data() {
		AcData.load();
	}

	/** Queues the analysis, runs ReportStarter (with the extra arguments) and checks its exit code and task status. */
	static int analyse(String params, int exitCode, int status, String... args) throws Exception {
		// params is spliced between the fixed keys and the closing brace, so it must be
		// comma-separated "key":value pairs without braces.
		int id = AcData.task(7, "tester", "{\"system\":\"ACR\",\"client\":\"100\",\"language\":\"en\"," + params + "}", "{\"name\":\"ACR analysis\"}");
		// Both possible output files are prepared for this id, whatever the output format.
		AcData.fresh("AC_RiskAnalysis_" + id + ".csv");
		AcData.fresh("AC_RiskAnalysis_" + id + ".xlsx");
		// taskid= always comes first, followed by extra arguments such as inifile=.
		List<String> arguments = new ArrayList<>(List.of("taskid=" + id));
		arguments.addAll(Arrays.asList(args));
		assertEquals(exitCode, Run.program("cn.fendalix.ReportStarter", arguments.toArray(new String[0])));
		assertEquals(status, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + id));
		return id;
	}

	/** The data rows of the CSV report, as "column=value" texts of the named columns, joined by " ". */
	static List<String> rows(int id, String... columns) throws Exception {
		List<String[]> lines = AcData.csv(AcData.report("AC_RiskAnalysis_" + id + ".csv"));
		int header = 0;
		while (!lines.get(header)[0].equals("No.") && !lines.get(header)[0].equals("Risk type")) header++;
		List<String> headers = Arrays.asList(lines.get(header)), rows = new ArrayList<>();
		for (String[] line : lines.subList(header + 1, lines.size())) {
			// Every data line must have as many cells as the header, so a misaligned line fails
			// here instead of giving a wrong column.
			assertEquals(headers.size(), line.length);
			List<String> cells = new ArrayList<>();
			// A column missing from the header gives index -1 and an out-of-bounds error; for
			// columns Risk and User a line yields e.g. "Risk=ACR-CR User=ACR_ALICE".
			for (String column : columns) cells.add(column + "=" + line[headers.indexOf(column)]);
			rows.add(String.join(" ", cells));
		}
		return rows;
	}

	@Test
	void detailedUserAnalysisListsEveryViolationOfEachKindUnderItsHeader() throws Exception {
		// outputFormat 2 produces the CSV that rows() reads.
		int id = analyse("\"outputFormat\":\"2\",\"showRoleDescription\":\"X\",\"showRoleAssignment\":\"X\"", 0, Task.STATUS_COMPLETE);

		List<String> rows = rows(id, "Risk", "User", "Role", "Composite", "Functionality", "Role details");
		assertTrue(rows.contains("Risk=ACR-CR User=ACR_ALICE Role=Z_CRIT Composite= Functionality= Role details="), rows.toString());
		assertTrue(rows.contains("Risk=ACR-CR User=ACR_CARL Role=Z_CRIT Composite=Z_COMP Functionality= Role details="));
		assertTrue(rows.contains("Risk=ACR-CT User=ACR_CARL Role=Z_ADMIN Composite=Z_COMP Functionality= Role details=S_TCODE (TCD SU01)"));
		assertTrue(rows.contains("Risk=ACR-SR User=ACR_BOB Role=Z_VEND Composite= Functionality= Role details="));
		assertTrue(rows.contains("Risk=ACR-SF User=ACR_BOB Role=Z_PAY Composite= Functionality=ACR pay Role details=F_BKPF_BUK (ACTVT 01)"));
		// Eight rows in all, five of them pinned above.
		assertEquals(8, rows.size());
	}

	@Test
	void summaryUserAnalysisInExcelListsEveryCriticalRoleHolder() throws Exception {
		// outputFormat 1 writes the xlsx: sheet 0 has a row listing the selected risk types, sheet
		// 1 the data with its header row first.
		int id = analyse("\"outputFormat\":\"1\",\"summeryOnly\":\"X\",\"crit_role\":\"X\",\"showRoleDescription\":\"X\",\"showRoleAssignment\":\"X\",\"showRoleSapStar\":\"X\"",
				0, Task.STATUS_COMPLETE);

		String file = AcData.report("AC_RiskAnalysis_" + id + ".xlsx");
		assertTrue(AcData.sheet(file, 0).stream().anyMatch(row -> String.join("|", row).startsWith("Risks|Critical Roles|")));
		List<String> data = AcData.sheet(file, 1).stream().map(row -> String.join("|", row)).toList();
		assertTrue(data.get(0).startsWith("Risk type|Risk|Risk name|User|Role|Composite|Functionality|Tcode/Service|"), data.get(0));
		List<String> violations = data.stream().filter(row -> row.startsWith("Critical Roles")).sorted().toList();
		// Only ACR_ALICE and ACR_CARL hold Z_CRIT, directly or through Z_COMP, so sorting gives
		// two critical-role rows.
		assertEquals(2, violations.size());
		assertTrue(violations.get(0).startsWith("Critical Roles|ACR-CR|Risk ACR-CR|ACR_ALICE|Z_CRIT||"));
		assertTrue(violations.get(1).startsWith("Critical Roles|ACR-CR|Risk ACR-CR|ACR_CARL|Z_CRIT|Z_COMP|"));
	}

	@Test
	void roleAnalysesShowHowOftenEachRoleIsAssigned() throws Exception {
		String params = "\"outputFormat\":\"2\",\"reportType\":\"roles\",\"roleType\":\"B\",\"showRoleAssignment\":\"X\"";
		List<String> detailed = rows(analyse(params, 0, Task.STATUS_COMPLETE), "Risk", "Role", "Composite", "Role assignments");
		// The role report lists Z_ADMIN and Z_CRIT alone and within Z_COMP; only the direct
		// Z_ADMIN row has 0 assignments, the other three have 1.
		assertEquals(List.of("Risk=ACR-CT Role=Z_ADMIN Composite= Role assignments=0", "Risk=ACR-CR Role=Z_CRIT Composite=Z_COMP Role assignments=1",
				"Risk=ACR-CT Role=Z_ADMIN Composite=Z_COMP Role assignments=1", "Risk=ACR-CR Role=Z_CRIT Composite= Role assignments=1"), detailed);

		List<String> summary = rows(analyse(params + ",\"summeryOnly\":\"X\"", 0, Task.STATUS_COMPLETE), "Risk", "Role", "Role assignments");
		// With summeryOnly the fourth data row is Z_CRIT on ACR-CR with one assignment.
		assertEquals("Risk=ACR-CR Role=Z_CRIT Role assignments=1", summary.get(3));
	}

	@Test
	void tcodeUsageIsEachUsersOwnWhenTwoUsersHaveTheSameRoles() throws Exception {
		int eve = AcData.insert("INSERT INTO um_user (`system`, client, `user`, `type`) VALUES ('ACR','100','ACR_EVE','A')");
		// ACR_EVE gets the same two roles as BOB, and the usage table, created from the template
		// if needed, gets one FB01 entry for BOB today after older FB01 rows are removed.
		Run.sql("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (" + eve + "," + AcData.zPay + ",'ACR','100'), (" + eve + "," + AcData.zVend + ",'ACR','100')",
				"CREATE TABLE IF NOT EXISTS um_usage_acr_100 LIKE um_usage_template", "DELETE FROM um_usage_acr_100 WHERE tcode = 'FB01'",
				"INSERT INTO um_usage_acr_100 (`user`, tcode, `date`) VALUES ('ACR_BOB', 'FB01', CURDATE())");
		try {
			int id = analyse("\"outputFormat\":\"2\",\"sod_func\":\"X\",\"showUserUsage\":\"X\",\"user\":[\"ACR_BOB\",\"ACR_EVE\"]", 0, Task.STATUS_COMPLETE);

			List<String> rows = rows(id, "User", "Role details", "Tcode Usage");
			// The same authorization row must show usage 1 for BOB and 0 for EVE, so usage is
			// taken per user and not per role.
			assertTrue(rows.contains("User=ACR_BOB Role details=S_TCODE (TCD FB01) Tcode Usage=1"), rows.toString());
			assertTrue(rows.contains("User=ACR_EVE Role details=S_TCODE (TCD FB01) Tcode Usage=0"), rows.toString());
		} finally {
			// Removes the user, role assignments and usage rows added above, even after a failed
			// assertion.
			Run.sql("DELETE FROM um_user_role WHERE user_id = " + eve, "DELETE FROM um_user WHERE id = " + eve, "DELETE FROM um_usage_acr_100 WHERE tcode = 'FB01'");
		}
	}

	@Test
	void analysisCutShortByTheCsvSizeLimitEndsPartial() throws Exception {
		// An ini file with csv.limit 1200 cuts the CSV short; ReportStarter must then exit with 2
		// and leave the task partial.
		analyse("\"outputFormat\":\"2\"", 2, Task.STATUS_PARTIAL, "inifile=" + AcData.ini("acr-small-csv", "csv.limit", "1200"));
	}

	@Test
	void detailedRowsShowTheMonitoredOrgLevelsOfTheirAuthorization() throws Exception {
		// Org levels need both the feature.orglvl_analysis ini setting and the showOrgLevels
		// option, limited to the field given in org_levels.
		int id = analyse("\"outputFormat\":\"2\",\"sod_func\":\"X\",\"showOrgLevels\":\"X\",\"org_levels\":[\"" + AcData.bukrs + "\"]", 0, Task.STATUS_COMPLETE,
				"inifile=" + AcData.ini("acr-orglvl", "feature.orglvl_analysis", "true"));

		assertTrue(rows(id, "Role details", "Org level").contains("Role details=F_BKPF_BUK (ACTVT 01) Org level=F_BKPF_BUK (BUKRS 1000)"));
	}

	@Test
	void anAuthorizationDroppedForAnOpenOrgLevelLeavesNoOrgLevelOnTheNextOne() throws Exception {
		// A WERKS field and a $WERKS variable below give Q1 an open WERKS value next to its BUKRS
		// 2000.
		int werks = AcData.insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES ('ACR','100','WERKS')");
		int role = AcData.insert("INSERT INTO um_role (`system`, client, `role`, `type`) VALUES ('ACR','100','Z_PAY2','S')");
		int erin = AcData.insert("INSERT INTO um_user (`system`, client, `user`, `type`) VALUES ('ACR','100','ACR_ERIN','A')");
		// A second activity of the vendor functionality, given values FK02 and 02 below, which Q4
		// and Q5 of the new role carry.
		int vend2 = AcData.insert("INSERT INTO sod_activities (func_id) VALUES (" + AcData.vend + ")");
		String bkpf = "(SELECT id FROM sod_auth_object WHERE `system` = 'ACR' AND object = 'F_BKPF_BUK')";
		// Q1 is dropped for its open $WERKS, so Q2 has no org level and must not split from Q5 (BUKRS 1000).
		Run.sql("INSERT INTO sod_analysis_varbl (`system`, client, varbl, field_name, field_id) VALUES ('ACR','100','$WERKS','WERKS'," + werks + ")",
				"INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (" + vend2 + "," + AcData.sTcode + ",1,'FK02'), (" + vend2 + "," + bkpf + ",1,'02')",
				"INSERT INTO um_role_auth (role_id, auth, object, field, low, high) VALUES (" + role + ",'Q1','F_BKPF_BUK','ACTVT','01',''), (" + role
						+ ",'Q1','F_BKPF_BUK','BUKRS','2000',''), (" + role + ",'Q1','F_BKPF_BUK','WERKS','$WERKS',''), (" + role + ",'Q2','F_BKPF_BUK','ACTVT','01',''), ("
						+ role + ",'Q3','S_TCODE','TCD','FB01',''), (" + role + ",'Q4','S_TCODE','TCD','FK02',''), (" + role + ",'Q5','F_BKPF_BUK','ACTVT','02',''), ("
						+ role + ",'Q5','F_BKPF_BUK','BUKRS','1000','')",
				"INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (" + erin + "," + role + ",'ACR','100')");
		try {
			int id = analyse("\"outputFormat\":\"2\",\"sod_func\":\"X\",\"showOrgLevels\":\"X\",\"org_levels\":[\"" + AcData.bukrs + "\"],\"user\":[\"ACR_ERIN\"]", 0,
					Task.STATUS_COMPLETE, "inifile=" + AcData.ini("acr-orglvl", "feature.orglvl_analysis", "true"));

			// The ACTVT 02 row must show Q5's BUKRS 1000.
			assertTrue(rows(id, "User", "Role details", "Org level").contains("User=ACR_ERIN Role details=F_BKPF_BUK (ACTVT 02) Org level=F_BKPF_BUK (BUKRS 1000)"));
		} finally {
			// Removes the role assignment, user, field values and activity added above, even after
			// a failed assertion.
			Run.sql("DELETE FROM um_user_role WHERE user_id = " + erin, "DELETE FROM um_user WHERE id = " + erin,
					"DELETE FROM sod_activity_fieldvalues WHERE act_id = " + vend2, "DELETE FROM sod_activities WHERE id = " + vend2);
		}
	}
}
