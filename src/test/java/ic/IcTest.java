/*
 * Checks Internal Controls scheduling (task types 60 and 18) and the status mail (type 61) on
 * system ICA. setUp starts GreenMail, deletes child rows before their parents, and seeds a group,
 * a location, four approver entries and the ICA settings. Each test inserts its controls and
 * checks, runs cn.rallalin.Task in its own JVM for a new queue_task row, then checks the ic_check
 * rows, the stored report files and the mails received. Control ids 26001 to 26099 and the 'ICA'
 * system are reserved for this class.
 */
package ic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.DB;
import cn.Run;

/** Jobs 26 (IC scheduling, task types 60 and 18) and 27 (IC status notification, task type 61) on system ICA. */
class IcTest {

	/**
	 * A new server is started in setUp and stopped in stop for each test.
	 */
	private GreenMail smtp;

	/**
	 * The settings JSON turns on the created mails for executer, approver and mitigator, plus the
	 * executed mail to the approver. MITI and NOMAIL have no email in ic_approvers. MITI still has
	 * an address in um_user, while NOMAIL has none anywhere.
	 */
	@BeforeEach
	void setUp() {
		smtp = Run.smtp();
		// Response files are keyed only by response, so they are removed through the response and
		// check before those rows are deleted.
		Run.sql("DELETE FROM ic_response_file WHERE response_id IN (SELECT r.id FROM ic_response r JOIN ic_check c ON c.id = r.check_id WHERE c.`system` = 'ICA')");
		for (String t : List.of("ic_check_executers", "ic_check_approvers", "ic_check_mitigator", "ic_response"))
			Run.sql("DELETE FROM " + t + " WHERE check_id IN (SELECT id FROM ic_check WHERE `system` = 'ICA')");
		for (String t : List.of("ic_control_executer", "ic_control_approver", "ic_control_mitigator", "ic_control_area", "ic_area_extrainformation"))
			Run.sql("DELETE FROM " + t + " WHERE control_id BETWEEN 26001 AND 26099");
		for (String t : List.of("ic_check", "ic_group", "ic_area", "ic_approvers", "ic_overdue_check", "settings_ic", "um_user", "um_role", "um_user_role", "sod_rule", "um_tcode", "queue_task"))
			Run.sql("DELETE FROM " + t + " WHERE `system` = 'ICA'");
		Run.sql("DELETE FROM ic_control WHERE id BETWEEN 26001 AND 26099", "DELETE FROM ic_system_location WHERE id = 26001",
				"DELETE FROM sod_role WHERE rule_id = 26001", "DELETE FROM sod_crit_role WHERE rule_id = 26002", "DELETE FROM sod_crit_tcode WHERE rule_id = 26003",
				"INSERT INTO um_user (id, `system`, client, `user`, first_name, last_name, mail, valid_to) VALUES (26001, 'ICA', '100', 'MITI', 'Mia', 'Mitigator', 'miti@ica.example', '9999-12-31')",
				"INSERT INTO ic_group (id, `system`, client, name) VALUES (26001, 'ICA', '100', 'Finance')",
				"INSERT INTO ic_system_location (id, `text`) VALUES (26001, 'ERP')",
				"INSERT INTO ic_approvers (id, `system`, client, `user`, approver, email) VALUES (26001, 'ICA', '100', 'EXEC', 'Eve Executer', 'exec@ica.example'), "
						+ "(26002, 'ICA', '100', 'APPR', 'Al Approver', 'appr@ica.example'), (26003, 'ICA', '100', 'MITI', 'Mia Mitigator', NULL), (26004, 'ICA', '100', 'NOMAIL', 'No Mail', NULL)",
				"INSERT INTO settings_ic VALUES ('ICA', '100', '{\"notification_sender_mail\":\"ic@ica.example\",\"notification_language\":\"en\",\"notification_overdue_frequency\":2,"
						+ "\"mail_created_executer\":\"on\",\"mail_created_approver\":\"on\",\"mail_created_mitigator\":\"on\",\"mail_executed_approver\":\"on\"}')");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	/**
	 * Same as ApmTest.task: params are not escaped, and the newest id is taken as this row.
	 */
	static int task(int type, String params) {
		Run.sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params) VALUES (" + type + ", 'ADMIN', 'ICA', '100', '" + params + "')");
		return DB.getOneInt("SELECT MAX(id) FROM queue_task");
	}

