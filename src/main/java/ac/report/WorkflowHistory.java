/*
 * Produces a spreadsheet of finished workflow runs for one system and client, driven by
 * command-line arguments. main URL-decodes the filter argument, parses it into TaskParameters,
 * picks a Translator for the language argument, and hands the inner filter string to createFile.
 * createFile fills one SQL template with two status CASE expressions and with the run and approval
 * table names for that system and client. It then appends the conditions from
 * CurrentWorkflows.getFilter, binds every value as a string, and writes each result row under
 * fixed headers.
 */
package ac.report;

import ac.workflow.Workflow;
import ac.workflow.WorkflowRun;

import cn.Arguments;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Writes the workflow history workbook: the finished runs (neither queued nor pending) of one
 * system and client, newest first, with the columns of CurrentWorkflows.
 */
class WorkflowHistory
{
  public static void main(String[] args)
  {
    // ARG version: system=[SID] client=xxx filename=xxx filter=xxx
    Arguments myArgs = Arguments.handle(args);

    String system = myArgs.get("system");
    String client = myArgs.get("client");
    String filename = myArgs.get("filename");
    String rawfilter = myArgs.get("filter");

    TaskParameters filters = new TaskParameters(Utils.decodeUrlValue(rawfilter));
    // Without a language argument the fallback language is used.
    Translator translator = Translator.getInstance(Language.getLanguage(myArgs.get("language")).isoString);
    
    Log.log("Starting workflow history report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());

    createFile(system, client, filters.getString("filter"), filename, translator);

    Log.log("Ending workflow history report for " + system + " / " + client + " " + filename);
    DB.close();
    Log.close();
  }

  /**
   * The filter's conditions are added to the WHERE clause as CurrentWorkflows reads them; all
   * values are bound in the order of their placeholders.
   */
  private static void createFile(String system, String client, String filter, String filename, Translator translator)
  {
    ArrayList<String> filterValues = new ArrayList<>();
    // Eight placeholders, for status values 0 to 7, are each bound to a translated status text, so
    // the database returns the display text instead of the number.
    String status = "CASE %s WHEN 0 THEN ? WHEN 1 THEN ? WHEN 2 THEN ? WHEN 3 THEN ? WHEN 4 THEN ? WHEN 5 THEN ? WHEN 6 THEN ? WHEN 7 THEN ? END";
    // The \\n in the text block reaches MySQL as \n inside the separator literal, which it reads
    // as a newline between approver comments. When no um_user row matches, CONCAT yields NULL, so
    // the User column comes back empty.
    String sql = """
        SELECT
            run.created,
            risk.signature,
            risk.name,
            TRIM(CONCAT(u.first_name, ' ', u.last_name, ' (', header.username, ')')),
            u.mail,
            %s,
            run.admin,
            (SELECT mail FROM um_user WHERE user = run.admin AND `system` = ? AND `client` = ?),
            run.message,
            (SELECT TRIM(GROUP_CONCAT(CONCAT(approver, ' (', user, ')'))) FROM sod_approvers AS a
                JOIN sod_risk_approver AS ra ON ra.approver_id = a.id
                WHERE ra.risk_id = header.risk_id
            ),
            (SELECT GROUP_CONCAT(CONCAT(username, ' (', %s, '): ', comment) SEPARATOR '\\n')
                FROM `%s` WHERE run_id = run.id
            )
        FROM `%s` AS run
        JOIN ac_workflow_header AS header ON header.id = run.workflow_id
        JOIN sod_rule AS risk ON risk.id = header.risk_id
        LEFT JOIN um_user AS u ON u.user = header.username AND u.system = ? AND u.client = ?
        WHERE ((run.admin_system = ? AND run.admin_client = ?) OR (header.system = ? AND header.client = ?))
        AND run.status > ?
        """.formatted(status.formatted("run.status"), status.formatted("status"),
            WorkflowRun.getApprovalTable(system, client), WorkflowRun.getTablename(system, client))
        + CurrentWorkflows.getFilter(filter, filterValues) + " ORDER BY run.created DESC LIMIT " + Spreadsheet.MAX_ROWS;
    // Values are added in placeholder order: the status texts for the first CASE, the system and
    // client of the admin-mail subquery, the status texts for the comments CASE, the join and
    // WHERE pairs, the pending status, and then the filter values. Each status loop must add
    // exactly as many texts as the eight WHEN placeholders.
    ArrayList<String> params = new ArrayList<>();
    for (int i = 0; i <= Workflow.STATUS_LINKED; i++) params.add(Workflow.getStatusString(i, translator));
    params.add(system);
    params.add(client);
    for (int i = 0; i <= Workflow.STATUS_LINKED; i++) params.add(Workflow.getStatusString(i, translator));
    // Three pairs: the um_user join, then run.admin_system/admin_client, then
    // header.system/client.
    for (int i = 0; i < 3; i++)
    {
      params.add(system);
      params.add(client);
    }
    params.add("" + Workflow.STATUS_PENDING);
    params.addAll(filterValues);
    Log.log("Getting data from:\n" + sql);

    String[] headers = {"Created at", "Risk", "Risk name", "User", "User Email", "Status", "Admin", "Admin Email",
        "Admin Comment", "Approvers", "Approver comments"};
    Spreadsheet excel = new Spreadsheet(translator);
    excel.addSheet("WorkflowHistory");
    excel.writeHeaders(headers);
    try
    {
      PreparedStatement ps = DB.prepareStatement(sql);
      for (int p = 0; p < params.size(); p++) ps.setString(p + 1, params.get(p));
      ResultSet rs = ps.executeQuery();
      String[] line = new String[headers.length];
      while (rs.next())
      {
        // The SELECT returns eleven columns, one per header, so result column i + 1 fills header
        // position i.
        for (int i = 0; i < line.length; i++) line[i] = rs.getString(i + 1);
        excel.writeRow(line);
      }
      rs.close();
      ps.close();
    }
    catch (Exception e)
    {
      // After a failure the workbook is still saved below, with the header row and any rows
      // already written.
      Log.log("ac.report.WorkflowHistory was not able to work with results.");
      Log.logException(e);
    }
    excel.addAutoFilter(headers.length);
    excel.getActiveSheet().createFreezePane(0, 1);
    excel.autoSizeAllColumns(headers.length);
    excel.save(filename);
  }
}
