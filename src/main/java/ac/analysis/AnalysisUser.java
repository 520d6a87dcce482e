/*
 * Builds analysis users from the user table and a role-hash string, resolving the hash into cached
 * AnalysisRole objects. getById reads the user row and passes it to the constructor. The
 * constructor merges in the roles of any reference user, resolves roles through
 * AnalysisRole.getRolesFromHash and rebuilds the hash from the roles actually found. Two other
 * constructors make dummy users with one role or none. Loading time is accumulated statically
 * across calls.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class AnalysisUser extends SapUser {

    public static final AnalysisUser[] EMPTYARRAY = new AnalysisUser[0];

    /**
     * Accumulated in nanoseconds and reported in milliseconds.
     */
    private static long timeSpentLoading = 0;

    public static long getTimeSpentLoading() {
        return TimeUnit.NANOSECONDS.toMillis(timeSpentLoading);
    }

    /**
     * Dummy users have id 0 and no reference user.
     */
    public final boolean isDummyUser;
    public final boolean hasOrgLevels;

    public final AnalysisRole[] roles;
    public final String hash;
    public final String referenceUser;

    /**
     * Dummy user for a single role; its hash is that role's id and it takes the role's org-level
     * flag.
     */
    public AnalysisUser(String username, String system, String client, AnalysisRole role) {
        super(username, system, client);
        this.isDummyUser = true;
        this.referenceUser = "";
        this.id = 0;
        this.roles = new AnalysisRole[] {role};
        this.hash = "" + role.id;
        this.hasOrgLevels = role.hasOrgLvlAuthEntries;
    }

    public AnalysisUser(String username, String system, String client) {
        super(username, system, client);
        this.isDummyUser = true;
        this.referenceUser = "";
        this.id = 0;
        this.roles = AnalysisRole.EMPTY_ROLEARRAY;
        this.hash = "";
        this.hasOrgLevels = false;
    }

    /**
     * Combines the user's own roles with those of the reference user. When both hashes are present
     * they are merged; when only the reference hash is present it is used as is; with neither, the
     * user gets no roles. The stored hash is rebuilt from the non-null resolved roles, so it can
     * differ from the input. Example: input 3,7, where composite 3 contains 7, becomes 3.
     * hasOrgLevels is true when any role has org-level entries.
     */
    protected AnalysisUser(final int id, final String username, final String system, final String client, String role_hash, final String reference_user) {
        super(id, username, system, client);
        this.isDummyUser = false;
        if (!Utils.isEmpty(reference_user)) {
            // roles of the reference user are merged into the user's own roles
            final String ru_hash = ReferenceUser.getReferenceUser(reference_user, this.system, this.client);
            if (!Utils.isEmpty(role_hash) && !Utils.isEmpty(ru_hash)) {
                role_hash = hash_merge(role_hash, ru_hash);
            } else if (Utils.isEmpty(role_hash) && !Utils.isEmpty(ru_hash)) {
                role_hash = ru_hash;
            }
            this.referenceUser = reference_user;
        } else {
            this.referenceUser = "";
        }
        this.roles = Utils.isEmpty(role_hash) ? AnalysisRole.EMPTY_ROLEARRAY : AnalysisRole.getRolesFromHash(role_hash);
        
        final ArrayList<String> hashData = new ArrayList<>();

        boolean hasOL = false;
        for (final AnalysisRole r : roles) {
            if (r == null) {
                Log.log("Analysis user " + this.toString() + " found a NULL value role in " + roles.length + " roles.");
            } else if (r.hasOrgLvlAuthEntries) {
                hasOL = true;
                hashData.add("" + r.id);
            } else  {
                hashData.add("" + r.id);
            }
        }
        this.hash = (hashData.size() > 0) ? String.join(",", hashData.toArray(Utils.EMPTYSTRINGARRAY)) : "";
        this.hasOrgLevels = hasOL;
    }

    @Override
    public String toString() {
        if (isDummyUser) {
            // Dummy users show the first role's assignment count only once it has been set to zero
            // or more.
            return username + " (" + system + " / " + client + ") " + hash + "\t" + ((roles.length > 0 && roles[0].assignments >= 0) ? roles[0].assignments : "");
        } else {
            if (referenceUser.length() > 0) {
                return username + " (" + id + " " + system + " / " + client + ") " + referenceUser + ", " + hash;
            }
            return username + " (" + id + " " + system + " / " + client + ") " + hash;
        }
    }

    private static PreparedStatement PS_LOAD_AnalysisUser = null;

    /**
     * Returns null when no row matches or the query fails, and only successful loads add to the
     * loading time. The statement is prepared on first use and reused afterwards.
     */
    public static final AnalysisUser getById(int user_id, String role_hash, String system, String client) {
        if (PS_LOAD_AnalysisUser == null) {
            PS_LOAD_AnalysisUser = DB.prepareStatement("SELECT \tum_user.user, um_user.ref_user, um_user.first_name, um_user.last_name,\n" +
                                                        "\tum_user.mail, um_user.user_group, um_user.license_type, um_user.locked, um_user.type\n" +
                                                        "FROM um_user\n" +
                                                        "WHERE um_user.id = ?;");
        }
        final long startTime = System.nanoTime();
        try {
            PS_LOAD_AnalysisUser.setInt(1, user_id);
            try (ResultSet rs = PS_LOAD_AnalysisUser.executeQuery()) {
                if (rs.next()) {
                    final AnalysisUser au = new AnalysisUser(user_id,
                        rs.getString(1), // username
                        system, client,
                        role_hash,
                        rs.getString(2) // reference user
                    );

                    au.setFirstName(rs.getString(3));
                    au.setLastName(rs.getString(4));
                    au.setMail(rs.getString(5));
                    au.setUserGroup(rs.getString(6));
                    au.setLicenseType(rs.getString(7));
                    au.setLocked(rs.getString(8));
                    au.setUserType(SapUser.getUserTypeText(rs.getString(9)));

                    timeSpentLoading += (System.nanoTime() - startTime);
                    return au;
                } 
            }
        } catch (Exception e) {
            Log.log("AnalysisUser getById FAILED for id " + user_id);
            Log.logException(e);
        }
        return null;
    }

    /**
     * Parses both hashes into ids, merges them and keeps each id once, so a role found in both
     * lists appears once in the result.
     */
    private static String hash_merge(final String role_hash, final String ref_hash) {
        final Collection<Integer> role_ids = Utils.intArrayToIntegerList(Utils.getIdsFromString(role_hash));
        final Collection<Integer> ref_ids = Utils.intArrayToIntegerList(Utils.getIdsFromString(ref_hash));
        final Collection<Integer> new_ids = Utils.unique(Utils.mergeCollections(role_ids, ref_ids));
        return Utils.integerListToString(new_ids);
    }
}
