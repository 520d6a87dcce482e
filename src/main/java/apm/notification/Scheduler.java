/*
 * Drains the notification queue. For each queued row it finds the issue's system and client in the
 * header, loads that pair's config and, if active, reads the event and hands it to the matching
 * Notifications method by type. Every row visited is deleted at the end in one statement, whether
 * a mail was sent, skipped or failed; an exception stops the loop and returns false before
 * anything is deleted.
 */
package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.ResultSet;
import java.util.ArrayList;

public class Scheduler {

    public static boolean schedule() {

        Log.log("Starting APM scheduling.");
        Log.log("Starting to process que (APM_Notification_Issue::processQueue)");

        ArrayList<String> ids = new ArrayList<>();
        ResultSet rs = DB.getData("SELECT * FROM queue_issue_notification;");

        try {

            while (rs.next()) {

                String unikid = rs.getString("issue_guid");
                // Null when the header row or the config cannot be read.
                NotificationConfig config = getConfig(unikid);

                // Rows with no config or an inactive one send nothing but are still deleted below.
                if (config != null && config.active) {

                    IssueEvent event = IssueEvent.readSingleEvent(rs.getString("issue_event_id"));

                    // An unreadable event is skipped so the rest of the queue still gets processed.
                    if (event != null) {
                        // Only confirm, responsible and status events lead to mail; the boolean
                        // results of the senders are ignored.
                        switch (event.type) {
                            case IssueEvent.TYPE_CONFIRM:
                                Log.log("apm.Scheduler schedule found a CONFIRM event.");
                                Notifications.sendConfirm(event, config);
                                break;
                            case IssueEvent.TYPE_RESPONSIBLE:
                                Log.log("apm.Scheduler schedule found a RESPONSIBLE event.");
                                Notifications.sendResponsible(event, config);
                                break;
                            case IssueEvent.TYPE_STATUS:
                                Log.log("apm.Scheduler schedule found a STATUS event.");
                                Notifications.sendStatus(event, config);
                                break;
                            default: // Ignored event.
                                Log.log("apm.Scheduler had an event type not relevant for notification, type: '" + event.type + "' unikid: '" + unikid + "'");
                        }
                    }
                }

                // Recorded after processing, so every visited row is deleted whatever the outcome.
                ids.add(rs.getString("id"));
            }

            rs.close();

        } catch (Exception e) {
            Log.log("apm.Scheduler schedule failed while sending mails in schedule()");
            Log.logException(e);
            // Returning here skips the delete, so all rows, including ones already mailed, stay
            // queued for the next run.
            return false;
        }

        Log.log(ids.size() + " notification(s) processed");

        if (ids.size() > 0) {
            // E.g. ids 3, 7 and 9 become "IN (3,7,9)", removing all three in one statement.
            String idstring = String.join(",", ids.toArray(Utils.EMPTYSTRINGARRAY));
            DB.update("DELETE FROM queue_issue_notification WHERE id IN (" + idstring + ");");
            Log.log("Deleted processed que items.");
        }

        Log.log("APM scheduling done!");

        return true;
    }

    // Gets configuration for email notifications from an issue's unikid.
    private static NotificationConfig getConfig(String unikid) {
        // A missing or unreadable header row gives null, which schedule treats as no notification.
        SapUser su = getSapUser(unikid);
        return su == null ? null : NotificationConfig.getBySystemClient(su.system, su.client);
    }

    // Gets SAP user from the unique id attached to each issue.
    private static SapUser getSapUser(String unikid) {

        SapUser sapUser = null;
        // Only the first matching header row is used; none leaves sapUser null.
        ResultSet rs = DB.getData("SELECT `user`, `system`, `client` FROM cehior_auth_header WHERE unikid = ?;", unikid);

        try {

            if (rs.next()) {
                sapUser = new SapUser(rs.getString("user"), rs.getString("system"), rs.getString("client"));
            } else {
                Log.log("apm.Scheduler getSapUser FAILED! Could not find issue with id '" + unikid + "'");
            }

            rs.close();

        } catch (Exception e) {
            Log.log("apm.Scheduler getSapUser ResultSet FAILED!");
            Log.logException(e);
        }

        return sapUser;
    }
}
