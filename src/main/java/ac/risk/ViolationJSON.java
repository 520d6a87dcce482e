/*
 * Renders the causes of a Violation as a JSON array string, with the layout chosen by risk type.
 * For sod_func, each authorization entry becomes an activity object grouped under its
 * functionality id. Those groups go through ViolationJsonMerge before being returned. crit_tcode,
 * crit_role and sod_role2 are written straight into causeList. Each cause object carries r_id,
 * c_id (-1 when there is no composite) and assign, plus r_auth where that layout includes
 * authorizations.
 */
package ac.risk;

import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import cn.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ViolationJSON {


    /** Crea il Json con le cause della violazione, in base al tipo di rischio.
     * Per "sod_func" le cause vengono raggruppate per funzionalita' e poi unite.
     * */
    static String createJSONCauses(Violation v) {
        JSONArray causeList = new JSONArray();
        HashMap<Integer, JSONObject> causesByFunctionality=new HashMap<>();
        // A type matching no case yields an empty array.
        switch (v.risk.type) {
            case "sod_func":
                // Rows from different bags or functionalities are flattened here; the
                // functionality of each activity decides the group, not the row the entry came
                // from.
                for (ViolatingAuthorizationEntry[] ves : v.violatingAuthorizationEntries) {
                    for (ViolatingAuthorizationEntry ve : ves) {
                        ViolationCause c= new ViolationCause();
                        Activity act= ve.activity;
                        //  create object
                        c.role_id = ve.violatingEntry.role.id;
                        // -1 marks a role assigned without going through a composite.
                        c.composite_id = ve.violatingEntry.fromComposite == null ? -1 : ve.violatingEntry.fromComposite.id;
                        c.authorizations = new ArrayList<>(Arrays.asList(ve.violatingAuthorizations));
                        // Example: entries for activities 7 and 8 of functionality 3 give one
                        // object {func_id:3, acts:[{a_id:7,...},{a_id:8,...}]}.
                        int key = act.functionality.id;
                        // The first entry for a functionality creates its object, and later
                        // entries append to that object's acts array.
                        if(causesByFunctionality.containsKey(key)) {
                            JSONObject cause = createActivityObject(c, act);
                            causesByFunctionality.get(key).getJSONArray("acts").put(cause);
                        }else {
                            JSONObject cause = createActivityObject(c, act);
                            JSONArray causesArray = new JSONArray();
                            causesArray.put(cause);
                            JSONObject funcObject = new JSONObject();
                            funcObject.put("func_id", key);
                            funcObject.put("acts", causesArray);
                            causesByFunctionality.put(key,funcObject);
                        }
                    }
                }
                break;

            case "crit_tcode":
                // Output shape: [{tcode: low value of the tcode authorization, role:[{r_id, c_id,
                // assign, r_auth}, ...]}, ...].
                for (ViolatingTcodeEntry vte : v.causesTcode) {
                    JSONObject outerObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    outerObject.put("tcode", vte.tcodeAuthorization.low);
                    for (AuthorizationEntry ae : vte.violatingEntry) {
                        ViolationCause c = new ViolationCause();
                        c.role_id = ae.role.id;
                        c.composite_id = ae.fromComposite == null ? -1 : ae.fromComposite.id;
                        c.authorizations = Utils.addArrayToArrayList(new ArrayList<Authorization>(), vte.violatingAuthorizations);
                        JSONObject causeJSON = createTCodeObject(c);
                        jsonArray.put(causeJSON);
                    }
                    outerObject.put("role", jsonArray);
                    causeList.put(outerObject);
                }
                break;

            case "crit_role":
                // Only the first row of causesRole is read; the result is a flat array of role
                // objects with no r_auth.
                for (ViolatingRole vr : v.causesRole[0]) {
                    {
                        JSONObject causeJSON = new JSONObject();
                        causeJSON.put("r_id", vr.role.id);
                        causeJSON.put("c_id", vr.composite == null ? -1 : vr.composite.id);
                        causeJSON.put("assign", true);
                        causeList.put(causeJSON);
                    }
                }
                break;

            case "sod_role2":
                // Keeps the grouping with one inner array per role group, so [[A],[C]] stays
                // nested in the output.
                for (ViolatingRole[] vrs : v.causesRole) {
                    JSONArray outerArray = new JSONArray();
                    for (ViolatingRole vr : vrs) {
                        JSONObject causeJSON = new JSONObject();
                        causeJSON.put("r_id", vr.role.id);
                        causeJSON.put("c_id", vr.composite == null ? -1 : vr.composite.id);
                        causeJSON.put("assign", true);
                        outerArray.put(causeJSON);
                    }
                    causeList.put(outerArray);
                }
                break;
        }
        // Only sod_func fills causesByFunctionality, so an empty map means the other formats, or
        // sod_func with no entries, which returns an empty array.
        if(causesByFunctionality.isEmpty()){
            return causeList.toString();
        } else {
           // The merged map replaces the grouped one, and its values are returned in map iteration
           // order, not in cause order.
           causesByFunctionality=ViolationJsonMerge.mergeActivitiesAndRoles(causesByFunctionality);
            List<JSONObject> resultList = new ArrayList<>(causesByFunctionality.values());
            JSONArray jsonArray= new JSONArray(resultList);
            return jsonArray.toString();
        }
    }

    /** Crea l'oggetto della causa per una tcode critica, con l'attributo "r_auth"
     * */
    private static JSONObject createTCodeObject(ViolationCause violationCause) {
        JSONObject causeJSON = new JSONObject();
        causeJSON.put("r_id", violationCause.role_id);
        causeJSON.put("c_id", violationCause.composite_id);
        // assigned is true for every cause built in this class, since nothing here changes its
        // default.
        causeJSON.put("assign", violationCause.assigned);
        causeJSON.put("r_auth", authJsonArray(violationCause.authorizations));
        return causeJSON;
    }

    /** Questo richiama il metodo per costruire l'attributo "role" della causa
     * */
    private static JSONObject createActivityObject( ViolationCause violationCause, Activity activity){
        JSONObject causeJSON= new JSONObject();
        causeJSON.put("a_id", activity.id);
        // role is an array holding a single object, even though each activity cause has exactly
        // one role.
        causeJSON.put("role", createRole(violationCause));
        return causeJSON;
    }

    /** Restituisce un JSONArray con un solo elemento, il ruolo della causa
     * */
    private static JSONArray createRole(ViolationCause violationCause) {
        JSONObject object= new JSONObject();
        JSONArray roleArray= new JSONArray();
        object.put("r_id", violationCause.role_id);
        object.put("c_id", violationCause.composite_id);
        object.put("assign",violationCause.assigned);
        object.put("r_auth",authJsonArray(violationCause.authorizations));
        roleArray.put(object);
        return roleArray;
    }


    /** Crea l'array "r_auth" con le autorizzazioni della causa
     * */
    private static JSONArray authJsonArray(ArrayList<Authorization> auths) {
        // An empty authorization list yields an empty r_auth array, and low and high are copied as
        // stored.
        JSONArray jsonArray = new JSONArray();
        for (Authorization auth : auths) {
            JSONObject authObject = new JSONObject();
            authObject.put("o_id", auth.object_id); // Accedi all'attributo object_id dell'oggetto Authorization
            authObject.put("f_id", auth.field_id); // Accedi all'attributo field_id dell'oggetto Authorization
            authObject.put("low", auth.low); // Accedi all'attributo low dell'oggetto Authorization
            authObject.put("high", auth.high); // Accedi all'attributo high dell'oggetto Authorization
            jsonArray.put(authObject);
        }
        return jsonArray;
    }
}
