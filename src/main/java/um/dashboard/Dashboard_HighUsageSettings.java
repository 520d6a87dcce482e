/*
 * Keeps the high-usage dashboard and notification settings for one system and client. The
 * constructor first sets built-in defaults and then overlays the matching row of
 * um_dash_settings_high_usage. Numeric columns replace a default only when positive, the language
 * only when it is available, and last_send_mail only when non-null; strings and booleans are
 * copied as they are. updateLastSentMail stamps the database's current time and reloads every
 * field.
 */
package um.dashboard;

import cn.Config;
import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.ResultSet;
import java.sql.Timestamp;

class Dashboard_HighUsageSettings {
	final String system;
	final String client;
	
	final int max_rows = 1000;
	
	int retention;
	int minimum_threshold;
	int minimum_dynpro;
	int default_threshold;
	int default_dynpro;
	int default_days;
	String default_userfilter;

	boolean notifications_send;
	boolean notifications_regardless;
	Frequency notifications_interval;
	String notifications_sender;
	String notifications_emails;
	String notifications_language;
	Timestamp last_send_mail;

	
	Dashboard_HighUsageSettings(String system, String client){
		this.system = system;
		this.client = client;
		// Defaults must come first, because loadValues falls back on the current field values when
		// a column is unusable.
		standardValues();
		loadValues();
	}
	
	void updateLastSentMail(){
		DB.update("UPDATE um_dash_settings_high_usage SET last_send_mail = CURRENT_TIMESTAMP WHERE `system` = '"+system+"' AND client = '"+client+"'; ");
		// Reloading pulls back the timestamp the database just wrote, so last_send_mail matches
		// the stored value.
		loadValues();//update values
	}
	
	private void standardValues(){
		retention = 60;
		minimum_threshold= 25;
		minimum_dynpro   = 50;
		default_threshold = 50;
		default_dynpro   = 100;
		default_days = 7;
		default_userfilter = "";
		
		notifications_send = false;
		notifications_regardless = false;
		notifications_interval = new Frequency(3);
		notifications_language = Config.getFallbackLanguageISO();
		notifications_sender = "";
		notifications_emails = "";
		// Kept when no row exists or the row's last_send_mail is null.
		last_send_mail = Timestamp.valueOf("0001-01-01 00:00:00");
	}
	
	private void loadValues(){
		Log.log("Loading High Usage Settings from um_dash_settings_high_usage for "+system+" / "+client);
		ResultSet rs = DB.getData("SELECT * FROM um_dash_settings_high_usage WHERE `system` = '"+system+"' AND client = '"+client+"';");
		
		try{
			// With no matching row every default stays; with several rows the last one read wins.
			// Example: a stored retention of 0 keeps 60, a stored 90 replaces it.
			while(rs.next()){
				retention = rs.getInt("retention") > 0? rs.getInt("retention"): retention;
				minimum_threshold = rs.getInt("minimum_threshold") > 0? rs.getInt("minimum_threshold"): minimum_threshold;
				minimum_dynpro    = rs.getInt("minimum_dynpro") > 0? rs.getInt("minimum_dynpro"): minimum_dynpro;
				default_threshold = rs.getInt("default_threshold") > 0? rs.getInt("default_threshold"): default_threshold;
				default_dynpro = rs.getInt("default_dynpro") > 0? rs.getInt("default_dynpro"): default_dynpro;
				default_days = rs.getInt("default_days") > 0? rs.getInt("default_days"): default_days;
				// Unlike the numeric columns, string columns are copied without a check, so a null
				// column gives a null field.
				default_userfilter = rs.getString("default_userfilter");
				// The interval is not checked for being positive; the stored value is used as it
				// is.
				notifications_interval = new Frequency( rs.getInt("notifications_interval") );
				notifications_send = rs.getBoolean("notifications_send");
				notifications_regardless = rs.getBoolean("notifications_regardless");
				notifications_sender = rs.getString("notifications_sender");
				notifications_emails = rs.getString("notifications_emails");
				notifications_language = 	Language.isLanguageAvailable(rs.getString("notifications_language"))? 
											rs.getString("notifications_language"): notifications_language;
				last_send_mail = rs.getTimestamp("last_send_mail") != null? rs.getTimestamp("last_send_mail"): last_send_mail;
			}
			rs.close();
		} catch (Exception e){
			Log.log("FAILED! loading UM high usage settings");
			Log.logException(e);
		}
	}
	
	public String[] getEmails(){
		// Splits on semicolons: "a@x;b@y" gives two entries, and an empty string gives one empty
		// entry.
		return notifications_emails.split(";");
	}
}
