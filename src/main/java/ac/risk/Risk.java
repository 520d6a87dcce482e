/*
 * Base type for the risk rules stored in sod_rule, plus static loaders that read those rows, pick
 * a concrete subclass by rule_type and cache the results by id in LoadedRisks.
 * getActiveReportRisks is the report entry point: it loads the S_OBJECTS and S_FIELDS data and
 * selects risk ids either by explicit signatures or by filters from the task parameters. It turns
 * those ids into objects through getListFromIds and keeps only the risks whose loadAuth reports a
 * definition. Subclasses supply loadAuth and checkViolations. A separate lazily filled map answers
 * whether a user is approved for a risk, and disApproveForRisk deletes such approvals.
 */
package ac.risk;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class Risk {

    private static final Risk[] EMPTYARRAY = new Risk[0];

    /**
     * Values of the rule_type column; getListFromIds maps each one to its subclass, and
     * getRisksFromSettings uses the same strings as parameter names and SQL literals.
     */
    public static final String TYPE_SoD_Functionalities = "sod_func";
    public static final String TYPE_Critical_Tcodes     = "crit_tcode";
    public static final String TYPE_Critical_Roles      = "crit_role";
    public static final String TYPE_SoD_Roles           = "sod_role2";

    /**
     * Values of the warning_id column, held in warning; only WARNING_WORKFLOW changes loading, by
     * causing multi_approver to be read.
     */
    public static final int WARNING_NONE            = 0;
    public static final int WARNING_DISPLAY         = 1;
    public static final int WARNING_DOCUMENTATION   = 2;
    public static final int WARNING_PREVENT         = 3;
    public static final int WARNING_WORKFLOW        = 4;

    public int              id;
    public int              group_id;
    public String           name;
    public String           signature;
    public String           system;
    public String           client;
    public String           mitigation;
    public String           description;
    public String           level; // risk level SAP
    public int              warning;
    public int              text_response_id;
    public int              approver_id;
    /**
     * Filled by getListFromIds only for risks whose warning is WARNING_WORKFLOW, from
     * sod_risk_approver; otherwise it stays null.
     */
    public int[]            multi_approver = null;
    public int              approver_minimum = 0;
    public String           type;
    public boolean          active;
    public boolean          isAutoWorkflow = false;
    public int              workflow_frequency;
    public int              count;
    public String           origin;

    public abstract Violation checkViolations(AnalysisUser user);
    public abstract boolean   loadAuth();


    public Group getGroup() {
        return Group.getById(group_id);
    }

    public String getMitigation() {
        return mitigation != null ? mitigation : "";
    }

    /**
     * Resolves each id in multi_approver through Approver.getById, dropping and logging ids that
     * give null, so the result can be shorter than multi_approver.
     */
    public Approver[] getMultiApprovers() {
        final var approvers = new ArrayList<Approver>();
        for (final var approver_id : multi_approver) {
            final var approver = Approver.getById(approver_id);
            if (approver != null) {
                approvers.add(approver);
            } else {
                Log.log("Risk.getMultiApprovers retrived NULL on id " + approver_id);
            }
        }
        return approvers.toArray(new Approver[0]);
    }

    @Override
    public String toString() {
        return id + ", " + name;
    }


    /**
     * Maps a username to the risk ids that user is approved for; null until the first
     * isUserApprovedForRisk call fills it.
     */
    private static HashMap<String, ArrayList<Integer>> RISK_APPROVED_USERS = null;

    public static boolean isUserApprovedForRisk(final int risk_id, final SapUser user) {
        // The table is read on the first call only, filtered by that call's user's system and
        // client. If the query fails, the map stays empty but non-null, so it is not read again
        // and every lookup answers false.
        if (RISK_APPROVED_USERS == null) {
            RISK_APPROVED_USERS = new HashMap<>();
            try {
                final var ps = DB.prepareStatement("SELECT risk_id, username FROM sod_approved_user WHERE `system` = ? AND `client` = ?;");
                ps.setString(1, user.system);
                ps.setString(2, user.client);
                final var rs = ps.executeQuery();
                while (rs.next()) {
                    final var db_username = rs.getString(2);
                    final var db_risk_id = rs.getInt(1);
                    if (!RISK_APPROVED_USERS.containsKey(db_username))
                        RISK_APPROVED_USERS.put(db_username, new ArrayList<>());
                    RISK_APPROVED_USERS.get(db_username).add(db_risk_id);
                }
                rs.close();
                ps.close();
            } catch (final Exception e) {
                Log.log("RiskUtils failed at getting approved users.");
                Log.logException(e);
            }
        }

        // A linear scan of the user's ids; a username absent from the map gives false.
        if (RISK_APPROVED_USERS.containsKey(user.username))
            for (final var db_risk_id : RISK_APPROVED_USERS.get(user.username))
                if (db_risk_id == risk_id)
                    return true;
        return false;
    }

    /**
     * Deletes the approval row that matches all four columns; failures are logged, not thrown, so
     * the caller cannot tell whether a row was removed.
     */
    public static void disApproveForRisk(final int risk_id, final SapUser user) {
        try {
            final var ps = DB.prepareStatement("DELETE FROM `sod_approved_user` WHERE risk_id = ? AND username = ? AND `system` = ? AND `client` = ?;");
            ps.setInt(1, risk_id);
            ps.setString(2, user.username);
            ps.setString(3, user.system);
            ps.setString(4, user.client);
            ps.executeUpdate();
            ps.close();
        } catch (final Exception e) {
            Log.log("Risk.disApproveForRisk failed for risk " + risk_id + ".");
            Log.logException(e);
        }
    }

    /**
     * Builds the bind marks for an IN clause: 3 gives "?,?,?", and 0 gives no marks at all.
     */
    private static String placeholders(final int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Zero-pads to five digits, so 42 becomes 00042; ids of six or more digits print in full.
     */
    public static String formatId(final int risk_id) {
        return String.format("%05d", risk_id);
    }

    public static String[] getTypes() {
        final var riskTypes = new String[4];
                    riskTypes[0] = Risk.TYPE_Critical_Roles;
                    riskTypes[1] = Risk.TYPE_Critical_Tcodes;
                    riskTypes[2] = Risk.TYPE_SoD_Functionalities;
                    riskTypes[3] = Risk.TYPE_SoD_Roles;
        return riskTypes;
    }

    public static String riskTypeLookUp(final String risk_type) {
        switch (risk_type) {
            case TYPE_Critical_Roles     -> { return "Critical Roles"; }
            case TYPE_SoD_Roles          -> { return "SoD role"; }
            case TYPE_Critical_Tcodes    -> { return "Critical T-code"; }
            case TYPE_SoD_Functionalities-> { return "SoD functionalities"; }
            default                      -> { return "Unknown"; }
        }
    }


    private static final HashMap<Integer, Risk> LoadedRisks = new HashMap<>();

    /**
     * A null is stored before loading, so a failed or unknown id stays cached as null and is not
     * queried again. A successful load is stored both by getListFromIds and here.
     */
    public static Risk getById(final int risk_id) {
        if (!LoadedRisks.containsKey(risk_id)) {
            LoadedRisks.put(risk_id, null);
            final var risks = getListFromIds(new int[] { risk_id });
            if (risks != null)
                if (risks.length > 0) {
                    if (risks[0] != null)
                        LoadedRisks.put(risk_id, risks[0]);
                } else
                    Log.log("ac.risk.Risk getById(" + risk_id + ") is returning empty array!");
            else
                Log.log("ac.risk.Risk getById(" + risk_id + ") is returning NULL!");
        }
        return LoadedRisks.get(risk_id);
    }

    public static Risk[] getListFromSignatures(final String[] signatures, final String system, final String client) {
        final var ids = new ArrayList<Integer>();
        try {
            // At least one placeholder is emitted so the IN list is never empty in SQL; when there
            // are no signatures, that single slot is bound below.
            final var ps = DB.prepareStatement("SELECT id FROM sod_rule WHERE `system` = ? AND `client` = ? "
                + "AND `group_id` >= 0 AND `signature` IN ("
                + placeholders(Math.max(signatures.length, 1))
                + ");");
            ps.setString(1, system);
            ps.setString(2, client);
            if (signatures.length == 0)
                ps.setString(3, "");
            for (int i = 0; i < signatures.length; i++)
                ps.setString(i + 3, signatures[i]);
            final var rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getInt(1));
            rs.close();
            ps.close();
        } catch (final Exception e) {
            Log.log("ac.risk.Risk getListFromSignatures failed!");
            Log.logException(e);
        }
        // Ids read before an exception are still passed on. Only rows with group_id >= 0 are
        // taken, and status is not checked on this path.
        return getListFromIds(ids.stream().mapToInt(q -> q).toArray());
    }

    public static Risk[] getListFromIds(final int[] ids) {
        if (ids.length > 0) {
            // Joins the ints with commas, so {3, 7} gives "3,7"; the ids are inlined as numbers,
            // and the length guard above keeps reduce from being empty.
            final var myIds = Arrays.stream(ids).mapToObj(String::valueOf).reduce((a, b) -> a.concat(",").concat(b)).get();
            try (final var rs = DB.getData("SELECT sod_rule.* FROM sod_rule WHERE id IN (" + myIds + ") ORDER BY id;")) {
                final var risks = new ArrayList<Risk>();
                while (rs.next()) {
                    Risk risk;
                    final var type   = rs.getString("rule_type");
                    final var risk_id= rs.getInt("id");
                    // Rows whose rule_type matches none of the four constants are logged and left
                    // out of the result.
                    switch (type) {
                        case Risk.TYPE_SoD_Functionalities -> { risk = new RiskSoDFunctionalities(); }
                        case Risk.TYPE_SoD_Roles           -> { risk = new RiskSoDRoles(); }
                        case Risk.TYPE_Critical_Tcodes     -> { risk = new RiskCriticalTcodes(); }
                        case Risk.TYPE_Critical_Roles      -> { risk = new RiskCriticalRoles(); }
                        default                            -> {
                                    risk = null;
                                    Log.log("ac.risk.Risk getById(" + risk_id + ") failed! Risk type (" + type + ") was not recoqnized.");
                                }
                    }
                    if (risk == null) {
                        Log.log("ac.risk.Risk getListByIds failed on id " + risk_id + " is returning NULL!");
                    } else {
                        risk.id = risk_id;
                        risk.name               = rs.getString("name");
                        risk.signature          = rs.getString("signature");
                        risk.system             = rs.getString("system");
                        risk.client             = rs.getString("client");
                        risk.group_id           = rs.getInt("group_id");
                        risk.type               = type;
                        risk.mitigation         = rs.getString("mitigation");
                        risk.description        = rs.getString("description");
                        risk.level              = rs.getString("risk_level");
                        risk.warning            = rs.getInt("warning_id");
                        risk.text_response_id   = rs.getInt("text_response_id");
                        risk.approver_id        = rs.getInt("approver_id");
                        risk.origin             = rs.getString("origin");
                        // The comparison ignores case, so 'active' or 'ACTIVE' also counts as
                        // active.
                        risk.active             = rs.getString("status").equalsIgnoreCase("Active");
                        risk.isAutoWorkflow     = rs.getBoolean("workflow_autostart");
                        risk.workflow_frequency = rs.getInt("workflow_frequency");
                        risk.approver_minimum   = rs.getInt("approver_minimum");
                        // The shared statement PS_MULTIAPPROVER_IDS is rebound to this risk's id
                        // before each run, and its rows become multi_approver in result order.
                        if (risk.warning == WARNING_WORKFLOW) {
                            final var approvers = new ArrayList<Integer>();
                            PS_MULTIAPPROVER_IDS.setInt(1, risk_id);
                            try (final var app_rs = PS_MULTIAPPROVER_IDS.executeQuery()) {
                                while (app_rs.next())
                                    approvers.add(app_rs.getInt(1));
                            }
                            risk.multi_approver = approvers.stream().mapToInt(q -> q).toArray();
                        }
                        // Every loaded row replaces any cached entry for its id, including a null
                        // left by getById.
                        LoadedRisks.put(risk_id, risk);
                        risks.add(risk);
                    }
                }
                // Results follow ORDER BY id, not the order of the ids argument; any exception
                // discards the rows built so far and falls through to the empty array.
                return risks.toArray(EMPTYARRAY);
            } catch (final Exception e) {
                Log.log("ac.risk.Risk getListByIds failed!");
                Log.logException(e);
            }
        }
        return new Risk[0];
    }
    private static final PreparedStatement PS_MULTIAPPROVER_IDS = DB.prepareStatement("SELECT approver_id FROM sod_risk_approver WHERE risk_id = ?;");


    /**
     * S_OBJECTS and S_FIELDS are loaded before the loadAuth calls, which may look up ids through
     * AuthObject, as RiskCriticalTcodes does. A risk whose loadAuth returns false has no
     * definition and is dropped with a log line.
     */
    public static final Risk[] getActiveReportRisks(final TaskParameters params) {
        Log.log("Loading S_Objects and fields.");
        AuthObject.loadS_OBJECTS( params.system, params.client);
        AuthObject.loadS_FIELDS(params.system, params.client);

        var loadedRisks = getRisksFromSettings(params);

        Log.log("Loading risk definitions for " + loadedRisks.length + " risks.");
        final var activeRisks = new ArrayList<Risk>();
        for (final var risk : loadedRisks) {
            final boolean hasDefinition = risk.loadAuth();
            if (hasDefinition)
                activeRisks.add(risk);
            else
                Log.log("No definition for risk " + risk.id + " " + risk.name + " " + risk.type + " though it is suppossed to be 'Active'.");
        }
        Log.log("Loaded " + activeRisks.size() + " active risks.");

        return activeRisks.toArray(new Risk[0]);
    }

    /**
     * With a non-empty 'rule' parameter, the signature list alone decides the result and every
     * other filter is ignored. Otherwise a query for active rules with group_id >= 0 is built, and
     * each non-empty parameter list adds an AND clause.
     */
    private static final Risk[] getRisksFromSettings(final TaskParameters params) {
        final var retrieved_ids = new ArrayList<Integer>();
        final var risk_signatures = params.getStringArray("rule");
        if (risk_signatures.length > 0) {
            Log.log("Loading risk signatures " + String.join(", ", risk_signatures) + ".");
            return getListFromSignatures(risk_signatures, params.system, params.client);
        } else {
            Log.log("Loading risk.");
            var sql = """
                    SELECT DISTINCT(id) AS `id` FROM sod_rule
                    WHERE `system` = ? AND `client` = ? AND `status` = 'Active' AND `group_id` >=0
                    """;
            // Values are bound by position in the order their clauses are appended, after system
            // and client. For example, risk_groups {2, 5} and approvers {9} give system, client,
            // 2, 5, 9, 9.
            final var sqlParams = new ArrayList<String>();
            sqlParams.add(params.system);
            sqlParams.add(params.client);

            final var ruleTypes = new ArrayList<String>();
            // Rule types are appended as quoted literals taken from fixed strings, not bound. If
            // no type flag is set, no rule_type clause is added and all types qualify.
            if (params.getBoolean("crit_role"))     { ruleTypes.add("'crit_role'"); }
            if (params.getBoolean("sod_role2"))     { ruleTypes.add("'sod_role2'"); }
            if (params.getBoolean("crit_tcode"))    { ruleTypes.add("'crit_tcode'"); }
            if (params.getBoolean("sod_func"))      { ruleTypes.add("'sod_func'"); }
            if (ruleTypes.size() > 0)
                sql += " AND `rule_type` IN (" + String.join(",", ruleTypes.toArray(Utils.EMPTYSTRINGARRAY)) + ")\n";

            final var group_ids = params.getStringArray("risk_groups");
            if (group_ids.length > 0) {
                sql += " AND `group_id` IN (" + placeholders(group_ids.length) + ")\n";
                sqlParams.addAll(Arrays.asList(group_ids));
            }

            final var risklevels = params.getStringArray("risklevels");
            if (risklevels.length > 0) {
                sql += " AND `risk_level` IN (" + placeholders(risklevels.length) + ")\n";
                sqlParams.addAll(Arrays.asList(risklevels));
            }

            final var text_response_ids = params.getStringArray("messages");
            if (text_response_ids.length > 0) {
                sql += " AND `text_response_id` IN (" + placeholders(text_response_ids.length) + ")\n";
                sqlParams.addAll(Arrays.asList(text_response_ids));
            }

            final var warning_ids = params.getStringArray("systemreaction");
            if (warning_ids.length > 0) {
                sql += " AND `warning_id` IN (" + placeholders(warning_ids.length) + ")\n";
                sqlParams.addAll(Arrays.asList(warning_ids));
            }

            final var approvers = params.getStringArray("approvers");
            if (approvers.length > 0) {
                sql += " AND (`approver_id` IN (" + placeholders(approvers.length) + ") OR ";
                sql += " `id` IN (SELECT risk_id FROM sod_risk_approver WHERE approver_id IN (" + placeholders(approvers.length) + "))";
                sql += ")\n";
                // The approver list is added twice because it fills two IN lists: one for the
                // approver_id column and one for the sod_risk_approver subquery.
                sqlParams.addAll(Arrays.asList(approvers));
                sqlParams.addAll(Arrays.asList(approvers));
            }

            sql += "ORDER BY `id`;";

            Log.log("Retrieving risk via statement: " + sql);
            try {
                final var ps = DB.prepareStatement(sql);
                for (int i = 0; i < sqlParams.size(); i++)
                    ps.setString(i + 1, sqlParams.get(i));
                final var rs = ps.executeQuery();
                while (rs.next())
                    retrieved_ids.add(rs.getInt(1));
                rs.close();
                ps.close();
            } catch (final Exception e) {
                Log.log("ac.report.tools.Report failed to get users from DB.");
                Log.logException(e);
            }
        }

        // A query that finds nothing or fails leaves no ids, and getListFromIds then returns an
        // empty array.
        final var ids = new int[retrieved_ids.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = retrieved_ids.get(i);
        return getListFromIds(ids);
    }

    /**
     * Converts the nanosecond total kept by AuthorizationBag to milliseconds, dropping any
     * remainder.
     */
    public static long getTimeSpentMakingBags(){
        return TimeUnit.NANOSECONDS.toMillis(AuthorizationBag.timeSpentMakingBags);
    }
}
