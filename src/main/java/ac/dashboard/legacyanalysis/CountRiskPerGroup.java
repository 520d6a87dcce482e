/*
 * Counts risks per group, separately for each of four risk types, and writes the counts for the
 * current date, system and client to sod_dashboard_groupcount. It also recomputes, per rule type,
 * how many active rules each group holds, into sod_dashboard_rulecount. count is called per risk
 * before saveData, which clears today's rows for each type and rewrites them in one batch.
 * saveRiskGrouping reads only from the database and does not use the counted maps.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

// Counts amount of risks per risk group
// Collects and saves data about risk groups

class CountRiskPerGroup {
    /**
     * Each map goes from group id to the number of risks of its type seen in that group; the four
     * maps match the four type strings handled in count.
     */
    private final HashMap<Integer, Integer> riskPerGroupSodFunc = new HashMap<>();
    private final HashMap<Integer, Integer> riskPerGroupSodRole = new HashMap<>();
    private final HashMap<Integer, Integer> riskPerGroupCritTcode = new HashMap<>();
    private final HashMap<Integer, Integer> riskPerGroupCritRole = new HashMap<>();

    public void count(Risk risk) {
        // Risks whose type matches none of the four cases are not counted anywhere.
        switch (risk.type) {
            case "sod_func":
                // The first risk of a group stores 1; later ones add 1 to the stored value.
                if (this.riskPerGroupSodFunc.containsKey(risk.group_id)) {
                    int newValue = this.riskPerGroupSodFunc.get(risk.group_id) + 1;
                    this.riskPerGroupSodFunc.replace(risk.group_id, newValue);
                } else {
                    this.riskPerGroupSodFunc.put(risk.group_id, 1);
                }
                break;
            case "sod_role2":
                if (this.riskPerGroupSodRole.containsKey(risk.group_id)) {
                    int newValue = this.riskPerGroupSodRole.get(risk.group_id) + 1;
                    this.riskPerGroupSodRole.replace(risk.group_id, newValue);
                } else {
                    this.riskPerGroupSodRole.put(risk.group_id, 1);
                }
                break;
            case "crit_tcode":
                if (this.riskPerGroupCritTcode.containsKey(risk.group_id)) {
                    int newValue = this.riskPerGroupCritTcode.get(risk.group_id) + 1;
                    this.riskPerGroupCritTcode.replace(risk.group_id, newValue);
                } else {
                    this.riskPerGroupCritTcode.put(risk.group_id, 1);
                }
                break;
            case "crit_role":
                if (this.riskPerGroupCritRole.containsKey(risk.group_id)) {
                    int newValue = this.riskPerGroupCritRole.get(risk.group_id) + 1;
                    this.riskPerGroupCritRole.replace(risk.group_id, newValue);
                } else {
                    this.riskPerGroupCritRole.put(risk.group_id, 1);
                }
                break;
        }
    }

    public void saveData(String system, String client) {
        // The type string passed here becomes rule_type in the stored rows, so it must match the
        // case label used in count.
        save(this.riskPerGroupSodFunc, "sod_func", system, client);
        save(this.riskPerGroupSodRole, "sod_role2", system, client);
        save(this.riskPerGroupCritTcode, "crit_tcode", system, client);
        save(this.riskPerGroupCritRole, "crit_role", system, client);

        Log.log("Saving RiskOccurrenceStats done.");
    }

    private static void save(HashMap<Integer, Integer> data, String type, String system, String client) {

        try {
            // Today's rows for this type are deleted first so that groups missing from this run do
            // not keep stale counts from an earlier save on the same day. If the delete fails, the
            // error is logged and the insert still goes ahead.
            PreparedStatement deletePS = DB.prepareStatement("DELETE FROM sod_dashboard_groupcount WHERE date=CURDATE() AND rule_type = ? AND  `system` = ? AND client = ? ;");
            deletePS.setString(1, type);
            deletePS.setString(2, system);
            deletePS.setString(3, client);
            deletePS.executeUpdate();
        } catch (Exception e) {
            Log.log("RiskOccurrenceStats deleting old rows failed for " + type);
            Log.logException(e);
        }
        PreparedStatement PS = DB.prepareStatement("""
                REPLACE INTO sod_dashboard_groupcount
                \t\t(date, `system`, client, rule_type, group_id, count)
                VALUES\t(CURDATE(), ?, ?, ?, ?, ?);
                """);

        // Each group becomes one batched row; a row that fails to bind is logged and skipped while
        // the others are still sent.
        if (data.size() > 0) {
            for (Map.Entry<Integer, Integer> riskPerGroup : data.entrySet()) {
                int group_id = riskPerGroup.getKey();
                int count = riskPerGroup.getValue();
                try {
                    PS.setString(1, system);
                    PS.setString(2, client);
                    PS.setString(3, type);
                    PS.setInt(4, group_id);
                    PS.setInt(5, count);
                    PS.addBatch();
                } catch (Exception e) {
                    Log.log("Setting RiskOccurrenceStats failed for " + type);
                    Log.logException(e);
                }
            }
        } else {
            try {
                // No data for this type: store a placeholder row with group 0 and count -1
                PS.setString(1, system);
                PS.setString(2, client);
                PS.setString(3, type);
                PS.setInt(4, 0);
                PS.setInt(5, -1);
                PS.addBatch();
            } catch (Exception e) {
                Log.log("Setting RiskOccurrenceStats failed for " + type);
                Log.logException(e);
            }

        }
        try {
            // All rows for this type reach the database in a single batch execution.
            PS.executeBatch();
        } catch (Exception e) {
            Log.log("RiskOccurrenceStats executing batch failed for " + type);
            Log.logException(e);
        }
    }

    /**
     * For each rule type, writes one row per matching group holding its number of active rules in
     * sod_rule for this system and client. Groups with no such rules still get a row with count 0,
     * because the count comes from a correlated subquery.
     */
    public void saveRiskGrouping(String system, String client) {
        for (String ruleType : Risk.getTypes()) {

            Log.log("Updating risk groups per type - " + ruleType);
            // Pull count from table sod_rule
            // Pull group_id from table sod_group, based of rule type
            try {
                // Parameters 1-3 fill the selected system, client and rule_type columns, 4-6
                // restrict the counted rules, and 7-9 select the groups. The OR id = 0 adds group
                // 0 whatever its rule type, system or client.
                PreparedStatement ps = DB.prepareStatement("""
                        REPLACE INTO sod_dashboard_rulecount \t(`date`, `system`, `client`, `rule_type`, `group_id`, `count`) SELECT * FROM ( \tSELECT CURDATE() AS `date`, \t\t? AS `system`, \t\t? AS `client`, \t\t? AS `rule_type`, \t\tid AS `group_id`, \t\t(SELECT COUNT(id) AS total FROM sod_rule WHERE \t\t\t`group_id` = sod_group.id AND `rule_type` = ? AND \t\t\t`status` = 'Active' AND `system` = ? AND `client` = ? \t\t) AS `count` \tFROM sod_group \tWHERE (rule_type = ? AND `system` = ? AND client = ? AND id >= 0) OR id = 0 ) AS valuesSet;""");
                ps.setString(1, system);
                ps.setString(2, client);
                ps.setString(3, ruleType);
                ps.setString(4, ruleType);
                ps.setString(5, system);
                ps.setString(6, client);
                ps.setString(7, ruleType);
                ps.setString(8, system);
                ps.setString(9, client);
                // A failure for one rule type is logged and the loop moves on to the next type.
                ps.executeUpdate();
            } catch (Exception e) {
                Log.log("Updating risk groups failed for " + ruleType);
                Log.logException(e);
            }

            // Update table sod_dashboard_rulecount for the current risk type
        }
    }
}
