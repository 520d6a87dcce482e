/*
 * Counts, per license category of one system and client, the non-deleted roles of type 'S' linked
 * to it. The counts are stored with today's date in um_dash_roles_per_license_category. A failure
 * is only logged, so the caller carries on.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

class Dashboard_7 {

    static void go(String system, String client) {
        Log.log("Starting SUBDASH 7.");

        Log.log("Mapping roles per license //Composite roles are excluded on purpose (DWP) as they cannot be mapped");
        // The inner JOIN drops categories with no matching role, so they get no row rather than a
        // count of 0. Parameters 1 and 2 filter the roles and parameters 3 and 4 the categories,
        // and both pairs receive the same system and client.
        PreparedStatement ps = DB.prepareStatement("REPLACE INTO um_dash_roles_per_license_category"
                + " \t(date, `system`, client, category_id, category, count_roles)"
                + " SELECT CURDATE() AS date, l.system, l.client, l.id category_id, category, count(role) AS"
                + " count_roles"
                + " FROM license_category AS l"
                + " \tJOIN um_role AS lr ON lr.license_category_id = l.id AND lr.system = ? AND lr"
                + ".client = ? AND lr.um_delete = 0 AND lr.type = 'S'"
                + " WHERE l.system = ? AND l.client = ?"
                + " GROUP BY l.system, l.client, l.id;");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setString(3, system);
            ps.setString(4, client);
            ps.execute();
        } catch (Exception e) {
            Log.log("Dashboard 7 failed.");
            Log.logException(e);
        }

        Log.log("Mapping roles per license (SUBDASH 7) DONE.\n");
    }

}
