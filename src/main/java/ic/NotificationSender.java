package ic;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends status-change and overdue-check emails for one system/client pair, using that pair's
 * cached Settings and a Translator in the configured language.
 */
class NotificationSender {

	int id;
	String system;
	String client;
	Settings settings;
	Translator translator;

	NotificationSender(String system, String client) {
		this.system = system;
		this.client = client;
		// Settings are cached per system/client, so every sender for the same pair shares one
		// instance and sees the same values.
		this.settings = Settings.getSettings(system, client);
		this.translator = Translator.getInstance(this.settings.getLanguage().isoString);
	}

	/**
	 * Send the emails in the emailhashmap to its recipients
	 * @param  emailHashMap HashMap with key==recipient id and value==email content
	 * @param  statusText   status text of update, for subject line
	 * @return              boolean returns true if ANY email was send successfully, and false if ALL emails failed or any content is empty
	 */
	public boolean sender(HashMap<Integer, String> emailHashMap, String statusText) {
		boolean success_status = false;

		// Iteration order of a HashMap is unspecified, so which recipients are mailed before an
		// empty body aborts the loop is not fixed.
		for (Map.Entry<Integer, String> entry : emailHashMap.entrySet()) {
			// An empty body anywhere stops the whole batch and returns false, even if earlier
			// entries in the loop were already sent.
			if (Utils.isEmpty(entry.getValue())) {
				Log.log("ic.NotificationsSender no valid Email content to send, will return false");
				return false;
			}
		
			Approver recipient = Approver.getById(entry.getKey());
			// A recipient without an address is skipped and logged; it does not change the result,
			// so one good send still yields true.
			if (!Utils.isEmpty(recipient.getEmail())) {

				// The recipient string goes through convertEmailString here, while the overdue
				// mails below pass the raw address after an isValidEmail check.
				Email email = new Email(settings.getSender_mail(), 
										Email.convertEmailString(recipient.getEmail()), 
										"CN " + translator.getText("Internal Controls {1}/{2}", new String[]{system, client}) + ": " + translator.getText("Status changed to:") + " " + statusText, 
										entry.getValue());

				if (email.send()) {
					Log.log("ic.NotificationSender send email successfully to "+ recipient.toString());
					// Stays true once set; later failures do not reset it.
					success_status = true;
				}
			} else {
				Log.log("ic.NotificationSender no valid email on recipient " + recipient.toString());
			}
		}
		// False when the map is empty, when no recipient has an address, or when every send fails.
		return success_status;
	}

	/**
	 * Called from Scheduler. Checks if last run of scheduling was outside Settings frequency, otherwise does nothing.
	 * Will send emails to approver of their overdue approvals, and send executer of their overdue checks.
	 */
	void sendOverdueChecks() {

		Log.log("ic.NotificationSender check if frequency is overdue " + system + " / " + client);
		Date last_overdue = this.getLastSentOverdueCheck();
		// With no earlier record the last date falls back to 0001-01-01, so the first run for a
		// pair is treated as overdue.
		if (this.settings.getFrequency().isOverdue(last_overdue)) {
			//ok go send emails
			Log.log("ic.NotificationSender check approver or executer have any due checks " + system + " / " + client);
			boolean success = dueToApprover();
			// Non-short-circuit OR so executers are still mailed when the approver pass already
			// returned true.
			success |= dueToExecuter();
			// The timestamp only advances when at least one pass reported success, so a run where
			// every mail failed is retried on the next schedule.
			if (success) {
				Log.log("ic.NotificationSender overdue have " + system + " / " + client);
				this.setLastSentOverdueCheck();
			}
		} else {
			// last_overdue is never null here because getLastSentOverdueCheck replaces null with a
			// fixed date.
			Log.log("ic.NotificationSender Already sent on " + last_overdue.toString() + ", Frequency " + settings.getFrequency().toString() + " is not overdue - yet.");
		}
		Log.log("DONE (sending emails of check overdues).");
	}

	/**
	 * Get date of last bulk of sent emails of overdue checks
	 * @return Date Will return 0001-01-01 on failure or errors
	 */
	private Date getLastSentOverdueCheck() {
		Date last_overdue = null;
		PreparedStatement ps = DB.prepareStatement("SELECT MAX(ic_overdue_check.timestamp) AS timestamp "
												+ "FROM ic_overdue_check "
												+ "WHERE ic_overdue_check.system = ? AND ic_overdue_check.client = ? ;");
		try {
			ps.setString(1, this.system);
			ps.setString(2, this.client);
			// MAX over no rows yields SQL NULL, which is handled the same way as a query failure
			// below.
			last_overdue = DB.preparedStatementGetDate(ps);
		} catch (Exception e) {
			Log.log("ic.NotificationSender FAILED to getLastSentOverdueCheck.");
			Log.logException(e);
		}
		// Both a missing row and an exception end up as 0001-01-01, which callers read as "never
		// sent".
		last_overdue = last_overdue == null ? Date.valueOf("0001-01-01") : last_overdue;
		return last_overdue;
	}

