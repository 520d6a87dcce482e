package ic;

import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

class Settings extends TaskParameters {

	/*
	 * Cached notification settings per system/client, read from the settings_ic table
	 */
	
	private static final HashMap<String,Settings> instances = new HashMap<String,Settings>();

	private Settings(String notifications, String system, String client) {
		super(notifications, system, client);
	}

	String getSystem() { return system; }
	String getClient() { return client; }
	
	Frequency getFrequency() { return Frequency.getFrequency(getInt("notification_overdue_frequency")); }
	Language getLanguage() { return Language.getLanguage(getString("notification_language")); }
	String getSender_mail() { return getString("notification_sender_mail"); }
	boolean isMail_on_response() { return getBoolean("mail_on_response"); }

	/**
	 * Get settings instance from database
	 * @param  String system 
	 * @param  String client 
	 * @return Settings 
	 */
	static Settings getSettings(String system, String client) {
		// The key joins the two values with ";", so values containing ";" could make different
		// pairs share one key.
		String key = system + ";" + client;

		if (!instances.containsKey(key)) {
			PreparedStatement ps = DB.prepareStatement("SELECT * FROM settings_ic WHERE settings_ic.system = ? AND settings_ic.client = ?; ");
	
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					instances.put(key, new Settings(rs.getString("notifications"), system, client));
				} else {
					Log.log("ic.Settings getSettings did not find any IC settings in the database. -using default Settings.");
					instances.put(key, getDefaultSettings(system, client));
				}
				rs.close();
			} catch (Exception e) {
				Log.log("ic.Settings getSettings FAILED! -using default Settings.");
				Log.logException(e);
				instances.put(key, getDefaultSettings(system, client));
			}
		} 
		return instances.get(key);
	}

	/**
	 * Check Settings what mails to send to executors
	 * @param  int status 
	 * @return boolean 
	 */
	public boolean sendToExectutor(int status) {
		// Status groups used by all three role checks: 0, 3, 5, 7 use the created flag, 1, 2, 9
		// the executed flag, 8 the mitigation flag; any other status is false.
		if(Check.STATUS_NEW == status ||  Check.STATUS_RETURNED == status || Check.STATUS_APPROVED == status || Check.STATUS_CANCELED == status ){ //created / pending update / finished
			return this.getBoolean("mail_created_executer");
		} 
		if(Check.STATUS_SUBMITTED == status || Check.STATUS_REJECTED == status || Check.STATUS_MITIGATED == status ){ //executed ok / failed
			return this.getBoolean("mail_executed_executer");
		} 
		if(Check.STATUS_MITIGATION == status) { //mitigation
			return this.getBoolean("mail_mitigation_executer");
		}
		return false;
	}

	/**
	 * Check Settings what mails to send to approvers
	 * @param  int status 
	 * @return boolean 
	 */
	public boolean sendToApprover(int status) {
		if(Check.STATUS_NEW == status ||  Check.STATUS_RETURNED == status || Check.STATUS_APPROVED == status || Check.STATUS_CANCELED == status ){ //created / pending update / finished
			return this.getBoolean("mail_created_approver");
		} 
		if(Check.STATUS_SUBMITTED == status || Check.STATUS_REJECTED == status || Check.STATUS_MITIGATED == status ){ //executed ok / failed
			return this.getBoolean("mail_executed_approver");
		} 
		if(Check.STATUS_MITIGATION == status) { //mitigation
			return this.getBoolean("mail_mitigation_approver");
		}
		return false;
	}

	/**
	 * Check Settings what mails to send to mitigators
	 * @param  int status 
	 * @return boolean 
	 */
	public boolean sendToMitigator(int status) {
		if(Check.STATUS_NEW == status ||  Check.STATUS_RETURNED == status || Check.STATUS_APPROVED == status || Check.STATUS_CANCELED == status ){ //created / pending update / finished
			return this.getBoolean("mail_created_mitigator");
		} 
		if(Check.STATUS_SUBMITTED == status || Check.STATUS_REJECTED == status || Check.STATUS_MITIGATED == status ){ //executed ok / failed
			return this.getBoolean("mail_executed_mitigator");
		} 
		if(Check.STATUS_MITIGATION == status) { //mitigation
			return this.getBoolean("mail_mitigation_mitigator");
		}		
		return false;
	}

	private static Settings getDefaultSettings(String system, String client) {
		// Single-quoted pseudo-JSON parsed by TaskParameters; flags not listed here are read as
		// false by getBoolean.
		String standards = 
		"{" + 
			"'notification_sender_mail':'support@mailer.example'," +
			"'notification_language':'" + Language.getFallbackLanguage() + "'," + 
			"'notification_overdue_frequency':1," + 
			"'mail_on_response':'1'," + 
			"'mail_created_executer':'on'," + 
			"'mail_executed_approver':'on'," +
			"'mail_mitigation_approver':'on',"+
			"'mail_mitigation_mitigator':'on'"+
		"};";
		return new Settings(standards, system, client);
	}

}
