/*
 * Collects, over one role analysis, per-role violation counts and the roles tied to each risk type
 * and risk group, then writes dashboard statistics when the analysis closes. Each call to
 * violationFound, one per analysed role, only fills in-memory maps and lists; nothing touches the
 * database until close. close then rebuilds a count table for the system and client, stores one
 * summary row for the current date, and stores per-group role counts, all from that gathered
 * state. An instance therefore serves one system and client for one run.
 */
package ac.dashboard.reportrole;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RoleViolationAnalyzer implements ViolationListener {

    /**
     * Per role name, the number of violations whose risk warning is anything other than
     * Risk.WARNING_NONE; together with none it feeds the count table.
     */
    private final HashMap<String, Integer> hits = new HashMap<>();
    /**
     * Per role name, the number of violations whose risk warning equals Risk.WARNING_NONE.
     */
    private final HashMap<String, Integer> none = new HashMap<>();
    /**
     * Role names that had at least one violation, one entry per call, so a role seen in several
     * calls appears several times.
     */
    private final ArrayList<String> roles = new ArrayList<>();
    /**
     * Role names with a violation of the matching risk type, added once per such violation;
     * repeats are expected and are handled only when counted.
     */
    private final ArrayList<String> crit_role = new ArrayList<>();
    private final ArrayList<String> sod_role2 = new ArrayList<>();
    private final ArrayList<String> crit_tcode = new ArrayList<>();
    private final ArrayList<String> sod_func = new ArrayList<>();
    //HashMap(Group_id, ArrayList < RoleName >)
    private final HashMap<Integer, ArrayList<String>> crit_role_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> sod_role2_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> crit_tcode_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> sod_func_groupIds = new HashMap<>();
    
    /**
     * System and client pick the tables and rows the results go to; they are lowercased only for
     * the count table name.
     */
    private final String system;
    private final String client;

    RoleViolationAnalyzer(String system, String client) {
        this.system = system;
        this.client = client;
    }

    /**
     * Measure the violations of single role taken from role iterator.
     *
     * @param role Role object.
     * @param violations Role violations.
     * @return follow up on analysis.
     */
    @Override
    public boolean violationFound(AnalysisUser role, Violation[] violations) {
        // Delegates the counting to the static worker with this instance as the target.
        handleViolations(this, role, violations);
        return true; //continue to the next role in analysis
    }

    /**
     * The actual work of measuring role violations.
     *
     * @param rva The analyzer whose counts are updated.
     * @param user Users current role object.
     * @param violations The violation array.
     */
    private static void handleViolations(
            RoleViolationAnalyzer rva,
            AnalysisUser user,
            Violation[] violations) {
        String rolename = user.username;
        // A role with an empty violation array is not listed, so it is not counted as in
        // violation, and the loop below adds nothing for it.
        if (violations.length > 0) {
            rva.roles.add(rolename);
        }
        for (Violation violation : violations) {
            // Example: three violations, one with WARNING_NONE, give none=1 and hits=2 for that
            // role.
            if (violation.risk.warning == Risk.WARNING_NONE) {  //non critical violation
                if (rva.none.containsKey(rolename)) {
                    rva.none.put(rolename, rva.none.get(rolename) + 1);
                } else {
                    rva.none.put(rolename, 1);
                }
            } else { //critical violation
                if (rva.hits.containsKey(rolename)) {
                    rva.hits.put(rolename, rva.hits.get(rolename) + 1);
                } else {
                    rva.hits.put(rolename, 1);
                }
            }
            //Record interesting role groups
            switch (violation.risk.type) {
                // Each of the four known risk types records the role both in its flat list and
                // under the violation's group id; any other type only affects the counts above.
                case "crit_role":
                    rva.crit_role.add(rolename);
                    // The group's list is created on first use, so every list in a group map holds
                    // at least one role.
                    if (!rva.crit_role_groupIds.containsKey(violation.risk.group_id)) {
                        rva.crit_role_groupIds.put(violation.risk.group_id, new ArrayList<>());
                    }
                    rva.crit_role_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "sod_role2":
                    rva.sod_role2.add(rolename);
                    if (!rva.sod_role2_groupIds.containsKey(violation.risk.group_id)) {
                        rva.sod_role2_groupIds.put(violation.risk.group_id, new ArrayList<>());
                    }
                    rva.sod_role2_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "crit_tcode":
                    rva.crit_tcode.add(rolename);
                    if (!rva.crit_tcode_groupIds.containsKey(violation.risk.group_id)) {
                        rva.crit_tcode_groupIds.put(violation.risk.group_id, new ArrayList<>());
                    }
                    rva.crit_tcode_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "sod_func":
                    rva.sod_func.add(rolename);
                    if (!rva.sod_func_groupIds.containsKey(violation.risk.group_id)) {
                        rva.sod_func_groupIds.put(violation.risk.group_id, new ArrayList<>());
                    }
                    rva.sod_func_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finalize storing all role violations data.
     */
    @Override
    public void close() {
        // The count table is written first, then the daily summary, then the per-group counts;
        // each step reads only the state gathered during the analysis.
        saveViolationCount();
        RoleViolationAnalyzer.setRolesStats(this);
        RoleViolationAnalyzer.setRoleRisksStats(this);
    }

    /**
     * Generate the name of violation count table for the role analyzer.
     *
     * @param system
     * @param client
     * @return name of roles violation count table.
     */
    private static String getViolationCountTable(String system, String client) {
        // Example: system ABC and client 100 give sod_role_violation_count_abc_100.
        return "sod_role_violation_count_" + system.toLowerCase() + "_" + client.toLowerCase();
    }

    /**
     * Save the information about role's violation counts into table.
     */
    private void saveViolationCount() {
        String tableName = getViolationCountTable(system, client);
        Log.log("ac.dashboard.roleanalysis.RoleListener saving violation counts into " + tableName + ".");
        // The table is dropped and recreated on each save, so afterwards it holds only the roles
        // of this run.
        DB.update("DROP TABLE IF EXISTS " + tableName + " ;");
        DB.update("CREATE TABLE " + tableName
                + " ( \tid INT NOT NULL AUTO_INCREMENT, "
                + "\trole VARCHAR(30) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL, "
                + "\tviolation_count INT NOT NULL, \tnone_count INT NOT NULL, \tPRIMARY KEY (id) ) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;");

        PreparedStatement ps = DB.prepareStatement("INSERT INTO "
                + tableName + " (role, violation_count, none_count) VALUES (?, ?, ?)");
        // Roles come from the key sets of both count maps, because a role may have only critical
        // or only non critical violations.
        String[] rolenames = Utils.arrayMerge(none.keySet().toArray(Utils.EMPTYSTRINGARRAY),
                hits.keySet().toArray(Utils.EMPTYSTRINGARRAY));
        for (String rolename : rolenames) {
            // A role missing from one map gets 0 there; e.g. a role found only in none is stored
            // with violation_count 0.
            int h = hits.containsKey(rolename) ? hits.get(rolename) : 0;
            int n = none.containsKey(rolename) ? none.get(rolename) : 0;

            // A binding failure skips just that role; the remaining roles are still added to the
            // batch.
            try {
                ps.setString(1, rolename);
                ps.setInt(2, h);
                ps.setInt(3, n);
                ps.addBatch();
            } catch (Exception e) {
                Log.log("ac.dashboard.roleanalysis.RoleListener cannot save " + rolename + " correctly.");
                Log.logException(e);
            }
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saving " + rolenames.length + " value sets.");
        // All rows go in one batch; a failure here is logged and not rethrown, so close continues
        // with the statistics.
        try { ps.executeBatch(); } catch (Exception e) {
            Log.log("ac.dashboard.roleanalysis.RoleListener cannot execute batch correctly.");
            Log.logException(e);
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saved " + rolenames.length + " value sets.");
    }

    /**
     * Stores the current statistical values to DB table 'sod_dashboard_rolecount' about role analysis.
     * @param roleViolations The composite summary of all role violations.
     */
    private static void setRolesStats(RoleViolationAnalyzer roleViolations) {
        Log.log("Dashboard role analyzer (1/2) RolesStats");
        String system = roleViolations.system;
        String client = roleViolations.client;
        
        //get the number of all roles
        final String SQLCOUNTROLES = "SELECT COUNT(id) AS total FROM um_role WHERE `system` = ? AND client = ? AND um_delete=0;";
        // Stays 0 if the query fails or returns no row, and is then stored as 0.
        int numberOfRolesInSystem = 0;
        try {
            PreparedStatement ps = DB.prepareStatement(SQLCOUNTROLES);
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                numberOfRolesInSystem = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            Log.log("Dashboard role analyzer cannot count roles in system.");
            Log.logException(e);
        }
        Log.log("Roles in system: " + numberOfRolesInSystem);

        //UNIQUE roles found - could possibly contain 0
        int numberOfRoles = Utils.unique(roleViolations.roles).size();
        Log.log("Roles found with risks: " + numberOfRoles);

        //Get unique number of each of the linked range of roles that have critical risk        
        int crit_role = Utils.unique(roleViolations.crit_role).size();
        Log.log("Crit_role found: " + crit_role);
        int sod_role2 = Utils.unique(roleViolations.sod_role2).size();
        Log.log("Sod_role2 found: " + sod_role2);
        int crit_tcode = Utils.unique(roleViolations.crit_tcode).size();
        Log.log("Crit_tcode found: " + crit_tcode);
        int sod_func = Utils.unique(roleViolations.sod_func).size();
        Log.log("Sod_func found: " + sod_func);

        //insert numbers into DB table
        update(
                "REPLACE INTO sod_dashboard_rolecount ("
                + "\tdate, `system`, client, total_roles_in_system, total_roles_in_violation, "
                + "\tcrit_role, sod_role2, crit_tcode, sod_func "
                + ") VALUES ("
                + "\tCURDATE(), ?, ?, ?, ?, "
                + "\t?, ?, ?, ?); ",
                system, client, numberOfRolesInSystem, numberOfRoles,
                crit_role, sod_role2, crit_tcode, sod_func
        );
        Log.log("Dashboard role analyzer (1/2) RolesStats Done.");
    }

    /**
     * Measures and stores the number of roles that are connected to each
     * rule that was broken. Stored in 'sod_dashboard_groupcount_roles'.
     * @param roleViolations The composite summary of all role violations.
     */
    private static void setRoleRisksStats(RoleViolationAnalyzer roleViolations) {
        Log.log("Dashboard role analyzer (2/2) RoleRisksStats");
        String system = roleViolations.system;
        String client = roleViolations.client;
        // Today's rows for this system and client are deleted first, so rerunning on the same day
        // does not keep the -1 markers or group counts of an earlier run.
        update("DELETE FROM sod_dashboard_groupcount_roles WHERE date=CURDATE() AND `system` = ? AND client = ?;", system, client);
        // Every type from Risk.getTypes() gets rows here: one per group with violations, or else a
        // single marker row.
        for (String ruleType : Risk.getTypes()) {
            boolean check = false;
            HashMap<Integer, ArrayList<String>> groupsToLoop;
            switch (ruleType) {
                case "crit_role":
                    groupsToLoop = roleViolations.crit_role_groupIds;
                    break;
                case "sod_role2":
                    groupsToLoop = roleViolations.sod_role2_groupIds;
                    break;
                case "crit_tcode":
                    groupsToLoop = roleViolations.crit_tcode_groupIds;
                    break;
                case "sod_func":
                    groupsToLoop = roleViolations.sod_func_groupIds;
                    break;
                default:
                    Log.log("ac.dashboard.roleanalysis.RoleAnalyzer UNKNOWN rule type " + ruleType + ". FAILURE!");
                    groupsToLoop = roleViolations.sod_func_groupIds;
            }
            for (Map.Entry<Integer, ArrayList<String>> entry : groupsToLoop.entrySet()) {
                int group_id = entry.getKey();
                // Counting goes through Utils.unique since a role is added to a group once per
                // violation.
                int groupcount = Utils.unique(entry.getValue()).size();
                if (groupcount > 0) {
                    check = true;
                    update("REPLACE INTO sod_dashboard_groupcount_roles (date, `system`, client, group_id, rule_type, count) VALUES"
                            + "(CURDATE(), ?, ?, ?, ?, ?); ", system, client, group_id, ruleType, groupcount);
                }
            }
            // if no group role violations found, report as -1 (to be used by the dashboard)
            if (!check) {
                // Marker row with group_id 0 and count -1 for a type that had no groups.
                update("INSERT INTO sod_dashboard_groupcount_roles (date, `system`, client, group_id, rule_type, count) VALUES"
                        + "(CURDATE(), ?, ?, 0, ?, -1); ", system, client, ruleType);
            }
        }
        Log.log("Dashboard role analyzer (2/2) RoleRisksStats Done.");
    }

    /**
     * Executes an update statement with the given values bound in order.
     * @param sql The statement with placeholders.
     * @param params The values for the placeholders.
     */
    private static void update(String sql, Object... params) {
        // Values bind to placeholders 1, 2, ... in argument order, so params must follow the order
        // of the ? marks in sql; any failure is logged and swallowed, so callers carry on with
        // their next statement.
        try {
            PreparedStatement ps = DB.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            Log.log("Dashboard role analyzer cannot execute update correctly.");
            Log.logException(e);
        }
    }
}
