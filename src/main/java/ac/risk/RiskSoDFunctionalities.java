/*
 * Detects a segregation-of-duties violation when one user is granted every functionality of the
 * risk, and loads those functionalities from the database. checkViolations either checks one
 * authorization bag or, when the org-level feature is on and the user has org levels, checks each
 * bag separately. Both paths ask Functionality.isGranted about every functionality and gather its
 * causes into shared static lists. Violation.createSoDFunctionality then copies those lists into
 * arrays. loadAuth must run first, since both checks and isOrgLevelEntriesRelevant iterate the
 * array it fills.
 */
package ac.risk;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthorizationEntry;

import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class RiskSoDFunctionalities extends Risk {

	/**
	 * Read once when the class loads and defaults to false, so org-level splitting stays off
	 * unless the feature is configured.
	 */
	private static final boolean OrgLvlAnalysis = Config.isFeature("orglvl_analysis",false);

	@Override
	public Violation checkViolations(AnalysisUser user) {
		if(OrgLvlAnalysis && user.hasOrgLevels) {

			ArrayList<AuthorizationBag> bagsOfAuthorizations = AuthorizationBag.getBags(user.hash, user.roles, this);

			// A per-bag check only matters with more than one bag. A single bag is checked like
			// the plain case, which relies on getBags returning at least one bag, since get(0)
			// throws on an empty list.
			if(bagsOfAuthorizations.size() > 1) {

				return checkForViolationsOrgLevels(this, bagsOfAuthorizations);

			}else {

				return checkForViolations(this, bagsOfAuthorizations.get(0));

			}

		}else {

			return checkForViolations(this, AuthorizationBag.getBag(user.hash, user.roles));

		}
	}

	/**
	 * Shared by all instances and cleared at the start of each check. It holds one inner list per
	 * granted functionality, or in the org-level path one per functionality per violating bag. The
	 * Violation receives arrays built from it, so the next clear leaves earlier results intact.
	 */
	private static final ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalityCauses = new ArrayList<ArrayList<ViolatingAuthorizationEntry>>();
	/**
	 * Causes for the bag being checked; they move to functionalityCauses only once every
	 * functionality is granted within that bag.
	 */
	private static final ArrayList<ArrayList<ViolatingAuthorizationEntry>> tmpCauses = new ArrayList<ArrayList<ViolatingAuthorizationEntry>>();

	private static Violation checkForViolations(RiskSoDFunctionalities risk, AuthorizationBag bagOfAuthorizations) {

		functionalityCauses.clear();

		for(Functionality functionality:risk.functionalities) {

			ArrayList<ViolatingAuthorizationEntry> activityCauses = new ArrayList<ViolatingAuthorizationEntry>();

			// All functionalities must be granted together, so the first one that is missing means
			// no violation and null is returned at once.
			if(!Functionality.isGranted(functionality, bagOfAuthorizations, activityCauses)) {

				return null;

			}else {

				functionalityCauses.add(activityCauses);

			}
		}

		// Example: two granted functionalities give two inner lists, in the order of
		// risk.functionalities. With no functionalities the loop never runs, and a violation with
		// no causes is created.
		return Violation.createSoDFunctionality(risk, functionalityCauses);
	}

	private static Violation checkForViolationsOrgLevels(RiskSoDFunctionalities risk, ArrayList<AuthorizationBag> bagsOfAuthorizations) {

		functionalityCauses.clear();

		for(int i=0;i<bagsOfAuthorizations.size();i++) {

			AuthorizationBag bagOfAuthorizations = bagsOfAuthorizations.get(i);
			// Stays true only while every functionality so far is granted within this same bag;
			// once it is false, the rest of the inner loop does nothing.
			boolean riskAccess = true;

			tmpCauses.clear();

			for(Functionality functionality:risk.functionalities) {

				if(riskAccess) {

					ArrayList<ViolatingAuthorizationEntry> activityCauses = new ArrayList<ViolatingAuthorizationEntry>();

					if(Functionality.isGranted(functionality, bagOfAuthorizations, activityCauses)) {

						tmpCauses.add(activityCauses);

					}else {

						// Drops the causes of functionalities already granted in this bag, because
						// a partial match in one bag is no violation.
						tmpCauses.clear();
						riskAccess = false;

					}
				}
			}

			// The size check stops a risk with no functionalities from counting as violated.
			if(riskAccess && tmpCauses.size() > 0) {

				Log.debug("RiskSoDFunctionalities " + risk.toString() + " found " + tmpCauses.size() + " causes in bag " + i + ".");

				for(ArrayList<ViolatingAuthorizationEntry> causes:tmpCauses) {

					// Causes from every violating bag are appended, so two functionalities
					// violated in two bags give four inner lists.
					functionalityCauses.add(causes);

				}
			}
		}

		// Null when no single bag grants all functionalities, even if the bags together would.
		if(functionalityCauses.size() == 0) {

			return null;

		}else {

			uniqueSoDFuncCauses(functionalityCauses);

			return Violation.createSoDFunctionality(risk, functionalityCauses);

		}
	}
	
	/*
	 * Different bags can produce identical risk cause entries.
	 * For this reason, I get rid of the duplicate risk cause entries.
	 */
	private static void uniqueSoDFuncCauses(ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalitycauses) {
		
		// Entries are compared with isInList, which matches the same activity object, the same
		// entry object and the same authorization objects in any order. The first occurrence is
		// kept and later matches go to duplicates.
		ArrayList<ViolatingAuthorizationEntry> alreadyUsed = new ArrayList<>();
		ArrayList<ViolatingAuthorizationEntry> duplicates = new ArrayList<>();
		
		for(ArrayList<ViolatingAuthorizationEntry> vaes:functionalitycauses) {
			
			for(ViolatingAuthorizationEntry vae:vaes) {
				
				if(!vae.isInList(alreadyUsed)) {
				
					alreadyUsed.add(vae);
				
				}else {
					
					duplicates.add(vae);
					
				}
			}
			
			if(duplicates.size() > 0) {
				
				// duplicates is not reset between lists. removeAll matches by identity because
				// ViolatingAuthorizationEntry does not override equals, so a list loses the
				// later-seen objects rather than those kept in alreadyUsed. A list can end up
				// empty.
				vaes.removeAll(duplicates);
				
			}
		}
	}

	protected RiskSoDFunctionalities() {
		
	}

	/**
	 * Filled by loadAuth and null until then.
	 */
	Functionality[] functionalities;

	/**
	 * Prepared once for the class and shared by every instance, binding the current risk's id on
	 * each use.
	 */
	private static PreparedStatement PS_FUNCTIONALITIES = DB.prepareStatement("SELECT sod_func_id AS id FROM sod_sod_func_func WHERE risk_id = ?"); 
	@Override
	public boolean loadAuth() {

		ArrayList<Functionality> funcs = new ArrayList<>();

		try {

			PS_FUNCTIONALITIES.setInt(1, id);
			final ResultSet rs = PS_FUNCTIONALITIES.executeQuery();
			while(rs.next()) {

				funcs.add(Functionality.getById(rs.getInt(1)));

			}
			rs.close();

		} catch(Exception e) {

			// A failed query is only logged; the functionalities read so far are kept, and the
			// checks below decide the result.
			Log.log("Failed while retrieving authorizations for sod_func risk #" + this.id);
			Log.logException(e);

		}

		functionalities = funcs.toArray(new Functionality[0]);
		
		//The risk counts only if some activity has authorizations or is not a "none tcode" activity.
		boolean hasAuthorizations = false;
		for(Functionality f:this.functionalities) {
			for(Activity a:f.activities) {
				if(a.authorizationsMap.size() > 0 || a.isNoneTcode == false) {
					hasAuthorizations = true;
				}
			}
		}
		// False when there are no functionalities, or when every activity is a none-tcode activity
		// without authorizations.
		return functionalities.length > 0 && hasAuthorizations;

	}

	/**
	 * Caches, per authorization object id, whether any activity of this risk lists that object. It
	 * is never cleared, so it reflects the functionalities present at the first lookup.
	 */
	private HashMap<Integer,Boolean> relevantObjects = new HashMap<>();
	boolean isOrgLevelEntriesRelevant(AuthorizationEntry ae) {

		if(!relevantObjects.containsKey(ae.authObject_id)) {

			boolean isInActivity = false;

			for(Functionality functionality:functionalities) {

				for(Activity activity:functionality.activities) {

					if(activity.authorizationsMap.containsKey(ae.authObject_id)) {

						isInActivity = true;

					}
				}
			}
			relevantObjects.put(ae.authObject_id, isInActivity);
		}

		return relevantObjects.get(ae.authObject_id).booleanValue();

	}
}
