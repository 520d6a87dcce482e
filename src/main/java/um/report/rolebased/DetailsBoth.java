/*
 * Produces one report row per user, role and tcode combination. getCSVStatement joins a CREATE
 * TABLE with getStatement's SELECT; both add the same optional columns (description, license
 * category, direct) under the same flags. makeData turns each result row into an instance, reusing
 * a cached UsageRole when one exists. writeContent emits the columns in a fixed order: user, role
 * or composite placement, tcode, days used, then the optional and shared columns.
 */
package um.report.rolebased;

import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.Date;
import java.sql.ResultSet;

import um.Usage;
import um.UsageRole;
import um.dashboard.RTR;
import um.report.Report;

class DetailsBoth {

	final private SapUser user;
	final private UsageRole role;
	final private Tcode tcode;
	final private boolean isUsed;
	final private boolean indirect;

	private DetailsBoth(SapUser user, UsageRole role, Tcode tcode, boolean indirect, Usage usage) {
		this.user = user;
		this.role = role;
		this.tcode = tcode;
		// Indirect assignment is kept only for a positive user id, so rows whose LEFT JOIN found
		// no user are never treated as indirect.
		this.indirect = (indirect && this.user.getId() > 0);
		// Usage is looked up only when the role has users, the tcode has a name and the user id is
		// positive. Otherwise isUsed is false, and writeContent prints 0 days and an empty last
		// usage.
		if (this.role.getUserCount() > 0 && !Utils.isEmpty(this.tcode.name) && this.user.getId() > 0) {
			// This needs both the tcode and the user to appear in the usage data; each is checked
			// separately.
			isUsed = usage.isUsedTcode(tcode.id) && usage.isUsedUser(user.getId());
		} else {
			isUsed = false;
		}
	}
	
