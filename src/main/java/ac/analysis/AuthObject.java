/*
 * Resolves authorization object and field ids and names from the sod_auth_object and
 * sod_auth_field tables and keeps each answer in static caches, so a repeated lookup does not
 * touch the database. Parameterized queries go through query, and then queryString, queryInt or
 * queryIntColumn, which log any exception and return null, 0 or the rows read so far. The id and
 * name maps are filled from both directions, so a lookup by name can be served by an earlier
 * lookup by id and the reverse. Some caches are filled on first use without a system or client
 * filter unless the public loaders are called beforehand.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class AuthObject
{
	/**
	 * -1 means not yet loaded and -10 means no row was found or the query failed; once set, later
	 * calls return the cached id whatever system and client they pass.
	 */
	private static int S_TCODE_id = -1;
	public static int s_TcodeId(String system, String client)
	{
		if (S_TCODE_id == -1) {
			String s = queryString("SELECT id FROM sod_auth_object WHERE object = 'S_TCODE' AND `system` = ? AND `client` = ?;", system, client);
			S_TCODE_id = (s != null) ? Integer.parseInt(s) : -10;
		}
		return S_TCODE_id;
	}
	
	private static int S_START_id = -1;
	public static int s_StartId(String system, String client)
	{
		if (S_START_id == -1) {
			String s = queryString("SELECT id FROM sod_auth_object WHERE object = 'S_START' AND `system` = ? AND `client` = ?;", system, client);
			S_START_id = (s != null) ? Integer.parseInt(s) : -10;
		}
		return S_START_id;
	}
	
	private static int S_SERVICE_id = -1;
	public static int s_ServiceId(String system, String client)
	{
		if (S_SERVICE_id == -1) {
			String s = queryString("SELECT id FROM sod_auth_object WHERE object = 'S_SERVICE' AND `system` = ? AND `client` = ?;", system, client);
			S_SERVICE_id = (s != null) ? Integer.parseInt(s) : -10;
		}
		return S_SERVICE_id;
	}

	private static HashMap<Integer, String> loadedNames = new HashMap<>();
	public static int getIdFromName(String name, String system, String client) 
	{
		// loadedNames is shared with getNameFromId, keyed by id. A name with no row gives 0 and is
		// not cached.
		if (!loadedNames.containsValue(name)) {
			String s = queryString("SELECT id FROM sod_auth_object WHERE object = ? AND `system` = ? AND `client` = ?;", name, system, client);
			if (s == null) return 0;
			loadedNames.put(Integer.parseInt(s), name);
		}
		// Scans the cache for the id whose name matches; if two ids share a name, the first one
		// the key set yields is returned.
		for (int i : loadedNames.keySet()) {
			if (name.equals(loadedNames.get(i))) return i;
		}
		return 0;
	}

	public static String getNameFromId(int id)
	{
		if (!loadedNames.containsKey(id)) {
			// Whatever DB.getOne returns for this id is cached, so the query runs only once per
			// id.
			loadedNames.put(id, DB.getOne("SELECT object FROM sod_auth_object WHERE id = " + id + ";"));
		}
		return loadedNames.get(id);
	}

	private static HashMap<String, Integer> loadedFieldNumberIds = new HashMap<>();
	/**
	 * Get the field_id registered to an object and field number. 
	 * This data is from the sod_auth_object table.
	 * @param object_id
	 * @param field_no
	 * @return  
	 */
	public static int getFieldIdByObjectNumber(int object_id, int field_no)
	{
		// For example, object 12 and field 3 give the tag "12_3" and read the column field3_id of
		// object 12.
		String tag = object_id + "_" + field_no;   
		if (!loadedFieldNumberIds.containsKey(tag)) {
				loadedFieldNumberIds.put(tag, DB.getOneInt("SELECT field" + field_no + "_id FROM sod_auth_object WHERE id = " + object_id));
		}
		return loadedFieldNumberIds.get(tag);
	}

	private static HashMap<Integer, String> loadedFieldNames = new HashMap<>();
	/**
	 * Get the name of a field by its field_id.
	 * @param field_id
	 * @return
	 */
	public static String getFieldById(int field_id)
	{
		if (!loadedFieldNames.containsKey(field_id)) {
			String field_name = DB.getOne("SELECT field FROM sod_auth_field WHERE id = " + field_id);
			loadedFieldNames.put(field_id, field_name);
			// Also fills the reverse map, so a later getFieldIdByName for this name is answered
			// from memory regardless of its system and client.
			loadedFieldIds.put(field_name, field_id);
		}
		return loadedFieldNames.get(field_id);
	}

	private static HashMap<String, Integer> loadedFieldIds = new HashMap<>();
	/**
	 * Get the field_id of a field by its name.
	 * @param field_name
	 * @return
	 */
	public static int getFieldIdByName(String field_name, String system, String client)
	{
		if (!loadedFieldIds.containsKey(field_name)) {
			// A field name with no row gives 0 from queryInt, and that 0 is cached in both maps.
			int field_id = queryInt("SELECT id FROM sod_auth_field WHERE field = ? AND `system` = ? AND `client` = ?;", field_name, system, client);
			loadedFieldNames.put(field_id, field_name);
			loadedFieldIds.put(field_name, field_id);
		}
		return loadedFieldIds.get(field_name);
	}

	/**
	 * Stays null until first needed; isS_Object then loads it without a system or client filter
	 * unless loadS_OBJECTS(system, client) has filled it already.
	 */
	private static int[] S_OBJECTS = null;
	public static boolean isS_Object(int object_id)
	{
		if (S_OBJECTS == null) loadS_OBJECTS();
		for (int id : S_OBJECTS) {
			if (id == object_id) return true;
		}
		return false;
	}

	private static void loadS_OBJECTS()
	{
		S_OBJECTS = DB.getOneNumberColumn("SELECT * FROM sod_auth_object WHERE `object` IN ('S_TCODE', 'S_SERVICE', 'S_START');");
	}

	public static void loadS_OBJECTS(String system, String client)
	{
		// Replaces any earlier array with one limited to the given system and client, reading the
		// first column of each row.
		S_OBJECTS = queryIntColumn("SELECT * FROM sod_auth_object WHERE `object` IN ('S_TCODE', 'S_SERVICE', 'S_START') AND `system` = ? AND `client` = ?;", system, client);
	}

	private static int[] S_FIELDS = null;
	public static boolean isS_Field(int field_id)
	{
		// Filled the same way as S_OBJECTS: unfiltered on first use unless loadS_FIELDS(system,
		// client) ran before.
		if (S_FIELDS == null) loadS_FIELDS();
		for (int id : S_FIELDS) {
			if (id == field_id) return true;
		}
		return false;
	}

	private static void loadS_FIELDS()
	{
		S_FIELDS = DB.getOneNumberColumn("SELECT * FROM sod_auth_field WHERE `field` IN ('TCD', 'SRV_NAME', 'AUTHOBJNAM');");
	}

	public static void loadS_FIELDS(String system, String client)
	{
		S_FIELDS = queryIntColumn("SELECT * FROM sod_auth_field WHERE `field` IN ('TCD', 'SRV_NAME', 'AUTHOBJNAM') AND `system` = ? AND `client` = ?;", system, client);
	}

	private static ResultSet query(String sql, String... params) throws SQLException
	{
		PreparedStatement ps = DB.prepareStatement(sql);
		// Parameters bind in order to the ? placeholders, which are numbered from 1.
		for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
		// The statement closes with the result set that the caller closes.
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	private static String queryString(String sql, String... params)
	{
		try (ResultSet rs = query(sql, params)) {
			// Only the first row is read; later rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}

	private static int queryInt(String sql, String... params)
	{
		try (ResultSet rs = query(sql, params)) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			Log.logException(e);
			return 0;
		}
	}

	private static int[] queryIntColumn(String sql, String... params)
	{
		ArrayList<Integer> values = new ArrayList<>();
		try (ResultSet rs = query(sql, params)) {
			while (rs.next()) values.add(rs.getInt(1));
		} catch (Exception e) {
			Log.logException(e);
		}
		// On an exception the rows read before it are still returned, possibly as an empty array.
		return Utils.integerListToIntArray(values);
	}
}
