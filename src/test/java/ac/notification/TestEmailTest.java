/*
 * Runs the test email program for type 42 tasks, with system and client given as arguments. For
 * ACD it checks the single mail's recipient taken from the task JSON, its sender, subject, and a
 * body that starts with the design's HTML and contains a sample user; for ACX, which has no email
 * settings, only exit code 0 is required.
 */
package ac.notification;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import ac.dashboard.AcdData;
import cn.Run;

/** Job 25: the test email of the email design, task type 42. */
class TestEmailTest {

	@Test
	void sendsTheDesignPreviewFromTheWorkflowSenderToTheGivenAddress() throws Exception {
		AcdData.load();
		int task = AcdData.task(42, "ACD", "{\"email\":\"tester@acd.test\"}");
		GreenMail smtp = Run.smtp();
		try {
			assertEquals(0, Run.program("ac.notification.TestEmail", "taskid=" + task, "system=ACD", "client=100"));

			// Waits up to ten seconds for one message before reading index 0.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("tester@acd.test", mail.getHeader("To", ","));
			assertEquals("ac@acd.test", mail.getHeader("From", ","));
			assertEquals("Access Control ACD/100 Test: New Access request pending action", mail.getSubject());
			String body = (String) mail.getContent();
			assertTrue(body.startsWith("<div style=\"width: auto height: auto;\">Hello from ACD</div>") && body.contains("JOHNSMITH"), body);
		} finally {
			smtp.stop();
		}
	}

	@Test
	void endsWithoutMailForASystemWithoutEmailSettings() {
		AcdData.load();
		int task = AcdData.task(42, "ACX", "{\"email\":\"tester@acx.test\"}");

		// No SMTP server runs in this test, so only the exit code is asserted.
		assertEquals(0, Run.program("ac.notification.TestEmail", "taskid=" + task, "system=ACX", "client=100"));
	}
}
