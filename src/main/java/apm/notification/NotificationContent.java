/*
 * Builds the HTML pieces of notification mails. buildBody renders the issue's detail tables
 * followed by its comment and confirm entries; buildIntro and buildStatusIntro render a header
 * line for a responsible or status change, ending in a separator, and Notifications puts them in
 * front of buildBody. Each call reads the database afresh through IssueDetails and IssueEvent.
 */
package apm.notification;

import cn.EmailContent;
import cn.Translator;
import cn.Utils;

import java.util.Map;

class NotificationContent {

    /**
     * Horizontal rule plus break, placed between sections and before each listed event.
     */
    private static final String SEPARATOR = "\n<hr /><br />\n\n";
    /**
     * Two line breaks between an event header and its text.
     */
    private static final String BREAKER = "<br />\n<br />\n";

    // Create body of details and all comments.
    static String buildBody(IssueEvent ie, Translator translator) {

        StringBuilder body = new StringBuilder();
        // Header fields not found stay null and are passed to makeTableCell as they are.
        IssueDetails d = IssueDetails.getIssueDetails(ie.issueId);

        // Opens the table that the explicit closing tag after the single data row ends.
        body.append(EmailContent.makeTableHeader(new String[] {
            translator.getText("Username"),
            translator.getText("First name"),
            translator.getText("Last name"),
            translator.getText("Transaction"),
            translator.getText("Object")
        }, translator));

        body.append("<tr>");
        body.append(EmailContent.makeTableCell(d.user, null));
        body.append(EmailContent.makeTableCell(d.firstname, null));
        body.append(EmailContent.makeTableCell(d.lastname, null));
        body.append(EmailContent.makeTableCell(d.tcode, null));
        body.append(EmailContent.makeTableCell(d.object, null));
        body.append("</tr>");

        body.append("</table>"); // End table for first header line.

        body.append(EmailContent.makeTableHeader(new String[] {
            translator.getText("Field"),
            translator.getText("Value")
        }, translator));

        // HashMap iteration order, so field rows come in no fixed order.
        for (Map.Entry<String, String> e : d.fields.entrySet()) {

            body.append("<tr>");
            body.append(EmailContent.makeTableCell(e.getKey(), null));
            body.append(EmailContent.makeTableCell(e.getValue(), null));
            body.append("</tr>");
        }

        body.append("</table>"); // End table for field values.

        // Newest first, so the latest comment appears at the top; event types other than comment
        // and confirm add nothing.
        IssueEvent[] events = IssueEvent.readEventsForIssue(d.unikid);

        // Confirm events show the user's description, comment events their comment.
        for (IssueEvent event : events) {

            switch (event.type) {
            case IssueEvent.TYPE_COMMENT:
                body.append(SEPARATOR + getEventHeader(event));
                body.append(BREAKER);
                body.append(event.comment);
                break;
            case IssueEvent.TYPE_CONFIRM:
                body.append(SEPARATOR + getEventHeader(event));
                body.append(BREAKER);
                // Every confirm event shows the same header description, not text of its own.
                body.append(d.userText);
                break;
            }
        }

        return body.toString();
    }

    // Creates a line like
    // "<username>, <timestamp> (UTC)<br /><br />Changed responsible from <old> to <new>."
    static String buildIntro(IssueEvent event, Translator translator) {

        StringBuilder body = new StringBuilder();
        body.append(getEventHeader(event));
        body.append(BREAKER);

        // Reads the whole event log again for this issue.
        String prevResp = getPrevResponsible(event);

        // Events keep no responsible of their own, so an earlier event gives the current one; then no "from" is shown.
        if (Utils.isEmpty(prevResp) || prevResp.equals(event.getResponsible())) {
            body.append(translator.getText("Changed responsible to") + " ");
            body.append(event.getResponsible());
        } else {
            // {1} and {2} take the previous and current responsible, e.g. "A" and "B" give the
            // translated form of "Changed responsible from A to B".
            body.append(translator.getText("Changed responsible from {1} to {2}", new String[] { prevResp, event.getResponsible()} ));
        }

        body.append(SEPARATOR);

        return body.toString();
    }

    static String buildStatusIntro(IssueEvent event, Translator translator) {

        StringBuilder body = new StringBuilder();
        body.append(getEventHeader(event));
        body.append(BREAKER);
        body.append(translator.getText("Changed status to") + " ");
        // The status value is translated first, then title-cased.
        body.append(Utils.titleCase(translator.getText(event.getStatusText())));
        body.append(SEPARATOR);

        return body.toString();
    }

    private static String getEventHeader(IssueEvent event) {
        // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.f; the "(UTC)" label is appended
        // without converting the value.
        return event.user.username + ", " + event.timestamp.toString() + " (UTC)";
    }

    private static String getPrevResponsible(IssueEvent event) {

        String resp = null;

        IssueEvent[] eventLog = IssueEvent.readEventsForIssue(event.issueId);

        for (IssueEvent ie : eventLog) {
            // The log is newest first and each match overwrites resp, so the result comes from the
            // oldest other responsible event; getResponsible reads the issue header, so every
            // match gives the same value.
            if (ie.type == IssueEvent.TYPE_RESPONSIBLE && event.id != ie.id) { // Ignore current event.
                resp = ie.getResponsible();
            }
        }

        return resp;
    }
}
