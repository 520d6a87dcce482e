/*
 * Reads the role-analysis report settings JSON for one system and client from the nightly job
 * settings table, or builds a default when none is found, and stores it as reportParams for the
 * inherited DashboardSettings checks.
 */
package ac.dashboard.reportrole;

import ac.dashboard.DashboardSettings;
import ac.report.tools.Settings;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class DashboardRoleSettings extends DashboardSettings {
	/**
	 * Ends with a trailing comma on purpose, because the constructor appends the system and client
	 * fields and the closing brace.
	 */
	private final static String standardSettings = "{\"doAnalysis\":\"TRUE\",\"make_report\":\"TRUE\",\"reportType\":\"roles\",\"language\":\"en\",\"outputFormat\":1,\"summeryOnly\":\"X\",\"assigned_only\":\"X\",\"showRiskDescription\":\"\",\"showRiskLevel\":\"\",\"showRiskGroup\":\"X\",\"showRiskSystemReaction\":\"X\",\"showRiskApprover\":\"X\",\"showRiskMessage\":\"\",\"showRiskMitigationDescription\":\"\",\"showRiskOrigin\":\"\",\"showTcodeDescription\":\"X\",\"showFuncDescription\":\"X\",\"showRoleDescription\":\"X\",\"ruleType\":\"all\",\"user\":[],\"role\":[],\"rule\":[],\"roleType\":\"B\",";
	
	DashboardRoleSettings(final String system, final String client) {
		super(system, client);
		
		// Get report settings for role analysis.
		String settings = null;
		try (PreparedStatement ps = DB.prepareStatement("SELECT role_report_settings FROM settings_sod_nightlyjob WHERE `system` = ? AND `client` = ?;")) {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used.
			if(rs.next())
				settings = rs.getString(1);
		} catch (Exception e) {
			Log.logException(e);
		}
		
		// Null here means no row, a NULL column, or a failed query; for example, system S1 and
		// client 100 end the JSON with "system":"S1","client":"100"}.
		if(settings == null)
			settings = standardSettings + "\"system\":\""+system+"\",\"client\":\""+client+"\"}";
		
		reportParams = new Settings(settings);
	}
}
