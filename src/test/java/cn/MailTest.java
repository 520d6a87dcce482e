/*
 * Checks sending through the ini's SMTP settings. Each test gets a fresh GreenMail server, started
 * before it and stopped after it, so both Email used in-process and the sendEmail program in its
 * own JVM deliver to it.
 */
package cn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

/** Mail through the SMTP server of the ini (GreenMail on loopback, port 3025). */
class MailTest {

	/**
	 * A new server is set in start for each test and must be stopped in stop so the port is free
	 * for the next one.
	 */
	private GreenMail smtp;

	@BeforeEach
	void start() {
		smtp = Run.smtp();
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	@Test
	void emailDeliversHtmlWithCcAndAttachment() throws Exception {
		Path attachment = Files.writeString(Path.of("target/test-attachment.txt"), "report");
		// The cc string holds two comma-separated addresses and bcc is empty. With one to address
		// that is three deliveries, which is the count waited for below.
		Email mail = new Email("from@cns.dk", "to@cns.dk", "cc1@cns.dk, cc2@cns.dk", "", "Subject æø", "<b>Hej</b>");
		mail.attachFile(attachment.toString());
		assertTrue(mail.send());

		assertTrue(smtp.waitForIncomingEmail(5000, 3));
		MimeMessage received = smtp.getReceivedMessages()[0];
		// The non-ASCII subject must survive encoding.
		assertEquals("Subject æø", received.getSubject());
		assertEquals(2, received.getRecipients(MimeMessage.RecipientType.CC).length);
		// An HTML body plus an attachment makes a two-part multipart: the body first, then the
		// file under its own name.
		Multipart parts = (Multipart) received.getContent();
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals("test-attachment.txt", parts.getBodyPart(1).getFileName());
	}

	@Test
	void emailAddressListsKeepOnlyValidAddresses() {
		// Both ';' and ',' separate addresses and invalid entries are dropped. A string with no
		// valid address gives null, not an empty array.
		InternetAddress[] addresses = Email.convertEmailString("a@cns.dk;b@cns.dk,not an address");
		assertEquals(2, addresses.length);
		assertNull(Email.convertEmailString("not an address"));
		assertFalse(Email.isValidEmail(null));
		assertArrayEquals(new String[] { "a@cns.dk" }, Email.isValidEmails(new String[] { "a@cns.dk", "x" }));
	}

	@Test
	void sendEmailDeliversTheQueuedMailsAndDeletesThem() throws Exception {
		// Two mails are queued: one stamped now and one stamped three weeks ago.
		Run.sql("DELETE FROM queue_email",
				"INSERT INTO queue_email (`from`, `to`, cc, bcc, subject, message, `timestamp`) VALUES ('ac@cns.dk', 'user@cns.dk', '', '', 'Queued', '<p>Queued mail</p>', NOW())",
				"INSERT INTO queue_email (`from`, `to`, cc, bcc, subject, message, `timestamp`) VALUES ('ac@cns.dk', 'old@cns.dk', '', '', 'Old', 'x', NOW() - INTERVAL 3 WEEK)");

		// Only the new mail is expected to be delivered and deleted. The three-week-old row is
		// expected to stay in the queue.
		assertEquals(0, Run.program("sendEmail"));

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("Queued", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("Old", DB.getOne("SELECT subject FROM queue_email"));
	}
}
