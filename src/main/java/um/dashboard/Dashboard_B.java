/*
 * Fills um_role_journal with usage figures for each role that has at least one non-deleted user
 * assignment in a system and client. go takes the reporting window from Dashboard_1 and builds one
 * Usage for it. For every such role it then computes how many assigned users used any of the
 * role's tcodes, how many distinct tcodes were used, and the latest usage date. Updates are
 * batched, flushed every tellPoint written roles, and flushed once more at the end.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Timer;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import um.RoleAssignments;
import um.Usage;
import um.UsageRole;

/**
 * This module takes care of feeding roleJournal with role usage data
 */

class Dashboard_B {

    static String getExecutionString() {
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_B ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Dashboard_B (role journal usage) starting for " + system + " / " + client);
        Log.log("apm.ini feature.rolejournal can turn off rolejournal role usage calculations.");
        go(system, client);
        Log.log("Dashboard_B (role journal usage) ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    private static void go(String system, String client) {
        Log.log("Build Role Journal Usage system / client");

        // get start and end dates
        Date startDate = Dashboard_1.getStartDate();
        Date endDate = Dashboard_1.getEndDate();
        Log.log("Start date: " + startDate + " - End date: " + endDate);

        // create usage object for this system and client
        Log.log("Getting Usage for system client");
        Usage usage = Usage.getInstance(system, client, startDate, endDate);

        // get all roles in this system and client where there is at least one user assigned
        Log.log("Getting id and role for system client");
        // composite is returned as 1 or 0 so it can be read back with getBoolean to pick the tcode
        // lookup.
        ResultSet res = DB.getData("SELECT id, role, IF(`type` = 'C', 1, 0) AS composite "
                + "FROM um_role "
                + "WHERE `system` = '" + system + "' AND client = '" + client + "' "
                + "AND id IN ("
                + "\tSELECT DISTINCT(role_id) FROM um_user_role "
                + "WHERE um_delete=0 AND `system` = '" + system + "' AND client = '" + client + "');");

        // The row count is taken before iterating; it both gates the work and serves as the
        // denominator in progress logs.
        int numberOfRows = DB.resultSetGetSize(res);

        if (numberOfRows > 0) {
            Log.log("Creating RJ data for " + numberOfRows + " roles.");

            PreparedStatement update = DB.prepareStatement("UPDATE um_role_journal "
                    + "SET usage_users = ? ,usage_tcodes = ? , last_used = ? "
                    + "WHERE role_id = ? ");

            // The totals and i span all roles and are used only for logging and batching;
            // countUserUsage, usedTcodes and lastUsage are reset for each role that has tcodes.
            int totalTcodeCount = 0;
            int totalUserCount = 0;
            int i = 0;
            int countUserUsage = 0;
            ArrayList<Integer> usedTcodes = new ArrayList<>();
            Date lastUsage = null;

            // tellPoint, derived from the row count and 25, sets how many written roles go into
            // each batch between progress logs and flushes.
            int tellPoint = Utils.ceilDivider(numberOfRows, 25);

            try {
                while (res.next()) {

                    int role_id = res.getInt("id");
                    Timer t = Timer.start("Role id " + role_id);

                    int[] user_ids = RoleAssignments.getUsersWithRoleAndUsage(role_id, usage);

                    // A role with no users, or later no tcodes, gets no update at all, so its
                    // journal row keeps its earlier values and it does not advance i.
                    if (user_ids.length > 0) {

                        totalUserCount += user_ids.length;

                        UsageRole role = UsageRole.getById(system, client, role_id);

                        int[] tcode_ids;
                        if (res.getBoolean("composite")) {
                            tcode_ids = RoleAssignments.getTcodesInCompositeRoleWithUsage(role, usage);
                        } else {
                            tcode_ids = RoleAssignments.getTcodesInRoleWithUsage(role, usage);
                        }

                        if (tcode_ids.length > 0) {

                            totalTcodeCount += tcode_ids.length;
                            countUserUsage = 0;
                            usedTcodes.clear();
                            lastUsage = null;
                            boolean used = false;

                            // Each user counts once however many tcodes they used. usedTcodes
                            // keeps duplicates that are removed only when counted. For example,
                            // user A using tcodes 1 and 2 and user B using tcode 1 gives
                            // countUserUsage 2, usedTcodes [1,2,1] and a unique count of 2.
                            for (int user_id : user_ids) {
                                used = false;
                                for (int tcode_id : tcode_ids) {
                                    Date usageDate = usage.getLastUsage(user_id, tcode_id);
                                    if (usageDate != null) {
                                        usedTcodes.add(tcode_id);
                                        used = true;
                                        // lastUsage ends as the latest usage date over all
                                        // user/tcode pairs of the role, or stays null when none
                                        // was used.
                                        if (lastUsage != null) {
                                            if (usageDate.after(lastUsage)) {
                                                lastUsage = usageDate;
                                            }
                                        } else {
                                            lastUsage = usageDate;
                                        }
                                    }
                                }
                                if (used) {
                                    countUserUsage++;
                                }
                            }

                            t.logTime();
                            update.setInt(1, countUserUsage);
                            update.setInt(2, Utils.countUnique(usedTcodes));
                            update.setDate(3, lastUsage);
                            update.setInt(4, role_id);
                            update.addBatch();
                            i++;
                            // Flushes and clears the batch every tellPoint written roles; the
                            // remainder is written by the executeBatch after the loop.
                            if ((i % tellPoint) == 0) {
                                Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows + " roles held by " + totalUserCount + " users.");
                                update.executeBatch();
                                update.clearBatch();
                                Log.log("Saved batch");
                            }
                        }
                    }
                }
                Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows + " roles held by " + totalUserCount + " users.");
                res.close();
                Log.log("Updating RJ role usage data.");
                update.executeBatch();
            } catch (SQLException e) {
                Log.log("FAILED! updating RJ data in Dashboard_B.go().");
                Log.logException(e);
            }
        }
        Log.log("RJ usage Done.\n");
    }

}
