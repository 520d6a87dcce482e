/*
 * Exports workflow runs for one system/client to a spreadsheet. main reads the system, client,
 * file name, admin, "get" mode, language and a URL-encoded filter argument, asks getStatement for
 * SQL, and passes it with the collected placeholder values to Spreadsheet.ExcelFromStatement, then
 * closes DB and Log. getStatement builds a query over that system's run and approval tables, turns
 * numeric statuses into translated labels, and adds a WHERE clause chosen by the mode, to which
 * getFilter appends the user's conditions. One params list is shared by both, so values must be
 * added in the same order that their ? marks appear in the SQL.
 */
package ac.report;

import ac.workflow.Workflow;
import ac.workflow.WorkflowRun;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates a spreadsheet report of the current workflows.
 */
public class CurrentWorkflows {

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        Log.log("CurrentWorkflows.java called, setting args");
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        String filename = myArgs.get("filename");
        String admin = myArgs.get("admin");
        String get = myArgs.get("get");
        String rawfilter = myArgs.get("filter");
        // The filter argument is URL-decoded and parsed as task parameters, and only its "filter"
        // key is used as the condition text.
        TaskParameters filters = new TaskParameters(Utils.decodeUrlValue(rawfilter));
        String filter = filters.getString("filter");
        Log.log("CurrentWorkflows.java fitler is: " + filter);
        Log.log("CurrentWorkflows.java get is: " + get);
        Log.log("CurrentWorkflows.java admin is: " + admin);
        Log.log("CurrentWorkflows.java language is: " + myArgs.get("language"));
        Translator translator = Translator.getInstance(myArgs.get("language"));

        Log.log("Starting current workflows report for " + system + " / " + client + " " + filename
                + " with the params " + filters.toString());
        Log.log("Starting report.");
        ArrayList<String> params = new ArrayList<>();
        // Spreadsheet.MAX_ROWS becomes the LIMIT, so the query never returns more rows than the
        // spreadsheet is built to hold.
        String sql = getStatement(system, client, filter, Spreadsheet.MAX_ROWS, admin, get, translator, params);
        // The list is turned into an array in the order getStatement filled it, and that order has
        // to match the ? marks.
        Spreadsheet.ExcelFromStatement(filename, sql, "CurrentWorkflows", translator, params.toArray(Utils.EMPTYSTRINGARRAY));

        Log.log("Ending current workflows report for " + system + " / " + client + " " + filename);

