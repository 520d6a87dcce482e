/*
 * Runs the legacy data analysis as a separate program against the ACD test data and checks what it
 * leaves behind: the dashboard count tables, the risk-frequency workbook, the task's attributes,
 * the workflow headers and runs, the program log and the mails caught by a local SMTP server. Each
 * test first reloads the shared data with load(), adds its own violation and workflow rows through
 * SQL, then queues a type 23 task and passes its id as taskid=. User and risk ids enter the SQL
 * through userId and riskId, so the expectations do not hardcode them.
 */
package ac.dashboard.legacyanalysis;

import static ac.dashboard.AcdData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.Config;
import cn.DB;
import cn.Run;

/** Job 23: dashboard data and workflow auto-start, task type 23. */
class DataAnalysisTest {

	/**
	 * Violations of ACDUSER1 (workflow risk), ACDUSER2 (workflow and message risk); ACDUSER3 has a
	 * pending workflow whose violation is gone.
	 */
	@Test
	void countsTheViolationsStartsAndMailsWorkflowsAndAutoCancelsTheOneWithoutViolation() throws Exception {
		load();
		// Three violation rows for two users (ACDUSER1 on ACDWF, ACDUSER2 on ACDWF and ACDMSG),
		// plus a header and run for ACDUSER3 whose violation_json is an empty list; ACDUSER3 has
		// no row in sod_legacy_acd_100.
		Run.sql("INSERT INTO sod_legacy_acd_100 (user_id, risk_id, approved, causes) VALUES "
				+ "(" + userId("ACDUSER1") + ", " + riskId("ACDWF") + ", 0, " + causes("ACD_CRIT") + "), "
				+ "(" + userId("ACDUSER2") + ", " + riskId("ACDWF") + ", 0, " + causes("ACD_CRIT") + "), "
				+ "(" + userId("ACDUSER2") + ", " + riskId("ACDMSG") + ", 0, " + causes("ACD_OTHER") + ")",
				"INSERT INTO ac_workflow_header (`system`, client, risk_id, username, `status`, run) VALUES ('ACD', '100', " + riskId("ACDWF") + ", 'ACDUSER3', 1, 1)",
				"INSERT INTO ac_workflow_run_acd_100 (admin, admin_system, admin_client, workflow_id, is_legacy, violation_json, `status`, run) "
						+ "SELECT 'ACDADMIN', 'ACD', '100', id, 1, '[]', 1, 1 FROM ac_workflow_header WHERE username = 'ACDUSER3'");
		int task = task(23, "ACD", "{\"system\":\"ACD\",\"client\":\"100\"}");
		// The SMTP server is started before the program runs so its mails are caught, and it is
		// stopped in the finally block even when an assertion fails.
		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("ac.dashboard.legacyanalysis.DataAnalysis", "taskid=" + task));

			// Of the seven users two have violations, and crit_role is 3, one per violation row
			// inserted above, which gives "7 2 3 0 0 0".
			assertEquals("7 2 3 0 0 0", DB.getOne("SELECT CONCAT_WS(' ', total_users_in_system, total_user_in_violation, crit_role, sod_role2, crit_tcode, sod_func) "
					+ "FROM sod_dashboard_usercount WHERE `system` = 'ACD' AND `date` = CURDATE()"));
			// riskId yields text that is spliced into SQL, so the expected line is built by the
			// database too: ACDWF with 2 users, then ACDMSG with 1.
			assertEquals(DB.getOne("SELECT CONCAT_WS(' ', " + riskId("ACDWF") + ", 2, " + riskId("ACDMSG") + ", 1)"),
					DB.getOne("SELECT CONCAT_WS(' ', risk0, count0, risk1, count1) FROM sod_dashboard_topfiverisks WHERE `system` = 'ACD' AND `date` = CURDATE()"));
			// ACDUSER2 holds two violation rows and ACDUSER1 one, so ACDUSER2 comes first.
			assertEquals("ACDUSER2 2 ACDUSER1 1", DB.getOne("SELECT CONCAT_WS(' ', user0, count0, user1, count1) FROM sod_dashboard_toptwentyusers WHERE `system` = 'ACD' AND `date` = CURDATE()"));
			assertTrue(new File(Config.getReportPath() + "AC_RiskFrequency-ACD_100-en.xlsx").isFile());
			assertEquals("{\"detailedStatus\":\"Workflows and approvals\"}", DB.getOne("SELECT attributes FROM queue_task WHERE id = " + task));

