/*
 * Collects the username of each analyzed violation into four maps, one per rule type, each keyed
 * by group id, plus one flat list covering all types, then writes these counts to the dashboard
 * tables. count is called once per violation during the analysis loop. After that, saveData,
 * saveTopTwentyData and saveUserStats each read the same accumulated state; none of them clears
 * it. Every write uses CURDATE(), so a second run on the same day replaces or deletes that day's
 * rows rather than adding new dated ones.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardUserSettings;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Counts users with risks per rule type and group and saves the dashboard user statistics.
 */
class CountUserRisks {

	/**
	 * Maps a group id to the username of every counted sod_func violation in that group; a
	 * username appears once per violation, so duplicates are kept. The next three maps do the same
	 * for sod_role2, crit_tcode and crit_role.
	 */
	private final HashMap<Integer, ArrayList<String>> usersPerGroupSodFunc;
	private final HashMap<Integer, ArrayList<String>> usersPerGroupSodRole;
	private final HashMap<Integer, ArrayList<String>> usersPerGroupCritTcode;
	private final HashMap<Integer, ArrayList<String>> usersPerGroupCritRole;
	/**
	 * Holds one username per counted violation of any type, including types the switch ignores; it
	 * feeds the top-twenty ranking and the overall violation user count.
	 */
	private final ArrayList<String> userTop20;

	CountUserRisks() {
		usersPerGroupSodFunc = new HashMap<>();
		usersPerGroupSodRole = new HashMap<>();
		usersPerGroupCritTcode = new HashMap<>();
		usersPerGroupCritRole = new HashMap<>();
		userTop20 = new ArrayList<>();
	}

	/**
	 * Process risk and add user to correct HashMap and/or ArrayList for counting
	 *
	 * @param risk     The Risk handled
	 * @param username The username involved
	 */
	public void count(Risk risk, String username) {
		// Added before the type switch, so violations whose type matches no case are still ranked
		// and counted here.
		userTop20.add(username);
		switch (risk.type) {
			case "crit_role":
				// The first username for a group creates its list and later ones append to it, so
				// a user with three violations in one group appears three times.
				if (usersPerGroupCritRole.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupCritRole.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritRole.put(risk.group_id, userList);
				}
				break;
			case "sod_role2":
				if (usersPerGroupSodRole.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupSodRole.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodRole.put(risk.group_id, userList);
				}
				break;
			case "crit_tcode":
				if (usersPerGroupCritTcode.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupCritTcode.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritTcode.put(risk.group_id, userList);
				}
				break;
			case "sod_func":
				if (usersPerGroupSodFunc.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupSodFunc.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodFunc.put(risk.group_id, userList);
				}
				break;
			// Any other rule type is tracked only in userTop20.
			default:
				break;
		}
	}

