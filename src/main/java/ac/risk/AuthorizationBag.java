/*
 * Turns the authorization entries of a user's roles into one or more bags, each a map from
 * authorization object id to the entries that hold it. getBag merges all entries into a single bag
 * and reuses it while the role hash stays the same. getBags instead splits entries by the
 * organizational level values that matter for a risk, keeps apart only levels that conflict, and
 * lets OrgLevelNode build one bag per combination. Working maps and lists are static and rebuilt
 * on each call, so the map and list returned by an earlier call are cleared and refilled by later
 * calls.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.analysis.OrgLevel;

import cn.Log;
import cn.Memory;
import cn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

class AuthorizationBag {
	
	/**
	 * Nanoseconds spent building bags, added up across all calls of getBag and getBags.
	 */
	static long timeSpentMakingBags = 0;
	
	private static final ArrayList<AuthorizationBag> CURRENT_BAGS = new ArrayList<AuthorizationBag>();
	private static AuthorizationBag CURRENT_BAG;
	private static String CURRENT_HASH = "";
	
	static AuthorizationBag getBag(String roleHash, AnalysisRole[] roles) {
		// Only the last role hash is remembered, so switching between two hashes rebuilds the bag
		// every time. The new bag wraps the shared tmpMap, which also replaces the contents of the
		// previously returned bag.
		if(roleHash.contentEquals(CURRENT_HASH)){return CURRENT_BAG;}
		long start = System.nanoTime();
		CURRENT_HASH = roleHash;
		CURRENT_BAG = new AuthorizationBag(mergeAuthorizations(roles));
		timeSpentMakingBags += System.nanoTime() - start;
		return CURRENT_BAG;
	}
	static ArrayList<AuthorizationBag> getBags(String roleHash, AnalysisRole[] roles, RiskSoDFunctionalities risk) {
		// The role hash is not used here. The bags are rebuilt on every call, and the returned
		// list is the static CURRENT_BAGS, which the next call clears.
		long start = System.nanoTime();
		mergeAuthorizationsBasedOnOrgLvls(risk, roles);
		timeSpentMakingBags += System.nanoTime() - start;

		if(CURRENT_BAGS.size() > 1){
			Log.debug(Memory.statement("Created "+CURRENT_BAGS.size()+" bags of authorizations in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms for risk "+risk.toString()));
		}
		return CURRENT_BAGS;
	}
	
	final HashMap<Integer, ArrayList<AuthorizationEntry>> authorizationEntries;
	private AuthorizationBag(HashMap<Integer, ArrayList<AuthorizationEntry>> authEntries){
		authorizationEntries = authEntries;
	}
	
	private static final HashMap<Integer, ArrayList<AuthorizationEntry>> tmpMap = new HashMap<Integer, ArrayList<AuthorizationEntry>>();
	private static HashMap<Integer, ArrayList<AuthorizationEntry>> mergeAuthorizations(AnalysisRole[] roles){
		tmpMap.clear();
		// Entries of a composite's children are tagged with the composite, and entries of a plain
		// role have the tag reset to null. The tag is set on the shared entry objects themselves,
		// so the most recent merge decides it.
		for(AnalysisRole role : roles){// Composite handling
			if(role.isComposite){
				for(AnalysisRole child : role.compositeChildren){
					for(AuthorizationEntry ae : child.authorizationEntries){
						ae.fromComposite = role;
						if(!tmpMap.containsKey(ae.authObject_id)){tmpMap.put(ae.authObject_id, new ArrayList<AuthorizationEntry>());}
						tmpMap.get(ae.authObject_id).add(ae);
					}
				}
			}else{
				for(AuthorizationEntry ae : role.authorizationEntries){
					ae.fromComposite = null;
					if(!tmpMap.containsKey(ae.authObject_id)){tmpMap.put(ae.authObject_id, new ArrayList<AuthorizationEntry>());}
					tmpMap.get(ae.authObject_id).add(ae);
				}
			}
		}
		return tmpMap;
	}
	

	private static final HashMap<Integer, ArrayList<AuthorizationEntry>> orgLvlEntries = new HashMap<Integer, ArrayList<AuthorizationEntry>>();
	private static final ArrayList<Integer> varblToRemove = new ArrayList<Integer>();
	private static final ArrayList<Authorization> alreadyIncluded = new ArrayList<Authorization>();
	private static final ArrayList<AuthorizationEntry> baseAuths = new ArrayList<AuthorizationEntry>();
	private static void mergeAuthorizationsBasedOnOrgLvls(RiskSoDFunctionalities risk, AnalysisRole[] roles){
		CURRENT_BAGS.clear();
		orgLvlEntries.clear();
		baseAuths.clear();
		// Children of composite roles are handled like plain roles, and a role without org level
		// entries adds all its entries to the base authorizations unchanged.
		for(AnalysisRole role : roles){
			if(role.isComposite){
				for(AnalysisRole child : role.compositeChildren){
					if(child.hasOrgLvlAuthEntries){addToOrgLvlEntries(risk, child.authorizationEntries);}else{
						Utils.addArrayToArrayList(baseAuths, child.authorizationEntries);
					}
				}
			}else{
				if(role.hasOrgLvlAuthEntries){addToOrgLvlEntries(risk, role.authorizationEntries);}else{
					Utils.addArrayToArrayList(baseAuths, role.authorizationEntries);
				}
			}
		}
		// alreadyIncluded has to cover all roles of this call, so it is emptied only after
		// collection, which also leaves it empty for the next call.
		alreadyIncluded.clear();//clean up
		// Conflicts must be found before cleanup, because cleanup relies on them, and bags are
		// created only from what cleanup leaves.
		findOrgLvlConflicts();
		cleanUpOrgLevels();
		createBags();
		
		if(Log.isDebug()){
			Log.debug(Memory.statement("AuthorizationBag made "+CURRENT_BAGS.size()+" bags in "+orgLvlEntries.keySet().size()+" levels for risk "+risk.toString()));
			int i  = 0;
			for(AuthorizationBag ab : CURRENT_BAGS){
				Log.debug(Memory.statement("AuthorizationBag "+i+" content:"));
				for(ArrayList<AuthorizationEntry> aae : ab.authorizationEntries.values()){
					for(AuthorizationEntry ae : aae){
						Log.debug("bag "+i+" contain: "+ae.toString());
					}
				}
			i++;
			}
		}
	}
	
	private static void addToOrgLvlEntries(RiskSoDFunctionalities risk, AuthorizationEntry[] roleAuthorizationEntries){
		for(AuthorizationEntry ae : roleAuthorizationEntries){
			boolean includeInBaseAuths = true;
			// Each org level value of the entry that OrgLevel.isInList does not find in
			// alreadyIncluded files the entry under that value's field id, so one entry can sit
			// under several fields. An entry with no relevant org levels, or with none of its
			// values newly filed, stays in the base.
			if(ae.org_lvl_analysis != null && risk.isOrgLevelEntriesRelevant(ae)){
				/*
				 *  Exlcude from varbl org lvl object... check if there are any other org levels that are identical.
				 *  if then only keep the other org levels, if org_lvl is unique then keep in varbl org lvl object.
				 */
				for(Authorization a : ae.org_lvl_analysis){// if exists from other org level add to base.
					if(!OrgLevel.isInList(alreadyIncluded, a)){
						if(!orgLvlEntries.containsKey(a.field_id)){orgLvlEntries.put(a.field_id, new ArrayList<AuthorizationEntry>());}
						orgLvlEntries.get(a.field_id).add(ae);
						alreadyIncluded.add(a);
						includeInBaseAuths = false;//do not include in baseAuths
						Log.debug("putting in orgLvlEntries "+ae.toString() +" because of "+a.toString());
					}
				}
			}
			if(includeInBaseAuths){
				baseAuths.add(ae);
			}
		}
	}
	
	private static void findOrgLvlConflicts(){// or sod violatons in org levels
		// Only fields held by two or more entries can conflict; fields with a single entry are
		// left for cleanUpOrgLevels to drop.
		for (int varbl_field_id : orgLvlEntries.keySet()) {
			if(orgLvlEntries.get(varbl_field_id).size() > 1){
				AuthorizationEntry[] oaes = orgLvlEntries.get(varbl_field_id).toArray(AuthorizationEntry.EMPTYARRAY);
				for(AuthorizationEntry oae : oaes){
					oae.currentConflictingOrgLevelEntries.clear();
					for(AuthorizationEntry otherEntry : oaes){
						if(oae == otherEntry){continue;}// ignore self comparison
						// an entry conflicts with another when its org level value on this field is not granted by the other's
						for(Authorization a : oae.org_lvl_analysis){
							for(Authorization a2 : otherEntry.org_lvl_analysis){
								if(a.field_id == varbl_field_id && a2.field_id == varbl_field_id){
									if(!Authorization.isGranted(a2, a) && !oae.currentConflictingOrgLevelEntries.contains(otherEntry)){
										oae.currentConflictingOrgLevelEntries.add(otherEntry);
									}
								}
							}
						}
					}
				}
				// The field's list is rebuilt from Utils.uniqueArrayToArrayList over the same
				// entries, and this list is what cleanUpOrgLevels later counts.
				orgLvlEntries.put(varbl_field_id, Utils.uniqueArrayToArrayList(oaes));
			}
		}
	}
	
	private static void cleanUpOrgLevels(){
		for(int varbl_field_id : orgLvlEntries.keySet()){
			// A field with fewer than two entries cannot split bags; its entries go back to the
			// base when the field is removed further down.
			if(orgLvlEntries.get(varbl_field_id).size() < 2){
					varblToRemove.add(varbl_field_id);
				continue;
			}
			ArrayList<AuthorizationEntry> toRemove = new ArrayList<AuthorizationEntry>();
			for(AuthorizationEntry oae : orgLvlEntries.get(varbl_field_id)){
				if(oae.currentConflictingOrgLevelEntries.size() == 0){// entries without conflicts go to the base authorizations
					toRemove.add(oae);
				}
			}
			for(AuthorizationEntry oae : toRemove){
				Log.debug("AuthorizationBag going to remove "+oae.toString()+" in varbl_field_id "+varbl_field_id+" as there are less than 2 entries.");
				orgLvlEntries.get(varbl_field_id).remove(oae);
				baseAuths.add(oae);
			}
		}
		
		for(int varbl_field_id : orgLvlEntries.keySet()){// make sure we have none 1 or less entries in orgLvlEntries.
			// Moving conflict-free entries out can leave a field with only one entry. For example,
			// if A's value is not granted by B but B's value is granted by A, only B moves to the
			// base and A is left alone, so counts are checked again.
			if(orgLvlEntries.get(varbl_field_id).size() < 2){
				varblToRemove.add(varbl_field_id);
				Log.debug("AuthorizationBag going to remove varbl_field_id "+varbl_field_id+" as there are less than 2 entries.");
			}
		}
		
		if(varblToRemove.size() > 0){
			Utils.uniquefyArrayList(varblToRemove);// both passes above may add the same field id
			for(int varbl_field_id : varblToRemove){
				if(orgLvlEntries.get(varbl_field_id) == null){
					Log.debug("AuthorizationBag trying to remove varbl_field_id "+varbl_field_id+" but returns NULL.");
				}else{
					Log.debug("AuthorizationBag removing varbl_field_id "+varbl_field_id+" "+orgLvlEntries.get(varbl_field_id).size()+" entries.");
					for(AuthorizationEntry ae : orgLvlEntries.get(varbl_field_id)){
						baseAuths.add(ae);
					}
				}
				orgLvlEntries.remove(varbl_field_id);
			}
			varblToRemove.clear();
		}
	}
	
	private static void createBags(){
		// The base entries form the root, and each remaining org level field is distributed under
		// it in turn; every entry map that the node tree returns becomes one bag.
		OrgLevelNode baseNode = OrgLevelNode.createBaseNode(baseAuths);
		for(Integer key : orgLvlEntries.keySet()){
			OrgLevelNode.distributeToNextLevel(baseNode, orgLvlEntries.get(key), AuthObject.getFieldById(key));
		}
		ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>> fullListOfMaps = baseNode.getAuthorizationEntryMaps();
		for(HashMap<Integer, ArrayList<AuthorizationEntry>> map : fullListOfMaps){
			CURRENT_BAGS.add(new AuthorizationBag(map));
		}
	}
	
}
