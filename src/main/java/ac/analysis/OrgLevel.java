/*
 * Loads the organizational-level fields of one system and client from sod_analysis_varbl into
 * three static id arrays: monitored fields (analysis flag), included fields (include_empty flag)
 * and every listed field. The is* checks consult these arrays only when the orglvl_analysis
 * feature is on; otherwise monitored and org-level checks return false and included returns true.
 * Loading runs once per process because of isLoaded, and setFieldsConsidered can then override the
 * monitored list.
 */
package ac.analysis;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class OrgLevel
{
	public static void setFieldsConsidered(String system, String client, int[] field_ids)
	{
		// Loading first fills the included and all-field arrays; the assignment after it then
		// replaces the monitored list that came from the database.
		loadOrgLevels(system, client);
		monitoredFieldIds = field_ids;
		Log.log("OrgLevel Organizational Levels monitored "+ monitoredFieldIds.length +"\t" + String.join(", ", getFieldNamesConsidered()));
		isLoaded = true;
	}
	
	public static String[] getFieldNamesConsidered()
	{
		ArrayList<String> fieldnames = new ArrayList<>();
		for (int field_id : monitoredFieldIds) fieldnames.add(AuthObject.getFieldById(field_id));
		return fieldnames.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	public static String[] getFieldNamesIncludeEmpty()
	{
		ArrayList<String> fieldnames = new ArrayList<>();
		for (int field_id : includedFieldIds) fieldnames.add(AuthObject.getFieldById(field_id));
		return fieldnames.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	public static boolean isMonitoredField(int field_id)
	{
		// The feature defaults to off when it is not configured.
		if (Config.isFeature("orglvl_analysis", false)) return Utils.inArray(monitoredFieldIds, field_id);
		return false;
	}
	
	static boolean isIncludedField(int field_id)
	{
		if (Config.isFeature("orglvl_analysis", false)) return Utils.inArray(includedFieldIds, field_id);
		return true;  	    // without org level analysis every field counts as included. 
	}
	
	static boolean isOrgLevelField(int field_id)
	{
		if (Config.isFeature("orglvl_analysis", false)) return Utils.inArray(orgLevelFieldIds, field_id);
		return false;   	    
	}
	
	private static boolean isLoaded = false; 
	private static int[] monitoredFieldIds = null;
	private static int[] includedFieldIds;
	private static int[] orgLevelFieldIds;
	
	static void loadOrgLevels(String system, String client)
	{    	
		// After the first load, later calls return at once even with a different system or client.
		if (!isLoaded) {
			Log.log("OrgLevel loading fields for Organizational Levels.");
			ArrayList<Integer> monitored = new ArrayList<>();
			ArrayList<Integer> included = new ArrayList<>();
			ArrayList<Integer> allFields = new ArrayList<>();
				PreparedStatement ps = DB.prepareStatement("SELECT field_id, include_empty, analysis FROM sod_analysis_varbl WHERE `system` = ? AND `client` = ?;");
	    		try {
	    			ps.setString(1, system);
	    			ps.setString(2, client);
		        	// If the query throws, the arrays below are built from the rows read before
		        	// the failure.
		        	ResultSet rs = ps.executeQuery();
		        	while (rs.next()) {
		        		int field_id = rs.getInt("field_id");
		        		if (rs.getBoolean("analysis")) monitored.add(field_id);
		        		if (rs.getBoolean("include_empty")) included.add(field_id);
		        		allFields.add(field_id);
		        	}
		        	rs.close();
		    	} catch (Exception e) {
		    		Log.log("OrgLevelEntry.getCurrentMonitoredOrgLvls Failed to load monitored org lvls for analysis!");
		    		Log.logException(e);
				}
			// A monitored list that is already set is kept rather than replaced by the database
			// flags.
			if (monitoredFieldIds == null)
			{
				monitoredFieldIds = Utils.integerListToIntArray(monitored);
			}
			includedFieldIds = Utils.integerListToIntArray(included);
			orgLevelFieldIds = Utils.integerListToIntArray(allFields); 
			Log.log("OrgLevel Organizational Levels monitored "+ monitoredFieldIds.length +"\t" + String.join(", ", getFieldNamesConsidered()));
			Log.log("OrgLevel Organizational Levels included "+ includedFieldIds.length +".");
			Log.log("OrgLevel Organizational Levels existing "+ orgLevelFieldIds.length +".");
	    	isLoaded = true;
		}
    }
	
	/**
	 * Matches on field_id, low and high only, so an authorization from another object with the
	 * same field and values also counts as in the list.
	 */
	public static boolean isInList(Collection<Authorization> authorizationList, Authorization authorization)
	{
		for (Authorization a : authorizationList)
		{
			if (a.field_id == authorization.field_id)
			{
				if (a.low.contentEquals(authorization.low) && a.high.contentEquals(authorization.high)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
