/*
 * Reads from the database the transaction codes each user ran within a date range and the codes
 * each role grants. Each result is returned as a map from user name or role id to a code array.
 * getCoverage then counts, for every user, how many codes each role shares with them.
 * getUsageByRole also registers each role with UsageRole as it reads it, and later role lookups by
 * id depend on that. If a query fails, the error is logged and whatever was collected up to that
 * point is returned.
 */
package um.report.roleUsageMatch;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.Translator;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import um.Usage;
import um.UsageRole;
import um.report.Parameters;

class RoleUsageDataGetter {

	public static HashMap<String, String[]> getUsageByUser(Task task, Parameters params, Translator translator) {

		HashMap<String, ArrayList<String>> usageByUser = new HashMap<>();
		task.setStatusDetails(translator.getText("Finding usage"));

		String table = Usage.getUsageTable(params.getUsageSystem(), params.getUsageClient());

		String[] users = params.getStringArray("user");
		// Builds one placeholder per user. For ["A","B"] this gives " AND `user` IN (?,?)". An
		// empty array adds no filter, so every user in the range is read.
		String userFilter = users.length > 0 ?	" AND `user` IN (" + String.join(",", Collections.nCopies(users.length, "?")) + ")" : "";


		try {
			// The table name is concatenated into the SQL rather than bound. GROUP BY user and
			// tcode makes each code appear once per user.
			PreparedStatement PS_usageMatch = DB.prepareStatement("SELECT `user`, `tcode` FROM  `"+table+"` WHERE date BETWEEN ? AND ? "+ userFilter +" GROUP BY `user`, `tcode` ORDER BY `user`;");
			PS_usageMatch.setDate(1, params.getFromDate());
			PS_usageMatch.setDate(2, params.getToDate());
			for (int i = 0; i < users.length; i++) {
				// User placeholders start at index 3 because indexes 1 and 2 are the two dates.
				PS_usageMatch.setString(3 + i, users[i]);
			}

			ResultSet rs = PS_usageMatch.executeQuery();

			while (rs.next()) {
				String user = rs.getString("user");
				String tcode = rs.getString("tcode");
				// Rows with a null or empty code are skipped. A user whose rows are all like that
				// gets no entry at all.
				if (tcode != null && !tcode.isEmpty()) {
					usageByUser.compute(user, (key, existingArray) -> {
						if (existingArray == null) {
							// If the key doesn't exist, create a new array and add the value
							ArrayList<String> newArray = new ArrayList<>();
							newArray.add(tcode);
							return newArray;
						} else {
							// If the key already exists, add the value to the existing array
							existingArray.add(tcode);
							return existingArray;
						}
					});}

				}
			rs.close();
			Log.log("Usage found");

		} catch (Exception e) {
			Log.log("um.report.RoleUsageMatch failed to get Usage");
			Log.logException(e);
		}

		return convertToMapArray(usageByUser);

	}

