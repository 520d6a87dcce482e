/*
 * Runs the UM dashboard calculation for the system/client of the task whose id is given in the
 * arguments. Before each step it sets the task's status details, then runs the ETL steps in a
 * fixed order. Some steps run in this process through their go methods. Others are started through
 * TaskHandler.executeJVM, using a shared parameter string and a log file name with a suffix for
 * each step. It ends by clearing the temp tables and then closes the database and log.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;

/**
 * When run as a separate process, this is the main dashboard calculation tasks.
 */
public class Dashboard
{
    /** Generate the dashboards data. */
    public static void main(String[] args)
    {
        Arguments myArgs = Arguments.handle(args);
        
        Task task = Task.getById(myArgs.getInt("taskid"));
        
        String system = task.system;
        String client = task.client;
                
        // "---" in either field, matched without regard to case, skips every step and the temp
        // table cleanup. The database and log are still closed.
        if ( (system.equalsIgnoreCase("---"))
          || (client.equalsIgnoreCase("---")) )
        {
            Log.log("IGNORING SYSTEM / CLIENT " + system + " / " + client);
        } else {
            Log.log("Ready to start Dashboard calculations ("+system+" / "+client+").\n");
            
            task.setName("UM Dashboard");
        
            // Each key=value pair ends with a space, so the logfile argument can be appended
            // straight after it.
            String params = "inifile=" + Config.getIniPath() + " "
                          + "user=" + Config.getRemoteUser() + " "
                          + "system=" + system + " "
                          + "client=" + client + " ";
            // Each child step adds its own suffix, for example Log.getFilename() + "_ETL-1.log"
            // for step 1.
            String logfile = "logfile=" + Log.getFilename();
            
            task.setStatusDetails("ETL RTR");
            // Must come before ETL 1, which builds its unused-tcode table from the RTR table of
            // this system/client.
            RTR.transferUMRoleTcodeRanges(system, client);

            task.setStatusDetails("ETL Trace");
            Trace.trace(system, client);

            task.setStatusDetails("ETL 1");
            TaskHandler.executeJVM(Dashboard_1.getExecutionString() + params + logfile + "_ETL-1.log", task);
            
            task.setStatusDetails("ETL 2");
            Dashboard_2.go(system, client);
        
            task.setStatusDetails("ETL 4");
            Dashboard_4.go(system, client);
        
            task.setStatusDetails("ETL 5");
            TaskHandler.executeJVM(Dashboard_5.getExecutionString() + params + logfile + "_ETL-5.log", task);

            task.setStatusDetails("ETL 6");
            Dashboard_6.go(system, client);

            task.setStatusDetails("ETL 7");
            Dashboard_7.go(system, client);

            task.setStatusDetails("ETL 9");
            Dashboard_9.go(system, client);

            task.setStatusDetails("ETL Dashboard A");
            Dashboard_A.go(system, client);
            
            task.setStatusDetails("ETL Licenses and user comparison report");
            TaskHandler.executeJVM(Dashboard_L1.getExecutionString() + params + logfile + "_ETL-L1.log", task);
            
            // ----------------------------------------------------
            // Role usage calculated from the Role Journal.
            // Can be switched off with the apm.ini feature.rolejournal=true/false
            if (Config.isFeature("rolejournal", true))
            {
                // The rolejournal feature defaults to true, so this step runs unless the ini file
                // turns it off.
                task.setStatusDetails("ETL Role Journal usage");
                TaskHandler.executeJVM(Dashboard_B.getExecutionString() + params + logfile + "_ETL-B(rolejournalusage).log", task);
            } else {
                Log.log("apm.ini feature.rolejournal has turned off rolejournal role usage calculations.");
            }
            // ----------------------------------------------------

            task.setStatusDetails("ETL High Usage");
            TaskHandler.executeJVM(Dashboard_HighUsage.getExecutionString() + params + logfile + "_ETL-HighUsage.log", task);

            task.setStatusDetails("ETL Program Usage");
            TaskHandler.executeJVM(Dashboard_ProgramUsage.getExecutionString() + params + logfile + "_ETL-ProgramUsage.log", task);

            task.setStatusDetails("ETL Org level fields");
            Dashboard_OrgLevelFields.go(system, client);

            task.setStatusDetails("ETL SAP star categorizations");
            Dashboard_SapStar.go(system, client);

            Log.log("Dashboard calculations job finished.\n");
        
            Log.log("Empty temp tables");
            
            task.setStatusDetails("Clearing temp tables");
            // Runs only after every ETL step and only when the system/client was not skipped.
            ClearTempTables.go();
            
            Log.log("Empty temp tables DONE!");
        }
        
        // Reached on both branches.
        DB.close();
        Log.close();
    }
}
