/*
 * Reads role, tcode and user assignments from the database, caching per-role lookups in static
 * maps and reusing prepared statements across calls. The role-to-tcode table name comes from
 * RTR.getTablename for a system and client and is built into the SQL text. PS_tcodesInRole and
 * PS_tcodesInComposite are built once, from the first role seen, and reused afterwards. The
 * WithUsage methods run the same queries but keep only the ids that the given Usage reports as
 * used. Errors are logged and yield empty arrays, null, or whatever was collected before the
 * failure.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import um.dashboard.RTR;

public class RoleAssignments {

	/**
	 * Cache of tcode ids per role id; getTcodesInRole fills it and nothing clears it.
	 */
	private static HashMap<Integer, int[]> tcodesInRole = new HashMap<>();
	private static PreparedStatement PS_tcodesInRole = null;

	public static int[] getTcodesInRole (
		int role_id,
		String system,
		String client
	) {

		// The system and client of the first call fix the table this statement reads for all later
		// calls, including those from getTcodesInRoleWithUsage.
		if (PS_tcodesInRole == null) {
			UsageRole role = UsageRole.getById(system, client, role_id);
			initializeTcodesInRole(role);
		}

		if (!tcodesInRole.containsKey(role_id)) {

			try {
				PS_tcodesInRole.setInt(1, role_id);
				ResultSet rs = PS_tcodesInRole.executeQuery();
				ArrayList<Integer> tcodes = new ArrayList<>();
				while (rs.next())
					tcodes.add(rs.getInt(1));

				tcodesInRole.put(role_id, tcodes.stream().mapToInt(i->i).toArray());

				rs.close();
			}
			catch (Exception e) {
				Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRole().");
				Log.logException(e);
			}

		}
		// Returns null if the query failed, since nothing was stored; the next call then retries.
		return tcodesInRole.get(role_id);
	}

	private static HashMap<Integer, int[]> userWithRole = new HashMap<>();
	/**
	 * Created when the class is initialised, so DB must be able to prepare statements before
	 * RoleAssignments is first used. It is shared with getUsersWithRoleAndUsage, so its parameter
	 * is set right before each execution.
	 */
	private static final PreparedStatement usersWithRolePS = DB.prepareStatement("SELECT user_id FROM um_user_role WHERE um_delete=0 AND role_id = ? ;");

	public static int[] getUsersWithRole (int role_id) {

		if (!userWithRole.containsKey(role_id)) {

			try {
				usersWithRolePS.setInt(1, role_id);
				ResultSet rs = usersWithRolePS.executeQuery();
				ArrayList<Integer> users = new ArrayList<>();

				while (rs.next()) {
					users.add(rs.getInt(1));
				}
				userWithRole.put(role_id, users.stream().mapToInt(i->i).toArray());

				rs.close();
			}
			catch (Exception e) {
				Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRole().");
				Log.logException(e);
			}
		}

		return userWithRole.get(role_id);
	}

	/**
	 * @return all roles that have at least one TCode and are assigned to at least one user
	 */
	private static int[] role_ids = null;
	/**
	 * Computed once: later calls return the same array whatever system and client they pass, and a
	 * failed query caches an empty or partial array.
	 */
	public static int[] getRoleIds(String system, String client) {

		if (role_ids == null) {
			String role_tcode_table = RTR.getTablename(system, client);

			ArrayList<Integer> ids = new ArrayList<>();
			try {
				// DISTINCT collapses one role's join rows: a role with 3 tcodes and 2 users
				// produces 6 rows but only one id.
				PreparedStatement ps = DB.prepareStatement("""
					SELECT DISTINCT r.id
					FROM um_role AS r
					JOIN `%s` AS rt JOIN um_user_role AS ur ON r.id = rt.role_id AND r.id = ur.role_id
					WHERE
						r.system = ? AND r.client = ? AND
						r.um_delete = 0 AND rt.um_delete = 0 AND ur.um_delete = 0;
				""".formatted(role_tcode_table));
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				while (rs.next())	ids.add(rs.getInt("id"));
				rs.close();
			} catch (Exception e) {
				Log.log("FAILED! reading role ids in RoleAssignments.getRoleIds().");
				Log.logException(e);
			}
			role_ids = ids.stream().mapToInt(i->i).toArray();
		}
		return role_ids;
	}

	/**
	 * @return roles (ids) that have at least one TCode, are assigned to at least one user and do not ignore their tcodes
	 */
	public static int[] getRoleIdsExceptIgnored(String system, String client) {

		// Not cached: try-with-resources closes the statement, and it is rebuilt on each call.
		String role_tcode_table = RTR.getTablename(system, client);

		ArrayList<Integer> ids = new ArrayList<>();

		// A role whose dash_ignore_tcodes is NULL is excluded too, because NULL <> 1 is not true
		// in SQL.
		try (PreparedStatement ps = DB.prepareStatement("""
				SELECT r.*
				FROM um_role AS r
				WHERE
					(SELECT COUNT(role_id) FROM `%s` WHERE role_id = r.id AND um_delete = 0) > 0 AND
					(SELECT COUNT(user_id) FROM um_user_role WHERE role_id = r.id AND um_delete = 0) > 0 AND
					r.system = ? AND r.client = ? AND r.um_delete = 0 AND
					dash_ignore_tcodes <> 1;
			""".formatted(role_tcode_table))) {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while (rs.next())	ids.add(rs.getInt("id"));
			rs.close();
		} catch (Exception e) {
			Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
			Log.logException(e);
		}
		return ids.stream().mapToInt(i->i).toArray();
	}


	/**
	 * The array is sized by DB.resultSetGetSize(rs) before the rows are read, so if reading fails
	 * part way, the unfilled slots stay 0.
	 */
	public static int[] getCompositeSubRoles(int role_id) {

		ResultSet rs = DB.getData("SELECT single AS id FROM um_role_comp WHERE um_role_comp.composite = '"+ role_id +"' AND um_role_comp.um_delete=0 ;");
		int[] role_ids = new int [DB.resultSetGetSize(rs)];

		try {
			int i = 0;
			while (rs.next()) role_ids[i++] = rs.getInt("id");
			rs.close();
		} catch (Exception e) {
			Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
			Log.logException(e);
		}
		return role_ids;
	}

	/**
	 * Unlike getUsersWithRole, the result is not cached, since it depends on usage. Returns an
	 * empty array on failure.
	 */
	public static int[] getUsersWithRoleAndUsage(int role_id, Usage usage) {

		try {
			usersWithRolePS.setInt(1, role_id);
			ResultSet rs = usersWithRolePS.executeQuery();
			ArrayList<Integer> users = new ArrayList<>();

			while (rs.next()) {
				int user_id = rs.getInt(1);
				if (usage.isUsedUser(user_id))
					users.add(rs.getInt(1));
			}

			rs.close();

			return users.stream().mapToInt(i->i).toArray();
		}
		catch (Exception e) {
			Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRoleAndUsage().");
			Log.logException(e);
		}
		return new int[0];
	}


	private static PreparedStatement PS_tcodesInComposite = null;
	/**
	 * returns the tcodes of the single roles in a composite role which have usage. Eliminates duplicates!
	 * @return int[] of unique tcode ids
	 */
	public static int[] getTcodesInCompositeRoleWithUsage(UsageRole role, Usage usage) {

		// Built once from the first role's system and client, then reused for every later
		// composite.
		if (PS_tcodesInComposite == null) {
			String role_tcode_table = RTR.getTablename(role.system, role.client);
			PS_tcodesInComposite = DB.prepareStatement("""
					SELECT tcode_id FROM `%s`
					WHERE um_delete = 0 AND role_id IN (
						SELECT single AS id FROM um_role_comp
						WHERE um_role_comp.composite = ? AND um_role_comp.um_delete = 0
					);

					""".formatted(role_tcode_table));
		}

		try {
			PS_tcodesInComposite.setInt(1, role.id);
			ResultSet rs = PS_tcodesInComposite.executeQuery();
			ArrayList<Integer> tcodes = new ArrayList<>();
			while (rs.next()) {
				int tcode_id= rs.getInt(1);
				if (usage.isUsedTcode(tcode_id))
					tcodes.add(tcode_id);
			}
			rs.close();

			// Duplicates arise because a tcode held by two single roles of the composite appears
			// once per role in the rows.
			return Utils.unique(tcodes).stream().mapToInt(i->i).toArray();
		}
		catch (Exception e) {
			Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInCompositeRoleWithUsage().");
			Log.logException(e);
		}

		return new int[0];
	}


	/**
	 * returns all tcodes in a single role which have usage.
	 * @return int[] of tcode ids
	 */
	public static int[] getTcodesInRoleWithUsage(UsageRole role, Usage usage) {

		// Shares the statement with getTcodesInRole, so whichever method runs first fixes its
		// table.
		if (PS_tcodesInRole == null)
			initializeTcodesInRole(role);

		try {
			PS_tcodesInRole.setInt(1, role.id);
			ResultSet rs = PS_tcodesInRole.executeQuery();
			ArrayList<Integer> tcodes = new ArrayList<>();
			while (rs.next()) {
				int tcode_id= rs.getInt(1);
				if (usage.isUsedTcode(tcode_id))
					tcodes.add(tcode_id);
			}
			rs.close();

			return Utils.integerListToIntArray(tcodes);
		}
		catch (Exception e) {
			Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRoleWithUsage().");
			Log.logException(e);
		}

		return Utils.EMPTYINTARRAY;
	}

	/**
	 * Overwrites PS_tcodesInRole; both callers invoke it only while that field is null.
	 */
	private static void initializeTcodesInRole(UsageRole role) {
		String role_tcode_table = RTR.getTablename(role.system, role.client);
		PS_tcodesInRole = DB.prepareStatement("""
					SELECT tcode_id FROM `%s`
					WHERE um_delete = 0 AND role_id = ? ;
					""".formatted(role_tcode_table)
		);
	}

}
