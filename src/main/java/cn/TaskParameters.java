package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Access to the parameters of a task, given as JSON */
public class TaskParameters {
	
	/** The string that represents the checked value in the input strings */
	private static final String X = "X";
	/** The string that represents true in the input strings */
	private static final String TRUE = "true";
	/** The string that represents true in the input strings */
	private static final String ON = "on";
	/** The string that represents true in the input strings */
	private static final String ONE = "1";
	
	/** True if the output format is Excel */
	private final boolean isExcel;
	
	/**
	 * Parsed from the constructor string; an invalid JSON string makes the constructor throw
	 * JSONException.
	 */
	protected final JSONObject params;
	
	/** The usually primary SAP server/system of this task. Use this one unless there is a good reason not to do so! */
	public final String system;
	/** The usually primary SAP mandant/client of this task.  Use this one unless there is a good reason not to do so! */
	public final String client;
	
	public TaskParameters(String data) {
		Log.log(data);
		this.params = new JSONObject(data);
		this.system = isSet("system") ? getString("system") : "";
		this.client = isSet("client") ? getString("client") : "";
		// getInt returns -1 when outputFormat is missing or not a number, so a missing format
		// counts as Excel just as 1 does.
		int output = getInt("outputFormat");
		this.isExcel = output == 1 || output == -1;
		
	}
	
	public TaskParameters(String data, String system, String client) {
		Log.log(system +";"+ client +";"+ data);
		this.params = new JSONObject(data);
		this.system = system;
		this.client = client;
		// This constructor never treats output as Excel, whatever the data says.
		this.isExcel = false;
		
	}
	
	/** @return True if the given property is present in the parameters. */
	public boolean isSet(String property) {
		return this.params.has(property);
		
	}
	
	public String getString(String property) {
		if(isSet( property )) {
			try {
				// Non-string values, such as numbers, make JSONObject.getString throw, and this
				// method then returns null.
				return this.params.getString(property);
				
			} catch (JSONException e) {
				Log.log("Parameters cannot find string "+ property);
				return null;
			}
		} else return null;
		
	}
	
	private HashMap<String, Boolean> booleans = new HashMap<>(); /* The saved boolean values that were previously loaded! */
	/** @return Any parameter as boolean; "X", "true", "on" and "1" count as true. */
	public boolean getBoolean(String property) {
		if( !booleans.containsKey(property) ) {
			// The results are cached per property, so later changes to params are not seen.
			booleans.put(property, false);
			String content = getString(property);
			if(content == null) {
				booleans.put(property, false);
			} else {
				// "true" matches in any case; "X", "on" and "1" only match exactly. A number 1 in
				// the JSON is not a string and so gives false.
				if(content.length() > 0) booleans.put(property, content.contentEquals(X) ||
					content.equalsIgnoreCase(TRUE) || content.contentEquals(ON) || content.contentEquals(ONE));
			}
			
		}
		return booleans.get(property);
		
	}
	
	public int getInt(String property) {
		try {
			return this.params.getInt(property);
			
		} catch (JSONException e) {
			// -1 both for a missing property and for a value that is not a number.
			return -1;
		}
		
	}
	
	public String[] getStringArray(String property) {
		String[] stringarray = Utils.EMPTYSTRINGARRAY;
		if(isSet( property )) {
			try {
				// A property that is not an array gives the empty array. One bad element drops the
				// whole result back to the empty array.
				JSONArray jsonarray = this.params.optJSONArray(property);
				if (jsonarray != null) {
					stringarray = new String[jsonarray.length()];
					for (int i = 0; i < jsonarray.length(); i++) {
						stringarray[i] = jsonarray.getString(i);
	
					}
				}
			} catch (Exception e) {
				Log.log("Parameters cannot find string array "+ property);
			}
		}
		return stringarray;
		
	}
	
