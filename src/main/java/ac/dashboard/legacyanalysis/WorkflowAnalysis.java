package ac.dashboard.legacyanalysis;

import ac.dashboard.ViolationLegacy;
import ac.workflow.WorkflowRun;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the system and client of the last analyze call in static fields, so only one system and
 * client combination can be analyzed at a time in this process.
 */
class WorkflowAnalysis {
	/**
	 * Maps a user id to the risk ids of that user's workflows with status 1; filled only by
	 * loadPendingWorkflowData and never cleared, so a second load adds duplicate risk ids.
	 */
	private final static HashMap<Integer, ArrayList<Integer>> pendingWorkflows = new HashMap<>();

	private static String system, client;
	
	/**
	 * Sets the static system and client first, because every query below reads them; then removes
	 * stale approvals and auto-cancels the pending workflows whose violation is gone.
	 */
	static void analyze(String system, String client) {
		WorkflowAnalysis.system = system;
		WorkflowAnalysis.client = client;

		Log.log("WorkflowAnalysis Removing no longer used approvals.");
		removeApprovalsNotUsed();
		
		Log.log("WorkflowAnalysis Auto cancelling pending workflows without violation.");
		loadPendingWorkflowData();
		PreparedStatement ps_checkViolation = DB.prepareStatement("SELECT COUNT(*) FROM `"+ViolationLegacy.getTable(system, client)+"` AS sl WHERE sl.risk_id = ? AND sl.user_id = ? ;");
		try {
			for(int user_id : pendingWorkflows.keySet()) {
				for(int risk_id : pendingWorkflows.get(user_id)) {
					ps_checkViolation.setInt(1, risk_id);
					ps_checkViolation.setInt(2, user_id);
					if(DB.preparedStatementGetCount(ps_checkViolation) == 0)
						checkAndAutoCancelWorkflow(user_id, risk_id);
				}
			}
		} catch (Exception e) {
			Log.log("WorkflowAnalysis.analyze FAILED!");
			Log.logException(e);
		}
	}
	

	/*
	 * Remove approvals for user and risk combinations that no longer have any violation.
	 */
	private static void removeApprovalsNotUsed() {
		Log.log("WorkflowAnalysis.removeApprovalsNotUsed starting.");
		
		// Get the PreparedStatement to count number of violations found by a user and a risk.
		PreparedStatement ps_checkViolation = DB.prepareStatement("SELECT COUNT(*) FROM `"+ViolationLegacy.getTable(system, client)+"` AS sl WHERE sl.risk_id = ? AND sl.user_id = ? ;");
		
		// Get the PreparedStatement to remove an approval for a user and a risk.
		PreparedStatement ps_deleteApproval = DB.prepareStatement("	DELETE FROM sod_approved_user\n" + 
				"	WHERE\n" + 
				"		`risk_id` = ? AND\n" + 
				"		`username` = ? AND\n" + 
				"		`system` = ? AND\n" + 
				"		`client` = ? ;\n" + 
				"");
		
		Log.log("WorkflowAnalysis.removeApprovalsNotUsed get current approvals.");
		// Joining on um_user drops approvals whose username has no user in this system and client,
		// so those approvals are never checked or deleted.
		PreparedStatement ps_approvals = DB.prepareStatement("SELECT sau.risk_id, sau.username, u.id AS user_id\n" + 
				"FROM sod_approved_user AS sau\n" + 
				"JOIN um_user AS u ON u.user = sau.username AND u.system = ? AND u.client = ?\n" + 
				"WHERE sau.system = ? AND sau.client = ?;\n" + 
				"");
		
		// A counter to count how many approvals was deleted.
		int count = 0;
		
		// Any exception stops the loop, so approvals after the failing row are kept, and count
		// still reports the deletions made before the failure.
		try {
			ps_approvals.setString(1, system);
			ps_approvals.setString(2, client);
			ps_approvals.setString(3, system);
			ps_approvals.setString(4, client);
			ResultSet rs = ps_approvals.executeQuery();
			
			// Go through each approval.
			while(rs.next()) {
				// Set user and risk to the PreparedStatement to check for any violations.
				ps_checkViolation.setInt(1, rs.getInt("risk_id"));
				// The violation table is keyed by user id while sod_approved_user is keyed by
				// username, which is why the query returns both.
				ps_checkViolation.setInt(2, rs.getInt("user_id"));
				
				// If there are no violations, we can remove this approval.
				if(DB.preparedStatementGetCount(ps_checkViolation) == 0) {
					// Set information for the PreparedStatement to delete the approval.
					ps_deleteApproval.setInt(1, rs.getInt("risk_id"));
					// Deletes by username rather than user id, matching how sod_approved_user
					// stores the approval.
					ps_deleteApproval.setString(2, rs.getString("username"));
					ps_deleteApproval.setString(3, system);
					ps_deleteApproval.setString(4, client);
					
					// Execute deletion of approval and increase counter.
					ps_deleteApproval.execute();
					count++;
				}
			}
			
		} catch (Exception e) {
			Log.log("WorkflowAnalysis.removeApprovalsNotUsed FAILED!");
			Log.logException(e);
		}
		
		Log.log("WorkflowAnalysis.removeApprovalsNotUsed removed %s approvals not in use.".formatted(count));
	}

