/*
 * Integration tests that seed the UMD / 100 system-client pair, run the dashboard programs through
 * Run.program and then check the tables, workbooks and mail those programs leave. seed runs before
 * each test. It deletes the pair's rows from the shared tables and this test's id ranges from
 * tables without a system column, drops the per-pair tables and inserts one fixed data set, so
 * every test starts from the same rows. A GreenMail instance from Run.smtp is kept per test and
 * stopped afterwards, so mail the programs send can be read back. Each test first requires a
 * return code of 0. Most results are then compared as one GROUP_CONCAT string per table.
 */
package um.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.DB;
import cn.Run;

/**
 * Jobs 7-10 on system UMD / 100: the UM dashboard task, the licence comparison workbook, the
 * high-usage mail and the transfer of authorisation objects and fields. Ids 7101-7499 are this
 * test's own.
 */
class DashboardTest {

	/**
	 * Tables shared with other systems; seed deletes only rows whose system is UMD, so rows of
	 * other pairs, such as the UMR rows ReportTest uses, stay.
	 */
	private static final String[] SYSTEM_TABLES = { "um_user", "um_role", "um_user_role", "um_tcode", "um_user_profile",
			"um_info", "license_category", "um_starfile", "um_dash_unused_tcodes_history", "um_dash_sapall",
			"um_dash_used_roles_history", "um_dash_role_assignment_history", "um_dash_user_counts",
			"um_dash_roles_per_license_category", "um_dash_nondialog_user_count", "um_dash_roles_by_type",
			"um_dash_license_alloc", "um_dash_license_alloc_history", "um_dash_settings_high_usage",
			"prd_trace_view_hits", "sod_auth_field", "sod_auth_class", "sod_auth_object", "sod_analysis_varbl" };

	/**
	 * An SQL expression rather than a value, spliced into inserts and queries so seeded dates and
	 * expected dates both mean yesterday by the database clock when each statement runs.
	 */
	private static final String D1 = "CURDATE() - INTERVAL 1 DAY";

	/**
	 * Set anew in seed and stopped in stop, once per test.
	 */
	private GreenMail smtp;

