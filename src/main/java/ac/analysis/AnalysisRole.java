/*
 * Loads roles and their authorization data from the database and caches each role by id in a
 * process-wide map. A role is built through create, getRolesFromHash, loadIds or
 * loadCompositeRoles, and its constructor runs the queries at once. A single role loads its
 * authorization rows, groups them into entries, then rewrites or drops entries using org-level
 * values. A composite role loads its children, and each child loads its own authorizations.
 * Several static lists and prepared statements are shared scratch state, cleared at the start of
 * each load, with results copied into arrays before returning.
 */
package ac.analysis;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A role as used in analysis: a single role carries authorization entries and a composite carries
 * its child roles, and exactly one of those two arrays is non-null.
 */
public class AnalysisRole extends Role {

    private static final String S_REMOVING_DUPLICATE_ASSIGNMENTS = "Removing duplicate %s assignments ...";
    private static final String S_REMOVING_ASSIGNMENT = "Removing duplicate assignment %s";
    private static final String S_COMPOSITE_ADDING_ROLE = "Composite role %s added role %s.";

    /**
     * Shared zero-length array passed to toArray so the result has the AnalysisRole element type.
     */
    public static final AnalysisRole[] EMPTY_ROLEARRAY = new AnalysisRole[0];

    public final AuthorizationEntry[] authorizationEntries;

    /**
     * Set for a single role only by the feature-gated second phase of addOrgLvlAuthorizations, and
     * copied up to a composite from any child in loadCompositeRoles.
     */
    public boolean hasOrgLvlAuthEntries = false;

    public final AnalysisRole[] compositeChildren;

    /**
     * Stays -1 until set elsewhere; AnalysisUser.toString prints it only when it is zero or more.
     */
    public int assignments = -1;

    /**
     * Runs database queries during construction: a single role loads its authorization entries and
     * a composite loads its children, so building a composite also builds every child.
     */
    public AnalysisRole(int id, String name, String description, int sapStarCategory, boolean isComposite, String system, String client) {
        super(id, name, description, isComposite, system, client);
        setSapStarStep(sapStarCategory);
        authorizationEntries = (isComposite) ? null : loadAuthorizations(this);
        compositeChildren = (isComposite) ? loadCompositeRoles(this, true) : null;
    }

    /**
     * Process-wide cache keyed by role id only; nothing here ever clears it, so each role is
     * loaded once per run.
     */
    private static final HashMap<Integer, AnalysisRole> loadedRoles = new HashMap<>();
    
    /**
     * Returns the cached instance when the id is already known and ignores the other arguments, so
     * a later call with a different system or client still gets the first role built for that id.
     */
    public static AnalysisRole create(int id, String name, String description, int sapStarCategory, boolean isComposite, String system, String client) {
        if (!loadedRoles.containsKey(id)) {
            AnalysisRole ar = new AnalysisRole(id, name, description,sapStarCategory, isComposite, system, client);
            loadedRoles.put(id, ar);
        }
        return loadedRoles.get(id);
    }

    /**
     * Resolves a role hash into roles, loading uncached ids one query at a time, then drops any
     * role that is also a child of a composite in the same list. Example: ids 3 and 7, where
     * composite 3 contains 7, yield only role 3. An id with no database row leaves a null in the
     * result, which callers must handle.
     */
    public static final AnalysisRole[] getRolesFromHash(String role_hash)  {
        ArrayList<AnalysisRole> roles = new ArrayList<>();
        int[] role_ids = Utils.getIdsFromString(role_hash);
        for (int i = 0; i < role_ids.length; i++) {
            if (!loadedRoles.containsKey(role_ids[i])) {
                loadSingleId(role_ids[i]);
            }
            roles.add(loadedRoles.get(role_ids[i]));
        }
        ArrayList<AnalysisRole> duplicates = new ArrayList<>();
        for (AnalysisRole ar : roles) {
            // Children come from create, so a child that is also assigned directly is the same
            // cached object as the list element.
            if (ar != null && ar.isComposite) {
                for (AnalysisRole cc : ar.compositeChildren) {
                    if (roles.contains(cc)) {
                        duplicates.add(cc);
                    }
                }
            }
        }
        if (duplicates.size() > 0) {
            Log.debug(String.format(S_REMOVING_DUPLICATE_ASSIGNMENTS, duplicates.size()));
            for (AnalysisRole r : duplicates) {
                Log.debug(String.format(S_REMOVING_ASSIGNMENT, r.toString()));
            }
            // removeAll drops every occurrence, so a child listed under two composites is still
            // removed cleanly.
            roles.removeAll(duplicates);
        }
        return roles.toArray(EMPTY_ROLEARRAY);
    }

