package ac.analysis;

import java.util.HashMap;

/** An authorization is a single object field and its value i.e. 
 * "ACTVT: 01", which contains an object field_id, "ACTVT", and an
 * authorization value, "01", which may contain a wildcard or be
 * a low-high range.
 */
public class Authorization
{	
	public static final Authorization[] EMPTYARRAY = new Authorization[0];
	static final String STJERNE = "*";
	static final int SIMPLE = 0;
	static final int SINGLE_WILDCARD = 1;
	static final int RANGE = 2;
	private static final HashMap<String, Authorization> createdAuthorizations = new HashMap<>();
	
	/**
	 * Returns an authorization like the supplied parameters, or returns 
	 * an existing one if it already exists in our registry. 
	 * Use this to avoid creating duplicate authorizations. 
	 * @param object_id
	 * @param field_id
	 * @param low
	 * @param high
	 * @return
	 */
	public static Authorization create(final int object_id, final int field_id, final String low, String high)
	{
		// A lone * low discards high, so "*" with any high shares one cached instance and stays a
		// wildcard rather than a range.
		if (low.contentEquals(Authorization.STJERNE)) high = "";
		// Cache key, e.g. 5, 7, "01", "03" gives "5 7 01 03"; create() is the only way to get an
		// instance, so equal values always yield the same object.
		final String key = object_id + " " + field_id + " " + low + " " + high;
		if (!createdAuthorizations.containsKey(key)) {
			createdAuthorizations.put(key, new Authorization(object_id, field_id, low, high));
		}
		return createdAuthorizations.get(key);
	}
	
	int authorizationType = SIMPLE;
	private int wildcardLPosition = -1;
	private int wildcardHPosition = -1;
	private final String prefixLow;
	private final String prefixHigh;
	public final int object_id;
	public final int field_id;
	public final String low, high;
	public final Authorization[] listOfAuthorizations;
	/**
	 * Per risk authorization, caches isGranted results keyed by role authorization; seeded with
	 * itself as true.
	 */
	private final HashMap<Authorization, Boolean> already_checked = new HashMap<>();
	
	/** One of the authorization entries in an authorization bag for a Role. 
	 * May contain a *, may contain a range.
	 * use Authorization.create(int, int, String, String) to create an Authorization instead of 
	 * this private constructor.
	 * @param object_id
	 * @param field_id
	 * @param low
	 * @param high
	 */ 
	private Authorization(final int object_id, final int field_id, final String low, final String high)
	{
		this.object_id = object_id;
		this.field_id = field_id;
		this.low = (low != null) ? low : "";
		this.high = (high != null) ? high : "";

		// determine type
		if (this.high.length() > 0) {
			authorizationType = Authorization.RANGE;
			wildcardLPosition = this.low.indexOf(STJERNE);
			wildcardHPosition = this.high.indexOf(STJERNE);
			if (wildcardLPosition > -1) {
				prefixLow = this.low.substring(0, wildcardLPosition);
			} else {
				prefixLow = this.low;
			}
			if (wildcardHPosition > -1) {
				// A wildcard in high is replaced by "z" after its prefix so the bound sorts above
				// most values sharing that prefix, e.g. "AB*" becomes "ABz", above "ABC" but below
				// "ABz1".
				prefixHigh = this.high.substring(0, wildcardHPosition) + "z";
			} else {
				prefixHigh = this.high;
			}
		} else if (this.low.contains(STJERNE)) {
			authorizationType = Authorization.SINGLE_WILDCARD;
			wildcardLPosition = this.low.indexOf(STJERNE);
			if (wildcardLPosition > -1) {
				prefixLow = this.low.substring(0, wildcardLPosition);
			} else {
				prefixLow = this.low;
			}
			prefixHigh = this.high;
		} else {
			authorizationType = Authorization.SIMPLE;
			prefixLow = this.low;
			prefixHigh = this.high;
		}
		listOfAuthorizations = null;
		already_checked.put(this, true);
	}
	
	private String toString = null;
    @Override
	public String toString()
    {
    	// Lazily built and cached; a name not found shows as the id followed by *.
    	if (toString == null) {
    		String obj = AuthObject.getNameFromId(object_id);
    		String fld = AuthObject.getFieldById(field_id);
    		StringBuilder sb = new StringBuilder(obj == null ? (object_id + Authorization.STJERNE) : obj); 
    		sb.append(" ");
    		sb.append("(");
    		sb.append(fld == null ? (field_id + Authorization.STJERNE) : fld); 
    		sb.append(" ");
    		sb.append(this.low);
    		if (this.high.length() > 0) {
    			sb.append("-" + this.high);
    		}
    		sb.append(")");
    		toString = sb.toString();
    	}
    	return toString;
    }
    