	/**
	 * Save the user data.
	 */
	public void saveData(String system, String client) {
		// Each type is written twice, once per table. Every call first deletes today's rows for
		// its own type, system and client, so the calls do not interfere with each other.
		savePerGroupWeighted(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroupWeighted(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroupWeighted(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroupWeighted(usersPerGroupCritRole, "crit_role", system, client);

		savePerGroup(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroup(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroup(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroup(usersPerGroupCritRole, "crit_role", system, client);
	}

	/**
	 * Save the user data per given type.
	 *
	 * @param type Type of risk that needs the user dataset
	 */
	private static void savePerGroup(HashMap<Integer, ArrayList<String>> data, String type, String system, String client) {
		// Clearing today's rows first means a group that no longer has violations does not keep a
		// count from an earlier run on the same day. If the delete fails, the failure is logged
		// and the inserts below still run.
		try (PreparedStatement deleteToday = DB.prepareStatement(
				"DELETE FROM sod_dashboard_groupcount_users " +
					"WHERE date=CURDATE() AND rule_type = ? AND " +
					"`system` = ? AND client = ?;"
			)) {
			deleteToday.setString(1, type);
			deleteToday.setString(2, system);
			deleteToday.setString(3, client);
			deleteToday.executeUpdate();
		} catch (Exception ex) {
			Log.log("CountUsersPerGroup failed to delete values for " + type);
			Log.logException(ex);
		}
		PreparedStatement usersPergroup = DB.prepareStatement(
			"REPLACE INTO sod_dashboard_groupcount_users\n\t\t" +
				"(date, `system`, client, rule_type, group_id, count)\n" +
				"VALUES\t(CURDATE(), ?, ?, ?, ?, ?);\n\n"
		);
		if (data.size() > 0) {
			Log.log("CountUserRisks savePerGroup " + type + " saving " + data.size() + " groups.");
			for (Map.Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
				try {
					usersPergroup.setString(1, system);
					usersPergroup.setString(2, client);
					usersPergroup.setString(3, type);
					usersPergroup.setInt(4, entry.getKey());
					// The group's raw list is passed through Utils.countUnique, whereas
					// savePerGroupWeighted stores the plain list length.
					usersPergroup.setInt(5, Utils.countUnique(entry.getValue()));
					// Rows are batched. If binding one entry throws, the failure is logged and the
					// loop continues with the next group.
					usersPergroup.addBatch();
				} catch (Exception ex) {
					Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
					Log.logException(ex);
				}
			}
		} else {
			Log.log("CountUserRisks savePerGroup " + type + " saving 0 groups.");
			try {
				usersPergroup.setString(1, system);
				usersPergroup.setString(2, client);
				usersPergroup.setString(3, type);
				// With no groups for this type, a single placeholder row with group id -1 and
				// count 0 is written, so the table still gets a row for today.
				usersPergroup.setInt(4, -1);
				usersPergroup.setInt(5, 0);
				usersPergroup.addBatch();
			} catch (Exception ex) {
				Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
				Log.logException(ex);
			}
		}
		// Using the existing statement in try-with-resources closes it after the batch runs,
		// whether the batch succeeds or fails.
		try (usersPergroup) {
			Log.log("CountUserRisks savePerGroup " + type + " executeUpdate .");
			usersPergroup.executeBatch();
		} catch (Exception ex) {
			Log.log("CountUsersPerGroup failed to execute batch for " + type);
			Log.logException(ex);
		}
	}

	/**
	 * Save the user data with weights per given type.
	 *
	 * @param type Type of risk that needs the user dataset
	 */
	private static void savePerGroupWeighted(HashMap<Integer, ArrayList<String>> data, String type, String system, String client) {
		try (PreparedStatement deleteToday = DB.prepareStatement(
				"DELETE FROM sod_dashboard_groupcount_users_weighted " +
					"WHERE date=CURDATE() AND rule_type = ? AND " +
					"`system` = ? AND client = ?;"
			)) {
			deleteToday.setString(1, type);
			deleteToday.setString(2, system);
			deleteToday.setString(3, client);
			deleteToday.executeUpdate();
		} catch (Exception ex) {
			Log.log("CountUsersPerGroupWeighted failed to delete values for " + type);
			Log.logException(ex);
		}
		PreparedStatement usersPerGroupWeighted = DB.prepareStatement(
			"REPLACE INTO sod_dashboard_groupcount_users_weighted\n\t\t" +
				"(date, `system`, client, rule_type, group_id, count)\n" +
				"VALUES\t(CURDATE(), ?, ?, ?, ?, ?);\n"
		);
		if (data.size() > 0) {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving " + data.size() + " groups.");
			for (Map.Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
				try {
					usersPerGroupWeighted.setString(1, system);
					usersPerGroupWeighted.setString(2, client);
					usersPerGroupWeighted.setString(3, type);
					usersPerGroupWeighted.setInt(4, entry.getKey());
					// The count includes repeats: a group list [a, a, b] stores 3 here, while
					// savePerGroup stores the result of Utils.countUnique on the same list.
					usersPerGroupWeighted.setInt(5, entry.getValue().size());
					usersPerGroupWeighted.addBatch();
				} catch (Exception ex) {
					Log.log("savePerGroupWeighted failed to fill in empty values for " + type);
					Log.logException(ex);
				}
			}
		} else {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving 0 groups.");
			try {
				usersPerGroupWeighted.setString(1, system);
				usersPerGroupWeighted.setString(2, client);
				usersPerGroupWeighted.setString(3, type);
				usersPerGroupWeighted.setInt(4, -1);
				usersPerGroupWeighted.setInt(5, 0);
				usersPerGroupWeighted.addBatch();
			} catch (Exception ex) {
				Log.log("CountUsersPerGroupWeighted failed to fill in empty values for " + type);
				Log.logException(ex);
			}
		}
		try (usersPerGroupWeighted) {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " executeUpdate .");
			usersPerGroupWeighted.executeBatch();
		} catch (Exception ex) {
			Log.log("CountUsersPerGroupWeighted failed to execute batch for " + type);
			Log.logException(ex);
		}
	}

	/**
	 * Save the number of users in the system and the number of users with violations per rule type.
	 */
	public void saveUserStats(String system, String client) {
		DashboardUserSettings dus = new DashboardUserSettings(system, client);

		// The base query counts only users of this system and client whose um_delete is 0; the two
		// optional filters are appended according to the report settings.
		String sql = "SELECT COUNT(id) AS total FROM um_user WHERE `system` = ? AND client = ? AND um_delete=0 ";
		if (dus.reportParams.excludeUsersLocked()) {
			// IFNULL turns a missing lock flag into 'U', so users with a null flag are still
			// counted and only users flagged 'L' are excluded.
			sql += "AND IFNULL(um_user.locked, 'U') <> 'L' ";
		}
		if (dus.reportParams.excludeUsersExpired()) {
			// Users are kept if they have no end date, an end date of today or later, or the zero
			// date '0000-00-00'.
			sql += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') ";
		}
		// This value stays 0 when the query fails or returns no row, and that 0 is still saved
		// below.
		int numberOfUsersInSystem = 0;
		try {
			PreparedStatement countStatement = DB.prepareStatement(sql);
			countStatement.setString(1, system);
			countStatement.setString(2, client);
			ResultSet rs = countStatement.executeQuery();
			if (rs.next()) {
				numberOfUsersInSystem = rs.getInt(1);
			}
			rs.close();
		} catch (Exception ex) {
			Log.log("CountUserRisks saveUserStats counting users failed!");
			Log.logException(ex);
		}
		Log.log("Dashboard user analyzer (3/3) Number of users in system: " + numberOfUsersInSystem);
		// This is taken over the flat list, so it spans all rule types, including those not
		// counted per group.
		int numberOfUsers = Utils.countUnique(userTop20);
		Log.log("Dashboard user analyzer (3/3) Users found with violations: " + numberOfUsers);

		// Each per-type figure sums list lengths, so a user with two crit_role violations adds 2.
		// That differs from numberOfUsers, which is taken over the flat list.
		int crit_role = countUsers(usersPerGroupCritRole);
		int sod_role2 = countUsers(usersPerGroupSodRole);
		int crit_tcode = countUsers(usersPerGroupCritTcode);
		int sod_func = countUsers(usersPerGroupSodFunc);
		Log.log("Dashboard user analyzer (3/3) CriticalRole: " + crit_role + "\t SoDRole: " + sod_role2 + "\t CriticalTcode: " + crit_tcode + "\t SoDfunctionality: " + sod_func);

		// The sod_role column is always written as the literal 0.
		String userCount = "REPLACE INTO sod_dashboard_usercount \n\t" +
			"(`date`, `system`, `client`, total_users_in_system, total_user_in_violation, crit_role, sod_role2, crit_tcode, sod_func, sod_role) \n" +
			"VALUES \t(CURDATE(), ?, ?, ?, ?, ?, ?, ?, ?, 0);";
		Log.log("Update statement:\n" + userCount);
		try {
			PreparedStatement userCountStatement = DB.prepareStatement(userCount);
			userCountStatement.setString(1, system);
			userCountStatement.setString(2, client);
			userCountStatement.setInt(3, numberOfUsersInSystem);
			userCountStatement.setInt(4, numberOfUsers);
			userCountStatement.setInt(5, crit_role);
			userCountStatement.setInt(6, sod_role2);
			userCountStatement.setInt(7, crit_tcode);
			userCountStatement.setInt(8, sod_func);
			userCountStatement.executeUpdate();
		} catch (Exception ex) {
			Log.log("CountUserRisks saveUserStats update failed!");
			Log.logException(ex);
		}

		Log.log("Dashboard user analyzer (3/3) UserStats saved - partial flag is set for SoD analysis if partial.");
	}

	/**
	 * Returns the total number of entries across all lists, for example {1: [a, b], 2: [a]} gives
	 * 3.
	 */
	private static int countUsers(HashMap<Integer, ArrayList<String>> data) {
		int i = 0;
		for (Map.Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
			i += entry.getValue().size();
		}
		return i;
	}

	/**
	 * Save the twenty users with the most violations.
	 */
	public void saveTop20Data(String system, String client) {
		// Maps each username to how many violations it appeared in, for example [a, b, a] gives
		// a=2, b=1.
		Map<String, Long> counts =
			userTop20.stream()
				.collect(Collectors.groupingBy(e -> e, Collectors.counting()));

		//// Convert the map entries to a list
		ArrayList<Map.Entry<String, Long>> listOfEntries = new ArrayList<>();
		listOfEntries.addAll(counts.entrySet());
		//// Sort the list based on the comparator
		listOfEntries.sort(valueComparator);

		Log.log("Dashboard user analyzer (2/3) TopTwentyUsers found " + listOfEntries.size() + " users with violations.");
		// Only when at least one user was counted is a row written; otherwise today's existing
		// row, if any, is left unchanged.
		if (listOfEntries.size() > 0) {
			//// Get the top 20 elements
			List<Map.Entry<String, Long>> top20users = (listOfEntries.size() >= 20)
				? listOfEntries.subList(0, 20)
				: listOfEntries.subList(0, listOfEntries.size());
			// The statement has 2 + 20 × 2 = 42 parameters: system and client, then a user and
			// count pair for each of the 20 slots.
			PreparedStatement PS = DB.prepareStatement(
				"REPLACE INTO sod_dashboard_toptwentyusers (\n" +
					"\tdate, `system`, client,\n" +
					"\tuser0, count0, user1, count1, user2, count2, user3, count3, user4, count4,\n" +
					"\tuser5, count5, user6, count6, user7, count7, user8, count8, user9, count9,\n" +
					"\tuser10, count10, user11, count11, user12, count12, user13, count13, user14, count14,\n" +
					"\tuser15, count15, user16, count16, user17, count17, user18, count18, user19, count19)\n" +
					"VALUES (CURDATE(), ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);\n"
			);
			// index is the last parameter bound. Pre-incrementing makes the first bind use
			// position 1, and each user takes two positions.
			int index = 0;
			try {
				PS.setString(++index, system);
				PS.setString(++index, client);
				for (Map.Entry<String, Long> entry : top20users) {
					PS.setString(++index, entry.getKey());
					PS.setInt(++index, entry.getValue().intValue());
				}
				// Fill the remaining user/count pairs with empty values
				if (index < 42) {
					// This fills unused slots with an empty name and count 0. For example, with 3
					// users the loop above leaves index at 8, and this loop binds 17 more pairs to
					// reach 42.
					while (index < 42) {
						PS.setString(++index, "");
						PS.setInt(++index, 0);
					}
				}
			} catch (Exception ex) {
				Log.log("CountUsersTop20 setting db values failed!");
				Log.logException(ex);
			}
			try {
				// The statement runs even if binding failed partway and the failure was only
				// logged.
				PS.execute();
			} catch (Exception ex) {
				Log.log("CountUsersTop20 executing prepared statement FAILED!");
				Log.logException(ex);
			}
		} else {
			Log.log("CountUsersTop20 found no users with violations.");
		}
	}

	/**
	 * Comparator to sort the list based on the counted values.
	 */
	private static Comparator<Map.Entry<String, Long>> valueComparator = new Comparator<Map.Entry<String, Long>>() {
		@Override
		public int compare(Map.Entry<String, Long> e1, Map.Entry<String, Long> e2) {
			// Entries are ordered by descending count: for e1=5 and e2=3 the method returns -2, so
			// e1 sorts first.
			int v1 = e1.getValue().intValue();
			int v2 = e2.getValue().intValue();
			//// Sort in descending order
			return v2 - v1;
		}
	};

}
