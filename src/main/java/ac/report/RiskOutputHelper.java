package ac.report;

import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.analysis.OrgLevel;
import ac.risk.Activity;
import ac.risk.Approver;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class that puts some helper functions for risk output all together.
 */
public class RiskOutputHelper {

    /**
     * Returns an array with all possible warning reactions. Basically from 0 to 4.
     *
     * @return An integer array of the possible warning values.
     */
    public static int[] getWarningReactions() {
        // Values match the cases handled by warningLookUp; a value added here needs a matching
        // case there, or it will show as "Unknown".
        return new int[]{Risk.WARNING_NONE, Risk.WARNING_DISPLAY, Risk.WARNING_DOCUMENTATION, Risk.WARNING_PREVENT, Risk.WARNING_WORKFLOW};
    }

    /**
     * Looks up the explanation for each internal warning code.
     *
     * @param warning The internal warning code.
     * @return A human-readable text.
     */
    public static String warningLookUp(int warning) {
        switch (warning) {
            case Risk.WARNING_NONE:
                return "None";
            case Risk.WARNING_DISPLAY:
                return "Display Message";
            case Risk.WARNING_DOCUMENTATION:
                return "Require Documentation";
            case Risk.WARNING_PREVENT:
                return "Prevent Action";
            case Risk.WARNING_WORKFLOW:
                return "Approval Workflow";
            default:
                return "Unknown";
        }
    }
    /**
     * Prepared once, on first use, and reused for every later lookup. It is shared static state,
     * so concurrent callers would overwrite each other's parameter.
     */
    private static PreparedStatement PS_LOAD_MESSAGE = null;
    /**
     * Cache of message id to text. A null from the query is cached too, so a missing message is
     * queried only once. A failed query caches nothing and is retried on the next call.
     */
    private static final HashMap<Integer, String> RISK_MESSAGES = new HashMap<>();

    /**
     * Looks up the message of an risk.
     * Messages are stored in a table, and are referenced by id. Since the same are
     * going to be referenced multiple times, we keep track of those who have been 
     * loaded and do not do it again.
     *
     * @param text_response_id The id of the message.
     * @return The unvarnished message.
     */
    public static String getMsgFromId(int text_response_id) {
        // containsKey rather than a null check, so a cached null result counts as already loaded.
        if (!RISK_MESSAGES.containsKey(text_response_id)) {
            try {
                if (PS_LOAD_MESSAGE == null) {
                    PS_LOAD_MESSAGE = DB.prepareStatement("SELECT text_response FROM sod_text_responses WHERE id = ?;");
                }
                PS_LOAD_MESSAGE.setInt(1, text_response_id);
                String msg = DB.preparedStatementGetOne(PS_LOAD_MESSAGE);
                RISK_MESSAGES.put(text_response_id, msg);
            } catch (Exception e) {
                Log.log("Risk utils Failed to get msg from msgId");
                Log.logException(e);
            }
        }
        // Returns null when the query failed or no row matched.
        return RISK_MESSAGES.get(text_response_id);
    }

    /**
     * Translates an array of approver ids into one or more named approvers.
     * Used when approval is requested, to refer by title and not internal id.
     *
     * @param approver_ids An array of integers, each of which corresponds to an id
     *                     of an approver
     * @return A string containing all of those named approvers.
     */
    public static String getApproversAsText(int[] approver_ids) {
        // An empty or null array yields an empty string rather than an empty join.
        if (!Utils.isEmpty(approver_ids)) {
            ArrayList<String> approverText = new ArrayList<>();
            for (int id : approver_ids) {
                Approver ap = Approver.getById(id);
                // Approver.getById is expected to find every id; a missing approver would fail
                // here on toString.
                approverText.add(ap.toString());
            }
            return String.join(", ", approverText.toArray(Utils.EMPTYSTRINGARRAY));
        }
        return "";
    }

    /**
     * Returns the approvers for a particular risk as text.
     * Will return all if the risk is actually committing to using approvers.
     *
     * @param risk The risk whose approvers we want.
     * @return A comma separated text of the approvers
     */
    public static String getApproversAsText(Risk risk) {
        // 2: Require Documentation, 4: Approval Workflow
        if (risk.warning == Risk.WARNING_DOCUMENTATION) {
            // For "Require Documentation" only a single approver is used, and an id of 0 or less
            // means none is set, so the result is empty.
            if (risk.approver_id > 0) {
                return getApproversAsText(new int[]{risk.approver_id});
            }
        } else if (risk.warning == Risk.WARNING_WORKFLOW) {
            // For "Approval Workflow" the whole multi_approver list is used; any other warning
            // level has no approvers.
            return getApproversAsText(risk.multi_approver);
        }
        return "";
    }
    /**
     * Shared scratch list, cleared at the start of each call. Two callers running at the same time
     * would mix their values.
     */
    private static final ArrayList<String> fieldValues = new ArrayList();
    
