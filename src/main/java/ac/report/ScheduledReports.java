/*
 * Turns due scheduled reports of one system and client into queue entries. main reads the system
 * and client arguments, runs go, then closes the database and the log. go reads the matching rows
 * of queue_task, builds a Task from each, and keeps those whose frequency is overdue or whose
 * status is above Task.STATUS_PARTIAL. The kept tasks are then reset in queue_task and added to
 * queued_reports in two batches, updates first.
 */
package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ScheduledReports
{
  /**
   * go catches its own exceptions, so the closing log line and the DB and Log closes run even when
   * reading or queuing fails.
   */
  public static void main(String[] args)
  {
    // ARG version: system=[SID] client=xxx

    Arguments myArgs = Arguments.handle(args);

    String system = myArgs.get("system");
    String client = myArgs.get("client");
    Log.log("Starting report scheduling for " + system + " / " + client);

    go(system, client);

    Log.log("Ending report scheduling for " + system + " / " + client);
    DB.close();
    Log.close();
  }

  private static void go(String system, String client)
  {
    // Check for scheduled reports in the queue
    Log.log("Finding scheduled reports for " + system + " / " + client);
    ArrayList<Task> tasks = new ArrayList<Task>();

    // Only rows of type 7 are read, and only those whose attributes text contains the exact
    // substring "fav":"S"; the match is made on the stored text, not on parsed JSON.
    PreparedStatement ps = DB.prepareStatement(
        "SELECT `id`, `params`,`user`,`start`,`status`  "
            + "FROM queue_task WHERE `system` = ? AND `client` = ? AND `type` = 7 AND `attributes` LIKE '%\"fav\":\"S\"%';");
    try
    {
      ps.setString(1, system);
      ps.setString(2, client);
      
      ResultSet rs = ps.executeQuery();
      
      while (rs.next())
      {
        String username = rs.getString("user");
        Task task = new Task(rs.getInt("id"), TaskType.AC_REPORT, username, system, client, rs.getString("params"));
        
        // If there are any - check if they need to be run:
        Date lastStart = rs.getDate("start");
        // The frequency code comes from the task's parsed attributes, not from a column of the
        // row.
        Frequency frequency = new Frequency(task.getAttributes().getInt("frequency"));
        int status = rs.getInt("status");

        // A status above STATUS_PARTIAL queues the task whatever its last start was.
        if (frequency.isOverdue(lastStart) || status > Task.STATUS_PARTIAL)
        {
          tasks.add(task);
          Log.log("ScheduledReports found report for user '" + username + "' '" + task.getAttributes().getString("name") + "' w frequency '" + frequency.toString()+ "'");
        }
      }
      rs.close();
    }
    catch (Exception e)
    {
      // Rows read before a failure stay in tasks and are still queued below.
      Log.log("ScheduledReports can't get scheduled reports.");
      Log.logException(e);
    }

    // If there are any - queue needs to be updated
    if (tasks.size() > 0)
    {
      // Each chosen task gets one entry in each batch, so both batches hold the same number of
      // statements.
      PreparedStatement up = DB.prepareStatement("UPDATE queue_task SET `start` = NULL, `end` = NULL, status = 0 WHERE id = ?;");
      PreparedStatement in = DB.prepareStatement("INSERT INTO queued_reports (`report_id`, `user`, `system`, `client`) VALUES (?, ?, ?, ?);");

      try
      {
        for (Task task : tasks)
        {
          up.setInt(1, task.id);
          up.addBatch(); 
          
          in.setInt(1, task.id);
          in.setString(2, task.username);
          in.setString(3, system);
          in.setString(4, client);
          in.addBatch(); 
          
        }

        Log.log("ScheduledReports executing update statements.");
        // If the update batch throws, the insert batch never runs.
        up.executeBatch();

        Log.log("ScheduledReports executing insert statements.");
        in.executeBatch();
      } 
      catch (Exception e)
      {
        Log.log("ScheduledReports failed to execute update statement.");
        Log.logException(e);
      }
    }
  }
}
