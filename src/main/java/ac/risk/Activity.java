/*
 * Decides whether a bag of merged role authorizations grants one activity, and builds that
 * activity from database rows. The constructor reads the activity's field values in object order,
 * keeps the transaction code row apart as tcodeAuth, and groups the other rows into one
 * AuthorizationEntry per object in authorizationsMap. isGranted then checks the tcode first and
 * after that every object against the bag's entries, which are keyed by object id. Static scratch
 * lists are cleared on each use, and granting entries reach the caller's list only when the whole
 * activity is granted.
 */
package ac.risk;

import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class Activity{

	// Granted when the transaction code (if any) and every authorization object of the activity
	// are covered by the bag; the granting entries are added to causingAuthorizations.
	public static boolean isGranted(Activity activity, AuthorizationBag bagOfAuth, ArrayList<ViolatingAuthorizationEntry> causingAuthorizations){
		// A previous call that returned false early can leave entries in the static scratch lists,
		// so they are emptied before anything is collected.
		grantingEntries.clear();
		grantingTcodeAuths.clear();
		grantingAuthorizations.clear();
		// A bag entry for the tcode object counts when at least one of its authorizations on the
		// tcode field grants the activity's tcode; each such bag entry becomes its own
		// ViolatingAuthorizationEntry.
		if(!activity.isNoneTcode && bagOfAuth.authorizationEntries.containsKey(activity.tcodeAuth.object_id)){
		for (AuthorizationEntry bagTcodeAuthEntry : bagOfAuth.authorizationEntries.get(activity.tcodeAuth.object_id)){
				for(Authorization bagTcodeAuth : bagTcodeAuthEntry.authorizations){
					if(bagTcodeAuth.field_id == activity.tcodeAuth.field_id && Authorization.isGranted(bagTcodeAuth, activity.tcodeAuth)){
						grantingTcodeAuths.add(bagTcodeAuth);
					}
				}
				if(grantingTcodeAuths.size() > 0){
					grantingEntries.add(new ViolatingAuthorizationEntry(activity, bagTcodeAuthEntry, grantingTcodeAuths.toArray(Authorization.EMPTYARRAY)));
					grantingTcodeAuths.clear();
				}
			}
		}
		// With a tcode, at least one bag entry must grant it before any object is checked; an
		// activity without a tcode goes straight to the objects.
		if(activity.isNoneTcode || grantingEntries.size() > 0){
			if(activity.authorizationsMap.size() > 0){
				// Each object must be granted by one single bag entry. For example, if the
				// activity needs fields 10 and 11 of object 5 and one bag entry grants only 10
				// while another grants only 11, isAllPresent fails for both and the activity is
				// not granted.
				for(Integer risk_object_id : activity.authorizationsMap.keySet()){
					boolean authGranted = false;
					if(bagOfAuth.authorizationEntries.containsKey(risk_object_id)){
						for(AuthorizationEntry ae : bagOfAuth.authorizationEntries.get(risk_object_id)){
							for (Authorization riskAuth : activity.authorizationsMap.get(risk_object_id).authorizations) {
								for (Authorization roleAuth : ae.authorizations) {
									if(riskAuth.field_id == roleAuth.field_id && Authorization.isGranted(roleAuth, riskAuth)){
										grantingAuthorizations.add(roleAuth);
									}
								}
							}
							if(grantingAuthorizations.size() > 0){
								// every field of the activity's entry must be granted by this entry
								boolean isAllPresent = true;
								for(Authorization a : activity.authorizationsMap.get(risk_object_id).authorizations){
									boolean fieldPresent = false;
									for(Authorization ra : grantingAuthorizations){
										if(a.field_id == ra.field_id){fieldPresent = true;}
									}
									if(!fieldPresent){isAllPresent = false;}
								}
								if(isAllPresent){
									grantingEntries.add(new ViolatingAuthorizationEntry(activity, ae, grantingAuthorizations.toArray(Authorization.EMPTYARRAY)));
									authGranted = true;
								}
								grantingAuthorizations.clear();
							}
						}
					}
					// One ungranted object ends the check, and the entries collected so far are
					// not passed to the caller.
					if(!authGranted){
						return false;	
					}
				}
				causingAuthorizations.addAll(grantingEntries);
				return true;
			}else if(!activity.isNoneTcode){
				causingAuthorizations.addAll(grantingEntries);
				return true;
			}
		}
		return false;
	}


	private static final ArrayList<Authorization> grantingTcodeAuths = new ArrayList<Authorization>();
	private static final ArrayList<ViolatingAuthorizationEntry> grantingEntries = new ArrayList<ViolatingAuthorizationEntry>();
	private static final ArrayList<Authorization> grantingAuthorizations = new ArrayList<Authorization>();

	public final HashMap<Integer, AuthorizationEntry> authorizationsMap = new HashMap<Integer, AuthorizationEntry>();
	public final Functionality functionality;// backreference
	public Authorization tcodeAuth = null;
	public final int id;
	public boolean isNoneTcode = false;
	
	Activity(int id, Functionality functionality) {
		this.id = id;
		this.functionality = functionality;
		// -1 only marks that no object group has started yet; the first non-tcode row changes it
		// while tmpAuths is still empty, so nothing is stored under -1.
		int current_object_id = -1;
		try{
			PS_loadActivity.setInt(1, id);
			ResultSet rs = PS_loadActivity.executeQuery();
			while(rs.next()){
				int object_id = rs.getInt(1);
				int field_number = rs.getInt(2);
				int field_id = AuthObject.getFieldIdByObjectNumber(object_id, field_number);
				String low = rs.getString(3);
				String high = rs.getString(4);
				// Rows of the tcode object and field join no group; the last such row with a low
				// value becomes tcodeAuth.
				if(AuthObject.isS_Object(object_id) && AuthObject.isS_Field(field_id)){
					if(low != null){// ONLY SAVE TCODE... OTHER DATA IS OF NO INTEREST.
						this.tcodeAuth = Authorization.create(object_id, field_id, low, high);
					}
					continue;
				}
				// The query orders rows by object_id, so a change of object id closes the previous
				// group into one map entry; rows of one object that are not adjacent would
				// overwrite that object's entry.
				if(current_object_id != object_id){
					if(tmpAuths.size() > 0){
						if(authorizationsMap.put(current_object_id, new AuthorizationEntry(current_object_id, tmpAuths.toArray(Authorization.EMPTYARRAY))) != null){
							// should NEVER happen. if it do, then dupolicates exist in DB which is not good.
							Log.log("FATAL ERROR WHEN READING ACTIVITY " + this.id + " in functionality " + this.functionality.getName() + ". " + current_object_id + " AuthorizationEntry HAS BEEN OVERWRITTEN!!!");
						}
						tmpAuths.clear();
					}
					current_object_id = object_id;
				}
				tmpAuths.add(Authorization.create(object_id, field_id, low, high));
			}
			rs.close();
		}catch(Exception e){
			Log.log("Failed to load activity "+id);
			Log.logException(e);
		}
		// The last group is flushed here, after the catch, so rows read before a failure are still
		// kept and the shared tmpAuths is empty for the next Activity.
		if(tmpAuths.size() > 0){
			if(authorizationsMap.put(current_object_id, new AuthorizationEntry(current_object_id, tmpAuths.toArray(Authorization.EMPTYARRAY))) != null){
				// should NEVER happen. if it do, then dupolicates exist in DB which is not good.
				Log.log("FATAL ERROR WHEN READING ACTIVITY " + this.id + " in functionality " + this.functionality.getName() + ". " + current_object_id + " AuthorizationEntry HAS BEEN OVERWRITTEN!!!");
			}
			tmpAuths.clear();
		}
		if(tcodeAuth == null){
			isNoneTcode = true;
		}
	}
	
	@Override
	public String toString() {
		String s = "";
		for(AuthorizationEntry ae : authorizationsMap.values()){
			for(Authorization a : ae.authorizations){
				s+= a.toString()+"\t";
			}
		}
		// The text starts with the tcode's low value, or NONE TCODE, and is followed by every
		// authorization, each ending in a tab.
		return isNoneTcode ? "NONE TCODE\t"+s : tcodeAuth.low+"\t"+s;
	}
	
	private static final ArrayList<Authorization> tmpAuths = new ArrayList<Authorization>();
	private static final PreparedStatement PS_loadActivity = DB.prepareStatement("SELECT object_id, field_number, val_low, val_high FROM sod_activity_fieldvalues WHERE act_id = ? AND IFNULL(CHAR_LENGTH(TRIM(val_low)), 0) > 0 ORDER BY object_id, field_number;");
}
