package cn;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * One HTML mail (UTF-8) sent over SMTP. The server comes from the ini: smtp.host, smtp.port, and
 * smtp.user / smtp.password, with authentication only when smtp.user is set.
 */
public class Email {

	/**
	 * The charset name "UTF-8", as setSubject and setText take it.
	 */
	private static final String CHARSET = StandardCharsets.UTF_8.name();
	/** Separators of address lists: ";" and ",". */
	private static final String ADDRESS_SEPARATORS = "[;,]";

	private final String from;
	private final InternetAddress[] to;
	private final InternetAddress[] cc;
	private final InternetAddress[] bcc;
	private final String subject;
	private final String body;
	private final ArrayList<String> attachments = new ArrayList<>();

	/**
	 * to may be null or empty; send then fails and logs it.
	 */
	public Email(String from, InternetAddress[] to, String subject, String htmlBody) {
		this.from = from;
		// A null list becomes empty, so send and the log lines need no null checks.
		this.to = to == null ? new InternetAddress[0] : to;
		this.cc = new InternetAddress[0];
		this.bcc = new InternetAddress[0];
		this.subject = subject;
		this.body = htmlBody;
	}

	/**
	 * to, cc and bcc are addresses separated by ";" or "," (e.g. cc "a@x.dk, b@y.dk"); cc and bcc
	 * may be "" or null. Invalid addresses are logged and left out.
	 */
	public Email(String from, String to, String cc, String bcc, String subject, String body) {
		this.from = from;
		this.to = parseAddresses(to);
		this.cc = parseAddresses(cc);
		this.bcc = parseAddresses(bcc);
		this.subject = subject;
		this.body = body;
	}

	/**
	 * Adds a file to the mail. A file that cannot be read when sending makes send fail.
	 */
	public void attachFile(String path) {
		this.attachments.add(path);
	}

	/**
	 * Delivers the mail to the SMTP server. False, after logging why, when the sender is not a
	 * valid address, there is no recipient, an attachment cannot be read or the server refuses.
	 */
	public boolean send() {
		try {
			MimeMessage message = new MimeMessage(createSession());
			// A null from throws here too; the catch below logs it and send answers false.
			message.setFrom(new InternetAddress(this.from.trim(), true));
			// Empty lists leave that recipient type unset; with no recipient at all,
			// Transport.send fails.
			if (this.to.length > 0) message.setRecipients(Message.RecipientType.TO, this.to);
			if (this.cc.length > 0) message.setRecipients(Message.RecipientType.CC, this.cc);
			if (this.bcc.length > 0) message.setRecipients(Message.RecipientType.BCC, this.bcc);
			message.setSubject(this.subject == null ? Utils.EMPTYSTRING : this.subject, CHARSET);
			message.setSentDate(new java.util.Date());

			String html = this.body == null ? Utils.EMPTYSTRING : this.body;
			// Without attachments the mail is one HTML part; with them, a multipart whose first
			// part is the HTML.
			if (this.attachments.isEmpty()) {
				message.setText(html, CHARSET, "html");
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart htmlPart = new MimeBodyPart();
				htmlPart.setText(html, CHARSET, "html");
				multipart.addBodyPart(htmlPart);
				for (String path : this.attachments) {
					MimeBodyPart filePart = new MimeBodyPart();
					filePart.attachFile(path);
					multipart.addBodyPart(filePart);
				}
				message.setContent(multipart);
			}

			Transport.send(message);
			Log.log("cn.Email sent '" + this.subject + "' from " + this.from + " to " + addressesToString(this.to)
					+ (this.cc.length > 0 ? " cc " + addressesToString(this.cc) : Utils.EMPTYSTRING)
					+ (this.bcc.length > 0 ? " bcc " + addressesToString(this.bcc) : Utils.EMPTYSTRING)
					+ (this.attachments.isEmpty() ? Utils.EMPTYSTRING : " with " + this.attachments.size() + " attachment(s)") + ".");
			return true;
		} catch (Exception e) {
			Log.log("cn.Email FAILED sending '" + this.subject + "' from " + this.from + " to " + addressesToString(this.to));
			Log.logException(e);
			return false;
		}
	}

	private static Session createSession() {
		String host = Config.get("smtp.host");
		String port = Config.get("smtp.port");
		final String user = Config.get("smtp.user");
		final String password = Config.get("smtp.password");

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);