    /**
     * Loads one role by id and caches it through create; unlike loadIds it takes system and client
     * from the row. A missing row adds nothing, and errors are only logged.
     */
    private static void loadSingleId(int id) {
        final String idString = "'" + id + "'";
        final PreparedStatement PS_load_role = DB.prepareStatement("SELECT\n" +
                "\tid, `role`, IFNULL(`type`, '') AS `type`, `description`, `star_category_step`, `system`, `client`\n" +
                "FROM um_role WHERE id IN (%s);\n".formatted(idString));

        try {
            final ResultSet rs = PS_load_role.executeQuery();
            while (rs.next()) {
                final int role_id = rs.getInt(1);
                AnalysisRole.create(
                    role_id, rs.getString("role"), rs.getString("description"), rs.getInt("star_category_step"), Role.isComposite(rs.getString("type")), rs.getString("system"), rs.getString("client"));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("AnalysisRole failed at getRoles().");
            Log.logException(e);
        }
    }

    /**
     * Rows come ordered by auth, object and field so that loadAuthorizations can group consecutive
     * rows, and the query excludes rows whose trimmed low value is empty. The statement is
     * prepared once at class initialisation and its parameters are rebound on each call.
     */
    private static final PreparedStatement LoadAuthorizations = DB.prepareStatement(
            "SELECT sod_auth_object.id AS object_id, sod_auth_field.id AS field_id, low, high, auth, um_role_auth.field AS `field` FROM um_role_auth \n" +
            "LEFT JOIN sod_auth_object ON sod_auth_object.object = um_role_auth.object AND sod_auth_object.system = ? AND sod_auth_object.client = ? \n" +
            "LEFT JOIN sod_auth_field ON sod_auth_field.field = um_role_auth.field AND sod_auth_field.system = ? AND sod_auth_field.client = ? \n" +
            "WHERE role_id = ? AND um_delete=0 " +
            "AND IFNULL(CHAR_LENGTH(TRIM(low)), 0) > 0 ORDER BY auth, object_id, field_id;");

    /**
     * Scratch lists shared by loadAuthorizations and addOrgLvlAuthorizations; each is cleared at
     * the start of use and its contents copied to an array before returning.
     */
    private static final ArrayList<AuthorizationEntry> tmpEntries = new ArrayList<>();

    private static final ArrayList<Authorization> auths = new ArrayList<>();
    private static final ArrayList<OrgLevelAuthorization> orgLevelAuths = new ArrayList<>();

    /**
     * Groups consecutive rows into one AuthorizationEntry per run of equal auth and object id.
     * Example: rows (A,10), (A,10), (A,11), (B,11) give three entries holding 2, 1 and 1
     * authorizations. The grouped entries stay in tmpEntries for addOrgLvlAuthorizations, whose
     * array becomes the result.
     */
    private static AuthorizationEntry[] loadAuthorizations(AnalysisRole role) {
        long start = System.nanoTime();
        tmpEntries.clear();
        auths.clear();
        try { 
            LoadAuthorizations.setString(1, role.system);
            LoadAuthorizations.setString(2, role.client);
            LoadAuthorizations.setString(3, role.system);
            LoadAuthorizations.setString(4, role.client);
            LoadAuthorizations.setInt(5, role.id);
            ResultSet rs = LoadAuthorizations.executeQuery();
            String currentAuth = "";
            int current_object_id = -1;
            while (rs.next()) {
                String auth = rs.getString(5);
                // When the auth object has no match, the LEFT JOIN gives NULL, which getInt reads
                // as 0.
                int object_id = rs.getInt(1);
                // a new entry starts whenever the authorization or the auth object changes
                if (!auth.contentEquals(currentAuth) || object_id != current_object_id) {
                    if (auths.size() > 0) {
                        AuthorizationEntry ae = new AuthorizationEntry(role, current_object_id, auths.toArray(Authorization.EMPTYARRAY));
                        tmpEntries.add(ae);
                        auths.clear();
                    }
                    currentAuth = auth;
                    current_object_id = object_id;
                }
                int field_id = rs.getInt(2);
                String low = rs.getString(3).trim();
                // A low value stored as a quoted single space becomes the empty string.
                low = (low.contentEquals("' '")) ? "" : low;
                Authorization a = Authorization.create(object_id, field_id, low, rs.getString(4).trim());
                auths.add(a);
            }
            // The last run has no following row to close it, so it is flushed here.
            if (auths.size() > 0) {
                AuthorizationEntry ae = new AuthorizationEntry(role, current_object_id, auths.toArray(Authorization.EMPTYARRAY));
                tmpEntries.add(ae);
                auths.clear();
            }
            rs.close();
        } catch (Exception e) {
            Log.log("Failed while retrieving authorizations for role #" + role.id + " " + role.name);
            Log.logException(e);
        }
        // Only the grouping query is timed; the org-level step that follows is not included.
        timeSpentLoading += (System.nanoTime() - start);
        return addOrgLvlAuthorizations(role);
    }

    private static final PreparedStatement PS_ORG_LEVEL = DB.prepareStatement("SELECT "
                                                    + "varbl, low, high FROM um_role_org_lvl AS ro \n"
                                                    + "JOIN org_lvl AS o ON ro.org_lvl_id = o.id \n"
                                                    + "WHERE\tro.role_id = ? AND ro.um_delete=0 AND ro.system = ? AND ro.client = ? ;");
    /**
     * Entries marked for removal; the list is emptied after each removal pass.
     */
    private static final ArrayList<AuthorizationEntry> needsRemoval = new ArrayList<>();

    /**
     * Rewrites the entries in tmpEntries using the role's org-level rows and returns them as an
     * array. The first phase always runs, and the second runs only when the orglvl_analysis
     * feature is on.
     */
    private static AuthorizationEntry[] addOrgLvlAuthorizations(AnalysisRole role) {
        orgLevelAuths.clear();
        try {
            PS_ORG_LEVEL.setInt(1, role.id);
            PS_ORG_LEVEL.setString(2, role.system);
            PS_ORG_LEVEL.setString(3, role.client);
            ResultSet rs = PS_ORG_LEVEL.executeQuery();
            while (rs.next()){
                String low = rs.getString("low").trim();
                orgLevelAuths.add(new OrgLevelAuthorization(rs.getString("varbl"), low, rs.getString("high").trim()));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("AnalysisRole failed while adding addOrgLvlAuthorizations.");
            Log.logException(e);
        }

        ArrayList<Authorization> newValues = new ArrayList<>();
        ArrayList<OrgLevelAuthorization> tmpSwitched = new ArrayList<>();
        // For each org-level row, an authorization whose low value equals the row's varbl does one
        // of two things. With an empty org-level low on a field that is not an included field, it
        // marks its entry for removal. Otherwise it yields a copy on the same object and field
        // that carries the row's low and high.
        for (OrgLevelAuthorization orgLevelAuth : orgLevelAuths) {
            for (AuthorizationEntry ae : tmpEntries) {
                for (int j = 0; j < ae.authorizations.length; j++) {
                    if (ae.authorizations[j].low.contentEquals(orgLevelAuth.varbl)) {
                        if (Utils.isEmpty(orgLevelAuth.low)) {
                            if (!OrgLevel.isIncludedField(ae.authorizations[j].field_id))  {
                                needsRemoval.add(ae);
                            }
                        } else {
                            orgLevelAuth.setFieldId(ae.authorizations[j].field_id);
                            Authorization newAuthorization = Authorization.create(
                                ae.authorizations[j].object_id,
                                ae.authorizations[j].field_id,
                                orgLevelAuth.low, orgLevelAuth.high);
                            newValues.add(newAuthorization);                            
                            tmpSwitched.add(orgLevelAuth);
                        }
                    }
                }
                // A changed entry is rebuilt as the new values followed by all original
                // authorizations and swapped in at the same index. Example: an entry with low
                // values V1 and 01 and an org-level row V1 with low 1000 becomes 1000, V1, 01. The
                // last argument is true when an org-level value was switched in.
                if (newValues.size() > 0 && !needsRemoval.contains(ae)) {
                    for (Authorization a : ae.authorizations) {
                        newValues.add(a);
                    }
                    AuthorizationEntry newAe = new AuthorizationEntry(role, ae.authObject_id, newValues.toArray(Authorization.EMPTYARRAY), tmpSwitched.size() > 0);
                    tmpEntries.set(tmpEntries.indexOf(ae), newAe);
                    newValues.clear();
                    tmpSwitched.clear();
                }
            }
            // Removal runs after every org-level row, so later rows no longer see dropped entries.
            if (needsRemoval.size() > 0) {
                Log.debug("Removing " + needsRemoval.size() + " authorization entries because no values was provided by org level field in " + role.name + " in AnalysisRole.addOrgLvlAuthorizations() 1");
                tmpEntries.removeAll(needsRemoval);
                needsRemoval.clear();
            }
        }
        // The feature is off by default; when it is on, each remaining entry is checked field by
        // field.
        if (Config.isFeature("orglvl_analysis", false)) {
            ArrayList<Authorization> monitoredAuthorizations = new ArrayList<>();
            for (AuthorizationEntry ae : tmpEntries) {
                for (Authorization a : ae.authorizations) {
                    // An entry is dropped when an org-level field that is not an included field is
                    // empty, or contains '$' in an entry not filled by a varbl. Otherwise a
                    // monitored field with a concrete value, meaning no '$' and not '*', is
                    // collected for analysis.
                    if (OrgLevel.isOrgLevelField(a.field_id) && !OrgLevel.isIncludedField(a.field_id) && ((a.low.contains("$") && !ae.filled_by_varbl) || Utils.isEmpty(a.low))) {
                        Log.debug("AnalysisRole.addOrgLvlAuthorizations removing " + ae.toString() + " because of " + a.toString());
                        needsRemoval.add(ae);

                    } else if (OrgLevel.isMonitoredField(a.field_id) && !a.low.contains("$") && !a.low.contentEquals("*")) {
                        monitoredAuthorizations.add(a);
                    }
                }
                // The values of a removed entry are cleared too, so they never carry over to the
                // next entry.
                if (monitoredAuthorizations.size() > 0 && !needsRemoval.contains(ae)) {
                    // Only kept entries with collected values get the analysis array, and they
                    // flag the role as having org-level entries.
                    role.hasOrgLvlAuthEntries = true;
                    ae.currentConflictingOrgLevelEntries = new ArrayList<>();
                    ae.org_lvl_analysis = monitoredAuthorizations.toArray(Authorization.EMPTYARRAY);
                }
                monitoredAuthorizations.clear();
            }
            if (needsRemoval.size() > 0) {
                Log.debug("Removing " + needsRemoval.size() + " authorization entries because no values was provided by org level field in " + role.name + " in AnalysisRole.addOrgLvlAuthorizations() 2");
                tmpEntries.removeAll(needsRemoval);
                needsRemoval.clear();
            }
        }
        return tmpEntries.toArray(AuthorizationEntry.EMPTYARRAY);
    }

    /**
     * Batch-loads roles in one query and caches them, taking system and client from the arguments
     * rather than the rows. An empty array runs no query, and ids already cached are queried but
     * not rebuilt.
     */
    public static void loadIds(int[] role_ids, String system, String client) {
        if (role_ids.length > 0) {
            final String idString = Utils.toQuotedString(role_ids);
            final PreparedStatement PS_load_roles = DB.prepareStatement("SELECT id, `role`, `type`, `description`, `star_category_step` FROM um_role WHERE id IN (" + idString + ");");

            try {
                final ResultSet rs = PS_load_roles.executeQuery();
                while (rs.next()) {
                    final int role_id = rs.getInt(1);
                    AnalysisRole.create(
                        role_id, rs.getString("role"), rs.getString("description"), rs.getInt("star_category_step"), Role.isComposite(rs.getString("type")), system, client);
                }
                rs.close();
            } catch (Exception e) {
                Log.log("AnalysisRole failed at getRoles().");
                Log.logException(e);
            }
        }
    }

    /**
     * Prepared lazily on the first call and reused afterwards.
     */
    private static PreparedStatement PS_LOAD_CHILDREN = null;
    private static final ArrayList<AnalysisRole> children = new ArrayList<>();

    /**
     * Loads the non-deleted children of a composite and always builds them as single roles. With
     * keepRoles the children are shared cached instances from create; otherwise they are new
     * uncached objects. A child with org-level entries marks the composite too.
     */
    protected static AnalysisRole[] loadCompositeRoles(AnalysisRole composite_role, boolean keepRoles) {
        if (PS_LOAD_CHILDREN == null) {
            PS_LOAD_CHILDREN = DB.prepareStatement("SELECT r.id, r.role, r.description, r.star_category_step, r.system, r.client FROM um_role AS r JOIN um_role_comp AS rc ON rc.single = r.id AND rc.um_delete=0 AND r.um_delete = 0 WHERE rc.composite = ?;");
        }
        
        // children is shared, so it is cleared before each load, and the result is copied into a
        // fresh array.
        children.clear();
        try {
            PS_LOAD_CHILDREN.setInt(1, composite_role.id);
            ResultSet rs = PS_LOAD_CHILDREN.executeQuery();
            while (rs.next()) {
                if (keepRoles) {
                    children.add(AnalysisRole.create(rs.getInt("id"), rs.getString("role"), rs.getString("description"), rs.getInt("star_category_step"), false, rs.getString("system"), rs.getString("client")));
                } else {
                    children.add(new AnalysisRole(rs.getInt("id"), rs.getString("role"), rs.getString("description"), rs.getInt("star_category_step"), false, rs.getString("system"), rs.getString("client")));
                }
            }
            rs.close();
        } catch (Exception e) {
            Log.log("ac.analysis.AnalysisRole.loadCompositeRoles() FAILED to load children of composite role: " + composite_role.toString());
            Log.logException(e);
        }
        AnalysisRole[] singles = new AnalysisRole[children.size()];
        int i = 0;
        for (AnalysisRole single : children) {
            if (single != null) {
                singles[i++] = single;
                if (single.hasOrgLvlAuthEntries) {
                    composite_role.hasOrgLvlAuthEntries = true;
                }
                Log.debug(String.format(S_COMPOSITE_ADDING_ROLE, composite_role.name, single.name));
            } else {
                Log.log("Composite role " + composite_role.name + " tried to add NULL role ");
            }
        }
        return singles;
    }

    @Override
    public String toString() {
        // Composite children are described recursively. Example: composite 5 with child 7 prints
        // as 5 R1 C S1 / 100 (7 R2 S S1 / 100, ).
        String roles = "";
        if (isComposite) {
            roles = " (";
            for (AnalysisRole r : compositeChildren) {
                roles += r.toString() + ", ";
            }
            roles += ")";
        }
        return id + " " + name + " " + ((isComposite) ? "C" : "S" ) + " " + system + " / " + client + roles;
    }
}
