/*
 * Walks a list of role ids and returns each one as an AnalysisUser wrapping a single AnalysisRole
 * that carries the role's name. The constructor loads the org levels and then takes the ids from
 * the task's explicit role list, or from a query built by getStatement and run by loadRoleIds. It
 * then prepares the lookup statement in the static PS_getNextRole. Each nextUser call reads one
 * role through createDummyUser. The statement and the timing counter are static, so a newer
 * instance replaces the statement and adds to the same total as older instances.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RoleIterator implements AnalysisIterator {

	private final TaskParameters params;
	private final int totalRoles;

	private static long timeSpentgettingUsers = 0;

	private final int[] allRoleIds;
	
	private int index = 0;

	private static PreparedStatement PS_getNextRole = null;
	
	/**
	 * Loads the role data and prepares iteration as described in {@link TaskParameters}.
	 */
	public RoleIterator(TaskParameters params) {
		this.params = params;
		OrgLevel.loadOrgLevels(params.system, params.client);
		if(params.getStringArray("role").length>0) {
			allRoleIds = params.getRoleIds();
			Log.log(Memory.statement("ac.report.tools.RoleIterator has been given list of role ids: \n" + Utils.toQuotedString(allRoleIds)));
		} else {
			// This branch runs only without explicit roles, so the fragment has two placeholders,
			// or four for roleType A, and loadRoleIds binds all of them.
			String sql = "SELECT DISTINCT(id) " + getStatement(this.params) + " ORDER BY `role`;" ;
			Log.log(Memory.statement("ac.report.tools.RoleIterator finding role ids: \n" + sql));
			this.allRoleIds = loadRoleIds(sql, this.params);
		}
		this.totalRoles = this.allRoleIds.length;
		Log.log(Memory.statement("ac.report.tools.RoleIterator expecting " + this.totalRoles + " roles."));
		// With showRoleAssignment set, a subquery counts each role's user assignments; otherwise
		// the assignments column is the constant -2.
		if(this.params.getBoolean("showRoleAssignment")) {
			PS_getNextRole = DB.prepareStatement("SELECT `role`, `type`, `description`, `star_category_step`, (SELECT COUNT(user_id) FROM um_user_role WHERE role_id = id) AS assignments FROM um_role WHERE id = ? AND um_delete = 0;");
		} else {
			PS_getNextRole = DB.prepareStatement("SELECT `role`, `type`, `description`, `star_category_step`, -2 AS assignments FROM um_role WHERE id = ? AND um_delete = 0;");
		}
	}
	
	@Override
	public final AnalysisUser nextUser() {
		// There is no bounds check, so callers must check hasNext first; a role that is missing,
		// deleted or fails to load yields null.
		return createDummyUser(allRoleIds[index++], params.system, params.client);
	}

	@Override
	public boolean hasNext() {
		return this.index < this.totalRoles;
	}

	@Override
	public int getTotal() {
		return this.totalRoles;
	}

	@Override
	public long getTimeSpentGettingUsers() {
		return TimeUnit.NANOSECONDS.toMillis(timeSpentgettingUsers);
	}

	/**
	 * Wraps a single role into an analysis user named after the role.
	 */
	private static final AnalysisUser createDummyUser(int role_id, String system, String client) {
		long startTime = System.nanoTime();
		try {
			PS_getNextRole.setInt(1, role_id);
			ResultSet rs = PS_getNextRole.executeQuery();
			if(rs.next()) {
			String rolename = rs.getString(1);
			String description = rs.getString(3);
            // Column 2, the role type, is passed to Role.isComposite; column 5 carries the
            // assignment count or -2.
            AnalysisRole role = new AnalysisRole(role_id, rolename, description == null ? "" : description, rs.getInt("star_category_step"), Role.isComposite(rs.getString(2)), system, client);
            role.assignments = rs.getInt(5);
			AnalysisUser au = new AnalysisUser(rolename, system, client, role);
			// Only successful lookups add to the timing; missing roles and failures are not
			// counted.
			timeSpentgettingUsers += (System.nanoTime() - startTime);
			return au;
			}
			rs.close();
		} catch (Exception e) {
			Log.log("ac.report.tools.RoleIterator Failed to read role data for dummy users.");
			Log.logException(e);
		}
		return null;
	}

	private static int[] loadRoleIds(final String sql, final TaskParameters params) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		try {
			PreparedStatement ps = DB.prepareStatement(sql);
			ps.setString(1, params.system);
			ps.setString(2, params.client);
			// These two bindings match the subquery that getStatement adds only for roleType A
			// without explicit roles.
			if (params.getStringArray("role").length == 0 && "A".equals(params.getString("roleType"))) {
				ps.setString(3, params.system);
				ps.setString(4, params.client);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			Log.log("ac.report.tools.RoleIterator Failed to read role ids.");
			Log.logException(e);
		}
		// If reading fails, the ids collected so far are returned, possibly none.
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	private static String getStatement(final TaskParameters params) {
		String sql = "FROM um_role WHERE um_role.system = ? AND um_role.client = ?"
				+ " AND um_role.um_delete = 0 ";

		if (params.getStringArray("role").length>0) {
			// User has selected specific roles
			sql += "AND um_role.id IN (" + Utils.toQuotedString(params.getRoleIds()) + ") ";
		} else { 
			// roleType must be non-null here, since switching on a null String throws; any value
			// other than the listed cases adds no type filter.
			switch(params.getString("roleType")) {
				case "S":
					sql += "AND um_role.type = 'S' ";
					break;
				case "C":
					sql += "AND um_role.type = 'C' ";
					break;
				case "A": // All
					// All roles but only those that are assigned
					sql += "AND id IN ("
								+ "SELECT role_id FROM um_user_role "
											+ "\tJOIN um_user AS u ON u.id = um_user_role.user_id AND u.um_delete = 0 "
											+ "\tWHERE "
											+ "\t\tum_user_role.system = ? AND"
											+ "\t\t\tum_user_role.client = ? AND "
											+ "\t\tum_user_role.um_delete = 0 AND "
											+ "\t    u.um_delete = 0 "
										+ "\t) ";
					break;
			}	
		}	
		return sql;
	}
}
