/*
 * Sends one mail per event kind: a confirm goes to the responsible if the issue has one, else to
 * the configured list, while responsible and status changes go only to the responsible. Each
 * method checks receivers and sender before building the body, returns false when there is nobody
 * to send to or no valid sender, and true once a send was attempted, whether or not it succeeded.
 */
package apm.notification;

import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;

import javax.mail.internet.InternetAddress;

class Notifications {

    static boolean sendConfirm(IssueEvent event, NotificationConfig config) {

        Log.log("apm.Notifications sendConfirm for event id " + event.id);

        Translator translator = config.translator;
        String[] toList = config.toList;

        // A responsible replaces the whole configured list with its single looked-up address.
        if (event.getResponsible() != null) {
            toList = new String[] { event.getResponsibleEmail() };
        }

        // A null or empty result both end the method with false before the sender is checked.
        InternetAddress[] receivers = Email.convertEmailList(toList);

        if (receivers != null) {

            if (receivers.length == 0) {
                Log.log("apm.Notifications No 'receiver' addresses for event id " + event.id);
                return false;
            }
        } else {
            Log.log("apm.Notifications No 'receiver' addresses for event id " + event.id);
            return false;
        }

        // The sender must be non-empty and pass Email.isValidEmail.
        if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
            Log.log("apm.Notifications No 'from' address for event id " + event.id);
            return false;
        }

        // E.g. system "ABC", client "100", issue "X" gives "CN APM ABC/100: New issue X" with the
        // middle words translated.
        String subject = "CN APM " + event.user.system + "/" + event.user.client + ": " + translator.getText("New issue") + " " + event.issueId;

        String body = NotificationContent.buildBody(event, translator);

        Email mail = new Email(config.from, receivers, subject, body);

        if (!mail.send()) {
            Log.log("apm.Notifications failed to send confirm email for event id " + event.id);
        } else {
            Log.log("apm.Notifications created confirm email for event id " + event.id + ". Subject: " + subject);
        }

        // True even when send failed; the failure is only logged.
        return true;
    }

    static boolean sendResponsible(IssueEvent event, NotificationConfig config) {

        Log.log("apm.Notifications sendResponsible for event id " + event.id);

        Translator translator = config.translator;

        InternetAddress[] receivers = null;

        // Without a responsible, receivers stays null and the method returns false; the configured
        // list is never used here.
        if (event.getResponsible() != null) {
            String[] toList = new String[] { event.getResponsibleEmail() };
            receivers = Email.convertEmailList(toList);
        }

        if (receivers != null) {

            if (receivers.length == 0) {
                Log.log("apm.Notifications sendResponsible for event id " + event.id + " responsible has no email or event has no responsible.");
                return false;
            }
        } else {
            Log.log("apm.Notifications sendResponsible for event id " + event.id + " responsible has no email or event has no responsible.");
            return false;
        }

        if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
            Log.log("apm.Notifications No 'from' address for event id " + event.id);
            return false;
        }

        String subject = "CN APM " + event.user.system + "/" + event.user.client + ": " + translator.getText("Assigned issue") + " " + event.issueId;

        // The change intro comes first, then the same body a confirm mail gets.
        String body = NotificationContent.buildIntro(event, translator) + NotificationContent.buildBody(event, translator);

        Email mail = new Email(config.from, receivers, subject, body);

        if (!mail.send()) {
            Log.log("apm.Notifications failed to send responsible email for event id " + event.id);
        } else {
            Log.log("apm.Notifications created responsible email for event id " + event.id + ". Subject: " + subject);
        }

        return true;
    }

    static boolean sendStatus(IssueEvent event, NotificationConfig config) {

        Log.log("apm.Notifications sendStatus for event id " + event.id);

        Translator translator = config.translator;

        InternetAddress[] receivers = null;

        // Same receiver rule as sendResponsible: responsible only, or nothing.
        if (event.getResponsible() != null) {
            String[] toList = new String[] { event.getResponsibleEmail() };
            receivers = Email.convertEmailList(toList);
        }

        if (receivers != null) {

            if (receivers.length == 0) {
                Log.log("apm.Notifications sendStatus for event id " + event.id + " responsible has no email or event has no responsible.");
                return false;
            }
        } else {
            Log.log("apm.Notifications sendStatus for event id " + event.id + " responsible has no email or event has no responsible.");
            return false;
        }

        if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
            Log.log("apm.Notifications No 'from' address for event id " + event.id);
            return false;
        }

        String subject = "CN APM " + event.user.system + "/" + event.user.client + ": " + translator.getText("Status changed") + " " + event.issueId;

        // Status intro first, then the full issue body.
        String body = NotificationContent.buildStatusIntro(event, translator) + NotificationContent.buildBody(event, translator);

        Email mail = new Email(config.from, receivers, subject, body);

        if (!mail.send()) {
            Log.log("apm.Notifications failed to send status email for event id " + event.id);
        } else {
            Log.log("apm.Notifications created status email for event id " + event.id + ". Subject: " + subject);
        }

        // As in the other senders, true means a send was attempted.
        return true;
    }
}
