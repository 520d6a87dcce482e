/*
 * Holds the Authorization array of one authorization object, optionally tied to the role it
 * belongs to, plus public mutable fields used by org-level analysis and to record a composite role
 * of origin. The constructors that take a role log a debug line through toString, which walks
 * authorizations, so the array must not be null.
 */
package ac.analysis;

import cn.Log;

import java.util.ArrayList;

/**
 * An AuthorizationEntry holds the Authorizations in a Role for a single authorization object.
 */
public class AuthorizationEntry 
{
	public static final AuthorizationEntry[] EMPTYARRAY = new AuthorizationEntry[0];
	
	public final int authObject_id;
    public final Authorization[] authorizations;
    public final AnalysisRole role;
    public final boolean filled_by_varbl;
    public Authorization[] org_lvl_analysis = null;
    public ArrayList<AuthorizationEntry> currentConflictingOrgLevelEntries = null;
    public AnalysisRole fromComposite = null;  
    
    /**
     * The only constructor that leaves role null and logs nothing.
     */
    public AuthorizationEntry(int authObject_id, Authorization[] auths) {
		this.authObject_id = authObject_id;
		this.authorizations = auths;
		this.role = null;
		filled_by_varbl = false;
    }
    
	public AuthorizationEntry(AnalysisRole role, int authObject_id, Authorization[] auths) {
		this.authObject_id = authObject_id;
		this.authorizations = auths;
		this.role = role;
		filled_by_varbl = false;
		Log.debug("AuthorizationEntry for " + toString());
	}
	
	public AuthorizationEntry(AnalysisRole role, int authObject_id, Authorization[] auths, boolean filled_by_varbl) {
		this.authObject_id = authObject_id;
		this.authorizations = auths;
		this.role = role;
		this.filled_by_varbl = filled_by_varbl;
		Log.debug("Org level " + "AuthorizationEntry for " + toString());
	}
	
	@Override
	public String toString() {
		String authString = "";
		for (Authorization a : authorizations) {
			authString += a.toString() + ", ";
		}
		// A null role contributes an empty name before the comma.
		return ((role==null) ? "" : role.name )+ ", " + authObject_id + " " + authString;
	}
}
