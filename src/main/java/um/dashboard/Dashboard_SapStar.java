/*
 * Looks up the star file id for the system and client in um_starfile, then passes it with both
 * values to the stored procedure um_star_update_all.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_SapStar {
	
	static void go(String system, String client){
		Log.log("Dashboard_SapStar started updating all SAP STAR registrations.");
		final int starid = DB.getOneInt(
	    		("SELECT um_starfile_id FROM um_starfile\n"+
	    		"WHERE `system` = '%s' AND `client` = '%s';\n").formatted(system, client));
		
		DB.update("CALL um_star_update_all(%s, '%s', '%s');\n".formatted(starid, system, client));
		Log.log("Dashboard_SapStar finished updating all SAP STAR registrations.\n");

	}

}
