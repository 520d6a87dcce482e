/*
 * Rebuilds a table for one system/client that holds, for each day of the last 12 months, how many
 * distinct tcodes were used. The data comes from that system/client's usage table.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

import um.Usage;

class Dashboard_2
{
    static void go(String system, String client)
    {
        Log.log("Doing executed tcodes for " + system + " / " + client);

        // System and client are lower-cased and any backtick is doubled, so the name stays a
        // single quoted identifier.
        String tablename = "`um_dash_executed_tcodes_"+(system.toLowerCase()+"_"+client.toLowerCase()).replace("`", "``")+"`";
        Log.log("Dropping " + tablename);
        // The drop happens before the usage check, so when no usage table exists the table is left
        // absent, not stale.
        DB.update("DROP TABLE IF EXISTS " + tablename);
        
        Log.log("Creating " + tablename + " and inserting data");
        String usageTable = Usage.getUsageTable(system, client);
        if(DB.isTable(usageTable))
        {
            // Only dates after now minus 12 months and up to now are counted, and zero dates are
            // excluded. GROUP BY date gives one row per day.
            DB.update("CREATE TABLE " + tablename + " ( " +
                "\t`date` date NOT NULL, " +
                "\t`tcodes` int(11) NOT NULL, " + // count of distinct tcodes per day
                "PRIMARY KEY (`date`,`tcodes`) " + // TABLE PRIMARY KEY
                ") " + 
                "SELECT `date`, COUNT(DISTINCT tcode) AS `tcodes` " +
                "FROM " + usageTable + " " +
                "WHERE " +
                "\tdate_sub(now(), INTERVAL 12 MONTH) < date " +
                "AND " +
                "date <= now() " +
                "AND " +
                "`date` <> '0000-00-00' " +
                "GROUP BY date;");
        } else {
            Log.log("NO USAGE EXISTS for " + system + " / " + client);
        }
        
        Log.log("Executed tcodes for " + system + " / " + client + " done.\n");
    }
}
