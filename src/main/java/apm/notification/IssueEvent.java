package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

class IssueEvent {

    /**
     * Codes matching the event_type column.
     */
    static final int TYPE_CREATE = 1, TYPE_CONFIRM = 2, TYPE_STATUS = 3, TYPE_RESPONSIBLE = 4, TYPE_COMMENT = 5,
                     TYPE_CREATETASK = 6, TYPE_EXECUTETASK = 7, TYPE_STATUSTASK = 8, TYPE_EXECUTESUBTASK = 9,
                     TYPE_LINK = 10;

    final long id;
    final String issueId;
    final Timestamp timestamp;
    final SapUser user;
    final int type;
    /**
     * Null means not looked up yet; no setter exists, so only getResponsible fills it.
     */
    private String responsible = null;
    String comment;

    IssueEvent(long id, String issueId, Timestamp timestamp, SapUser user, int type) {
        this.id = id;
        this.issueId = issueId;
        this.timestamp = timestamp;
        this.user = user;
        this.type = type;

        if (this.type == TYPE_COMMENT) {
            // Only comment events query issue_comment; for every other type comment stays null.
            comment = DB.getOne("SELECT comment FROM issue_comment WHERE issue_event_id = " + this.id + ";");
        }
    }

    // Convenience method for avoiding chains of DB calls. Fetches responsible from header the first time
    // it's called and returns it every time after.
    String getResponsible() {

        // Null doubles as "not loaded", so when the header has no responsible or the lookup fails,
        // each call queries again.
        if (responsible == null) {
            try (PreparedStatement ps = DB.prepareStatement("SELECT responsible FROM cehior_auth_header WHERE unikid = ?")) {
                ps.setString(1, issueId);
                responsible = DB.preparedStatementGetOne(ps);
            } catch (Exception e) {
                Log.log("apm.IssueEvent getResponsible FAILED for issue '" + issueId + "'");
                Log.logException(e);
            }
        }

        return responsible;
    }

    // Returns the e-mail address of the responsible for this issue.
    String getResponsibleEmail() {
        try (PreparedStatement ps = DB.prepareStatement("SELECT email FROM cehior_auth_resp WHERE responsible = ?;")) {
            // Goes through getResponsible, so the first call may run two queries: header, then
            // responsible table.
            ps.setString(1, getResponsible());
            return DB.preparedStatementGetOne(ps);
        } catch (Exception e) {
            Log.log("apm.IssueEvent getResponsibleEmail FAILED for issue '" + issueId + "'");
            Log.logException(e);
        }

        return null;
    }

    String getStatusText() {
        return DB.getOne("SELECT * FROM issue_status WHERE issue_event_id = " + this.id);
    }

    static IssueEvent[] readEventsForIssue(String issueId) {

        ArrayList<IssueEvent> events = new ArrayList<>();

        // Newest first, which sets the order of entries in mail bodies and of the scan in
        // getPrevResponsible.
        ResultSet rs = DB.getData("SELECT * FROM issue_event WHERE issue_id = ? ORDER BY `timestamp` DESC;", issueId);

        try {

            while (rs.next()) {
                // rowToEvent returns null on failure, so the array can hold null entries.
                events.add(rowToEvent(rs));
            }

            rs.close();

        } catch (Exception e) {
            Log.log("apm.IssueEvent readEventsForIssue '" + issueId + "' FAILED!");
            Log.logException(e);
        }

        // After an exception the events read before it are still returned; with none, an empty
        // array.
        return events.toArray(new IssueEvent[0]);
    }

    static IssueEvent readSingleEvent(String eventId) {

        ResultSet rs = DB.getData("SELECT * FROM issue_event WHERE id = '" + eventId + "' ORDER BY `timestamp`;");

        try {

            // Only the first row is used.
            if (rs.next()) {
                return rowToEvent(rs);
            }

            Log.log("apm.IssueEvent readSingleEvent FAILED to find issue event with eventId '" + eventId + "'");
            rs.close();

        } catch (Exception e) {
            Log.log("apm.IssueEvent readSingleEvent FAILED on eventId '" + eventId + "'");
            Log.logException(e);
        }

        return null;
    }

    /**
     * Returns null, after logging, when any column cannot be read.
     */
    private static IssueEvent rowToEvent(ResultSet rs) {
        IssueEvent event = null;

        try {

            event = new IssueEvent(rs.getLong("id"),
                                   rs.getString("issue_id"),
                                   rs.getTimestamp("timestamp"),
                                   new SapUser(rs.getString("user"), rs.getString("system"), rs.getString("client")),
                                   rs.getInt("event_type"));

        } catch (Exception e) {
            Log.log("IssueEvent rowToEvent FAILED!");
            Log.logException(e);
        }

        return event;
    }
}
