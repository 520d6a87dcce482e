package ac.report.tools;

import cn.Log;
import cn.TaskParameters;

import org.json.JSONArray;

/**
 * Represents various parameters for a specific report.
 */
public class Settings extends TaskParameters {

	// Derived from the reportType parameter
	private final boolean isUserReport;

	/**
	 * Constructs and parse a string of settings to retrieve parameters.
	 * 
	 * @param data The initial params to change. New parameters can be set using the
	 *             setter methods.
	 */
	public Settings(String data) {
		super(data);
		
		// A missing reportType means a regular user report
		String reportType = getString("reportType");
		
		if (reportType == null) {
			this.isUserReport = true;
			Log.log("Param reportType is NULL. Assuming user report - isUserReport param has been set to " + this.isUserReport);
		} else {
			// Evaluate the type of report to run
			this.isUserReport = !reportType.equalsIgnoreCase("roles");
			
			Log.debug("Param reportType is '" + reportType + "' - isUserReport param has been set to " + this.isUserReport);
		}
	}

	public boolean isSummary() {
		// The key spelling "summeryOnly" must stay the same as in setSummary.
		return this.getBoolean("summeryOnly");
	}

	public boolean isUserReport() {
		return this.isUserReport;
	}

	public boolean isDashboardReport() {
		return this.getBoolean("dashboardreport");
	}
	
	public void setLanguageISO(String isoString) {
		this.params.put("language", isoString);
	}

	public void setRisks(String[] risk_signatures) {
		this.params.put("rule", new JSONArray(risk_signatures));
	}

	public void setSummary(boolean isSummary) {
		// "X" marks true and "" marks false for getBoolean.
		this.params.put("summeryOnly", (isSummary ? "X" : ""));
	}
		
}
