/*
 * Writes a daily history snapshot for one system and client, dated yesterday. It covers how many
 * distinct roles are assigned and how many role assignments exist, then adds the matching
 * used-role and role-usage counts. main reads the system and client arguments, runs go, and closes
 * the database and log. go fetches yesterday's date once and hands it to both builders. Each
 * builder first writes a row with its usage column set to 0 through REPLACE INTO, then overwrites
 * that column with a count from Algorithm, so the insert must run before the update.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;

import um.Usage;

class Dashboard_5 {

    static String getExecutionString() {
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_5 ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");

        Log.log("Dashboard_5 starting for " + system + " / " + client);
        go(system, client);
        Log.log("Dashboard_5 ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    private static void go(String system, String client) {
        Log.log("build role assignment history (SUBTYPE_DASH_5).");

        // The date comes from the database clock, not the JVM, so it matches the
        // DATE_SUB(CURDATE(), INTERVAL 1 DAY) written by the REPLACE statements and lets the later
        // UPDATE's date filter find the row just written.
        Date date = DB.getDate("SELECT DATE_SUB(CURDATE(), INTERVAL 1 DAY) date;");

        Log.log("build used roles history (SUBTYPE_DASH_5) for " + date);
        buildUsedRolesHistory(system, client, date);

        Log.log("build role assignment history (SUBTYPE_DASH_5) for " + date);
        buildRoleAssignmentHistory(system, client, date);

        Log.log("build role assignment history (SUBTYPE_DASH_5) DONE.\n");
    }

    private static void buildUsedRolesHistory(String system, String client, Date date) {
        // The leading and trailing spaces let this filter be spliced between other SQL words
        // without extra separators.
        String syscli = " `system` = '" + system + "' AND `client` = '" + client + "' ";

        Log.log("Inserting into um_dash_used_roles_history ");
        // One row is produced per system/client group of um_info rows stamped before today; if
        // none exist, nothing is inserted and the UPDATE below matches no row. allocated_roles
        // counts distinct non-deleted role ids in um_user_role, and used_roles starts at 0.
        DB.update("REPLACE INTO um_dash_used_roles_history "
                + "SELECT `system`, client, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, "
                + "( "
                + "\tSELECT count(DISTINCT role_id) "
                + "\tFROM um_user_role "
                + "\tWHERE um_delete = 0 AND " + syscli + ""
                + ")  allocated_roles, 0 used_roles "
                + "FROM um_info AS u WHERE timestamp < curdate() AND "
                + syscli
                + "GROUP BY `system`, client;");
        Log.log("Inserting into um_dash_used_roles_history DONE");

        // UpdateData
        Usage usage = Usage.getInstance(system, client, date, null);
        int usedRolesCount = Algorithm.getUsedRolesCount(system, client, usage);
        Log.log("usedRoles(" + system + " / " + client + ", " + date + ") = " + usedRolesCount);
        // The UPDATE filters on the same date and system/client as the REPLACE above, so it fills
        // the used_roles of the row just written.
        DB.update("UPDATE um_dash_used_roles_history "
                + "SET used_roles = " + usedRolesCount + " "
                + "WHERE date = '" + date + "' AND " + syscli);
    }

    private static void buildRoleAssignmentHistory(String system, String client, Date date) {
        String syscli = " `system` = '" + system + "' AND `client` = '" + client + "' ";

        Log.log("REPLACE INTO um_dash_role_assignment_history ");
        // Same pattern as the used-roles history, but count(*) counts every non-deleted assignment
        // row: a role held by three users adds 3 here but only 1 to allocated_roles.
        DB.update("REPLACE INTO um_dash_role_assignment_history "
                + "SELECT `system`, `client`, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, "
                + "(\t"
                + "SELECT count(*) "
                + "\tFROM um_user_role AS ur "
                + "\tWHERE um_delete = 0 AND " + syscli + ""
                + ")  role_assignments, 0 role_usages "
                + "FROM um_info AS i WHERE timestamp < curdate() AND "
                + syscli
                + "GROUP BY `system`, client;");
        Log.log("REPLACE INTO um_dash_role_assignment_history DONE");

        // UpdateData
        Usage usage = Usage.getInstance(system, client, date, null);
        int roleUsageCount = Algorithm.getRoleUsageCount(system, client, usage);
        Log.log("roleUsage (" + system + " / " + client + ", " + date + ") = " + roleUsageCount);
        // Overwrites the placeholder role_usages of 0 written by the REPLACE above for yesterday's
        // row.
        DB.update("UPDATE um_dash_role_assignment_history "
                + "SET role_usages = " + roleUsageCount + " "
                + "WHERE date = '" + date + "' AND " + syscli + ";");
    }

}