	/**
	 * Create an instance of DetailsBoth from a result row containing user, role and tcode.
	 */
	static DetailsBoth makeData(RoleBased report, ResultSet rs) {
		try {
			SapUser user = SapUser.getById(rs.getInt("user_id"));
			Tcode tcode = Tcode.getById(rs.getInt("tcode_id"));
			int role_id = rs.getInt("role_id");
			UsageRole role;
			// A cached role skips the description and category reads. Those columns exist only
			// when their flags selected them, so the reads are guarded by the same flags to avoid
			// asking for absent columns.
			if (UsageRole.exists(role_id)) {
				role = UsageRole.getExisting(role_id);
			} else {
				String description = report.params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
				// -1 marks that no license category was selected.
				int licCatId = report.params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
				role = UsageRole.create(role_id, rs.getString("role"), description,
						Role.isComposite(rs.getString("type")), report.params.system, report.params.client, licCatId);
			}
			// The direct column is selected only with addComp, so it is read only then; indirect
			// is its negation.
			return report.params.getBoolean("addComp")
					? new DetailsBoth(user, role, tcode, (!rs.getBoolean("direct")), report.usage)
					: new DetailsBoth(user, role, tcode, false, report.usage);
		} catch (Exception e) {
			Log.log("um.report.rolebased.GroupingBoth makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Fill a CSV line with content from rbd.
	 */
	static boolean writeContent(CSVline line, RoleBased report, DetailsBoth rbd) {
		line.add(rbd.user.username);
		// A composite role goes in the second column with the first left empty. A single role goes
		// first, and the second column lists the composites assigning it only when addComp is set
		// and the assignment is indirect.
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			if (report.params.getBoolean("addComp") && rbd.indirect) {
				line.add(Report.getCompositesAssigningRole(rbd.user.getId(), rbd.role.id));
			} else {
				line.add("");
			}
		}
		line.add(rbd.tcode.name);
		if (rbd.isUsed) {
			line.add("" + report.usage.getDaysUsed(rbd.user, rbd.tcode));
		} else {
			line.add("0");
		}
		if (report.params.getBoolean("addMonthOfLastUsage")) {
			if (rbd.isUsed) {
				Date lastUsed = report.usage.getLastUsage(rbd.user.getId(), rbd.tcode.id);
				line.add(lastUsed == null ? "" : lastUsed.toString());
			} else {
				line.add("");
			}
		}
		if (report.params.getBoolean("addTcodeDesc")) {
			line.add(rbd.tcode.description);
		}
		report.addRoleSelections(line, rbd.role);
		if (report.params.getBoolean("addAlt")) {
			line.add(Report.getAlternativeRoles(rbd.user, rbd.tcode.name));
		}
		Report.addUserInformation(report.params, line, rbd.user, report.translator);
		// The line is reset after every write so it can be reused for the next row; false means
		// writing should stop.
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
	static String getCSVStatement(Report report) {
		// The SELECT from getStatement is appended right after the table definition, so the table
		// is created and filled from the query in one statement; report_id numbers the rows.
		StringBuilder cre = new StringBuilder(
				"CREATE TABLE `" + report.getCSVtable() + "` (\n\t`report_id` int NOT NULL AUTO_INCREMENT, \n");

		if (report.params.getBoolean("addRoleDesc"))
			cre.append("description varchar(80),\n");
		if (report.params.getBoolean("addCat"))
			cre.append("license_category_id int,\n");
		if (report.params.getBoolean("addComp"))
			cre.append("direct tinyint,\n");
		cre.append("\t`role_id` int,\n");
		cre.append("\t`type` CHAR(1),\n");
		cre.append("\t`role` varchar(30),\n");
		cre.append("\t`user_id` int,\n");
		cre.append("\t`tcode_id` int,\n");

		cre.append("\tPRIMARY KEY (`report_id`) \n) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		return cre.toString() + getStatement(report);
	}

	/**
	 * returns a SQL statement built upon the user's selections.<br>
	 * [X] role_id, role, type <br>
	 * [X] tcode_id <br>
	 * [X] user_id<br>
	 * [?] description (select using params.getBoolean("addRoleDesc"))<br>
	 * [?] license_category_id (select using params.getBoolean("addCat"))<br>
	 * [?] direct (select using params.getBoolean("addComp"))
	 */
	private static String getStatement(Report report) {
		StringBuilder sql = new StringBuilder("SELECT \n");

		final String role_tcode_table = RTR.getTablename(report.params.system, report.params.client);

		if (report.params.getBoolean("addRoleDesc"))
			sql.append("r.description,\n");
		if (report.params.getBoolean("addCat"))
			sql.append("r.license_category_id,\n");
		if (report.params.getBoolean("addComp"))
			sql.append("ur.direct,\n");

		// LEFT JOINs keep roles that lack tcodes or users; for those rows tcode_id or user_id
		// comes back NULL.
		sql.append("\tr.id AS role_id,\n\tr.type,\n\tr.role,\n\tur.user_id AS user_id,\n\trt.tcode_id AS `tcode_id`\n\t"
				+ "FROM um_role AS r\n" + "\tLEFT JOIN `" + role_tcode_table
				+ "` AS rt ON rt.role_id = r.id AND rt.um_delete = 0\n"
				+ "	LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0\n");
		// um_user is joined only when user ids, user groups or expiry and lock exclusions are in
		// play.
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups) || report.params.excludeUsersExpired()
				|| report.params.excludeUsersLocked()) {
			sql.append("LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
		}
		if (report.params.getRoleJournalAttributes().length > 0) {
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");
		}
		sql.append("WHERE\n" + "	r.system = '" + report.params.system + "' AND r.client = '" + report.params.client
				+ "' AND\n" + "	r.um_delete = 0\n");

		// Role, user and tcode selections are appended in this order after the base system, client
		// and deletion conditions.
		Report.sqlAddRoleSelections(sql, report);
		Report.sqlAddUserSelections(sql, report);
		Report.sqlAddTcodeSelections(sql, report);

		return sql.toString();
	}

}
