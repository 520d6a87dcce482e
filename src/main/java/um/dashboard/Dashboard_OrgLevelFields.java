/*
 * Fills in unresolved field ids in sod_analysis_varbl for one system and client. Each row still at
 * -1 with a non-empty field_name gets its id from AuthObject, and the id is written back by field
 * name.
 */
package um.dashboard;

import ac.analysis.AuthObject;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class Dashboard_OrgLevelFields {

	static void go(final String system, final String client){
		Log.log("Finding field ids for org levels on "+system+"/"+client+".");
		int i=0;
		try{
			final PreparedStatement select = DB.prepareStatement(
				"SELECT `field_name`, `varbl` "
				+"FROM `sod_analysis_varbl` "
				+"WHERE `system` = ? AND `client` = ? "
				+"AND `field_id` = -1 "
				+"AND LENGTH(`field_name`) > 0;");
			select.setString(1, system);
			select.setString(2, client);
			final ResultSet rs = select.executeQuery();
			final PreparedStatement update = DB.prepareStatement(
				"UPDATE `sod_analysis_varbl` "
				+"SET `field_id` = ? "
				+"WHERE `system` = ? AND `client` = ? "
				+"AND `field_name` = ?;");
			while(rs.next()){
				final String field_name = rs.getString("field_name");
				// The update matches every row with this field name, not just those at -1. i
				// counts executed updates, not affected rows.
				final int field_id = AuthObject.getFieldIdByName(field_name, system, client);
				update.setInt(1, field_id);
				update.setString(2, system);
				update.setString(3, client);
				update.setString(4, field_name);
				update.executeUpdate();
				i++;
			}
			rs.close();
		} catch (final Exception e){
			Log.log("Finding org level fields FAILED!");
			Log.logException(e);
		}
		Log.log("Updated "+i+" org levels records.");
	}
}
