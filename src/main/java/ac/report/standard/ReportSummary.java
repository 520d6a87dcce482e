/*
 * Builds condensed report rows, one per violation, for a user or a role report. violationFound is
 * the entry point. It throttles status messages and times the work, then hands off to
 * handleViolations, which adds risk and user columns and asks handleViolation for the content
 * columns of each violation. All working lists are static and shared by every instance.
 * handleViolation empties them at the start of each call, so only the current violation's data is
 * held. In user reports the content cells of the last user are cached in lastViolations and
 * replayed when the next user has the same hash.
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
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Used for the condensed reports. Both, for risks, session and roles.
 */
class ReportSummary extends Report {

	ReportSummary(Task task, Settings params) {
		super(task, params);
	}

	/**
	 * Returns true when there is nothing to write. Otherwise it returns whatever handleViolations
	 * reports, and false means output failed and the report should stop.
	 */
	@Override
	public final boolean violationFound(AnalysisUser user, Violation[] violations) {
		boolean continueReport = true;
		if (violations.length > 0) {
			long startTime = System.nanoTime();
			long elapsedTime = startTime - this.lastEntry;

			// Do we need to update the task status details?
			if (TimeUnit.NANOSECONDS.toSeconds(elapsedTime) > 5) {
				// lastEntry moves only when a message is posted. toSeconds truncates, so the gap
				// must reach six whole seconds: 5.9 seconds gives 5, which is not greater than 5.
				this.task.setStatusDetails(this.translator.getText("{1} has {2} risks in {3} roles", new String[] {user.username, ""+violations.length, ""+user.roles.length}));
				this.lastEntry = startTime;
			}
			
			// Only time spent inside this call is added to timeSpentWriting, including the status
			// update above.
			continueReport = ReportSummary.handleViolations(this, user, violations);

			// Record how long it took to create report on server
			this.timeSpentWriting += System.nanoTime()-startTime;
		}
		return continueReport;
	}
	
	/**
	 * Holds the already CSV-formatted content cells of the last processed user, one array per
	 * violation in the order of that user's violations array.
	 */
	private static final ArrayList<String[]> lastViolations = new ArrayList<>();
	/**
	 * Writes one output line per violation and stops at the first failed output. User reports add
	 * risk info, user info, an optional approval cell and the content cells. Role reports add risk
	 * info and the content cells.
	 */
	private static final boolean handleViolations(ReportSummary report, AnalysisUser user, Violation[] violations) {
		
		if (report.params.isUserReport()) {
			// New style of report that optimizes such that data only generated once per user
			String[] userinfo = ReportHelper.getUserInfo(user, report.translator, report.params);

			// Has this user been processed before?
			if (CURRENT_HASH.contentEquals(user.hash)) {
				// This user and its roles has been processed before, so reuse last output in order to get faster and more economical report
				for (int i = 0; i < violations.length; i++) {
					// Replay assumes that an equal hash yields the same violations in the same
					// order, because cell i of the cache is paired with violations[i] purely by
					// index.
					report.currentNo++;
					
					// Line specific output
					report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[i], report.translator, report.params));
					
					// Static/standard data about user
					report.currentLine.addFormatted(userinfo);
					
					// Is the user allowed the risk?
					if (report.params.getBoolean("showUserApprovedForRisk")) {
						// The approval cell depends on the risk as well as the user, so it is
						// recomputed even when the content cells are replayed.
						report.currentLine.add((Risk.isUserApprovedForRisk(violations[i].risk.id, user) ? report.translator.getText("Approved") : report.translator.getText("Not approved")));
					}
					
					// Content specific output
					report.currentLine.addFormatted(lastViolations.get(i));
					
					// A failed output aborts at once, leaving any remaining violations of this
					// user unwritten.
					if (!report.output()) {
						Log.log("Returning false on buffered output on "+user.toString());
						return false;
					}
				}
			} else {
				// This is a new user, create output from scratch
				CURRENT_HASH = user.hash;
				// The cache must be emptied before refilling so that its indexes line up with this
				// user's violations array.
				lastViolations.clear();

				for (Violation violation : violations) {
					report.currentNo++;
					
					// Line specific output
					report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation, report.translator, report.params));

					// Static/standard data about user
					report.currentLine.addFormatted(userinfo);

					// Is the user allowed the risk?
					if (report.params.getBoolean("showUserApprovedForRisk")) {
						report.currentLine.add((Risk.isUserApprovedForRisk(violation.risk.id, user) ? report.translator.getText("Approved") : report.translator.getText("Not approved")));
					}

					// Content specific output
					String[] contentLine = ReportSummary.handleViolation(report, violation);
					// Cells are formatted here once, before caching, so the replay branch can pass
					// the stored arrays straight to addFormatted.
					for (int i = 0; i < contentLine.length; i++) {
						contentLine[i] = CSVline.formatCSVcontent(contentLine[i]);
					}
					report.currentLine.addFormatted(contentLine);
					
					lastViolations.add(contentLine);
					
