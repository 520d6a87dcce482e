/*
 * Counts how often each risk id occurs and saves the twenty most frequent as one wide row per day,
 * system and client. count fills the id-to-count map. saveData sorts it by descending count and
 * binds id/count pairs into parameters 3 to 42. It pads unused pairs with -1 and 0 so every
 * placeholder is set before the statement runs.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// Counts occurrence for each unique risk in the violation table
class CountMostOccuringRisks {
    /**
     * Maps a risk id to the number of times count has seen it.
     */
    private final HashMap<Integer, Integer> riskOccurences = new HashMap<>();

    public void count(Risk risk) {
        // The first sighting stores 1; later sightings add 1 to the stored value.
        if (this.riskOccurences.containsKey(risk.id)) {
            int newValue = this.riskOccurences.get(risk.id) + 1;
            this.riskOccurences.replace(risk.id, newValue);
        } else {
            this.riskOccurences.put(risk.id, 1);
        }
    }

    public void saveData(String system, String client) {
        PreparedStatement ps = DB.prepareStatement(
                "REPLACE INTO sod_dashboard_topfiverisks\n" +
                "\t(date, `system`, client, risk0, count0, risk1, count1, risk2, count2, risk3, count3, risk4, count4,\n" +
                "\trisk5, count5, risk6, count6, risk7, count7, risk8, count8, risk9, count9,\n" +
                "\t\t\trisk10, count10, risk11, count11, risk12, count12, risk13, count13, risk14, count14,\n" +
                "\t\t\trisk15, count15, risk16, count16, risk17, count17, risk18, count18, risk19, count19)\n" +
                "\t\tVALUES (CURDATE(), ?, ?,\n" +
                "\t\t\t?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
                "\t\t);\n");
        // Risk ids and counts are set as alternating parameters,
        // remaining slots are filled with -1, 0

        try {
            // Parameters 1 and 2 hold system and client, which is why the pair parameters below
            // are offset by 2.
            ps.setString(1, system);
            ps.setString(2, client);
        } catch (Exception e) {
            Log.log("CountMostOccuringRisks creating prepared statement FAILED!");
            Log.logException(e);
        }

        // The result is a LinkedHashMap, so iterating it yields entries from highest to lowest
        // count.
        HashMap<Integer, Integer> sortedByValue = sortHashMapByValue(this.riskOccurences);

        int index = 0;
        for (Map.Entry<Integer, Integer> riskOccurence : sortedByValue.entrySet()) {
            // index rises by two per entry, so the guard admits only the first 20 entries; later
            // ones are still iterated but bind nothing. For example, a first entry of risk 7 seen
            // 12 times sets parameter 3 to 7 and parameter 4 to 12.
            if (index < 40) {
                try {
                    index++;
                    ps.setInt(index + 2, riskOccurence.getKey());
                    index++;
                    ps.setInt(index + 2, riskOccurence.getValue());

                    Log.log("Setting " + riskOccurence.getKey() + "," + riskOccurence.getValue() + " at " + (index - 1) + "," + index);

                } catch (Exception e) {
                    Log.log("CountMostOccuringRisks creating prepared statement FAILED!");
                    Log.logException(e);
                }
            }
        }

        // With fewer than 20 risks the remaining pairs are padded: for 3 risks index is 6, and 17
        // pairs of -1, 0 fill parameters 9 to 42.
        if (index < 40) {
            while (index < 40) {
                try {
                    index++;
                    ps.setInt(index + 2, -1);
                    index++;
                    ps.setInt(index + 2, 0);

                    Log.log("Setting -1, 0 at " + (index - 1) + "," + index);

                } catch (Exception e) {
                    Log.log("CountMostOccuringRisks creating prepared statement with empty values FAILED!");
                    Log.logException(e);
                }
            }
        }

        try {
            Log.log("Executing update for top 20 risks.");
            ps.execute();
        } catch (Exception e) {
            Log.log("CountMostOccuringRisks executing prepared statement FAILED!");
            Log.logException(e);
        }

        Log.log("Top 20 risks saved.");
    }

    /**
     * Returns a copy ordered by descending count; because Collections.sort is stable, tied entries
     * keep the order in which the HashMap iterated them.
     */
    private static HashMap<Integer, Integer> sortHashMapByValue(HashMap<Integer, Integer> hashmapToSort) {
        //Sort the risk occurrences by best value at top
        Comparator<Map.Entry<Integer, Integer>> valueComparator = new Comparator<>() {
            public int compare(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
                int v1 = e1.getValue();
                int v2 = e2.getValue();
                // Subtracting v1 from v2 puts larger counts first.
                return v2 - v1;
            }
        };

        // Sort method needs a List, so let's first convert Set to List in Java
        ArrayList<Map.Entry<Integer, Integer>> listOfEntries = new ArrayList<>();
        listOfEntries.addAll(hashmapToSort.entrySet());

        // sorting HashMap by values using comparator
        Collections.sort(listOfEntries, valueComparator);

        // copying entries from List to Map, keeping the sorted order
        HashMap<Integer, Integer> returnHashMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : listOfEntries) {
            returnHashMap.put(entry.getKey(), entry.getValue());
        }

        return returnHashMap;
    }
}
