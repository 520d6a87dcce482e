/*
 * Keeps the legacy violation table of one system and client in step with a new user analysis by
 * turning each user's current violations into save, update and delete operations. The constructor
 * sets shared static state, removes rows of users outside the analysed set and prepares the
 * per-user lookup; afterwards violationFound is called per user. Each call loads that user's
 * stored rows keyed by risk id, compares them with the current violations and hands a batch of
 * LegacyData to LegacyUpdater; close ends the updater and logs timings. Nearly all state is
 * static, so instances share it and a new instance replaces the previous one's system, client and
 * statement.
 */
package ac.dashboard.useranalysis;

import ac.analysis.AnalysisUser;
import ac.analysis.UserIterator;
import ac.analysis.ViolationListener;
import ac.dashboard.ViolationLegacy;
import ac.report.PreventiveCheckLog;
import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;

class LegacyComparisonListener implements ViolationListener {

    /**
     * Causes JSON longer than this many characters is not stored; the row gets null causes
     * instead.
     */
    private static final int MAX_CAUSE_SIZE = 16777215 - 7;

    /**
     * Refilled for each user by loadAllExistingViolations, so it describes only the user currently
     * being handled.
     */
    private final static HashMap<Integer, Integer> loadedViolations = new HashMap<>(); // (saved violation's risk_id, row id in table)
    /**
     * Causes JSON per violation of the last user whose hash was processed, looked up again while
     * consecutive users share the same hash.
     */
    private final static HashMap<Violation, String> CURRENT_JSON_MAP = new HashMap<>();
    private static String CURRENT_HASH = "";
    /**
     * Set per instance from whether the preventive check violation table exists; when false, no
     * handles are looked up.
     */
    private static boolean checkPreventiveCheckHandle;
    static String system;
    static String client;
    private static String LEGACYTABLE;

    /**
     * Elapsed nanoseconds, summed over all calls in static fields and logged by close.
     */
    private static long timeSpent = 0;
    private static long timeSpentMakingCauses = 0;
    private static long timeSpendGettingHandles = 0;
    private static long timeSpendOnLoadingViolations = 0;

    LegacyComparisonListener(Settings params, UserIterator userIterator) {
        LegacyComparisonListener.system = params.system;
        LegacyComparisonListener.client = params.client;
        LEGACYTABLE = ViolationLegacy.getTable(system, client);
        checkPreventiveCheckHandle = DB.isTable(PreventiveCheckLog.getTablenameViolation(system, client));
        // The updater is initialized first because removeLegacyForNonAnalyzedUsers already sends
        // deletes through it.
        LegacyUpdater.initialize();
        removeLegacyForNonAnalyzedUsers(userIterator);
        // The statement is prepared for each instance, so it reads the table of this system and
        // client.
        PS_EXISTING = DB.prepareStatement("SELECT `id`, `risk_id` FROM `"
                + LEGACYTABLE + "` WHERE user_id = ? ;");
        // Clearing the hash forces causes to be built for the first user handled by this instance.
        CURRENT_HASH = "";
    }

    /**
     * Remove all legacy risks that are associated with users not included in this analysis.
     * This method is used when only subset of a system is being analyzed.
     * @param userIterator The iterator of the analyzed subset of the system.
     */
    private static void removeLegacyForNonAnalyzedUsers(UserIterator userIterator) {
        Log.log(Memory.statement("Removing all legacy violations for users not included in analysis."));
        // Selects rows whose user_id is not among the analysed ids; each one becomes a delete
        // operation.
        ResultSet rs = DB.getData("SELECT id, user_id, risk_id FROM `"
                + LEGACYTABLE
                + "` WHERE user_id NOT IN ("
                + Utils.toQuotedString(userIterator.getAllUserIds())
                + ");");
        int i = 0;
        try {
            while(rs.next()) {
                // A delete needs only the row id; the shared list is cleared afterwards so
                // handleViolations starts with it empty.
                list.add(new LegacyData(rs.getInt(1)));
                i++;
            }
        } catch (Exception e) {
            Log.log("LegacyComparisonListener removeLegacyForNonAnalyzedUsers FAILED while reading legacy risks to be removed.");
            Log.logException(e);
        }
        LegacyUpdater.sendToDatabase(list);
        list.clear();
        Log.log(Memory.statement("Removed " + i + " legacy violations for users not included in analysis."));
    }

