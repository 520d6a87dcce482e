/*
 * Caches transaction-code records from the um_tcode table in two static maps, one from id to Tcode
 * and one from name to id, and every lookup reads these before touching the database. On a miss,
 * getById, getIdFromName, loadAllTcodes and getIdsFromAsteriskSearch query through a prepared
 * statement and store the rows they get. Lookups that find no row cache a placeholder, so
 * repeating the same key skips the database. The maps and the lazily prepared statements are
 * static and shared by every caller. getDaysUsed counts the distinct days a user ran a given
 * tcode, using a per-system usage table.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import um.Usage;

public class Tcode {
	
	public static final Tcode[] EMPTYARRAY = new Tcode[0];
	
	private static HashMap<Integer, Tcode> loadedTcodes = new HashMap<>();
	/**
	 * Name-to-id index; a name maps to -1 after getIdFromName found no row for it.
	 */
	private static HashMap<String, Integer> loadedNames = new HashMap<>();
	
	public static boolean isLoaded( int tcode_id) {
		return loadedTcodes.containsKey(tcode_id);
	}
	
	/**
	 * Total milliseconds spent in getById misses and in loadAllTcodes, summed over all calls and
	 * not reset here.
	 */
	public static long timeUsedLoadingTcodesById = 0;
	
	public final int id;
	public final String name;
	public final String description;
	
	/**
	 * When the id is not cached, a positive id is queried by id. If no row comes back, or the id
	 * is zero or negative, an entry with empty name and description is cached through create,
	 * which also maps the empty name to that id. For example, getById(0) returns a blank Tcode
	 * without any query.
	 */
	public static Tcode getById(int tcode_id) {
		if(!loadedTcodes.containsKey(tcode_id)) {
			long start = System.currentTimeMillis();
			
			if(tcode_id > 0) {
				loadFromId(tcode_id);
			}
			
			if(tcode_id < 1 || !loadedTcodes.containsKey(tcode_id)) {
				loadedTcodes.putIfAbsent(tcode_id, Tcode.create(tcode_id, Utils.EMPTYSTRING,Utils.EMPTYSTRING));
			}
			
			timeUsedLoadingTcodesById += System.currentTimeMillis()-start;
		}
		return loadedTcodes.get(tcode_id);
	}
	
	private Tcode(int id, String name, String description) {
		this.id=id;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Returns the existing instance when the id is already cached, ignoring the given name and
	 * description. Only a new id is also indexed by name, which can repoint a name that already
	 * mapped to another id.
	 */
	public static Tcode create(int id, String name, String description) {
		if(!loadedTcodes.containsKey(id)) {
			loadedTcodes.put(id, new Tcode(id, name, description));
			loadedNames.put(name, id);
		}
		return loadedTcodes.get(id);
	}
	
	private static PreparedStatement ps_loadByName = null;
	/**
	 * The cache is checked by name alone, while the query also filters by system and client, so a
	 * cached name answers for any system/client. With no matching row, the name maps to -1 and a
	 * "Deleted tcode" entry replaces whatever was under id -1, so unknown names share that id.
	 * Returns -1 when the query throws.
	 */
	public static int getIdFromName(String tcodename, String system, String client) {
		if(!loadedNames.containsKey(tcodename)) {
			// Prepared once, then reused with its parameters rebound on each call.
			if(Tcode.ps_loadByName==null) {
				String sql = "SELECT `id`, `tcode`, `description` FROM um_tcode WHERE tcode = ? AND `system` = ? AND `client` = ?;";
				ps_loadByName=DB.prepareStatement(sql);
				Log.log("cn.Tcode prepared statement: "+sql);
			}
			try {
				Tcode.ps_loadByName.setString(1, tcodename);
				Tcode.ps_loadByName.setString(2, system);
				Tcode.ps_loadByName.setString(3, client);
				ResultSet rs = Tcode.ps_loadByName.executeQuery();
				if(rs.next()) {
					int tcode_id = rs.getInt(1);
					String name = rs.getString(2);
					Tcode.loadedTcodes.put(tcode_id, new Tcode(tcode_id, name, rs.getString(3)));
					Tcode.loadedNames.put(name, tcode_id);
				} else {
					Tcode.loadedTcodes.put(-1, new Tcode(-1, tcodename, "Deleted tcode"));
					Tcode.loadedNames.put(tcodename, -1);
				}
				rs.close();
			} catch (Exception e) {
				Log.log("Tcode FAILED loading tcode id for "+tcodename);
				Log.logException(e);
			}
		}
		if(Tcode.loadedNames.containsKey(tcodename)) return Tcode.loadedNames.get(tcodename);
		return -1;
	}
	
	private static PreparedStatement ps_loadById = null;
	/**
	 * Fills only the id map, not the name index. With no row, the cache is left untouched so
	 * getById can add its placeholder.
	 */
	private static void loadFromId(int tcode_id) {
		if(Tcode.ps_loadById==null) {
			Tcode.ps_loadById = DB.prepareStatement("SELECT `tcode`, `description` FROM um_tcode WHERE id = ? ;");
			Log.log("cn.Tcode prepared statement: SELECT `tcode`, `description` FROM um_tcode WHERE id = ? ;");
		}
		try {
			Tcode.ps_loadById.setInt(1, tcode_id);
			ResultSet rs = Tcode.ps_loadById.executeQuery();
			if(rs.next()) {
				Tcode tcode = new Tcode(tcode_id, rs.getString(1), rs.getString(2));
				loadedTcodes.put(tcode_id, tcode);
			}
			rs.close();
		} catch (Exception e) {
			Log.log("Tcode FAILED loading tcode w id "+tcode_id);
			Log.logException(e);
		}		
	}
	
	private static PreparedStatement PS_DaysUsed = null;
	/**
	 * The usage table is taken from the first caller's system and client and built into the
	 * statement, which every later call reuses. Counts distinct dates, e.g. three rows on two
	 * dates give 2.
	 */
	public static int getDaysUsed(SapUser user, String tcode) {
		if(Tcode.PS_DaysUsed == null) {
			String table = Usage.getUsageTable(user.system, user.client);
			// Returns before caching the statement, so the table check runs again on the next
			// call.
			if(!DB.isTable(table)) { Log.log("Usage table `"+table+"` does NOT exist! Tcode getDaysUsed returning 0."); return 0; }
			Tcode.PS_DaysUsed = DB.prepareStatement("SELECT COUNT(DISTINCT(`date`)) AS total FROM `"+table+"` WHERE user = ? AND tcode = ? ;");
		}
		
		// A binding failure is only logged; the count query still runs.
		try {
			Tcode.PS_DaysUsed.setString(1, user.username);
			Tcode.PS_DaysUsed.setString(2, tcode);
		} catch (Exception e) {
			Log.log("Tcode getDaysUsed FAILED!");
			Log.logException(e);
		}
		return DB.preparedStatementGetCount(Tcode.PS_DaysUsed);
	}
	
	/**
	 * Overwrites cached entries with the same id or name. The statement is created per call rather
	 * than kept in a field.
	 */
	public static void loadAllTcodes(String system, String client) {
		long start = System.currentTimeMillis();
		PreparedStatement ps = DB.prepareStatement("SELECT id, tcode, description FROM um_tcode WHERE `system` = ? AND `client` = ?;");
		// Closing the statement closes its result set too.
		try (ps) {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				int tcode_id = rs.getInt(1);
				String tcode_name = rs.getString(2);
				
				loadedTcodes.put(tcode_id, new Tcode(tcode_id, tcode_name, rs.getString(3)));
				loadedNames.put(tcode_name, tcode_id);
			}
		} catch (Exception e) {
			Log.log("FAILED cn.Tcode.loadAllTcodes ("+system+"/"+client+")");
			Log.logException(e);
		}
		timeUsedLoadingTcodesById += System.currentTimeMillis()-start;
	}
	
	
	private static PreparedStatement ps_loadMultipleByNameSearch = null;
	/**
	 * Matches are cached in both maps, and their ids are returned in query order. The list is
	 * empty when nothing matches or the query fails.
	 */
	public static ArrayList<Integer> getIdsFromAsteriskSearch(String tcodename, String system, String client) {
		ArrayList<Integer> tcode_ids = new ArrayList<>();
		if(Tcode.ps_loadMultipleByNameSearch==null) {
			String sql = "SELECT `id`, `tcode`, `description` FROM um_tcode WHERE tcode LIKE ? AND `system` = ? AND `client` = ?;";
			ps_loadMultipleByNameSearch=DB.prepareStatement(sql);
			Log.log("cn.Tcode prepared statement: "+sql);
		}
		try {
			// Each '*' becomes the SQL wildcard '%', e.g. "VA*" matches VA01 and VA02. Other LIKE
			// characters such as '_' pass through unchanged and also act as wildcards.
			String searchPattern = tcodename.replace('*', '%');
			Tcode.ps_loadMultipleByNameSearch.setString(1, searchPattern);
			Tcode.ps_loadMultipleByNameSearch.setString(2, system);
			Tcode.ps_loadMultipleByNameSearch.setString(3, client);
			ResultSet rs = Tcode.ps_loadMultipleByNameSearch.executeQuery();
			while(rs.next()) {
				int tcode_id = rs.getInt(1);
				String name = rs.getString(2);
				Tcode.loadedTcodes.put(tcode_id, new Tcode(tcode_id, name, rs.getString(3)));
				Tcode.loadedNames.put(name, tcode_id);
				tcode_ids.add(tcode_id);
			}
			rs.close();
		} catch (Exception e) {
			Log.log("Tcode FAILED loading tcode id for "+tcodename);
			Log.logException(e);
		}
		return tcode_ids;
	}
	
}
