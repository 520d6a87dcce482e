/*
 * Integration tests for report tasks on system UMR, client 100. Each test inserts a queue_task
 * row, runs ReportStarter on it through Run.program and then reads the task's status and the
 * workbook or CSV written under Config.getReportPath(). The static block clears UMR tasks on every
 * class load. It seeds users, roles, tcodes and usage only while UMR has no user, so that data is
 * kept between runs and shared by all tests. report builds the JSON params, requires return code 0
 * and the complete status, and returns the id that rows uses to open UM_Report_<id>.xlsx.
 */
package um.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import cn.Config;
import cn.DB;
import cn.Run;
import cn.rallalin.Task;

/**
 * Jobs 3 and 6: ReportStarter runs a UM report task (type 0) of each kind and converts it to a
 * workbook. Users ALICE (FB01 on 3 days, VA01 on 1) and BOB (locked; SU01 and VA01 on 2 days
 * each), roles Z_FIN (FB01, SU01) and Z_SALES (VA01) on system UMR, client 100.
 */
class ReportTest {

	static {
		Run.sql("DELETE FROM queue_task WHERE `system` = 'UMR'");
		// The join condition u.user = 'ALICE' OR r.role = 'Z_SALES' gives ALICE both roles and BOB
		// Z_SALES only. The condition (t.tcode = 'VA01') = (r.role = 'Z_SALES') pairs VA01 with
		// Z_SALES and FB01 and SU01 with Z_FIN. um_role_tcode_umr_100 is filled straight from
		// those authorisations.
		if (DB.getOneInt("SELECT COUNT(*) FROM um_user WHERE `system` = 'UMR'") == 0) Run.sql(
				"INSERT INTO um_user (`system`, client, `user`, user_group, first_name, last_name, locked) VALUES"
						+ " ('UMR', '100', 'ALICE', 'FIN', 'Alice', 'Smith', 'U'), ('UMR', '100', 'BOB', 'HR', 'Bob', 'Jones', 'L')",
				"INSERT INTO um_tcode (`system`, client, tcode, description) VALUES ('UMR', '100', 'FB01', 'Post document'),"
						+ " ('UMR', '100', 'SU01', 'Users'), ('UMR', '100', 'VA01', 'Create order')",
				"INSERT INTO license_category (`system`, client, category) VALUES ('UMR', '100', 'GB Advanced')",
				"INSERT INTO um_role (`system`, client, `role`, description, `type`, star_category_step, license_category_id)"
						+ " SELECT 'UMR', '100', 'Z_FIN', 'Finance', 'S', 1, id FROM license_category WHERE `system` = 'UMR'"
						+ " UNION SELECT 'UMR', '100', 'Z_SALES', 'Sales', 'S', 2, NULL",
				"INSERT INTO um_user_role (user_id, role_id, `system`, client) SELECT u.id, r.id, 'UMR', '100' FROM um_user u"
						+ " JOIN um_role r ON r.`system` = 'UMR' WHERE u.`system` = 'UMR' AND (u.`user` = 'ALICE' OR r.`role` = 'Z_SALES')",
				"INSERT INTO um_role_auth (role_id, object, field, low) SELECT r.id, 'S_TCODE', 'TCD', t.tcode FROM um_role r"
						+ " JOIN um_tcode t ON t.`system` = 'UMR' AND (t.tcode = 'VA01') = (r.`role` = 'Z_SALES') WHERE r.`system` = 'UMR'",
				"CREATE TABLE IF NOT EXISTS um_role_tcode_umr_100 (role_id INT NOT NULL, tcode_id INT NOT NULL, delete_flag TINYINT(1)"
						+ " NOT NULL DEFAULT 0, dash_ignore_tcodes TINYINT NOT NULL DEFAULT 0, um_delete TINYINT NOT NULL DEFAULT 0)",
				"INSERT INTO um_role_tcode_umr_100 (role_id, tcode_id) SELECT a.role_id, t.id FROM um_role_auth a"
						+ " JOIN um_tcode t ON t.tcode = a.low AND t.`system` = 'UMR' JOIN um_role r ON r.id = a.role_id AND r.`system` = 'UMR'",
				"CREATE TABLE IF NOT EXISTS um_usage_umr_100 LIKE um_usage_template",
				"INSERT INTO um_usage_umr_100 (user_id, tcode_id, `user`, tcode, program, `type`, `date`)"
						+ " SELECT u.id, t.id, u.`user`, t.tcode, 'P', '01', d.d FROM um_user u JOIN um_tcode t ON t.`system` = 'UMR'"
						+ " JOIN (SELECT DATE '2024-05-01' d UNION SELECT '2024-05-02' UNION SELECT '2024-05-03') d WHERE u.`system` = 'UMR'"
						+ " AND (u.`user` = 'ALICE' AND (t.tcode = 'FB01' OR t.tcode = 'VA01' AND d.d = '2024-05-02')"
						+ " OR u.`user` = 'BOB' AND t.tcode <> 'FB01' AND d.d > '2024-05-01')",
				"CREATE TABLE IF NOT EXISTS um_usage_fiori_umr_100 LIKE um_usage_fiori_template",
				"INSERT INTO um_usage_fiori_umr_100 VALUES ('UMR', '100', 'ALICE', '#Order-create', 'F0001', '2024-05-02 10:00'),"
						+ " ('UMR', '100', 'ALICE', '#Order-create', 'F0001', '2024-05-03 10:00')",
				"INSERT INTO um_starfile_cat (`system`, client, step, `rule`) VALUES ('UMR', '100', 1, 'Professional'), ('UMR', '100', 2, 'Limited')",
				"INSERT INTO um_dash_star_user (user_id, step, roles) SELECT id, 1, 'Z_FIN' FROM um_user WHERE `system` = 'UMR' AND `user` = 'ALICE'");
	}

