/*
 * Models one scheduled check of a control, extending Control with its own id, status, due date and
 * flags. Static helpers rewrite a check's executer, approver and mitigator link tables by deleting
 * all existing rows and batch-inserting the new ids. Other helpers mark checks as mailed, set the
 * AC risk fields and load checks by id. fromResultSet turns a row shaped like ps_getById's output
 * into a Check and is also used by Approver's overdue queries. Every statement is prepared once
 * per class and shared, and each database helper logs and swallows its exceptions.
 */
package ic;

import cn.DB;
import cn.Log;
import cn.Translator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

class Check extends Control {

    /**
     * Status codes stored in ic_check.status. The value 6 has no constant, and the queries in
     * Approver use 5 and 7 literally for approved and canceled, and 0 and 3 for new and returned.
     */
    final static int STATUS_NEW = 0;
    final static int STATUS_SUBMITTED = 1;
    final static int STATUS_REJECTED = 2;
    final static int STATUS_RETURNED = 3;
    final static int STATUS_PARKED = 4;
    final static int STATUS_APPROVED = 5;
    final static int STATUS_CANCELED = 7;
    final static int STATUS_MITIGATION = 8;
    final static int STATUS_MITIGATED = 9;

    int id;
    int status;
    Date due_date;
    /**
     * Read from the positive column of ic_check.
     */
    boolean finding;
    boolean abap_report;

    /**
     * Maps a status code to translated text. Codes without a case, such as 6, fall through the
     * switch and return UNKOWN STATUS '6' untranslated.
     */
    static String getStatusText (int status, Translator translator) {

        switch (status) {

            case STATUS_NEW:
                return translator.getText("New");
            case STATUS_SUBMITTED:
                return translator.getText("Submitted");
            case STATUS_APPROVED:
                return translator.getText("Approved");
            case STATUS_CANCELED:
                return translator.getText("Canceled");
            case STATUS_REJECTED:
                return translator.getText("Rejected");
            case STATUS_RETURNED:
                return translator.getText("Returned");
            case STATUS_PARKED:
                return translator.getText("Parked");
            case STATUS_MITIGATION:
                return translator.getText("Compliance check");
            case STATUS_MITIGATED:
                return translator.getText("Compliance checked");
        }

        return "UNKOWN STATUS '" + status + "'";
    }


    private final static PreparedStatement ps_ClearExecuters = DB.prepareStatement("DELETE FROM `ic_check_executers` WHERE `check_id` = ? ;");
    private final static PreparedStatement ps_UpdateExecuters = DB.prepareStatement("INSERT INTO `ic_check_executers`(`check_id`, `approver_id`) VALUES (?, ?)");
    /**
     * Replaces the whole executer set: the delete runs first, then all ids go in one batch, and an
     * empty array only clears. A failed delete is logged and the inserts still run, while a null
     * array throws inside the second try after the delete and is only logged.
     */
    static void updateExecuters (int check_id, int[] executer_ids) {

        try {
            ps_ClearExecuters.setInt(1, check_id);
            ps_ClearExecuters.executeUpdate();
        } catch (Exception e) {
            Log.log("ic.Check updateExecuters clear tables FAILED!");
            Log.logException(e);
        }

        try {

            // The length test skips executeBatch when there is nothing to insert.
            if (executer_ids.length > 0) {
                for (int executer_id : executer_ids) {
                    ps_UpdateExecuters.setInt(1, check_id);
                    ps_UpdateExecuters.setInt(2, executer_id);
                    ps_UpdateExecuters.addBatch();
                }
                ps_UpdateExecuters.executeBatch();
            }

        } catch (Exception e) {
            Log.log("ic.Check updateExecuters update executers FAILED!");
            Log.logException(e);
        }
    }


    private final static PreparedStatement ps_ClearApprovers = DB.prepareStatement("DELETE FROM `ic_check_approvers` WHERE `check_id` = ? ;");
    private final static PreparedStatement ps_UpdateApprovers = DB.prepareStatement("INSERT INTO `ic_check_approvers`(`check_id`, `approver_id`) VALUES (?, ?)");
    /**
     * Same delete-then-batch-insert pattern as updateExecuters, applied to ic_check_approvers.
     */
    static void updateApprovers (int check_id, int[] approver_ids) {
        try {
            ps_ClearApprovers.setInt(1, check_id);
            ps_ClearApprovers.executeUpdate();
        } catch (Exception e) {
            Log.log("ic.Check updateApprovers clear tables FAILED!");
            Log.logException(e);
        }

        try {

            if (approver_ids.length > 0) {
                for (int approver_id : approver_ids) {
                    ps_UpdateApprovers.setInt(1, check_id);
                    ps_UpdateApprovers.setInt(2, approver_id);
                    ps_UpdateApprovers.addBatch();
                }
                ps_UpdateApprovers.executeBatch();
            }

        } catch (Exception e) {
            Log.log("ic.Check updateApprovers update executers FAILED!");
            Log.logException(e);
        }
    }


