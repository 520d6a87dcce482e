package ac.workflow;

import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This Class is used to save and retrieve data for each workflow run.
 * Methods are used to set values from ResultSets and to insert values into the DB.
 *
 */
public class WorkflowRun {

	/**
	 * Codes are the Workflow STATUS values; public and also written directly by Workflow.
	 */
	public int status;
	
	private int id = -1;
	private int workflow_id;
	private String message;
	private String prevHandle;
	private Timestamp created;
	private int run;
	private SapUser admin;
	private boolean is_legacy;
	private boolean assigned;
	private JSONArray violation_json;
	
	private Workflow workflow = null;
	private HashMap<Role, Role> newAssignedRoles;
	private HashMap<Role, Role> oldAssignedRoles;
	
	/**
	 * @param message - Passed in on initiating the runs
	 */
	WorkflowRun(Workflow workflow, SapUser admin, JSONArray violation_json, String message, boolean isLegacy) {
		
		// If the header has not been saved yet, this is -1 and the run row will point nowhere.
		this.workflow_id = workflow.id;
		this.admin = admin;
		this.message = message;
		this.is_legacy = isLegacy;

		this.violation_json = violation_json;
		this.run = workflow.current_run;
		this.status = workflow.status;
	}

	public int getStatus() {
		
		return status;
	}
	
	public int getId() {
		
		return id;
	}
	
	public int getRun() {
		
		return run;
	}
	
	public String getMessage() {
		
		return message;
	}
	
	public SapUser getAdmin() {
		
		return admin;
	}
	
	public Boolean isLegacy() {
		
		return is_legacy;
	}
	
	public int getWorkflowRunId() {
		
		return id;
	}
	
	public String getHandle() {
		
		return prevHandle;
	}
	
	public Workflow getWorkflow(){
		
		if(workflow == null) {
			
			workflow = Workflow.getById(workflow_id);
		}
		
		return workflow;
	}
	
	
	public HashMap<Role, Role> getNewlyAssignedRoles() {

		if ( newAssignedRoles == null) {
			Log.log("ac.workflow WorkflowRun load roles");
			loadRoles();
		}

		return newAssignedRoles;
	}
	
	public HashMap<Role, Role> getOldAssignedRoles() {

		if ( oldAssignedRoles == null) {
			Log.log("ac.workflow WorkflowRun load roles");
			loadRoles();
		}

		return oldAssignedRoles;
	}
	
	/**
	 * Splits the roles in violation_json by their assign flag into the old and new maps; the JSON
	 * layout depends on the risk type, and other types leave both maps empty.
	 */
	private void loadRoles() {
		Log.log("ac.workflow WorkflowRun Retrieving and assigning roles to assigned/unassigned HashMaps");
		JSONObject nestedObject;
		JSONArray nestedArray;
		
		oldAssignedRoles = new HashMap<>();
		newAssignedRoles = new HashMap<>();
		
		Risk risk = getWorkflow().getRisk();
		
		// A null violation_json, as from an empty causes string, has no roles.
		JSONArray causes = violation_json == null ? new JSONArray() : violation_json;
		
		for(int i = 0; i < causes.length(); i++) {
			nestedArray = new JSONArray();
			
			switch(risk.type) {
		
			// add crit tcode roles
			case "crit_tcode":
				nestedObject = causes.getJSONObject(i);
				nestedArray = nestedObject.getJSONArray("role");
				 setAssignments(nestedArray);
				
				break;
			
			// add sod_func roles from each act
			case "sod_func":
				nestedObject = causes.getJSONObject(i);
				JSONArray acts = nestedObject.getJSONArray("acts");
				for (int j = 0; j < acts.length(); j++) {
				    JSONObject innerObject = acts.getJSONObject(j);
				    if (innerObject.has("role")) {
				        nestedArray = innerObject.getJSONArray("role");
				        setAssignments(nestedArray);
				    }
				}
					break;
					
				case "sod_role2":
					// For this type each entry is itself the array of role objects.
					nestedArray = causes.getJSONArray(i);
					setAssignments(nestedArray);
					break;
				default:
					break;
			}
			
		}
	}
	
