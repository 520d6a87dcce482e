/*
 * Holds one user of a system and client, with its name, mail, group, lock state, type and license
 * fields read lazily from um_user. Each getter calls loadData while its field is still null;
 * loadData looks the row up by system, client and username when the id is unknown, and otherwise
 * copies from the static id-keyed cache that createUser and getById fill. License texts come from
 * a second static cache filled per system and client from um_license_text.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class SapUser {
	
	public static final SapUser[] EMPTYARRAY = new SapUser[0];
	
	public final String username;
	public final String system;
	public final String client;
	public String first_name = null;
	public String last_name = null;
	
	/** The id in the um_user table; -1 for not yet loaded. */
	protected int id = -1;
	protected String mail = null;
	protected String user_group = null;
	protected String locked = null;
	
	/** The license type as found in the user table */
	protected String licenseSU01 = null;
	/** The license text as loaded from the um_license_text table. */
	protected String licenseSU01Text = null;
	
	/** The type as text for output */
	protected String user_type = null;
	
	public int count;
	
	/**
	 * Leaves id at -1, so the first getter that needs data looks the row up by system, client and
	 * username.
	 */
	public SapUser(String username, String system, String client) {
		this.username = username;
		this.system = system;
		this.client = client;
		
	}
	
	public SapUser(int id, String username, String system, String client) {
		this.id = id;
		this.username = username;
		this.system = system;
		this.client = client;
		
	}
	
	@Override
	public String toString() {
		return String.format("%s (%s/%s)", username, system, client);
		
	}
	
	public String toFullString() {
		return String.format("%s %s %s (%s/%s)", getFirstName(), getLastName(), username, system, client);
		
	}
	
	public String getUserName() {
		if(username == null) loadData(this);
		return username;
		
	}
	
	public String getLastName() {
		if(last_name == null) loadData(this);
		// Gives "" when no row was found, so callers can join names without null checks.
		return last_name == null ? "" : last_name;
		
	}
	
	public String getFirstName() {
		if(first_name == null) loadData(this);
		if(first_name == null) return "";
		return first_name;
		
	}
	
	public String getName() {
		// The first getFirstName call loads the data; "Ann" and "Lee" give "Ann Lee", while an
		// empty first name gives just "Lee".
		if(!Utils.isEmpty(getFirstName())) return getFirstName() +" "+ getLastName();
		return getLastName();
		
	}
	
	public String getEmail() {
		if(mail == null) loadData(this);
		return mail;
		
	}
	
	public String getUserGroup() {
		if(user_group == null) loadData(this);
		return user_group;
		
	}
	
	public boolean isLocked() {
		if(locked == null) loadData(this);
		// Both "L" and "l" count as locked; a null value, including a user not found, counts as
		// unlocked.
		return locked == null ? false : locked.equalsIgnoreCase("L");
		
	}
	
	public String getSU01License() {
		if(licenseSU01Text == null) loadData(this);
		return licenseSU01Text;
		
	}
	
	public String getUserType() {
		if(user_type == null) loadData(this);
		return user_type;
		
	}
	
	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}
	
	public void setLastName(String last_name) {
		this.last_name = last_name;
	}
	
	public void setMail(String mail) {
		this.mail = mail;
	}
	
	public void setLocked(String lockedStatus) {
		this.locked = lockedStatus;
	}
	
	public void setUserGroup(String user_group) {
		this.user_group = user_group;
	}
	
	public void setUserType(String user_type_text) {
		this.user_type = user_type_text;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseSU01 = licenseType;
	}
	
	/** @return The id in the um_user table; -1 for not yet loaded! */
	public int getId() {
		// When no row matches the name, id stays -1 and each call queries again.
		if(id < 0) SapUser.loadData(this);
		return id;
		
	}
	
	private static HashMap<Integer, SapUser> LOADED_SapUsers = new HashMap<>();
	
	/**
	 * Returns the cached instance when the id is already known, ignoring the username, system and
	 * client passed this time.
	 */
	public static SapUser createUser(int id, String username, String system, String client) {
		if(!LOADED_SapUsers.containsKey(id)) LOADED_SapUsers.put(id,
				new SapUser(id, username, system, client));
		return LOADED_SapUsers.get(id);
		
	}
	
	public static boolean exist(int user_id) { return LOADED_SapUsers.containsKey(user_id); } 
	
	/**
	 * The result of loadUser is cached even when no row was found, so an unknown id maps to an
	 * empty user whose own id is -1.
	 */
	public static SapUser getById(int user_id) {
		if(!SapUser.exist(user_id)) LOADED_SapUsers.put(user_id,
				SapUser.loadUser(user_id));
		return LOADED_SapUsers.get(user_id);
		
	}
	
	/** Input: id */
	private static PreparedStatement PS_LOAD_USER = null;
	/**
	 * An id of 0 or less, a missing row or a failed query all give a new user with empty username,
	 * system and client and id -1.
	 */
	protected static SapUser loadUser(int id) {
		if(id > 0) {
			if(PS_LOAD_USER == null) PS_LOAD_USER =
					DB.prepareStatement("SELECT * FROM um_user WHERE id = ?;");
			try {
				PS_LOAD_USER.setInt(1, id);
				ResultSet rs = PS_LOAD_USER.executeQuery();
				// Only the first matching row is read.
				if(rs.next()) {
					SapUser sapUser = new SapUser(id, rs.getString("user"),
							rs.getString("system"), rs.getString("client"));
					sapUser.user_group = rs.getString("user_group");
					sapUser.first_name = rs.getString("first_name");
					sapUser.last_name = rs.getString("last_name");
					sapUser.mail = rs.getString("mail");
					sapUser.user_type = getUserTypeText(rs.getString("type"));
					sapUser.locked = rs.getString("locked");
					sapUser.licenseSU01 = rs.getString("license_type");
					sapUser.licenseSU01Text = sapUser.licenseSU01 == null ? ""
							: getLicenseText(sapUser.licenseSU01, sapUser.system, sapUser.client);
					return sapUser;
					
				}
				
			} catch (Exception e) {
				Log.log("SapUser failed to load by id "+ id +".");
				Log.logException(e);
			}
		}
		return new SapUser("", "", "");
		
	}
	
	/** Input: system, client, username
	 * Output: id, user_group, first_name, last_name, mail, type */
	private static PreparedStatement PS_LOAD_USER_DATA = null;
	private static void loadData(SapUser sapUser) {
		// With several matching rows the while loop keeps the values of the last one; with none,
		// the fields stay null and id stays -1.
		if(sapUser.id < 0) {
			if(PS_LOAD_USER_DATA == null) PS_LOAD_USER_DATA =
					DB.prepareStatement("SELECT * FROM um_user WHERE `system` = ? AND `client` = ? AND `user` = ?;");
			try {
				PS_LOAD_USER_DATA.setString(1, sapUser.system);
				PS_LOAD_USER_DATA.setString(2, sapUser.client);
				PS_LOAD_USER_DATA.setString(3, sapUser.username);
				ResultSet rs = PS_LOAD_USER_DATA.executeQuery();
				while(rs.next()) {
					sapUser.id = rs.getInt("id");
					sapUser.user_group = rs.getString("user_group");
					sapUser.first_name = rs.getString("first_name");
					sapUser.last_name = rs.getString("last_name");
					sapUser.mail = rs.getString("mail");
					sapUser.user_type = getUserTypeText(rs.getString("type"));
					sapUser.locked = rs.getString("locked");
					sapUser.licenseSU01 = rs.getString("license_type");
					sapUser.licenseSU01Text = sapUser.licenseSU01 == null ? ""
							: getLicenseText(sapUser.licenseSU01, sapUser.system, sapUser.client);
					
				}
				
			} catch (Exception e) {
				Log.log("SapUser failed to load data by name ("+ sapUser.toString() +").");
				Log.logException(e);
			}
		} else if(sapUser.id > 0) {
			// Copies fields from the cached instance, which can be a different object than this
			// one (for instance one made with the public constructor). When it is this one, made
			// by createUser, the fields are loaded from the table.
			SapUser sapUser2 = SapUser.getById(sapUser.id);
			// Without this reload, a cached instance would copy its own null fields and stay
			// unloaded.
			if(sapUser2 == sapUser) sapUser2 = SapUser.loadUser(sapUser.id);
			// When loadUser found no row, this copies id -1 and null fields, so later calls take
			// the lookup by name instead.
			sapUser.id = sapUser2.id;
			sapUser.user_group = sapUser2.user_group;
			sapUser.first_name = sapUser2.first_name;
			sapUser.last_name = sapUser2.last_name;
			sapUser.mail = sapUser2.mail;
			sapUser.user_type = sapUser2.user_type;
			sapUser.locked = sapUser2.locked;
			sapUser.licenseSU01 = sapUser2.licenseSU01;
			sapUser.licenseSU01Text = sapUser2.licenseSU01Text;
			
		} else {
			// An id of 0 gets "" in every field, so the null checks in the getters stop triggering
			// loads.
			sapUser.user_group = "";
			sapUser.first_name = "";
			sapUser.last_name = "";
			sapUser.mail = "";
			sapUser.user_type = "";
			sapUser.locked = "";
			sapUser.licenseSU01 = "";
			sapUser.licenseSU01Text = "";
			
		}
		
	}
	
	/** Cached license texts by license type. */
	private static HashMap<String, String> licenseTypes = new HashMap<>();
	/** @param licenseType The license type as found in the user data table.
	 * @return The text of the license type. */
	private static String getLicenseText(String licenseType, String system, String client) {
		// A miss loads every type of the given system and client at once; the map is keyed by type
		// alone, so types from different systems share one key space, and a type still missing
		// after the load returns null and queries again next time.
		if(!licenseTypes.containsKey(licenseType)) {
			try {
				PreparedStatement ps = DB.prepareStatement("SELECT `type`, `text`"
						+" FROM um_license_text"
						+" WHERE `system` = ?"
						+" AND `client` = ?;");
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					licenseTypes.put(rs.getString("type"), rs.getString("text"));
				}
				rs.close();
				ps.close();
				
			} catch (Exception e) {
				Log.log("SapUser Failed while loading license types.");
				Log.logException(e);
				// This text is returned without being cached, so the next call retries the query.
				return "Load failed!";
			}
		}
		
		return licenseTypes.get(licenseType);
		
	}
	
	protected static String getUserTypeText(String user_type_code) {
		// A null code, or any code not listed below, gives "Unknown".
		if(user_type_code != null) switch(user_type_code) {
			case "A": return "Dialog";
			case "B": return "System";
			case "C": return "Communications Data";
			case "S": return "Service";
			case "L": return "Reference";
		}
		return "Unknown";
		
	}

}