		// Without smtp.user no authentication is used and smtp.password is ignored.
		if (Utils.isEmpty(user)) return Session.getInstance(props);

		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// A missing password is sent as "".
				return new PasswordAuthentication(user, password == null ? Utils.EMPTYSTRING : password);
			}
		});
	}

	/**
	 * True for one plain address such as "jane@example.com" (surrounding blanks ignored); false for
	 * null, "", lists, and forms with a display name.
	 */
	public static boolean isValidEmail(String email) {
		if (Utils.isEmpty(email)) return false;
		String trimmed = email.trim();
		try {
			InternetAddress address = new InternetAddress(trimmed, true);
			address.validate();
			return trimmed.equals(address.getAddress());
		} catch (AddressException e) {
			return false;
		}
	}

	/**
	 * The valid addresses of the array, trimmed and in their order; never null.
	 */
	public static String[] isValidEmails(String[] emails) {
		ArrayList<String> valid = new ArrayList<>();
		if (emails != null) {
			for (String email : emails) {
				// Stored trimmed, as isValidEmail tested it.
				if (isValidEmail(email)) valid.add(email.trim());
			}
		}
		return valid.toArray(Utils.EMPTYSTRINGARRAY);
	}

	/**
	 * Addresses separated by ";" or ",". Invalid entries are logged and left out; null when the
	 * text is empty or holds no valid address.
	 */
	public static InternetAddress[] convertEmailString(String emails) {
		InternetAddress[] addresses = parseAddresses(emails);
		if (addresses.length == 0) {
			Log.log("cn.Email convertEmailString found no valid address in '" + emails + "'.");
			return null;
		}
		return addresses;
	}

	/**
	 * Null for a null list, otherwise the valid addresses of its elements (each may itself hold
	 * several, separated by ";" or ","); empty when none is valid.
	 */
	public static InternetAddress[] convertEmailList(String[] emails) {
		if (emails == null) return null;
		ArrayList<InternetAddress> addresses = new ArrayList<>();
		for (String email : emails) {
			for (InternetAddress address : parseAddresses(email)) {
				addresses.add(address);
			}
		}
		return addresses.toArray(new InternetAddress[0]);
	}

	/**
	 * One statement for all calls, prepared on the shared connection at first use; its parameters
	 * are set and then run, so calls must not overlap.
	 */
	private static PreparedStatement ps_getFromAC = null;

	/**
	 * The sender address of AC mails: workflow_notifications_email of the newest settings_sod row
	 * of the system and client, as ac.notification.NotificationSettings reads it. Null when there
	 * is none or the query fails.
	 */
	public static String getFromAC(String system, String client) {
		// If preparing fails this stays null; setString then throws, and the catch answers null.
		if (ps_getFromAC == null) {
			ps_getFromAC = DB.prepareStatement("SELECT workflow_notifications_email FROM settings_sod WHERE `system` = ? AND client = ?"
					+ " ORDER BY updated DESC LIMIT 1");
		}
		String from = null;
		try {
			ps_getFromAC.setString(1, system);
			ps_getFromAC.setString(2, client);
			from = DB.preparedStatementGetOne(ps_getFromAC);
		} catch (Exception e) {
			Log.log("cn.Email getFromAC FAILED for " + system + " / " + client);
			Log.logException(e);
			return null;
		}
		// A blank column value counts the same as no row.
		if (Utils.isEmpty(from)) {
			Log.log("cn.Email getFromAC found no AC sender address (settings_sod.workflow_notifications_email) for " + system + " / " + client);
			return null;
		}
		return from.trim();
	}

	/**
	 * The valid addresses in a ";" or "," separated text; never null.
	 */
	private static InternetAddress[] parseAddresses(String emails) {
		ArrayList<InternetAddress> addresses = new ArrayList<>();
		if (!Utils.isEmpty(emails)) {
			for (String email : emails.split(ADDRESS_SEPARATORS)) {
				if (Utils.isEmpty(email)) continue;
				if (isValidEmail(email)) {
					try {
						addresses.add(new InternetAddress(email.trim(), true));
					} catch (AddressException e) {
						// cannot happen after isValidEmail
						Log.logException(e);
					}
				} else {
					Log.log("cn.Email left out invalid address '" + email.trim() + "'.");
				}
			}
		}
		return addresses.toArray(new InternetAddress[0]);
	}

	private static String addressesToString(InternetAddress[] addresses) {
		// "(none)" keeps the log line readable when the list is empty.
		return addresses == null || addresses.length == 0 ? "(none)" : InternetAddress.toString(addresses);
	}
}
