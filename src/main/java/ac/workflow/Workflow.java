/*
 * Keeps one approval workflow header per risk and user (username, system, client) in
 * ac_workflow_header, and keeps its runs through WorkflowRun in a run table for each system and
 * client. startWorkflow is the entry point: createWorkflow finds or inserts the header, sets it to
 * pending and raises its run count, then a new WorkflowRun is built from that header and saved
 * with it. getById loads a header together with its runs, and save writes the header before each
 * run in the runs list. Headers and runs share the same status codes.
 */
package ac.workflow;

import ac.risk.Approver;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;

public class Workflow {

	/**
	 * Status codes stored in the status column of both header and run rows; getStatusString maps
	 * each one to a translated label.
	 */
	public static final int STATUS_QUEUED = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_APPROVED = 2;
	public static final int STATUS_REJECTED = 3;
	public static final int STATUS_CANCELLED = 4;
	public static final int STATUS_AUTO_CANCELLED = 5;
	public static final int STATUS_OVERRIDDEN = 6;
	public static final int STATUS_LINKED = 7;

	/**
	 * A code outside 0 to 7 falls to the default and returns untranslated text that names the
	 * code, so 9 gives "Invalid status code: 9".
	 */
	public static String getStatusString(int status, Translator translator) {
		return switch (status) {
			case STATUS_QUEUED -> translator.getText("Queued");
			case STATUS_PENDING -> translator.getText("Pending");
			case STATUS_APPROVED -> translator.getText("Approved");
			case STATUS_OVERRIDDEN -> translator.getText("Overridden");
			case STATUS_REJECTED -> translator.getText("Rejected");
			case STATUS_CANCELLED -> translator.getText("Cancelled");
			case STATUS_AUTO_CANCELLED -> translator.getText("Auto Cancelled");
			case STATUS_LINKED -> translator.getText("Linked");
			default -> "Invalid status code: " + status;
		};
	}
	
	/**
	 * Creates or reuses the workflow for this user/risk combination and adds a new run to it.
	 */
	static WorkflowRun startWorkflow(SapUser admin, SapUser user, Risk risk, String causes_as_json_string, String message) {
		
		// The header must be saved here first, because the run constructor copies workflow.id,
		// current_run and status, and an unsaved header would give the run id -1. createWorkflow
		// leaves the status pending and current_run one higher, so a count of 2 becomes 3 and the
		// new run records run 3.
		Workflow workflow = createWorkflow(user, risk);
		
		// A null or empty causes string becomes a null cause array, which WorkflowRun stores as
		// NULL and later reads as having no roles.
		JSONArray violation_causes = (Utils.isEmpty(causes_as_json_string)) ? null : new JSONArray(causes_as_json_string);
		WorkflowRun workflowRun = new WorkflowRun(workflow, admin, violation_causes, message, true);
		
		workflow.runs.add(workflowRun);
		// This second save updates the header and saves each run in the list; only the new run
		// still has id -1 and is inserted, while loaded runs are updated.
		workflow.save();
		
		return workflowRun;
	}
	
	static Workflow createWorkflow(SapUser user, Risk risk) {

		// check if this user/risk combination already has a workflow
		Workflow workflow = getWorkflow( risk.id, user);

		// if it did not, make it
		if ( workflow == null) {

			Log.log("Workflow.createWorkflow new workflow for '%s', %s.".formatted(risk.id, user.toFullString()));
			workflow = new Workflow(risk.id, user);
		} else {

			Log.log("AC_Workflow_Header::createWorkflow existing workflow for '%s', %s.".formatted(
				risk.id, user.toFullString()));
			// if status is still queued,
			// Abort the current create
			if ( workflow.status ==  STATUS_QUEUED) {

				// Only a header that is still queued has its queued run marked auto cancelled;
				// getRunbyStatus returns null when the loaded runs hold no queued run, and then
				// nothing is changed.
				WorkflowRun currentRun = workflow.getRunbyStatus(Workflow.STATUS_QUEUED);
				if (currentRun != null) {
					currentRun.status = STATUS_AUTO_CANCELLED;
					currentRun.save();
				}
			}
		}

		// New and reused headers both end pending with the run count raised by one, so a new
		// header starts at run 1.
		workflow.status = STATUS_PENDING;

		// update count
		workflow.current_run++;


		// save header
		workflow.save();
		return workflow;
	}

	/**
	 * Prepared once on first use and reused by all later calls, with its parameter reset on each
	 * call.
	 */
	private static PreparedStatement PS_pendingWorkflow = null;
	
	/**
	 * True only when the header with this id is pending or linked; an id with no header row, such
	 * as 0, counts 0 and gives false.
	 */
	static boolean isPendingWorkflow(int workflow_id) {

		if (PS_pendingWorkflow == null) {

			PS_pendingWorkflow = DB.prepareStatement("""
				SELECT COUNT(id) FROM `ac_workflow_header`
				WHERE	`id` = ? AND
						`status` IN (%s, %s)
				""".formatted(STATUS_PENDING, STATUS_LINKED));
		}
		try {

			PS_pendingWorkflow.setInt(1, workflow_id);
		
		} catch (Exception e) {

			Log.log("Workflow.isPendingWorkflow FAILED setting data!");
			Log.logException(e);
		}
		// A failure while setting the id is only logged, and the query still runs.
		return DB.preparedStatementGetCount(PS_pendingWorkflow) > 0;
	}
	
