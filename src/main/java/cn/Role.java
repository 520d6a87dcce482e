package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import um.RoleJournalAttribute;

/**
 * Role as a row of um_role. Description and SAP_ALL/SAP_NEW step are loaded lazily from the
 * database on first use and kept on the instance.
 */
public class Role {
	
	/** The text of a composite type role */
	private static String compositeComparisonChar = "C";
	
	/** Used for statistics */
	protected static long timeSpentLoading = 0;
	/** Used to get statistics */
	public static long getTimeSpentLoading() { return TimeUnit.NANOSECONDS.toMillis(timeSpentLoading); }
	
	/** The id of this role */
	public final int id;
	/** The name of this role */
	public final String name;
	/** The connected system of this role */
	public final String system;
	/** The connected client of this role */
	public final String client;

	/** The description of this role */
	public String description;
	/** True if this role is a composite role */
	public boolean isComposite;
	
	/** The step at which the SAP_ALL or SAP_NEW category is assigned (0 = no category) */
	private int sapStarCategoryStep = 0;
	
	protected Role(int id, String name, String description, boolean isComposite, String system, String client) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.isComposite = isComposite;
		this.system = system;
		this.client = client;
	}
	
	public String getDescription() {
		// An empty description from the database is stored as "" so this lookup runs at most once
		// after a successful load.
		if(description == null) loadAttributes();
		return description;
		
	}
	
	/** @return 0 for no category, otherwise the step at which the SAP_ALL or SAP_NEW category is assigned. */
	public int getSapStarStep() {
		// A step of 0 means "no category", so a role without a category queries the database on
		// every call.
		if(sapStarCategoryStep <= 0) loadAttributes();
		return sapStarCategoryStep;
		
	}
	
	/** @return The license text of the SAP_ALL or SAP_NEW category step of this role. */
	public String getSapStarLicense(Translator translator) {
		if(sapStarCategoryStep <= 0) loadAttributes();
		return SapStarLicense.getLicenseText(system, client, sapStarCategoryStep, translator);
		
	}
	
	public void setSapStarStep(int step) {
		this.sapStarCategoryStep = step;
		
	}
	
	/**
	 * Reads the same um_role row as getById, by column name. With no row for this id the fields
	 * keep their values; failures are only logged.
	 */
	private void loadAttributes() {
		if(PS_load_role == null) createLoadRoleStatement();
		try {
			PS_load_role.setInt(1, id);
			ResultSet rs = PS_load_role.executeQuery();
			while(rs.next()) {
				String description = rs.getString("description");
				this.description = Utils.isEmpty(description) ? "" : description;
				sapStarCategoryStep = rs.getInt("star_category_step");
			}
			
		} catch (Exception e) {
			Log.log("Role.getDescription() failed loading description.");
			Log.logException(e);
		}
		
	}
	
	@Override
	public String toString() {
		// Type letter is "C" for composite and "S" otherwise, e.g. "12 Z_ADMIN C SYS / 100".
		return id +" "+ name +" "+ (isComposite ? compositeComparisonChar : "S") +" "+ system +" / "+ client;
	}
	
	private static PreparedStatement ps_rj_attributes = null;
	private String rj_attributes = null;
	/** @return The RJ attributes ready to use as output */
	public String getRoleJournalAttributeOutput() {
		// Cached per instance after the first successful query; if the query fails the field stays
		// null and the next call retries.
		if(rj_attributes == null) {
			if(ps_rj_attributes == null) {
				String sql = "SELECT attribute_choice_id FROM um_role_attributes WHERE role_id = ? ;";
				Log.log("cn.Role preparing statement: "+ sql);
				ps_rj_attributes = DB.prepareStatement(sql);
				
			}
			try {
				ps_rj_attributes.setInt(1, id);
				rj_attributes = RoleJournalAttribute.idsToString(system, client,
						DB.preparedStatementGetOneIntColumn( ps_rj_attributes ));
				if(rj_attributes.length() > 0) Log.log("cn.Role found "+ rj_attributes +" for role "+ name);
				
			} catch (Exception e) {
				Log.log("cn.Role getRoleJournalAttributes FAILED!");
				Log.logException(e);
			}
			
		}
		return rj_attributes;
	}
	
	/** Loads a role by id; null if it is not found. */
	public static Role getById(int role_id) {
		// Stays null when no row matches or the query fails. If several rows match, the last one
		// wins.
		Role role = null;
		if(PS_load_role == null) createLoadRoleStatement();
		try {
			PS_load_role.setInt(1, role_id);
			ResultSet rs = PS_load_role.executeQuery();
			while(rs.next()) {
				// Columns by position follow createLoadRoleStatement: 1 role, 2 description, 3
				// type, 4 star_category_step, 5 system, 6 client.
				role = new Role(role_id, rs.getString(1), rs.getString(2), isComposite(rs.getString(3)),
						rs.getString(5), rs.getString(6));
				role.sapStarCategoryStep = rs.getInt(4);
				
			}
			rs.close();
		} catch (Exception e) {
			Log.log("cn.Role.getById FAILED!");
			Log.logException(e);
		}
		return role;
		
	}
	
	/** @return True if the given role type is a composite type, false otherwise. */
	public static boolean isComposite(String type) {
		// Null or empty types count as single roles.
		if(Utils.isEmpty(type)) return false;
		return compositeComparisonChar.contentEquals(type);
		
	}
	
	/** Input: role id */
	private static PreparedStatement PS_load_role = null;
	/**
	 * Shared by getById and loadAttributes, which set parameter 1 before each query.
	 */
	private static void createLoadRoleStatement() {
		PS_load_role = DB.prepareStatement("SELECT `role`, `description`, `type`, `star_category_step`"
						+", `system`, `client` FROM um_role WHERE id = ?;");
		
	}
	
}
