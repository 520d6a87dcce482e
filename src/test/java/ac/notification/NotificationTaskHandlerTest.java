/*
 * Runs the notification program for a type 11 task whose JSON names one workflow header and run,
 * and checks the mails it sends through a local SMTP server. The test sets up a status 2 header
 * and run for ACDUSER2 on ACDWF with one approval by ACDAPPR, reads back the generated ids and
 * embeds them in the task's parameters. Every mail, whoever receives it, must hold the approval
 * comment exactly once as one table row.
 */
package ac.notification;

import static ac.dashboard.AcdData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.DB;
import cn.Run;

/** Job 24: workflow notifications, task type 11. */
class NotificationTaskHandlerTest {

	/** An approved workflow of ACDUSER2 on the risk with two approvers, approved by ACDAPPR. */
	@Test
	void mailsApproversWithSubstitutesUserAndAdminWithOneRowPerApproval() throws Exception {
		load();
		Run.sql("INSERT INTO ac_workflow_header (`system`, client, risk_id, username, `status`, run) VALUES ('ACD', '100', " + riskId("ACDWF") + ", 'ACDUSER2', 2, 1)",
				"INSERT INTO ac_workflow_run_acd_100 (admin, admin_system, admin_client, workflow_id, is_legacy, message, violation_json, `status`, run) "
						+ "SELECT 'ACDADMIN', 'ACD', '100', id, 1, 'Please approve', " + causes("ACD_CRIT") + ", 2, 1 FROM ac_workflow_header WHERE username = 'ACDUSER2'",
				"INSERT INTO ac_workflow_approvals_acd_100 (run_id, username, comment, `status`) SELECT id, 'ACDAPPR', 'Fine by Ada', 2 FROM ac_workflow_run_acd_100");
		int workflow = DB.getOneInt("SELECT id FROM ac_workflow_header WHERE username = 'ACDUSER2'");
		// The ids are generated on insert and read back; there is a single run row, so its query
		// needs no WHERE clause.
		int run = DB.getOneInt("SELECT id FROM ac_workflow_run_acd_100");
		int task = task(11, "ACD", "{\"workflows\":[{\"workflow_id\":" + workflow + ",\"id\":" + run + ",\"system\":\"ACD\",\"client\":\"100\"}]}");
		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("ac.notification.NotificationTaskHandler", "taskid=" + task));

			// Each approver mail has the substitute in CC, which gets a copy.
			assertTrue(smtp.waitForIncomingEmail(10000, 6));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Six messages: the admin, ACDUSER2, and two approvers each counted twice because the
			// substitute in CC receives a copy with the same To header.
			assertArrayEquals(new String[] { "admin@acd.test", "approver2@acd.test", "approver2@acd.test", "approver@acd.test", "approver@acd.test", "user2@acd.test" },
					Arrays.stream(mails).map(mail -> header(mail, "To")).sorted().toArray(String[]::new));
			for (MimeMessage mail : mails) {
				// The cast to String holds only for a single-part text body.
				String body = (String) mail.getContent();
				if (header(mail, "To").startsWith("approver")) {
					assertEquals("substitute@acd.test", header(mail, "Cc"));
					assertEquals("Access Control ACD/100 Test: Access request approved", mail.getSubject());
				}
				// split with limit -1 keeps trailing empty parts, so parts minus one counts
				// occurrences even at the end of the body: "a Fine by Ada" splits into two parts,
				// one occurrence.
				assertEquals(1, body.split("Fine by Ada", -1).length - 1, body);
				// The approval must be a table row following another row, with ACDAPPR in a
				// bordered cell.
				assertTrue(body.contains("</tr><tr><td style='border: 1px solid lightgrey; padding: 2px 5px; '>ACDAPPR</td>"), body);
			}
		} finally {
			smtp.stop();
		}
	}

	/**
	 * Wraps the checked exception of getHeader so it can be called inside a stream lambda; several
	 * values come back joined by commas.
	 */
	private static String header(MimeMessage mail, String name) {
		try {
			return mail.getHeader(name, ",");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
