/*
 * Turns the JSON cause list attached to a risk violation into typed role and authorization
 * objects, then flattens them into report rows. The constructor decodes at once, choosing one of
 * three shapes by risk.type: sod_func (functions, activities, roles, authorizations), crit_tcode
 * (tcodes, roles, authorizations) or sod_role2 (groups of roles). Only the matching list is filled
 * and the other two stay null. simulationReportOutput and getAllRoles then read those decoded
 * lists, switching on the same type strings, so a type string changed in one switch must also
 * change in the other.
 */
package ac.risk;

import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.report.RiskOutputHelper;

import cn.Log;
import cn.Role;
import cn.Translator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViolationJSONExtractor {

	private Integer ruleId;
	private Risk risk;
	/**
	 * Raw cause JSON as given; the shape it must have depends on risk.type, as read by the three
	 * decoders below.
	 */
	private JSONArray causeList;
	/**
	 * Decoded results: at most one of these three lists is non-null after construction, the one
	 * matching risk.type.
	 */
	private ArrayList<JsonSODFunc> sodfuncs;
	private ArrayList<JsonSODRoles> sodRoles;
	private ArrayList<JsonCritTcode> critTcodes;

	public ViolationJSONExtractor(Risk risk, JSONArray causeList) {
		this.causeList = causeList;
		this.risk = risk;
		// Decoding runs in the constructor, so the getters return finished data, or null when risk
		// or causeList was null or the type is not one of the three known ones.
		decodeByType();
	}

	public Integer getRuleId() {
		return ruleId;
	}

	public Risk getRisk() {
		return risk;
	}

	public ArrayList<JsonSODFunc> getDecodedSodFuncs() {
		return sodfuncs;
	}

	public ArrayList<JsonSODRoles> getDecodedSodRoles() {
		return sodRoles;
	}

	public ArrayList<JsonCritTcode> getDecodedCritTcodes() {
		return critTcodes;
	}

	/**
	 * Builds spreadsheet rows that start with rowId, the translated risk type, signature, name,
	 * translated system reaction, approver text, description and user. For sod_func and crit_tcode
	 * there is one row per authorization, with 13 columns ending in role, composite role or empty,
	 * function name (empty for crit_tcode), authorization object name and authorization text. For
	 * sod_role2 there is one row per role, with 12 columns ending in role, composite or empty and
	 * two empty cells. An unknown type only logs and returns an empty list.
	 */
	public ArrayList<String[]> simulationReportOutput(Integer rowId, String user, Translator translator) {
		Log.log("ac/risk.ViolationJsonExtractor simulationReportOutput creating content for simulation report");

		ArrayList<String[]> excelRows = new ArrayList<String[]>();

		String riskType = translator.getText(Risk.riskTypeLookUp(risk.type));
		String riskSig = risk.signature;
		String riskName = risk.name;
		String systemReaction = translator.getText(RiskOutputHelper.warningLookUp(risk.warning));
		String approvers = RiskOutputHelper.getApproversAsText(risk.multi_approver);
		String description = risk.description;

		switch (risk.type) {
		
		case "sod_func": {
			
			ArrayList<JsonSODFunc> funcs = getDecodedSodFuncs();
			ArrayList<JsonSODAct> activities;
			ArrayList<JsonSODRole> roles;
			ArrayList<Authorization> auths;

			for (JsonSODFunc func : funcs) {
				activities = func.getActs();
				String funcName = func.getFunc().getName();

				for (JsonSODAct activity : activities) {
					roles = activity.getRoles();
					// Reset per activity, so a role is listed once per activity but can reappear
					// under another activity or function; a repeated role name within the same
					// activity is skipped together with its authorizations.
					ArrayList<String> processedRoles = new ArrayList<String>();

					for (JsonSODRole role : roles) {
						String roleName = role.getRole().name;

						if (!processedRoles.contains(roleName)) {
							processedRoles.add(roleName);
							auths = role.getAuthorizations();
							// isComposite is true only after setCompositeRole ran, that is when
							// the decoder saw a c_id other than -1; it decides whether the
							// composite column gets a name or stays empty.
							if (role.isComposite) {
								
								// A role whose authorization list is empty yields no row at all.
								for (Authorization auth : auths) {
									String[] row = {rowId.toString(), riskType, riskSig, 
											riskName, systemReaction, approvers, 
											description, user, roleName, role.getCompositeRole().name, 
											funcName, AuthObject.getNameFromId(auth.object_id), auth.toString()};
									excelRows.add(row);
								}
							} else {
								
								for (Authorization auth : auths) {
									String[] row = {rowId.toString(), riskType, riskSig, 
											riskName, systemReaction, approvers, 
											description, user, roleName, "", funcName, 
											AuthObject.getNameFromId(auth.object_id), auth.toString()};
									excelRows.add(row);
								}
							}

						}
					}
				}
			}
			Log.log("ac/risk/ViolationJsonExtractor simulationReportOutput finished with SoD Function info for "
					+ riskName);
			break;
		}

		case "crit_tcode": {
			
			ArrayList<JsonCritTcode> tcodes = getDecodedCritTcodes();
			ArrayList<JsonSODRole> roles;
			ArrayList<Authorization> auths;

			for (JsonCritTcode tcode : tcodes) {
				roles = tcode.getRoles();
				// Same role-name dedup as for functions, but scoped to a single tcode.
				ArrayList<String> processedRoles = new ArrayList<String>();

				for (JsonSODRole role : roles) {
					String roleName = role.getRole().name;

					if (!processedRoles.contains(roleName)) {
						processedRoles.add(roleName);
						auths = role.getAuthorizations();
						if (role.isComposite) {

							for (Authorization auth : auths) {
								String[] row = {rowId.toString(), riskType, riskSig, 
										riskName, systemReaction, approvers, 
										description, user, roleName, role.getCompositeRole().name, 
										"", AuthObject.getNameFromId(auth.object_id), auth.toString()};
								excelRows.add(row);
							}
						} else {
							
							for (Authorization auth : auths) {
								String[] row = {rowId.toString(), riskType, riskSig,
										riskName, systemReaction, approvers, 
										description, user, roleName, "", "", 
										AuthObject.getNameFromId(auth.object_id),auth.toString()};
								excelRows.add(row);
							}
						}
					}
				}
			}
			Log.log(
					"ac/risk/ViolationJsonExtractor simulationReportOutput finished with Crit Tcode info for "
								+ riskName);
			break;
		}

		case "sod_role2": {
			ArrayList<JsonSODRoles> rolesCollection = getDecodedSodRoles();
			ArrayList<JsonSODRole> roles;
			
			// Declared outside the loop, so for sod_role2 a role name appears at most once across
			// all groups; for example, role A in groups 1 and 2 gives one row.
			ArrayList<String> processedRoles = new ArrayList<String>();

			for (JsonSODRoles roleCollection : rolesCollection) {
				roles = roleCollection.getRoles();
				for (JsonSODRole role : roles) {
					String roleName = role.getRole().name;

					if (!processedRoles.contains(roleName)) {
						processedRoles.add(roleName);
						if (role.isComposite) {

							// No authorizations are decoded for this type, so there is one row per
							// distinct role, with the function and authorization columns left
							// empty.
							String[] row = {rowId.toString(), riskType, riskSig,
									riskName, systemReaction, approvers, 
									description, user, roleName, role.getCompositeRole().name, 
									"", ""};
							excelRows.add(row);
						} else {

							String[] row = {rowId.toString(), riskType, riskSig,
									riskName, systemReaction, approvers, 
									description, user, roleName, "", "", ""};
							excelRows.add(row);
						}
					}
				}
			}
			Log.log(
					"ac/risk/ViolationJsonExtractor simulationReportOutput finished with SoD Role info for "
								+ riskName);
			break;
		}
		
		default: {
			Log.log("ac/risk/ViolationJsonExtractor simulationReportOutput default trigger, unknown risk type");

			break;
		}
		}
		return excelRows;
	}
	
	/**
	 * Flattens the roles of every activity of every decoded function, keeping duplicates; for
	 * crit_tcode and sod_role2 risks sodfuncs is null, so the result is empty.
	 */
	public List<JsonSODRole> getAllRoles() {
		List<JsonSODRole> out = new ArrayList<>();
		
		if (sodfuncs != null) {
			for (JsonSODFunc f : sodfuncs) {
				out.addAll(f.getRoles());
			}
		}
		
		return out;
	}

	private void decodeByType() {

		// Leaves all three lists null when either input is missing.
		if (risk != null && causeList != null) {

			switch (risk.type) {
			case "crit_tcode":
				critTcodes = decodeCritTcodes(causeList);
				break;

			case "sod_func":
				sodfuncs = decodeSoDFuncJson(causeList);
				break;

			case "sod_role2":
				sodRoles = decodeSODRoles(causeList);
				break;

			default:
				Log.log("ac/risk/ViolationJSONExtractor.java found no type for decoder");
				break;
			}
		}
	}

	/**
	 * Expects an array of arrays: each inner array becomes one role group, and each element is an
	 * object with r_id, c_id and assign. An empty inner array still adds an empty group.
	 */
	private ArrayList<JsonSODRoles> decodeSODRoles(JSONArray causeList) {
		Log.log("ac/risk/decodeSODRoles.java decoding json SoD Role");
		ArrayList<JsonSODRoles> allRoleGroups = new ArrayList<>();

		for (int i = 0; i < causeList.length(); i++) {
			JSONArray innerArray = causeList.getJSONArray(i);

			JsonSODRoles roleGroup = new JsonSODRoles();
			for (int j = 0; j < innerArray.length(); j++) {
				JSONObject roleObj = innerArray.getJSONObject(j);

				int rId = roleObj.getInt("r_id");
				int cId = roleObj.getInt("c_id");
				boolean assign = roleObj.getBoolean("assign");

				JsonSODRole jsonRole = new JsonSODRole();
				Role baseRole = Role.getById(rId);
				jsonRole.setRole(baseRole);

				// A c_id of -1 marks a role with no composite parent; any other value is looked up
				// and flags the role as composite.
				if (cId != -1) {
					Role composite = Role.getById(cId);
					jsonRole.setCompositeRole(composite);
				}
				jsonRole.setAssign(assign);
				roleGroup.addRole(jsonRole);
			}

			allRoleGroups.add(roleGroup);
		}

		return allRoleGroups;
	}

	/**
	 * Expects objects with a tcode string and a role array. Each role carries r_id, c_id, assign
	 * and an r_auth array of o_id, f_id, low and high entries that become Authorization objects.
	 * Missing keys or wrong types make the org.json getters throw JSONException, which is not
	 * caught here.
	 */
	public ArrayList<JsonCritTcode> decodeCritTcodes(JSONArray array) {
		Log.log("ac/risk/decodeCritTcode.java decoding json for Crit Tcode ");

		ArrayList<JsonCritTcode> list = new ArrayList<JsonCritTcode>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject tcodeObj = array.getJSONObject(i);
			String tcode = tcodeObj.getString("tcode");

			JsonCritTcode crit = new JsonCritTcode();
			crit.setTcode(tcode);

			JSONArray rolesArray = tcodeObj.getJSONArray("role");
			for (int j = 0; j < rolesArray.length(); j++) {
				JSONObject roleObj = rolesArray.getJSONObject(j);

				int rId = roleObj.getInt("r_id");
				int cId = roleObj.getInt("c_id");

				JsonSODRole jsonRole = new JsonSODRole();
				// An r_id of 0 leaves both role and composite unset, so getRole returns null for
				// that entry; assign and authorizations are still read.
				if (rId != 0) {
					jsonRole.setRole(Role.getById(rId));
					if (cId != -1) {
						jsonRole.setCompositeRole(Role.getById(cId));
					}
				}

				jsonRole.setAssign(roleObj.getBoolean("assign"));

				JSONArray rAuthArray = roleObj.getJSONArray("r_auth");
				ArrayList<Authorization> authList = new ArrayList<Authorization>();
				for (int k = 0; k < rAuthArray.length(); k++) {
					JSONObject authObj = rAuthArray.getJSONObject(k);
					Authorization auth = Authorization.create(authObj.getInt("o_id"), authObj.getInt("f_id"),
							authObj.getString("low"), authObj.getString("high"));
					authList.add(auth);
				}
				jsonRole.setAuth(authList);
				crit.addRole(jsonRole);
			}
			list.add(crit);
		}
		return list;
	}

	/**
	 * Expects objects holding func_id and an "acts" array. Each act holds a numeric "a_id", kept
	 * as a string, plus a "role" array shaped like the crit_tcode roles.
	 */
	private ArrayList<JsonSODFunc> decodeSoDFuncJson(JSONArray funcArray) {
		Log.log("ac/risk/decodeSODFuncJson.java decoding json for SoD Func");

		ArrayList<JsonSODFunc> funcs = new ArrayList<JsonSODFunc>();

		for (int i = 0; i < funcArray.length(); i++) {
			JSONObject funcObj = funcArray.getJSONObject(i);

			JsonSODFunc jsonSodFunc = new JsonSODFunc();
			jsonSodFunc.setFunc(Functionality.getById(funcObj.getInt("func_id")));

			JSONArray acts = funcObj.getJSONArray("acts");
			ArrayList<JsonSODAct> actList = new ArrayList<JsonSODAct>();

			for (int j = 0; j < acts.length(); j++) {
				JSONObject actObj = acts.getJSONObject(j);

				JsonSODAct jsonSodAct = new JsonSODAct();
				jsonSodAct.setActivity("" + actObj.getInt("a_id"));

				JSONArray roles = actObj.getJSONArray("role");
				ArrayList<JsonSODRole> roleList = new ArrayList<JsonSODRole>();
				for (int k = 0; k < roles.length(); k++) {
					JSONObject roleObj = roles.getJSONObject(k);
					int rId = roleObj.getInt("r_id");
					int cId = roleObj.getInt("c_id");

					JsonSODRole jsonSodRole = new JsonSODRole();
					// Applies the same r_id 0 and c_id -1 rules as decodeCritTcodes; the base role
					// is set in both branches, so only the composite differs.
					if (rId != 0) {
						if (cId != -1) {
							jsonSodRole.setRole(Role.getById(rId));
							jsonSodRole.setCompositeRole(Role.getById(cId));
						} else {
							jsonSodRole.setRole(Role.getById(rId));
						}
					}

					jsonSodRole.setAssign(roleObj.getBoolean("assign"));

					JSONArray rAuthArray = roleObj.getJSONArray("r_auth");
					ArrayList<Authorization> authList = new ArrayList<Authorization>();
					for (int m = 0; m < rAuthArray.length(); m++) {
						JSONObject authObj = rAuthArray.getJSONObject(m);
						Authorization auth = Authorization.create(authObj.getInt("o_id"), authObj.getInt("f_id"),
								authObj.getString("low"), authObj.getString("high"));
						authList.add(auth);
					}

					jsonSodRole.setAuth(authList);
					roleList.add(jsonSodRole);
				}
				jsonSodAct.setRoles(roleList);
				actList.add(jsonSodAct);
			}
			jsonSodFunc.setActs(actList);
			funcs.add(jsonSodFunc);
		}
		return funcs;
	}

	/**
	 * Holds one inner array of a sod_role2 cause list; the list starts empty and addRole appends
	 * to it.
	 */
	private class JsonSODRoles {

		private ArrayList<JsonSODRole> roles = new ArrayList<JsonSODRole>();

		private ArrayList<JsonSODRole> getRoles() {
			return roles;
		}

		private void setRoles(ArrayList<JsonSODRole> roles) {
			this.roles = roles;
		}

		private void addRole(JsonSODRole role) {
			roles.add(role);
		}

	}

	/**
	 * One decoded sod_func entry: the Functionality looked up by func_id, plus its activities.
	 */
	private class JsonSODFunc {
		private Functionality func;
		private ArrayList<JsonSODAct> acts = new ArrayList<JsonSODAct>();

		private Functionality getFunc() {
			return func;
		}

		private void setFunc(Functionality func) {
			this.func = func;
		}

		private ArrayList<JsonSODAct> getActs() {
			return acts;
		}

		private void setActs(ArrayList<JsonSODAct> acts) {
			this.acts = acts;
		}
		
		/**
		 * Builds a new list on each call, so callers can change it without altering the
		 * activities' own lists; null acts or null role lists are skipped.
		 */
		public ArrayList<JsonSODRole> getRoles(){
			ArrayList<JsonSODRole> allRoles = new ArrayList<>();			
			if (acts != null) {
				for (JsonSODAct act: acts) {
					if (act.getRoles() != null)
						allRoles.addAll(act.getRoles());
				}
			}
			return allRoles;
		}
	}

	/**
	 * a_id holds the activity id as text, as set by decodeSoDFuncJson.
	 */
	private class JsonSODAct {
		private String a_id;
		private ArrayList<JsonSODRole> roles = new ArrayList<JsonSODRole>();

		private String getActivity() {
			return a_id;
		}

		private void setActivity(String a_id) {
			this.a_id = a_id;
		}

		private ArrayList<JsonSODRole> getRoles() {
			return roles;
		}

		private void setRoles(ArrayList<JsonSODRole> roles) {
			this.roles = roles;
		}

		private void addRole(JsonSODRole role) {
			roles.add(role);
		}
	}

	/**
	 * Public, unlike the other holders, but still a non-static inner class, so each instance is
	 * tied to an enclosing ViolationJSONExtractor.
	 */
	public class JsonCritTcode {
		private String tcode;
		private ArrayList<JsonSODRole> roles = new ArrayList<>();

		public void setTcode(String tcode) {
			this.tcode = tcode;
		}

		public String getTcode() {
			return tcode;
		}

		public ArrayList<JsonSODRole> getRoles() {
			return roles;
		}

		public void addRole(JsonSODRole role) {
			this.roles.add(role);
		}

	}

	/**
	 * One role occurrence inside a cause: the base role, an optional composite parent, the assign
	 * flag and the role's authorizations.
	 */
	private class JsonSODRole {
		private Role role;
		private Role composite_role;
		private boolean assign;
		private boolean isComposite = false;
		private ArrayList<Authorization> r_auth = new ArrayList<Authorization>();

		private Role getRole() {
			return role;
		}

		private Role getCompositeRole() {
			return composite_role;
		}

		private void setRole(Role role) {
			this.role = role;
		}

		/**
		 * Setting a composite is the only way isComposite turns true, and it stays true even if
		 * null is passed.
		 */
		private void setCompositeRole(Role composite_role) {
			this.composite_role = composite_role;
			isComposite = true;
		}

		private boolean isAssign() {
			return assign;
		}

		private void setAssign(boolean assign) {
			this.assign = assign;
		}

		private ArrayList<Authorization> getAuthorizations() {
			return r_auth;
		}

		private void setAuth(ArrayList<Authorization> r_auth) {
			this.r_auth = r_auth;
		}
	}

}