	/**
	 * Six users: ALICE (composite Z_COMP with Z_SALES and Z_MM, SAP_ALL), BOB (locked), CARL,
	 * DORA (system user out of validity, SAP_NEW), EVE (WebDynpro usage only) and FRED (usage
	 * without a role); S_TCODE values VA01, ZX* and the range MM01-MM03; usage, trace hits and
	 * high-usage settings without a user filter.
	 */
	@BeforeEach
	void seed() {
		smtp = Run.smtp();
		for (String table : SYSTEM_TABLES) Run.sql("DELETE FROM " + table + " WHERE `system` = 'UMD'");
		// The per-pair tables are dropped so the CREATE TABLE ... LIKE statements below start
		// empty. For the trace rows, the thresholds are 50 and 100. ALICE (80, 150) and CARL (90,
		// 200) are the rows the mail checks expect, and ANNA (10, 20) is the row they exclude. The
		// 100-day-old ALICE row lies outside the retention of 60 days. ALICE gets Z_SALES and Z_MM
		// only indirectly (direct 0) through Z_COMP, yet all six um_user_role rows count as the
		// six assignments expected below.
		Run.sql("DELETE FROM um_role_auth WHERE role_id BETWEEN 7201 AND 7299",
				"DELETE FROM um_role_comp WHERE composite BETWEEN 7201 AND 7299",
				"DELETE FROM um_role_journal WHERE role_id BETWEEN 7201 AND 7299",
				"DELETE FROM um_dash_star_user WHERE user_id BETWEEN 7101 AND 7199",
				"DROP TABLE IF EXISTS um_usage_umd_100, um_usage_fiori_umd_100, um_role_tcode_umd_100, um_dash_program_usage_umd_100, um_dash_fiori_usage_umd_100",
				"INSERT INTO um_user (id, `system`, client, `user`, first_name, last_name, `type`, locked, license_type, valid_from, valid_to) VALUES "
						+ "(7101,'UMD','100','ALICE','Alice','Able','A','U','GB','2020-01-01','0000-00-00'), (7102,'UMD','100','BOB','Bob','Bell','A','L','GC','0000-00-00','0000-00-00'),"
						+ "(7103,'UMD','100','CARL','Carl','Cole','A','U','GC','0000-00-00','0000-00-00'), (7104,'UMD','100','DORA','Dora','Dunn','B','U',NULL,'0000-00-00','2020-12-31'),"
						+ "(7105,'UMD','100','EVE','Eve','East','A','U',NULL,'0000-00-00','0000-00-00'), (7106,'UMD','100','FRED','Fred','Frost','S','U',NULL,'0000-00-00','0000-00-00')",
				"INSERT INTO license_category (id, `system`, client, category, cost, license_map_su01) VALUES (7401,'UMD','100','Professional',100,'GB'), (7402,'UMD','100','Limited',50,'GC')",
				"INSERT INTO um_role (id, `system`, client, `role`, `type`, parent_role, star_category_step, license_category_id) VALUES "
						+ "(7201,'UMD','100','Z_SALES','S','Z_MASTER',1,7401), (7202,'UMD','100','Z_MM','S',NULL,2,7402), (7203,'UMD','100','Z_COMP','C',NULL,0,NULL)",
				"INSERT INTO um_role_comp (composite, single) VALUES (7203,7201), (7203,7202)",
				"INSERT INTO um_role_auth (role_id, auth, object, field, low, high) VALUES (7201,'A1','S_TCODE','TCD','VA01',''), (7201,'A1','S_TCODE','TCD','ZX*',''),"
						+ "(7201,'A2','S_USER_GRP','CLASS','*',''), (7202,'A3','S_TCODE','TCD','MM01','MM03')",
				"INSERT INTO um_tcode (id, `system`, client, tcode, nonexistent) VALUES (7301,'UMD','100','VA01',''), (7302,'UMD','100','ZX01',''), (7303,'UMD','100','MM01',''),"
						+ "(7304,'UMD','100','MM02',''), (7305,'UMD','100','MM03',''), (7306,'UMD','100','SU01',''), (7307,'UMD','100','ZX02','X')",
				"INSERT INTO um_user_role (user_id, role_id, `system`, client, direct) VALUES (7101,7203,'UMD','100',1), (7101,7201,'UMD','100',0), (7101,7202,'UMD','100',0),"
						+ "(7102,7202,'UMD','100',1), (7103,7202,'UMD','100',1), (7104,7201,'UMD','100',1)",
				"INSERT INTO um_user_profile (`system`, client, `user`, profile) VALUES ('UMD','100','ALICE','SAP_ALL'), ('UMD','100','DORA','SAP_NEW')",
				"INSERT INTO um_info (`system`, client, `timestamp`) VALUES ('UMD','100'," + D1 + ")",
				"INSERT INTO um_role_journal (role_id) VALUES (7201), (7202), (7203)",
				"INSERT INTO um_starfile (`system`, client) VALUES ('UMD','100')",
				"CREATE TABLE um_usage_umd_100 LIKE um_usage_template",
				"INSERT INTO um_usage_umd_100 (user_id, tcode_id, `user`, tcode, program, `type`, `date`) VALUES "
						+ "(7101,7301,'ALICE','VA01','SAPMV45A','DIALOG'," + D1 + "), (7101,7301,'ALICE','VA01','SAPMV45A','DIALOG',CURDATE() - INTERVAL 30 DAY),"
						+ "(7101,7302,'ALICE','ZX01','ZX01PROG','DIALOG',CURDATE() - INTERVAL 60 DAY), (7102,7304,'BOB','MM02','SAPMM06E','DIALOG'," + D1 + "),"
						+ "(7103,7304,'CARL','MM02','SAPMM06E','DIALOG'," + D1 + "), (7103,7306,'CARL','SU01','SAPMSUU0','DIALOG',CURDATE() - INTERVAL 10 DAY),"
						+ "(7106,7306,'FRED','SU01','SAPMSUU0','RFC',CURDATE() - INTERVAL 10 DAY), (7105,0,'EVE','','WDA_APP','HTTP',CURDATE() - INTERVAL 5 DAY)",
				"CREATE TABLE um_usage_fiori_umd_100 LIKE um_usage_fiori_template",
				"INSERT INTO um_usage_fiori_umd_100 VALUES ('UMD','100','ALICE','#SalesOrder-create','ref'," + D1 + ")",
				"INSERT INTO um_dash_settings_high_usage (`system`, client, default_userfilter, retention, default_threshold, default_dynpro, notifications_interval,"
						+ " notifications_send, notifications_sender, notifications_emails, notifications_language) VALUES ('UMD','100',NULL,60,50,100,1,1,'um@cns.dk','boss@cns.dk','en')",
				"INSERT INTO prd_trace_view_hits (`system`, client, `date`, `user`, tcode, tasktype, hits, dynpro) VALUES ('UMD','100'," + D1 + ",'ALICE','VA01','DIALOG',80,150),"
						+ "('UMD','100'," + D1 + ",'ANNA','VA01','DIALOG',10,20), ('UMD','100'," + D1 + ",'CARL','MM02','DIALOG',90,200),"
						+ "('UMD','100',CURDATE() - INTERVAL 100 DAY,'ALICE','VA01','DIALOG',99,999)",
				"INSERT INTO sod_auth_field (`system`, client, field) VALUES ('UMD','100','BUKRS')",
				"INSERT INTO sod_analysis_varbl (`system`, client, varbl, field_name) VALUES ('UMD','100','$BUKRS','BUKRS')");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	@Test
	void dashboardTaskFillsEveryTableFromTheData() throws Exception {
		// No system and client columns beyond the row itself are passed to the program, so the
		// task row is where UMD and 100 come from.
		Run.sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, `class`) VALUES (1, 'tester', 'UMD', '100', '{}', 'nc')");
		// The new task's id is read back as MAX(id) right after the insert.
		int taskid = DB.getOneInt("SELECT MAX(id) FROM queue_task");

		assertEquals(0, Run.program("um.dashboard.Dashboard", "taskid=" + taskid));

		String syscli = " WHERE `system` = 'UMD' AND client = '100'";
		// Each pair is a query and its single expected value. Worked example for the first one:
		// Z_SALES (7201) holds VA01 and ZX*, which give VA01 (7301) and ZX01 (7302), but not ZX02
		// (7307), the tcode marked nonexistent. Z_MM (7202) holds the range MM01-MM03, giving 7303
		// to 7305. The S_USER_GRP row and the composite add nothing. For the user counts 6/4/1/1,
		// BOB is the locked user, and DORA, with valid_to 2020-12-31, is the one out of validity.
		String[][] expected = {
				{ "SELECT GROUP_CONCAT(role_id, '-', tcode_id ORDER BY tcode_id) FROM um_role_tcode_umd_100 WHERE um_delete = 0", "7201-7301,7201-7302,7202-7303,7202-7304,7202-7305" },
				{ "SELECT GROUP_CONCAT(`user`, ':', IFNULL(last_active_date = " + D1 + ", '-') ORDER BY `user`) FROM um_dash_inactive_users_umd_100", "ALICE:1,BOB:1,CARL:1,DORA:-,EVE:0,FRED:0" },
				{ "SELECT GROUP_CONCAT(tcode_id ORDER BY tcode_id) FROM um_dash_unused_tcodes_umd_100 WHERE last_used_date = '0000-00-00'", "7303,7305" },
				{ "SELECT CONCAT(count_allocated_tcodes, '/', count_unused_tcodes) FROM um_dash_unused_tcodes_history" + syscli, "5/2" },
				{ "SELECT GROUP_CONCAT(tcodes ORDER BY `date`) FROM um_dash_executed_tcodes_umd_100", "1,1,1,1,2" },
				{ "SELECT GROUP_CONCAT(`type`, count_new, count_all, count_total ORDER BY `type`) FROM um_dash_sapall" + syscli, "A011,B101" },
				{ "SELECT CONCAT(allocated_roles, '/', used_roles) FROM um_dash_used_roles_history" + syscli, "3/2" },
				{ "SELECT CONCAT(role_assignments, '/', role_usages) FROM um_dash_role_assignment_history" + syscli, "6/3" },
				{ "SELECT CONCAT_WS('/', count_total, count_open, count_locked, count_outofvalidity) FROM um_dash_user_counts" + syscli, "6/4/1/1" },
				{ "SELECT GROUP_CONCAT(category, count_roles ORDER BY category) FROM um_dash_roles_per_license_category" + syscli, "Limited1,Professional1" },
				{ "SELECT GROUP_CONCAT(`type`, valid, `count` ORDER BY `type`) FROM um_dash_nondialog_user_count" + syscli, "B01,S11" },
				{ "SELECT CONCAT_WS('/', count_composite, count_single, count_master, count_derived) FROM um_dash_roles_by_type" + syscli, "1/2/1/1" },
				{ "SELECT GROUP_CONCAT(`user`, cat_s, '/', cat_r, '/', cat_u ORDER BY `user`) FROM um_dash_license_alloc" + syscli, "ALICE7401/7401/7401,CARL7402/7402/7402,EVE0/0/-3,FRED0/0/-2" },
				{ "SELECT GROUP_CONCAT(alloc_type, category_id, ':', `count` ORDER BY alloc_type, category_id) FROM um_dash_license_alloc_history" + syscli,
						"R7401:1,R7402:1,S7401:1,S7402:1,U-3:1,U-2:1,U-1:0,U7401:1,U7402:1" },
				{ "SELECT GROUP_CONCAT(role_id, ':', usage_users, '/', usage_tcodes, '/', last_used = " + D1 + " ORDER BY role_id) FROM um_role_journal WHERE role_id BETWEEN 7201 AND 7299",
						"7201:1/2/1,7202:2/1/1,7203:1/2/1" },
				{ "SELECT GROUP_CONCAT(program, `count` ORDER BY program) FROM um_dash_program_usage_umd_100 WHERE `month` = LAST_DAY(" + D1 + ")", "SAPMM06E2,SAPMSUU02,SAPMV45A1,WDA_APP1" },
				{ "SELECT CONCAT(program, `count`) FROM um_dash_fiori_usage_umd_100", "#SalesOrder-create1" },
				{ "SELECT v.field_id = f.id FROM sod_analysis_varbl AS v JOIN sod_auth_field AS f ON f.field = v.field_name AND f.`system` = v.`system` WHERE v.`system` = 'UMD'", "1" },
				{ "SELECT GROUP_CONCAT(user_id, ':', step, ':', roles ORDER BY user_id) FROM um_dash_star_user WHERE user_id BETWEEN 7101 AND 7199", "7101:1:Z_SALES,7102:2:Z_MM,7103:2:Z_MM,7104:1:Z_SALES" } };
		// The query itself is the failure message, so a failing pair names itself.
		for (String[] row : expected) assertEquals(row[1], DB.getOne(row[0]), row[0]);

		// No user filter in the settings: every user over the thresholds is in the mail.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		// The content is cast to String, so the message must be a single text part. The '>NAME<'
		// checks below match a user name as element content.
		String body = (String) smtp.getReceivedMessages()[0].getContent();
		// ALICE and CARL are the trace rows of yesterday above both thresholds. ANNA's row is
		// below them.
		assertTrue(body.contains(">ALICE<") && body.contains(">CARL<") && !body.contains(">ANNA<"), body);
	}

