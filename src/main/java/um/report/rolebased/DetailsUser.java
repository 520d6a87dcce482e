/*
 * Builds one CSV line per user/role assignment from a temporary table that getCSVStatement creates
 * and fills with a MySQL CREATE TABLE ... SELECT. RoleBased reads that table back by report_id
 * range and hands each row to makeData, whose result writeContent turns into columns for the user,
 * the role, how many of the role's tcodes exist and were used, and optional role and user details.
 * Roles come from the shared UsageRole cache, so the first row naming a role decides its
 * description and category.
 */
package um.report.rolebased;

import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;

import um.UsageRole;
import um.dashboard.RTR;
import um.report.Report;

class DetailsUser {

	private final SapUser sapUser;
	private final UsageRole role;
	private boolean isUsed = false;
	/**
	 * Defaults to true, so the assigning-composites column stays empty unless addComp is on and
	 * the row marks the assignment as indirect.
	 */
	private boolean direct = true;

	private DetailsUser(UsageRole role, SapUser sapUser) {
		this.role = role;
		this.sapUser = sapUser;
	}

	static DetailsUser makeData(RoleBased report, ResultSet rs) {
		UsageRole role;
		try {
			SapUser user = SapUser.getById(rs.getInt("user_id"));
			int role_id = rs.getInt("role_id");
			if (UsageRole.exists(role_id))
				role = UsageRole.getExisting(role_id);
			else {
				String description = report.params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
				int licCatId = report.params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
				role = UsageRole.create(role_id,
						rs.getString("role"),
						description,
						Role.isComposite(rs.getString("type")),
						report.params.system,
						report.params.client,
						licCatId);
			}
			DetailsUser rbd = new DetailsUser(role, user);
			// A user with no usage, or a role without tcodes, is marked unused, so writeContent
			// skips the per-tcode count and prints 0.
			rbd.isUsed = report.usage.isUsedUser(user.getId()) && role.getTcodeCount() > 0;
			// The LEFT JOIN gives a NULL user_id, read by getInt as 0, for roles without users;
			// direct is only read for user ids above 0.
			if (report.params.getBoolean("addComp"))
				if (user.getId() > 0)
					rbd.direct = rs.getBoolean("direct");
			return rbd;
		} catch (Exception e) {
			Log.log("DetailsUser makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	static boolean writeContent(CSVline line, RoleBased report, DetailsUser rbd) {
			line.add(rbd.sapUser.username);
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			// Only single roles can come through a composite; for those the composites that
			// assigned the role to this user are listed.
			if (report.params.getBoolean("addComp") && !rbd.direct)
				line.add(Report.getCompositesAssigningRole(rbd.sapUser.getId(), rbd.role.id));
			else
				line.add("");
		}
			line.add("" + rbd.role.getTcodeCount());

		// How many tcodes in role was used by user?
		if (rbd.isUsed)
			line.add("" + RoleBased.tcodesUsedInRoleByUser(rbd.role, rbd.sapUser, report.usage));
		else
			line.add("0");

		if (report.params.getBoolean("addMonthOfLastUsage"))
			if (rbd.isUsed)
				line.add(report.usage.getLastUsage(rbd.sapUser.getId(), rbd.role));
			else
				line.add("");

		report.addRoleSelections(line, rbd.role);

		Report.addUserInformation(report.params, line, rbd.sapUser, report.translator);

		// A false result stops the whole report in RoleBased.populateRows; the line is reset
		// either way.
		boolean goOn = line.write();
		line.reset();
		if (!goOn)
			Log.log("CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		return goOn;
	}

	/**
	 * Table and SELECT must add description, license_category_id and direct under the same
	 * options, since MySQL fills declared columns by the SELECT's column names and numbers
	 * report_id itself.
	 */
	static String getCSVStatement(Report report) {
		StringBuilder cre = new StringBuilder("CREATE TABLE `"+report.getCSVtable()+"` (\n"
				+ "\t`report_id` int NOT NULL AUTO_INCREMENT, \n");
		if (report.params.getBoolean("addRoleDesc"))
			cre.append("description varchar(80),\n");
		if (report.params.getBoolean("addCat"))
			cre.append("license_category_id int,\n");
		if (report.params.getBoolean("addComp"))
			cre.append("direct tinyint,\n");
		cre.append("\t`user_id` int,\n"
				+ "\t`role_id` int,\n"
				+ "\t`type` CHAR(1),\n"
				+ "\t`role` varchar(30),\n"
				+ "\tPRIMARY KEY (`report_id`) \n"
				+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		return cre.toString()+DetailsUser.getStatement(report);
	}

	private static String getStatement(Report report) {
		// No DISTINCT: each active assignment of a role is its own row, and a role with none still
		// yields one row with NULL user_id through the LEFT JOIN.
		StringBuilder sql = new StringBuilder("SELECT \n");
		String role_tcode_table = RTR.getTablename(report.params.system, report.params.client);

		// optional role columns
		if (report.params.getBoolean("addRoleDesc"))
			sql.append("r.description,\n");
		if (report.params.getBoolean("addCat"))
			sql.append("r.license_category_id,\n");
		if (report.params.getBoolean("addComp"))
			sql.append("ur.direct,\n");

		sql.append("\tur.user_id AS user_id,\n"
				+ "\tr.id AS role_id,\n"
				+ "\tr.type,\n"
				+ "\tr.role\n"
				+ "\tFROM um_role AS r\n"
				+ "\tLEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0\n");

			// um_user is joined only when user ids, user groups or user exclusions are set, and
			// the role/tcode table only when tcode ids are set.
			if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups) || report.params.excludeUsersExpired() || report.params.excludeUsersLocked())
				sql.append("LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");

			if (!Utils.isEmpty(report.tcode_ids))
				sql.append("LEFT JOIN "+role_tcode_table+" AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n");

		// OPTIONAL ROLE JOURNAL join
		if (report.params.getRoleJournalAttributes().length > 0)
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");

		// system and client are formatted into the SQL text as quoted literals.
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