	/**
	 * Entries with r_id 0 are skipped; c_id -1 means no child, stored as a null value, and a later
	 * entry with the same r_id replaces the earlier one.
	 */
	private void setAssignments(JSONArray nestedArray) {
		for(int j = 0; j < nestedArray.length(); j++) {
			JSONObject causeObject = nestedArray.getJSONObject(j);
			int rId = causeObject.getInt("r_id");
			int cId = causeObject.getInt("c_id");
			Boolean assign = causeObject.getBoolean("assign");
			if(rId != 0) {
				if(!assign) {	//not assigned. 
					if(cId != -1) {	//c_id has a value, it should be added as a child of r_id
						newAssignedRoles.put(Role.getById(rId), Role.getById(cId));
					}else {
						newAssignedRoles.put(Role.getById(rId), null);
					}
				}else {
					if(cId != -1) {	//c_id has a value, it should be added as a child of r_id
						oldAssignedRoles.put(Role.getById(rId), Role.getById(cId));
					}else {
						oldAssignedRoles.put(Role.getById(rId), null);
					}
				}
			}
		}
	}
	
	
	/**
	 * Only status and run are updated on an existing row; message, causes and admin are written
	 * once at insert.
	 */
	public void save() {
		
		String tablename = getTablename(getWorkflow().user.system, getWorkflow().user.client);
		
		if ( id > 0) {
			
			// update run
			DB.update("""
					UPDATE `%s` SET
						`status`	= %s,
						`run`		= %s
					WHERE id = %s;
				""".formatted(tablename, status, run, id));
					
		} else {
			
			// create run
			PreparedStatement insert = DB.prepareStatementInsert("""
					INSERT INTO `%s`
						( 	`admin`, `admin_system`, `admin_client`,
							`workflow_id`, `is_legacy`, `message`,
							`violation_json`, `status`, `run`
						)
					VALUES
						(	?, ?, ?,
							?, ?, ?,
							?, ?, ?
						);
				""".formatted(tablename));
			try {
				insert.setString(1, admin.username);
				insert.setString(2, admin.system);
				insert.setString(3, admin.client);
				insert.setInt(4, workflow_id);
				insert.setInt(5, (is_legacy) ? 1 : 0);
				insert.setString(6, message);
				// A null violation_json is stored as NULL.
				insert.setString(7, violation_json == null ? null : violation_json.toString());
				insert.setInt(8, status);
				insert.setInt(9, run);

				insert.executeUpdate();

				ResultSet rs = insert.getGeneratedKeys();
				if (rs.next()) {
					id = rs.getInt(1);
				}
			} catch (Exception e) {
				Log.log("WorkflowRun.save FAILED insert!");
				Log.logException(e);
			}
		}
	}
		
	/**
	 * Loads the latest run for this workflow from the database.
	 */
	
	static ArrayList<WorkflowRun> getForWorkflow(Workflow workflow) {
		
		// Sorted by run descending and only the first row read, so the list holds just the newest
		// run, or is empty.
		ArrayList<WorkflowRun> runs = new ArrayList<>();
		
		String table = getTablename(workflow.user.system, workflow.user.client);
		ResultSet rs = DB.getData("""
				SELECT * FROM `%s` WHERE `workflow_id` = %s ORDER BY `run` DESC;
				""".formatted(table, workflow.id));
		
		try {
			if(rs.next()) {
				runs.add(fromResultSet(workflow, rs));
			}
		} catch (Exception e) {
			Log.log("WorkflowRun.getForWorkflow FAILED!");
			Log.logException(e);
		}
		
		return runs;
	}
		
