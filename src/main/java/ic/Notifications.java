/*
 * Turns a check's status change into notification emails. statusUpdateV2 loads the check and the
 * settings of its system/client, merges the executer, mitigator and approver ids into one set so a
 * person with several roles appears once, and hands them to emailChain. emailChain chooses a body
 * for each recipient from the status and the role-specific settings. It then passes the whole map
 * to NotificationSender.sender, whose result becomes the caller's result.
 */
package ic;

import cn.Log;
import cn.Translator;
import cn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Notifications {

    /**
     * Role constants kept at package level, as user types for NotificationContent.createdEmail;
     * statusUpdateV2 decides roles by id lists instead of these values.
     */
    final static int APPROVER = 0;
    final static int EXECUTOR = 1;
    final static int MITIGATOR = 2;

	/**
	 * Status update emails
	 * @param  int checkId 
	 * @return boolean 
	 */
	public static boolean statusUpdateV2(int checkId) {

		//prep
		Check check = Check.getById(checkId);
		// A missing check ends the update before any settings are read, so nothing is mailed and
		// the caller gets false.
		if(check == null){
			Log.log("ic.Notifications status update for check id is null, will stop and return false");
			return false;
		}
		int status = check.status;
		Log.log("ic.Notifications status update for " + checkId + " status " + status);
		// Settings and translator follow the check's own system and client, so the mail language
		// and sender address come from that pair.
		Settings mailsettings = Settings.getSettings(check.system, check.client);					
		Translator translator = Translator.getInstance(mailsettings.getLanguage().isoString);
		NotificationSender notificationSender = new NotificationSender(check.system, check.client);
		
		// Only checks flagged for mail reach recipients; otherwise false is returned, which
		// Scheduler reads as not mailed.
		if(check.send_mail && check != null) 
		{
			// The HashSet drops duplicate ids: executers {4} and approvers {4, 9} give the set {4,
			// 9}, so user 4 gets one email.
			HashSet<Integer> recipientSet = new HashSet<Integer>(); 
			for(int recipient : check.executer_ids) {
				Log.log("ic.NotificationSender executor recipient id: " + recipient);
				recipientSet.add(recipient);
			}
			for(int recipient : check.mitigator_ids) {
				Log.log("ic.NotificationSender executor recipient id: " + recipient);
				recipientSet.add(recipient);
			}
			for(int recipient : check.approver_ids) {
				Log.log("ic.NotificationSender executor recipient id: " + recipient);
				recipientSet.add(recipient);
			}
			return emailChain(check, recipientSet, mailsettings, translator, notificationSender);
		}
		Log.log("ic.Notifications Check "+ check.id +" does not have send email marked.");
		return false;
    
	}

	/**
	 * Creates the HashMap of emails/recipientID for the ChainOfEmail
	 * @param  Check check 
	 * @param  HashSet<Integer> recipientIds 
	 * @param  Settings mailsettings 
	 * @param  Translator translator 
	 * @param  NotificationSender notificationSender 
	 * @return Boolean will return False if no email was created or none could be sent
	 */
    private static boolean emailChain(Check check, HashSet<Integer>recipientIds, Settings mailsettings, Translator translator, NotificationSender notificationSender) {
    	// Keyed by recipient id; a later put for the same id replaces the earlier body, so each
    	// recipient gets at most one email.
    	HashMap<Integer, String> receiverEmailMap = new HashMap<Integer, String>();
    	int status = check.status;
		String statusText = Check.getStatusText(check.status, translator);
		// The content builders take a list, so the single check is wrapped in a one-element list.
		ArrayList<Check> checks = new ArrayList<Check>();
		checks.add(check);

		//finished email
		if(Check.STATUS_CANCELED == status || Check.STATUS_APPROVED == status){
			// For canceled or approved checks every recipient gets the same body, whatever their
			// role, as long as any one of the three role settings is on for this status.
			for(int recipient: recipientIds) {
				if(mailsettings.sendToExectutor(status) || 
					mailsettings.sendToApprover(status) || 
					mailsettings.sendToMitigator(status)) {

					String body = NotificationContent.finishedContent(checks,translator, status);
					receiverEmailMap.put(recipient, body);
				}
			}
		}
		// Send to exectutors
		if(Check.STATUS_NEW == status || Check.STATUS_RETURNED == status ) {
			Log.log("ic.Notifications Creating email with content for exectutors, new status is: " + status);
			// Role is decided by the first list that holds the id, in the order executer,
			// approver, mitigator. A user who is both executer and approver gets the executer
			// content with the flag true, and gets nothing if the executer setting is off, even
			// when the approver setting is on.
			for(int recipient: recipientIds) {
				if(Utils.inArray(check.executer_ids, recipient)) {
					if(mailsettings.sendToExectutor(status)) {
						String body = NotificationContent.executerContent(checks, translator, true);
						receiverEmailMap.put(recipient, body);
					}
				}	else if (Utils.inArray(check.approver_ids, recipient)) {
						if(mailsettings.sendToApprover(status)) {
							String body = NotificationContent.executerContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}		
				} else if (Utils.inArray(check.mitigator_ids, recipient)) {
						if(mailsettings.sendToMitigator(status)) {
							String body = NotificationContent.executerContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}	
				}
			}
		}
		// Send to approvers
		if(Check.STATUS_SUBMITTED == status  || Check.STATUS_REJECTED == status || Check.STATUS_MITIGATED == status)
		{
			Log.log("ic.Notifications Creating email with content for approvers, new status is: " + status);
			for(int recipient: recipientIds) {
				// The same first-match rule applies, but approvers are checked first, so they
				// receive the content with the flag true.
				if(Utils.inArray(check.approver_ids, recipient)) {
					if(mailsettings.sendToApprover(status)) {
						String body = NotificationContent.approverContent(checks, translator, true);
						receiverEmailMap.put(recipient, body);
					}
				}	else if (Utils.inArray(check.executer_ids, recipient)) {
						if(mailsettings.sendToExectutor(status)) {
							String body = NotificationContent.approverContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}		
				} else if (Utils.inArray(check.mitigator_ids, recipient)) {
						if(mailsettings.sendToMitigator(status)) {
							String body = NotificationContent.approverContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}	
				}
			}			
		}
		// Send to Mitigators
		if(Check.STATUS_MITIGATION == status)
		{
			Log.log("ic.Notifications Creating email with content for mitigators, new status is: " + status);
			for(int recipient: recipientIds) {
				// Mitigators are matched first here and get the flag-true mitigation content;
				// executers and approvers get the variant with false.
				if(Utils.inArray(check.mitigator_ids, recipient)) {
					if(mailsettings.sendToMitigator(status)) {
						String body = NotificationContent.mitigatorContent(checks, translator, true);
						receiverEmailMap.put(recipient, body);
					}
				}	else if (Utils.inArray(check.executer_ids, recipient)) {
						if(mailsettings.sendToExectutor(status)) {
							String body = NotificationContent.mitigatorContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}		
				} else if (Utils.inArray(check.approver_ids, recipient)) {
						if(mailsettings.sendToApprover(status)) {
							String body = NotificationContent.mitigatorContent(checks, translator, false);
							receiverEmailMap.put(recipient, body);
						}	
				}
			}
		}
		// If no setting allowed any mail, the sender is not called and false is returned.
		if(!receiverEmailMap.isEmpty()) {
			return notificationSender.sender(receiverEmailMap, statusText);
		}
		return false;
    }


}