	private static Workflow getWorkflow(int risk_id, SapUser user) {

		PreparedStatement ps = DB.prepareStatement("""
			SELECT id FROM ac_workflow_header
			WHERE risk_id = ? AND `username` = ? AND `system` = ? AND `client` = ?
		""".trim());

		try {

			ps.setInt(1, risk_id);
			ps.setString(2, user.username);
			ps.setString(3, user.system);
			ps.setString(4, user.client);

		} catch (Exception e) {

			Log.log("Workflow.getWorkflow FAILED!");
			Log.logException(e);
		}
		int workflow_id = DB.preparedStatementGetCount(ps);
		return (workflow_id > 0) ? getById(workflow_id) : null;
	}

	/**
	 * Returns null when no row has this id. runs holds what WorkflowRun.getForWorkflow returns,
	 * which is at most the run with the highest run number.
	 */
	public static Workflow getById(int workflow_id) {

		Workflow workflow = null;

		PreparedStatement ps = DB.prepareStatement("SELECT * FROM ac_workflow_header WHERE id = ?");

		try {
			ps.setInt(1, workflow_id);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				workflow = new Workflow(rs.getInt("risk_id"), 
						new SapUser(rs.getString("username"), rs.getString("system"), rs.getString("client")));
				
				workflow.id = workflow_id;
				workflow.current_run = rs.getInt("run");
				workflow.status = rs.getInt("status");
				workflow.latest_approval= rs.getTimestamp("latest_approval");
				workflow.runs = WorkflowRun.getForWorkflow(workflow);
			}
		} catch (Exception e) {
			Log.log("Workflow.getById FAILED!");
			Log.logException(e);
		}
		return workflow;
	}

	// risk data

	final int risk_id;
	public final SapUser user;

	// prev approval data
	private ArrayList<WorkflowRun> runs = new ArrayList<>();

	// database data
	int id = -1;
	/**
	 * A new header starts pending at run 0 with id -1, and id stays -1 until save inserts the row.
	 */
	int status = STATUS_PENDING;
	int current_run = 0;
	Timestamp latest_approval = null;
	
	// approver and substitute approver emails, one entry per approver of the risk
	private ArrayList<String> approverEmails;
	/**
	 * Both lists are filled together, one entry per approver in the same order, so index i of each
	 * list refers to the same approver.
	 */
	private ArrayList<String> substituteEmails;
	
	private Workflow(int risk_id, SapUser user) {

		this.risk_id = risk_id;
		this.user = user;
	}
	
	/**
	 * Filled from the risk on the first call to either getter, then reused by later calls.
	 */
	public ArrayList<String> getApproverEmails() {
		if(approverEmails == null) {
			initializeApproverEmails();
		}
		return approverEmails;
	}
	
	public String[] getSubstituteEmails() {
		if(substituteEmails == null) {
			initializeApproverEmails();
		}
		return substituteEmails.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	public Risk getRisk () {
		return Risk.getById(risk_id);
	}
	
	private void initializeApproverEmails() {
		approverEmails = new ArrayList<String>();
		substituteEmails = new ArrayList<String>();
		for(Approver app : getRisk().getMultiApprovers()) {
			approverEmails.add(app.email);
			substituteEmails.add(app.getSubEmail());
		}
	}
	
	
	/**
	 * Returns the first run in list order that has this status, or null if none has it.
	 */
	public WorkflowRun getRunbyStatus(int status) {
		
		Log.log("ac/workflow/Workflow.java getRunbyStatus() get run with status " + status);
		
		for(WorkflowRun run : runs) {
			
			if(run.status == status) {
				
				Log.log("ac/workflow/Workflow.java getRunbyStatus() found run " + run.getId());
				return run;
			}
		}
		
		Log.log("ac/workflow/Workflow.java getRunbyStatus() did not find a run, returning null");
		
		return null;
	}
	
	public WorkflowRun getRunbyId(int runId) {
		
		Log.log("ac/workflow/Workflow.java getRunbyId() get run with id " + runId);
		
		for(WorkflowRun run : runs) {
			
			if(run.getId() == runId) {
				
				Log.log("ac/workflow/Workflow.java getRunbyId() found run ");
				return run;
			}
		}
		
		Log.log("ac/workflow/Workflow.java getRunbyId() did not find a run, returning null");
		
		return null;
	}
	
	//Adds/updates the workflow header. Then update/add the runs for WF. 
	private void save() {

		// An id above 0 means the header row already exists. Otherwise the row is inserted and id
		// takes the generated key; if the insert fails, id stays -1 and the next save tries
		// another insert.
		if ( id > 0) {

			PreparedStatement update = DB.prepareStatement("""
				UPDATE `ac_workflow_header` SET 
					`run` = ?,
					`status` = ?
				WHERE `id` = ?;
				""");
			try {
				update.setInt(1, current_run);
				update.setInt(2, status);
				update.setInt(3, id);

				update.executeUpdate();

			} catch (Exception e) {

				Log.log("Workflow.save FAILED update!");
				Log.logException(e);
			}
		} else {

			PreparedStatement insert = DB.prepareStatementInsert("""
				INSERT INTO `ac_workflow_header` (`risk_id`, `username`, `system`, `client`, `status`, `run`)
				VALUES (?, ?, ?, ?, ?, ?);
				""");
			try {
				insert.setInt(1, risk_id);
				insert.setString(2, user.username);
				insert.setString(3, user.system);
				insert.setString(4, user.client);
				insert.setInt(5, status);
				insert.setInt(6, current_run);

				insert.executeUpdate();

				ResultSet rs = insert.getGeneratedKeys();
				if (rs.next()) {
					id = rs.getInt(1);
				}
			} catch (Exception e) {
				Log.log("Workflow.save FAILED insert!");
				Log.logException(e);
			}
		}

		// save all runs
		for (WorkflowRun run : runs) {
			// Runs are written after the header, and each run inserts the header id it copied when
			// it was built.
			run.save();
		}

	}
}
