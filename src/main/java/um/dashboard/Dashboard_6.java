/*
 * Writes today's user counts for one system and client into um_dash_user_counts with a single
 * REPLACE INTO ... SELECT. Each count is a sum of CASE expressions over the non-deleted users of
 * that pair, so all four come from one pass over um_user.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_6 {

    static void go(String system, String client) {
        Log.log("Replacing total, open, locked, notValid (SUBDASH 6)");

        // sc already includes um_delete=0, so each CASE and the final WHERE apply the same system,
        // client and not-deleted filter.
        String sc = " `system` = '" + system + "' AND client = '" + client + "' AND um_delete=0 ";
        DB.update("REPLACE INTO um_dash_user_counts "
                + "\t(`system`, client, date, count_total, count_open, count_locked, count_outofvalidity)"
                + " SELECT "
                + "\t'" + system + "' AS `system`," + "\t'" + client + "' AS `client`, "
                + "\tCURDATE() AS `date`, "
                + "\tsum(CASE WHEN " + sc + " THEN 1 ELSE 0 END) AS `count_total`, "
                + "\tsum(CASE WHEN " + sc + " AND locked='U' "
                + "AND (valid_from <= CURDATE() OR valid_from = DATE('0000-00-00')) "
                + "AND (valid_to >= CURDATE() OR valid_to = DATE('0000-00-00')) "
                + "THEN 1 ELSE 0 END) AS `count_open`, "
                + "\tsum(CASE WHEN " + sc + " AND locked='L' THEN 1 ELSE 0 END) AS `count_locked`, "
                + "\tsum(CASE WHEN " + sc + " AND (valid_from > CURDATE() OR"
                + " (valid_to < CURDATE() AND valid_to != DATE('0000-00-00'))"
                + ") THEN 1 ELSE 0 END) AS `count_outofvalidity`"
                + " FROM um_user WHERE " + sc + ";");

        Log.log("Replacing total, open, locked, notValid (SUBDASH 6) DONE.\n");
    }

}
