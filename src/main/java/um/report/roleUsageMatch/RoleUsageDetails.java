/*
 * Writes two CSV reports from the maps built by RoleUsageDataGetter and the per-user objects built
 * by getCoverage. roleUsageDetails writes one row for each pair of a user code and a role that
 * contains it. While doing so it fills each object's percentage, extra and matching-code maps,
 * keyed by role name. writeExtraContent reads those maps, so it expects roleUsageDetails to have
 * run first. For each user it greedily picks roles, writing one row per pick, until every used
 * code is covered or coverage stops improving. Both methods return false as soon as a line cannot
 * be written.
 */
package um.report.roleUsageMatch;

import cn.Log;
import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import um.UsageRole;
import um.report.Parameters;

class RoleUsageDetails {

	/**
	 * Resolves the code name to an id within the given system and client, then reads that code's
	 * description.
	 */
	private static String getTcodeDesc(String tcodeName, String system, String client) {
		int tcodeID = Tcode.getIdFromName(tcodeName, system, client);
		return Tcode.getById(tcodeID).description;
	}

	public static boolean roleUsageDetails(CSVline line, ArrayList<UsageMatchObject> userObjects, Task task, Parameters params, Translator translator, HashMap<Integer, String[]> usageByRole, HashMap<String, String[]> usageByUser) {

		// Initialize decimal format
		DecimalFormat decimalFormat = new DecimalFormat("0.00%");

		// Iterate through userObjects
		for (UsageMatchObject user : userObjects) {
			String userName = user.getUserName();
			task.setStatusDetails(translator.getText("Analyzing..."));

			String[] userTcodes = usageByUser.get(userName);
			// The user names come from the keys of usageByUser in getCoverage, so a lookup here
			// finds an entry.
			int noOfUserTcodes = userTcodes.length;

			SapUser sapUser = new SapUser(userName, params.system, params.client);

			// Iterate through user's tcodes
			for (String userTcode : userTcodes) {

				UsageRole role = null;

				// Iterate through roles sharing tcodes with the user
				for (Integer role_id : user.getCount().keySet()) {

					if (UsageRole.exists(role_id)) {
						role = UsageRole.getExisting(role_id);
					}

					if(!UsageRole.exists(role_id)){
							Log.log("didnt exist");
					}

					// Details for current role
					String[] roleTcodes =  usageByRole.get(role_id);
					int noOfRoleTcodes = roleTcodes.length;
					int count = user.getCount().get(role_id);
					// The role's share of the user's codes. Example: 3 shared out of 4 user codes
					// gives 75.0. The extra is the role's code count minus the shared count, for
					// example 10 − 3 = 7. These values are recomputed with the same result on
					// every pass over userTcodes, so the map entries are simply overwritten.
					double percentage = ((double) count / noOfUserTcodes) * 100;
					user.addPercentage(role.name, percentage);
					Integer extra = noOfRoleTcodes - count;
					user.addExtraCount(role.name, extra);

					user.addMatchingTcodes(role.name, new ArrayList<>(Arrays.asList(roleTcodes)));

					// Iterate through role's tcodes
					for (String tcode : roleTcodes) {

						// A row is written only when the role holds the current user code. The
						// result is one row per user code per role containing it, and more if the
						// role lists that code more than once.
						if (tcode.equals(userTcode)) {

							line.add(userName);
							line.add(tcode);
							// The "0.00%" pattern multiplies by 100, so the value is divided
							// first: 75.0 becomes 0.75, which prints as "75.00%".
							String formattedPercentage = decimalFormat.format(percentage / 100.0);
							line.add(formattedPercentage);
							line.add(count + " / " + noOfUserTcodes);
							line.add(extra.toString());
							line.add(role.name);
							line.add(String.join(", ", roleTcodes));

							// Optional columns are appended in this fixed order, each depending on
							// its flag.
							if (params.getBoolean("addTcodeDesc")) {
								line.add(getTcodeDesc(tcode, params.system, params.client));
							}

							if (params.getBoolean("addRoleDesc")) {
								line.add(role.description);
							}

							if (params.getBoolean("addRoleSapStar")) {
								line.add(role.getSapStarLicense(translator));
							}

							if (params.getBoolean("addCat")) {
								line.add(role.getLicenseCategoryName());
							}

							if (params.getBoolean("addRoleAttr")) {
								line.add(role.getRoleJournalAttributeOutput());
							}

							if (params.getBoolean("addGroup")) {
								line.add(sapUser.getUserGroup());
							}

							if (params.getBoolean("addName")) {
								line.add(sapUser.getFirstName() + " " + sapUser.getLastName());
							}

							if (params.getBoolean("addEmail")) {
								line.add(sapUser.getEmail());
							}

							// A failed write ends the whole report immediately, not only this
							// user.
							if(!line.write()){
								Log.log("RoleUsageDetails: UM Report Usage Report has no more space, returning false");
								return false;
							}
						}

					}
				}
			}
		}
		return true;
	}