	/**
	 * Creates a run by reading the current row of the ResultSet rs.
	 */
	private static WorkflowRun fromResultSet(Workflow workflow, ResultSet rs) {
		
		WorkflowRun run = null;
		
		try {
			SapUser admin = new SapUser(rs.getString("admin"), rs.getString("admin_system"), rs.getString("admin_client"));
			// An empty violation_json is read as null, as startWorkflow makes it from empty causes.
			String violation_json = rs.getString("violation_json");
			run = new WorkflowRun(workflow, admin, Utils.isEmpty(violation_json) ? null : new JSONArray(violation_json), rs.getString("message"), rs.getBoolean("is_legacy"));
			run.id = rs.getInt("id");
			run.run = rs.getInt("run");
			run.status = rs.getInt("status");
			
			run.assigned = rs.getBoolean("assigned");

			run.created = rs.getTimestamp("created");
			run.prevHandle = rs.getString("prev_handle");
			// Set to the caller's header so getWorkflow does not load it again.
			run.workflow = workflow;
			
		} catch (Exception e) {
			
			Log.log("WorkflowRun.fromResultSet ");
			Log.logException(e);
		}
		
		return run;
	}
	
	public static WorkflowRun getById(int id, String system, String client) {
		
		WorkflowRun run = null;
		
		String sql = "	SELECT * FROM `%s` AS r WHERE r.id = %s ;\n".formatted(
			getTablename(system, client), id);
		
		Log.log("WorkflowRun getById: " + sql);
		
		ResultSet rs = DB.getData(sql);

		try {
			if (rs.next()) {
				
				// The header is loaded fresh, so this run is a different object from the one in
				// its runs list.
				Workflow workflow = Workflow.getById(rs.getInt("workflow_id"));
				run = fromResultSet(workflow, rs);
			}
			rs.close();
			
		} catch (Exception e) {
			Log.log("ac.notification.Workflow getWorkflowFromHandle loading workflow FAILED!");
			Log.logException(e);
		}
		
		return run;
	}

	
/**
 * Method used to create the tablenames based on dynamic system and client parameters.
 * This also creates the tables if they don't exist in the database. 
 */
	public static String getTablename(String system, String client) {
		// One table per system and client, lowercased; the values go into the SQL name unescaped.
		String tablename = "ac_workflow_run_" + system.toLowerCase() + "_" + client.toLowerCase();

		// make if it does not yet exist
		if ( !DB.isTable(tablename)) {
			DB.update("""
				CREATE TABLE `%s` (
				  `id` int NOT NULL AUTO_INCREMENT,
				  `admin` varchar(12) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,
				  `admin_system` char(3),
				  `admin_client` char(3),
				  `workflow_id` int NOT NULL,
				  `is_legacy` int NOT NULL DEFAULT '0',
				  `prev_handle` char(32) NULL DEFAULT NULL,
				  `status` tinyint NOT NULL DEFAULT '0',
				  `message` text CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,
				  `violation_json` mediumtext CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci,
				  `assigned` tinyint(1) NOT NULL DEFAULT '0',
				  `run` int NOT NULL DEFAULT '0',
				  `created` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
				  PRIMARY KEY (`id`)
				) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
				""".formatted(tablename));
		}

		return tablename;
	}
	

	/**
	 * This method generates the tablename to be used for ac_workflow_approvals
	 * The tablename is based on the dynamic System and Client parameters.
	 * The method also creates the table if it does not exist in the db. 
	 */

	public static String getApprovalTable(String system, String client) {
		String tablename = "ac_workflow_approvals_" + system.toLowerCase() + "_" + client.toLowerCase();

		// make if it does not yet exist
		if (!DB.isTable(tablename)) {
			DB.update("""
					CREATE TABLE `%s` (
					  `id` int NOT NULL AUTO_INCREMENT,
					  `run_id` int NOT NULL,
					  `username` varchar(12) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,
					  `comment` text CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,
					  `status` tinyint NOT NULL DEFAULT '0',
					  `created` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
					  PRIMARY KEY (`id`)
					) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
					""".formatted(tablename));
		}
		return tablename;
	}	
}
