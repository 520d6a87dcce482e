/*
 * Counts the non-deleted users of one system and client whose type is not 'A', grouped by type and
 * a validity flag. The counts are stored with today's date in um_dash_nondialog_user_count.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_9 {

    static void go(String system, String client) {
        Log.log("Building non dialog user count (SUBDASH 9).");

        DB.update("REPLACE INTO um_dash_nondialog_user_count "
                + "\tSELECT `system`, client, curdate() date, type, "
                + "\t\t(now() BETWEEN IF(valid_from=0,NOW(),valid_from) AND IF(valid_to=0,NOW(),valid_to)) AND locked='U' valid, "
                + "\t\tCOUNT(*) count "
                + "\tFROM um_user "
                + "\tWHERE type != 'A' AND um_user.um_delete = 0 AND `system` = '" + system + "' AND client = '" + client + "' "
                + "\tGROUP BY `system`, client, type, valid;");
        Log.log("Building non dialog user count (SUBDASH 9) DONE.\n");
    }

}