	@Test
	void licenceWorkbookAndSumsWithoutAnyUsage() throws Exception {
		// With the usage table gone, the test still expects return code 0 and the sums below.
		Run.sql("DROP TABLE um_usage_umd_100");
		File workbook = new File("target/test-reports/UM_UserLicenseComparison-UMD_100.xlsx");
		File german = new File("target/test-reports/UM_UserLicenseComparison-UMD_100_de.xlsx");
		// Old workbooks are deleted first so the reads and the isFile check see only files this
		// run wrote.
		workbook.delete();
		german.delete();

		// This program takes system and client arguments instead of a task id.
		assertEquals(0, Run.program("um.dashboard.Dashboard_L1", "system=UMD", "client=100"));

		// The licence categories are summed even though no user has usage.
		assertEquals("R7401:1,R7402:1,S7401:1,S7402:1,U-3:0,U-2:0,U-1:4,U7401:0,U7402:0", DB.getOne(
				"SELECT GROUP_CONCAT(alloc_type, category_id, ':', `count` ORDER BY alloc_type, category_id) FROM um_dash_license_alloc_history WHERE `system` = 'UMD'"));
		// Row.forEach visits only the cells that exist, so the empty SU01 and Roles columns of EVE
		// and FRED must be written as blank cells for the expected strings to match.
		List<String> rows = new ArrayList<>();
		try (Workbook book = WorkbookFactory.create(workbook)) {
			for (Row row : book.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
				rows.add(String.join("|", cells));
			}
		}
		// The same four users as in the um_dash_license_alloc expectation of the first test. BOB
		// and DORA appear in neither.
		assertEquals(List.of("User|SU01|Roles|Usage|Compliance", "ALICE|Professional|Professional|No usage|NC", "CARL|Limited|Limited|No usage|NC",
				"EVE|||No usage|NC", "FRED|||No usage|NC"), rows);
		// The other languages have their own workbooks beside the fallback language's.
		assertTrue(german.isFile());
	}

