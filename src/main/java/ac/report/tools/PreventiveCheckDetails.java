/*
 * Loads preventive check violations for a handle from a per-system, per-client violation table
 * joined with risk rules. The results are either one aggregated summary or one object per
 * violation row. Both query methods prepare their statement lazily in a static field and pass each
 * row through the private constructor. The constructor replaces nulls with empty text,
 * deduplicates comma-separated user and approver lists, and shortens long text.
 */
package ac.report.tools;

import ac.report.PreventiveCheckLog;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PreventiveCheckDetails {
	
	public final String risk_ids;
	public final String risks;
	public final String usernames;
	public final String approvers;
	/**
	 * Only getPreventiveCheckDetails sets this, from whether an approved-user timestamp was found.
	 * Summaries always keep false.
	 */
	public boolean approved = false;
	
	
	/**
	 * risk_ids is stored unshortened. risks, usernames and approvers are cut to 1000 characters
	 * plus "...", the latter two only after deduplication.
	 */
	private PreventiveCheckDetails(String risk_ids, String risks, String usernames, String approvers) {
		risk_ids = risk_ids == null ? "" : risk_ids;
		risks = risks == null ? "" : risks;
		usernames = usernames == null ? "" : usernames;
		approvers = approvers == null ? "" : approvers;
		
		// Ensure strings are not too long!
		this.risk_ids = risk_ids;
		if (risks.length() > 1000) {
			this.risks = risks.substring(0, 1000) + "...";
		} else {
			this.risks = risks;
		}

		if (approvers.length() > 0) {
			// Splitting on "," and joining with ", " turns "u1,u2,u1" into a list without the
			// repeated u1.
			String[] approverList = approvers.split(",");
			String approverString = String.join(", ", Utils.unique(approverList));
			if (approverString.length() > 1000) {
				this.approvers = approverString.substring(0, 1000) + "...";
			} else {
				this.approvers = approverString;
			}
		} else {
			this.approvers = approvers;
		}

		if (usernames.length() > 0) {
			String[] users = usernames.split(",");
			String userString = String.join(", ", Utils.unique(users));
			if (userString.length() > 1000) {
				userString = userString.substring(0, 1000) + "...";
			}
			this.usernames = userString;
		} else {
			this.usernames = usernames;
		}
	}

	
	private static PreparedStatement PC_SUMMARY = null;
	/**
	 * Returns empty details when no row matches or the query fails. The error is logged and not
	 * thrown.
	 */
	public static PreventiveCheckDetails getPreventiveCheckDetailsSummary(String handle, String system, String client) {
		PreventiveCheckDetails pcd = new PreventiveCheckDetails("", "", "", "");
		
		// The statement is built once, so the table chosen from the first call's system and client
		// is used by every later call of this method.
		if (PC_SUMMARY == null) {
			String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
			PC_SUMMARY = DB.prepareStatement(("""
					SELECT
						GROUP_CONCAT(r.signature) AS risk_ids,
						GROUP_CONCAT(r.name) AS risks,
						GROUP_CONCAT(username) AS usernames,
						GROUP_CONCAT(approver) AS approvers
					FROM `%s` AS pv
					JOIN sod_rule AS r ON r.id = pv.rule_id
					WHERE handle = ?
					GROUP BY handle;
					""").formatted(violationTable));
		}
		
		try {
			PC_SUMMARY.setString(1, handle);
			ResultSet rs = PC_SUMMARY.executeQuery();
			// Filtering on one handle and grouping by handle yields at most one row, so at most
			// one replacement of the empty default happens.
			while(rs.next()) {
				String risk_ids = rs.getString(1);
				String risks = rs.getString(2);
				String users = rs.getString(3);
				String approvers = rs.getString(4);
				
				// Here users is the whole concatenated list, so it is blanked only when the entire
				// value equals "dummy".
				pcd = new PreventiveCheckDetails(risk_ids, risks, (users == null ? "" : (users.equals("dummy") ? "" : users)),approvers);
			}
			rs.close();
			
		} catch (Exception e) {
			Log.log("Trouble getting summary details for handle: "+handle);
			Log.logException(e);
		}
		
		return pcd;
	}
	

	private static PreparedStatement PC_DETAILS = null;
	public static PreventiveCheckDetails[] getPreventiveCheckDetails(String handle, String system, String client) {
		ArrayList<PreventiveCheckDetails> pcds = new ArrayList<>();
		
		if (PC_DETAILS == null) {
			String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
			PC_DETAILS = DB.prepareStatement(("""
					SELECT r.signature, r.name, pv.username, approver, au.timestamp
					FROM `%s` AS pv
					JOIN sod_rule AS r ON r.id = pv.rule_id
					LEFT JOIN sod_approved_user AS au ON au.risk_id = pv.rule_id AND au.username = pv.username
					WHERE handle = ?;
					""").formatted(violationTable));
		}
		
		try {
			PC_DETAILS.setString(1, handle);
			ResultSet rs = PC_DETAILS.executeQuery();
			while(rs.next()) {
				String risk_id = rs.getString(1);
				String risk = rs.getString(2);
				String user = rs.getString(3);
				String approver = rs.getString(4);
				
				PreventiveCheckDetails pcd = new PreventiveCheckDetails(risk_id, risk, (user == null ? "" : (user.equals("dummy") ? "" : user)), approver);
				// The LEFT JOIN leaves the timestamp null when no approved-user row exists for the
				// same risk and username.
				pcd.approved = rs.getString(5)!=null;
				pcds.add(pcd);
			}
			rs.close();
			
		} catch (Exception e) {
			Log.log("Trouble getting details for handle: "+handle);
			Log.logException(e);
		}
		
		return pcds.toArray(new PreventiveCheckDetails[0]);
	}

}