    /**
     * Generates the activity text for a specific authorization. This changes
     * depending on whether or not it is a S_ object or a normal authorization.
     *
     * @param activity      The activity that contains the authorizations, from
     *                      which we get the field values.
     * @param authorization The authorization in question, typically one of the authorizations
     *                      in the activity.
     * @return Returns a compacted one-liner meant to be included in tables.
     */
    public static String getActivityText(Activity activity, Authorization authorization) {
        // S_ fields show the activity's own tcode low value, or "*" for a none-tcode activity,
        // instead of collecting values from sibling activities.
        if (AuthObject.isS_Field(authorization.field_id)) {
            return !activity.isNoneTcode ? "(" + AuthObject.getFieldById(authorization.field_id) + " " + activity.tcodeAuth.low + ")" : "(" + AuthObject.getFieldById(authorization.field_id) + " *)";
        } else {
            fieldValues.clear();
            for (Activity act : activity.functionality.activities) {
                // Reference comparison: only activities sharing the very same tcodeAuth object are
                // merged, not ones with equal values.
                if (activity.tcodeAuth == act.tcodeAuth) {
                    AuthorizationEntry ae = act.authorizationsMap.get(authorization.object_id);
                    if (ae != null) {
                        for (Authorization a : ae.authorizations) {
                            if (authorization.field_id == a.field_id) {
                                // A field with a nested list contributes each entry instead of its
                                // own low/high.
                                if (a.listOfAuthorizations != null) {
                                    String end;
                                    for (Authorization la : a.listOfAuthorizations) {
                                        // A range shows as "low-high", for example low "01" and
                                        // high "05" give "01-05"; an empty high leaves just the
                                        // low value.
                                        end = Utils.isEmpty(la.high) ? "" : "-" + la.high;
                                        fieldValues.add(la.low + end);
                                    }
                                } else {
                                    String end = Utils.isEmpty(a.high) ? "" : "-" + a.high;
                                    fieldValues.add(a.low + end);
                                }
                            }
                        }
                    } else {
                        Log.log("act.authorizationsMap.get(authorization.object_id) was NULL. Authorization is " + authorization.toString());
                    }
                }
            }
            if (fieldValues.size() > 0) {
                // Duplicates are dropped before joining, since several activities can carry the
                // same value.
                return "(" + AuthObject.getFieldById(authorization.field_id) + " " + String.join(", ", Utils.unique(fieldValues).toArray(Utils.EMPTYSTRINGARRAY)) + ")";
            }
        }
        // Reached when no values were collected; "?" marks a field with nothing to show.
        return "(" + AuthObject.getFieldById(authorization.field_id) + " ?)";
    }

    /**
     * Returns the representation of the tcode, used for titles and tables.
     *
     * @param activity   The activity whose tcode we want to represent.
     * @param translator The translator that takes care of putting the relevant text into the target language.
     * @return A compacted representation of the tcode, taking care of whether or not it was a none-tcode activity.
     */
    public static String getActivityTcode(Activity activity, Translator translator) {
        if (activity.isNoneTcode) {
            return translator.getText("None tcode");
        }
        // A tcode range prints as "low-high"; high must not be null here, or length() throws.
        return activity.tcodeAuth.high.length() > 0 ? activity.tcodeAuth.low + "-" + activity.tcodeAuth.high : activity.tcodeAuth.low;
    }
    private static PreparedStatement PS_getTcodeDescription = null;
    private static PreparedStatement PS_getStartDescription = null;
    private static PreparedStatement PS_getServiceDescription = null;
    /**
     * Caches are keyed only by authorization.low, not by system and client. Lookups for another
     * system or client in the same run get the first value that was cached.
     */
    private static HashMap<String, String> sTcodeDescriptions = null;
    private static HashMap<String, String> sStartDescriptions = null;
    private static HashMap<String, String> sServiceDescriptions = null;