	/**
	 * Every control starts ten days ago with 3 days and send_mail 1. active is 1 - derived, so
	 * control(26002, …, 3, 1, "NULL, 0") gives active 0 and derived 1. extra fills ac_risk and
	 * ac_auto_report.
	 */
	static String control(int id, String name, int frequency, int derived, String extra) {
		return "INSERT INTO ic_control (id, `group`, system_location_id, name, days, frequency, start_date, send_mail, active, derived, ac_risk, ac_auto_report) VALUES ("
				+ id + ", 26001, 26001, '" + name + "', 3, " + frequency + ", CURDATE() - INTERVAL 10 DAY, 1, " + (1 - derived) + ", " + derived + ", " + extra + ")";
	}

	/**
	 * Answers the first TO address of each mail whose subject ends with the text, sorted so
	 * duplicates line up.
	 */
	static String[] recipients(GreenMail smtp, String subject) throws Exception {
		return Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
			try { return m.getSubject().endsWith(subject); } catch (Exception e) { throw new IllegalStateException(e); }
		}).map(m -> {
			try { return m.getRecipients(Message.RecipientType.TO)[0].toString(); } catch (Exception e) { throw new IllegalStateException(e); }
		}).sorted().toArray(String[]::new);
	}

	@Test
	void schedulingCreatesTheDueChecksMailsThemAndSendsTheOverdueMails() throws Exception {
		// 26001 is a plain control every 2 with an executer, approver and mitigator. 26002 is
		// derived over two areas, flagged 1 and 0. 26003 already has a check today with status 5.
		// 26091 is an open check that fell due two days ago.
		Run.sql(control(26001, "Vendor bank data", 2, 0, "NULL, 0"),
				"INSERT INTO ic_control_executer VALUES (26001, 26001, NULL)", "INSERT INTO ic_control_approver VALUES (26001, 26002, NULL)",
				"INSERT INTO ic_control_mitigator VALUES (26001, 26003, NULL)",
				control(26002, "Access per area", 3, 1, "NULL, 0"),
				"INSERT INTO ic_area (id, `system`, client, name) VALUES (26001, 'ICA', '100', 'North'), (26002, 'ICA', '100', 'South')",
				"INSERT INTO ic_control_area VALUES (26002, 26001, 1), (26002, 26002, 0)",
				"INSERT INTO ic_area_extrainformation VALUES (26002, 26001, 26001, 'Plant 1000')",
				"INSERT INTO ic_control_executer VALUES (26002, 26001, 26001)", "INSERT INTO ic_control_approver VALUES (26002, 26002, 26001), (26002, 26004, 26001)",
				control(26003, "Daily, done today", 1, 0, "NULL, 0"),
				"INSERT INTO ic_check (control_id, `system`, client, name, due_date, status, send_mail, mailed) VALUES (26003, 'ICA', '100', 'Daily', CURDATE(), 5, 1, 1)",
				"INSERT INTO ic_check (id, control_id, `system`, client, name, due_date, status, send_mail, mailed, created) VALUES (26091, 26001, 'ICA', '100', 'Old', CURDATE() - INTERVAL 2 DAY, 0, 1, 1, NOW() - INTERVAL 20 DAY)",
				"INSERT INTO ic_check_executers VALUES (26091, 26001)", "INSERT INTO ic_check_approvers VALUES (26091, 26002)");

		assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(60, "{}")));

		// The existing check for today stops a second daily check being created.
		assertEquals(1, DB.getOneInt("SELECT COUNT(*) FROM ic_check WHERE control_id = 26003"));
		// 26091 is excluded so that the new check created for 26001 is the one selected.
		int plain = DB.getOneInt("SELECT id FROM ic_check WHERE control_id = 26001 AND id <> 26091");
		// The control's executer, approver and mitigator are copied onto the check, and mailed is
		// set once the creation mails are sent.
		assertEquals("26001|26002|26003|1", DB.getOne("SELECT CONCAT_WS('|', (SELECT GROUP_CONCAT(approver_id) FROM ic_check_executers WHERE check_id = c.id), "
				+ "(SELECT GROUP_CONCAT(approver_id) FROM ic_check_approvers WHERE check_id = c.id), (SELECT GROUP_CONCAT(approver_id) FROM ic_check_mitigator WHERE check_id = c.id), mailed) FROM ic_check c WHERE id = " + plain));
		// Only area North, flagged 1, gets a check. Its area name, extra information and location
		// text are copied onto it, along with both approvers, NOMAIL included.
		assertEquals("North|Plant 1000|ERP|1|26002,26004", DB.getOne("SELECT CONCAT_WS('|', area_name, area_extra_information, system_location_text, mailed, "
				+ "(SELECT GROUP_CONCAT(approver_id ORDER BY approver_id) FROM ic_check_approvers WHERE check_id = c.id)) FROM ic_check c WHERE control_id = 26002"));

		// Seven mails are expected. Five are creation mails: three for the plain check and two for
		// the derived one, since NOMAIL has no address. The other two are overdue mails.
		assertTrue(smtp.waitForIncomingEmail(5000, 7));
		assertArrayEquals(new String[] { "appr@ica.example", "appr@ica.example", "exec@ica.example", "exec@ica.example", "miti@ica.example" },
				recipients(smtp, "Status changed to: New"));
		assertArrayEquals(new String[] { "appr@ica.example" }, recipients(smtp, "Overdue controls to approve"));
		assertArrayEquals(new String[] { "exec@ica.example" }, recipients(smtp, "Overdue controls to execute"));
		// Sending the overdue mails records one ic_overdue_check row for the day.
		assertEquals(1, DB.getOneInt("SELECT COUNT(*) FROM ic_overdue_check WHERE `system` = 'ICA' AND DATE(`timestamp`) = CURDATE()"));
	}

	@Test
	void autoReportOfASingleControlIsStoredOnItsCheck() throws Exception {
		// CRITUSER holds both roles that rule ICA_SR1 lists as a pair, and control 26004 points at
		// that rule with auto report on.
		Run.sql("INSERT INTO um_user (id, `system`, client, `user`, first_name, last_name, `type`, valid_to) VALUES (26002, 'ICA', '100', 'CRITUSER', 'Cris', 'Tical', 'A', '9999-12-31')",
				"INSERT INTO um_role (id, `system`, client, `role`, `type`) VALUES (26101, 'ICA', '100', 'Z_PAY', 'S'), (26102, 'ICA', '100', 'Z_VENDOR', 'S')",
				"INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (26002, 26101, 'ICA', '100'), (26002, 26102, 'ICA', '100')",
				"INSERT INTO sod_rule (id, `system`, client, rule_type, signature, name, warning_id) VALUES (26001, 'ICA', '100', 'sod_role2', 'ICA_SR1', 'Pay and maintain vendors', 0)",
				"INSERT INTO sod_role VALUES (26001, 26101, 1), (26001, 26102, 2)",
				control(26004, "Critical role holders", 3, 0, "26001, 1"),
				"INSERT INTO ic_control_executer VALUES (26004, 26001, NULL)", "INSERT INTO ic_control_approver VALUES (26004, 26002, NULL)");

		// Type 18 runs the auto report of the single control named in params.
		assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(18, "{\"control_id\":26004}")));

		// The check carries the control's risk and auto-report flag and is marked mailed.
		assertEquals("26001|1|1", DB.getOne("SELECT CONCAT_WS('|', ac_risk, ac_auto_report, mailed) FROM ic_check WHERE control_id = 26004"));
		// The response is expected to be filed under user "ComplianceN" with the comment "AC
		// Report".
		assertEquals("ComplianceN AC Report", DB.getOne("SELECT CONCAT(r.`user`, ' ', r.comment) FROM ic_response r JOIN ic_check c ON c.id = r.check_id WHERE c.control_id = 26004"));
		// The report workbook is stored Base64-encoded in the response file row.
		String file = DB.getOne("SELECT f.file FROM ic_response_file f JOIN ic_response r ON r.id = f.response_id JOIN ic_check c ON c.id = r.check_id WHERE c.control_id = 26004");
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(file)))) {
			StringBuilder cells = new StringBuilder();
			workbook.getSheet("Data").forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
			for (String value : List.of("|ICA_SR1|", "|CRITUSER|", "|Z_PAY|", "|Z_VENDOR|")) assertTrue(cells.toString().contains(value), cells::toString);
			StringBuilder selections = new StringBuilder();
			workbook.getSheet("Selections").forEach(row -> row.forEach(cell -> selections.append(cell).append('|')));
			assertTrue(selections.toString().contains("ICA_SR1"), selections::toString);
		}
		// No open overdue check exists here, so no overdue row is written.
		assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM ic_overdue_check WHERE `system` = 'ICA'"));
	}

	@Test
	void autoReportsOfTwoControlsShowOnlyTheViolationsOfTheirOwnRisk() throws Exception {
		// CRITUSER, alone in the system, is the last user of the first analysis and the first of the second.
		Run.sql("DELETE FROM um_user WHERE id = 26001",
				"INSERT INTO um_user (id, `system`, client, `user`, first_name, last_name, `type`, valid_to) VALUES (26002, 'ICA', '100', 'CRITUSER', 'Cris', 'Tical', 'A', '9999-12-31')",
				"INSERT INTO um_role (id, `system`, client, `role`, `type`) VALUES (26101, 'ICA', '100', 'Z_PAY', 'S')",
				"INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (26002, 26101, 'ICA', '100')",
				"INSERT INTO sod_rule (id, `system`, client, rule_type, signature, name, warning_id) VALUES (26002, 'ICA', '100', 'crit_role', 'ICA_CR1', 'Pay', 0), "
						+ "(26003, 'ICA', '100', 'crit_tcode', 'ICA_CT1', 'Maintain users', 0)",
				"INSERT INTO sod_crit_role (rule_id, role_id) VALUES (26002, 26101)",
				"INSERT INTO um_tcode (`system`, client, tcode) VALUES ('ICA', '100', 'SU01')",
				"INSERT INTO sod_crit_tcode (rule_id, tcode_id) SELECT 26003, id FROM um_tcode WHERE `system` = 'ICA'",
				control(26004, "Critical role holders", 3, 0, "26002, 1"), control(26005, "Critical tcode holders", 3, 0, "26003, 1"));

		// The system has no auth objects, so the critical tcode risk finds no holders.
		assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(60, "{}")));

		// Each control's stored report is read separately. Only the critical-role control, 26004,
		// may list CRITUSER.
		for (int control : new int[] { 26004, 26005 }) {
			String file = DB.getOne("SELECT f.file FROM ic_response_file f JOIN ic_response r ON r.id = f.response_id JOIN ic_check c ON c.id = r.check_id WHERE c.control_id = " + control);
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(file)))) {
				StringBuilder cells = new StringBuilder();
				workbook.getSheet("Data").forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
				assertEquals(control == 26004, cells.toString().contains("|CRITUSER|"), cells::toString);
			}
		}
	}

	@Test
	void overdueMailsThatReachNobodyDoNotCountAsSent() {
		// NOMAIL is the only executer and approver, and it has no address anywhere.
		Run.sql("INSERT INTO ic_check (id, control_id, `system`, client, name, due_date, status, send_mail) VALUES (26091, 26001, 'ICA', '100', 'Old', CURDATE() - INTERVAL 2 DAY, 0, 1)",
				"INSERT INTO ic_check_executers VALUES (26091, 26004)", "INSERT INTO ic_check_approvers VALUES (26091, 26004)");

		assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(60, "{}")));

		// With no mail reaching anyone, no ic_overdue_check row may be written.
		assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM ic_overdue_check WHERE `system` = 'ICA'"));
	}

	@Test
	void statusNotificationMailsTheRolesTheSettingsName() throws Exception {
		// Check 26091 has status 1 and has an executer, an approver and a mitigator.
		Run.sql("INSERT INTO ic_check (id, control_id, `system`, client, name, due_date, status, send_mail) VALUES (26091, 26001, 'ICA', '100', 'Vendor bank data', CURDATE(), 1, 1)",
				"INSERT INTO ic_check_executers VALUES (26091, 26001)", "INSERT INTO ic_check_approvers VALUES (26091, 26002)", "INSERT INTO ic_check_mitigator VALUES (26091, 26003)");

		assertEquals(0, Run.program("cn.rallalin.Task", "taskid=" + task(61, "{\"check_id\":26091}")));

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Only one mail is expected, to the approver, matching the executed-approver setting. The
		// subject names status 1 as Submitted.
		assertEquals(1, mails.length);
		assertEquals("CN Internal Controls ICA/100: Status changed to: Submitted", mails[0].getSubject());
		assertEquals("appr@ica.example", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
	}
}
