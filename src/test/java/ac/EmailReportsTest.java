/*
 * Tests that run ac.EmailReports for ACR/100 and check the delivered mail and the queued_reports
 * table. Each test loads AcData, queues a type 7 task and writes a placeholder file named
 * AC_RiskAnalysis_<task id>.xlsx. It then inserts queued_reports rows pointing at that task.
 * Run.smtp() provides the GreenMail server that receives the mails.
 */
package ac;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.DB;
import cn.Run;

/** Job 18: the queued favourite analyses mailed to the users who scheduled them. */
class EmailReportsTest {

	@Test
	void queuedReportIsMailedWithItsFileToItsUserAndLeavesTheQueue() throws Exception {
		AcData.load();
		int id = AcData.task(7, "ACR_ALICE", "{\"system\":\"ACR\",\"client\":\"100\",\"language\":\"en\",\"outputFormat\":\"1\"}", "{\"name\":\"Mailed risks\"}");
		// Only the attachment's name is checked, so plain text stands in for the workbook content.
		Files.writeString(Path.of(AcData.report("AC_RiskAnalysis_" + id + ".xlsx")), "report");
		Run.sql("INSERT INTO queued_reports (report_id, `user`, `system`, client) VALUES (" + id + ", 'ACR_ALICE', 'ACR', '100')");
		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("ac.EmailReports", "system=ACR", "client=100"));

			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("AC Scheduled report 'Mailed risks'", mail.getSubject());
			// The sender is the notification address that AcData.load puts into settings_sod.
			assertEquals("ac@acr.dk", mail.getFrom()[0].toString());
			assertEquals("alice@acr.dk", mail.getAllRecipients()[0].toString());
			// Body part 1 is the attachment; part 0 comes before it.
			assertEquals("AC_RiskAnalysis_" + id + ".xlsx", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
			assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM queued_reports WHERE `system` = 'ACR'"));
		} finally {
			// Stopped in finally so the server does not outlive a failed assertion.
			smtp.stop();
		}
	}

	@Test
	void reportQueuedForTwoUsersStaysQueuedWhileTheMailServerIsDownThenGoesToBoth() throws Exception {
		AcData.load();
		int id = AcData.task(7, "ACR_ALICE", "{\"system\":\"ACR\",\"client\":\"100\",\"language\":\"en\",\"outputFormat\":\"1\"}", "{\"name\":\"Shared risks\"}");
		Files.writeString(Path.of(AcData.report("AC_RiskAnalysis_" + id + ".xlsx")), "report");
		Run.sql("INSERT INTO queued_reports (report_id, `user`, `system`, client) VALUES (" + id + ", 'ACR_ALICE', 'ACR', '100'), (" + id + ", 'ACR_BOB', 'ACR', '100')");

		// No SMTP server is running yet; the program still exits 0, and both rows must stay
		// queued.
		assertEquals(0, Run.program("ac.EmailReports", "system=ACR", "client=100"));
		assertEquals(2, DB.getOneInt("SELECT COUNT(*) FROM queued_reports WHERE `system` = 'ACR'"));

		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("ac.EmailReports", "system=ACR", "client=100"));

			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			// Sorted because the order of delivery is not fixed.
			assertEquals(List.of("alice@acr.dk", "bob@acr.dk"), Arrays.stream(smtp.getReceivedMessages()).map(EmailReportsTest::to).sorted().toList());
			assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM queued_reports WHERE `system` = 'ACR'"));
		} finally {
			smtp.stop();
		}
	}

	private static String to(MimeMessage mail) {
		try {
			return mail.getAllRecipients()[0].toString();
		} catch (Exception e) {
			// Rewraps the checked exception so the method can serve as a stream mapper.
			throw new IllegalStateException(e);
		}
	}
}
