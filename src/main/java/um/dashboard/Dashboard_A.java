/*
 * Counts the non-deleted roles of one system and client by kind using four separate queries. The
 * kinds are composite (type 'C'), single (type 'S'), derived (single with a parent_role) and
 * master (distinct parent roles among singles). The four counts are then written with today's date
 * as one row of um_dash_roles_by_type.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_A {

    static void go(String system, String client) {
        Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A).");

        // Each query groups by system and client but filters to a single pair, so it yields at
        // most one row. With no matching roles, GROUP BY yields no row at all and the value
        // depends on DB.getOneInt.
        int count_composite = DB.getOneInt("SELECT COUNT(*) count_composite "
                + "FROM um_role "
                + "WHERE um_delete=0 AND type='C' AND `system` = '" + system + "' AND `client` = '" + client + "' "
                + "GROUP BY `system`, `client`;");

        int count_single = DB.getOneInt("SELECT COUNT(*) count_single "
                + "FROM um_role "
                + "WHERE um_delete=0 AND type='S' AND `system` = '" + system + "' AND client = '" + client + "' "
                + "GROUP BY `system`, client;");

        // Derived roles are a subset of the single roles, so count_derived is never above
        // count_single.
        int count_derived = DB.getOneInt("SELECT COUNT(*) count_derived "
                + "FROM um_role "
                + "WHERE um_delete=0 AND type='S' AND parent_role IS NOT NULL "
                + "AND `system` = '" + system + "' AND `client` = '" + client + "' "
                + "GROUP BY `system`, `client`;");

        // COUNT(DISTINCT) ignores NULL parent_role, so singles without a parent add nothing. For
        // example, five roles derived from two parents give count_derived 5 and count_master 2.
        int count_master = DB.getOneInt("SELECT COUNT(DISTINCT parent_role) count_master "
                + "FROM um_role "
                + "WHERE um_delete=0 AND type='S' "
                + "AND `system` = '" + system + "' AND `client` = '" + client + "' "
                + "GROUP BY `system`, `client`;");

        Log.log("update with found values.");
        // The VALUES list puts master before derived, following the column list rather than the
        // order the counts were queried.
        DB.update("REPLACE INTO um_dash_roles_by_type "
                + "\t(`system`, `client`, `date`, count_composite, count_single, count_master, count_derived) VALUES "
                + "\t('" + system + "', '" + client + "', CURDATE(), " + count_composite + "," + count_single
                + "," + count_master + "," + count_derived + ");");

        Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A) DONE.\n");

    }

}
