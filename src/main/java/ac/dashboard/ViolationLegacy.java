package ac.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ViolationLegacy 
{
	/**
	 * Gets a properly formatted legacy table name for current system and client.<br>
	 * Creates the table in the database if it does not already exist.
	 * 
	 * @param system The active system of the table.
	 * @param client The active client of the table.
	 * @return Name of the violation legacy table to use for combination of specified system and client.
	 */
	public static String getTable( String system, String client )
	{
		// Table name format: "sod_legacy_system_client"
		String tablename = "sod_legacy_" + system.toLowerCase() + "_" + client.toLowerCase();		
		// Check whether the table exists
		if ( !DB.isTable(tablename) )
		{
			Log.log("Creating '" + tablename + "' for " + system + "_" + client);

			DB.update(
					  "CREATE TABLE `" + tablename + "` ( " 
        			+ "	`id` int NOT NULL AUTO_INCREMENT, "  
        			+ "	`user_id` int NOT NULL, "
        			+ "	`risk_id` int NOT NULL,"
        			+ "	`approved` tinyint NOT NULL,"
        			+ "	`preventive_check_handle` varchar(32) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,"
					+ "	`causes` MEDIUMTEXT COLLATE utf8mb4_unicode_ci NULL,"
        			+ "	`created` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
        			+ "	`updated` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,  "
        			+ " PRIMARY KEY (`id`) "
        			+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;");
		}
		return tablename;
	}

	/**
	 * A failure is only logged; the caller cannot tell whether the row was updated.
	 */
	public static void updateHandle( 
		int legacy_id, 
		String handle, 
		String system, 
		String client )
	{
		PreparedStatement ps = DB.prepareStatement("UPDATE `" + ViolationLegacy.getTable(system, client) + "` SET preventive_check_handle = ? WHERE id = ?;");
		try
		{
			ps.setString(1, handle);
			ps.setInt(2, legacy_id);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			Log.log("ViolationLegacy updateHandle FAILED!");
			Log.logException(e);
		}
	}
	
	/**
	 * @param legacy_id The ID of the row in the table to read.
	 * @see ViolationLegacy#getTable(String, String)
	 * @param system The active system of the database.
	 * @param client The active client of the database.
	 * @return The access handle of the row in the risk legacy table.
	 */
	public static String getHandle( 
		int legacy_id, 
		String system, 
		String client ) 
	{
		// Returns whatever DB.getOne gives when no row has this id.
		return DB.getOne("SELECT preventive_check_handle FROM `" + ViolationLegacy.getTable(system, client) + "` WHERE id = " + legacy_id + ";");
	}
}
