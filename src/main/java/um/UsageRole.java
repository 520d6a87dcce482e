/*
 * Loads usage roles for a system and client from the database and keeps them in a static registry
 * keyed by role id, so later lookups reuse the cached object. Roles enter the registry through
 * create, getById, getRolesForUser or getAllRoles. Per-role data such as tcodes, composite
 * children, users and counts is fetched on first request and kept in instance fields. A composite
 * role takes its tcodes from its child roles, while a single role reads them from a role-tcode
 * table chosen by RTR. Prepared statements are static, created on first use and then reused with
 * new parameters.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import um.dashboard.RTR;

public class UsageRole extends Role {

	/**
	 * Registry filled by create, getAllRoles and getRoles, and read by exists, getExisting and
	 * getById. Child roles built in getCompositeChildren are not added here.
	 */
	private static final HashMap<Integer, UsageRole> loadedRoles = new HashMap<>();

	/**
	 * Seed for toArray so the result is a UsageRole[], and also the value getRolesForUser returns
	 * when it fails.
	 */
	public static final UsageRole[] EMPTY_ROLEARRAY = new UsageRole[0];

	public static boolean exists(final int role_id) {
		return loadedRoles.containsKey(role_id);
	}

	public static UsageRole getExisting(final int role_id) {
		return loadedRoles.get(role_id);
	}

	/**
	 * Registers the new role under its id, replacing any role already stored for that id.
	 */
	public static UsageRole create(final int id, final String name, final String description, final boolean isComposite,
			final String system, final String client, final int license_category_id) {
		final UsageRole role = new UsageRole(id, name, description, isComposite, system, client, license_category_id);
		loadedRoles.put(id, role);
		return role;
	}

	public final int license_category_id;

	/**
	 * Returns an empty string instead of null when LicenseCategory has no entry for the id.
	 */
	public String getLicenseCategoryName() {
		final LicenseCategory lc = LicenseCategory.getById(this.license_category_id);
		return lc == null ? "" : lc.getName();
	}

	public LicenseCategory getLicenseCategory() {
		return LicenseCategory.getById(this.license_category_id);
	}

	public UsageRole(final int id, final String name, final String description, final boolean isComposite,
			final String system, final String client, final int license_category_id) {
		super(id, name, description, isComposite, system, client);
		this.license_category_id = license_category_id;
	}

	// TCODEs
	public boolean dash_ignore_tcodes = false;
	/**
	 * Null means not loaded yet; getCompositeChildren fills it once and then returns the cached
	 * array.
	 */
	private UsageRole[] compositeChildren = null;
	/**
	 * Null means not loaded yet; getUMTcodes sets this list and umTcodeNames together, in both the
	 * composite and the single branch.
	 */
	private ArrayList<Tcode> umTcodes = null;
	private String[] umTcodeNames = null;

	/**
	 * The names come as a side effect of getUMTcodes, which fills this array in both of its
	 * branches.
	 */
	public String[] getUMTcodeNames() {
		if (this.umTcodeNames == null) {
			this.getUMTcodes();
		}
		return this.umTcodeNames;
	}

	private static PreparedStatement PS_LOAD_CHILDREN = null;
	/**
	 * Scratch list shared by all instances: it is cleared before each load and copied into the
	 * role's own array afterwards, so its contents only hold during one call.
	 */
	private static final ArrayList<UsageRole> children = new ArrayList<>();

	/**
	 * Reads the active links in um_role_comp for this composite and joins them to um_role. A child
	 * that is already registered is reused. Otherwise a new single role is built from the row with
	 * isComposite false, and it is not registered.
	 */
	private UsageRole[] getCompositeChildren() {
		if (this.compositeChildren == null) {
			UsageRole.children.clear();

			if (UsageRole.PS_LOAD_CHILDREN == null) {
				UsageRole.PS_LOAD_CHILDREN = DB.prepareStatement("""
						SELECT r.id, r.role, r.description, r.system, r.client, r.license_category_id FROM um_role_comp AS rc
						JOIN um_role AS r ON rc.single=r.id AND rc.um_delete=0
						WHERE rc.composite = ?;""");
			}
			try {
				UsageRole.PS_LOAD_CHILDREN.setInt(1, this.id);

				final ResultSet rs = UsageRole.PS_LOAD_CHILDREN.executeQuery();
				while (rs.next()) {
					final int role_id = rs.getInt("id");
					if (UsageRole.exists(role_id)) {
						UsageRole.children.add(UsageRole.getExisting(role_id));
					} else {
						UsageRole.children.add(new UsageRole(role_id, rs.getString("role"), rs.getString("description"),
								false, rs.getString("system"), rs.getString("client"),
								rs.getInt("license_category_id")));
					}
				}
				rs.close();
			} catch (final Exception e) {
				Log.log("um.UsageRole.getCompositeChildren() FAILED to load children of composite role risk id: "
						+ this.id);
				Log.logException(e);
			}
			// This runs after the try, so after a query error the children read so far are cached
			// and the query is not repeated for this role.
			this.compositeChildren = UsageRole.children.toArray(UsageRole.EMPTY_ROLEARRAY);
		}
		return this.compositeChildren;
	}

	/**
	 * For a composite role the list joins each child's tcodes in child order without removing
	 * duplicates. For example, children holding {X, Y} and {Y} give X, Y, Y and a tcount of 3.
	 * Even when loading fails, a non-null list is returned.
	 */
	public ArrayList<Tcode> getUMTcodes() {
		if (this.umTcodes == null) {
			this.umTcodes = new ArrayList<>();

			if (this.isComposite) {
				final ArrayList<String> umTcodeNamesTmp = new ArrayList<>();
				for (final UsageRole child : this.getCompositeChildren()) {
					for (final Tcode tcode : child.getUMTcodes()) {
						this.umTcodes.add(tcode);
						umTcodeNamesTmp.add(tcode.name);
					}
				}
				this.umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
				this.tcount = this.umTcodes.size();
			} else {
				this.loadUMTcodes(this.id);
			}
		}
		return this.umTcodes;
	}

	private static PreparedStatement PS_UMtcodes = null;

	/**
	 * Reads this role's active rows from the RTR table for the role's system and client, joined to
	 * active um_tcode rows. Each row becomes a Tcode through Tcode.create, and its name is
	 * recorded in the same order.
	 */
	private void loadUMTcodes(final int role_id) {
		if (UsageRole.PS_UMtcodes == null) {
			final String role_tcode_table = RTR.getTablename(this.system, this.client);
			UsageRole.PS_UMtcodes = DB.prepareStatement("""
					SELECT um_tcode.id, um_tcode.tcode, um_tcode.description
					FROM `%s` a
					INNER JOIN um_tcode ON um_tcode.id = a.tcode_id
					WHERE role_id = ? AND a.um_delete = 0 AND um_tcode.um_delete = 0;
					""".formatted(role_tcode_table));
		}
		final ArrayList<String> umTcodeNamesTmp = new ArrayList<>();
		try {
			UsageRole.PS_UMtcodes.setInt(1, this.id);
			final ResultSet rs = UsageRole.PS_UMtcodes.executeQuery();
			while (rs.next()) {
				this.umTcodes.add(Tcode.create(rs.getInt(1), rs.getString(2), rs.getString(3)));
				umTcodeNamesTmp.add(rs.getString(2));
			}
			rs.close();
		} catch (final Exception e) {
			Log.log("um.UsageRole.loadUMTcodes() loading UM tcodes FAILED!");
			Log.logException(e);
		}
		// This runs after the try, so a failed query leaves empty or partial arrays rather than
		// null, and the count matches them.
		this.umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
		this.tcount = this.umTcodes.size();
	}

	/**
	 * -1 means unknown. setTcodeCount, getUMTcodes or getTcodeCount sets it.
	 */
	private int tcount = -1;

	public void setTcodeCount(final int tcount) {
		this.tcount = tcount;
	}

	/**
	 * A composite role adds up its children's counts through recursive calls, so children with 3
	 * and 2 tcodes give 5. A tcode is counted once for each child that holds it. A count already
	 * set by getUMTcodes or setTcodeCount is returned as it is.
	 */
	public int getTcodeCount() {
		if (this.tcount < 0) {
			if (this.isComposite) {
				this.tcount = 0;
				for (final UsageRole child : this.getCompositeChildren()) {
					this.tcount += child.getTcodeCount();
				}
			} else {
				// simple role
				this.tcount = this.getUMTcodes().size();
			}
		}
		return this.tcount;
	}

	/**
	 * Uses an exact, case-sensitive comparison against the cached names, and loads the names on
	 * first use.
	 */
	public boolean hasTcode(final String tcode) {
		for (final String tcodeInRole : this.getUMTcodeNames()) {
			if (tcode.contentEquals(tcodeInRole)) {
				return true;
			}
		}
		return false;
	}

	// Start working with users
	private int ucount = -1;

	public void setUserCount(final int ucount) {
		this.ucount = ucount;
	}

	/**
	 * Running total in milliseconds over all roles. It includes calls answered from the cached
	 * count.
	 */
	public static long timeSpentLoadingUserCount = 0;
	private static PreparedStatement PS_loadUserCount = null;

	/**
	 * Counts active assignments of this role to active users. A value of -1 triggers the query,
	 * and loadUsers or setUserCount can fill the count before that.
	 */
	public int getUserCount() {
		final long startTime = System.currentTimeMillis();
		if (this.ucount < 0) {
			if (UsageRole.PS_loadUserCount == null) {
				UsageRole.PS_loadUserCount = DB
						.prepareStatement("SELECT COUNT(ur.user_id) AS c FROM um_user_role AS ur INNER JOIN um_user AS u ON ur.user_id = u.id WHERE ur.role_id = ? AND u.um_delete = 0 AND ur.um_delete = 0;");
			}
			try {
				UsageRole.PS_loadUserCount.setInt(1, this.id);
			} catch (final Exception e) {
				Log.log("um.UsageRole getUserCount FAILED!");
				Log.logException(e);
			}
			this.ucount = DB.preparedStatementGetCount(UsageRole.PS_loadUserCount);
		}
		UsageRole.timeSpentLoadingUserCount += (System.currentTimeMillis() - startTime);
		return this.ucount;
	}

	private String[] usernames = null;

	/**
	 * One loadUsers call fills both this array and the users array.
	 */
	public String[] getUserNames() {
		if (this.usernames == null) {
			this.getUsers();
		}
		return this.usernames;
	}

	private SapUser[] userRoleAssigned = null;

	public SapUser[] getUsers() {
		if (this.userRoleAssigned == null) {
			UsageRole.loadUsers(this);
		}
		return this.userRoleAssigned;
	}

	public static long timeSpentLoadingUsers = 0;
	private static PreparedStatement ps_getUsers = null;

	/**
	 * Static method that writes the role's private caches: users, names and count are set together
	 * from one query. Each user is built through SapUser.createUser with the role's system and
	 * client. The count is overwritten with the number of rows read, even after a failure.
	 */
	private static void loadUsers(final UsageRole role) {
		final long startTime = System.currentTimeMillis();
		if (UsageRole.ps_getUsers == null) {
			final String sql = "SELECT u.id, u.user FROM um_user AS u INNER JOIN um_user_role AS ur ON ur.user_id = u.id WHERE ur.role_id = ? AND u.um_delete = 0 AND ur.um_delete = 0;";
			Log.log("um.UsageRole loadUsers preparing statement:\n" + sql);
			UsageRole.ps_getUsers = DB.prepareStatement(sql);
		}
		final ArrayList<SapUser> users = new ArrayList<>();
		final ArrayList<String> usernames = new ArrayList<>();
		try {
			UsageRole.ps_getUsers.setInt(1, role.id);
			final ResultSet rs = UsageRole.ps_getUsers.executeQuery();
			while (rs.next()) {
				users.add(SapUser.createUser(rs.getInt(1), rs.getString(2), role.system, role.client));
				usernames.add(rs.getString(2));
			}
			rs.close();
		} catch (final Exception e) {
			Log.log("um.UsageRole loadUsers FAILED!");
			Log.logException(e);
		}
		role.userRoleAssigned = users.toArray(new SapUser[0]);
		role.usernames = usernames.toArray(Utils.EMPTYSTRINGARRAY);
		role.ucount = role.userRoleAssigned.length;
		UsageRole.timeSpentLoadingUsers += (System.currentTimeMillis() - startTime);
	}
	// End working with users

	private static HashMap<String, UsageRole[]> rolesByTcode = new HashMap<>();

	/**
	 * Tests every role from getAllRoles with hasTcode, which loads each role's tcodes along the
	 * way. The matches are cached per tcode name, and later calls for that name run no query.
	 */
	public static UsageRole[] getRolesWithTcode(final String tcode, final String system, final String client) {
		if (!UsageRole.rolesByTcode.containsKey(tcode)) {
			// Declared with Role elements, but only UsageRole objects are added, so toArray with
			// the UsageRole[] seed can store them.
			final ArrayList<Role> rolesWtcode = new ArrayList<>();
			for (final UsageRole role : UsageRole.getAllRoles(system, client)) {
				if (role.hasTcode(tcode)) {
					rolesWtcode.add(role);
				}
			}
			UsageRole.rolesByTcode.put(tcode, rolesWtcode.toArray(UsageRole.EMPTY_ROLEARRAY));
		}
		return UsageRole.rolesByTcode.get(tcode);
	}

	private static boolean allNotLoaded = true;

	/**
	 * Loads every active role of the system and client that is not yet registered, then returns
	 * every registered role. That can include roles already loaded for other systems or clients.
	 */
	private static UsageRole[] getAllRoles(final String system, final String client) {
		if (UsageRole.allNotLoaded) {
			final Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer[0]);
			final ArrayList<String> sids = new ArrayList<>();
			for (final Integer i : loadedRoleIds) {
				sids.add(i.toString());
			}
			final String loadedIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));

			String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` "//
					+ "FROM um_role "//
					+ "WHERE `system` = ? AND `client` = ? AND um_delete = 0 ";

			// The NOT IN clause is added only when at least one id is registered.
			if (loadedIds.length() > 0) {
				sql = sql + "AND id NOT IN (" + loadedIds + ")";
			}

			final PreparedStatement ps = DB.prepareStatement(sql);
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				final ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					final int role_id = rs.getInt(1);
					final UsageRole role = new UsageRole(role_id, rs.getString(3), rs.getString(4),
							UsageRole.isComposite(rs.getString(2)), system, client, rs.getInt(5));
					loadedRoles.put(role_id, role);
				}
				rs.close();
				ps.close();
			} catch (final Exception e) {
				Log.log("UsageRole getAllRoles failed!");
				Log.logException(e);
			}
		}

		// The order follows the HashMap key set, so callers get no defined order.
		final Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer[0]);
		final UsageRole[] allRoles = new UsageRole[loadedRoleIds.length];
		for (int i = 0; i < loadedRoleIds.length; i++) {
			allRoles[i] = loadedRoles.get(loadedRoleIds[i]);
		}
		return allRoles;
	}

	/**
	 * Loads the role on a miss. It returns null if the id is not found, is deleted, belongs to
	 * another system or client, or the query fails.
	 */
	public static UsageRole getById(final String system, final String client, final int role_id) {
		if (!loadedRoles.containsKey(role_id)) {
			UsageRole.getRoles(system, client, new int[] { role_id });
		}
		return loadedRoles.get(role_id);
	}

	/**
	 * Queries only ids that are not registered yet, so a call whose ids are all cached runs no
	 * query. The result keeps the order and length of role_ids, with null for any id still
	 * missing. For example, ids {7, 9} where only 7 exists give {role 7, null}.
	 */
	private static UsageRole[] getRoles(final String system, final String client, final int[] role_ids) {
		final ArrayList<String> sids = new ArrayList<>();
		for (final int role_id : role_ids) {
			if (!loadedRoles.containsKey(role_id)) {
				sids.add("" + role_id);
			}
		}
		final String loadIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));

		if (loadIds.length() > 0) {
			final String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` "//
					+ "FROM um_role "//
					+ "WHERE `system` = ? AND `client` = ? AND um_delete = 0 "//
					+ "AND id IN (" + loadIds + ")";

			final PreparedStatement ps = DB.prepareStatement(sql);
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				final ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					final int role_id = rs.getInt(1);
					final UsageRole role = new UsageRole(role_id, rs.getString(3), rs.getString(4),
							UsageRole.isComposite(rs.getString(2)), system, client, rs.getInt(5));
					loadedRoles.put(role_id, role);
				}
				rs.close();
				ps.close();
			} catch (final Exception e) {
				Log.log("UsageRole getAllRoles failed!");
				Log.logException(e);
			}
		}

		final UsageRole[] roles = new UsageRole[role_ids.length];
		for (int i = 0; i < role_ids.length; i++) {
			roles[i] = loadedRoles.get(role_ids[i]);
		}
		return roles;
	}

	private static PreparedStatement PS_getRolesForUser = null;

	/**
	 * Reads the user's active role ids for the user's system and client, then resolves them
	 * through getRoles, so the result can hold null entries.
	 */
	public static UsageRole[] getRolesForUser(final SapUser user) {
		if (UsageRole.PS_getRolesForUser == null) {
			UsageRole.PS_getRolesForUser = DB.prepareStatement("SELECT role_id FROM um_user_role " //
					+ "WHERE `system` = ? AND `client` = ? " //
					+ "AND um_delete = 0 AND user_id = ?;");
		}

		try {
			UsageRole.PS_getRolesForUser.setString(1, user.system);
			UsageRole.PS_getRolesForUser.setString(2, user.client);
			UsageRole.PS_getRolesForUser.setInt(3, user.getId());
			final int[] role_ids = DB.preparedStatementGetOneIntColumn(UsageRole.PS_getRolesForUser);
			return UsageRole.getRoles(user.system, user.client, role_ids);
		} catch (final Exception e) {
			Log.log("um.UsageRole getRolesForUser FAILED!");
			Log.logException(e);
		}
		return UsageRole.EMPTY_ROLEARRAY;
	}
}
