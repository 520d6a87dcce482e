/*
 * A risk that is violated when a user holds any role listed for it in sod_crit_role, either
 * directly or as a child of an assigned composite role; loadAuth reads the role ids, and
 * checkViolations reports the matches.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;

import cn.DB;
import cn.Log;

import java.util.ArrayList;

public class RiskCriticalRoles extends Risk {

    /**
     * check violations of the user's roles against this risk
    */
    @Override
    public Violation checkViolations(final AnalysisUser user) {
        return checkForViolations(this, user.roles);
    }

    /**
     * Shared across all instances and calls; it is cleared at the start of each check and copied
     * into an array before the Violation is built.
     */
    private static final ArrayList<ViolatingRole> violatingRoles = new ArrayList<>();
    private static Violation checkForViolations(final RiskCriticalRoles risk, final AnalysisRole[] roles) {
        violatingRoles.clear();
        for (final var roleid : risk.roleIds)
            for (final var assignedRole : roles) {
                // A role can match both directly and as a composite child, and each match adds its
                // own entry; no match at all gives null.
                if (roleid == assignedRole.id)
                    violatingRoles.add(ViolatingRole.direct(assignedRole));
                if (assignedRole.isComposite) {
                    for (final var roleIndirect : assignedRole.compositeChildren)
                        if (roleid == roleIndirect.id)
                            violatingRoles.add(ViolatingRole.indirect(roleIndirect, assignedRole));
                }
            }
        return (violatingRoles.size() > 0) ? Violation.create(risk, violatingRoles.toArray(ViolatingRole.EMPTYARRAY)) : null;
    }

    private int[] roleIds     = null;

    protected RiskCriticalRoles() {}

    @Override
    public boolean loadAuth() {
        final var rs = DB.getData("SELECT role_id FROM sod_crit_role WHERE rule_id = " + id + ";");
        final var roleIds = new ArrayList<Integer>();
        try {
            while (rs.next()) {
                roleIds.add(rs.getInt("role_id"));
            }
            rs.close();
        } catch (final Exception e) {
            Log.log("Failed while retrieving roles for critical roles risk #" + id);
            Log.logException(e);
        }
        this.roleIds = new int[roleIds.size()];
        for (int i = 0; i < this.roleIds.length; i++)
            this.roleIds[i] = roleIds.get(i);

        // False when no roles are listed or the query fails, which makes getActiveReportRisks drop
        // the risk.
        return (this.roleIds.length > 0);
    }
}