					if (!report.output()) {
						Log.log("Returning false on regular output on "+user.toString());
						return false;
					}
				}
			}
		} else {
			// The regular old report
			for (Violation violation : violations) {
				report.currentNo++;
				
				report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation, report.translator, report.params));
				// Role reports pass the raw cells through add and keep no cache, so each role
				// violation is rebuilt from scratch.
				report.currentLine.add(ReportSummary.handleViolation(report, violation));
				
				if (!report.output()) {
					Log.log("Returning false on role report output on "+user.toString());
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Scratch lists shared by every call of handleViolation. tempRolenames and tempTcodes collect
	 * one group at a time, and the others gather values for one violation.
	 */
	private static final ArrayList<String> rolenames = new ArrayList<>();
	private static final ArrayList<String> tempRolenames = new ArrayList<>();
	private static final ArrayList<String> composites = new ArrayList<>();
	private static final ArrayList<String> roleDescrp = new ArrayList<>();
	private static final ArrayList<Integer> roleAssignments = new ArrayList<>();
	private static final ArrayList<String> roleSapStar = new ArrayList<>();
	private static final ArrayList<String> functionalities = new ArrayList<>();
	private static final ArrayList<String> tcodes = new ArrayList<>();
	private static final ArrayList<String> orgLevels = new ArrayList<>();	
	private static final ArrayList<String> tempTcodes = new ArrayList<>();
	private static final ArrayList<String> reportContent = new ArrayList<>();
	/**
	 * Returns the content cells in this order: role names, composites, then description,
	 * assignment count and SAP star cells for role reports only, then functionalities, tcodes and,
	 * when enabled, org levels. Each list is deduplicated through Utils.unique before joining.
	 */
	private static final String[] handleViolation(ReportSummary report, Violation violation) {
		
		// Reset lookup arrays
		ReportSummary.reportContent.clear();
		ReportSummary.rolenames.clear();
		ReportSummary.composites.clear();
		ReportSummary.functionalities.clear();
		ReportSummary.tcodes.clear();
		ReportSummary.roleAssignments.clear();
		ReportSummary.roleSapStar.clear();
		ReportSummary.roleDescrp.clear();
		ReportSummary.orgLevels.clear();
		
		// Create report for each risk type differently, as they demand different data entries
		switch (violation.risk.type) {
		case "sod_func":
			// tempTcodes is not part of the general reset above, so it is cleared here and again
			// after each group.
			ReportSummary.tempTcodes.clear();
			// Each inner array is one group of entries. Its tcodes become a single comma-joined
			// cell entry, and entries from different groups end up separated by " | ".
			for (ViolatingAuthorizationEntry[] vaes : violation.violatingAuthorizationEntries) {
				for (ViolatingAuthorizationEntry vae : vaes) {
					ReportSummary.functionalities.add(vae.activity.functionality.getName());
					for (Authorization a : vae.violatingAuthorizations) {
						if (AuthObject.isS_Object(a.object_id)) {
							// A non-empty high value marks a range. An activity tcode T with low A
							// and high B is written as "T(A-B)", and without a high value as
							// "T(A)".
							if (a.high.length() > 0) {
								ReportSummary.tempTcodes.add(RiskOutputHelper.getActivityTcode(vae.activity, report.translator) + "(" + a.low + "-" + a.high + ")");
							} else {
								ReportSummary.tempTcodes.add(RiskOutputHelper.getActivityTcode(vae.activity, report.translator) + "(" + a.low + ")");
							}
						}

						// Get org level data?
						if (report.params.getBoolean("showOrgLevels") && vae.violatingEntry.org_lvl_analysis != null) {
							// This runs once per violating authorization, although its input is
							// the entry's authorizations, so the same text can be added
							// repeatedly. The split and unique at the end remove those repeats.
							String org_lvl_fill = RiskOutputHelper.getOrgLevelAuth(vae.violatingEntry.authorizations);
							if (!Utils.isEmpty(org_lvl_fill)) { ReportSummary.orgLevels.add(org_lvl_fill); }
						}
					}
					// A null role is shown under the translated "Unknown role" label rather than
					// skipped, so the role column still counts the entry.
					ReportSummary.rolenames.add(vae.violatingEntry.role == null ? report.translator.getText("Unknown role") : vae.violatingEntry.role.name);
					if (vae.violatingEntry.fromComposite != null) { ReportSummary.composites.add(vae.violatingEntry.fromComposite.name); }
						// Description, assignment count and SAP star license come from the
						// composite when the entry came through one, and from the role otherwise.
						if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription")) {
							ReportSummary.roleDescrp.add(vae.violatingEntry.fromComposite == null ? vae.violatingEntry.role.getDescription() : vae.violatingEntry.fromComposite.getDescription());
						}
					    if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
							ReportSummary.roleAssignments.add(vae.violatingEntry.fromComposite == null ? vae.violatingEntry.role.assignments : vae.violatingEntry.fromComposite.assignments);
						}
					    if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar")) {
							ReportSummary.roleSapStar.add(vae.violatingEntry.fromComposite == null ? vae.violatingEntry.role.getSapStarLicense(report.translator) : vae.violatingEntry.fromComposite.getSapStarLicense(report.translator));
						}
				}
				// Groups with no S-object authorizations add nothing to tcodes.
				if (ReportSummary.tempTcodes.size() > 0) {
					ReportSummary.tcodes.add(String.join(",", Utils.unique(ReportSummary.tempTcodes).toArray(Utils.EMPTYSTRINGARRAY)));
					ReportSummary.tempTcodes.clear();
				}
			}
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.rolenames)));
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.composites)));
			break;

		// Each ViolatingTcodeEntry becomes one tcode cell entry, built from its authorization low
		// value with its violating authorization details in brackets.
		case "crit_tcode":
			for (ViolatingTcodeEntry vte : violation.causesTcode) {
				for (AuthorizationEntry ae : vte.violatingEntry) {
					ReportSummary.rolenames.add(ae.role.name);
					if (ae.fromComposite != null) { ReportSummary.composites.add(ae.fromComposite.name); }
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription")) {
						ReportSummary.roleDescrp.add(ae.fromComposite == null ? ae.role.getDescription() : ae.fromComposite.getDescription());
					}
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
							ReportSummary.roleAssignments.add(ae.fromComposite == null ? ae.role.assignments : ae.fromComposite.assignments);
					}
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar")) {
							ReportSummary.roleSapStar.add(ae.fromComposite == null ? ae.role.getSapStarLicense(report.translator) : ae.fromComposite.getSapStarLicense(report.translator));
					}

					// The same details string is added once per authorization entry of vte.
					// Utils.unique below collapses these copies into one.
					ReportSummary.tempTcodes.add(ReportHelper.getViolatingTcodeDetails(vte.violatingAuthorizations));
				}
				if (ReportSummary.tempTcodes.size() > 0) {
					// For a low value L with details D this gives "L(D)".
					ReportSummary.tcodes.add(vte.tcodeAuthorization.low + "(" + String.join(",", Utils.unique(ReportSummary.tempTcodes).toArray(Utils.EMPTYSTRINGARRAY)) +  ")");
					ReportSummary.tempTcodes.clear();
				}
			}
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.rolenames)));
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.composites)));
			break;

		// Both role-based risk types share one layout. Role names within a group are joined by ","
		// and groups by " | ", so groups [R1, R2] and [R3] give "R1,R2 | R3".
		case "crit_role":
		case "sod_role2":
			for (ViolatingRole[] vrs : violation.causesRole) {
				ReportSummary.tempRolenames.clear();
				for (ViolatingRole vr : vrs) {
					if (vr.role != null) {
						ReportSummary.tempRolenames.add(vr.role.name);
					}
					if (vr.composite != null) { ReportSummary.composites.add(vr.composite.name); }
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription")) {
						ReportSummary.roleDescrp.add(vr.composite == null ? vr.role.getDescription() : vr.composite.getDescription());
					}
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
							ReportSummary.roleAssignments.add(vr.composite == null ? vr.role.assignments : vr.composite.assignments);
					}
					if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar")) {
							ReportSummary.roleSapStar.add(vr.composite == null ? vr.role.getSapStarLicense(report.translator) : vr.composite.getSapStarLicense(report.translator));
					}
				}
				// Groups whose roles are all null add no entry, while their composites are still
				// recorded.
				if (ReportSummary.tempRolenames.size() > 0) {
					ReportSummary.rolenames.add(String.join(",", Utils.unique(ReportSummary.tempRolenames).toArray(Utils.EMPTYSTRINGARRAY)));
				}
			}
			ReportSummary.reportContent.add(String.join(" | ", Utils.unique(ReportSummary.rolenames)));
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.composites)));
			break;
			
		// Other risk types add no role or composite cells, so their rows start directly with the
		// optional and fixed columns below.
		default:
			// Not yet supported
		}

		if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription")) {
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.roleDescrp)));
		}
		if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
			ReportSummary.reportContent.add(Utils.integerListToString(Utils.unique(ReportSummary.roleAssignments)));
		}
		if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar")) {
			ReportSummary.reportContent.add(String.join(", ", Utils.unique(ReportSummary.roleSapStar)));
		}
		// functionalities is filled only for sod_func, so other types get an empty cell here.
		ReportSummary.reportContent.add(String.join(" | ", Utils.unique(ReportSummary.functionalities)));
		ReportSummary.reportContent.add(String.join(" | ", Utils.unique(ReportSummary.tcodes)));
		if (report.params.getBoolean("showOrgLevels")) {
			// Each org level string may hold several comma-separated values. Joining and splitting
			// on ", " deduplicates the single values, so "A, B" and "B, C" give "A, B, C". With no
			// entries the cell is empty.
			String s = String.join(", ", ReportSummary.orgLevels);
			String[] orgLevelValues = s.split(", ");
			orgLevelValues = Utils.unique(orgLevelValues);
			ReportSummary.reportContent.add(String.join(", ", orgLevelValues));
		}

		// Return array with new elements to add to existing arrays
		return ReportSummary.reportContent.toArray(Utils.EMPTYSTRINGARRAY);
	}

}