    @Override
    public boolean violationFound(AnalysisUser user, Violation[] violations) {
        boolean doContinue = true;

        long start = System.nanoTime();
        // Must run before the branch below, since both branches compare against this user's loaded
        // rows.
        loadAllExistingViolations(user.getId());
        //if no violations found for the user, then compare it with the legacy table
        if (violations.length == 0) {
            // A user with no current violations loses every stored row; e.g. stored risks 5 and 7
            // become two deletes.
            if (loadedViolations.size() > 0){                
                Log.log("LegacyComparisonListener found " + violations.length+" in "+user.toString()+", " + loadedViolations.size() + " violations to delete");
                ArrayList<LegacyData> list = new ArrayList<>();
                for (int risk_id : loadedViolations.keySet()) {
                    list.add(new LegacyData(loadedViolations.get(risk_id)));
                }
                LegacyUpdater.sendToDatabase(list);
            }
        } else {
            // Causes are rebuilt only when this user's hash differs from the previous user's;
            // otherwise the map built earlier is looked up again.
            if (!CURRENT_HASH.contentEquals(user.hash)) {
                long causeStart = System.nanoTime();
                CURRENT_JSON_MAP.clear();
                for (Violation v : violations) {
                    CURRENT_JSON_MAP.put(v, v.getCausesAsJSON());
                }
                CURRENT_HASH = user.hash;
                timeSpentMakingCauses += (System.nanoTime() - causeStart);
            }
            handleViolations(user, violations);
        }

        timeSpent += (System.nanoTime() - start);
        return doContinue;
    }

    @Override
    public void close() {
        LegacyUpdater.close();

        Log.log("LegacyComparisonListener Time spent:                   \t" + TimeUnit.NANOSECONDS.toMillis(timeSpent) + " ms.");
        Log.log("LegacyComparisonListener Time spend loading violations:\t" + TimeUnit.NANOSECONDS.toMillis(timeSpendOnLoadingViolations) + " ms.");
        Log.log("LegacyComparisonListener Time spent making causes:     \t" + TimeUnit.NANOSECONDS.toMillis(timeSpentMakingCauses) + " ms.");
        Log.log("LegacyComparisonListener Time spend on handle:         \t" + TimeUnit.NANOSECONDS.toMillis(timeSpendGettingHandles) + " ms.\n");
    }

    /**
     * Scratch lists shared by every call and cleared after use, so each call starts with them
     * empty.
     */
    private static final ArrayList<Integer> ids_in_violations = new ArrayList<>();

    private static final ArrayList<LegacyData> list = new ArrayList<>();

    private static final ArrayList<Violation> toSave = new ArrayList<>();
    private static final ArrayList<Violation> toUpdate = new ArrayList<>();
    private static final ArrayList<Integer> idsForHandles = new ArrayList<>();

    /**
     * Performs data preparation, generates the update statements and calls updater thread.
     * @param user
     * @param violations 
     */
    private static void handleViolations(AnalysisUser user, Violation[] violations) {
        for (Violation v : violations) {
            // Example: stored risks {5 -> row 100, 7 -> row 101} and current risks 7 and 9 give an
            // update of row 101, a save for risk 9 and, further down, a delete of row 100.
            if (loadedViolations.containsKey(v.risk.id)) {
                toUpdate.add(v);
            } else {
                toSave.add(v);
                idsForHandles.add(v.risk.id);
            }
            ids_in_violations.add(v.risk.id);
        }
        // Handles are looked up only for newly saved risks and only if the table exists; otherwise
        // the map is empty and new rows get a null handle.
        HashMap<Integer, String> pc_handles = checkPreventiveCheckHandle && idsForHandles.size() > 0
                ? getPreventiveCheckHandles(user.username, idsForHandles) : new HashMap<>();
        idsForHandles.clear();
        //save data
        for (Violation v : toSave) {
            // only warning levels 4 and 2 can be approved
            boolean approved = (v.risk.warning == Risk.WARNING_WORKFLOW
                    || v.risk.warning == Risk.WARNING_DOCUMENTATION)
                    ? Risk.isUserApprovedForRisk(v.risk.id, user)
                    : false;
            // Causes come from CURRENT_JSON_MAP, filled in violationFound before this method runs.
            list.add(saveViolation(user.getId(), v.risk.id, approved, pc_handles.get(v.risk.id), CURRENT_JSON_MAP.get(v)));
        }
        toSave.clear();

        //update data
        for (Violation v : toUpdate) {
            // Same approval rule as for new rows, evaluated again on every run for rows that
            // already exist.
            boolean approved = (v.risk.warning == Risk.WARNING_WORKFLOW
                    || v.risk.warning == Risk.WARNING_DOCUMENTATION)
                    ? Risk.isUserApprovedForRisk(v.risk.id, user)
                    : false;
            list.add(updateViolation(loadedViolations.get(v.risk.id), approved, CURRENT_JSON_MAP.get(v)));
        }
        toUpdate.clear();

        //delete data
        Collection<Integer> toDelete
                = CollectionUtils.subtract(loadedViolations.keySet(), ids_in_violations);//risk ids no longer violated
        // Cleared only after the subtraction has used it.
        ids_in_violations.clear();
        if (toDelete.size() > 0) {
            for (int risk_id : toDelete) {
                list.add(new LegacyData(loadedViolations.get(risk_id)));
            }
        }
        //send data
        LegacyUpdater.sendToDatabase(list);
        //clear
        list.clear();
    }