			// Sorted by username: ACDUSER1 and ACDUSER2 each get a new header and run at status 1
			// on run 1, while ACDUSER3's existing pair moves from status 1 to 5 and keeps run 1.
			assertArrayEquals(new String[] { "ACDUSER1 1 1 1", "ACDUSER2 1 1 1", "ACDUSER3 5 5 1" },
					DB.getOneTextColumn("SELECT CONCAT_WS(' ', h.username, h.status, r.status, r.run) FROM ac_workflow_header h "
							+ "JOIN ac_workflow_run_acd_100 r ON r.workflow_id = h.id WHERE h.system = 'ACD' ORDER BY h.username"));
			// The new runs carry their ids into their mails.
			String log = Files.readString(Path.of(Run.log("ac.dashboard.legacyanalysis.DataAnalysis")));
			// Only the runs of the two violating users are checked; each id must be followed by a
			// newline in the log, so run 1 cannot match inside the line of run 12.
			for (int run : DB.getOneNumberColumn("SELECT r.id FROM ac_workflow_run_acd_100 r JOIN ac_workflow_header h ON h.id = r.workflow_id WHERE h.username IN ('ACDUSER1', 'ACDUSER2')")) {
				assertTrue(log.contains("creating email segment regarding workflow: " + run + "\n"), "run " + run);
			}

			// One mail per approver with the substitute in CC (a copy each), one per user.
			assertTrue(smtp.waitForIncomingEmail(10000, 6));
			// GreenMail keeps one message per delivered recipient, so a mail to an approver with
			// the substitute in CC appears twice with the same To header.
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Sorting makes the comparison independent of delivery order.
			String[] to = Arrays.stream(mails).map(DataAnalysisTest::to).sorted().toArray(String[]::new);
			// Two approvers with two copies each, plus one mail each for user1 and user2, make the
			// six waited for above.
			assertArrayEquals(new String[] { "approver2@acd.test", "approver2@acd.test", "approver@acd.test", "approver@acd.test", "user1@acd.test", "user2@acd.test" }, to);
			for (MimeMessage mail : mails) {
				// Approver mails, the substitute's copies included, are picked by their To header
				// and must carry the CC and the pending-action subject.
				if (to(mail).startsWith("approver")) {
					assertEquals("substitute@acd.test", mail.getHeader("Cc", ","));
					assertEquals("Access Control ACD/100 Test: New Access request pending action", mail.getSubject());
				}
			}
		} finally {
			smtp.stop();
		}
	}

	/**
	 * ACDUSER1's violation has no causes (too large), its approved header's last run none either;
	 * the user has an approved header for the same risk on ACX too.
	 */
	@Test
	void startsOneRunOnTheUsersOwnHeaderForAViolationWithoutCauses() throws Exception {
		load();
		// The violation's causes are NULL, the ACD header is at status 2 on run 1 with a run whose
		// violation_json is NULL too, and a second status 2 header exists on ACX for the same
		// risk.
		Run.sql("INSERT INTO sod_legacy_acd_100 (user_id, risk_id, approved, causes) VALUES (" + userId("ACDUSER1") + ", " + riskId("ACDWF") + ", 0, NULL)",
				"INSERT INTO ac_workflow_header (`system`, client, risk_id, username, `status`, run, latest_approval) VALUES "
						+ "('ACD', '100', " + riskId("ACDWF") + ", 'ACDUSER1', 2, 1, '2020-01-01'), ('ACX', '100', " + riskId("ACDWF") + ", 'ACDUSER1', 2, 1, '2020-01-01')",
				"INSERT INTO ac_workflow_run_acd_100 (admin, admin_system, admin_client, workflow_id, is_legacy, violation_json, `status`, run) "
						+ "SELECT 'ACDADMIN', 'ACD', '100', id, 1, NULL, 2, 1 FROM ac_workflow_header WHERE `system` = 'ACD' AND username = 'ACDUSER1'");
		int task = task(23, "ACD", "{\"system\":\"ACD\",\"client\":\"100\"}");

		assertEquals(0, Run.program("ac.dashboard.legacyanalysis.DataAnalysis", "taskid=" + task));

		// Ordered by run: the old run 1 keeps status 2 and a new run 2 starts at status 1, while
		// the ACD header goes back to status 1 with its run counter at 2; the join keeps only ACD
		// headers, so two rows mean exactly one run was started.
		assertArrayEquals(new String[] { "1 2 1 2", "1 2 2 1" },
				DB.getOneTextColumn("SELECT CONCAT_WS(' ', h.status, h.run, r.run, r.status) FROM ac_workflow_header h "
						+ "JOIN ac_workflow_run_acd_100 r ON r.workflow_id = h.id WHERE h.system = 'ACD' ORDER BY r.run"));
	}

	/**
	 * Wraps the checked exception of getHeader in an unchecked one so the call fits a stream
	 * lambda; several values of the header come back joined by commas.
	 */
	private static String to(MimeMessage mail) {
		try {
			return mail.getHeader("To", ",");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
