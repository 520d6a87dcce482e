/*
 * Loads everything known about one issue from three tables keyed by its unikid into a plain
 * holder: the header row, the su53 text lines and the object's field/value pairs. The factory is
 * the only way to build an instance, and on an exception it logs and still returns the partly
 * filled object, so parts not yet read stay null or empty.
 */
package apm.notification;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.util.HashMap;

class IssueDetails {

    /**
     * object keeps only the value from the last object row read, since every row overwrites it.
     */
    String unikid, serialNo, user, firstname, lastname, userText, description, tcode, su53Text, object;

    // <field, value>
    HashMap<String, String> fields = new HashMap<>();

    private IssueDetails() {
        // Use static method getIssueDetails to create an instance.
    }

    static IssueDetails getIssueDetails(String unikid) {

        IssueDetails d = new IssueDetails();

        d.unikid = unikid;

        ResultSet res = DB.getData("SELECT serial_no, user, fornavn, efternavn, tcode, description FROM cehior_auth_header WHERE unikid = ?;", unikid);

        try {

            // Only the first header row is used; with no row the header fields stay null.
            if (res.next()) {

                d.serialNo = res.getString("serial_no");
                d.user = res.getString("user");
                d.firstname = res.getString("fornavn");
                d.lastname = res.getString("efternavn");
                d.userText = res.getString("description");
                d.tcode = res.getString("tcode");
            }

            res.close();

            StringBuilder sb = new StringBuilder();
            res = DB.getData("SELECT text FROM cehior_auth_su53 WHERE unikid = ?;", unikid);

            while (res.next()) {
                // Each line ends in CRLF; with no rows su53Text is an empty string rather than
                // null.
                sb.append(res.getString("text") + "\r\n");
            }

            d.su53Text = sb.toString();

            res = DB.getData("SELECT object, felt, value FROM cehior_auth_obj_value WHERE unikid = ?;", unikid);

            while (res.next()) {
                d.object = res.getString("object");
                // A repeated field name overwrites the earlier value, so the last row wins.
                d.fields.put(res.getString("felt"), res.getString("value"));
            }

            res.close();

        } catch (Exception e) {
            Log.log("apm.IssueDetails getIssueDetails FAILED for unikid '" + unikid + "'");
            Log.logException(e);
        }

        return d;
    }
}
