/*
 * Caches the comma-joined ids of a reference user's direct, non-deleted roles, keyed by user,
 * system and client, and reads the database only on the first request for each combination. The
 * prepared statement is created on the first cache miss and reused by every later call.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

class ReferenceUser {

	/**
	 * User-Role-Hashes of reference users. The key is composed: {@code <reference username> + \t + <system> + \t + <client> } 
	 */
	private static HashMap<String, String> loadedReferenceUsers = new HashMap<String, String>();
	
	/**
	 * PreparedStatement to retrieve the User-Role-Hash of a reference user.
	 */
	private static PreparedStatement PS_LOAD_ReferenceUser = null;
	
	/**
	 * <p>Loads or provides the user-role-hash for a reference user.</p> 
	 */
	static final String getReferenceUser(String ref_username, String system, String client) {
		String key = (ref_username + "\t" + system + "\t" + client);
		if (!loadedReferenceUsers.containsKey(key)) {
			if (PS_LOAD_ReferenceUser == null) {
				PS_LOAD_ReferenceUser = DB.prepareStatement("SELECT id, TRIM(GROUP_CONCAT(role_id  SEPARATOR ',')) AS role_hash "
						+ "FROM um_user "
						+ "LEFT JOIN um_user_role ON um_user_role.user_id = um_user.id AND um_user_role.direct = 1 AND um_user_role.um_delete = 0 "
						+ "WHERE " 
						+ "\tum_user.system = ? AND um_user.client = ? AND "
						+ "`user` = ? AND um_user.um_delete = 0;");
			}
			// The null placeholder is stored before the query runs. If the query throws, null
			// stays cached and later calls return null without retrying.
			loadedReferenceUsers.put(key, null);
			try {
				PS_LOAD_ReferenceUser.setString(1, system);				
				PS_LOAD_ReferenceUser.setString(2, client);
				PS_LOAD_ReferenceUser.setString(3, ref_username);
				ResultSet rs = PS_LOAD_ReferenceUser.executeQuery();
				if (rs.next()) {
					String hash = rs.getString(2);
					// A user without direct roles, or one that is not found, caches an empty
					// string, which callers can tell apart from the null of a failed load.
					if (!Utils.isEmpty(hash)) {
						loadedReferenceUsers.put(key, hash);
					} else {
						loadedReferenceUsers.put(key, "");
					}
				} else {
					loadedReferenceUsers.put(key, "");
				}		
			} catch (Exception e) {
				Log.log("ac.analysis.AnalysisUser FAILED to load reference user '" + ref_username +"'." );
				Log.logException(e);
			}
		}
		return loadedReferenceUsers.get(key);
	}
}
