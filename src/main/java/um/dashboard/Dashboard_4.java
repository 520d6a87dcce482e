package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

class Dashboard_4
{
    static void go(String system, String client)
    {
        Log.log("Replacing sap_all and sap_new");
        // Get a count of profiles sap_all and sap_new per user
        // Join this with the user table to ensure only when using `system` and `client` and user is still valid
        String userSystemClient = " u.system = ? AND u.client = ? ";
        // Each use of userSystemClient and profileSystemClient adds two parameters, system then
        // client, giving 7 pairs in all.
        String profileSystemClient = " p.system = ? AND p.client = ? ";
        try
        {
        // REPLACE keeps one row per key for today, so a second run the same day overwrites the
        // counts.
        PreparedStatement replace = DB.prepareStatement(
        "REPLACE INTO um_dash_sapall SELECT " +
        "`system`, client, CURDATE() date, type, " +
        "\tSUM(IF(profile='NEW', count, 0)) count_new, " +
        "\tSUM(IF(profile='ALL', count, 0)) count_all, " +
        "\tSUM(IF(profile='TOTAL', count, 0)) count_total " +
        "FROM ( " +
        "\tSELECT p.system, p.client, type, 'ALL' profile, count(distinct p.user) count " +
        "\tFROM `um_user_profile` AS p " +
        "\t\tJOIN `um_user` AS u ON " + userSystemClient + " AND p.user=u.user AND um_delete = 0 " +
        "\tWHERE profile = 'SAP_ALL' AND " + profileSystemClient +
        "\tGROUP BY `system`, client, type " +
        "\tUNION " +
        "\tSELECT p.system, p.client, type, 'NEW' profile, count(distinct p.user) count " +
        "\tFROM `um_user_profile` AS p " +
        "\t\tJOIN `um_user` AS u ON " + userSystemClient + " AND p.user=u.user AND um_delete = 0 " +
        "\tWHERE profile = 'SAP_NEW' AND " + profileSystemClient +
        "\tGROUP BY `system`, client, type " +
        "\tUNION " +
        "\tSELECT p.system, p.client, type, 'TOTAL' profile, count(distinct p.user) count " +
        "\tFROM `um_user_profile` AS p " +
        "\t\tJOIN `um_user` AS u ON " + userSystemClient + " AND p.user=u.user AND um_delete = 0 " +
        "\tWHERE profile = 'SAP_ALL' OR profile = 'SAP_NEW' AND " + profileSystemClient +
        "\tGROUP BY `system`, client, type ) AS x " +
        "WHERE `system` = ? AND `client` = ? " +
        "GROUP BY `system`, client, type;");
        // Every condition takes the system followed by the client
        for(int i = 0; i < 7; i++)
        {
            // Parameter pairs are filled in order 1-2, 3-4 and so on, up to 13-14.
            replace.setString(2 * i + 1, system);
            replace.setString(2 * i + 2, client);
        }
        replace.executeUpdate();
        replace.close();
        } catch (Exception e) {
            Log.log("FAILED Dashboard_4 replacing sap_all and sap_new");
            Log.logException(e);
        }
        Log.log("Replacing sap_all and sap_new DONE.\n");
    }
}