	/**
	 * Set date of last bulk of sent emails of overdue checks
	 */
	private void setLastSentOverdueCheck() {
		// Relies on a unique key over system and client so each pair keeps a single row whose
		// timestamp is moved to now().
		PreparedStatement ps = DB.prepareStatement("INSERT INTO ic_overdue_check (`system`, `client`,`timestamp`) VALUES (?, ?, now()) ON DUPLICATE KEY UPDATE timestamp = now();");
		try {
			ps.setString(1, this.system);
			ps.setString(2, this.client);
			ps.executeUpdate();
		} catch (Exception e) {
			Log.log("ic.NotificationSender setOverdue");
			Log.logException(e);
		}
	}


	/**
	 * Lists all due checks where approver is set per approver and emails an overview to the approver.
	 */
	private boolean dueToApprover() {
		Log.log("ic.NotificationSender check if approver has any overdue to send.");

		ArrayList<Approver> approvers = Approver.getOverdueApprovers(this.system, this.client);
		boolean sendStatus = false;
		//loop through approvers and send the emails
		for (Approver approver : approvers) {
			ArrayList<Check> checks = approver.getOverdueApprovals();
			// A send is attempted only when there is at least one overdue approval and a non-empty
			// address.
			if (checks.size() > 0 && !Utils.isEmpty(approver.getEmail())){
				//print out check info and call email function
				if (sendDueToApprover(approver, checks)) {										//send single email to approver
					Log.log("ic.NotificationSender Sent Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
					sendStatus = true;
				} else {
					Log.log(" ic.NotificationSender Failed to send Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
				}
			} else {
				// Reached when the list is empty or the address is empty; only an empty list with
				// an address present counts as success.
				if (Utils.isEmpty(approver.getEmail())) {
					Log.log("ic.NotificationSender No valid email on approver " + approver.approver);
				} else {
					Log.log("ic.NotificationSender No checks for approver " + approver.approver);
					sendStatus = true;
				}
			}
		}
		Log.log("ic.NotificationSender DONE sending weekly emails to approver for overdue checks this week. Overall status was " + sendStatus);
		return sendStatus;
	}

	/**
	 * Sends email to approver with list of their checks due/overdue to be approved
	 * @param  Approver approver checks belong to 
	 * @param  ArrayList<Check> checks    List of checks that approver should be made aware of
	 * @return boolean will also return false if there's no valid email address
	 */
	private boolean sendDueToApprover(Approver approver, ArrayList<Check> checks) {
		Log.log("ic.NotificationSender Start sending " + checks.size() + " checks to approver " + approver.approver +" overdue this week.");
		
		// Addresses that fail isValidEmail return false without sending, so the caller logs a
		// failure for this approver.
		if (Email.isValidEmail(approver.getEmail())) {
			Email email = new Email(this.settings.getSender_mail(),
									approver.getEmail(), 
									"",
									"",
									"CN " + translator.getText("Internal Controls {1}/{2}", new String[]{system, client}) + ": " + translator.getText("Overdue controls to approve"),
									NotificationContent.approverContent(checks, translator, true));
			

			return email.send();
		} else {
			Log.log("ic.NotificationSender  address not valid, please update the email in question: " + approver.getEmail());
		}
		return false;	
	}

	/**
	 * Lists all due checks where executer is set and emails an overview the executers.
	 */
	private boolean dueToExecuter() {
		Log.log("ic.NotificationSender check if executer has any overdue to send.");

		ArrayList<Approver> executers = Approver.getOverdueExecuters(this.system, this.client);
		// Boxed Boolean; the |= and if checks unbox it, and it is never null because it starts as
		// false.
		Boolean sendStatus = false;
		//loop through executers and send the emails
		for (Approver executer : executers) {
			ArrayList<Check> checks = executer.getOverdueChecks();
			// Same rules as the approver pass: both a non-empty check list and a non-empty address
			// are needed to send.
			if (checks.size() > 0 && !Utils.isEmpty(executer.getEmail())){
				//print out check info and call email function
				if (sendDueToExecuter(executer, checks)) {										//send single email to executer
					Log.log("ic.NotificationSender Sent overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
					sendStatus = true;
				} else {
					Log.log("ic.NotificationSender Failed to send overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
				}
			} else {
				if (Utils.isEmpty(executer.getEmail())) {
					Log.log("ic.NotificationSender No valid email on executer " + executer.approver);
				} else {
					Log.log("ic.NotificationSender No checks for executer " + executer.approver);
					// As in dueToApprover, only an empty list with an address present counts as
					// success.
					sendStatus = true;
				}
			}
		}

		return sendStatus;
	}

	/**
	 * Creates and mails content of overdue checks for an executer
	 * @param  Approver executer 	Executer that will receive the email
	 * @param  ArrayList<Check>     Checks to be included in the mail
	 * @return boolean 				False if invalid email address 
	 */
	private boolean sendDueToExecuter(Approver executer, ArrayList<Check> checks) {
		Log.log("ic.NotificationSender Start sending " + checks.size() + " checks to executer " + executer.approver + " overdue.");
		// Only addresses that pass isValidEmail are mailed; otherwise false is returned after
		// logging.
		if (Email.isValidEmail(executer.getEmail())) {
			Email email = new Email(this.settings.getSender_mail(),
									executer.getEmail(), 
									"",
									"",
									"CN " + translator.getText("Internal Controls {1}/{2}", new String[]{system, client}) + ": " + translator.getText("Overdue controls to execute"),
									NotificationContent.executerContent(checks, translator, true));
			
			return email.send();
		} else {

			Log.log("ic.NotificationSender email address not valid, please update the email in question: " + executer.getEmail());
		}
		return false;
	}
}
