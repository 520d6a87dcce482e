/*
 * Selects the users of one system and client under the task's filters, keeps each user's id with
 * the comma-joined ids of their direct roles, and returns AnalysisUser objects one at a time. The
 * constructor builds the query with getStatement, binds it with bindStatement in the same
 * placeholder order, and stores the rows as DataSet entries. It then preloads the role ids found
 * in those hashes through AnalysisRole.loadIds. After that, each nextUser call builds a user from
 * its hash through AnalysisUser.getById.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Iterates over the users selected by the task parameters. User ids and
 * role hashes are read first, then all associated roles are loaded.
 */
public class UserIterator implements AnalysisIterator {
	private final DataSet[] userData;
	private final TaskParameters params;
	private final int totalUsers;

	private int index = 0;
	private long timeSpentgettingUsers = 0;

	public UserIterator(TaskParameters params) {
		this.params = params;
		// Read the organizational levels from the database table
		OrgLevel.loadOrgLevels(params.system, params.client);

		ArrayList<DataSet> data = new ArrayList<DataSet>();
		// The first step to save memory is reading user ids and role ids only.
		// The role hashes are collected separately so that duplicates are loaded only once into memory

		// Read user_ids and role_ids first

		String totalStatement = getStatement(this.params);
		Log.log(Memory.statement("ac.report.tools.UserIterator statement:\n" + totalStatement));
    	ArrayList<String> hashes = new ArrayList<String>();
    	// Users were named but none resolved to ids, so no query runs and the iterator stays
    	// empty.
    	if(params.getStringArray("user").length>0 && (params.getUserIdsFromParams().length==0)) {
    		// None of the specified users exist
    		Log.log(Memory.statement("ac.report.tools.UserIterator None of the specified users exist."));
    	} else {
	    	try {
				PreparedStatement ps = DB.prepareStatement(totalStatement);
				bindStatement(ps, this.params);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					// The left join gives a null hash for users without direct roles; they are
					// still iterated but add nothing to the role preload.
					String hash = rs.getString(2);

					data.add(new DataSet(rs.getInt(1), hash));
					if(!Utils.isEmpty(hash)) {
						hashes.add(hash);
					}
				} // end resultset
				rs.close();
				ps.close();
			} catch (Exception e) {
				Log.log("UserIterator constructor loading user data FAILED!");
				Log.logException(e);
			}
    	}

    	this.userData = data.toArray(new DataSet[0]);
		this.totalUsers = userData.length;
		if(this.totalUsers > 0) {
	    	Log.log(Memory.statement("ac.report.tools.UserIterator created with " + this.totalUsers + " users."));
		} else {
	    	Log.log(Memory.statement("ac.report.tools.UserIterator created with NO USERS!"));
		}

    	Log.log("Getting associated roles.");
    		