	@Test
	void rtrRollsUpRangesRowsWithoutHighAndRolesSplitByOtherRoles() {
		// Role 7201's rows come before and after more than 10000 rows of role 7202.
		Run.sql("INSERT INTO um_role_auth (role_id, auth, object, field, low, high) SELECT 7202,'A3','S_TCODE','TCD','MM01','' FROM seq_1_to_10001",
				"INSERT INTO um_role_auth (role_id, auth, object, field, low, high) VALUES (7201,'A4','S_TCODE','TCD','SU01',NULL), (7201,'A5','S_TCODE','TCD','MM02','MM*')");

		// RTR runs on its own, after seed dropped um_role_tcode_umd_100.
		assertEquals(0, Run.program("um.dashboard.RTR", "system=UMD", "client=100"));

		// Z_SALES now also gets SU01 (7306) from the NULL-high row, and MM02 and MM03 (7304, 7305)
		// from MM02 to MM*, but not MM01 (7303). The 10001 extra MM01 rows of Z_MM add nothing
		// beyond 7303 to 7305.
		assertEquals("7201-7301,7201-7302,7201-7304,7201-7305,7201-7306,7202-7303,7202-7304,7202-7305",
				DB.getOne("SELECT GROUP_CONCAT(role_id, '-', tcode_id ORDER BY role_id, tcode_id) FROM um_role_tcode_umd_100 WHERE um_delete = 0"));
	}

