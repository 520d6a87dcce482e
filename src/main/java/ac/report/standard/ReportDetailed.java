/*
 * Writes the detailed report as one output row per violation cause. For each violation, a prefix
 * of risk columns is set on currentLine, plus user columns and an optional approval cell in user
 * reports. Cause columns are then pushed into ReportBuffer cell by cell and emitted with
 * ReportBuffer.output(). violationFound takes one user's violations; handleViolations chooses
 * between replaying cached cause rows and building them, and handleViolation dispatches on the
 * risk type to the role, critical tcode or function-SoD writers. Cause columns follow the order
 * and flags of ReportHelper.getHeaders so rows line up with the header, and any false from output
 * travels back up and ends the call.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.ViolatingAuthorizationEntry;
import ac.risk.ViolatingRole;
import ac.risk.ViolatingTcodeEntry;
import ac.risk.Violation;

import cn.Log;
import cn.rallalin.Task;

import java.util.concurrent.TimeUnit;

import um.Usage;

class ReportDetailed extends Report {
	
	ReportDetailed(Task task, Settings params) {
		super(task, params);
		
		// The report is handed to ReportBuffer right after super(), so the buffer is in place
		// before the first violationFound call can use it.
		ReportBuffer.startReportBuffer(this);
	}

	/**
	 * A user without violations returns true without touching status, buffer or timing. The status
	 * is refreshed only after more than five whole seconds since lastEntry: toSeconds truncates,
	 * so 5.9 s gives 5 and no update, while 6.2 s gives 6 and resets lastEntry. timeSpentWriting
	 * adds the nanoseconds spent in handleViolations.
	 */
	@Override
	public final boolean violationFound(AnalysisUser user, Violation[] violations) {
		boolean continueReport=true;
		if (violations.length>0) {
			long startTime=System.nanoTime();
			long elapsedTime = startTime - lastEntry;
			//report status
			if (TimeUnit.NANOSECONDS.toSeconds(elapsedTime)>5) {
				task.setStatusDetails(translator.getText("{1} has {2} risks in {3} roles",new String[]{user.username,""+violations.length,""+user.roles.length}));
				lastEntry=startTime;
			}
			//print output
			continueReport = handleViolations(this, user, violations);
			//report timing
			timeSpentWriting+=System.nanoTime()-startTime;
		}
		// False comes from a failed output call or an unknown risk type.
		return continueReport;
	}
	/**
	 * User reports cache the cause columns per violation index, keyed on CURRENT_HASH, so the next
	 * user with the same hash only reprints the cached rows after their own risk and user columns.
	 * Tcode usage is the user's own, so with it shown every user's rows are built anew.
	 */
	private static final boolean handleViolations(ReportDetailed report, AnalysisUser user, Violation[] violations) {
		if (report.params.isUserReport()) {
			String[] userInfo=ReportHelper.getUserInfo(user,report.translator,report.params);
			//same hash as the previous user: reuse the buffered cause lines
			if (CURRENT_HASH.contentEquals(user.hash) && !report.params.getBoolean("showUserUsage")) {
				// Slot v of the buffer holds the cause entries stored for the violation at
				// position v by the user who set CURRENT_HASH; they are appended after this user's
				// prefix one at a time, outputting one row per entry the loop visits.
				for (int v=0;v<violations.length;v++) {
					report.currentNo++;
					report.currentLine.clear();
					report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[v],report.translator,report.params));
					report.currentLine.addFormatted(userInfo);
					if (report.params.getBoolean("showUserApprovedForRisk")) {
						report.currentLine.add(Risk.isUserApprovedForRisk(violations[v].risk.id, user)? report.translator.getText("Approved"):report.translator.getText("Not approved"));
					}
					// start() comes after all prefix cells and before any cause cell, in every
					// branch.
					report.currentLine.start();
					for (int line=0;line<ReportBuffer.data.get(v).size()-1;line++) {
						report.currentLine.addFormatted(ReportBuffer.data.get(v).get(line));
						if (!report.output()) {
							Log.log("Returning false on buffered output on " + user.toString());
							return false;
						}
					}
				}
			} else {
				// The hash is saved before building, so a following user with an equal hash and
				// usage hidden takes the cached branch. readyBuffer gets the violation count, and
				// newViolation opens one slot per violation in order, so slot v belongs to
				// violations[v].
				CURRENT_HASH=user.hash;
				ReportBuffer.readyBuffer(violations.length);
				//else generate buffers and output
				for (int v=0;v<violations.length;v++) {
					report.currentNo++;
					report.currentLine.clear();
					report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[v],report.translator,report.params));
					report.currentLine.addFormatted(userInfo);
					if (report.params.getBoolean("showUserApprovedForRisk")) {
						report.currentLine.add(Risk.isUserApprovedForRisk(violations[v].risk.id, user)? report.translator.getText("Approved"):report.translator.getText("Not approved"));
					}
					report.currentLine.start();
					ReportBuffer.newViolation();
					if (!handleViolation(report,user,violations[v])) {
						Log.log("Returning false on regular output on "+ user.toString());
						return false;
					}
				}	
			}
		} else {
			// Role reports have no user columns and never read the cache, but the cause writers
			// still add to the buffer, so it is readied and a slot opened per violation.
			ReportBuffer.readyBuffer(violations.length);
			//else generate buffers and output
			for (Violation violation : violations) {
				report.currentNo++;
				report.currentLine.clear();
				report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation,report.translator,report.params));
				report.currentLine.start();
				ReportBuffer.newViolation();
				if (!handleViolation(report, user, violation)) {
					Log.log("Returning false on role report output on " + user.toString());
					return false;
				}
			}
		}	
		return true;
	}
	
	/**
	 * crit_role and sod_role2 share the role writer, fed one group of causesRole at a time. Any
	 * other type is logged and returns false, which skips this user's remaining violations and
	 * makes violationFound return false.
	 */
	private static final boolean handleViolation(ReportDetailed report,
		AnalysisUser sapUser, Violation violation)
	{
		switch(violation.risk.type) {
			case "sod_func":
				return addSoDfuncCauses(report, sapUser, violation);
			case "crit_role":
			case "sod_role2":
				for (ViolatingRole[] vrs:violation.causesRole) {
					if (!addRoleCauses(report, vrs)) return false;
				}
				return true;
			case "crit_tcode":
				return addCritTcodeCauses(report, sapUser, violation);
			default:
				Log.log("ac.report.tools.ReportDetailed.handleViolation Risk type '"+violation.risk.type+"' does not exist. Detaching listener.");
				return false;
		}
	}

	/**
	 * Writes one row per violating role. Description, assignment count and SAP star license come
	 * from the composite when there is one, otherwise from the role. All later cause cells are
	 * added empty under the same flags as their headers, which keeps the flag-gated columns
	 * aligned.
	 */
	private static boolean addRoleCauses(ReportDetailed report, ViolatingRole[] vrs) {
		for (ViolatingRole violatingRole:vrs) {
			ReportBuffer.add(violatingRole.role==null? "":violatingRole.role.name); //role
			ReportBuffer.add(violatingRole.composite==null? "":violatingRole.composite.name); //composite
			if (report.params.getBoolean("showRoleDescription")) {
				ReportBuffer.add(violatingRole.composite==null? violatingRole.role.getDescription():violatingRole.composite.getDescription());
				}
			// Role assignments are left out of user reports here, matching the header list.
			if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
				ReportBuffer.add(violatingRole.composite==null? ""+violatingRole.role.assignments:""+violatingRole.composite.assignments);
				}
			if (report.params.getBoolean("showRoleSapStar")) {
				ReportBuffer.add(violatingRole.composite==null? violatingRole.role.getSapStarLicense(report.translator):violatingRole.composite.getSapStarLicense(report.translator));
				}
			ReportBuffer.add(""); //functionality
			if (report.params.getBoolean("showFuncDescription")) {
				ReportBuffer.add(""); //functionality description
				}
			ReportBuffer.add(""); //tcode
			if (report.params.getBoolean("showUserUsage")) {
				ReportBuffer.add(""); //usage
				}
			if (report.params.getBoolean("showTcodeDescription")) {
				ReportBuffer.add(""); //tcode description
				}
			ReportBuffer.add(""); //auth
			ReportBuffer.add(""); //detailed values
			if (report.params.getBoolean("showOrgLevels")) {
				ReportBuffer.add(""); //org lvl
				}
			if (!ReportBuffer.output()) return false;
			}
		return true;
	}

	/**
	 * Writes one row per authorization entry of each violating tcode entry, so a tcode reached
	 * through three entries yields three rows with the same tcode cell. The authorization cell
	 * joins all of that tcode entry's violating authorizations; detailed values and org level stay
	 * empty.
	 */
	private static boolean addCritTcodeCauses(ReportDetailed report,
		AnalysisUser sapUser, Violation violation) 
	{
		for (ViolatingTcodeEntry vte:violation.causesTcode) {
			for (AuthorizationEntry ae:vte.violatingEntry) {
				ReportBuffer.add(ae.role.name); //role
				ReportBuffer.add(ae.fromComposite==null? "":ae.fromComposite.name); //composite
				if (report.params.getBoolean("showRoleDescription")) {
					ReportBuffer.add(ae.fromComposite==null? ae.role.getDescription():ae.fromComposite.getDescription());
					}
				if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
					ReportBuffer.add(ae.fromComposite==null? ""+ae.role.assignments:""+ae.fromComposite.assignments);
					}
				if (report.params.getBoolean("showRoleSapStar")) {
					ReportBuffer.add(ae.fromComposite==null? ae.role.getSapStarLicense(report.translator):ae.fromComposite.getSapStarLicense(report.translator));
						}
				ReportBuffer.add(""); //functionality
				if (report.params.getBoolean("showFuncDescription")) {
					ReportBuffer.add(""); //functionality description
					}
				ReportBuffer.add(vte.tcodeAuthorization.low); //tcode
				if (report.params.getBoolean("showUserUsage")) {
					ReportBuffer.add(getUsageFromTcode(vte.tcodeAuthorization,sapUser));
					}
				if (report.params.getBoolean("showTcodeDescription")) {
					ReportBuffer.add(RiskOutputHelper.getAuthorizationDescription(vte.tcodeAuthorization, report.params.system, report.params.client));
					}
				ReportBuffer.add(ReportHelper.getViolatingTcodeDetails(vte.violatingAuthorizations)); //auth
				ReportBuffer.add(""); //detailed values
				if (report.params.getBoolean("showOrgLevels")) {
					ReportBuffer.add(""); //org lvl
					}
				if (!ReportBuffer.output()) {return false;}
				}
			}
		return true;
	}

	/**
	 * Stops at the first cause whose output fails, leaving later causes unwritten.
	 */
	private static boolean addSoDfuncCauses(ReportDetailed report,
			AnalysisUser sapUser, Violation violation) {
		for (ViolatingAuthorizationEntry[] vaes:violation.violatingAuthorizationEntries) {
			for (ViolatingAuthorizationEntry vae:vaes) {
				if (!addSoDFuncCause(report,sapUser,vae)) { 
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Writes one row per violating authorization of the cause; rows share the role, functionality
	 * and tcode cells and differ in the authorization and detailed value cells. An activity
	 * without a tcode shows the translated "none".
	 */
	private static boolean addSoDFuncCause(ReportDetailed report,
		AnalysisUser sapUser, ViolatingAuthorizationEntry cause) {
		for (Authorization authorization:cause.violatingAuthorizations) {
			ReportBuffer.add(cause.violatingEntry.role.name); //role
			ReportBuffer.add(cause.violatingEntry.fromComposite!=null? cause.violatingEntry.fromComposite.name:""); //composite
			if (report.params.getBoolean("showRoleDescription")) {
				ReportBuffer.add(cause.violatingEntry.fromComposite==null? cause.violatingEntry.role.description:cause.violatingEntry.fromComposite.description);
			}
			if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
				ReportBuffer.add(cause.violatingEntry.fromComposite==null? ""+cause.violatingEntry.role.assignments:""+cause.violatingEntry.fromComposite.assignments);
			}
			if (report.params.getBoolean("showRoleSapStar")) {
				ReportBuffer.add(cause.violatingEntry.fromComposite==null? cause.violatingEntry.role.getSapStarLicense(report.translator):cause.violatingEntry.fromComposite.getSapStarLicense(report.translator));
			}
			ReportBuffer.add(cause.activity.functionality.getName()); //functionality
			if (report.params.getBoolean("showFuncDescription")) {
				ReportBuffer.add(cause.activity.functionality.getDescription()); //functionality description
			}
			ReportBuffer.add(!cause.activity.isNoneTcode? cause.activity.tcodeAuth.low:report.translator.getText("none")); //tcode
			// Usage is looked up only for a real tcode on an authorization that
			// AuthObject.isS_Object accepts; otherwise an empty cell still fills a shown usage
			// column.
			if (report.params.getBoolean("showUserUsage") && AuthObject.isS_Object(authorization.object_id) && !cause.activity.isNoneTcode) {
				ReportBuffer.add(getUsageFromTcode(cause.activity.tcodeAuth,sapUser));
			} else if (report.params.getBoolean("showUserUsage")) {
				ReportBuffer.add(""); //tcode unused, no data available
			}
			if (report.params.getBoolean("showTcodeDescription") && cause.activity.isNoneTcode) {
				ReportBuffer.add(""); //tcode description, not available for none
			} else if (report.params.getBoolean("showTcodeDescription")) {
				ReportBuffer.add(cause.activity.isNoneTcode? "":RiskOutputHelper.getAuthorizationDescription(cause.activity.tcodeAuth, report.params.system, report.params.client));
			}
			ReportBuffer.add(authorization.toString()); //auth
			// Object name and activity text, joined by one space.
			ReportBuffer.add(AuthObject.getNameFromId(authorization.object_id)+" "+RiskOutputHelper.getActivityText(cause.activity, authorization)); //detailed values
			if (report.params.getBoolean("showOrgLevels")) {
				// The org level cell stays empty when org_lvl_analysis is null and is only filled
				// when it is set.
				ReportBuffer.add(cause.violatingEntry.org_lvl_analysis==null? "":RiskOutputHelper.getOrgLevelAuth(cause.violatingEntry.authorizations)); //org lvl
			}
			if (!ReportBuffer.output()) {return false;}
		}
		return true;
	}
	
	/**
	 * Returns Usage.getDaysUsed as text only when the authorization's object id equals the tcode
	 * object id for the user's system and client; for any other object the usage cell is blank.
	 */
	private static String getUsageFromTcode(Authorization authorization,AnalysisUser sapUser) {
		if (authorization.object_id==AuthObject.s_TcodeId(sapUser.system, sapUser.client))  {
			return ""+Usage.getDaysUsed(sapUser, authorization.low);
		} else {
			return "";
		}
	}

}
