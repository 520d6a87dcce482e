package um.report.roleUsageMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The object used to compare roles by tcodes used in said roles.
 * Keeps track on user, how many roles have that certain tcode, how often is said tcode used in all the roles and extra.
 */
class UsageMatchObject {

	private String user;
	private HashMap<String, Double> percentage;
	/**
	 * Keyed by role id, while extra, percentage and roleTcodes are keyed by role name.
	 */
	private HashMap<Integer, Integer> roleCount;
	private HashMap<String, Integer> extra; // how many unused tcodes
	private HashMap<String, ArrayList<String>> roleTcodes; // the intersection of the tcodes used & the role's tcodes

	/** constructor, prepare fields with empty HashMaps and set the user name */
	public UsageMatchObject(String user) {
		this.user = user;
		this.roleCount = new HashMap<>();
		this.extra = new HashMap<>();
		this.percentage = new HashMap<>();
		this.roleTcodes = new HashMap<>();
	}

	/**
	 * The given maps are stored as they are, so later add calls also change the caller's maps.
	 * roleCount always starts empty.
	 */
	public UsageMatchObject(String user, HashMap<String, Integer> extra, HashMap<String, Double> percentage,
			HashMap<String, ArrayList<String>> roleTcodes) {
		this.user = user;
		this.roleCount = new HashMap<>();
		this.extra = extra;
		this.percentage = percentage;
		this.roleTcodes = roleTcodes;
	}

	/**
	 * Lists only roles present in extra, ordered by CompareByExtra, which also consults
	 * percentage.
	 */
	public List<String> sortByExtra() {
		return extra.keySet().stream()
				.sorted(new RoleUsageComparison.CompareByExtra(extra, percentage)).collect(Collectors.toList());
	}

	public List<String> sortByPercent() {
		return percentage.keySet().stream()
				.sorted(new RoleUsageComparison.CompareByPercentage(extra, percentage)).collect(Collectors.toList());

	}

	/** keep track of how many of the user's tcodes the role holds */
	public void addRoleCount(Integer role, int count) {
		roleCount.put(role, count);
	}

	/** set the extra of a single role */
	public void addExtraCount(String role, int extra) {
		this.extra.put(role, extra);
	}

	/** set the percentage of a single role */
	public void addPercentage(String role, Double percent) {
		this.percentage.put(role, percent);
	}

	/** set which tcodes are intersecting between said role and user */
	public void addMatchingTcodes(String role, ArrayList<String> roleTcode) {
		// Unlike the other add methods, this keeps the first list stored for a role and ignores
		// later calls.
		this.roleTcodes.putIfAbsent(role, roleTcode);
	}

	/** get user's name */
	public String getUserName() {
		return user;
	}

	/** return list of percentage for ALL roles */
	public HashMap<String, Double> getPercentage() {
		// Returns the live map, so changes made by the caller alter this object; the same holds
		// for the other getters.
		return percentage;
	}

	/** return list of extra size for ALL roles */
	public HashMap<String, Integer> getExtraCount() {
		return extra;
	}

	/** return list of all matching tcodes for ALL roles */
	public HashMap<String, ArrayList<String>> getMatchingTcodes() {
		return roleTcodes;
	}

	/** return HashMap of how many of the user's tcodes each role holds, by role id */
	public HashMap<Integer, Integer> getCount() {
		return roleCount;
	}

	public void setMatchingTcodes(HashMap<String, ArrayList<String>> roleCodes) {
		this.roleTcodes = roleCodes;
	}

	public void setPercentage(HashMap<String, Double> percent) {
		this.percentage = percent;
	}

	public void setExtraCount(HashMap<String, Integer> extra) {
		this.extra = extra;
	}

}
