/*
 * Resets and loads the fixture for ACD/100 and ACX/100 in one batch of SQL statements, then calls
 * ViolationLegacy and WorkflowRun for ACD/100. Rows are linked by matching on user names, role
 * names and risk signatures rather than on captured ids. For the same reason, userId, riskId and
 * causes answer SQL subquery text for callers to embed. These subqueries match on the name alone,
 * across all systems, so every name must be unique in its table.
 */
package ac.dashboard;

import ac.workflow.WorkflowRun;

import cn.DB;
import cn.Run;

/**
 * Test data of the AC dashboard and workflow jobs: system ACD/100 (nightly-job settings, email
 * settings, a workflow risk with two approvers and a message risk, users with violating roles)
 * and ACX/100 (no settings at all, one violating user).
 */
public class AcdData {

	/** Clears everything of ACD and ACX and loads the data anew. */
	public static void load() {
		String systems = "`system` IN ('ACD', 'ACX')";
		// Children are deleted before their parents, because their subqueries need the parent
		// rows. The per-system tables are dropped outright.
		Run.sql("DELETE FROM um_user_role WHERE " + systems,
				"DELETE FROM um_user WHERE " + systems,
				"DELETE FROM um_role WHERE " + systems,
				"DELETE FROM sod_crit_role WHERE rule_id IN (SELECT id FROM sod_rule WHERE " + systems + ")",
				"DELETE FROM sod_risk_approver WHERE risk_id IN (SELECT id FROM sod_rule WHERE " + systems + ")",
				"DELETE FROM sod_rule WHERE " + systems,
				"DELETE FROM sod_approvers WHERE " + systems,
				"DELETE FROM sod_group WHERE id IN (7101, 7102)",
				"DELETE FROM sod_approved_user WHERE " + systems,
				"DELETE FROM settings_sod WHERE " + systems,
				"DELETE FROM settings_sod_nightlyjob WHERE " + systems,
				"DELETE FROM sod_dashboard_document_language WHERE " + systems,
				"DELETE FROM sod_dashboard_legacyhistory WHERE " + systems,
				"DELETE FROM ac_workflow_header WHERE " + systems,
				"DELETE FROM queue_task WHERE " + systems,
				"DROP TABLE IF EXISTS sod_legacy_acd_100, sod_legacy_acx_100, ac_workflow_run_acd_100, ac_workflow_approvals_acd_100, sod_role_violation_count_acd_100");
		// Row-value IN lists pick the pairs. ACDUSER2 holds both critical roles, ACDUSER3 only the
		// plain one, and ACX users have no mail. ACDWF starts a workflow with frequency 1 and is
		// approved by ACDAPPR (substitute ACDSUB) and ACDAPPR2. ACDMSG and ACXMSG only carry
		// warning 1. ACX gets no settings rows.
		Run.sql("""
				INSERT INTO um_user (`system`, client, `user`, first_name, last_name, mail) VALUES
				('ACD','100','ACDUSER1','Ann','One','user1@acd.test'), ('ACD','100','ACDUSER2','Bob','Two','user2@acd.test'),
				('ACD','100','ACDUSER3','Cid','Three','user3@acd.test'), ('ACD','100','ACDAPPR','Ada','Approver','approver@acd.test'),
				('ACD','100','ACDAPPR2','Eve','Second','approver2@acd.test'), ('ACD','100','ACDSUB','Sam','Substitute','substitute@acd.test'),
				('ACD','100','ACDADMIN','Al','Admin','admin@acd.test'), ('ACX','100','ACXUSER1','Xia','One',NULL), ('ACX','100','ACXUSER2','Xu','Two',NULL)""",
				"""
				INSERT INTO um_role (`system`, client, `role`, description, `type`) VALUES ('ACD','100','ACD_CRIT','Critical role','S'),
				('ACD','100','ACD_OTHER','Other critical role','S'), ('ACD','100','ACD_PLAIN','Plain role','S'), ('ACX','100','ACX_CRIT','Critical role','S')""",
				"""
				INSERT INTO um_user_role (user_id, role_id, `system`, client) SELECT u.id, r.id, u.system, u.client FROM um_user u
				JOIN um_role r ON r.system = u.system AND r.client = u.client WHERE (u.user, r.role) IN
				(('ACDUSER1','ACD_CRIT'), ('ACDUSER2','ACD_CRIT'), ('ACDUSER2','ACD_OTHER'), ('ACDUSER3','ACD_PLAIN'), ('ACXUSER1','ACX_CRIT'))""",
				"INSERT INTO sod_group (id, `system`, client, rule_type, name) VALUES (7101,'ACD','100','crit_role','ACD roles'), (7102,'ACX','100','crit_role','ACX roles')",
				"""
				INSERT INTO sod_rule (`system`, client, group_id, rule_type, signature, name, description, risk_level, warning_id, workflow_autostart, workflow_frequency) VALUES
				('ACD','100',7101,'crit_role','ACDWF','Workflow risk','Needs approval','High',4,1,1),
				('ACD','100',7101,'crit_role','ACDMSG','Message risk','Shows a message','Medium',1,0,0),
				('ACX','100',7102,'crit_role','ACXMSG','Message risk','Shows a message','Low',1,0,0)""",
				"""
				INSERT INTO sod_crit_role (rule_id, role_id) SELECT s.id, r.id FROM sod_rule s JOIN um_role r ON r.system = s.system AND r.client = s.client
				WHERE (s.signature, r.role) IN (('ACDWF','ACD_CRIT'), ('ACDMSG','ACD_OTHER'), ('ACXMSG','ACX_CRIT'))""",
				"INSERT INTO sod_approvers (`system`, client, `user`, approver, email, substitute) VALUES ('ACD','100','ACDAPPR','Ada Approver','approver@acd.test','ACDSUB'), ('ACD','100','ACDAPPR2','Eve Second','approver2@acd.test',NULL)",
				"INSERT INTO sod_risk_approver (risk_id, approver_id) SELECT " + riskId("ACDWF") + ", id FROM sod_approvers WHERE `system` = 'ACD'",
				"""
				INSERT INTO settings_sod (`system`, client, workflow_notifications, workflow_notifications_email, workflow_notifications_language, email_settings)
				VALUES ('ACD','100','111111111','ac@acd.test','en','{"email_subject":"Test","email_subject_cn":"0","email_subject_ac":"1","email_subject_client":"1","email_logo_loc":"left","email_text":"Hello from ACD","email_color1":"63bda1","email_color2":"06041F"}')""",
				"""
				INSERT INTO settings_sod_nightlyjob (`system`, client, user_report_settings, role_report_settings) VALUES ('ACD','100',NULL,
				'{"doAnalysis":"TRUE","make_report":"TRUE","reportType":"roles","language":"en","summeryOnly":"X","showRiskGroup":"X","showRiskSystemReaction":"X","showRoleDescription":"X","roleType":"B","system":"ACD","client":"100"}')""",
				"INSERT INTO sod_dashboard_document_language (`system`, client, language_code) VALUES ('ACD','100','de')");
		// The return values are discarded, so these calls matter only for their effect on ACD/100.
		ViolationLegacy.getTable("ACD", "100");
		WorkflowRun.getTablename("ACD", "100");
		WorkflowRun.getApprovalTable("ACD", "100");
	}

	/** Queues a task of the type for the system and client with the JSON params; answers its id. */
	public static int task(int type, String system, String params) {
		Run.sql("INSERT INTO queue_task (`class`, `type`, `user`, `system`, client, params) VALUES ('nc', " + type + ", 'ACDADMIN', '" + system + "', '100', '" + params + "')");
		// The highest id is this task's only while no other task is inserted in between.
		return DB.getOneInt("SELECT MAX(id) FROM queue_task");
	}

	public static String userId(String user) {
		// The name is matched in every system, so a name repeated across systems makes the
		// subquery return more than one row.
		return "(SELECT id FROM um_user WHERE `user` = '" + user + "')";
	}

	public static String riskId(String signature) {
		return "(SELECT id FROM sod_rule WHERE signature = '" + signature + "')";
	}

	/** A role cause of a crit_role violation as the analysis stores it. */
	public static String causes(String role) {
		// For a role with id 12 this yields [{"c_id":-1,"r_id":12,"assign":true}].
		return "CONCAT('[{\"c_id\":-1,\"r_id\":', (SELECT id FROM um_role WHERE `role` = '" + role + "'), ',\"assign\":true}]')";
	}
}
