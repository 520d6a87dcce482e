/*
 * Result of a risk check: the risk plus its causes in one of three shapes, namely role rows, tcode
 * entries or authorization-entry rows. Each private constructor sets one cause field and leaves
 * the other two null, and the static factories choose the constructor for each kind of risk.
 * ViolationJSON reads whichever field fits the risk type.
 */
package ac.risk;

import java.util.ArrayList;

import org.json.JSONObject;

public class Violation {

	public final static Violation[] EMPTYARRAY = new Violation[0];

	public final Risk risk;
	public final ViolatingRole[][] causesRole;
	public final ViolatingTcodeEntry[] causesTcode;
	public final ViolatingAuthorizationEntry[][] violatingAuthorizationEntries;

	public String getCausesAsJSON() {

		return ViolationJSON.createJSONCauses(this);
	}

	public JSONObject getCausesAsJObject() {
		// Parses the string built by ViolationJSON, so both methods always carry the same content.
		return new JSONObject(getCausesAsJSON());

	}

	private Violation(Risk risk, ViolatingRole[][] causes) {
		this.risk = risk;
		this.causesRole = causes;
		this.causesTcode = null;
		this.violatingAuthorizationEntries = null;
	}
	private Violation(Risk risk, ViolatingTcodeEntry[] causes) {
		this.risk = risk;
		this.causesRole = null;
		this.causesTcode = causes;
		this.violatingAuthorizationEntries = null;
	}
	private Violation(Risk risk, ViolatingAuthorizationEntry[][] causes) {
		this.risk = risk;
		this.causesRole = null;
		this.causesTcode = null;
		this.violatingAuthorizationEntries = causes;
	}
	@Deprecated
	static Violation create(Risk risk, ViolatingRole[] vrs) {
		final ViolatingRole[][] violatingRoles = new ViolatingRole[1][vrs.length];
		// The allocated row is replaced by vrs itself, giving a single row, which is the row the
		// crit_role case in ViolationJSON reads.
		violatingRoles[0] = vrs;
		return new Violation(risk, violatingRoles);
	}

	final static Violation createSoDRoles2(RiskSoDRoles risk, ArrayList<ArrayList<ViolatingRole>> vrss) {
		int longest = 0;
		for(final ArrayList<ViolatingRole> vrs:vrss) {
			if(vrs.size() > longest) {
				longest = vrs.size();
			}
		}
		// longest only sizes the first allocation. Each row is then replaced by its group's own
		// array, so every row keeps its own length.
		final ViolatingRole[][] violatingRoles = new ViolatingRole[vrss.size()][longest];
		for(int i = 0; i < violatingRoles.length; i++) {
			violatingRoles[i] = vrss.get(i).toArray(ViolatingRole.EMPTYARRAY);
		}
		return new Violation(risk, violatingRoles);
	}

	final static Violation createCriticalTcode(RiskCriticalTcodes risk, ViolatingTcodeEntry[] causes) {
		return new Violation(risk, causes);
	}
	final static Violation createSoDFunctionality(RiskSoDFunctionalities risk, ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalitycauses) {

		// Rows start as null and are filled one per inner list, so an empty inner list gives an
		// empty row.
		ViolatingAuthorizationEntry[][] violationCauses = new ViolatingAuthorizationEntry[functionalitycauses.size()][];

		for(int i=0;i<functionalitycauses.size();i++) {

			violationCauses[i] = functionalitycauses.get(i).toArray(new ViolatingAuthorizationEntry[0]);

		}

		return new Violation(risk, violationCauses);
	}
}
