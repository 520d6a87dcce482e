package ac.risk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Combines violation JSON that describes the same activities or roles more than once, so each
 * appears a single time.
 */
class ViolationJsonMerge {

	/**
	 * Description: This method merges multiple JSONObject instances within a
	 * HashMap. For each JSONObject, it looks at an array - "acts", containing
	 * multiple JSONObjects. These are compared, and if found to have the same
	 * "a_id" value, their "role" arrays are merged into a single JSONObject.
	 * Roles with the same "r_id" and "c_id" have their "r_auth" arrays merged.
	 * 
	 * @param inputMap A HashMap containing JSONObjects, each with an "acts" array.
	 * 
	 * @return A HashMap with JSONObjects, each containing merged activities and
	 *         roles.
	 */
	public static HashMap<Integer, JSONObject> mergeActivitiesAndRoles(HashMap<Integer, JSONObject> inputMap) {
		HashMap<Integer, JSONObject> mergedMap = new HashMap<>();

		for (Map.Entry<Integer, JSONObject> entry : inputMap.entrySet()) {
			int key = entry.getKey();
			JSONObject inputObject = entry.getValue();

			JSONArray activities = inputObject.getJSONArray("acts");
			HashMap<Integer, JSONObject> mergedActivities = new HashMap<>();

			for (int i = 0; i < activities.length(); i++) {
				JSONObject activity = activities.getJSONObject(i);
				int actId = activity.getInt("a_id");

				// The first activity object seen for an a_id is the one kept. Role arrays from
				// later duplicates are merged into it in place, which changes the input objects.
				if (mergedActivities.containsKey(actId)) {
					JSONObject mergedActivity = mergedActivities.get(actId);
					mergeRoles(mergedActivity.getJSONArray("role"), activity.getJSONArray("role"));
				} else {
					mergedActivities.put(actId, activity);
				}
			}

			// The order of the merged acts comes from HashMap iteration, not from the input order.
			JSONArray mergedActivitiesArray = new JSONArray(mergedActivities.values());
			// Copied through a string so that replacing "acts" does not alter the input object.
			// The role arrays merged earlier are already changed, however.
			JSONObject mergedObject = new JSONObject(inputObject.toString());
			mergedObject.put("acts", mergedActivitiesArray);

			mergedMap.put(key, mergedObject);
		}

		return mergedMap;
	}

	private static void mergeRoles(JSONArray target, JSONArray source) {
		for (int i = 0; i < source.length(); i++) {
			JSONObject sourceRole = source.getJSONObject(i);
			if (!targetContainsRoleWithSameId(target, sourceRole)) {
				target.put(sourceRole);
			}
		}
	}

	/**
	 * Also merges the r_auth arrays as a side effect whenever a match is found. Roles match on
	 * r_id together with c_id, so the same role under two different composite roles stays
	 * separate.
	 */
	private static boolean targetContainsRoleWithSameId(JSONArray target, JSONObject sourceRole) {
		for (int i = 0; i < target.length(); i++) {
			JSONObject targetRole = target.getJSONObject(i);
			if (targetRole.getInt("r_id") == sourceRole.getInt("r_id")
					&& targetRole.getInt("c_id") == sourceRole.getInt("c_id")) {
				mergeJsonArray((targetRole.getJSONArray("r_auth")), (sourceRole.getJSONArray("r_auth")));
				return true;
			}
		}
		return false;
	}

	/**
	 * Authorizations match only when o_id, f_id, low and high are all equal. Any difference keeps
	 * both entries.
	 */
	private static boolean targetContainsObjectWithSameId(JSONArray target, JSONObject sourceObject) {
		for (int i = 0; i < target.length(); i++) {
			JSONObject targetObject = target.getJSONObject(i);
			if (targetObject.getInt("o_id") == sourceObject.getInt("o_id")
					&& targetObject.getInt("f_id") == sourceObject.getInt("f_id")
					&& targetObject.getString("low").equals(sourceObject.getString("low"))
					&& targetObject.getString("high").equals(sourceObject.getString("high"))) {
				return true;
			}
		}
		return false;
	}

	// Adds the objects from source that are not yet present in target
	private static void mergeJsonArray(JSONArray target, JSONArray source) {
		for (int i = 0; i < source.length(); i++) {
			JSONObject sourceObject = source.getJSONObject(i);
			if (!targetContainsObjectWithSameId(target, sourceObject)) {
				target.put(sourceObject);
			}
		}
	}

	/**
	 * Combines the "cause" of each JSONObject in a JSONArray into a single "cause"
	 * value (array) and returns a new JSONArray containing only this cause.
	 * 
	 * @param inputArray A JSONArray of JSONObjects, each with a "cause" array.
	 * @return A new JSONArray containing a single JSONObject. The JSONObject has a
	 *         key "cause" whose value is an array of JSONObjects. These are
	 *         extracted from the input objects. The JSONArray format is as follows:
	 *         <pre>
	 * {	
	 *     "cause": [ {...}, {...} ]
	 * }
	 * </pre>
	 * 
	 */
	public static JSONArray combineCauses(JSONArray inputArray) {
		JSONArray combinedArray = new JSONArray();
		JSONArray causesArray = new JSONArray();

		for (int i = 0; i < inputArray.length(); i++) {
			JSONObject obj = inputArray.getJSONObject(i);
			JSONArray causes = obj.getJSONArray("cause");

			for (int j = 0; j < causes.length(); j++) {
				causesArray.put(causes.getJSONObject(j));
			}
		}

		JSONObject causesObject = new JSONObject();
		causesObject.put("cause", causesArray);
		combinedArray.put(causesObject);

		return combinedArray;
	}

}