	public static boolean writeExtraContent(CSVline line, boolean sortbyExtra, ArrayList<UsageMatchObject> userObjects, HashMap<String, String[]> usageByUser, Parameters params) {

		// Iterate through the userList
		for (UsageMatchObject user : userObjects) {
			boolean running = true;

			SapUser sapUser = new SapUser(user.getUserName(), params.system, params.client);

			// runComparison replaces the maps of currentUser through setters. That changes only
			// currentUser's fields, so user keeps the maps filled by roleUsageDetails.
			UsageMatchObject currentUser = new UsageMatchObject(user.getUserName(),
					user.getExtraCount(),
					user.getPercentage(),
					user.getMatchingTcodes()
			);


			Log.log("did current user instiate: "+ currentUser.getUserName()+ "get Extra " +currentUser.getExtraCount());

			// assignedTcodes collects the codes of every role picked so far and may hold
			// duplicates. missingList is a fixed copy of the user's used codes. lastIteration
			// holds the missing count after the previous pick and starts at 0.
			ArrayList<String> assignedTcodes = new ArrayList<>();
			ArrayList<String> usedTcodes = new ArrayList<>(Arrays.asList(usageByUser.get(user.getUserName())));
			ArrayList<String> missingList = new ArrayList<>(Arrays.asList(usageByUser.get(user.getUserName())));
			Integer lastIteration = 0;
			Integer extra = 0;

			List<String> sortedKeys = new ArrayList<String>();
			String role ="";

			while (running == true) {

				if (sortbyExtra == true) {
					// The ranking is recomputed on every pass, and the top key is the role picked
					// in this pass.
					sortedKeys = currentUser.sortByExtra();
				} else {
					sortedKeys = currentUser.sortByPercent();
				}

				if (sortedKeys.size() > 0) {

					// Get the first element (top key)
					role = sortedKeys.get(0);

					// Add the top role's tcodes to assignedTcodes list

					assignedTcodes.addAll(currentUser.getMatchingTcodes().get(role));

					// Missing
					ArrayList<String> missingTcodes = new ArrayList<>(missingList);
					// Missing means the used codes that no role picked so far grants.
					missingTcodes.removeAll(assignedTcodes);

					// Extra per role
					ArrayList<String> extraTcodes = new ArrayList<>(currentUser.getMatchingTcodes().get(role));
					// These are the picked role's codes that the user never ran. The running total
					// in extra adds them up across all picks.
					extraTcodes.removeAll(usedTcodes);

					// Convert ArrayLists to HashSets for efficient intersection

					Set<String> intersectionSet = new HashSet<>(usedTcodes);
					// The distinct used codes that the picked roles cover.
					intersectionSet.retainAll(new HashSet<>(assignedTcodes));

					// Convert the HashSet back to an array
					String[] coveredTcodes = intersectionSet.toArray(new String[0]);

					// Covered percentage
					double percentage = 100.0 - (((double) missingTcodes.size() / usedTcodes.size()) * 100);

					// Extra count
					Integer extraTcodesNum = extraTcodes.size();
					extra = extra + extraTcodesNum;

					String covered = coveredTcodes.length + " / " + usedTcodes.size();

					if (params.getBoolean("addGroup")) {
						line.add(sapUser.getUserGroup());
					}

					if (params.getBoolean("addName")) {
						line.add(sapUser.getFirstName() + " " + sapUser.getLastName());
					}

					if (params.getBoolean("addEmail")) {
						line.add(sapUser.getEmail());
					}

					DecimalFormat decimalFormat = new DecimalFormat("0.00%");
					String formattedPercentage = decimalFormat.format(percentage / 100.0);

					line.add(user.getUserName());
					line.add(formattedPercentage); // Percentage as a formatted string
					line.add(covered);
					line.add(extra.toString());
					line.add(extraTcodesNum.toString());
					line.add(role);
					line.add(String.join(", ", missingTcodes));
					line.add(String.join(", ", extraTcodes));

					if (!line.write()) {
						return false;
					}

					Log.log("should trigger? " +lastIteration+" is equal to "+ missingTcodes.size() +" "+(lastIteration == missingTcodes.size() ));

					if (missingTcodes.size() == 0) {
						// If "used" tcodes are all matched then just stop
						Log.log("Stop looking as usage is covered");
						running = false;
						break;
					}



					// A missing count of 0 has already stopped the loop above, so the starting
					// value 0 of lastIteration cannot trigger this check on the first pass.
					if (lastIteration == missingTcodes.size()) {
						// If the number of missing tcodes did not change since the last iteration then stop
						Log.log("Stop looking as coverage is not improving by adding more roles");
						running = false;
						break;
					}

					// Narrows the candidates to roles that still hold a missing code. Every code
					// of the just-picked role is now assigned, so that role drops out. When no
					// candidate remains, the next pass finds no keys and stops.
					sortedKeys = runComparison(missingTcodes, currentUser, sortedKeys, sortbyExtra);


					lastIteration = missingTcodes.size();
					Log.log("done loop. ");
				}

				// end of if statement
				else{
					running = false;
					break;
				}

			} // end of while loop
		} // end of user loop


		Log.log("does it ever return?");
		return true;
	}

