/*
 * Runs the task named by the taskid argument, then keeps taking queued tasks from queue_task until
 * none is left. After that it closes the database and the log and exits with code 0. Each run
 * stamps the row's start and end times and, if needed, writes a final status.
 */
package cn.rallalin;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TaskController {

	public static void main(String[] args) {
		Arguments arguments = Arguments.handle(args);
		Task task = Task.getById(arguments.getInt("taskid"));

		// Each task ends complete or failed unless its handler set a final status itself, so it
		// leaves the queue; its start and end times are written either way.
		while (task != null) {
			setNow(task, "start");
			boolean success = TaskHandler.handle(task);
			
			// The status is re-read from the row because the handler may already have written a
			// final status such as partial or stopped.
			int status = DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + task.id);
			if (status == Task.STATUS_QUEUED || status == Task.STATUS_EXECUTING) {
				task.setStatus(success ? Task.STATUS_COMPLETE : Task.STATUS_FAILED);
			}
			setNow(task, "end");
			task = findNextTask();
		}
		
		DB.close();
		Log.log("Task controller shutting down.");
		Log.close();
		System.exit(0);
		
	}

	private static void setNow(Task task, String column) {
		// The column name is concatenated into the SQL; the only callers pass "start" or "end".
		PreparedStatement ps = DB.prepareStatement("UPDATE queue_task SET `" + column + "` = NOW() WHERE id = ?");
		try {
			ps.setInt(1, task.id);
			ps.executeUpdate();
		} catch (SQLException e) {
			Log.logException(e);
		}
	}

	/**
	 * Tries type groups in a fixed priority order: 17 and 1, then 9, then 19, then 23, 22, 21, 36
	 * and 7, and finally any type.
	 */
	private static Task findNextTask() {
		Task task = null;

		task = findQueuedTask(new String[] { "17", "1" });
		if (task == null)
			task = findQueuedTask(new String[] { "9" });
		if (task == null)
			task = findQueuedTask(new String[] { "19" });
		if (task == null)
			task = findQueuedTask(new String[] { "23", "22", "21", "36", "7" });
		if (task == null)
			task = findQueuedTask(null);

		return task;
	}

	private static Task findQueuedTask(String[] types) {
		PreparedStatement ps;
		Task task = null;

		if (types == null) {
			 ps = DB.prepareStatement(
					"SELECT id FROM queue_task WHERE `class` = 'nc' AND `status` = 0 ORDER BY `created` ASC, `type` ASC LIMIT 1;");

		} else {
			// Within a group the oldest created row wins, with ties going to the lower type code.
			ps = DB.prepareStatement("SELECT id FROM queue_task WHERE `class` = 'nc' AND `status` = 0 AND `type` IN ("
					+ String.join(",", types) + ") ORDER BY `created` ASC, `type` ASC LIMIT 1;");
		}

		// Only a positive id loads a task; otherwise null tells findNextTask to try the next
		// group.
		int task_id = DB.preparedStatementGetCount(ps);
		
		if (task_id > 0)
			task = Task.getById(task_id);
		
		
		return task;
	}
}