		if(hashes.size()>0) {
			// All role ids
	    	String hashString = String.join(",", Utils.unique(hashes));
	    	Log.log("Getting associated roles from hash combination " + hashString);
	    	int[] role_ids = Utils.unique(Utils.getIdsFromString(hashString));
    		Log.log(Memory.statement("Loading " + role_ids.length + " associated roles."));
    		AnalysisRole.loadIds(role_ids, params.system, params.client);
    		Log.log(Memory.statement("Loaded " + role_ids.length + " associated roles and authorizations."));
		} else {
			// No roles assigned to found users
			Log.log("NO USERS HAVE ANY ROLES TO LOAD!");
		}
	}

	@Override
	public final AnalysisUser nextUser() {
		long startTime = System.nanoTime();
		// The current entry is read before index advances, so callers must check hasNext first;
		// every 1000th user triggers a Memory.statement call.
		AnalysisUser au = AnalysisUser.getById(userData[index].user_id, userData[index].role_hash, this.params.system, this.params.client);
		if((++index % 1000)==0) {
			Memory.statement("");
		}
		timeSpentgettingUsers += (System.nanoTime() - startTime);
		return au;
	}

	@Override
	public boolean hasNext() {
		return this.index < this.totalUsers;
	}

	@Override
	public int getTotal() {
		return this.totalUsers;
	}

	@Override
	public long getTimeSpentGettingUsers() {
		return TimeUnit.NANOSECONDS.toMillis(timeSpentgettingUsers);
	}

	/**
	 * One query row: the user id and the comma-joined role ids, which are null when the user has
	 * no direct roles.
	 */
	private final class DataSet {
		final int user_id;
		final String role_hash;

		DataSet(int user_id, String role_hash) {
			this.user_id = user_id;
			this.role_hash = role_hash;
		}
	}

	/**
	 * Returns every selected id in query order, regardless of how far iteration has gone.
	 */
	public int[] getAllUserIds() {
		int[] user_ids = new int[userData.length];
		int i = 0;
		for(DataSet ds : userData) {
			user_ids[i++] = ds.user_id;
		}
		return user_ids;
	}

	/**
	 * Composes the SQL statement to be used to retrieve the user ids and their
	 * role ids.
	 */
	private static String getStatement(final TaskParameters params) {

		// Grouping by user returns one row per user; the role count serves only to order the rows.
		StringBuilder sql = new StringBuilder("SELECT \n" +
				"DISTINCT(um_user.id) AS user_id, \n" +
				"TRIM(GROUP_CONCAT(role_id  SEPARATOR ',')) AS role_hash, \n" +
				"COUNT(role_id) AS number_of_roles \n" +
				"FROM um_user \n" +
				"LEFT JOIN um_user_role ON um_user_role.user_id = um_user.id AND um_user_role.direct = 1 AND um_user_role.um_delete = 0 \n" +
				"WHERE um_user.system = ? AND um_user.client = ? AND um_user.um_delete = 0 \n");
		// Explicit user ids go into the SQL text, so bindStatement binds only system and client in
		// this case.
		if(params.getStringArray("user").length>0) {
			// User has selected specific users
			sql.append("AND um_user.id IN (" + Utils.toQuotedString(params.getUserIdsFromParams()) + ") \n");
		} else { // No user selected => consider all user parameters.
			String[] userGroups = params.getStringArray("userGroup");
			String[] userTypes =  params.getStringArray("userType");

			// Each filter adds one ? per value; bindStatement binds groups before types to match
			// this order.
			if(!Utils.isEmpty(userGroups)) {
					sql.append("AND um_user.user_group IN (" + placeholders(userGroups.length) + ") \n");
			}

			if(!Utils.isEmpty(userTypes)) {
					sql.append("AND um_user.type IN (" + placeholders(userTypes.length) + ") \n");
			}

			if(params.excludeUsersLocked()) {
				// A null lock status counts as unlocked.
				sql.append("AND IFNULL(um_user.locked, 'U') <> 'L' \n");
			}

			if(params.excludeUsersExpired()) {
				// A user is kept if valid_to is null, today or later, or the zero date.
				sql.append("AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n");
			}
		}
		// Ordering by role count and then by hash puts users with identical hashes next to each
		// other.
		sql.append("GROUP BY um_user.id ORDER BY number_of_roles ASC, role_hash ASC, um_user.ref_user ASC, um_user.user ASC, um_user_role.direct;");
		Log.log("UserIterator getStatement() [User selection and roles]:\n" + sql.toString());
		return sql.toString();
	}

	private static String placeholders(int count) {
		// For example, placeholders(3) yields "?, ?, ?".
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	private static void bindStatement(PreparedStatement ps, final TaskParameters params) throws SQLException {
		// JDBC parameters start at 1; system and client always fill the first two.
		int i = 1;
		ps.setString(i++, params.system);
		ps.setString(i++, params.client);
		if(params.getStringArray("user").length == 0) {
			String[] userGroups = params.getStringArray("userGroup");
			String[] userTypes =  params.getStringArray("userType");
			if(!Utils.isEmpty(userGroups)) {
				for(String group : userGroups) {
					ps.setString(i++, group);
				}
			}
			if(!Utils.isEmpty(userTypes)) {
				for(String type : userTypes) {
					ps.setString(i++, type);
				}
			}
		}
	}
}