	public int[] getIntArray(String property) {
		int[] intarray = Utils.EMPTYINTARRAY;
		String[] stringarray = getStringArray(property);
		// A non-numeric entry throws NumberFormatException here; it is not caught.
		if(stringarray.length > 0) intarray = Stream.of(stringarray).mapToInt(Integer::parseInt).toArray(); 
		return intarray;
		
	}
	
	@Override
	public String toString() {
		return this.params.toString();
	}
	
	/** @return The ISO of the language the output should be in. */
	public String getLanguageISO() {
		return getString("language");
		
	}
	
	/** @return True if any locked user should be excluded in the result. */
	public boolean excludeUsersLocked() {
		if(isSet( "excludeUsersLocked" )) {
			// excludeUsersLocked wins over usersExcludeLocked when both are set. Only an exact "X"
			// counts; a non-string value gives null from getString and throws here.
			return getString( "excludeUsersLocked" ).contentEquals(X);
			
		} else if(isSet( "usersExcludeLocked" )) {
			return getString( "usersExcludeLocked" ).contentEquals(X);
			
		}
		
		return false;
		
	}
	
	/** @return True if any expired user should be excluded in the result. */
	public boolean excludeUsersExpired() {
		if(isSet( "excludeUsersExpired" )) {
			return getString( "excludeUsersExpired" ).contentEquals(X);
			
		} else if(isSet( "usersExcludeExpired" )) {
			return getString( "usersExcludeExpired" ).contentEquals(X);
			
		}
		
		return false;
		
	}
	
	public boolean isExcel() {
		return isExcel;
	}
	
	private int[] loadedUserIds = null;
	public int[] getUserIdsFromParams() {
		// The ids are cached on the first call, so later changes to the parameters are not seen.
		if(loadedUserIds == null) { //Loaded only once and cached
			String[] usernames = getStringArray("user");
			ArrayList<String> directNames = new ArrayList<>();
			ArrayList<String> wildcards = new ArrayList<>();
			if(usernames.length > 0) {
				for(String username : usernames) {
					// The "*" wildcard becomes SQL "%", e.g. "AB*" matches like "AB%". "%" and "_"
					// already in a name keep their LIKE meaning.
					if(username.contains("*")) wildcards.add(username.replace('*', '%'));
					else directNames.add(username);
					
				}
			}
			// Values must be bound in the same order the placeholders are appended: system,
			// client, names, wildcards, groups, types.
			ArrayList<String> values = new ArrayList<>();
			values.add(system);
			values.add(client);
			StringBuilder sql = new StringBuilder("SELECT id, user FROM um_user"
					+" WHERE `system` = ?"
					+" AND `client` = ? ");
			// With no user names, every user of the system and client is picked, filtered only by
			// the clauses below.
			if(wildcards.size() > 0 || directNames.size() > 0) sql.append("AND ( ");
			if(directNames.size() > 0) {
				sql.append( "user IN ("+ placeholders(directNames.size()) +") ");
				values.addAll(directNames);
			}
			if(wildcards.size() > 0) {
				if(directNames.size() > 0) sql.append( "OR " );
				sql.append( String.join( "OR ", Collections.nCopies(wildcards.size(), "user LIKE ? ")));
				values.addAll(wildcards);
			}
			if(wildcards.size() > 0 || directNames.size() > 0) sql.append(") ");
			
			String[] userGroups = getStringArray("userGroup");
			String[] userTypes = getStringArray("userType");
			if(!Utils.isEmpty( userGroups )) {
				sql.append("AND um_user.user_group IN ("+ placeholders(userGroups.length) +") \n");
				Collections.addAll(values, userGroups);
			}
			if(!Utils.isEmpty( userTypes )) {
				sql.append("AND um_user.type IN ("+ placeholders(userTypes.length) +") \n");
				Collections.addAll(values, userTypes);
			}
			// A NULL lock status counts as unlocked.
			if(excludeUsersLocked()) sql.append("AND IFNULL(um_user.locked, 'U') <> 'L' \n");
			// A NULL or zero-date valid_to means no expiry.
			if(excludeUsersExpired()) sql.append("AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n");
			
			Log.log("cn.TaskParameters Finding user ids: "+ sql.toString());
			loadedUserIds = queryIds(sql.toString(), values);
			
		}
		return loadedUserIds;
	}
	
