/*
 * Holds one queue_task row's fields and runs that row as a program of its own. main reads the
 * taskid argument, loads the row with getById and hands it to TaskHandler. It exits with code 0
 * when the handler succeeds and code 2 otherwise. Attributes are reloaded from the database on
 * each access, while params are parsed once and cached. getExecutionPath maps the type code to the
 * child program that TaskHandler launches.
 */
package cn.rallalin;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Task {

	/**
	 * These values are written to the status column. TaskController picks up rows with status 0
	 * and treats 0 and 1 as not yet final.
	 */
	public static final int STATUS_QUEUED = 0;
	public static final int STATUS_EXECUTING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_PARTIAL = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_STOPPED = 5;
	public static final int STATUS_CANCELLED = 6;
	public static final int STATUS_CONTINUE = 7;
	
	public int id;
	public int type;
	public String username;
	public String system;
	public String client;	
	public String params;
	
	private Attributes attributes = null;
	private TaskParameters parameters = null;
	
	public Task(int id, int type, String username, String system, String client, String params) {
		this.id = id;
		this.type = type;
		this.username =username;
		this.system = system;
		this.client = client;
		this.params = params;
	}
	
	public static void main(String[] args) {
		Arguments arguments = Arguments.handle(args);
		// The joined arguments are only echoed to standard output.
		String input = String.join("|", args);
		System.out.println("Got: " + input);
		Task task = getById(arguments.getInt("taskid"));
		
		boolean success = TaskHandler.handle(task);
		
		DB.close();
		
		// System.exit ends the JVM here, so the lines after this block run only when the handler
		// returned false.
		if(success) {
			Log.log("Task successfully completed.");
			System.out.println("Task successfully completed.");
			Log.close();
			System.exit(0);
		}

		Log.log("Task partially completed.");
		System.out.println("Task partially completed.");
		Log.close();
		System.exit(2);
	}
	
	/**
	 * Returns null when no row matches or the query fails. If several rows match, the last one
	 * read wins.
	 */
	public static Task getById(int task_id) {
		Task newTask = null;
		ResultSet rs = DB.getData("SELECT `type`, `user`, `system`, `client`, `params` FROM queue_task WHERE id = " + task_id);
		try {
			while(rs.next()) {
				newTask = new Task(
						task_id, 
						rs.getInt("type"), 
						rs.getString("user"), 
						rs.getString("system"), 
						rs.getString("client"),
						rs.getString("params"));
			}		
			rs.close();
		} catch (Exception e) {
			Log.log("Failed to create task in Task.getById(task_id)");
			Log.logException(e);
		}
		return newTask;
	}

	public Attributes getAttributes() {
		// A fresh Attributes is read on every call and replaces the field, so each setter below
		// starts from the row as currently stored.
		this.attributes = Attributes.get(this.id);
		return attributes;
	}
	
	public void setName(String string) {
		getAttributes().setName(string);
	}

	public void setStatusDetails(String status) {
		getAttributes().setStatus(status);
	}
	
	public void setStatus(int status) {
		// The logged current status comes from the cached params JSON, not from the status column
		// being updated.
		int currentStatus = this.getParameters().getInt("status");
		Log.log("Current status of task is " + currentStatus + ". Setting status " +  status + ".");
		PreparedStatement ps = DB.prepareStatement("UPDATE queue_task SET `status` = ? WHERE `id` = " + this.id);
		try {
			ps.setInt(1, status);
			ps.executeUpdate();
		} catch (Exception e) {
			Log.log("cn.rallalin.setStatus FAILED!");
			Log.logException(e);
		}		
	}

	public TaskParameters getParameters() {
		// Parsed on first use only; later changes to params are not seen.
		if(this.parameters == null) {
			parameters = new TaskParameters(params);
		}
		return parameters;
	}
	
	/**
	 * The program that runs a task of this type in a child JVM, null for types without one.
	 */
	public String getExecutionPath() {
		// Several report types share one starter. For example, type 22 (AC_DASHBOARD_REPORTXTAB)
		// maps to ac/report/ReportXtab, and any unlisted type returns null.
		switch(this.type) {
			case TaskType.UM_REPORT:
			case TaskType.AC_REPORT:
			case TaskType.APM_REPORT:
			case TaskType.AC_SIMULATION_REPORT:		return "cn/fendalix/ReportStarter";
			case TaskType.UM_DASHBOARD:				return "um/dashboard/Dashboard";
			case TaskType.AC_DASHBOARD_USER:		return "ac/dashboard/useranalysis/UserAnalysis";
			case TaskType.AC_NOTIFICATION:			return "ac/notification/NotificationTaskHandler";
			case TaskType.AC_DASHBOARD_ROLE:		return "ac/dashboard/reportrole/RoleAnalysisTaskHandler";
			case TaskType.AC_DASHBOARD_REPORTXTAB: 	return "ac/report/ReportXtab";
			case TaskType.AC_DASHBOARD_DATA: 		return "ac/dashboard/legacyanalysis/DataAnalysis";
			case TaskType.AC_SCHEDULE_REPORTS:		return "ac/report/ScheduledReports";
			case TaskType.AC_TEST_EMAIL:			return "ac/notification/TestEmail";
			default: return null;
		}
	}
}
