/*
 * Holds one critical transaction code authorization, the authorization entries that grant it, and
 * the authorizations reported with it.
 */
package ac.risk;

import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

public class ViolatingTcodeEntry {
	static final ViolatingTcodeEntry[] EMPTYARRAY = new ViolatingTcodeEntry[0];
	public final Authorization tcodeAuthorization;
	/**
	 * In the JSON each entry becomes one role object, and all of them share
	 * violatingAuthorizations.
	 */
	public final AuthorizationEntry[] violatingEntry;
	public final Authorization[] violatingAuthorizations;
	ViolatingTcodeEntry(Authorization tcodeAuthorization, AuthorizationEntry[] violatingEntry, Authorization[] violatingAuthorizations) {
		this.tcodeAuthorization = tcodeAuthorization;
		this.violatingEntry = violatingEntry;
		this.violatingAuthorizations = violatingAuthorizations;
	}
}
