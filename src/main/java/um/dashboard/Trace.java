package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import um.Usage;

/**
 * <h1>Trace</h1>
 * Traces User Master data into Dashboard.<br />
 * 
 * First, the max timestamp per user is extracted.<br />
 * <br />
 * <b>Parameters:</b><br />
 * -system <i>System</i>, e.g. <i>QAS10</i>.<br />
 * -client <i>Client</i>, e.g. <i>100</i>.<br />
 *
 */
public class Trace {
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/Trace ";
	}
	
	/**
	 * Main entry point for Trace
	 * @param args See class documentation.
	 */
	public static void main(String[] args){
		var myArgs = Arguments.handle(args);
		var system = myArgs.get("system");
		var client = myArgs.get("client");
		
		Log.log("Trace starting for " + system + " / " + client);
		trace(system, client);
		Log.log("Trace ending for " + system + " / " + client);

		DB.close();
		Log.close();
	}


	/**
	 * Identifies last active date per user from the usage table.
	 * Persists the max date in table named
	 * um_dash_inactive_users_{{string system}}_{{string client}}.
	 */
	static void trace(String system, String client){
		Log.log("Trace buildUsageDates.");

		// The table is rebuilt from scratch on every run. Users with no usage keep a null
		// last_active_date.
		String inActiveUsersTable = quoteIdentifier("um_dash_inactive_users_" + system.toLowerCase() + "_" + client.toLowerCase());
		Log.log("Dropping " + inActiveUsersTable);
		DB.update("DROP TABLE IF EXISTS " + inActiveUsersTable);
		Log.log("Creating " + inActiveUsersTable + " with um_user data and null as last active date.");
		// CREATE ... SELECT copies every um_user row for this system/client. If this step fails,
		// the updates below have no rows to touch.
		try (PreparedStatement create = DB.prepareStatement("CREATE TABLE " + inActiveUsersTable
				+ " ( `user` varchar(12) COLLATE utf8mb4_bin NOT NULL,  `last_active_date` date,  `um_delete` tinyint(4),  PRIMARY KEY (user) )"
				+ " SELECT um_user.user, null AS last_active_date, um_user.um_delete FROM um_user WHERE `system`= ? AND client = ? ;")) {
			create.setString(1, system);
			create.setString(2, client);
			create.executeUpdate();
		} catch (Exception e) {
			Log.log("FAILED! Trace creating " + inActiveUsersTable + " failed.");
			Log.logException(e);
		}


		Log.log("Populating max last_active_date for " + system + " / " + client);
		String usageTable = Usage.getUsageTable(system, client);
		if(DB.isTable(usageTable)){
			// The '0000-00-00' dates are excluded so that they cannot become a user's min or max.
			ResultSet data = DB.getData("SELECT user, MAX(date) AS max, MIN(date) AS min FROM " + quoteIdentifier(usageTable) + " WHERE `date` <> '0000-00-00' GROUP BY user;");
			int total = DB.resultSetGetSize(data);
			if(total > 0){

				PreparedStatement inActive = DB.prepareStatement("UPDATE " + inActiveUsersTable + " SET last_active_date = ? WHERE user = ? ;");
				Date highest = null;
				Date lowest = null;
				Date max;
				Date min;
				String user;
				try {
					while(data.next()){
						max = data.getDate("max");
						min = data.getDate("min");
						user = data.getString("user");
						
						// If max is null while highest is already set, compareTo throws and aborts
						// the whole batch. If highest is still null, the first clause is true and
						// the comparison is skipped.
						if((highest == null && max != null) || max.compareTo(highest) > 0){
							highest = max;
						}
						if((lowest == null && min != null) || min.compareTo(lowest) < 0){
							lowest = min;
						}

						// Only the per-user maximum is stored. The overall highest and lowest
						// dates are used just for logging.
						inActive.setDate(1, max);
						inActive.setString(2, user);
						inActive.addBatch();
					} 
					Log.log(system + " / " + client + " had " + total + " records; max date: " + highest + "; min date: " + lowest);
					data.close();

					Log.log("Saving user max dates for " + system + " / " + client);
					inActive.executeBatch();
				} catch (Exception e) {
					Log.log("FAILED! Trace reading user max dates or saving inactive users failed.");
					Log.logException(e);
				}
			} else {
				Log.log("NO VALUES TO CALCULATE FROM ON " + system + " / " + client);
			}
		} else {
			Log.log("NO USAGE EXISTS for " + system + " / " + client);
		}


		Log.log("Trace buildUsageDates DONE.\n");
	}

	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
}
