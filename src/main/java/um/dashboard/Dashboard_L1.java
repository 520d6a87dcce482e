/*
 * Batch job, started as its own process, that rebuilds um_dash_license_alloc for one system and
 * client. Each user gets a category from three sources: the SU01 license type (cat_s), the roles
 * (cat_r) and the measured usage (cat_u). It then writes per-category counts and costs to the
 * history table for the end date, and writes one Excel comparison report per available language.
 * The steps in go must run in this order: users are inserted before usage updates them, and the
 * sums read all three columns. SINGLESUM is static and shared by buildSums and buildSingleSum.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import um.LicenseCategory;
import um.Usage;

class Dashboard_L1 {
	/**
	 * Prepared in go, filled by buildSingleSum and executed once by buildSums. REPLACE lets a
	 * rerun overwrite rows that collide on the table's unique key.
	 */
	private static PreparedStatement SINGLESUM;

	static String getExecutionString(){
		// Appends this class's path to the configured Java includes so another process can launch
		// main.
		return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_L1 ";
	}

	public static void main(final String[] args){
		final Arguments myArgs = Arguments.handle(args);
		// Both values come from the "system" and "client" arguments and are concatenated into SQL
		// throughout this class.
		final String system = myArgs.get("system");
		final String client = myArgs.get("client");	

		Log.log("Dashboard_L1 starting for "+system+" / "+client);
		go(system, client);
		Log.log("Dashboard_L1 ending for "+system+" / "+client);
		
		DB.close();
		Log.close();
	}
	
	private static void go(final String system, final String client){
		Log.log("Build basic licenses (SUBTYPE_DASH_L1).");
		// Must be prepared before buildSums, which batches into it.
		SINGLESUM = DB.prepareStatement("REPLACE INTO um_dash_license_alloc_history \t(`system`, client, date, alloc_type, category_id, count, sum_cost) VALUES \t(?, ?, ?, ?, ?, ?, ?);");

		buildUserList(system, client);
		final Date startDate = Dashboard_1.getStartDate();
		// endDate also stamps the history rows written by buildSums.
		final Date endDate = Dashboard_1.getEndDate();
		Log.log("Start date: "+startDate+" - End date: "+endDate);
		
		buildUsage(system, client, startDate, endDate);
		buildSums(system,client, endDate);
		buildUserComparisonReport(system,client);
		
		Log.log("Build basic licenses (SUBTYPE_DASH_L1) done.\n");
	}
	
	private static void buildUserList(final String system, final String client){
		Log.log("buildUserList() getting user_ids from um_dash_license_alloc");
		// Deletes by user_id alone, without any system or client condition.
		PreparedStatement clean = DB.prepareStatement("DELETE FROM um_dash_license_alloc WHERE `user_id` = ? ;");
		
		// Collects this system/client's user ids and deletes them in one batch. If that fails, the
		// insert below still runs, and its ON DUPLICATE KEY clause resets the rows that remain.
		ResultSet rs = DB.getData( "SELECT `user_id` FROM um_dash_license_alloc WHERE `system` = '"+system+"' AND `client` = '"+client+"';" );
		try{
			while(rs.next()){
				clean.setInt(1, rs.getInt(1));
				clean.addBatch();
			}
			rs.close();
			Log.log("buildUserList() deleting user_ids from um_dash_license_alloc");
			clean.executeBatch();
		} catch (final Exception e){
			Log.log("FAILED! cleaning um_dash_license_alloc;");
			Log.logException(e);
		}
		
		Log.log("buildUserList() Populate user list in table um_dash_license_alloc.");
		// Inserts active users: not deleted, lock flag 'U', and valid today or with a zero date.
		// cat_s is the category whose license_map_su01 matches the user's license_type, or 0
		// without a match. cat_u starts at -1, which the report shows as "No usage".
		DB.update(
				"INSERT INTO um_dash_license_alloc (`user_id`, `system`, `client`, `user`, `cat_s`, `cat_u`) "
			+ "SELECT u.id AS user_id, "
			+ "	'"+system+"' AS `system`, "
			+ "	'"+client+"' AS `client`, "
			+ "	u.user, "
			+ "	IFNULL(c.id, 0) AS cat_s, "
			+ "	-1 AS cat_u "
			+ "FROM um_user AS u "
			+ "LEFT JOIN license_category AS c "
			+ "	ON c.system = '"+system+"' "
			+ "	AND c.client = '"+client+"' "
			+ "	AND u.license_type = c.license_map_su01 "
			+ "WHERE "
			+ "	u.um_delete=0 AND locked='U' AND "
			+ "	(valid_from <= CURDATE() OR valid_from = DATE('0000-00-00')) AND "
			+ "	(valid_to >= CURDATE() OR valid_to = DATE('0000-00-00')) AND "
			+ "	u.system = '"+system+"' AND "
			+ "	u.client = '"+client+"' "
			+ "ON DUPLICATE KEY UPDATE cat_s = IFNULL(c.id, 0), cat_u = -1;"
		);

		Log.log("buildUserList() add in role-based license categories");
		// cat_r is the costliest category among the user's undeleted roles; ties go to the lowest
		// license_map_su01, and users without such a role get 0.
		DB.update(""
			+"UPDATE um_dash_license_alloc AS a "
			+"SET cat_r = IFNULL("
			+"	(SELECT c.id FROM um_user_role AS ur "
			+"		JOIN um_role AS r ON r.system = '"+system+"' AND r.client = '"+client+"' AND r.id = ur.role_id "
			+"		JOIN license_category AS c ON c.id = r.license_category_id AND c.system = '"+system+"' AND c.client = '"+client+"' "
			+"	WHERE "
			+"		ur.user_id = a.user_id AND "
			+"		ur.um_delete = 0 AND "
			+"		r.um_delete = 0 AND "
			+"		ur.system = '"+system+"' AND "
			+"		ur.client = '"+client+"' "
			+"	ORDER BY c.cost DESC, c.license_map_su01 ASC LIMIT 1), 0);");
}

	private static void buildUsage(final String system, final String client, final Date startDate, final Date endDate){
		Log.log("buildUsage() add in usage-based license categories. Usage "+system+" / "+client);
		final Usage usage = Usage.getInstance(system, client, startDate, endDate);
		// Maps each user id to the role ids their usage is tied to.
		final HashMap<Integer, int[]> userRoles = Algorithm.getUserRoleUsageLazy(system, client, usage);
		LicenseCategory.setSystemClient(system, client);

		// With no usage data, every cat_u stays at -1.
		if(false == userRoles.isEmpty()){
			PreparedStatement update = DB.prepareStatement("UPDATE um_dash_license_alloc SET cat_u = ? WHERE user_id = ? ;");
			
			for(Map.Entry<Integer, int []> entry : userRoles.entrySet()){
				int category_id;
				final int role_ids[] = entry.getValue();
				// -2: usage without role, -3: WebDynpro only
				if(role_ids.length == 0)
					category_id = -2;
				else if(role_ids.length == 1 && role_ids[0] == 0)
					category_id = -3;
				else {
					// For any other role list, the choice among the role ids is left to
					// LicenseCategory.
					category_id = LicenseCategory.getLicenseCategoryIdOfHighestCostRole(role_ids);
				}
				
				// A failed addBatch drops only this user; the other users are still batched.
				try {
					update.setInt(1, category_id);
					update.setInt(2, entry.getKey());
					update.addBatch();
				} catch (final Exception e) {
					Log.log("FAILED! dashboard L1 buildUsage adding batch of "+category_id+" "+entry.getKey());
					Log.logException(e);
				}
			}
			Log.log("Updating table `um_dash_license_alloc` with "+ userRoles.entrySet().size() + " rows.");
			try {
				update.executeBatch();
			} catch (final Exception e) {
				Log.log("FAILED! dashboard L1 buildUsage executing batch of statements");
				Log.logException(e);
			}
			Log.log("buildUsage2 done.");
		} else Log.log("buildUsage2 done with no data.");
	}
	
	/* Sum up users */
	private static void buildSums(final String system, final String client, final Date date){
    	Log.log("Calculate sums by type and category for history table");

		// Each real category is counted three times, once per source: S, R and U.
		for(final LicenseCategory lc: LicenseCategory.getLicenseCategories()){
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			buildSingleSum(system, client, date, lc, "cat_s", "S");
			buildSingleSum(system, client, date, lc, "cat_r", "R");
			buildSingleSum(system, client, date, lc, "cat_u", "U");
		}
		
		// Pseudo categories are counted against cat_u only.
		for(final LicenseCategory lc: LicenseCategory.getPseudoLicenseCategories()){
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			buildSingleSum(system, client, date, lc, "cat_u", "U");		
		}
		
		try {
			// Writes, in one call, every row batched by buildSingleSum.
			SINGLESUM.executeBatch();
		} catch (final Exception e) {
			Log.log("Dashboard_L1 updating database failed.");
			Log.logException(e);
		}
		Log.log("UM Dashboard L1 buildSums DONE.\n");
	}
	
	private static void buildSingleSum(final String system, final String client,final Date date, final LicenseCategory lc, final String typeField, final String typeValue){
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName());
		// typeField is concatenated as a column name, so it must be cat_s, cat_r or cat_u. Cost is
		// count times the per-user cost: 12 users at 30 give 360.
		final int count = DB.getOneInt("SELECT COUNT(user) c FROM um_dash_license_alloc WHERE `system` = '"+system+"' AND client = '"+client+"' AND "+typeField+" = "+lc.getId()+";");
		final int cost = count * lc.getCost();
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName()+" count: "+count+" cost:"+cost+" entered for "+date.toString());
		try
		{
			SINGLESUM.setString(1, system);
			SINGLESUM.setString(2, client);
			// Date.toString gives the yyyy-mm-dd form.
			SINGLESUM.setString(3, date.toString());
			SINGLESUM.setString(4, typeValue);
			SINGLESUM.setInt(5, lc.getId());
			SINGLESUM.setInt(6, count);
			SINGLESUM.setInt(7, cost);
			SINGLESUM.addBatch();
		} catch (final Exception e)
		{
			Log.log("UM Dashboard L1 buildSingleSum failed.");
			Log.logException(e);
		}
	}
	
	private static void buildUserComparisonReport(final String system, final String client){
		Log.log("UM Dashboard L1 Starting user license comparison reports");
		
		// One report is written per available language.
		final Language[] languages = Language.getAvailableLanguages();
		for(final Language language : languages){
			Log.log("Starting user license comparison report in "+ language.title);
			final Translator translator = Translator.getInstance(language.isoString);
			
			// Column headers are translated texts. Compliance is 'C' only when the SU01, Roles and
			// Usage category names are all equal. A category id with no match yields NULL, which
			// makes the comparison fail, giving 'NC'.
			String sql =
				  "SELECT *, (IF(\t`"+translator.getText("SU01") +"`=`"+translator.getText("Roles") +"` "
				+ "AND \t`"+translator.getText("Roles") +"`=`"+translator.getText("Usage") +"`,'C','NC')) AS `"+translator.getText("Compliance") +"` "
				+ "FROM (SELECT \tuser AS `"+translator.getText("User") +"`, "
				+ "	(SELECT category FROM license_category WHERE `system` = '"+system+"' AND `client` = '"+client+"' AND id=a.cat_s) `"+translator.getText("SU01") +"`, "
				+ "	(SELECT category FROM license_category WHERE `system` = '"+system+"' AND `client` = '"+client+"' AND id=a.cat_r) `"+translator.getText("Roles") +"`, "
				+ "	(CASE a.cat_u "
				+ "		WHEN -1 THEN '"+translator.getText("No usage")+"' "
				+ "		WHEN -2 THEN '"+translator.getText("Usage w/o role")+"' "
				+ "		WHEN -3 THEN '"+translator.getText("WebDynpro only")+"' "
				+ "		ELSE (SELECT category FROM license_category WHERE `system` = '"+system+"' AND client = '"+client+"' AND id = a.cat_u) "
				+ "	END) AS `"+translator.getText("Usage") +"` "
				+ "	FROM um_dash_license_alloc AS a "
				+ "	WHERE `system` = '"+system+"' AND `client` = '"+client+"' "
				+ ") AS q";

			// The fallback language keeps the plain name; the others add their ISO code.
			final String filename = Config.getReportPath()+"UM_UserLicenseComparison-"+system+"_"+client
					+(language.isoString.equals(Config.getFallbackLanguageISO()) ? "" : "_"+language.isoString)+".xlsx";
			
			// Example: system PRD, client 100 and a non-fallback language de give
			// UM_UserLicenseComparison-PRD_100_de.xlsx. The sheet takes the translated title.
			final boolean success = Spreadsheet.ExcelFromStatement(
					filename, 
					sql, 
					translator.getText("UserLicenseComparison"), 
					translator);
			// A failure is only logged; the remaining languages are still processed.
			if(success) Log.log(filename + " saved successfully.");
			else Log.log(filename +" FAILED!");
		}

		Log.log("UM Dashboard L1 User license comparison reports DONE.\n");
	}

}