	/**
	 * Created lazily on first use and then reused; the run statement embeds the run table name for
	 * the system and client set at that time.
	 */
	private static PreparedStatement ps_autocancel = null;
	private static PreparedStatement ps_autocancel_run = null;
	
	/**
	 * Does nothing unless loadPendingWorkflowData has put this user and risk into
	 * pendingWorkflows; otherwise sets status 5 on the header and then on the matching run.
	 */
	private static void checkAndAutoCancelWorkflow(int user_id, int risk_id) {
		if(pendingWorkflows.containsKey(user_id)) {
			if(pendingWorkflows.get(user_id).contains(risk_id)) {
				// Both statements are prepared together here, so checking one for null covers
				// both.
				if(ps_autocancel == null) {
					// Get PreparedStatement to cancel workflow.
					ps_autocancel = DB.prepareStatement("UPDATE ac_workflow_header SET `status` = 5\n" + 
							"WHERE risk_id = ? AND username = (SELECT user FROM um_user WHERE id = ?);");
					
					// Get runtable for this client and system.
					String runTable = WorkflowRun.getTablename(system, client);
					// Get PreparedStatement to cancel workflow run.
					ps_autocancel_run = DB.prepareStatement("UPDATE `" + runTable + "` SET `status` = 5\n" + 
							"WHERE id = (\n" + 
							"SELECT run.id FROM ac_workflow_header AS header\n" +
							"JOIN `"+runTable+"` AS run ON run.workflow_id = header.id AND run.run = header.run\n" + 
							"JOIN um_user ON um_user.user = header.username AND um_user.system = ? AND um_user.client = ?\n" + 
							"WHERE header.risk_id = ? AND um_user.id = ?);");
				}
				
				// The header is updated before the run, and the run lookup does not filter on
				// header status, so it still finds the run after the header has changed. If the
				// second update fails, the header stays changed.
				try {
					Log.log("LegacyComparisonListener.checkAndAutoCancelWorkflow cancel workflow for risk #"+risk_id);
					// Cancel workflow for risk and user.
					ps_autocancel.setInt(1, risk_id);
					ps_autocancel.setInt(2, user_id);
					ps_autocancel.executeUpdate();
					
					Log.log("LegacyComparisonListener.checkAndAutoCancelWorkflow cancel workflow run for risk #"+risk_id);
					// Cancel workflow run for risk and user.
					ps_autocancel_run.setString(1, system);
					ps_autocancel_run.setString(2, client);
					ps_autocancel_run.setInt(3, risk_id);
					ps_autocancel_run.setInt(4, user_id);
					ps_autocancel_run.executeUpdate();					
				} catch (Exception e) {
					Log.log("LegacyComparisonListener.checkAndAutoCancelWorkflow FAILED!");
					Log.logException(e);
				}
			}
		}
	}
	
	/**
	 * Appends to pendingWorkflows without clearing it; a failure partway keeps the rows already
	 * read.
	 */
	private static void loadPendingWorkflowData() {
		// Load user id and risk id for all Pending workflows.
		PreparedStatement ps = DB.prepareStatement("SELECT um_user.id, risk_id FROM ac_workflow_header\n" +
				"JOIN um_user ON um_user.user = username AND um_user.system = ? AND um_user.client = ?\n" + 
				"WHERE status = 1 ;");
		
		try {
			ps.setString(1, system);
			ps.setString(2, client);
			// Execute query and store result into HashMap.
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// Create ArrayList if there is not one for the user.
				if(!pendingWorkflows.containsKey(rs.getInt(1)))
					pendingWorkflows.put(rs.getInt(1), new ArrayList<>());
				
				// Add risk_id to ArrayList for the user.
				pendingWorkflows.get(rs.getInt(1)).add(rs.getInt(2));
			}
		} catch (Exception e) {
			Log.log("LegacyComparisonListener.loadPendingWorkflowData FAILED!");
			Log.logException(e);
		}
	}
}