    /** is this risk authorization matched by this role authorization?
     * Guaranteed to confirm yes if both are identical; 
     * i.e. 1 to 8 should compare true to 1 to 8. 
     * Results are cached per risk authorization.
     * @param roleAuth
     * @param riskAuth
     * @return
     */
    public static boolean isGranted(Authorization roleAuth, Authorization riskAuth )
    {
    	// had these values been tested before? 
    	if (riskAuth.already_checked.containsKey(roleAuth)) {
    		// Results are cached forever; a role authorization compared to a risk authorization is
    		// evaluated once.
    		return riskAuth.already_checked.get(roleAuth);
    	}
		// no we have not tested these values. 
    	if (check(roleAuth, riskAuth))
    	{
    		riskAuth.already_checked.put(roleAuth, true); 
    		return true;
    	}
    	riskAuth.already_checked.put(roleAuth, false);
    	return false;
    }
            
    /* check if these auths match each other. 
     * both may be wildcards.
     * tests:
     * 1: matching object_ids and field_ids assumed
     * 2: a role value of * grants everything
     * 3: otherwise the simple values, wildcard prefixes and ranges of role and risk 
     *    are compared lexically by their prefixes.
     */
	private static boolean check(Authorization roleAuth, Authorization riskAuth )
    {
		/* both authorizations come down to a range; with some being a range with unequal values; 
		 * a single values being just the two simple values or the prefixes to the wildcards. 
		 */
		if (riskAuth == roleAuth) return true;
		// A role value of * in low or high grants any risk value.
		if (roleAuth.low.contentEquals(Authorization.STJERNE) || roleAuth.high.contentEquals(Authorization.STJERNE)) return true; 
		switch (roleAuth.authorizationType) {
		case SIMPLE:
			switch (riskAuth.authorizationType) {
			case SIMPLE:
				return roleAuth.prefixLow.contentEquals(riskAuth.prefixLow);
			case SINGLE_WILDCARD:
				if (riskAuth.prefixLow.length() > roleAuth.prefixLow.length()) return false;
				// The role value must start with the risk's wildcard prefix, e.g. role "ABC"
				// matches risk "AB*".
				return (roleAuth.low.indexOf(riskAuth.prefixLow) == 0); 
			case RANGE:
				// Plain String.compareTo, so ranges compare lexically: "10" lies between "1" and
				// "2".
				return ((roleAuth.prefixLow.compareTo(riskAuth.prefixLow) >= 0) && (roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0));
			}
			break;
		case SINGLE_WILDCARD:
			switch (riskAuth.authorizationType) {
			case SIMPLE:
				if (roleAuth.prefixLow.length() > riskAuth.prefixLow.length()) return false;
				return (riskAuth.low.indexOf(roleAuth.prefixLow) == 0);
			case SINGLE_WILDCARD:
				return (riskAuth.prefixLow.compareTo(roleAuth.prefixLow)== 0);
			case RANGE:
				return (riskAuth.prefixLow.compareTo(roleAuth.prefixLow) <= 0) && (roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0);
			}
			break;
		case RANGE:
			switch (riskAuth.authorizationType) {
			case SIMPLE:
				return (riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >= 0) && (riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0);
			case SINGLE_WILDCARD:
				if (riskAuth.prefixLow.length() > 0) {
					return (riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >=0) && (riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0);
				}
				return false; // A wildcard without prefix does not match a range. 
			case RANGE:
				// The two ranges overlap when either end of one falls inside the other.
				return ((riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >= 0) && (riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0)) 
					|| ((riskAuth.prefixHigh.compareTo(roleAuth.prefixLow) >= 0) && (riskAuth.prefixHigh.compareTo(roleAuth.prefixHigh) <= 0))
					|| ((roleAuth.prefixLow.compareTo(riskAuth.prefixLow) >= 0) && (roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0))
					|| ((roleAuth.prefixHigh.compareTo(riskAuth.prefixLow) >= 0) && (roleAuth.prefixHigh.compareTo(riskAuth.prefixHigh) <= 0));
			}
			break;
		}
		return false;
    }
}
