package ac.dashboard.legacyanalysis;

import ac.report.RiskOutputHelper;
import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

// Counts how many times each reaction is chosen for warnings
class CountReactionWarnings {
    /**
     * Indexed by reaction code, so count needs risk.warning to lie within 0 to length-1, or it
     * throws ArrayIndexOutOfBoundsException.
     */
    private final int[] warningReactionsCount;

    public CountReactionWarnings() {
        int[] warningReactions = RiskOutputHelper.getWarningReactions();
        this.warningReactionsCount = new int[warningReactions.length];

        // Set the count reaction type for each reaction type to 0
        for (int reaction : warningReactions) {
            // New int arrays already hold zeros. This loop would throw if any reaction code were
            // greater than or equal to the number of reactions.
            this.warningReactionsCount[reaction] = 0;
        }
    }

    public void count(Risk risk) {
        this.warningReactionsCount[risk.warning] += 1;    // Increase the reaction type count for this risk reaction
    }

    public void saveData(String system, String client) {
        Log.log("Saving user violation reaction types.");
        try {
            // Insert acquired values
            PreparedStatement ps = DB.prepareStatement("""
                    REPLACE INTO sod_dashboard_reactioncount
                    \t\t(`system`, client, warning_type_id, count)
                    VALUES\t(?, ?, ?, ?);
                    """);
            // One row per array index is written, including zero counts, so each reaction type
            // gets a row. All rows go in a single batch.
            for (int warningtypeid = 0; warningtypeid < this.warningReactionsCount.length; warningtypeid++) {
                int count = this.warningReactionsCount[warningtypeid];
                ps.setString(1, system);
                ps.setString(2, client);
                ps.setInt(3, warningtypeid);
                ps.setInt(4, count);
                ps.addBatch();
            }
            ps.executeBatch();  //Update prepared statement
        } catch (Exception e) {
            Log.log("Saving user violation reaction types FAILED!");
            Log.logException(e);
        }
        Log.log("User violation reaction types saved." + "\n");
    }
}