	static int start(int type, String params) {
		// params is spliced into a quoted SQL literal as is, so it must not contain a single
		// quote. The id is read back as MAX(id).
		Run.sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, `class`) VALUES (" + type + ", 'tester', 'UMR', '100', '" + params + "', 'nc')");
		return DB.getOneInt("SELECT MAX(id) FROM queue_task");
	}

	static int status(int id) {
		return DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + id);
	}

	/** Runs a UM report task with these params (JSON members) through ReportStarter to a complete workbook. */
	static int report(String params) {
		// params holds JSON members without braces and without a leading comma, appended after the
		// fixed system, client and language members.
		int id = start(0, "{\"system\":\"UMR\",\"client\":\"100\",\"language\":\"en\"," + params + "}");
		assertEquals(0, Run.program("cn.fendalix.ReportStarter", "taskid=" + id));
		assertEquals(Task.STATUS_COMPLETE, status(id));
		return id;
	}

	/** The rows of a sheet of the task's workbook as "cell|cell|...", without the empty cell each CSV line ends in. */
	static List<String> rows(int id, String sheet) throws Exception {
		try (Workbook workbook = WorkbookFactory.create(new File(Config.getReportPath() + "UM_Report_" + id + ".xlsx"))) {
			List<String> rows = new ArrayList<>();
			for (Row row : workbook.getSheet(sheet)) {
				StringJoiner cells = new StringJoiner("|");
				row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
				// Each line ends in an empty cell, so the joined text ends in '|'. For example,
				// cells User, Name and an empty one join to "User|Name|" and are cut to
				// "User|Name". A row with no cells is skipped.
				if (cells.length() > 0) rows.add(cells.toString().substring(0, cells.length() - 1));
			}
			return rows;
		}
	}

	@Test
	void roleBasedByTcodeWithRoleColumnsGivesSelectionsAndDataSheets() throws Exception {
		// Group t gives one row per role and tcode. The two add flags append the description and
		// licence category columns.
		int id = report("\"type\":\"R\",\"group\":\"t\",\"addRoleDesc\":\"X\",\"addCat\":\"X\"");
		assertTrue(rows(id, "Selections").contains("Report type|Role based"));
		List<String> data = rows(id, "Data");
		assertEquals("Role|Composite|Tcode|Users with role assigned|Users who have used tcode|Role description|License category", data.get(0));
		assertTrue(data.contains("Z_FIN||FB01|1|1|Finance|GB Advanced"), data::toString);
		// Both ALICE and BOB hold and used Z_SALES's VA01, hence 2 and 2. Z_SALES has no licence
		// category, so its last cell is empty.
		assertTrue(data.contains("Z_SALES||VA01|2|2|Sales|"), data::toString);
		// Header, Z_FIN with FB01, Z_FIN with SU01, and Z_SALES with VA01.
		assertEquals(4, data.size());
	}

	@Test
	void usageOnlyByUserWritesNoMappingCells() throws Exception {
		int id = report("\"type\":\"U\",\"group\":\"u\",\"addUsageMapping\":\"X\",\"addName\":\"X\"");
		// ALICE used FB01 and VA01, and BOB used SU01 and VA01, so 2 each. No mapping column
		// appears although addUsageMapping is set.
		assertEquals(List.of("User|Tcodes used|Name", "ALICE|2|Alice Smith", "BOB|2|Bob Jones"), rows(id, "Data"));
	}

	@Test
	void sapStarGivesLicenceByRolesAndByUsage() throws Exception {
		int id = report("\"type\":\"S\",\"addLock\":\"X\"");
		// Only ALICE has a um_dash_star_user row (step 1, Z_FIN, Professional), so BOB's
		// licence-by-roles and roles cells are empty.
		assertEquals(List.of("Username|SAP Star license|SAP Star license usage|SAP Star license roles|Locked",
				"ALICE|Professional|Professional|Z_FIN|No", "BOB||Limited||Yes"), rows(id, "Data"));
	}

	@Test
	void fioriGivesOneRowPerUserAndAppWithLastUsage() throws Exception {
		int id = report("\"type\":\"F\",\"group\":\"u\",\"addName\":\"X\",\"addMonthOfLastUsage\":\"X\"");
		// ALICE's two #Order-create rows become one row whose last usage is the later date.
		assertEquals(List.of("System|Client|Username|First name|Last name|Fiori|Fiori link|Last usage",
				"UMR|100|ALICE|Alice|Smith|F0001|#Order-create|2024-05-03"), rows(id, "Data"));
	}

	@Test
	void roleUsageMatchGivesFourSheetsFromTheTasksOwnUsage() throws Exception {
		// The date range encloses all seeded usage.
		int id = report("\"type\":\"UR\",\"fromDate\":\"2024-01-01\",\"toDate\":\"2024-12-31\",\"addName\":\"X\"");
		assertTrue(rows(id, "Selections").contains("Report type|Role usage match"));
		List<String> data = rows(id, "Data");
		assertEquals("User|Tcode|Coverage %|Coverage|Extra in role|Role|Tcodes in role|Name", data.get(0));
		// Z_FIN holds FB01 and SU01, and BOB used only SU01, giving 1 of 2, or 50.00%.
		assertTrue(data.contains("BOB|SU01|50.00%|1 / 2|1|Z_FIN|FB01, SU01|Bob Jones"), data::toString);
		assertEquals(5, data.size());
		List<String> extra = rows(id, "Extra");
		assertEquals("Name|User|Coverage %|Coverage|Extra total|Extra in role|Role|Missing tcodes|Extra tcodes in role", extra.get(0));
		assertTrue(extra.contains("Bob Jones|BOB|50.00%|1 / 2|0|0|Z_SALES|SU01|"), extra::toString);
		assertTrue(extra.contains("Bob Jones|BOB|100.00%|2 / 2|1|1|Z_FIN||FB01"), extra::toString);
		// The Fewer sheet shares the Extra sheet's header.
		assertEquals(extra.get(0), rows(id, "Fewer").get(0));
	}

	@Test
	void fioriAndRoleUsageMatchCutShortByTheCsvSizeLimitEndPartial() throws Exception {
		for (String params : List.of("\"type\":\"F\",\"group\":\"u\"", "\"type\":\"UR\",\"fromDate\":\"2024-01-01\",\"toDate\":\"2024-12-31\"")) {
			params += ",\"outputFormat\":\"2\"";
			// A limit just short of the whole CSV leaves out its last line only.
			long size = Files.size(Path.of(Config.getReportPath() + "UM_Report_" + report(params) + ".csv"));
			Path ini = Path.of("target", "um-small-csv.ini");
			// A copy of the ini with csv.limit set 10 bytes under that size. (?m) lets ^ and $
			// match at every line.
			Files.writeString(ini, Files.readString(Path.of(Run.INI)).replaceAll("(?m)^csv.limit=.*$", "csv.limit=" + (size - 10)));
			int id = start(0, "{\"system\":\"UMR\",\"client\":\"100\",\"language\":\"en\"," + params + "}");
			// A run cut short by the limit must give return code 2 and the partial status.
			assertEquals(2, Run.program("cn.fendalix.ReportStarter", "taskid=" + id, "inifile=" + ini), params);
			assertEquals(Task.STATUS_PARTIAL, status(id), params);
		}
	}

	@Test
	void taskOfNoReportTypeFailsAndOtherReportsTakeTheirStatusFromTheChild() {
		int id = start(99, "{\"language\":\"en\"}");
		// A type with no report behind it must give return code 1 and the failed status.
		assertEquals(1, Run.program("cn.fendalix.ReportStarter", "taskid=" + id));
		assertEquals(Task.STATUS_FAILED, status(id));

		int apm = start(13, "{\"language\":\"en\"}");
		int exit = Run.program("cn.fendalix.ReportStarter", "taskid=" + apm);
		// Whatever code the type 13 run returns, the status must match it: 0 with complete, 2 with
		// partial, and anything else with failed.
		assertEquals(exit == 0 ? Task.STATUS_COMPLETE : exit == 2 ? Task.STATUS_PARTIAL : Task.STATUS_FAILED, status(apm));
	}
}