    /**
     * 
     * @param user_id
     * @param risk_id
     * @param approved
     * @param pc_handle
     * @param causesJSON
     * @return LegacyData object containing "save" data
     */
    private static LegacyData saveViolation(
            int user_id, int risk_id, boolean approved, String pc_handle, String causesJSON) {
        String causes = null;
        // Null JSON and oversized JSON both end as null causes; only the oversized case logs the
        // excess, e.g. a string 10 characters over the limit logs 10B.
        if (causesJSON == null) {
            causes = null;
        } else if (causesJSON.length() > MAX_CAUSE_SIZE) {
            causes = null;
            Log.log("LegacyComparisonListener.saveViolation exceeded size limit "
                    + MAX_CAUSE_SIZE + "B for violation causes by"
                    + (causesJSON.length() - MAX_CAUSE_SIZE) + "B - "
                    + user_id + " Risk:" + risk_id);
        } else {
            causes = causesJSON;
        }
        if (causes == null) {
            Log.log("WARNING!!! Causes on risk is NULL !!!");
        }
        return new LegacyData(user_id, risk_id, approved, pc_handle, causes);
    }

    /**
     *
     * @param legacy_id
     * @param approved
     * @param causesJSON
     * @return LegacyData object containing "update" data
     */
    private static LegacyData updateViolation(int legacy_id, boolean approved, String causesJSON) {
        // Same size rule as saveViolation, but the log names the existing row id instead of user
        // and risk.
        String causes = null;
        if (causesJSON == null) {
            causes = null;
        } else if (causesJSON.length() > MAX_CAUSE_SIZE) {
            causes = null;
            Log.log("LegacyComparisonListener.updateViolation exceeded size limit "
                    + MAX_CAUSE_SIZE + "B for violation causes by"
                    + (causesJSON.length() - MAX_CAUSE_SIZE) + "B - "
                    + legacy_id);
        } else {
            causes = causesJSON;
        }
        if (causes == null) {
            Log.log("WARNING!!! causes are NULL for " + legacy_id);
        }
        return new LegacyData(legacy_id, approved, causes);
    }

    /**
     * Loads the preventive check handles of the user for the given risks.
     *
     * @param username
     * @param risk_ids
     * @return HashMap(risk_id,pc_handle)
     */
    private static HashMap<Integer, String> getPreventiveCheckHandles(String username, ArrayList<Integer> risk_ids) {
        long start = System.nanoTime();
        HashMap<Integer, String> pc_handles = new HashMap<>();

        try {
            // Risk ids are written into the IN list while the username is bound; if a rule_id
            // appears in several rows, the last handle read wins.
            PreparedStatement ps = DB.prepareStatement("SELECT "
                    + "`rule_id`, `handle` "
                    + "FROM `" + PreventiveCheckLog.getTablenameViolation(system, client) + "` "
                    + "WHERE `username` = ? "
                    + "AND `rule_id` IN (" + Utils.integerListToString(risk_ids) + ");");
            ps.setString(1, username);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                pc_handles.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            Log.log("LegacyComparer.getPreventiveCheckHandle FAILED!");
            Log.logException(e);
        }
        timeSpendGettingHandles += (System.nanoTime() - start);
        return pc_handles;
    }

    /**
     * Prepared by each constructor for its legacy table and reused for every user lookup.
     */
    private static PreparedStatement PS_EXISTING = null;
    /**
     * Loads all existing legacy violations come from the same user.
     * @param user_id 
     */
    private static void loadAllExistingViolations(int user_id) {
        long startLoading = System.nanoTime();
        // Cleared first so rows of the previous user never enter this user's comparison; if the
        // query fails the map stays empty and all violations are treated as new.
        loadedViolations.clear();
        try {
            PS_EXISTING.setInt(1, user_id);
            ResultSet rs = PS_EXISTING.executeQuery();
            while (rs.next()) {
                loadedViolations.put(rs.getInt(2), rs.getInt(1));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("LegacyComparisonListener.loadAllExistingViolations FAILED!");
            Log.logException(e);
        }
        timeSpendOnLoadingViolations += System.nanoTime() - startLoading;
    }

    /**
     * Returns the table chosen by the most recent constructor call.
     */
    static String getLegacyTable() {
        return LEGACYTABLE;
    }
}
