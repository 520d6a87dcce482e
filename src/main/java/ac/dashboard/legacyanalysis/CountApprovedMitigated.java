/*
 * Sorts risks into four buckets by whether they were approved and whether they carry a mitigation,
 * then logs the tallies and stores them as one row per day, system and client. count is called
 * once per risk and saveData afterwards; the counters are never reset, so the totals build up over
 * the life of an instance.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

// Counts how many successfully approved risks are also mitigated with a control
class CountApprovedMitigated {
    /**
     * ALL grows on every call to count, so it equals the sum of the four buckets plus
     * CONTROL_CHECK.
     */
    private int ALL = 0, approved_mitigated = 0, approved_non_mitigated = 0, non_approved_mitigated = 0, non_approved_non_mitigated = 0, CONTROL_CHECK = 0;

    public void count(Risk risk, boolean approved) {
        ALL++;

        // A mitigation counts only when its text is longer than one character, so an empty or
        // one-character value is treated as unmitigated.
        boolean mitigated = risk.getMitigation().length() > 1;

        if (approved && mitigated) {
            approved_mitigated++;
        } else if (approved && !mitigated) {
            approved_non_mitigated++;
        } else if (!approved && mitigated) {
            non_approved_mitigated++;
        } else if (!approved && !mitigated) {
            non_approved_non_mitigated++;
        } else {
            CONTROL_CHECK++;    //should never trigger
        }
    }

    public void saveData(String system, String client) {
        Log.log("ac.dashboard.legacyanalysis.ListenerApprovedMitigated results:\n" +
                "Approved_mitigated:\t\t\t" + approved_mitigated + ",\n" +
                "Approved_non_mitigated:\t\t" + approved_non_mitigated + ",\n" +
                "Non_approved_mitigated:\t\t" + non_approved_mitigated + ",\n" +
                "Non_approved_non_mitigated:\t" + non_approved_non_mitigated + ",\n" +
                "Non categorized:\t\t\t\t" + CONTROL_CHECK + ",\n" +
                "Total:\t\t\t\t\t\t" + ALL);

        // REPLACE lets a repeated save overwrite a row with the same key instead of failing; the
        // date comes from the database clock rather than the JVM.
        String sql = """
                REPLACE INTO sod_dashboard_approved_mitigated (
                \tdate, `system`, client,
                \tapproved_mitigated, approved_non_mitigated,
                \tnon_approved_mitigated, non_approved_non_mitigated
                )
                VALUES (
                \tdate(NOW()), ?, ?,
                \t?, ?,
                \t?, ?
                );
                """;

        try {
            PreparedStatement ps = DB.prepareStatement(sql);
            ps.setString(1, system);
            ps.setString(2, client);
            // Total and uncategorised counts are only logged; just the four bucket counts are
            // stored.
            ps.setInt(3, approved_mitigated);
            ps.setInt(4, approved_non_mitigated);
            ps.setInt(5, non_approved_mitigated);
            ps.setInt(6, non_approved_non_mitigated);
            ps.executeUpdate();
        } catch (Exception e) {
            Log.log("CountApprovedMitigated saving data FAILED!");
            Log.logException(e);
        }
    }
}
