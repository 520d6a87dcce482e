/*
 * Builds the user report settings for one system and client. The parent constructor first loads
 * the active languages and the notification language. The stored user_report_settings text is then
 * read, or built-in defaults are used, and the result is parsed into reportParams.
 */
package ac.dashboard;

import ac.report.tools.Settings;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DashboardUserSettings extends DashboardSettings
{
	// Defaulting settings
	private final static String standardSettings = "{\"make_report\":\"TRUE\",\"language\":\"en\",\"summeryOnly\":\"X\",\"excludeUsersLocked\":\"X\",\"excludeUsersExpired\":\"X\",\"showRiskDescription\":\"X\",\"showRiskLevel\":\"X\",\"showRiskGroup\":\"X\",\"showRiskSystemReaction\":\"X\",\"showRiskApprover\":\"X\",\"showRiskMessage\":\"X\",\"showRiskMitigationDescription\":\"X\",\"showRiskOrigin\":\"X\",\"showUserNames\":\"X\",\"showUserEmail\":\"\",\"showUserGroup\":\"X\",\"showUserType\":\"X\",\"showUserApprovedForRisk\":\"X\",\"showUserLockStatus\":\"X\",\"showUserReferenceUser\":\"X\",\"showTcodeDescription\":\"X\",\"showFuncDescription\":\"X\",\"showUserUsage\":\"\",\"make_user_risk_matrix\":\"TRUE\",\"user_chunk_size\":500,\"legacy_chunk_size\":0,\"doAnalysis\":\"TRUE\"";
	
	public DashboardUserSettings( String system, String client )
	{
		super( system, client );
		
		String settings = null;
		PreparedStatement ps = DB.prepareStatement("SELECT user_report_settings FROM settings_sod_nightlyjob WHERE `system` = ? AND `client` = ?;");
		try
		{
			ps.setString(1, system);
			ps.setString(2, client);
			String[] values = DB.preparedStatementGetOneTextColumn(ps);
			// Only the first returned row is used.
			if ( values != null && values.length > 0 ) settings = values[0];
		}
		catch (SQLException e)
		{
			Log.logException(e);
		}
		// The default string deliberately lacks its closing brace so that system and client can be
		// appended before the object is closed. A stored value is used as it is, without these two
		// keys added.
		if ( settings == null ) settings = standardSettings + ",\"system\":\"" + system + "\",\"client\":\"" + client + "\"}";
		
		reportParams = new Settings(settings);
	}
}
