/*
 * Detects a role-based segregation-of-duties violation. Role ids are grouped by the list column,
 * and a user violates the risk when every group matches at least one assigned role, either
 * directly or as a child of an assigned composite role. loadAuth reads the groups, and
 * checkViolations collects the matching roles per group into a shared static list that it passes
 * to Violation.createSoDRoles2.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class RiskSoDRoles extends Risk {

	@Override
	public Violation checkViolations(AnalysisUser user) {
		return checkForViolations(this, user.roles);
	}

	private static final ArrayList<ArrayList<ViolatingRole>> violatingRoles = new ArrayList<ArrayList<ViolatingRole>>();
	private static Violation checkForViolations(RiskSoDRoles risk, AnalysisRole[] roles) {
		violatingRoles.clear();
		// Index of the group being checked; after each group, the result must hold one row per
		// group processed so far.
		int list = 0;
		for(final ArrayList<Integer> roleIds:risk.roleIds) {
			boolean needEntry = true;
			for(final int roleId:roleIds) {
				for(final AnalysisRole assignedRole:roles) {
					if(roleId == assignedRole.id) {
						if(needEntry) {
							violatingRoles.add(new ArrayList<ViolatingRole>());
							needEntry = false;
						}
						violatingRoles.get(list).add(ViolatingRole.direct(assignedRole));
					}else {
						// Composite children are searched only when the assigned role's own id
						// does not match.
						if(assignedRole.isComposite) {
							for(final AnalysisRole roleIndirect:assignedRole.compositeChildren) {
								if(roleId == roleIndirect.id) {
									if(needEntry) {
										violatingRoles.add(new ArrayList<ViolatingRole>());
										needEntry = false;
									}
									violatingRoles.get(list).add(ViolatingRole.indirect(roleIndirect, assignedRole));
								}
							}
						}
					}
				}
			}
			list ++;
			// A group with no match added no row, so the size falls behind list and the check
			// returns null. Example: for groups {A,B} and {C}, a user with A and a composite
			// containing C gives [[A direct],[C via that composite]].
			if(violatingRoles.size() < list) {
				return null;
			}
		}
		if(violatingRoles.size() >= risk.roleIds.size()) {
			return Violation.createSoDRoles2(risk, violatingRoles);
		}else {
			return null;
		}
	}

	private ArrayList<ArrayList<Integer>> roleIds = new ArrayList<>();

	protected RiskSoDRoles() {

	}

	@Override
	public boolean loadAuth() {
		final ResultSet rs = DB.getData("SELECT role_id, `list` FROM sod_role WHERE rule_id = " + this.id + " ORDER BY list;");
		final HashMap<Integer,ArrayList<Integer>> data = new HashMap<>();
		try {
			while(rs.next()) {
				final int index = rs.getInt("list");
				if(!data.containsKey(index)) {
					data.put(index, new ArrayList<Integer>());
				}
				data.get(index).add(rs.getInt("role_id"));
			}
			rs.close();
		} catch(Exception e) {
			Log.log("Failed while retrieving roles for critical roles risk #" + this.id);
			Log.logException(e);
		}
		for(final int index:data.keySet()) {
			roleIds.add(data.get(index));
		}
		// False when no rows were read, which includes a failed query, since that is only logged.
		return roleIds.size() > 0;
	}
}