    /**
     * Generates a description for a specific authorization. Does not have much to do with risks,
     * but is very useful when trying to explain what an activity actually does.
     *
     * @param authorization The authorization we are trying to describe.
     * @param system        The system where it all happens.
     * @param client        The client identifier.
     * @return A human-readable description of the tcode, the start authorization or
     * the service, depending on which of those the authorization could be pointing to.
     */
    public static String getAuthorizationDescription(Authorization authorization, String system, String client) {
        // The object id decides which description table is queried: tcode, start or service. Any
        // other object gives an empty string.
        if (authorization.object_id == AuthObject.s_TcodeId(system, client)) {
            if (sTcodeDescriptions == null) {
                sTcodeDescriptions = new HashMap<>();
            }
            if (!sTcodeDescriptions.containsKey(authorization.low)) {
                if (PS_getTcodeDescription == null) {
                    PS_getTcodeDescription = DB.prepareStatement("SELECT `description` FROM um_tcode WHERE `tcode` = ? AND `system` = ? AND `client` = ?;");
                }
                try {
                    PS_getTcodeDescription.setString(1, authorization.low);
                    PS_getTcodeDescription.setString(2, system);
                    PS_getTcodeDescription.setString(3, client);
                    // A null result is cached, so a missing description is not queried again. A
                    // failed query caches nothing and returns null.
                    sTcodeDescriptions.put(authorization.low, DB.preparedStatementGetOne(PS_getTcodeDescription));
                } catch (Exception e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for tcode '" + authorization.low + "'.");
                    Log.logException(e);
                }
            }
            return sTcodeDescriptions.get(authorization.low);
        } else if (authorization.object_id == AuthObject.s_StartId(system, client)) {
            if (sStartDescriptions == null) {
                sStartDescriptions = new HashMap<>();
            }
            if (!sStartDescriptions.containsKey(authorization.low)) {
                if (PS_getStartDescription == null) {
                    PS_getStartDescription = DB.prepareStatement("SELECT `description` FROM um_start WHERE `start` = ? AND `system` = ? AND `client` = ?;");
                }
                try {
                    PS_getStartDescription.setString(1, authorization.low);
                    PS_getStartDescription.setString(2, system);
                    PS_getStartDescription.setString(3, client);
                    sStartDescriptions.put(authorization.low, DB.preparedStatementGetOne(PS_getStartDescription));
                } catch (Exception e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for start '" + authorization.low + "'.");
                    Log.logException(e);
                }
            }
            return sStartDescriptions.get(authorization.low);
        } else if (authorization.object_id == AuthObject.s_ServiceId(system, client)) {
            if (sServiceDescriptions == null) {
                sServiceDescriptions = new HashMap<>();
            }
            if (!sServiceDescriptions.containsKey(authorization.low)) {
                if (PS_getServiceDescription == null) {
                    PS_getServiceDescription = DB.prepareStatement("SELECT `description` FROM um_service WHERE `service` = ? AND `system` = ? AND `client` = ?;");
                }
                try {
                    PS_getServiceDescription.setString(1, authorization.low);
                    PS_getServiceDescription.setString(2, system);
                    PS_getServiceDescription.setString(3, client);
                    sServiceDescriptions.put(authorization.low, DB.preparedStatementGetOne(PS_getServiceDescription));
                } catch (Exception e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for service '" + authorization.low + "'.");
                    Log.logException(e);
                }
            }
            return sServiceDescriptions.get(authorization.low);
        }
        return "";
    }

    /**
     * Returns the organizational levels for the authorizations. It handles multiples and duplicates,
     * which we get from duplicate authorization fields.
     *
     * @param authorizations All of the authorization fields for a certain
     *                       object.
     * @return A comma separated list of the monitored organizational level
     */
    public static String getOrgLevelAuth(Authorization[] authorizations) {
        ArrayList<String> auths = new ArrayList<>();
        for (Authorization au : authorizations) {
            // Only fields that OrgLevel monitors are listed; other fields are ignored.
            if (OrgLevel.isMonitoredField(au.field_id)) {
                auths.add(au.toString());
            }
        }
        if (auths.size() > 0) {
            // Duplicate fields can produce the same text twice, so repeats are removed before
            // joining.
            auths = (ArrayList<String>) Utils.unique(auths);
            return String.join(", ", auths.toArray(Utils.EMPTYSTRINGARRAY));
        } else {
            return "";
        }
    }
}
