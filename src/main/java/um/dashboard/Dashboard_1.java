package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import um.RoleAssignments;
import um.Usage;

/**
 * Dashboard 1: unused tcodes.
 * Takes all tcodes allocated through roles and records the last date any
 * user holding the role used them. Tcodes without use in the last 12 months
 * are counted as unused.
 */
class Dashboard_1
{
    /**
     * Loaded lazily once per process from the database clock, so both dates agree with the SQL
     * CURDATE used elsewhere.
     */
    private static Date startDate;
    private static Date endDate;
    private static String unusedTcodesTable;

    static String getExecutionString()
    {
        // The trailing space lets the caller append parameters straight after the class name.
        return Config.getJavaStandardIncludes() + " " + "um/dashboard/Dashboard_1 ";
    }

    /**
     * Runs Dashboard 1 as a separate process for one system/client combination.
     */
    public static void main( String[] args )
    {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        
        Log.log("Dashboard_1 starting for " + system + " / " + client);
        
        go(system, client);
        
        Log.log("Dashboard_1 ending for " + system + " / " + client);
        
        DB.close();
        Log.close();
    }
    
    /**
     * This gets the start/end dates into the start/end variables
     * @return start date is set to CURDATE()-12 months
     */
    static Date getStartDate() {
        // Both getters reload when either date is null; if loading fails they return null.
        if((startDate == null ) || (endDate == null))
            loadDates();
        return startDate;
    }
    /**
     * This gets the start/end dates into the start/end variables
     * @return end date is set to CURDATE() today
     */
    static Date getEndDate() {
        if((startDate == null ) || (endDate == null))
            loadDates();
        return endDate;
    }

    /** This is the starting point, ie, this is what this class -does-
     * 
     * This runs Dashboard1 for a particular system and client.
     */
    private static void go(String system, String client)
    {
        Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.");
        
        // SYSTEM and CLIENT LOWER-CASED FOR TABLES
        unusedTcodesTable = "`um_dash_unused_tcodes_"+(system.toLowerCase()+"_"+client.toLowerCase()).replace("`", "``")+"`";
        
        Log.log("build unused tcodes (SUBTYPE_DASH_1) from "+getStartDate()+" to "+getEndDate()+".");
        // >>> "unused" tcode table is made in this next call
        buildUnusedTcodes(system, client);
        
        Log.log("build unused tcodes history (SUBTYPE_DASH_1) from "+getStartDate()+" to "+getEndDate()+".");
        buildUnusedTcodesHistory(system, client);
        
        Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.\n");
    }

    /**
     * Loads the start (12 months ago) and end (today) dates from the database.
     */
    private static void loadDates()
    {
        // Start is exactly 12 months before end, e.g. end 2024-03-15 gives start 2023-03-15.
        ResultSet rs = DB.getData("SELECT CURDATE() end, DATE_SUB(CURDATE(), INTERVAL 12 MONTH) start");
        try
        {
            if(rs.next())
            {
                startDate = rs.getDate("start");
                endDate = rs.getDate("end");
            }
            rs.close();
        } catch (Exception e) {
            Log.log("FAILED Dashboard_1 getting start date and end date");
            Log.logException(e);
        }
    }
    
