/*
 * A risk that is violated when a user's roles grant any transaction code listed for it in
 * sod_crit_tcode. loadAuth turns each listed code into an Authorization on the TCD field of the
 * S_TCODE object. checkViolations tests every role entry on that object and field against these
 * with Authorization.isGranted, giving one ViolatingTcodeEntry per code that some role grants.
 * getActiveCritTcodes lists the codes of all active rules of this type for a system and client.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Critical Tcodes risk
 *
 */
public class RiskCriticalTcodes extends Risk {

    /**
     * Resolved on the first loadAuth call from that risk's system and client, then shared by all
     * instances; -1 means not yet looked up.
     */
    private static int S_TCODE_ID = -1;
    private static int        TCD_ID = -1;

    /**
     * check violations of the user's roles against this risk
    */
    @Override
    public Violation checkViolations(final AnalysisUser user) {
        return checkForViolations(this, user.roles);
    }

    /**
     * Scratch lists shared across calls. The temporary ones collect the matches for one critical
     * code and are emptied once they become a ViolatingTcodeEntry; they are cleared only when
     * non-empty, because a pass with no match adds nothing.
     */
    private static final ArrayList<ViolatingTcodeEntry> violationCauses = new ArrayList<>();
    private static final ArrayList<AuthorizationEntry>  tmpAuthEntries = new ArrayList<>();
    private static final ArrayList<Authorization>       tmpViolatingAuthorizations = new ArrayList<>();
    private static Violation checkForViolations(final RiskCriticalTcodes risk, final AnalysisRole[] roles) {
        violationCauses.clear();
        for (final var riskAuth : risk.tcodeAuths) {
            for (final var role : roles) {
                // For a composite role only its children's entries are searched; for any other
                // role, its own entries are searched.
                if (role.isComposite) {
                    for (final var child : role.compositeChildren)
                        for (final var ae : child.authorizationEntries)
                            if (ae.authObject_id == S_TCODE_ID)
                                for (final var roleAuth : ae.authorizations)
                                    if ( roleAuth.field_id == TCD_ID)
                                        if (Authorization.isGranted(roleAuth, riskAuth)) {
                                            // Entries and authorizations are added in pairs, so
                                            // the two arrays stay aligned by index; an entry that
                                            // grants the code through several authorizations
                                            // appears once per authorization.
                                            tmpAuthEntries.add(ae);
                                            tmpViolatingAuthorizations.add(roleAuth);
                                        }
                } else
                    for (final var ae : role.authorizationEntries)
                        if (ae.authObject_id == S_TCODE_ID)
                            for (final var roleAuth : ae.authorizations)
                                if ( roleAuth.field_id == TCD_ID)
                                    if (Authorization.isGranted(roleAuth, riskAuth)) {
                                        tmpAuthEntries.add(ae);
                                        tmpViolatingAuthorizations.add(roleAuth);
                                    }
            }
            if (tmpAuthEntries.size() > 0) {
                violationCauses.add(new ViolatingTcodeEntry(
                        riskAuth,
                        tmpAuthEntries.toArray(AuthorizationEntry.EMPTYARRAY),
                        tmpViolatingAuthorizations.toArray(Authorization.EMPTYARRAY)));

                tmpAuthEntries.clear();
                tmpViolatingAuthorizations.clear();
            }
        }
        // Null when no role grants any of the critical codes.
        return (violationCauses.size() > 0) ? Violation.createCriticalTcode(risk, violationCauses.toArray(ViolatingTcodeEntry.EMPTYARRAY)) : null;
    }

    private Authorization[] tcodeAuths;

    protected RiskCriticalTcodes() {}

    private static final PreparedStatement PS_TCODES = DB.prepareStatement("SELECT tcode FROM sod_crit_tcode AS ct JOIN um_tcode AS t ON ct.tcode_id = t.id AND t.um_delete = 0 WHERE rule_id = ?;");
    @Override
    public boolean loadAuth() {
        // The lookup is also repeated when a previous lookup gave zero or a negative id.
        if (S_TCODE_ID <= 0 ) {
            S_TCODE_ID = AuthObject.getIdFromName("S_TCODE", system, client);
                TCD_ID = AuthObject.getFieldIdByObjectNumber(S_TCODE_ID, 1);
        }
        final var authorizations = new ArrayList<Authorization>();
        try {
            // Only codes joined to um_tcode rows with um_delete = 0 are loaded; no rows or a
            // failed query leave tcodeAuths empty, and the method returns false.
            PS_TCODES.setInt(1, id);
            final var rs = PS_TCODES.executeQuery();

            while (rs.next()) {
                authorizations.add(Authorization.create(S_TCODE_ID, TCD_ID, rs.getString("tcode"), null));
            }
            rs.close();
        } catch (final Exception e) {
            Log.log("Failed while retrieving tcodes for critical tcodes risk #" + id);
            Log.logException(e);
        }
        this.tcodeAuths = authorizations.toArray(Authorization.EMPTYARRAY);

        return (this.tcodeAuths.length > 0);
    }

    /**
     * Returns the tcodes of all active critical tcode risks of a system and client.
     */
    public static String[] getActiveCritTcodes(final String system, final String client) {
        // Joins codes to their rules and keeps those of active crit_tcode rules. A code listed by
        // several such rules appears once per rule, and a failure is logged and returns the codes
        // read so far.
        final var tcodes = new ArrayList<String>();
        final var sql = "SELECT um_tcode.tcode AS tcode " +

            "FROM um_tcode " +
            "INNER JOIN sod_crit_tcode " +
            "ON sod_crit_tcode.tcode_id = um_tcode.id " +
            "INNER JOIN sod_rule " +
            "ON sod_rule.id = sod_crit_tcode.rule_id " +

            "WHERE um_tcode.system = ? AND um_tcode.client = ? " +
            "AND \tum_tcode.um_delete = 0 AND status = 'Active' AND rule_type = 'crit_tcode';";
        try (final var ps = DB.prepareStatement(sql)) {
            ps.setString(1, system);
            ps.setString(2, client);
            try (final var rs = ps.executeQuery()) {
                while (rs.next())
                    tcodes.add(rs.getString(1));
            }
        } catch (final Exception e) {
            Log.log("Failed while retrieving active critical tcodes.");
            Log.logException(e);
        }

        return tcodes.toArray(new String[0]);
    }
}
