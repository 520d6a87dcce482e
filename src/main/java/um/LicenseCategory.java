/*
 * Loads the license categories of one system and client from the license_category table into a
 * static cache, and maps roles to their category so the costliest category can be picked for a set
 * of roles. setSystemClient must run first, because SYSTEM and CLIENT bind every query. Both
 * caches are filled on first use and then kept, so a later setSystemClient does not reload them.
 * getById scans the category cache, getRolesAndCategories resolves each role through getById, and
 * getLicenseCategoryIdOfHighestCostRole reads that role map.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class LicenseCategory {

	private int id;
	private String category;
	private int cost;

	private LicenseCategory (int id, String category, int cost, boolean dash_incl, String dash_abbr, String license_map_su01, int license_category_consolidated_id) {
		this.id = id;
		this.category = category;
		this.cost = cost;
	}

	public int getId() {return this.id;}

	public int getCost() {return this.cost;}

	public String getName() {return this.category;}

	private static LicenseCategory[] licenseCategories = null;


	public static LicenseCategory[] getLicenseCategories() {
		if (licenseCategories == null) {
			ArrayList<LicenseCategory> list = new ArrayList<>();
			try {
				PreparedStatement ps = DB.prepareStatement("SELECT * FROM license_category WHERE `system` = ? AND client = ?;");
				ps.setString(1, SYSTEM);
				ps.setString(2, CLIENT);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Log.log("Loading list of license categories. Creating '" + rs.getString("category") + "'.");
					list.add(new LicenseCategory(rs.getInt("id"), rs.getString("category"), rs.getInt("cost"), rs.getBoolean("dash_incl"), rs.getString("dash_abbr"), rs.getString("license_map_su01"), rs.getInt("license_category_consolidated_id")));
				}
				rs.close();
			} catch (Exception e) {
				Log.log("FAILED! LicenseCategory loading license categories.");
				Log.logException(e);
			}
			// This runs even after a failed query, so a partial or empty array is cached and never
			// reloaded.
			licenseCategories = list.toArray(new LicenseCategory[0]);
			Log.log("Loaded list of " + licenseCategories.length + " license categories.");
		}
		return licenseCategories;
	}

	/**
	 * Returns a new array on each call. The ids -1 to -3 are not in getLicenseCategories, so
	 * getById returns null for them.
	 */
	public static LicenseCategory[] getPseudoLicenseCategories() {
		LicenseCategory [] lcs = new LicenseCategory [3];
		lcs[0] = new LicenseCategory(-1, "No usage", 0, true, "No usage", "", 0);
		lcs[1] = new LicenseCategory(-2, "Usage w/o role", 0, true, "Usage w/o role", "", 0);
		lcs[2] = new LicenseCategory(-3, "WebDynpro usage only", 0, true, "WebDynpro usage only", "", 0);

		return lcs;
	}

	private static HashMap<Integer, LicenseCategory> rolesAndCategories = null;
	private static String SYSTEM;
	private static String CLIENT;

	private static HashMap<Integer, LicenseCategory> getRolesAndCategories() {
		if (rolesAndCategories == null) {
			rolesAndCategories = new HashMap<>();
			try {
				PreparedStatement ps = DB.prepareStatement("SELECT r.id AS role_id, lc.id AS license_category_id FROM um_role AS r JOIN license_category AS lc ON r.license_category_id=lc.id AND r.system = ? AND r.client = ? WHERE r.system = ? AND r.client = ? AND r.um_delete = 0 ;");
				ps.setString(1, SYSTEM);
				ps.setString(2, CLIENT);
				ps.setString(3, SYSTEM);
				ps.setString(4, CLIENT);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// When getById cannot find the category it returns null, and that null is
					// stored as the role's value.
					rolesAndCategories.put(rs.getInt("role_id"), getById(rs.getInt("license_category_id")));
				}
				rs.close();
			} catch (Exception e) {
				Log.log("FAILED! LicenseCategory getting license categories.");
				Log.logException(e);
			}
		}
		return rolesAndCategories;
	}

	/**
	 * Linear scan over the cached categories; logs and returns null when no category has the id.
	 */
	public static LicenseCategory getById(int id) {
		for (LicenseCategory lc : getLicenseCategories()) {
			if (lc.id == id)
				return lc;
		}
		Log.log("LicenseCategory getById is returning NULL for id:" + id + "  " + SYSTEM + " / " + CLIENT);
		return null;
	}

	public static void setSystemClient(String system, String client) {
		SYSTEM = system;
		CLIENT = client;
		Log.log("um.LicenseCategory.setSystemClient(" + system + "/" + client + ")");
	}


	/**
	 * Keeps the category with the strictly highest cost, so on a tie the first role in the array
	 * wins; roles without a mapping or with a null category are skipped. Example: roles mapped to
	 * costs 5, 10, 10 give the id of the first cost-10 category, while an empty array or no mapped
	 * role gives 0. Because highCost starts at -1, a cost-0 category is still picked.
	 */
	public static int getLicenseCategoryIdOfHighestCostRole(
		int[] role_ids
	) {
		int cat_id = 0;
		int highCost = -1;

		for (int role_id : role_ids) {
			if (getRolesAndCategories().containsKey(role_id)) {
				LicenseCategory lc = getRolesAndCategories().get(role_id);
				if (lc != null && lc.cost > highCost) {
					highCost = lc.cost;
					cat_id = lc.id;
				}
			}
		}

		return cat_id;
	}

}