    /**
     * Create the "Tcodes that have last been used on" table.
     */
    private static void buildUnusedTcodes(String system, String client)
    {
        Log.log("Build Unused Tcodes for " + system+" / "+client+" begin.");
        
        Log.log("Dropping " + unusedTcodesTable);
        DB.update("DROP TABLE IF EXISTS "+unusedTcodesTable+";");
        
        Log.log("Creating " + unusedTcodesTable + " with assigned tcodes.");
        // which tcodes are assigned through roles
        try
        {
            // Creates the table with one row per distinct active tcode in the roles, each starting
            // with the zero date until a real use updates it.
            PreparedStatement create = DB.prepareStatement(
                "CREATE TABLE "+unusedTcodesTable+" ( "+
                "\t`tcode_id` int(11) NOT NULL, "+
                "\t`last_used_date` date NOT NULL DEFAULT '0000-00-00', "+
                "\tPRIMARY KEY (`tcode_id`) "+
                ")" +
                "SELECT DISTINCT(tcode_id) AS tcode_id FROM " + RTR.getTablename(system, client) + " " +
                "WHERE (um_delete = 0 OR um_delete IS NULL);");
            create.executeUpdate();
            create.close();
        } catch (Exception e) {
            Log.log("FAILED Dashboard_1 creating " + unusedTcodesTable);
            Log.logException(e);
        }
        
        long startTime = System.nanoTime();
        Log.log("Get Tcode Last Used Dates.");
        // fetch a list of transaction_code vs last_used_date
        HashMap<Integer,Date> tcodeUse = getTcodeLastUsedDatesFor(system, client);

        // take the Tcode vs last_used_date list and populate the unused table
        
        int total = tcodeUse.size();
        Log.log("Found " + total + " tcodes.");
        
        PreparedStatement values = DB.prepareStatement("UPDATE "+unusedTcodesTable+" SET last_used_date = ? WHERE tcode_id = ?;");
        
        int different = 0;
        // Only dates later than 0001-01-01 are written; other tcodes keep the zero default and
        // stay counted as unused.
        Date firstDate = Date.valueOf("0001-01-01");
        int counter = 0;
        // The batch is flushed every 1000 queued updates to keep memory bounded; the rest is
        // flushed after the loop.
        int cutOff = 1000;
        for(Map.Entry<Integer,Date> tcodeDate : tcodeUse.entrySet())
        {
            try
            {
                Date myDate = tcodeDate.getValue();
                // Only dates after 0001-01-01 count as a real use
                if(myDate.compareTo(firstDate) > 0)
                {
                    values.setDate(1, myDate);
                    values.setInt(2, tcodeDate.getKey());
                    // Inside the loop a failure is logged per entry, so one bad tcode does not
                    // stop the rest.
                    values.addBatch();
                    different++;
                    counter++;
                    
                    if(counter%cutOff == 0)
                    {
                        Log.log("Updating database. " + counter + " rows so far. Found " + different + " used tcodes.");
                        values.executeBatch();
                        values.clearBatch();
                    }
                }
            } catch (Exception e) {
                Log.log("FAILED Dashboard_1 adding unused tcodes");
                Log.logException(e);
            }
        }
        
        try
        {
            Log.log("Updating database with " + counter + " rows. Found " + different + " used tcodes.");
            values.executeBatch();
            values.clearBatch();
        } catch (Exception e) {
            Log.log("FAILED Dashboard_1 executing batch of unused tcodes");
            Log.logException(e);
        }
        
        long endTime = System.nanoTime();  
        Log.log("Build Unused Tcodes took " + (endTime - startTime) + " " + "NanoSec");
        
        Log.log("Build Unused Tcodes for " + system+" / "+client+" complete.\n");
    }
    
    
    /** um_dash_unused_tcodes_history table to reflect the latest run
     */
    private static void buildUnusedTcodesHistory(String system, String client)
    {
        Log.log("Building um_dash_unused_tcodes_history for " + system+" / "+client);

        Log.log("Calculate and update unused Tcodes.");
        // Must run after buildUnusedTcodes has filled the last used dates, or every tcode counts
        // as unused.
        int count_unused_tcodes = DB.getOneInt(
            "SELECT COUNT(tcode_id) AS count_unused_tcodes " +
            "FROM " + unusedTcodesTable + " " +
            "WHERE last_used_date < DATE_SUB(CURDATE(), INTERVAL 12 MONTH);");

        Log.log("Found " + count_unused_tcodes + " unused tcodes found in " + unusedTcodesTable);

        int count_allocated_tcodes = DB.getOneInt(
            "SELECT COUNT(tcode_id) AS count_allocated_tcodes " +
            "FROM " + unusedTcodesTable);

        Log.log("Found " + count_allocated_tcodes + " allocated tcodes found in " + unusedTcodesTable);

        try
        {
            // The counts are integers built into the SQL; one history row per system, client and
            // day is updated again on a repeat run.
            PreparedStatement insert = DB.prepareStatement(
                "INSERT INTO um_dash_unused_tcodes_history " +
                "\t\t(`system`, client, date, count_allocated_tcodes, count_unused_tcodes) VALUES (" +
                "?, ?, CURDATE(), "+count_allocated_tcodes+","+count_unused_tcodes+") " +
                "ON DUPLICATE KEY UPDATE " +
                "\t`count_allocated_tcodes` = VALUES(count_allocated_tcodes), " +
                "`count_unused_tcodes` = VALUES(count_unused_tcodes);");
            insert.setString(1, system);
            insert.setString(2, client);
            insert.executeUpdate();
            insert.close();
        } catch (Exception e) {
            Log.log("FAILED Dashboard_1 updating um_dash_unused_tcodes_history");
            Log.logException(e);
        }
        Log.log("Updated um_dash_unused_tcodes_history for " + system+" / "+client+" with "+count_allocated_tcodes+" allocated and "+count_unused_tcodes+" unused.\n");
    }
    
    
    
    /**
     * For each role, finds the last date any user holding the role used
     * each tcode of the role, and keeps the latest date per tcode.
     */
    private static HashMap<Integer, Date> getTcodeLastUsedDatesFor(String system, String client)
    {
        HashMap<Integer,Date> tcodeUse = new HashMap<>();
        
        Log.log("Finding usage on " + system+" / "+client);
        // Relies on startDate and endDate already being loaded by the earlier getter calls in
        // go(); the fields are read directly here.
        Usage usage = Usage.getInstance(system, client, startDate, endDate);
       
        Log.log("Finding role assignments on " + system+" / "+client);
        
        Log.log("Starting loops");
        // Ignored roles are left out, so their tcodes never get a last used date from this loop.
        int[] role_ids = RoleAssignments.getRoleIdsExceptIgnored(system, client);
        for(int role_id : role_ids)
        {
            // get users who have that roles ID
            int[] users = RoleAssignments.getUsersWithRole(role_id);
            // get all tcodes in role
            int[] tcodes = RoleAssignments.getTcodesInRole(role_id, system, client);
            // get last date       
            for(int tcode_id : tcodes)
            {
                // Last usage of that tcode by the users who have that role
                Date lastUsed = usage.getLastUsage(tcode_id, users);

                // A tcode shared by several roles keeps the latest date across all of them.
                if(tcodeUse.containsKey(tcode_id))
                {
                    if(lastUsed.compareTo(tcodeUse.get(tcode_id)) > 0)
                        tcodeUse.put(tcode_id, lastUsed);
                } else
                    tcodeUse.put(tcode_id, lastUsed);
            }
        }
        
        return tcodeUse;
    }
}
