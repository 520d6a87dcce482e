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
        String sql = getStatement(system, client, filter, 1048576, admin, get, translator);
        Spreadsheet.ExcelFromStatement(filename, sql, "CurrentWorkflows", translator);

        Log.log("Ending current workflows report for " + system + " / " + client + " " + filename);

        DB.close();
        Log.close();
    }

    /*
     * Builds the SQL statement for the report.
     */
    private static String getStatement(String system, String client, String filter, int maxsize, String admin,
            String get,
            Translator translator) {
        Log.log("CurrentWorkflows.java getStatement() Retrieving table names.");
        String table = WorkflowRun.getTablename(system, client);
        String approvalTable = WorkflowRun.getApprovalTable(system, client);

        Log.log("CurrentWorkflows.java getStatement() Creating SQL statement");
        String sql = """
                SELECT
                	run.created AS `Created at`,
                	risk.signature AS `Risk`,
                	risk.name AS `Risk name`,
                	TRIM(CONCAT(u.first_name, ' ', u.last_name, ' (', header.username, ')')) AS `User`,
                	u.mail AS `User Email`,
                CASE run.status \
                """
                + " WHEN 1 THEN '" + Workflow.getStatusString(1, translator)
                + "' " + " WHEN 2 THEN '" + Workflow.getStatusString(2, translator) + "' "
                + " WHEN 3 THEN '" + Workflow.getStatusString(3, translator)
                + "' " + " WHEN 4 THEN '"
                + Workflow.getStatusString(4, translator) + "' " + " WHEN 7 THEN '"
                + Workflow.getStatusString(7, translator)
                + "' " + " WHEN 5 THEN '" + Workflow.getStatusString(5, translator)
                + "' " + " ELSE '" + translator.getText("Unknown") + "' "
                + """
                END AS Status,
                run.admin AS Admin,
                (SELECT mail FROM um_user WHERE user = run.admin AND `system` = '%s' AND `client` = '%s') AS `Admin Email`,
                run.message AS `Admin Comment`,
                (SELECT TRIM(GROUP_CONCAT(CONCAT(approver, ' (', user, ')'))) FROM sod_approvers AS a
                	JOIN sod_risk_approver AS ra ON ra.approver_id = a.id
                	WHERE ra.risk_id = header.risk_id
                ) AS `Approvers`,
                (SELECT GROUP_CONCAT(CONCAT(username, ' (', (
                	CASE status \
                """
                        .formatted(system, client) +
                        " WHEN 1 THEN '" + Workflow.getStatusString(1, translator)
                        + "' " + " WHEN 2 THEN '" + Workflow.getStatusString(2, translator)
                        + "' " + " WHEN 3 THEN '" + Workflow.getStatusString(3, translator)
                        + "' " + " WHEN 4 THEN '"
                        + Workflow.getStatusString(4, translator) + "' "
                        + " WHEN 7 THEN '" + Workflow.getStatusString(7, translator)
                        + "' " + " WHEN 5 THEN '"
                        + Workflow.getStatusString(5, translator) + "' " + " ELSE '"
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
                        	LEFT JOIN um_user AS u ON u.user = header.username AND u.system = '%s' AND u.client = '%s'
                        """
                                .formatted(approvalTable, table, system, client);
        if (get != null && get.contentEquals("ALL")) {
            Log.log("CurrentWorkflows.java.getStatement() triggered get all workflows");
            sql += "WHERE ((run.admin_system = '" + system
                    + "' AND run.admin_client = '" + client + "') OR (header.system = '" + system
                    + "' AND header.client = '" + client + "')) " + filter
                    + " ORDER BY run.created DESC LIMIT " + maxsize;
        } else {
            Log.log("CurrentWorkflows.java.getStatement() get workflows for related admin only");
            sql += "WHERE run.admin = '" + admin + "' AND run.admin_system = '" + system
                    + "' AND run.admin_client = '" + client
                    + "' " + filter + " ORDER BY run.created DESC LIMIT " + maxsize;
        }
        Log.log(sql);
        return sql;
    }
}
