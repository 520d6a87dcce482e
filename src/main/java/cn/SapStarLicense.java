/*
 * Returns the license text for a SAP_ALL or SAP_NEW category step, read from um_starfile_cat into
 * one static map keyed by step. The map is filled only once, on the first call, with the rows for
 * the system and client given to that call; later calls reuse it whatever system and client they
 * pass.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class SapStarLicense {

	private static HashMap<Integer, String> licenses = null;
	
	public static String getLicenseText(String system, String client,
			int sapStarCategoryStep, Translator translator) {
		if(licenses == null) loadLicenses(system, client);
		
		if(sapStarCategoryStep > 0
				&& licenses.containsKey(sapStarCategoryStep)) return licenses.get(sapStarCategoryStep);
		
		// Step 0 gives the translated "Unassigned"; a negative step, or a positive one with no row
		// (say 7 when only steps 1 and 2 exist), gives "".
		if(sapStarCategoryStep == 0) return translator.getText("Unassigned");
		return "";
		
	}
	
	private static void loadLicenses(String system, String client) {
		// The map is created before the query, so a failed query leaves it empty and it is not
		// loaded again.
		licenses = new HashMap<>();
		PreparedStatement ps = DB.prepareStatement("SELECT"
				+" step, rule FROM um_starfile_cat"
				+" WHERE"
				+" `system` = ?"
				+" AND `client` = ?;");
		try {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				licenses.put(rs.getInt(1), rs.getString(2));
				
			}
			Log.log("SapStarLicenses "+ licenses.toString());
			
		} catch (Exception e) {
			Log.log("cn.SapStarLicense FAILED to load categories.");
			Log.logException(e);
			
		}
		
	}
	
}