	public static HashMap<Integer, String[]> getUsageByRole(Task task, Parameters params, Translator translator) {

		HashMap<Integer, ArrayList<String>> usageByRole = new HashMap<>();
		task.setStatusDetails(translator.getText("Finding Roles"));


		String[] roles = params.getStringArray("role");
		String roleFilter = roles.length > 0 ?	" AND `role` IN (" + String.join(",", Collections.nCopies(roles.length, "?")) + ")" : "";

		try {
			// Joins each role to its authorization rows and keeps only S_TCODE/TCD values, where
			// the low column holds the code. Deleted rows on either side are excluded, so each
			// role yields one row per granted code.
			PreparedStatement PS_roleMatch = DB.prepareStatement("SELECT r.`id`,r.`type`,r.`license_category_id`,r.`description`, `role`, low AS tcode FROM um_role AS r JOIN um_role_auth AS a ON r.id = a.role_id WHERE	`system` = ? AND `client` = ? "+roleFilter+" AND `object` = 'S_TCODE' AND `field` = 'TCD' AND a.um_delete=0 AND r.um_delete=0 ORDER BY role, tcode;");
			PS_roleMatch.setString(1, params.system);
			PS_roleMatch.setString(2, params.client);
			for (int i = 0; i < roles.length; i++) {
				// Role placeholders start at index 3, after system and client.
				PS_roleMatch.setString(3 + i, roles[i]);
			}

			ResultSet rs = PS_roleMatch.executeQuery();

			while (rs.next()) {
				Integer role_id = rs.getInt("id");
				String tcode = rs.getString("tcode");
				if (tcode != null && !tcode.isEmpty()) {
					usageByRole.compute(role_id, (key, existingArray) -> {
						if (existingArray == null) {
							// If the key doesn't exist, create a new array and add the value
							ArrayList<String> newArray = new ArrayList<>();
							newArray.add(tcode);
							return newArray;
						} else {
							// If the key already exists, add the value to the existing array
							existingArray.add(tcode);
							return existingArray;
						}
					});}

				// This registration runs for every row, including rows with an empty code. A role
				// can therefore be registered even though the returned map has no entry for it.
				// The description is empty and the license category is -1 when the matching option
				// is off.
				if(!UsageRole.exists(role_id)){
					// id, name, description, composite, system, client, license category
							String description = params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
							int licCatId = params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
							UsageRole.create(role_id,
											rs.getString("role"),
											description,
											Role.isComposite(rs.getString("type")),
											params.system,
											params.client,
											licCatId);
					}
			}
			rs.close();
			Log.log("Roles found");

		} catch (Exception e) {
			Log.log("um.report.RoleUsageMatch failed to get Roles");
			Log.logException(e);
		}

		return convertToMapArrayInt(usageByRole);

	}

	/**
	 * Turns each list into an array, keeping the order in which the query returned the codes.
	 */
	private static HashMap<String, String[]> convertToMapArray(HashMap<String, ArrayList<String>> mapList) {
		HashMap<String, String[]> mapArray = new HashMap<>();

		for (String key : mapList.keySet()) {
			ArrayList<String> list = mapList.get(key);
			String[] array = list.toArray(new String[0]);
			mapArray.put(key, array);
		}

		return mapArray;
	}

	private static HashMap<Integer, String[]> convertToMapArrayInt(HashMap<Integer, ArrayList<String>> mapList) {
		HashMap<Integer, String[]> mapArray = new HashMap<>();

		for (Integer key : mapList.keySet()) {
			ArrayList<String> list = mapList.get(key);
			String[] array = list.toArray(new String[0]);
			mapArray.put(key, array);
		}

		return mapArray;
	}

	/**
	 * Counts the user codes that appear at least once among the role codes. The break stops one
	 * user code from being counted twice when the role lists it more than once. Example: user
	 * [A,B,C] and role [B,C,D] give 2.
	 */
	private static int similarities(String[] userTcodes, String[] roleTcodes) {
		int count = 0;
		for (String userTcode : userTcodes) {
			for (String roleTcode : roleTcodes) {
				if (userTcode.equals(roleTcode)) {
					count++;
					break;
				}

			}



		}
		return count;
	}



	/**
	 * Creates one object per user and records a shared-code count only for roles whose count is
	 * above zero. A user who shares nothing with any role still gets an object, with no counts.
	 */
	public static ArrayList<UsageMatchObject> getCoverage(HashMap<String,String[]> usageByUser, HashMap<Integer,String[]> usageByRole, Task task, Parameters params, Translator translator ) {
		task.setStatusDetails(translator.getText("Calculating..."));

		ArrayList<UsageMatchObject> scoreByUser = new ArrayList<>();

		for (String user : usageByUser.keySet()) {

			// Creating the object
			UsageMatchObject userInfo = new UsageMatchObject(user);

			String[] userTcodes = usageByUser.get(user);
			for (Integer role : usageByRole.keySet()) {
				int count = similarities(userTcodes,usageByRole.get(role));
				if (count > 0) {
					userInfo.addRoleCount(role, count);
				}
		}
			scoreByUser.add(userInfo);
	}
	return scoreByUser;
	}}
