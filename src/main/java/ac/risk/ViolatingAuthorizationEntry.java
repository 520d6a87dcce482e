package ac.risk;

import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import java.util.ArrayList;

/**
 * One activity of a functionality together with the entry and the authorizations of it that grant
 * that activity.
 */
public class ViolatingAuthorizationEntry {

	public final Activity activity;						//The activity which the user could exploit
	public final AuthorizationEntry violatingEntry;		//The Authorization Entry, where the access rights that lead to the violation are granted
	public final Authorization[] violatingAuthorizations;//An Array of unexpired Authorizations from the entry above.
	//They match the access criteria of the activity.
	
	ViolatingAuthorizationEntry(Activity activity, AuthorizationEntry violatingEntry, Authorization[] violatingAuthorizations) {
		this.activity = activity;
		this.violatingEntry = violatingEntry;
		this.violatingAuthorizations = violatingAuthorizations;
	}
	
	@Override
	public String toString() {
		
		String s = this.activity.toString() + "\t" + this.violatingEntry.role.name + "\t";
		
		for(Authorization a:this.violatingAuthorizations) {
			s += a.toString() + ", ";		
			}
		
		return s;
	}
	
	/**
	 * Matches by identity, not equals: same activity, same entry and the same authorization
	 * objects in any order. Lengths must be equal so that the one-way containment check means the
	 * sets match.
	 */
	public boolean isInList(ArrayList<ViolatingAuthorizationEntry> listOfViolatingEntries) {
		
		for(ViolatingAuthorizationEntry vae:listOfViolatingEntries) {
			
			if(this.activity == vae.activity && this.violatingEntry == vae.violatingEntry && this.violatingAuthorizations.length == vae.violatingAuthorizations.length) {
				
				boolean sameAuthorizations = true;
				
				for(Authorization a:this.violatingAuthorizations) {
					
					boolean inList = false;
					
					for(Authorization vaea:vae.violatingAuthorizations) {
						
						if(vaea == a) {
							
							inList = true;
							
						}
					}
					
					if(!inList) {
						
						sameAuthorizations = false;
						
					}
				}
				
				if(sameAuthorizations) {
					
					return true;
					
				}
			}
		}
		
		return false;
	}
}
