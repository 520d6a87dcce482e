/*
 * Records one role matched for a role risk, together with the composite it came through, or null
 * when there is none.
 */
package ac.risk;

import ac.analysis.AnalysisRole;

public class ViolatingRole {
	public final static ViolatingRole[] EMPTYARRAY = new ViolatingRole[0];
	public final AnalysisRole role;
	public final AnalysisRole composite;
	private ViolatingRole(AnalysisRole role, AnalysisRole composite) {
		this.role = role;
		this.composite = composite;
	}
	static ViolatingRole direct(AnalysisRole role) {
		// A directly assigned composite role is its own composite, so its c_id in the JSON is its
		// own id.
		if(role.isComposite) {
			return new ViolatingRole(role, role);
		}else {
			return new ViolatingRole(role, null);
		}
	}
	static ViolatingRole indirect(AnalysisRole role, AnalysisRole composite) {
		return new ViolatingRole(role, composite);
	}
}