	@Test
	void programUsageFirstRunKeepsTheSameMonthOfTwoYearsApart() {
		// Two rows for the same user and app: one now, and one a year earlier plus five minutes,
		// so the two fall in the same calendar month of consecutive years.
		Run.sql("INSERT INTO um_usage_fiori_umd_100 VALUES ('UMD','100','CARL','#Stock-display','ref',NOW()),"
				+ " ('UMD','100','CARL','#Stock-display','ref',NOW() - INTERVAL 1 YEAR + INTERVAL 5 MINUTE)");

		// seed dropped um_dash_fiori_usage_umd_100, so this is the program's first run for the
		// pair.
		assertEquals(0, Run.program("um.dashboard.Dashboard_ProgramUsage", "system=UMD", "client=100"));

		// Ordered by month, the older row comes first. Each month keeps its own count of 1 rather
		// than merging into 2.
		assertEquals("1,1", DB.getOne("SELECT GROUP_CONCAT(`count` ORDER BY `month`) FROM um_dash_fiori_usage_umd_100 WHERE program = '#Stock-display'"));
	}

	@Test
	void highUsageMailListsTheFilteredUsersOverTheThresholds() throws Exception {
		// With the filter A*, CARL is still over the thresholds but must now be left out of the
		// mail.
		Run.sql("UPDATE um_dash_settings_high_usage SET default_userfilter = 'A*' WHERE `system` = 'UMD'");

		assertEquals(0, Run.program("um.dashboard.Dashboard_HighUsage", "system=UMD", "client=100"));

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		// The recipient is the notifications_emails value of the settings row.
		assertEquals("boss@cns.dk", mail.getAllRecipients()[0].toString());
		String body = (String) mail.getContent();
		// Yesterday is formatted by the database, because the mail's date range is matched as
		// text.
		String yesterday = DB.getOne("SELECT " + D1);
		assertTrue(body.contains("High Tcode Activity from " + yesterday + " to " + yesterday), body);
		assertTrue(body.contains(">ALICE<") && !body.contains(">CARL<") && !body.contains(">ANNA<"), body);
		// Rows older than the retention of 60 days are deleted, and the sending is recorded.
		assertEquals("3", DB.getOne("SELECT COUNT(*) FROM prd_trace_view_hits WHERE `system` = 'UMD'"));
		// COUNT skips NULLs, so 1 means the single settings row now holds a last_send_mail value.
		assertEquals("1", DB.getOne("SELECT COUNT(last_send_mail) FROM um_dash_settings_high_usage WHERE `system` = 'UMD'"));
	}