        // Closing here ends the program's database and log use, so nothing may run after it.
        DB.close();
        Log.close();
    }

    /*
     * Builds the SQL statement for the report; the values of its placeholders are added to params.
     */
    private static String getStatement(String system, String client, String filter, int maxsize, String admin,
            String get,
            Translator translator, List<String> params) {
        Log.log("CurrentWorkflows.java getStatement() Retrieving table names.");
        // Both tables are named per system and client and are put into the SQL through %s, not as
        // parameters.
        String table = WorkflowRun.getTablename(system, client);
        String approvalTable = WorkflowRun.getApprovalTable(system, client);

        Log.log("CurrentWorkflows.java getStatement() Creating SQL statement");
        // A backslash at the end of a text-block line joins it to the next, so "CASE run.status"
        // runs straight into the WHEN branches. The codes 1, 2, 3, 4, 7 and 5 map to translated
        // labels, and any other code shows the translated "Unknown". The first %s is the approval
        // table used in the comments subquery, and the second is the run table.
        String sql = """
                SELECT
                	run.created AS `Created at`,
                	risk.signature AS `Risk`,
                	risk.name AS `Risk name`,
                	TRIM(CONCAT(u.first_name, ' ', u.last_name, ' (', header.username, ')')) AS `User`,
                	u.mail AS `User Email`,
                CASE run.status \
                """
                + " WHEN 1 THEN '" + Workflow.getStatusString(Workflow.STATUS_PENDING, translator)
                + "' " + " WHEN 2 THEN '" + Workflow.getStatusString(Workflow.STATUS_APPROVED, translator) + "' "
                + " WHEN 3 THEN '" + Workflow.getStatusString(Workflow.STATUS_REJECTED, translator)
                + "' " + " WHEN 4 THEN '"
                + Workflow.getStatusString(Workflow.STATUS_CANCELLED, translator) + "' " + " WHEN 7 THEN '"
                + Workflow.getStatusString(Workflow.STATUS_LINKED, translator)
                + "' " + " WHEN 5 THEN '" + Workflow.getStatusString(Workflow.STATUS_AUTO_CANCELLED, translator)
                + "' " + " ELSE '" + translator.getText("Unknown") + "' "
                + """
                END AS Status,
                run.admin AS Admin,
                (SELECT mail FROM um_user WHERE user = run.admin AND `system` = ? AND `client` = ?) AS `Admin Email`,
                run.message AS `Admin Comment`,
                (SELECT TRIM(GROUP_CONCAT(CONCAT(approver, ' (', user, ')'))) FROM sod_approvers AS a
                	JOIN sod_risk_approver AS ra ON ra.approver_id = a.id
                	WHERE ra.risk_id = header.risk_id
                ) AS `Approvers`,
                (SELECT GROUP_CONCAT(CONCAT(username, ' (', (
                	CASE status \
                """ +
                        " WHEN 1 THEN '" + Workflow.getStatusString(Workflow.STATUS_PENDING, translator)
                        + "' " + " WHEN 2 THEN '" + Workflow.getStatusString(Workflow.STATUS_APPROVED, translator)
                        + "' " + " WHEN 3 THEN '" + Workflow.getStatusString(Workflow.STATUS_REJECTED, translator)
                        + "' " + " WHEN 4 THEN '"
                        + Workflow.getStatusString(Workflow.STATUS_CANCELLED, translator) + "' "
                        + " WHEN 7 THEN '" + Workflow.getStatusString(Workflow.STATUS_LINKED, translator)
                        + "' " + " WHEN 5 THEN '"
                        + Workflow.getStatusString(Workflow.STATUS_AUTO_CANCELLED, translator) + "' " + " ELSE '"
                        + translator.getText("Unknown") + "' " + """
                        		END), '):
                        ', comment), '
                        ')
                        		FROM `%s`
                        		WHERE run_id = run.id
                        	) AS `Approver comments`
                        	FROM `%s` AS run
                        	JOIN ac_workflow_header AS header ON header.id = run.workflow_id
                        	JOIN sod_rule AS risk ON risk.id = header.risk_id
                        	LEFT JOIN um_user AS u ON u.user = header.username AND u.system = ? AND u.client = ?
                        """
                                .formatted(approvalTable, table);
        // These four values fill, in order, the ?s in the Admin Email subquery and then those in
        // the um_user join.
        params.addAll(List.of(system, client, system, client));
        // Only the exact value "ALL" lists runs whose admin or whose header belongs to this
        // system/client; any other value, null included, lists only the given admin's runs.
        if (get != null && get.contentEquals("ALL")) {
            Log.log("CurrentWorkflows.java.getStatement() triggered get all workflows");
            params.addAll(List.of(system, client, system, client));
            // The order of the four WHERE values matches the ?s above, and getFilter then appends
            // its own values after them.
            sql += "WHERE ((run.admin_system = ? AND run.admin_client = ?) OR (header.system = ? AND header.client = ?)) "
                    + getFilter(filter, params) + " ORDER BY run.created DESC LIMIT " + maxsize;
        } else {
            Log.log("CurrentWorkflows.java.getStatement() get workflows for related admin only");
            params.addAll(List.of(admin, system, client));
            sql += "WHERE run.admin = ? AND run.admin_system = ? AND run.admin_client = ? "
                    + getFilter(filter, params) + " ORDER BY run.created DESC LIMIT " + maxsize;
        }
        Log.log(sql);
        return sql;
    }

    /** One condition of a filter, e.g. "AND risk.signature = 'ACR-SF'": a column, an operator and a quoted text or a number. */
    private static final Pattern CONDITION = Pattern.compile(
            "AND\\s+(\\w+\\.`?\\w+`?)\\s*(=|<>|!=|<=|>=|<|>|NOT\\s+LIKE|LIKE)\\s*(?:'((?:[^'\\\\]|''|\\\\.)*)'|(-?\\d+(?:\\.\\d+)?))\\s*",
            Pattern.CASE_INSENSITIVE);

    /*
     * The front end's filter, conditions as CONDITION reads them, each value a placeholder whose
     * value is added to params; a filter of any other form is refused.
     */
    static String getFilter(String filter, List<String> params) {
        // Example: "AND risk.signature = 'ACR-SF' AND run.status = 1" gives "AND risk.signature =
        // ? AND run.status = ? " and adds "ACR-SF" and then "1" to params. An empty or null filter
        // adds nothing and returns "".
        String sql = "";
        String conditions = filter == null ? "" : filter.trim();
        Matcher condition = CONDITION.matcher(conditions);
        // Each pass must match at exactly the point where the last match ended, because lookingAt
        // is anchored at the start of the region. The trailing \s* in the pattern eats the space
        // before the next AND.
        for (int end = 0; end < conditions.length(); end = condition.end()) {
            // Any text that is not a complete condition at this point stops the whole report with
            // an exception naming the rest of the filter.
            if (!condition.region(end, conditions.length()).lookingAt())
                throw new IllegalArgumentException("Filter not understood: " + conditions.substring(end));
            // Only the column and operator from the matched text go into the SQL; the value always
            // becomes a placeholder.
            sql += "AND " + condition.group(1) + " " + condition.group(2) + " ? ";
            // A number is kept as its text. A quoted value has doubled quotes collapsed and
            // backslash-escaped quotes or backslashes unescaped, so 'O''Brien' adds O'Brien.
            params.add(condition.group(4) != null ? condition.group(4)
                    : condition.group(3).replace("''", "'").replaceAll("\\\\(['\"\\\\])", "$1"));
        }
        return sql;
    }
}
