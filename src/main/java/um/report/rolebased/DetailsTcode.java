/*
 * Turns the rows of a temporary table of role/tcode pairs into CSV lines, one line per pair.
 * getCSVStatement builds a MySQL CREATE TABLE ... SELECT that creates and fills that table in one
 * statement, with report_id numbering the rows. RoleBased reads the table back by report_id range
 * and passes each row through makeData and then writeContent. Roles are shared through the
 * UsageRole cache, so the first row naming a role_id builds the role and later rows reuse it.
 * Options in report.params decide which extra columns appear in the table, the query and the line.
 */
package um.report.rolebased;

import cn.Log;
import cn.Role;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;

import um.UsageRole;
import um.dashboard.RTR;
import um.report.Report;

/**
 * Holds one role/tcode pair and whether usage reports the tcode as used.
 */
class DetailsTcode {

	private final UsageRole role;
	private final Tcode tcode;
	/**
	 * Stays false when the role has no assigned users or the tcode has no name, so writeContent
	 * then prints 0 users and no last usage without asking usage again.
	 */
	private boolean isUsed = false;

	private DetailsTcode(UsageRole role, Tcode tcode) {
		this.role = role;
		this.tcode = tcode;
	}

	/**
	 * Reads the current row without moving the cursor; any SQL or lookup failure is logged and
	 * gives null instead of propagating.
	 */
	static DetailsTcode makeData(RoleBased report, ResultSet rs) {
		UsageRole role;
		try {
			Tcode tcode = Tcode.getById(rs.getInt("tcode_id"));
			int role_id = rs.getInt("role_id");
			// A role already in the cache keeps its first description, category and user count;
			// only a new role takes them from this row.
			if (UsageRole.exists(role_id))
				role = UsageRole.getExisting(role_id);
			else {
				// The description and license_category_id columns exist only when the same options
				// were set in getCSVStatement, so reading them must follow those options; -1
				// stands for no category.
				String description = report.params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
				int licCatId = report.params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
				role = UsageRole.create(role_id,
						rs.getString("role"),
						description,
						Role.isComposite(rs.getString("type")),
						report.params.system,
						report.params.client,
						licCatId);
				// ucount comes from the SQL subquery, already reduced by the expired and locked
				// exclusions when they are on.
				role.setUserCount(rs.getInt("ucount"));
			}
			DetailsTcode rbd = new DetailsTcode(role, tcode);
			if (rbd.role.getUserCount() > 0 && !Utils.isEmpty(tcode.name))
				rbd.isUsed = report.usage.isUsedTcode(tcode.id);
			return rbd;
		} catch (Exception e) {
			Log.log("DetailsTcode makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	static boolean writeContent(CSVline line, RoleBased report, DetailsTcode rbd) {
		// Composite roles go in the second column and single roles in the first, matching the Role
		// and Composite headers.
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			line.add("");
		}
		line.add(rbd.tcode.name);
		line.add("" + rbd.role.getUserCount());

		// How many users used the tcode?
		if (rbd.isUsed)
			line.add("" + RoleBased.usersUsedTcode(rbd.role, rbd.tcode, report.usage));
		else
			line.add("0");

		// Each optional column is added under the same option for every row, so all rows keep the
		// same width.
		if (report.params.getBoolean("addMonthOfLastUsage"))
			if (rbd.isUsed)
				line.add(report.usage.getLastUsage(rbd.tcode, rbd.role));
			else
				line.add("");
		if (report.params.getBoolean("addTcodeDesc"))
			line.add(rbd.tcode.description);

		report.addRoleSelections(line, rbd.role);

		// write() returns false when the CSV output takes no more rows; reset clears the line
		// either way so the next row starts empty.
		boolean goOn = line.write();
		line.reset();
		if (!goOn)
			Log.log("DetailsTcode writeContent CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		return goOn;
	}

	/**
	 * The column list and the SELECT add description and license_category_id under the same
	 * options; MySQL fills declared columns by matching the SELECT's column names, and report_id,
	 * absent from the SELECT, is numbered 1, 2, 3 ... by AUTO_INCREMENT.
	 */
	static String getCSVStatement(Report report) {
		StringBuilder cre = new StringBuilder("CREATE TABLE `"+report.getCSVtable()+"` (\n"
				+ "\t`report_id` int NOT NULL AUTO_INCREMENT, \n");
		if (report.params.getBoolean("addRoleDesc"))
			cre.append("description varchar(80),\n");
		if (report.params.getBoolean("addCat"))
			cre.append("license_category_id int,\n");
		cre.append("\t`ucount` int,\n"
				+ "\t`tcode_id` int,\n"
				+ "\t`tcode` varchar(20),\n"
				+ "\t`role_id` int,\n"
				+ "\t`type` CHAR(1),\n"
				+ "\t`role` varchar(30),\n"
				+ "\tPRIMARY KEY (`report_id`) \n"
				+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		// No semicolon is added, so populateRows can still append a LIMIT clause.
		return cre.toString()+DetailsTcode.getStatement(report);
	}

	private static String getStatement(Report report) {
		// DISTINCT collapses the repeated role/tcode rows that the optional one-to-many user joins
		// below produce.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT \n");
		String role_tcode_table = RTR.getTablename(report.params.system, report.params.client);

		// optional role columns
		if (report.params.getBoolean("addRoleDesc"))
			sql.append("r.description,\n");
		if (report.params.getBoolean("addCat"))
			sql.append("r.license_category_id,\n");

		// add tcodes and user count
		sql.append("rt.tcode_id AS tcode_id,");

		// With exclusions on, the count joins um_user: a valid_to that is NULL, today or later, or
		// the zero date counts as valid, and users locked with 'L' are dropped; e.g. three active
		// assignments with one expired give ucount 2 when expired users are excluded.
		if (report.params.excludeUsersExpired() || report.params.excludeUsersLocked()) {
			sql.append("\t(SELECT COUNT(user_id)\n"
					+ "\t\tFROM um_user_role AS cur\n"
					+ "\t\tJOIN um_user AS cu ON cu.id = cur.user_id\n"
					+ "\t\tWHERE cur.role_id = r.id AND cur.um_delete = 0\n");
			if (report.params.excludeUsersExpired())
				sql.append( "AND (cu.valid_to IS NULL OR cu.valid_to >= CURDATE() OR cu.valid_to = '0000-00-00')\n");
			if (report.params.excludeUsersLocked())
				sql.append( "AND cu.locked <> 'L'\n");
			sql.append( "\t) AS ucount,\n");
		} else
			sql.append("\t(SELECT COUNT(user_id)\n"
					+ "\t\tFROM um_user_role AS cur\n"
					+ "\t\tWHERE cur.role_id = r.id AND cur.um_delete = 0\n"
					+ "\t) AS ucount,\n");


		// The LEFT JOIN keeps a role without tcodes as one row with NULL tcode_id, which getInt
		// reads as 0.
		sql.append(("\tr.id AS role_id,\n"
				+ "\tr.type,\n"
				+ "\tr.role\n\n"
				+ "FROM um_role AS r\n"
				+ "LEFT JOIN `%s` AS rt ON rt.role_id = r.id AND rt.um_delete = 0\n")
				.formatted(role_tcode_table));

		// OPTIONAL ROLE JOURNAL join
		if (report.params.getRoleJournalAttributes().length > 0)
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");

		// OPTIONAL USER ASSIGNMENT JOIN
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups) || report.params.excludeUsersExpired() || report.params.excludeUsersLocked())
			sql.append("LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n"
					+ "LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
		sql.append(("WHERE\n"
				+ "\tr.system = '%s' AND r.client = '%s' AND\n"
				+ "\tr.um_delete = 0\n")
				.formatted(report.params.system, report.params.client));
		// rolespecifik
		Report.sqlAddRoleSelections(sql, report);
		// All User Selections!
		Report.sqlAddUserSelections(sql, report);
		// Tcode selections!
		Report.sqlAddTcodeSelections(sql, report);

		return sql.toString();
	}

}