	@Test
	void transferMovesTheStagedFieldsClassesAndObjectsOfTheGuiid() {
		// Staging rows are keyed by guiid. umd2 is a second guiid the run must not touch, and
		// S_OLD is an existing object that is not staged under umd1.
		Run.sql("DELETE FROM temp_field WHERE guiid LIKE 'umd%'", "DELETE FROM temp_object WHERE guiid LIKE 'umd%'",
				"DELETE FROM temp_object_class WHERE guiid LIKE 'umd%'",
				"INSERT INTO sod_auth_object (`system`, client, object) VALUES ('UMD','100','S_OLD')",
				"INSERT INTO temp_field (guiid, field, `text`) VALUES ('umd1','ACTVT','Activity'), ('umd1','BUKRS','Company code'), ('umd2','OTHER','x')",
				"INSERT INTO temp_object_class (guiid, `class`, `text`) VALUES ('umd1','BC_A','Basis')",
				"INSERT INTO temp_object (guiid, `class`, object, `text`, field1, field2) VALUES ('umd1','BC_A','S_TCODE','Tcode','TCD',NULL), ('umd1','FI','F_BKPF_BUK','Company','BUKRS','ACTVT'),"
						+ " ('umd1',NULL,'S_NOCLASS','No class',NULL,NULL)");

		// Only guiid umd1 is transferred.
		assertEquals(0, Run.program("um.dashboard.TransferAuthObjectsAndFields", "guiid=umd1", "system=UMD", "client=100"));

		String syscli = " WHERE `system` = 'UMD' AND client = '100'";
		// Only umd1's two fields arrive. OTHER, staged under umd2, does not.
		assertEquals("ACTVT:Activity:0,BUKRS:Company code:0", DB.getOne("SELECT GROUP_CONCAT(field, ':', `text`, ':', deleted ORDER BY field) FROM sod_auth_field" + syscli));
		// FI has no staged class row, yet it is expected as a class with no text, taken from the
		// F_BKPF_BUK object.
		assertEquals("BC_A:Basis,FI:", DB.getOne("SELECT GROUP_CONCAT(`class`, ':', IFNULL(`text`, '') ORDER BY `class`) FROM sod_auth_class" + syscli));
		// Object links are resolved through ids, so each field name shown comes from the joined
		// sod_auth_field row. S_OLD, absent from the staging, is expected with deleted 1.
		// S_NOCLASS keeps empty class and field links.
		assertEquals("F_BKPF_BUK:FI:BUKRS:ACTVT:0,S_NOCLASS::::0,S_OLD::::1,S_TCODE:BC_A:::0", DB.getOne("SELECT GROUP_CONCAT(o.object, ':', IFNULL(c.`class`, ''), ':', IFNULL(f1.field, ''), ':',"
				+ " IFNULL(f2.field, ''), ':', o.deleted ORDER BY o.object) FROM sod_auth_object AS o LEFT JOIN sod_auth_class AS c ON c.id = o.class_id"
				+ " LEFT JOIN sod_auth_field AS f1 ON f1.id = o.field1_id LEFT JOIN sod_auth_field AS f2 ON f2.id = o.field2_id WHERE o.`system` = 'UMD'"));
		// Only the umd2 row remains among the umd staging rows, so the run removes umd1's rows
		// from all three staging tables.
		assertEquals("umd2", DB.getOne("SELECT GROUP_CONCAT(guiid) FROM (SELECT guiid FROM temp_field UNION ALL SELECT guiid FROM temp_object"
				+ " UNION ALL SELECT guiid FROM temp_object_class) AS t WHERE guiid LIKE 'umd%'"));
	}
}
