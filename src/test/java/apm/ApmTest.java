/*
 * Checks the APM issue-notification task (type 14) and the APM report task (type 13) end to end on
 * system ICA. setUp deletes the rows of earlier runs and then seeds one project, two issues, a run
 * of issue events and the project's test roles, users and tcode usage. Each test queues a
 * queue_task row through task(), starts the real program in its own JVM with Run.program, and then
 * reads what it produced. That output is either the mails caught by a GreenMail server or a report
 * file under Config.getReportPath(). The tests take the newest queue_task id to be the row they
 * just inserted, so no other process may add tasks while they run.
 */
package apm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.Config;
import cn.DB;
import cn.Run;

/** Jobs 28 (APM issue notifications, task type 14) and 29 (APM reports, task type 13) on system ICA. */
class ApmTest {

	/**
	 * Deleting before inserting gives every test the same rows, whatever an earlier or failed run
	 * left behind. ICAISSUE1 belongs to ICAPROJ and responsible ICARESP2, and its events 28001 to
	 * 28005 are one hour apart with event types 1, 2, 4, 5 and 3. ICAISSUE2 has no responsible and
	 * an empty project name.
	 */
	@BeforeEach
	void setUp() {
		// These tables carry a `system` column, so clearing 'ICA' removes only this test's rows.
		for (String t : List.of("cehior_auth_header", "cehior_auth_proj_header", "cehior_auth_proj_test_roller", "cehior_auth_proj_roller_tcode", "cehior_auth_proj_test_rolle_use",
				"cehior_auth_proj_test_user", "issue_event", "config_issue_notification", "queue_task"))
			Run.sql("DELETE FROM " + t + " WHERE `system` = 'ICA'");
		// These tables have no system column and are cleared by the ICAISSUE prefix of their issue
		// key.
		for (String t : List.of("cehior_auth_obj_value", "cehior_auth_su53"))
			Run.sql("DELETE FROM " + t + " WHERE unikid LIKE 'ICAISSUE%'");
		// Comment and status rows are keyed by event id, so the range 28001 to 28099 is reserved
		// for this class. The two trace_tcodes_header rows supply the first and last timestamps
		// that report 1 is expected to show.
		Run.sql("DELETE FROM cehior_auth_resp WHERE responsible LIKE 'ICARESP%'", "DELETE FROM queue_issue_notification WHERE issue_guid LIKE 'ICAISSUE%'",
				"DELETE FROM trace_tcodes_header WHERE project = 'ICAPROJ'",
				"INSERT INTO trace_tcodes_header VALUES ('ICAPROJ', 'TUSER1', 'FB60', '2026-01-05 10:00:00'), ('ICAPROJ', 'TUSER2', 'FB60', '2026-01-06 11:00:00')",
				"DELETE FROM issue_comment WHERE issue_event_id BETWEEN 28001 AND 28099", "DELETE FROM issue_status WHERE issue_event_id BETWEEN 28001 AND 28099",
				"INSERT INTO config_issue_notification VALUES ('ICA', '100', 'apm@ica.example', 'lead@ica.example,second@ica.example', 1)",
				"INSERT INTO cehior_auth_resp VALUES ('ICARESP1', 'resp1@ica.example', 'Basis team'), ('ICARESP2', 'resp2@ica.example', 'Finance team')",
				"INSERT INTO cehior_auth_proj_header VALUES ('ICAPROJ', 'ICA', '100', CURDATE() - INTERVAL 30 DAY, CURDATE() + INTERVAL 30 DAY)",
				"INSERT INTO cehior_auth_header (unikid, serial_no, `system`, client, `user`, fornavn, efternavn, dato, tid, `status`, container, responsible, tcode, description, proj_name, source) VALUES "
						+ "('ICAISSUE1', '0000000901', 'ICA', '100', 'TESTER1', 'Tina', 'Tester', DATE_FORMAT(CURDATE(), '%Y%m%d'), '101500', 'analyze', 'TC1', 'ICARESP2', 'FB60', 'Cannot post invoice', 'ICAPROJ', 'original'), "
						+ "('ICAISSUE2', '0000000902', 'ICA', '100', 'TESTER2', 'Tom', 'Tester', DATE_FORMAT(CURDATE(), '%Y%m%d'), '111500', 'new', 'TC2', NULL, 'XK01', 'Cannot create vendor', '', 'original')",
				"INSERT INTO cehior_auth_obj_value VALUES ('ICAISSUE1', 'F_BKPF_BUK', 'BUKRS', '1000'), ('ICAISSUE1', 'F_BKPF_BUK', 'ACTVT', '01'), ('ICAISSUE2', 'F_LFA1_BUK', 'BUKRS', '2000')",
				"INSERT INTO issue_event (id, issue_id, `timestamp`, `user`, `system`, client, event_type) VALUES (28001, 'ICAISSUE1', NOW() - INTERVAL 5 HOUR, 'TESTER1', 'ICA', '100', 1), "
						+ "(28002, 'ICAISSUE1', NOW() - INTERVAL 4 HOUR, 'TESTER1', 'ICA', '100', 2), (28003, 'ICAISSUE1', NOW() - INTERVAL 3 HOUR, 'LEAD', 'ICA', '100', 4), "
						+ "(28004, 'ICAISSUE1', NOW() - INTERVAL 2 HOUR, 'LEAD', 'ICA', '100', 5), (28005, 'ICAISSUE1', NOW() - INTERVAL 1 HOUR, 'LEAD', 'ICA', '100', 3), "
						+ "(28006, 'ICAISSUE2', NOW() - INTERVAL 1 HOUR, 'TESTER2', 'ICA', '100', 2)",
				"INSERT INTO issue_comment VALUES (28004, 'Please check the company code')", "INSERT INTO issue_status VALUES ('analyze', 28005)",
				"INSERT INTO cehior_auth_proj_test_roller VALUES ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER1'), ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER2'), ('ICAPROJ', 'ICA', '100', '/APPLISOL/X', 'TUSER1')",
				"INSERT INTO cehior_auth_proj_roller_tcode VALUES ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'FB60', 'X'), ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'FB03', 'X'), ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'SE16', '')",
				"INSERT INTO cehior_auth_proj_test_user VALUES ('ICAPROJ', 'ICA', '100', 'TUSER1', 'Ann', 'One', 'Init123'), ('ICAPROJ', 'ICA', '100', 'TUSER2', 'Bob', 'Two', 'Init456')",
				"INSERT INTO cehior_auth_proj_test_rolle_use VALUES ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER1', 'FB60', 'accepted', 4), ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER1', 'FB03', 'notaccepted', 2), "
						+ "('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER2', 'FB60', NULL, 1), ('ICAPROJ', 'ICA', '100', 'Z_AP_CLERK', 'TUSER2', 'FB03', NULL, 0)");
	}

