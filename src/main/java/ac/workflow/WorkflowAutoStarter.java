package ac.workflow;

import ac.dashboard.ViolationLegacy;
import ac.notification.NotificationTaskHandler;
import ac.risk.Risk;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.SapUser;
import cn.Translator;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Starts workflows to approve rules that are reporting violations,
 * when the time since the last approval is more than the approval frequency
 */
public class WorkflowAutoStarter {

	/**
	 * Resolved once in the default language, not per user.
	 */
	private static final String AUTOTEXT = Translator.getDefaultText("Auto started from server");
	
	/**
	 * Runs per system and client, starting a run for each violating user whose rule has autostart
	 * on, whose header is not open and whose approval is overdue.
	 */
	public static void checkForWorkflows(String system, String client) {
		
		Log.log("AC.Workflow.WorkflowAutostarter checkForWorkflows started");
		
		// Runs started here name this fixed user as the admin.
		SapUser admin =  new SapUser("Autonomous", system, client);
		
		// get all violations of rules that have workflow autostart enabled
		ResultSet rs = DB.getData("""
			SELECT distinct r.id AS risk_id, r.workflow_frequency,
				h.latest_approval, h.id as workflow_id,
				v.user_id, v.causes,
				au.timestamp AS approval_date
			FROM `%s` AS v
			JOIN um_user AS u ON u.id = v.user_id
			JOIN sod_rule AS r ON r.id = v.risk_id
			LEFT JOIN `ac_workflow_header` h ON r.id = h.risk_id AND h.username = u.user AND h.system = u.system AND h.client = u.client
			LEFT JOIN `sod_approved_user` AS au ON au.risk_id = v.risk_id AND au.username = u.user AND au.system = u.system AND au.client = u.client
			WHERE r.workflow_autostart = 1;
			""".formatted(ViolationLegacy.getTable(system, client)).trim());
		
		ArrayList<WorkflowRun> createdRuns = new ArrayList<>();
		
		try {
			while (rs.next()) {
				
				// With no header the left join yields null, read as 0, which is never pending, so
				// a new header is created.
				int workflow_id = rs.getInt("workflow_id");
				Frequency freq = new Frequency(rs.getInt("workflow_frequency"));
				Date latest_approval =  rs.getDate("latest_approval");
				Date approval_date =  rs.getDate("approval_date");
				
				// Only create a new run if the previous workflow is closed
				// and if freqency is overdue
				if(!Workflow.isPendingWorkflow(workflow_id) && freq.isOverdue(new Date[]{latest_approval, approval_date})) {
				
					SapUser user = SapUser.getById(rs.getInt("user_id"));
					Risk risk = Risk.getById(rs.getInt("risk_id"));
					String violation_json = rs.getString("causes");
					// Each created run is collected so notifications go out once at the end.
					createdRuns.add(Workflow.startWorkflow(admin, user, risk, violation_json,  AUTOTEXT));
				}
			}
		} catch (Exception e) {
			// A failure stops reading the remaining rows, but runs created so far are still
			// notified.
			Log.log("AC.Workflow.WorkflowAutostarter.checkForWorkflows FAILED while reading data");
			Log.logException(e);
		}
		
		// hand all created runs to the notification handler at once
		if(!createdRuns.isEmpty()) {
			NotificationTaskHandler.publicEmailHandler(createdRuns, system, client);
		}
		
		Log.log("AC.Workflow.WorkflowAutostarter.checkForWorkflows found %s runs to start".formatted(createdRuns.size()));
	}
}