	/**
	 * Rebuilds the user's maps so they contain only roles that hold at least one missing code. For
	 * each such role, the percentage becomes its share of the missing codes and the extra becomes
	 * its remaining codes. Example: missing [A,B] and role [A,C,D] give 50.0 and extra 2.
	 */
	private static  List<String> runComparison(ArrayList<String> missingTcodes, UsageMatchObject user, List<String> sortedRoles, boolean sortbyExtra){


		// Declare new lists and maps
		HashMap<String, ArrayList<String>> newRoleTcodes = new HashMap<>();
		HashMap<String, Double> newPercentage = new HashMap<>();
		HashMap<String, Integer> newExtra = new HashMap<>();


		for (String role : sortedRoles) {

			ArrayList<String> currentlyUsed = new ArrayList<>(user.getMatchingTcodes().get(role));


			// If there is at least one match
			for(String tcode : currentlyUsed) {

				// The first missing code found is enough. The break ensures each role is scored
				// only once.
				if (missingTcodes.contains(tcode)) {

					newRoleTcodes.put(role, currentlyUsed);

					Integer intersectCount = countIntersection(missingTcodes, currentlyUsed);

					double newPercent = (((double) intersectCount/missingTcodes.size()) *100);
					newPercentage.put(role, newPercent);
					newExtra.put(role, currentlyUsed.size()-intersectCount);

					// Exit the comparison
					break;

				}
			}



		}

		user.setMatchingTcodes(newRoleTcodes);
		user.setExtraCount(newExtra);
		user.setPercentage(newPercentage);

		// Sort new list
		List<String> sortedKeys = new ArrayList<String>();
		if(sortbyExtra == true){
			sortedKeys = user.sortByExtra();
		}
		else {
			sortedKeys = user.sortByPercent();
		}

		// Return new list
		return sortedKeys;
	}



	/**
	 * Counts the elements of list2 that also appear in list1. A duplicate in list2 is counted each
	 * time it occurs.
	 */
	private static Integer countIntersection(ArrayList<String> list1,ArrayList<String> list2) {

		Set<String> set = new HashSet<>(list1);
		Integer count = 0;

		// Iterate over list2 and count occurrences
		for (String element : list2) {
			if (set.contains(element)) {
				count++;
			}
		}

		// Return the count of intersection
		return count;
	}}