	/**
	 * params is pasted between single quotes without escaping, so it must not contain an
	 * apostrophe.
	 */
	static int task(int type, String params) {
		Run.sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params) VALUES (" + type + ", 'ADMIN', 'ICA', '100', '" + params + "')");
		return DB.getOneInt("SELECT MAX(id) FROM queue_task");
	}

	/** Runs an APM report task through ReportStarter; answers its file, after checking the exit code and the task's status. */
	static File report(String params, String extension) {
		// Type 13 is the report task. Its params pick the report kind through "id" and pick CSV or
		// xlsx through "outputFormat".
		int id = task(13, params);
		assertEquals(0, Run.program("cn.fendalix.ReportStarter", "taskid=" + id));
		// Status 2 is the finished status that the report run must leave on its task row.
		assertEquals(2, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + id));
		// The file name is built from the task id, for example APM_Report_41.xlsx for task 41.
		return new File(Config.getReportPath() + "APM_Report_" + id + extension);
	}

	@Test
	void notificationsMailTheQueuedIssueEventsAndDeleteThem() throws Exception {
		// ICAISSUE3's responsible has an apostrophe, an earlier responsible event on ICAISSUE1 is not queued, ICAISSUE9 has no header row.
		Run.sql("INSERT INTO cehior_auth_resp VALUES ('ICARESP O''Neil', 'oneil@ica.example', 'Sales team')",
				"INSERT INTO cehior_auth_header (unikid, `system`, client, `user`, responsible, tcode, source) VALUES ('ICAISSUE3', 'ICA', '100', 'TESTER3', 'ICARESP O''Neil', 'VA01', 'original')",
				"INSERT INTO issue_event (id, issue_id, `timestamp`, `user`, `system`, client, event_type) VALUES (28007, 'ICAISSUE3', NOW(), 'TESTER3', 'ICA', '100', 2), "
						+ "(28008, 'ICAISSUE1', NOW() - INTERVAL 210 MINUTE, 'LEAD', 'ICA', '100', 4)",
				"INSERT INTO queue_issue_notification (issue_guid, issue_event_id) VALUES ('ICAISSUE9', 28006), ('ICAISSUE1', 28002), ('ICAISSUE1', 28003), ('ICAISSUE1', 28004), ('ICAISSUE1', 28005), ('ICAISSUE2', 28006), ('ICAISSUE3', 28007)");
		// The server must be listening before the program starts, because the program sends its
		// mails from a separate JVM. The finally block stops it even when an assertion fails.
		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(14, "{}")));

			// Six mails are expected from the seven queued rows.
			assertTrue(smtp.waitForIncomingEmail(5000, 6));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Each mail becomes "subject -> recipients". The list is then deduplicated and sorted,
			// so the comparison does not depend on delivery order.
			String[] sent = Arrays.stream(mails).map(m -> {
				try { return subject(m) + " -> " + Arrays.toString(m.getAllRecipients()); } catch (Exception e) { throw new IllegalStateException(e); }
			}).distinct().sorted().toArray(String[]::new);
			// ICAISSUE2 has no responsible, so its mail goes to both addresses in the second
			// column of its config_issue_notification row. The responsible with an apostrophe
			// still resolves to its own address.
			assertArrayEquals(new String[] { "CN APM ICA/100: Assigned issue ICAISSUE1 -> [resp2@ica.example]", "CN APM ICA/100: New issue ICAISSUE1 -> [resp2@ica.example]",
					"CN APM ICA/100: New issue ICAISSUE2 -> [lead@ica.example, second@ica.example]", "CN APM ICA/100: New issue ICAISSUE3 -> [oneil@ica.example]",
					"CN APM ICA/100: Status changed ICAISSUE1 -> [resp2@ica.example]" }, sent);
			// Six mails against five distinct lines means one subject and recipient pair arrives
			// twice.
			assertEquals(6, mails.length);
			// Casting the content to String requires these notification mails to be single-part
			// text.
			String assigned = (String) Arrays.stream(mails).filter(m -> subject(m).endsWith("Assigned issue ICAISSUE1")).findFirst().get().getContent();
			assertTrue(assigned.contains("Changed responsible to ICARESP2"), assigned);
			String status = (String) Arrays.stream(mails).filter(m -> subject(m).endsWith("Status changed ICAISSUE1")).findFirst().get().getContent();
			// The stored status 'analyze' appears capitalised, and the status mail carries the
			// comment stored for event 28004.
			assertTrue(status.contains("Changed status to Analyze") && status.contains("Please check the company code"), status);
			// All queued rows are removed after sending, including the ICAISSUE9 row that has no
			// header.
			assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM queue_issue_notification WHERE issue_guid LIKE 'ICAISSUE%'"));
		} finally {
			smtp.stop();
		}
	}

	/**
	 * Wraps the checked exception so that subject can be called inside stream lambdas.
	 */
	static String subject(Message m) {
		try { return m.getSubject(); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	@Test
	void issueDetailsWorkbookHasTheChosenOptions() throws Exception {
		// Report 2 with outputFormat 1 writes an xlsx. The "Description" and "Comments" keys
		// switch those columns on.
		File file = report("{\"id\":2,\"projects\":[\"ICAPROJ\"],\"language\":\"en\",\"outputFormat\":1,\"Description\":\"X\",\"Comments\":\"X\"}", ".xlsx");

		try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
			// The first sheet records the requester, system and client taken from the queue_task
			// row.
			assertEquals("Selections", workbook.getSheetName(0));
			StringBuilder selections = new StringBuilder();
			workbook.getSheetAt(0).forEach(row -> row.forEach(cell -> selections.append(cell).append('|')));
			assertTrue(selections.toString().contains("Username|ADMIN|System|ICA|Client|100|"), selections::toString);
			StringBuilder cells = new StringBuilder();
			workbook.getSheet("Issue details").forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
			// Object values from cehior_auth_obj_value appear as cells. The comment is prefixed
			// with the user of the event it belongs to.
			for (String value : List.of("|Description|", "|Cannot post invoice|", "|BUKRS|", "|ACTVT|", "LEAD: Please check the company code|"))
				assertTrue(cells.toString().contains(value), cells::toString);
		}
	}

	@Test
	void similarIssuesWithoutTheirOptions() throws Exception {
		// Report 3 with outputFormat 0 writes a CSV, and these params set no column options.
		List<String> lines = Files.readAllLines(report("{\"id\":3,\"projects\":[\"ICAPROJ\"],\"language\":\"en\",\"outputFormat\":0}", ".csv").toPath());

		// The CSV uses semicolons, and without the option no Comments column is written.
		assertTrue(lines.get(0).startsWith("Project;Tcode/Service;Object;") && !lines.get(0).contains("Comments"), lines.get(0));
		// Exactly three non-empty lines are expected.
		assertEquals(3, lines.stream().filter(l -> !l.isEmpty()).count());
	}

	@Test
	void projectStatusTestUserTestOverviewAndNonProjectIssues() throws Exception {
		// Maps each report id to one row its CSV must contain. Report 7 starts with an empty
		// project because ICAISSUE2 has proj_name ''. Report 4 shows TUSER2's FB60 line, with a
		// NULL status and count 1, as Started.
		Map<Integer, String> rows = Map.of(1, "ICAPROJ;Z_AP_CLERK;2026-01-05 10:00:00;2026-01-06 11:00:00;4;1;1;1;1;50;ICA;100;",
				4, "ICAPROJ;TUSER2;Bob;Two;Z_AP_CLERK;FB60;Started;1;ICA;100;",
				5, "ICAPROJ;TUSER1;Ann;One;Init123;Z_AP_CLERK;2;0;0;1;1;100;ICA;100;",
				7, ";XK01;F_LFA1_BUK;BUKRS;2000;New;0000000902;TC2;TESTER2;Tom;Tester;");
		// Every entry queues and runs its own task and checks only its own file, so the
		// unspecified order of Map.of does not matter.
		for (Map.Entry<Integer, String> kind : rows.entrySet()) {
			String csv = Files.readString(report("{\"id\":" + kind.getKey() + ",\"projects\":[\"ICAPROJ\"],\"language\":\"en\",\"outputFormat\":0}", ".csv").toPath());
			assertTrue(csv.contains(kind.getValue()), csv);
		}
	}
}
