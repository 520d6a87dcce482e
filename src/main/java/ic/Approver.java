/*
 * Represents a row of ic_approvers and finds who has overdue work, for reminder mail. The static
 * queries select distinct approvers with mail-enabled checks that await approval within a week or
 * execution by today. The instance methods then list that person's checks through
 * Check.fromResultSet. getById keeps a class-wide cache of approvers loaded by id, and idsToText
 * uses it to turn id arrays into comma-joined display names. Email addresses are read lazily from
 * um_user on first request, and every query catches and logs its own exceptions, returning
 * whatever it collected.
 */
package ic;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

class Approver {

    int id;
    /**
     * Numeric area id parsed from the area_id column, or -1 when that column is null.
     */
    int area_id;
    String user;
    String approver;
    String substitute;
    String system;
    String client;

    /**
     * Mail address taken from the ic_approvers row; when it is empty, getEmail fills it from
     * um_user and keeps the result for later calls.
     */
    private String email;

    /** initialize with all information */
    Approver (int id, String user, String approver, String email, String substitute, String system, String client, String area_id) {
        this.id = id;
        this.user = user;
        this.approver = approver;
        this.substitute = substitute;
        this.system = system;
        this.client = client;
        this.email = email;
        // The area id arrives as a string because callers read it with getString. Null maps to -1
        // and "12" becomes 12, while a non-numeric string throws NumberFormatException out of the
        // constructor.
        this.area_id = area_id == null ? -1 : Integer.parseInt(area_id);
    }

    /**
     * One statement is shared by all instances, and getEmail sets all three parameters before each
     * run, so the lookup is keyed by user together with system and client.
     */
    private static final PreparedStatement ps_GetEmail = DB.prepareStatement(
        "SELECT mail FROM um_user WHERE `user` = ? AND `system` = ? AND `client` = ? ;"
    );
    /** get the email associated with this user name found in um_user */
    String getEmail () {

        // The query runs only while the cached address is empty, so an address already present
        // from ic_approvers is returned without touching um_user. Whatever the lookup returns is
        // stored, and if Utils.isEmpty still judges it empty, the next call queries again.
        if (Utils.isEmpty(email)) {
            try {
                ps_GetEmail.setString(1, this.user);
                ps_GetEmail.setString(2, this.system);
                ps_GetEmail.setString(3, this.client);
            } catch (Exception e) {
                Log.log("ic.Approver getEmail FAILED!");
                Log.logException(e);
            }

            email = DB.preparedStatementGetOne(ps_GetEmail);
        }

        return email;
    }

    /** get the linked checkes that need approval within one week */
    ArrayList<Check> getOverdueApprovals () {

        // Lists the checks this approver is linked to through ic_check_approvers whose status is
        // neither approved (5) nor canceled (7) and whose due date is no later than one week from
        // today. Already past-due checks are therefore included, and a check due in seven days is
        // returned while one due in eight is not.
        ArrayList<Check> checks = new ArrayList<>();

        // The three subqueries add each check's executer, approver and mitigator ids as
        // comma-joined columns on every row, next to the ic_check columns that Check.fromResultSet
        // reads.
        PreparedStatement ps =  DB.prepareStatement(
            "SELECT  ic_check.*, " +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, " +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, " +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigator ON ic_approvers.id = ic_check_mitigator.approver_id WHERE ic_check_mitigator.check_id = ic_check.id) `mitigator_ids` " +
            "FROM ic_check " +
            "JOIN ic_check_approvers ON ic_check.id = ic_check_approvers.check_id " +
            "JOIN ic_approvers ON ic_check_approvers.approver_id = ic_approvers.id " +
            "WHERE ic_approvers.id = ? AND " +
            "\tic_check.status NOT IN (7,5) AND " +
            "\tDATE(ic_check.due_date) <= DATE_ADD(CURDATE(), INTERVAL 1 WEEK);"
        );

        try {
            ps.setInt(1, this.id);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // A row that Check.fromResultSet cannot read is added as null, because that method
                // returns null on error.
                checks.add( Check.fromResultSet(rs) );
            }

