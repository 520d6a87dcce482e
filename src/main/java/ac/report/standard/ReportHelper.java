/*
 * Builds the text cells shared by the standard reports: the header row, the risk columns, the user
 * columns and a few joined or translated value lists. Header order and flags must match the cells
 * from getRiskInfo, getUserInfo and the cause writers, since rows are assembled by appending these
 * arrays in sequence. getRiskInfo and getUserInfo share one static scratch list, each clearing it
 * first and returning a fresh array of CSV-formatted values.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.Authorization;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Group;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVline;

import java.util.ArrayList;
import java.util.HashMap;

class ReportHelper {
	
	/**
	 * Column names depend on the summary and user-report flags as well as the show flags. With
	 * every show flag off, a detailed role report gets 10 columns (No., Risk type, Risk, Risk
	 * name, Role, Composite, Functionality, Tcode/Service, Role details, Activity details), while
	 * a summary role report drops No. and the two details columns for 7.
	 */
	static String[] getHeaders(Settings params) {
		ArrayList<String> documentHeaders=new ArrayList<>();
		//summary has no ID
		if (!params.isSummary()) documentHeaders.add("No.");
		documentHeaders.add("Risk type");
		if (params.getBoolean("showRiskGroup")) {
			documentHeaders.add("Group");
		}
		documentHeaders.add("Risk");
		//shortname
		documentHeaders.add("Risk name");
		if (params.getBoolean("showRiskLevel")) {
			documentHeaders.add("Risk level");
		}
		if (params.getBoolean("showRiskSystemReaction")) {
			documentHeaders.add("System reaction");
		}
		if (params.getBoolean("showRiskApprover")) {
			documentHeaders.add("Approver");
		}
		if (params.getBoolean("showRiskMessage")) {
			documentHeaders.add("Message");
		}
		if (params.getBoolean("showRiskDescription")) {
			documentHeaders.add("Description");
		}
		if (params.getBoolean("showRiskMitigationDescription")) {
			documentHeaders.add("Mitigation description");
		}
		if (params.getBoolean("showRiskOrigin")) {
			documentHeaders.add("Origin");
		}
		
		//User name
		if (params.isUserReport()) {
			// The Approved header ends the user block, matching where ReportDetailed adds its cell
			// after the getUserInfo cells.
			documentHeaders.add("User");
			if (params.getBoolean("showUserType")) {
				documentHeaders.add("User type");
			} 
			if (params.getBoolean("showUserNames")) {
				documentHeaders.add("Last name");
			} 
			if (params.getBoolean("showUserNames")) {
				documentHeaders.add("First name");
			} 
			if (params.getBoolean("showUserEmail")) {
				documentHeaders.add("E-mail");
			} 
			if (params.getBoolean("showUserGroup")) {
				documentHeaders.add("User group");
			} 
			if (params.getBoolean("showUserLockStatus")) {
				documentHeaders.add("Lock Status");
			} 
			if (params.getBoolean("showUserReferenceUser")) {
				documentHeaders.add("Reference user");
			} 
			if (params.getBoolean("showUserApprovedForRisk")) {
				documentHeaders.add("Approved");
			} 
		} 
		
		//cause
		//always role
		documentHeaders.add("Role");
		documentHeaders.add("Composite");
		// In a user summary, role description and SAP star license are left out; role assignments
		// are never shown in user reports.
		if (params.getBoolean("showRoleDescription") && !(params.isSummary() && params.isUserReport())) { 
			documentHeaders.add("Role description");
		}
		if (params.getBoolean("showRoleAssignment") && !params.isUserReport()) {
			documentHeaders.add("Role assignments");
		}
		if (params.getBoolean("showRoleSapStar") && !(params.isSummary() && params.isUserReport())) {
			documentHeaders.add("SAP star license");
		} 
		documentHeaders.add("Functionality");
		if (!params.isSummary() && params.getBoolean("showFuncDescription")) {
			documentHeaders.add("Functionality description");
		} 
		documentHeaders.add("Tcode/Service");
		if (!params.isSummary()) {
            if (params.getBoolean("showUserUsage")) {
                documentHeaders.add("Tcode Usage");
            }
			if (params.getBoolean("showTcodeDescription")) {
				documentHeaders.add("Tcode/Service description");
			} 
			documentHeaders.add("Role details");
			documentHeaders.add("Activity details");
		} 
		if (params.getBoolean("showOrgLevels")) {
			documentHeaders.add("Org level");
		} 		
		return documentHeaders.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	/**
	 * Risk prefix cells per risk id, built on the first request and returned as the same array
	 * afterwards; a later call with another translator or settings still gets the cells of the
	 * first call.
	 */
	private static final HashMap<Integer,String[]> RiskInfo=new HashMap<>();
	private static final ArrayList<String> tmpLine=new ArrayList<>();
	static String[] getRiskInfo(Violation entry, Translator translator, Settings params) {
		if (!RiskInfo.containsKey(entry.risk.id)) {
			tmpLine.clear();
			// The empty first cell lines up with the No. header, which is also omitted for
			// summaries.
			if (!params.isSummary()) {tmpLine.add("");} //No. column placeholder
			tmpLine.add(translator.getText(Risk.riskTypeLookUp(entry.risk.type)));//type
			if (params.getBoolean("showRiskGroup")) {
				Group group=entry.risk.getGroup();
				// A risk whose group cannot be resolved gets an error text with its group id
				// rather than failing.
				if (group==null) {
					tmpLine.add("ERROR getting group id "+entry.risk.group_id);
				} else {
					//IF negative, then it is a placeholder id
					//We need to translate the 'group' of risk without group_id
					tmpLine.add(entry.risk.group_id>0?group.name:translator.getText(group.name));
				}
			}//group
			tmpLine.add(entry.risk.signature);//id
			tmpLine.add(entry.risk.name);//name
			if (params.getBoolean("showRiskLevel")) {
				tmpLine.add(translator.getText(entry.risk.level));
			}//level
			if (params.getBoolean("showRiskSystemReaction")) {
				tmpLine.add(translator.getText(RiskOutputHelper.warningLookUp(entry.risk.warning)));
			}//react
			if (params.getBoolean("showRiskApprover")) {
				tmpLine.add(RiskOutputHelper.getApproversAsText(entry.risk));
			}//approver
			if (params.getBoolean("showRiskMessage")) {
				tmpLine.add(RiskOutputHelper.getMsgFromId(entry.risk.text_response_id));//msg
			}//msg
			if (params.getBoolean("showRiskDescription")) {
				tmpLine.add(entry.risk.description);//description
			}//description
			if (params.getBoolean("showRiskMitigationDescription")) {
				tmpLine.add(entry.risk.mitigation);//mitigation
			}//mitigation
			if (params.getBoolean("showRiskOrigin")) {
				tmpLine.add(entry.risk.origin);//origin
			}//origin
			// Every cell is passed through CSVline.formatCSVcontent before caching, so callers
			// receive already formatted values.
			String[] data=tmpLine.toArray(Utils.EMPTYSTRINGARRAY);
			for (int i=0;i<data.length;i++) data[i]=CSVline.formatCSVcontent(data[i]);
			RiskInfo.put(entry.risk.id,data);
		}
		return RiskInfo.get(entry.risk.id);
	}
	
	/**
	 * Unlike getRiskInfo, user cells are rebuilt on every call.
	 */
	static String[] getUserInfo(AnalysisUser user, Translator translator, Settings params) {
		tmpLine.clear();
		//username
		tmpLine.add(user.username);
		if (params.getBoolean("showUserType")) tmpLine.add(user.getUserType());//type
		if (params.getBoolean("showUserNames")) tmpLine.add(user.getLastName());//last
		if (params.getBoolean("showUserNames")) tmpLine.add(user.getFirstName());//first
		if (params.getBoolean("showUserEmail")) tmpLine.add(user.getEmail());//email
		if (params.getBoolean("showUserGroup")) tmpLine.add(user.getUserGroup());//group
		if (params.getBoolean("showUserLockStatus")) tmpLine.add(user.isLocked()?translator.getText("Locked"):translator.getText("Not locked"));// lock status
		if (params.getBoolean("showUserReferenceUser")) tmpLine.add(user.referenceUser);//reference user
		String[] data=tmpLine.toArray(Utils.EMPTYSTRINGARRAY);
		for (int i=0;i<data.length;i++) data[i]=CSVline.formatCSVcontent(data[i]);
		return data;
	}

	/**
	 * Joins the authorizations' string forms with ", "; an empty array gives an empty string.
	 */
	static String getViolatingTcodeDetails(Authorization[] violatingAuthorizations) {
		ArrayList<String> tmp=new ArrayList<>();
		for (Authorization a:violatingAuthorizations) {
			tmp.add(a.toString());
		}
		return String.join(", ",tmp.toArray(Utils.EMPTYSTRINGARRAY));
	}

	/**
	 * Maps each user type code to a name and translates it, so {"A", "S"} gives the translations
	 * of Dialog and Service joined by ", "; unlisted codes become the translated Unknown.
	 */
	static String getUserTypeNames(String[] userTypes, Translator translator) {
		String[] typeNames=new String[userTypes.length];
		for (int i=0;i<userTypes.length;i++) {
			typeNames[i]=translator.getText(getUserTypeName(userTypes[i]));
		}
		return String.join(", ",typeNames);
	}
	
	/**
	 * Codes are matched exactly, so lowercase letters fall to Unknown; a null code makes the
	 * switch throw NullPointerException.
	 */
	private static String getUserTypeName(String userType) {
		switch (userType) {
		case "A": return "Dialog";
		case "B": return "System";
		case "C": return "Communications Data";
		case "L": return "Reference";
		case "S": return "Service";
		default: return "Unknown";
		}
	}
}