    private final static PreparedStatement ps_ClearMitigators = DB.prepareStatement("DELETE FROM `ic_check_mitigator` WHERE `check_id` = ? ;");
    private final static PreparedStatement ps_UpdateMitigators = DB.prepareStatement("INSERT INTO `ic_check_mitigator`(`check_id`, `approver_id`) VALUES (?, ?)");
    /**
     * Same delete-then-batch-insert pattern, applied to ic_check_mitigator.
     */
    static void updateMitigators (int check_id, int[] mitigator_ids) {
        try {
            ps_ClearMitigators.setInt(1, check_id);
            ps_ClearMitigators.executeUpdate();
        } catch (Exception e) {
            Log.log("ic.Check updateMitigators clear tables FAILED!");
            Log.logException(e);
        }

        try {

            if (mitigator_ids.length > 0) {
                for (int mitigator_id : mitigator_ids) {
                    ps_UpdateMitigators.setInt(1, check_id);
                    ps_UpdateMitigators.setInt(2, mitigator_id);
                    ps_UpdateMitigators.addBatch();
                }
                ps_UpdateMitigators.executeBatch();
            }

        } catch (Exception e) {
            Log.log("ic.Check updateMitigators update executers FAILED!");
            Log.logException(e);
        }
    }


    private final static PreparedStatement ps_updateMailed = DB.prepareStatement("UPDATE ic_check SET mailed = 1 WHERE id = ?;");
    /**
     * Sets the mailed column of one check to 1; a failure is only logged.
     */
    static void updateMailed(int check_id) {
        try {
            ps_updateMailed.setInt(1, check_id);
            ps_updateMailed.executeUpdate();
        } catch (Exception e) {
            Log.log("ic.Check updateEmailSent FAILED to update check for control check " + check_id);
            Log.logException(e);
        }
    }

    private final static PreparedStatement ps_updateACrisk = DB.prepareStatement("UPDATE ic_check SET ac_risk = ?, ac_auto_report = ? WHERE id = ?;");
    /**
     * Applies the same risk id and auto-report flag to each check with its own update, so a
     * failing check is logged and the remaining ones are still updated.
     */
    static void updateACrisk(int[] check_ids, int ac_risk, boolean ac_auto_report) {
        for (int check_id : check_ids) {
            try {
                ps_updateACrisk.setInt(1, ac_risk);
                ps_updateACrisk.setBoolean(2, ac_auto_report);
                ps_updateACrisk.setInt(3, check_id);
                ps_updateACrisk.executeUpdate();
            } catch (Exception e) {
                Log.log("ic.Check updateACrisk FAILED to update check for control check " + check_id + " with ac risk " + ac_risk);
                Log.logException(e);
            }
        }
    }

    /**
     * Row shape expected by fromResultSet: all ic_check columns plus the comma-joined executer,
     * approver and mitigator id lists from the three subqueries.
     */
    private final static PreparedStatement ps_getById = DB.prepareStatement(
        "SELECT  ic_check.*, " +
        "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, " +
        "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, " +
        "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigator ON ic_approvers.id = ic_check_mitigator.approver_id WHERE ic_check_mitigator.check_id = ic_check.id) `mitigator_ids` " +
        "FROM ic_check " +
        "WHERE id = ? ;"
    );
    /**
     * Returns null when no check has this id or loading fails; only the first row is read.
     */
    static Check getById(int check_id) {
        try {
            ps_getById.setInt(1, check_id);
            ResultSet rs = ps_getById.executeQuery();
            if (!rs.next()) return null;

            return Check.fromResultSet(rs);

        } catch (Exception e) {
            Log.log("Check.getById FAILED to load check.");
            Log.logException(e);
        }

        return null;
    }

    /**
     * Builds a Check from the current row without moving the cursor, so callers must call next
     * first. The control part is filled by Control.addPropertiesFromRS from the row's control_id,
     * and any exception returns null instead of a partly filled check.
     */
    static Check fromResultSet (ResultSet rs) {
        Check check = new Check();

        try {
            Control.addPropertiesFromRS(rs.getInt("control_id"), check, rs);

            check.id = rs.getInt("id");
            check.status = rs.getInt("status");
            check.due_date = rs.getDate("due_date");
            check.finding = rs.getBoolean("positive");
            check.abap_report = rs.getBoolean("abap_report");

            return check;
        } catch (Exception e) {
            Log.log("Check.fromResultSet is unable to add properties from result set.");
            Log.logException(e);
        }

        return null;
    }
}
