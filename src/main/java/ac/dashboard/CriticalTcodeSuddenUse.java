/*
 * Flags users who start using a critical transaction code after a quiet period, for one system and
 * client. For each active critical tcode, it lists users with usage in the last three days who are
 * not already recorded in sod_crit_tcode_monitor for that tcode in the same window. It then counts
 * each user's recent and older usage and queues a monitor row when only recent usage exists. All
 * queued rows are written in one batch at the end, and nothing is written when the usage table
 * does not exist.
 */
package ac.dashboard;

import ac.risk.RiskCriticalTcodes;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import um.Usage;

public class CriticalTcodeSuddenUse {

	/**
	 * Reads the system and client arguments and runs the analysis; the database and log are closed
	 * only after calculate returns.
	 */
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("Starting CriticalTcodeSuddenUse analysis for " + system + " / " + client);

		calculate(system, client);

		Log.log("Ending CriticalTcodeSuddenUse analysis for " + system + " / " + client);
		DB.close();
		Log.close();
	}

	public static void calculate(String system, String client) {
		// The usage table name is derived from system and client, and the whole analysis is
		// skipped when that table is missing.
		final String usageTable = Usage.getUsageTable(system, client);

		if (DB.isTable(usageTable)) {
			// Binds ten parameters: system, client and user select the user id; system, client and
			// tcode select the tcode id; date is the newest usage with a non-zero date; last_date
			// is the newest usage older than two days. REPLACE overwrites any row that collides on
			// a unique key instead of adding a second one.
			PreparedStatement ps = DB.prepareStatement(
					// Insert tcode detection
					"REPLACE INTO sod_crit_tcode_monitor \t(user_id, tcode_id, date, last_date) VALUES(" + "\t\t("
							+ "\t\t\tSELECT id FROM um_user WHERE " + "\t\t\t\t`system` = ?"
							+ " AND client = ? AND user = ? \t\t)," + "\t\t( "
							+ "\t\t\tSELECT id FROM um_tcode WHERE " + "\t\t\t\t`system` = ?"
							+ " AND client = ? AND tcode = ? \t\t)," + "\t\t( "
							+ "\t\t\tSELECT date FROM `" + usageTable + "` WHERE " + "\t\t\t\tuser = ? AND tcode = ? AND `date` <> '0000-00-00' \t\t\tORDER BY date DESC LIMIT 1 \t\t),"
							+ "\t\t( " + "\t\t\tSELECT date FROM `" + usageTable + "` WHERE " + "\t\t\t\tuser = ? AND tcode = ? AND date < (date_sub(now(), INTERVAL 2 DAY)) \t\t\tORDER BY date DESC LIMIT 1 \t\t)" + " ); ");

			// Get all critical tcodes
			Log.log("Getting active critical tcodes");
			String[] critTcodes = RiskCriticalTcodes.getActiveCritTcodes(system, client);

			Log.log("Analyzing active critical tcodes");
			// Binds tcode, system, client and tcode, in that order, so the tcode is bound twice.
			PreparedStatement psUsers = DB.prepareStatement("SELECT `user` FROM `" + usageTable + "` WHERE " + "	`tcode` = ? "
					+ "AND 	`date` >= date_sub(now(), INTERVAL 3 DAY) AND `date` <= now() " + "AND 	`user` NOT IN ( "
					+ "		SELECT user FROM sod_crit_tcode_monitor " + "		JOIN um_user ON um_user.id = sod_crit_tcode_monitor.user_id "
					+ "		WHERE " + "		`date` >= date_sub(now(), INTERVAL 3 DAY) AND `date` <= now() "
					+ "AND " + "		`tcode_id` = (" + "			SELECT id FROM um_tcode WHERE `system` = ? AND `client` = ?"
					+ " AND `tcode` = ?" + "		)" + "	);");
			// recent counts usage rows from the last three days, and past counts rows that are
			// more than 3 and fewer than 90 days old, so the two windows do not overlap.
			PreparedStatement psCountUsage = DB
					.prepareStatement("SELECT (" + "	SELECT COUNT(user) FROM `" + usageTable + "` WHERE "
							+ "	user = ? AND tcode = ? AND " + "	date >= date_sub(now(), INTERVAL 3 DAY) AND date <= now() " + ") AS recent, (" + "	SELECT COUNT(user) FROM `"
							+ usageTable + "` WHERE " + "	user = ? AND tcode = ? AND " + "	date > date_sub(now(), INTERVAL 90 DAY) AND "
							+ "	date < date_sub(now(), INTERVAL 3 DAY) " + ") AS past; ");

			// Every tcode reuses the same two prepared statements by rebinding their parameters.
			for (String tcode : critTcodes) {
				try {
					psUsers.setString(1, tcode);
					psUsers.setString(2, system);
					psUsers.setString(3, client);
					psUsers.setString(4, tcode);
				} catch (Exception e) {
					Log.log("CriticalTcodeHighUsageCalculator failed to add tcode to prepared statement.");
					Log.logException(e);
				}

				String usernames[] = DB.preparedStatementGetOneTextColumn(psUsers);
				for (String username : usernames) {
					try {
						psCountUsage.setString(1, username);
						psCountUsage.setString(2, tcode);
						psCountUsage.setString(3, username);
						psCountUsage.setString(4, tcode);
						ResultSet result = psCountUsage.executeQuery();
						// A user who used the tcode today and before that 120 days ago gives
						// recent 1 and past 0, so a row is queued. Use 10 days ago as well gives
						// past 1, so no row is queued.
						if (result.next() && result.getInt("recent") > 0 && result.getInt("past") == 0) {
							Log.log("Critical Tcode monitored: " + username + "," + system + "," + client + "," + tcode);
							ps.setString(1, system); // system user check
							ps.setString(2, client); // client user check
							ps.setString(3, username); // user check
							ps.setString(4, system); // system tcode check
							ps.setString(5, client); // client tcode check
							ps.setString(6, tcode); // tcode check
							ps.setString(7, username); // user date
							ps.setString(8, tcode); // tcode date
							ps.setString(9, username); // user last date
							ps.setString(10, tcode); // tcode last date
							// Only queues the row, and nothing reaches the table until
							// executeBatch runs after all tcodes.
							ps.addBatch();
						}
						result.close();
					} catch (Exception e) {
						Log.log("CriticalTcodeHighUsageCalculator calculate FAILED!");
						Log.logException(e);
					}
				}
			}
			Log.log("CriticalTcodeHighUsageCalculator execute batch.");
			try {
				// A failure here is logged and the method still finishes normally.
				ps.executeBatch();
			} catch (Exception e) {
				Log.log("CriticalTcodeHighUsageCalculator execute batch FAILED!");
				Log.logException(e);
			}
		} else {
			Log.log("NO USAGE available in '" + usageTable + "'.");
		}

		Log.log("CriticalTcodeHighUsageCalculator Done.");
	}
}
