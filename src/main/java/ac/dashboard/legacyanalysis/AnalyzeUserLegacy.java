/*
 * Deletes SoD approvals in sod_approved_user that no longer match any row of the legacy violation
 * table for a system and client. removeUnusedApprovals gets the table name from
 * ViolationLegacy.getTable and finds the orphaned approvals with an anti-join. It then deletes
 * each one by system, client, username and risk id, using a statement prepared once when the class
 * loads. Failures are logged, not thrown.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.ViolationLegacy;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class AnalyzeUserLegacy {
    /**
     * Holds the table name from the latest call to removeUnusedApprovals; each call overwrites it,
     * and being static it is shared by every caller.
     */
    static String legacyTable;

    public static void removeUnusedApprovals(String system, String client) {
        legacyTable = ViolationLegacy.getTable(system, client);

        Log.log("Remove approvals that are no longer used in the table: " + legacyTable);

        //Grab all approvals that are no longer used in the legacy table
        try {
            // The table name is concatenated rather than bound because it is an identifier. The
            // LEFT JOIN plus IS NULL keeps only approvals whose user id and risk id have no
            // matching legacy row. um_user turns the approval's username into the user id that the
            // legacy table stores.
            PreparedStatement ps = DB.prepareStatement("SELECT sod_approved_user.* " +
                    "FROM sod_approved_user " +
                    "JOIN um_user ON um_user.user = sod_approved_user.username " +
                    "LEFT JOIN " + legacyTable + " ON " +
                    legacyTable + ".user_id = um_user.id AND " +
                    legacyTable + ".risk_id = sod_approved_user.risk_id " +
                    "WHERE " +
                    "sod_approved_user.system = ? AND " +
                    "sod_approved_user.client = ? AND " +
                    "um_user.system = ? AND " +
                    "um_user.client = ? AND " +
                    legacyTable + ".id IS NULL;");
            // Parameters 1-2 filter the approvals and 3-4 filter the users, so both sides of the
            // join stay within the same system and client.
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setString(3, system);
            ps.setString(4, client);
            ResultSet rs = ps.executeQuery();

            Log.log("Found " + DB.resultSetGetSize(rs) + " approvals that are no longer used.");

            while (rs.next()) {
                Log.log("Legacy Analyzer removing approval: risk id: " + rs.getInt("risk_id") + " for " + rs.getString("username") + " on " + system + " / " + client);

                //Delete the unused approval
                try {
                    // A failed delete is logged and the loop goes on to the next approval, so one
                    // bad row does not stop the rest.
                    AnalyzeUserLegacy.PS_deleteUnusedApprovals.setString(1, system);
                    AnalyzeUserLegacy.PS_deleteUnusedApprovals.setString(2, client);
                    AnalyzeUserLegacy.PS_deleteUnusedApprovals.setString(3, rs.getString("username"));
                    AnalyzeUserLegacy.PS_deleteUnusedApprovals.setInt(4, rs.getInt("risk_id"));
                    AnalyzeUserLegacy.PS_deleteUnusedApprovals.executeUpdate();
                } catch (Exception e) {
                    Log.log("removeUnusedApprovals Deletion of unused approvals failed");
                    Log.logException(e);
                }
            }
            rs.close();
        } catch (Exception e) {
            Log.log("removeUnusedApprovals Querry for unused approvals failed");
            Log.logException(e);
        }

        Log.log("Remove approvals done.");

    }

    /**
     * Prepared once during class initialisation and reused for every deletion; being static, it
     * exists before removeUnusedApprovals first runs even though it is declared after it.
     */
    private static final PreparedStatement PS_deleteUnusedApprovals = DB.prepareStatement(
            "DELETE FROM sod_approved_user" +
                    " WHERE sod_approved_user.system = ?" +
                    " AND sod_approved_user.client = ?" +
                    " AND sod_approved_user.username = ?" +
                    " AND sod_approved_user.risk_id = ?" +
                    " ;");
}
