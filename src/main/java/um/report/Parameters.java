package um.report;

import cn.Log;
import cn.TaskParameters;
import cn.Utils;

import java.sql.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parameters extends TaskParameters {

	public Parameters(String data) {
		super(data);
	}
	
	// Get the source system e.g. BW from which usage information is to be retrieved instead of the default one
	public String getUsageSystem() {
		// Falls back to the task's own system when no usage system is given.
		String usageSystem = getString("usageSystem");
		if (usageSystem == null) {
			return system;
		} else {
			return usageSystem;
		}
	}
	
	// Get the source client (SAP mandant)
	public String getUsageClient() {
		String usageClient = getString("usageClient");
		if (usageClient == null) {
			return client;
		} else {
			return usageClient;
		}
	}
	
	// The date from the beginning of the analyzed period
	public Date getFromDate() {
		if (isSet("fromDate")) {
			// Date.valueOf expects yyyy-mm-dd and throws IllegalArgumentException on any other
			// format.
			return Date.valueOf(getString("fromDate"));
		} else {
			return null;
		}
	}
	
	// The date to the end of the analyzed period
	public Date getToDate() {
		if (isSet("toDate")) {
			return Date.valueOf( getString("toDate") );
		} else {
			return null;
		}
	}
	
	// The limit on report entries (0 if no limit)
	public int getLimit() {
		if (isSet("limit")) {
			return getInt("limit");
		} else {
			return 0;
		}
	}
	
	// The array of attribute ids for selecting which roles to include/exclude
	private int rj_attribute_ids[] = null;
	/**
	 * The result is cached after the first call. It is empty when "roleAttributes" is not set.
	 */
	public int[] getRoleJournalAttributes() {
		
		if (rj_attribute_ids == null) {
			
			// If the role journal's attributes selection is set
			if (isSet("roleAttributes")) {
				
				try {	
					// Each selection holds the attribute id in "choice"
					JSONArray jsonarray = params.optJSONArray("roleAttributes");
					
					// If an entry lacks "choice", the exception leaves a partly filled array, with
					// zeros from the failing index on, and it is cached that way.
					rj_attribute_ids = new int[jsonarray.length()];

					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject selection = jsonarray.getJSONObject(i);
						rj_attribute_ids[i] = selection.getInt("choice");		
						Log.log("um.Parameters getRoleJournalAttributes found attribute choice " + rj_attribute_ids[i]);
					}

				} catch (Exception e) {
					Log.log("um.Parameters getRoleJournalAttributes FAILED!");
				}
			} else {
				rj_attribute_ids = new int[0];
			}
			
			Log.log("um.Parameters getRoleJournalAttributes found attribute choices " + Utils.toQuotedString(rj_attribute_ids));
		}
		
		return rj_attribute_ids;
	}
}
