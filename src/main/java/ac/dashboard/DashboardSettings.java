package ac.dashboard;

import ac.report.tools.Settings;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base for dashboard settings; subclasses must assign reportParams, since makeReport and
 * doAnalysis read it without a null check.
 */
public abstract class DashboardSettings 
{
	public Settings reportParams = null;
	
	protected Language notificationLanguage = null;
	protected String[] activeLanguageCodes = null;
	
	/**
	 * Both lookups query the database, so building an instance needs an open DB connection.
	 */
	protected DashboardSettings(String system, String client)
	{
		activeLanguageCodes = loadActiveLanguages( system, client );
		notificationLanguage = loadNotificationLanguage( system, client );
	}
	
	/** 
	 * @return true if a dashboard shall be generated/updated by the task. 
	 */
	public boolean makeReport() 
	{ 
		return reportParams.getBoolean("make_report");
	}
	
	/**
	 * @return true if the analysis has to be redone.
	 */
	public boolean doAnalysis() 
	{
		return reportParams.getBoolean("doAnalysis");
	}
	
	/**
	 * Checks if a certain language is active and translation files should be created. 
	 * @param isocode ISO code of the language to test.
	 * @return true if translation files should be made.
	 */
	public boolean isLanguageActive( String isocode )
	{
		// The fallback language is always available 
		if ( isocode.equalsIgnoreCase( Config.getFallbackLanguageISO() ) ) return true;
		
		// activeLanguageCodes comes from a database query, so only the fallback language is active
		// when the table has no rows for this system and client.
		for ( String iso : activeLanguageCodes )
		{
			if ( iso.equalsIgnoreCase( isocode ) ) return true;
		}
		return false;
	}

	/**
	 * Fetches the languages that are active for dashboard documents.
	 * @param system The active system.
	 * @param client The active client.
	 * @return A list of active language ISO codes.
	 */
	private static String[] loadActiveLanguages( String system, String client ) 
	{
		PreparedStatement ps = DB.prepareStatement("SELECT language_code FROM sod_dashboard_document_language WHERE `system` = ? AND client = ?; ");
		try
		{
			ps.setString(1, system);
			ps.setString(2, client);
		}
		catch (SQLException e)
		{
			Log.logException(e);
			return new String[0];
		}
		return DB.preparedStatementGetOneTextColumn(ps);
	}
	
	/**
	 * Returns null when the query gives no rows, so callers must handle a missing setting.
	 */
	private static String getFirstText( PreparedStatement ps )
	{
		String[] values = DB.preparedStatementGetOneTextColumn(ps);
		return ( values != null && values.length > 0 ) ? values[0] : null;
	}
	
	/**
	 * Gets the language used for workflow notifications.
	 * @param system The active system
	 * @param client The active client
	 * @return Language of the notification messages to people.
	 */
	private static Language loadNotificationLanguage( String system, String client )
	{
		String languageISO = null;
		// Any SQL error or missing row leaves languageISO null, and that null is still passed on
		// to Language.getLanguage.
		PreparedStatement ps = DB.prepareStatement("SELECT workflow_notifications_language FROM settings_sod WHERE `system` = ? AND client = ?;");
		try
		{
			ps.setString(1, system);
			ps.setString(2, client);
			languageISO = getFirstText(ps);
		}
		catch (SQLException e)
		{
			Log.logException(e);
		}
		return Language.getLanguage(languageISO);
	}
}
