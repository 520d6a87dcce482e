package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

/**
 * Cleans up the 'TEMP' tables so they do not keep growing: old rows are
 * removed from the standard temp tables and the special temp tables are
 * recreated empty.
 */
class ClearTempTables
{
    /*
     * Temp tables that are cleared by their `guiid` column.
     */
    private static final String[] tempTables = {
    "temp_tcode",
    "temp_user",
    "temp_user_role",
    "temp_auth_post",
    "temp_field",
    "temp_mgr",
    "temp_object",
    "temp_object_class",
    "temp_orglvl",
    "temp_role",
    "temp_role_tcode",
    "temp_service",
    "temp_start",
    "temp_user_group",
    };
    
    /*
     * The startingpoint method
     */
    static void go()
    {
        // Standard tables are cleared first; a failure on one is logged and the loop carries on to
        // the next table.
        clearStandardTables();
        clearSpecialTables();
    }

    /*
     * Clears the tables that are based on the "`guiid`" column
     */
    private static void clearStandardTables()
    {
        for(String tablename : tempTables)
        {
            // Rows are removed by whole guiid: any guiid with a row older than 2 days has all its
            // rows deleted, newer ones included.
            Log.log("Clearing table `%s`.".formatted(tablename));
            
            // Clear out anything more than 2 days old
            String[] guiids = DB.getOneTextColumn("SELECT DISTINCT(`guiid`) FROM `%s` WHERE `timestamp` < CURDATE() - INTERVAL 2 DAY;".formatted(tablename));
            
            try
            {
                // One prepared statement is reused per table, with only the guiid parameter
                // changing between executions.
                PreparedStatement delete = DB.prepareStatement("DELETE FROM `%s` WHERE `guiid` = ?;".formatted(tablename));
                for(String guiid : guiids)
                {
                    delete.setString(1, guiid);
                    delete.executeUpdate();
                }
                delete.close();
            } catch (Exception e) {
                Log.log("FAILED clearing table `%s`.".formatted(tablename));
                Log.logException(e);
            }
        }
    }
    
    /*
     * System/Client list is actually a non-historical table. It gets posted
     * by the upload page.
     */
    private static void clearSpecialTables()
    {        
        Log.log("Remaking table `temp_system_client_list`.");
        
        // The drop carries no IF EXISTS, so it relies on the table being present; the CREATE that
        // follows recreates it empty with the same layout.
        DB.update("DROP TABLE `temp_system_client_list`;");
        DB.update("CREATE TABLE IF NOT EXISTS `temp_system_client_list` (\n" +
                "  `system` char(3) COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  `client` char(3) COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  `logsys` varchar(10) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,\n" +
                "  `text` varchar(25) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,\n" +
                "  PRIMARY KEY (`system`,`client`),\n" +
                "  KEY `logsys` (`logsys`),\n" +
                "  KEY `syscli` (`system`,`client`)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='Temp for storing posted system/client list';\n");
        
        Log.log("Remaking table `temp_system_rfc_list`.");
        
        // Same drop-and-recreate as above, for the RFC destination list.
        DB.update("DROP TABLE `temp_system_rfc_list`;");
        DB.update("CREATE TABLE IF NOT EXISTS `temp_system_rfc_list` (\n" +
                "  `system` char(3) COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  `destination` varchar(32) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  PRIMARY KEY (`system`,`destination`)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='Temp list of APM RFC destinations in system';");
    }
}