            rs.close();
        } catch (Exception e) {
            Log.log("ic.Approver getOverdueApprovals FAILED!");
            Log.logException(e);
        }
        // On any SQL error the list holds the checks gathered so far, possibly none.
        return checks;
    }

    /** get the linked checkes that need execution within today */
    ArrayList<Check> getOverdueChecks () {

        // Same shape as getOverdueApprovals, but it joins through ic_check_executers and uses
        // today as the limit. Only checks this person must execute, due today or earlier and
        // neither approved nor canceled, are listed.
        ArrayList<Check> checks = new ArrayList<>();

        PreparedStatement ps =  DB.prepareStatement(
            "SELECT  ic_check.* ," +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, " +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, " +
            "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigator ON ic_approvers.id = ic_check_mitigator.approver_id WHERE ic_check_mitigator.check_id = ic_check.id) `mitigator_ids` " +
            "FROM ic_check " +
            "JOIN ic_check_executers ON ic_check.id = ic_check_executers.check_id " +
            "JOIN ic_approvers ON ic_check_executers.approver_id = ic_approvers.id " +
            "WHERE ic_approvers.id = ? AND " +
            "\tic_check.status NOT IN (5,7) AND " +
            "\tDATE(ic_check.due_date) <= CURDATE(); ");

        try {
            ps.setInt(1, this.id);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                checks.add( Check.fromResultSet(rs) );
            }

            rs.close();
        } catch (Exception e) {
            Log.log("ic.Approver getOverdueChecks FAILED!");
            Log.logException(e);
        }
        return checks;
    }


    /** get the approvers that are linked to checks that need approval within one week */
    static ArrayList<Approver> getOverdueApprovers (String system, String client) {

        // Selects approvers of one system and client that have at least one check with send_mail
        // set, not approved or canceled, due within a week. DISTINCT covers the whole row and
        // every selected column comes from ic_approvers, so an approver with several such checks
        // appears once.
        ArrayList<Approver> approvers = new ArrayList<>();

        PreparedStatement ps =  DB.prepareStatement(
            "SELECT DISTINCT(ic_approvers.id), ic_approvers.* FROM ic_approvers " +
            "\tJOIN ic_check_approvers on ic_approvers.id = ic_check_approvers.approver_id " +
            "\tJOIN ic_check on ic_check.id = ic_check_approvers.check_id WHERE " +
            "\tic_approvers.system = ? AND  " +
            "\tic_approvers.client = ? AND  " +
            "\tic_check.send_mail = 1 AND " +
            "\tic_check.status NOT IN (5,7) AND " +
            "\tDATE(ic_check.due_date) <= DATE_ADD(CURDATE(), INTERVAL 1 WEEK);"
        );

        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // Rows are mapped column by column in the constructor's parameter order. The email
                // here is the ic_approvers value, which getEmail may later replace from um_user
                // when it is empty.
                approvers.add(
                    new Approver(
                        rs.getInt("id"),
                        rs.getString("user"),
                        rs.getString("approver"),
                        rs.getString("email"),
                        rs.getString("substitute"),
                        rs.getString("system"),
                        rs.getString("client"),
                        rs.getString("area_id")
                    )
                );
            }

            rs.close();
        } catch (Exception e) {
            Log.log("ic.Approver getOverdueApprovers FAILED!");
            Log.logException(e);
        }

        return approvers;
    }


    /** get the approvers that are linked to checks that need executing within the day */
    static  ArrayList<Approver> getOverdueExecuters (String system, String client) {

        // Unlike getOverdueApprovers, the status filter only admits new (0) and returned (3), the
        // date limit is today rather than a week ahead, and approvers are reached through
        // ic_check_executers.
        ArrayList<Approver> executers = new ArrayList<>();

        PreparedStatement ps =  DB.prepareStatement(
            "SELECT DISTINCT(ic_approvers.id), ic_approvers.* FROM ic_approvers " +
            "\tJOIN ic_check_executers on ic_approvers.id = ic_check_executers.approver_id " +
            "\tJOIN ic_check on ic_check.id = ic_check_executers.check_id WHERE " +
            "\tic_approvers.system = ? AND " +
            "\tic_approvers.client = ? AND " +
            "\tic_check.send_mail = 1 AND " +
            "\tic_check.status IN (0,3) AND " +
            "\tDATE(ic_check.due_date) <= CURDATE();"
        );

        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                executers.add(
                    new Approver(
                        rs.getInt("id"),
                        rs.getString("user"),
                        rs.getString("approver"),
                        rs.getString("email"),
                        rs.getString("substitute"),
                        rs.getString("system"),
                        rs.getString("client"),
                        rs.getString("area_id")
                    )
                );
            }

            rs.close();
        } catch (Exception e) {
            Log.log("ic.Notifications getOverdueExecuters FAILED!");
            Log.logException(e);
        }

        return executers;
    }


    /**
     * Class-wide cache of approvers loaded by getById, keyed by id. Entries are only ever added,
     * so once an id is cached, later edits to its ic_approvers row are not seen.
     */
    private  static final HashMap<Integer, Approver> activeApprovers = new HashMap<>();
    private  static final PreparedStatement ps_GetApproverById = DB.prepareStatement( "SELECT * FROM ic_approvers WHERE id = ? ;");
    static Approver getById (int id) {

        // An id with no row is never stored, so getById returns null for it and queries again on
        // the next call.
        if (! activeApprovers.containsKey(id)) {
            try {
                ps_GetApproverById.setInt(1, id);
                ResultSet rs = ps_GetApproverById.executeQuery();

                while (rs.next()) {
                    // The WHERE clause makes the row's id equal the requested id, so the id passed
                    // in is used directly.
                    activeApprovers.put(id, new Approver(id, rs.getString("user"), rs.getString("approver"), rs.getString("email"), rs.getString("substitute"), rs.getString("system"), rs.getString("client"), rs.getString("area_id")));
                }

                rs.close();
            } catch (Exception e) {
                Log.log("ic.Approver getById FAILED!");
                Log.logException(e);
            }
        }

        return activeApprovers.get(id);
    }

    /**
     * Each id is resolved through getById and shown by its toString, the approver column, and the
     * results are joined with a comma and a space. For example, ids {3, 8} give "A, B", where A
     * and B are those rows' approver values; an empty array yields an empty string.
     */
    static String idsToText (int[] ids) {
        ArrayList<String> approverTexts = new ArrayList<>();

        for (int id : ids) { approverTexts.add(Approver.getById(id).toString()); }

        return String.join(", ", approverTexts.toArray(Utils.EMPTYSTRINGARRAY));
    }

    @Override
    public String toString() {
        // The display name used by idsToText is the approver column.
        return this.approver;
    }
}
