/*
 * Produces one report row per role for the case where neither users nor tcodes were selected. User
 * and tcode counts per role come from correlated subqueries (ucount, tcount) rather than from
 * joins. makeData caches each new role with those counts and marks it used only when both counts
 * are positive. writeContent then writes placement, counts, usage figures and the role selection
 * columns. getCSVStatement prefixes getStatement's SELECT with a matching CREATE TABLE.
 */
package um.report.rolebased;

import cn.Log;
import cn.Role;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;

import um.UsageRole;
import um.dashboard.RTR;
import um.report.Report;

class DetailsNone {

	final private UsageRole role;
	private boolean isUsed = false;

	private DetailsNone(UsageRole role) {
		this.role = role;
	}

	/**
	 * Create an instance of DetailsNone when neither user nor tcode have been
	 * selected
	 */
	static DetailsNone makeData(RoleBased report, ResultSet rs) {
		try {
			int role_id = rs.getInt("role_id");
			UsageRole role;
			if (UsageRole.exists(role_id)) {
				role = UsageRole.getExisting(role_id);
			} else {
				String description = report.params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
				int licCatId = report.params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
				role = UsageRole.create(role_id, rs.getString("role"), description,
						Role.isComposite(rs.getString("type")), report.params.system, report.params.client, licCatId);
				// Counts are set only when the role is first created; a cached role keeps the
				// counts it already has. Composite roles get no tcode count here.
				role.setUserCount(rs.getInt("ucount"));
				if (!role.isComposite) {
					role.setTcodeCount(rs.getInt("tcount"));
				}
			}
			DetailsNone rbd = new DetailsNone(role);
			// isUsed is false if the role has no tcodes or no users, and then the used-tcodes
			// column is 0 and the last usage is empty.
			rbd.isUsed = role.getTcodeCount() > 0 && role.getUserCount() > 0;
			return rbd;
		} catch (Exception e) {
			Log.log("DetailsNone makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Fill a CSV line with content from rbd.
	 */
	static boolean writeContent(CSVline line, RoleBased report, DetailsNone rbd) {
		// Composite roles go in the second column with the first left empty; single roles go in
		// the first column.
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			line.add("");
		}
		// The columns are assigned users, users who used the role, tcodes in the role, and tcodes
		// used by users.
		line.add("" + rbd.role.getUserCount());
		line.add("" + RoleBased.usersUsedRole(rbd.role, report.usage));
		line.add("" + rbd.role.getTcodeCount());
		if (rbd.isUsed) {
			line.add("" + RoleBased.tcodesUsedInRoleByUsers(rbd.role, report.usage));
		} else {
			line.add("0");
		}
		if (report.params.getBoolean("addMonthOfLastUsage")) {
			if (rbd.isUsed) {
				line.add(report.usage.getLastUsage(rbd.role));
			} else {
				line.add("");
			}
		}
		report.addRoleSelections(line, rbd.role);
		boolean goOn = line.write();
		line.reset();
		if (!goOn) {
			Log.log("CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		}
		return goOn;
	}

	/**
	 * Return the table-creation statement used when saving data to CSV table
	 */
	static String getCSVStatement(RoleBased report) {
		StringBuilder cre = new StringBuilder(
				"CREATE TABLE `" + report.getCSVtable() + "` (\n\t`report_id` int NOT NULL AUTO_INCREMENT, \n");

		if (report.params.getBoolean("addRoleDesc"))
			cre.append("description varchar(80),\n");
		if (report.params.getBoolean("addCat"))
			cre.append("license_category_id int,\n");
		// The columns are defined by name to receive the selected aliases ucount, tcount, role_id,
		// type and role.
		cre.append("\t`ucount` int,\n");
		cre.append("\t`tcount` int,\n");
		cre.append("\t`role_id` int,\n");
		cre.append("\t`type` CHAR(1),\n");
		cre.append("\t`role` varchar(30),\n");

		cre.append("\tPRIMARY KEY (`report_id`) \n) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		return cre.toString() + getStatement(report);
	}

	/**
	 * returns a SQL statement built upon the user's selections.<br>
	 * [X] role_id, role, type <br>
	 * [X] ucount (select using params.excludeUsersExpired() and params.excludeUsersLocked())<br>
	 * [X] tcount <br>
	 * [?] description (select using params.getBoolean("addRoleDesc"))<br>
	 * [?] license_category_id (select using params.getBoolean("addCat"))
	 */
	private static String getStatement(Report report) {
		// Filter joins can repeat a role once per user or tcode. Every selected column depends
		// only on the role, so DISTINCT collapses these repeats back to one row per role.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT(r.id) AS role_id,\n");

		final String role_tcode_table = RTR.getTablename(report.params.system, report.params.client);

		if (report.params.getBoolean("addRoleDesc"))
			sql.append("r.description,\n");
		if (report.params.getBoolean("addCat"))
			sql.append("r.license_category_id,\n");
		// With exclusions active, ucount counts only assignments whose user passes them. A NULL or
		// zero valid_to counts as not expired, and a locked flag of L excludes the user.
		if (report.params.excludeUsersExpired() || report.params.excludeUsersLocked()) {
			sql.append("\t(SELECT COUNT(user_id)\n" + "		FROM um_user_role AS cur\n"
					+ "		JOIN um_user AS cu ON cu.id = cur.user_id\n"
					+ "		WHERE cur.role_id = r.id AND cur.um_delete = 0\n");
			if (report.params.excludeUsersExpired()) {
				sql.append("AND (cu.valid_to IS NULL OR cu.valid_to >= CURDATE() OR cu.valid_to = '0000-00-00')\n");
			}
			if (report.params.excludeUsersLocked()) {
				sql.append("AND cu.locked <> 'L'\n");
			}
			sql.append("	) AS ucount,\n");
		} else {
			sql.append("	(SELECT COUNT(user_id)\n" + "		FROM um_user_role AS cur\n"
					+ "		WHERE cur.role_id = r.id AND cur.um_delete = 0\n" + "	) AS ucount,\n");
		}
		// tcount also requires delete_flag = 0, which the tcode filter join below does not check.
		sql.append("	(SELECT COUNT(tcode_id) FROM `" + role_tcode_table
				+ "` WHERE role_id = r.id AND um_delete = 0 AND delete_flag = 0) AS tcount,\n"
				+ "	r.type,\n" + "	r.role\n" + "FROM um_role AS r\n");

		// The user joins are added only when user filters or exclusions may refer to ur or u.
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups) || report.params.excludeUsersExpired()
				|| report.params.excludeUsersLocked()) {
			sql.append("LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n"
					+ "LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
		}
		// The role-tcode join is added only when tcode ids are selected; otherwise tcount alone
		// covers tcodes.
		if (!Utils.isEmpty(report.tcode_ids)) {
			sql.append("LEFT JOIN " + role_tcode_table + " AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n");
		}
		if (report.params.getRoleJournalAttributes().length > 0) {
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");
		}

		sql.append("WHERE\n" + "	r.system = '" + report.params.system + "' AND r.client = '" + report.params.client
				+ "' AND\n" + "	r.um_delete = 0\n");
		Report.sqlAddRoleSelections(sql, report);
		Report.sqlAddUserSelections(sql, report);
		Report.sqlAddTcodeSelections(sql, report);

		return sql.toString();
	}

}
