/*
 * Reports heavy transaction use for one system and client by HTML mail and prunes old rows of
 * prd_trace_view_hits. go loads Dashboard_HighUsageSettings. When notifications are on, sendMails
 * checks the addresses and whether the interval is overdue; if so, createMails builds a table via
 * getTableContent, sends it and records the send time. Retention then deletes rows beyond the
 * retention period. With notifications off, retention runs directly, but with notifications on it
 * runs only when mails were due.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.EmailContent;
import cn.Log;
import cn.Translator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import javax.mail.internet.InternetAddress;

class Dashboard_HighUsage {

    static String getExecutionString() {
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_HighUsage ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Dashboard_HighUsage starting for " + system + " / " + client);
        go(system, client);
        Log.log("Dashboard_HighUsage ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    private static void go(String system, String client) {
        Log.log("SUBTYPE_HIGH_USAGE starting.");
        Dashboard_HighUsageSettings hus = new Dashboard_HighUsageSettings(system, client);

        if (hus.notifications_send) {
            sendMails(hus);
        } else {
            Log.log("High Usage mails turned off on " + system + " / " + client);
            retentionUphold(hus);
        }
        Log.log("SUBTYPE_HIGH_USAGE DONE.\n");
    }

    /**
     * Sends the mails.
     */
    private static void sendMails(Dashboard_HighUsageSettings hus) {

        // A null result, like an invalid sender address, stops sending below without touching
        // retention.
        InternetAddress[] emails = Email.convertEmailString(hus.notifications_emails);

        // are all settings present for sending emails?
        if (!hus.notifications_send || emails == null || !Email.isValidEmail(hus.notifications_sender)) {
            Log.log("Not sending mails as some settings are invalid for sending emails.\n"
                    + "\tsend mails:\t " + hus.notifications_send + "\n"
                    + "\tfrom mail: \t " + hus.notifications_sender + "\n"
                    + "\tto mails:  \t " + hus.notifications_emails + "\n"
                    + "\tFrequency: \t " + hus.notifications_interval);
            return;
        }

        // over due ?
        if (hus.notifications_interval.isOverdue(new Date(hus.last_send_mail.getTime()))) {
            Log.log("Receiver emails are: " + hus.notifications_emails);
            createMails(emails, hus);
            Log.log("Send mails is turned on and should be sent.\n");
            // This runs even when createMails returned early without sending, for lack of content
            // or a failed query.
            retentionUphold(hus);
        } else {
            Log.log("No mails sent. Last mails sent: " + hus.last_send_mail + " - Notification frequency is " + hus.notifications_interval);
        }
    }

    /**
     * Creates the content of the HTML mails.
     */
    private static void createMails(InternetAddress[] emails, Dashboard_HighUsageSettings hus) {

        // make translator
        Translator translator = Translator.getInstance(hus.notifications_language);

        // find date start and end for mail-time frame
        hus.notifications_interval.findTimePeriod(new Date(hus.last_send_mail.getTime()));
        Date date_from = hus.notifications_interval.getPeriodStart();
        Date date_to = hus.notifications_interval.getPeriodEnd();

        // Mail content
        String tablecontent = getTableContent(date_from, date_to, hus);
        // null means the query failed. Returning here sends nothing and leaves the last-sent
        // timestamp unchanged.
        if (tablecontent == null) {
            return;
        }

        String[] dates = new String[]{date_from.toString(), date_to.toString()};
        String headline = translator.getText("High Tcode Activity from {1} to {2}", dates);

        Log.log("Mail headline: " + headline);

        // An empty string means the query worked but found no rows; notifications_regardless
        // decides whether a "No recorded activity!" mail goes out anyway.
        if (tablecontent.length() == 0 && !hus.notifications_regardless) {
            // no content - Do not send mails
            Log.log("No content for mail. Regardless flag not set. Aborting sending mails.");
            return;
        }

        String content = "<h1>" + headline + "</h1>";
        if (tablecontent.length() == 0) {
            content += translator.getText("No recorded activity!");
        } else {
            // These eight headers must stay in the order of the eight columns selected in
            // getTableContent, because cells are written in column order.
            String[] headers = new String[]{"Date", "User", "First name", "Last name", "Tcode", "Hits", "Dynpro", "Type"};
            content += EmailContent.makeTableHeader(headers, translator) + tablecontent + "</table>";
        }

        // some infos about the filter
        content += "<br /><br />"
                + translator.getText("Tcode threshold") + ": " + hus.default_threshold + "<br />"
                + translator.getText("Dynpro threshold") + ": " + hus.default_dynpro + "<br />"
                + translator.getText("User filter") + ": " + hus.default_userfilter + "<br />"
                + translator.getText("Maximum number of rows") + ": " + hus.max_rows + "<br />"
                + translator.getText("Email interval") + ": " + translator.getText(hus.notifications_interval.toString());

        String subject = "CNS Usage Monitor " + hus.system + "/" + hus.client + ": " + translator.getText("High Tcode Activity");

        // create html mail and send it to the emails
        Email mail = new Email(hus.notifications_sender, emails, subject, content);
        mail.send();
        Log.log("Mail sent.");
        // The timestamp is updated only after send returns, so the next period is measured from
        // this mail.
        hus.updateLastSentMail();
        Log.log("Last sent mail timestamp updated.");
    }

    /**
     * Creates the HTML table content; null when the activity cannot be read.
     */
    private static String getTableContent(Date date_from, Date date_to, Dashboard_HighUsageSettings hus) {

        Log.log("Getting data for mail from " + date_from + " to " + date_to + ".");

        String content = "";

        String userfilter = "";
        String userPattern = null;
        if (hus.default_userfilter != null) {
            // A '*' in the filter becomes the SQL wildcard '%', so "AB*" becomes "AB%" and matches
            // users starting with AB. The same string is also bound to the equality test.
            userPattern = hus.default_userfilter.replace("*", "%");
            userfilter = " AND (user LIKE ? OR user = ?)";
        }

        // The inner query sums hits and dynpro per user, date and tcode over rows with hits > 0 in
        // the window. The LEFT JOIN keeps activity of users absent from um_user, with empty names.
        // The thresholds apply to those daily sums: with a tcode threshold of 100, 60 and 50 hits
        // on one day give 110 and pass.
        String sql = "SELECT "
                + "\tdatatable.date, "
                + "\tdatatable.user, "
                + "\tum_user.first_name, "
                + "\tum_user.last_name, "
                + "\ttcode, "
                + "\ttcode_hits_that_day AS hits, "
                + "\tdynpro_hits_that_day AS dynpro, "
                + "\ttasktype "
                + "FROM ( "
                + "\tSELECT "
                + "\t\tdate, "
                + "\t\t`system`,"
                + "        client, "
                + "        user,"
                + "        tcode, "
                + "\t\ttasktype,"
                + "        SUM(hits) AS tcode_hits_that_day,"
                + "        SUM(dynpro) AS dynpro_hits_that_day "
                + "    FROM prd_trace_view_hits "
                + "\tWHERE "
                + "\t\thits > 0 AND `system` = ? AND client = ? AND "
                + "\t\tdate >= ? AND date <= ? "
                + "\t\t" + userfilter + " "
                + "\tGROUP BY user, date, tcode "
                + "  ) AS datatable LEFT JOIN um_user ON um_user.system = ? "
                + "AND um_user.client = ? AND um_user.user = datatable.user "
                + "WHERE "
                + "\t(tcode_hits_that_day >= ? AND "
                + "\tdynpro_hits_that_day >= ?) "
                + "ORDER BY date DESC, tcode_hits_that_day DESC, dynpro_hits_that_day DESC "
                + "LIMIT " + hus.max_rows + ";";

        PreparedStatement ps = DB.prepareStatement(sql);
        try {
            // Binding order must follow the placeholder order. The two user-filter placeholders
            // exist only when userPattern is set, so the thresholds land at indexes 7 and 8
            // without it and 9 and 10 with it.
            int p = 1;
            ps.setString(p++, hus.system);
            ps.setString(p++, hus.client);
            // The dates are bound as strings, in the yyyy-mm-dd form produced by Date.toString.
            ps.setString(p++, String.valueOf(date_from));
            ps.setString(p++, String.valueOf(date_to));
            if (userPattern != null) {
                ps.setString(p++, userPattern);
                ps.setString(p++, userPattern);
            }
            ps.setString(p++, hus.system);
            ps.setString(p++, hus.client);
            ps.setInt(p++, hus.default_threshold);
            ps.setInt(p++, hus.default_dynpro);
            ResultSet rs = ps.executeQuery();
            int resultTotal = 0;
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                resultTotal++;
                content += "<tr>";
                for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
                    int columnType = rsmd.getColumnType(columnIndex);
                    // INTEGER and NUMERIC columns are right-aligned, and all other columns use the
                    // default cell style.
                    if (columnType == Types.INTEGER || columnType == Types.NUMERIC) {
                        content += EmailContent.makeTableCell(rs.getString(columnIndex), "text-align:right;");
                    } else {
                        content += EmailContent.makeTableCell(rs.getString(columnIndex), null);
                    }

                }
                content += "</tr>";
            }
            Log.log("Found " + resultTotal + " entries.");
            rs.close();

        } catch (Exception e) {
            Log.log("FAILED! Dashboard_HighUsage.getTableContent failed to put data into table cells");
            Log.logException(e);
            return null;
        }

        Log.log("Data content created.");
        return content;
    }

    /**
     * Enforces data retention; a retention of 0 removes all records of the system and client.
     */
    private static void retentionUphold(Dashboard_HighUsageSettings hus) {

        Log.log("High Usage data retention for " + hus.system + " / " + hus.client);
        String sql = "";
        // A retention of 0 selects every row of the pair. Otherwise only rows strictly older than
        // the cutoff are selected: with 30, a row dated exactly 30 days ago is kept.
        if (hus.retention == 0) {
            sql = "SELECT id FROM prd_trace_view_hits "
                    + "WHERE `system` = '" + hus.system + "' AND `client` = '" + hus.client + "';";
        } else {
            sql = "SELECT id FROM prd_trace_view_hits "
                    + "WHERE `system` = '" + hus.system + "' AND `client` = '" + hus.client + "' "
                    + "AND date < DATE_SUB(curdate(), INTERVAL " + hus.retention + " DAY);";
        }
        ResultSet recordsToDelete = DB.getData(sql);

        int recordId;
        final int noOfRecords = DB.resultSetGetSize(recordsToDelete);
        Log.log(noOfRecords + " records older than " + hus.retention + " days in prd_trace_view_hits " + hus.system + " / " + hus.client);
        if (noOfRecords > 0) {
            // Each selected id gets its own DELETE, and all of them run as one batch.
            PreparedStatement delete = DB.prepareStatement("DELETE FROM prd_trace_view_hits WHERE id = ? ;");

            try {
                while (recordsToDelete.next()) {
                    recordId = recordsToDelete.getInt(1);
                    delete.setInt(1, recordId);
                    delete.addBatch();
                }
                delete.executeBatch();
                recordsToDelete.close();

            } catch (Exception e) {
                Log.log("FAILED! Dashboard_HighUsage.retentionUphold deleting records.");
                Log.logException(e);
            }
        }
    }
}