	public int[] getRoleIds() {
		String[] rolenames = getStringArray("role");
		// Without role names no query runs, so an empty role filter gives no ids, not all roles.
		if(rolenames.length > 0) {
			ArrayList<String> wildcards = new ArrayList<>();
			ArrayList<String> directNames = new ArrayList<>();
			for(String rolename : rolenames) {
				if(rolename.contains("*")) wildcards.add(rolename.replace('*', '%'));
				else directNames.add(rolename);
				
			}
			ArrayList<String> values = new ArrayList<>();
			values.add(system);
			values.add(client);
			StringBuilder sql = new StringBuilder("SELECT id FROM um_role"
					+" WHERE um_delete = 0"
					+" AND `system` = ?"
					+" AND `client` = ? AND (");
			if(directNames.size() > 0) {
				sql.append( "role IN ("+ placeholders(directNames.size()) +") ");
				values.addAll(directNames);
			}
			if(wildcards.size() > 0) {
				if(directNames.size() > 0) sql.append( "OR " );
				sql.append( String.join( "OR ", Collections.nCopies(wildcards.size(), "role LIKE ? ")));
				values.addAll(wildcards);
			}
			
			// Always valid, since rolenames is non-empty so at least one of the two lists is
			// filled.
			sql.append(") ");//Finishing AND and OR
			
			//Types & Assigned
			String roleType = getString( "roleType" );
			if(!Utils.isEmpty( roleType )) {
				// "A" keeps only roles assigned to a non-deleted user of the same system and
				// client. Its two placeholders follow the name values in order. Other type values
				// add no filter.
				switch(roleType) {
					case "S":
						sql.append("AND `type` = 'S' "); break;
					case "C":
						sql.append("AND `type` = 'C' "); break;
					case "A":
						sql.append("AND um_role.id IN (SELECT role_id FROM um_user_role "
								+"\tJOIN um_user AS u ON u.id = um_user_role.user_id AND u.um_delete = 0 "
								+"\tWHERE "
								+"\t\tum_user_role.system = ? AND"
								+"\t\t\tum_user_role.client = ? AND "
								+"\t\tum_user_role.um_delete = 0 AND "
								+"\t    u.um_delete = 0 "
								+"\t) ");
						values.add(system);
						values.add(client);
						break;
						
				}
			}
			
			sql.append(" ORDER BY role;");
			String statement = sql.toString();
			
			Log.log("cn.TaskParameters getRoleIds as "+ statement);
			return queryIds(statement, values);
			
		} else return Utils.EMPTYINTARRAY;
		
	}
	
	/**
	 * Gives "?, ?, ?" for 3. Callers only pass counts of 1 or more, because IN () would be invalid
	 * SQL.
	 */
	private static String placeholders(int count) {
		return String.join(", ", Collections.nCopies(count, "?"));
	}
	
	/**
	 * Binds every value as a string by position. Any failure, including a mismatch between values
	 * and placeholders, is logged and gives an empty array.
	 */
	private static int[] queryIds(String sql, ArrayList<String> values) {
		try {
			PreparedStatement ps = DB.prepareStatement(sql);
			for(int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
			ResultSet rs = ps.executeQuery();
			ArrayList<Integer> ids = new ArrayList<>();
			while(rs.next()) ids.add(rs.getInt(1));
			rs.close();
			ps.close();
			return ids.stream().mapToInt(Integer::intValue).toArray();
			
		} catch (Exception e) {
			Log.log("cn.TaskParameters FAILED loading ids.");
			Log.logException(e);
			return Utils.EMPTYINTARRAY;
		}
		
	}
	
}
