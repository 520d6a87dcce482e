package um.report;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import um.LicenseCategory;
import um.RoleJournalAttribute;
import um.Usage;
import um.UsageRole;
import um.report.roleUsageMatch.RoleUsageMatch;
import um.report.rolebased.RoleBased;

/**
 * The UM report program (task type 0), run in its own JVM by ReportStarter. The task's "type"
 * parameter picks the report: "R" role based, "U" usage only, "S" SAP Star, "F" Fiori and "UR"
 * role usage match. A subclass gives the headers of its own columns and writes the rows; this
 * class writes the selections, the header line and the optional columns every report shares.
 */
public abstract class Report {

	protected Task task;
	public Parameters params;
	public Translator translator;
	/** The usage the report works on; set by the subclasses that need it. */
	public Usage usage;

	/**
	 * Ids of the selected users (names, user groups and user types). Empty when no user is
	 * selected; { -1 } when a selection is given but matches no user, so the SQL finds nothing
	 * rather than everything.
	 */
	public int[] user_ids;
	/** Ids of the selected tcodes; empty when none is selected, { -1 } when none matches. */
	public int[] tcode_ids;
	/** The selected user groups; never null. */
	public String[] userGroups;

	/**
	 * Milliseconds summed over all getCompositesAssigningRole calls in this JVM, including cache
	 * hits.
	 */
	protected static long timeSpentFindingCompositeAssigningRole = 0;

	/** Matches no row of um_user or um_tcode, used when a given selection matches nothing. */
	private static final int[] NO_MATCH = { -1 };

	public static String getExecutionString() {
		// The trailing space lets the arguments be appended directly.
		return Config.getJavaStandardIncludes() + " um/report/Report ";
	}

	protected Report(Task task, Parameters params) {
		this.task = task;
		this.params = params;
		String language = params.getLanguageISO();
		this.translator = Translator.getInstance(language == null ? Config.getFallbackLanguageISO() : language);
		// The roles' license categories (addCat) are those of the report's system and client.
		LicenseCategory.setSystemClient(params.system, params.client);

		// Users: names (with * wildcards), user groups and user types all narrow the user ids.
		this.userGroups = params.getStringArray("userGroup");
		// Any one of the three selections is enough to narrow by user ids.
		if (!Utils.isEmpty(params.getStringArray("user")) || !Utils.isEmpty(this.userGroups)
				|| !Utils.isEmpty(params.getStringArray("userType"))) {
			int[] ids = params.getUserIdsFromParams();
			this.user_ids = ids.length > 0 ? ids : NO_MATCH;
		} else {
			this.user_ids = Utils.EMPTYINTARRAY;
		}
		// Compared by identity with NO_MATCH, so only that array logs as 0 users.
		Log.log("um.report.Report selected " + (this.user_ids == NO_MATCH ? 0 : this.user_ids.length) + " users.");

		// Tcodes: names with * wildcards
		String[] tcodes = params.getStringArray("tcode");
		if (!Utils.isEmpty(tcodes)) {
			// A set, so an id matched by several patterns is kept once; "VA*" and "VA01" give VA01
			// once.
			HashSet<Integer> ids = new HashSet<>();
			for (String tcode : tcodes) {
				if (!Utils.isEmpty(tcode)) {
					ids.addAll(Tcode.getIdsFromAsteriskSearch(tcode.trim(), params.system, params.client));
				}
			}
			// The order of the ids is not defined; they are only used in IN lists.
			this.tcode_ids = ids.size() > 0 ? Utils.integerListToIntArray(ids) : NO_MATCH;
		} else {
			this.tcode_ids = Utils.EMPTYINTARRAY;
		}
		Log.log("um.report.Report selected " + (this.tcode_ids == NO_MATCH ? 0 : this.tcode_ids.length) + " tcodes.");
	}

	/** @return The headers of the columns the subclass writes first in every row. */
	protected abstract ArrayList<String> createHeaders();

	/** Writes the data rows. @return false if the output is partial. */
	protected abstract boolean populateRows(CSVline line);

	/**
	 * Writes the selections, the headers and the rows to UM_Report_[task id].csv. For Excel the
	 * selections go to UM_Report_[task id]_selections.csv, which ReportStarter converts together
	 * with the data; for CSV they are written above the headers.
	 *
	 * @return false if the output is partial.
	 */
	public boolean makeReport() {
		Log.log("um.report.Report making report for task " + task.id + ".");
		task.setStatusDetails(translator.getText("Preparing report"));
		Log.log("Creating selections sheet.");
		ArrayList<String[]> lines = getSelectionsSheetContent();

		String baseFilename = "UM_Report_" + task.id;
		String outputFilename;
		if (params.isExcel()) {
			Log.log("Excel format chosen.");
			outputFilename = baseFilename + "_selections.csv";
		} else {
			Log.log("CSV format chosen.");
			outputFilename = baseFilename + ".csv";
			// Two blank rows separate the selections from the header line in the one CSV file.
			lines.add(new String[] { "", "" });
			lines.add(new String[] { "", "" });
		}
		Log.log("Writing selections to file '" + outputFilename + "'.");
		CSVfile output = new CSVfile(outputFilename, params.isExcel());
		for (String[] line : lines) {
			output.writeUnformattedLine(line);
		}

		// The selections file is closed before the data file opens. The names base_selections.csv
		// and base.csv are the ones the UR conversion in main passes on.
		if (params.isExcel()) {
			output.close();
			outputFilename = baseFilename + ".csv";
			Log.log("Creating data file '" + outputFilename + "'.");
			output = new CSVfile(outputFilename, true);
		}

		Log.log("Creating headers.");
		ArrayList<String> headers = createHeaders();
		// The order of these headers must match the order in which the row writers append cells,
		// or the columns shift.
		standardHeaders(headers);
		String[] headerArray = headers.toArray(Utils.EMPTYSTRINGARRAY);
		Log.log("Adding headers:\n" + String.join(" | ", headerArray));
		output.writeUnformattedLine(headerArray);

		Log.log("Populating data rows with " + headerArray.length + " columns.");
		// The line is sized from the full header count, the standard headers included.
		CSVline line = new CSVline(output, headerArray.length);
		line.reset();
		task.setStatusDetails(translator.getText("Analyzing..."));

		boolean notPartial;
		try {
			notPartial = populateRows(line);
		} catch (Exception e) {
			// What was written so far is kept and reported as partial.
			Log.log("um.report.Report populating rows FAILED!");
			Log.logException(e);
			notPartial = false;
		}

		Log.log("Closing file '" + outputFilename + "'.");
		output.close();

		// ReportStarter converts or compresses the file and changes the name when it does so.
		task.getAttributes().setReportFilename(Config.getReportPath() + baseFilename + (params.isExcel() ? ".xlsx" : ".csv"));

		Log.log("um.report.Report finished " + (notPartial ? "complete." : "PARTIAL."));
		return notPartial;
	}

	/**
	 * Adds the headers of the optional cells that the row writers append after the columns of
	 * createHeaders, in the order they append them.
	 */
	protected void standardHeaders(ArrayList<String> headers) {
		String type = params.getString("type");
		String group = params.getString("group");
		// A null type or group falls to default or matches nothing, since the comparisons are
		// "b".equals(group).
		switch (type == null ? "" : type) {
			case "R": // rolebased.Details*.writeContent
				if (params.getBoolean("addMonthOfLastUsage"))
					headers.add(translator.getText("Last usage"));
				// The tcode description column exists only for grouping b or t.
				if (params.getBoolean("addTcodeDesc") && ("b".equals(group) || "t".equals(group)))
					headers.add(translator.getText("Tcode description"));
				addRoleHeaders(headers);
				if ("b".equals(group) && params.getBoolean("addAlt"))
					headers.add(translator.getText("Alternative roles"));
				if ("b".equals(group) || "u".equals(group))
					addUserHeaders(headers);
				break;

			case "U": // UsageOnly.populateRows; createHeaders names the mapping columns
				if (params.getBoolean("addMonthOfLastUsage"))
					headers.add(translator.getText("Last usage"));
				if (params.getBoolean("addTcodeDesc"))
					headers.add(translator.getText("Tcode description"));
				addUserHeaders(headers);
				if (params.getBoolean("addAssignmentIndicator"))
					headers.add(translator.getText("Tcode assigned"));
				if (params.getBoolean("addAssigningRoles")) {
					// The split form has a single column. The description, SAP Star, license and
					// alternative role columns belong only to the unsplit form.
					if (params.getBoolean("addAssigningRolesSplit")) {
						headers.add(translator.getText("Assigning roles"));
					} else {
						headers.add(translator.getText("Assigning role"));
						if (params.getBoolean("addAssigningRolesDescription"))
							headers.add(translator.getText("Role description"));
						if (params.getBoolean("addAssigningRolesSapStar"))
							headers.add(translator.getText("SAP Star license"));
						if (params.getBoolean("addAssigningRolesLicense"))
							headers.add(translator.getText("License category"));
						if (params.getBoolean("addAssigningRolesAlternatives"))
							headers.add(translator.getText("Alternative roles"));
					}
				} else if (params.getBoolean("addAssigningRolesAlternatives")) {
					headers.add(translator.getText("Alternative roles"));
				}
				break;

			case "S": // SapStar.populateRows, the same cells as addUserInformation
				addUserHeaders(headers);
				break;

			case "UR": // RoleUsageDetails.roleUsageDetails
				if (params.getBoolean("addTcodeDesc"))
					headers.add(translator.getText("Tcode description"));
				addRoleHeaders(headers);
				if (params.getBoolean("addGroup"))
					headers.add(translator.getText("User group"));
				if (params.getBoolean("addName"))
					headers.add(translator.getText("Name"));
				if (params.getBoolean("addEmail"))
					headers.add(translator.getText("Email"));
				break;

			// An unknown type also adds nothing.
			default: // "F": Fiori names all its columns in createHeaders
				break;
		}
	}

	/** The headers of RoleBased.addRoleSelections, which RoleUsageDetails repeats. */
	private void addRoleHeaders(ArrayList<String> headers) {
		if (params.getBoolean("addRoleDesc"))
			headers.add(translator.getText("Role description"));
		if (params.getBoolean("addRoleSapStar"))
			headers.add(translator.getText("SAP Star license"));
		if (params.getBoolean("addCat"))
			headers.add(translator.getText("License category"));
		if (params.getBoolean("addRoleAttr"))
			headers.add(translator.getText("Role attributes"));
	}

	/** The headers of addUserInformation. */
	private void addUserHeaders(ArrayList<String> headers) {
		// Same parameters in the same order as addUserInformation, which appends the cells.
		if (params.getBoolean("addGroup"))
			headers.add(translator.getText("User group"));
		if (params.getBoolean("addName"))
			headers.add(translator.getText("Name"));
		if (params.getBoolean("addEmail"))
			headers.add(translator.getText("Email"));
		if (params.getBoolean("addALic"))
			headers.add(translator.getText("SU01 license"));
		if (params.getBoolean("addLock"))
			headers.add(translator.getText("Locked"));
	}

	/** @return What the report was run with, as rows of label and value; the list may be changed. */
	protected ArrayList<String[]> getSelectionsSheetContent() {
		ArrayList<String[]> lines = new ArrayList<>();
		lines.add(new String[] { translator.getText("Report ID"), "" + task.id });
		lines.add(new String[] { translator.getText("Name"), task.getAttributes().getString("name") });
		// The time the selections are written, not when the task was made.
		lines.add(new String[] { translator.getText("Created"), new Timestamp(System.currentTimeMillis()).toString() });
		lines.add(new String[] { translator.getText("Username"), task.username });
		lines.add(new String[] { translator.getText("System"), params.system });
		lines.add(new String[] { translator.getText("Client"), params.client });
		lines.add(new String[] { translator.getText("Language"), translator.getLanguage().title });

		String type = params.getString("type");
		String typeText;
		switch (type == null ? "" : type) {
			case "R": typeText = "Role based"; break;
			case "U": typeText = "Usage only"; break;
			case "S": typeText = "SAP Star"; break;
			case "F": typeText = "Fiori"; break;
			case "UR": typeText = "Role usage match"; break;
			// An unknown type is shown as given.
			default: typeText = type == null ? "" : type; break;
		}
		lines.add(new String[] { translator.getText("Report type"), translator.getText(typeText) });

		String group = params.getString("group");
		if (!Utils.isEmpty(group)) {
			String groupText;
			switch (group) {
				case "b": groupText = "Users and tcodes"; break;
				case "u": groupText = "Users"; break;
				case "t": groupText = "Tcodes"; break;
				case "n": groupText = "None"; break;
				default: groupText = group; break;
			}
			lines.add(new String[] { translator.getText("Grouping"), translator.getText(groupText) });
		}
		// A blank row ends each section.
		lines.add(new String[] { "", "" });

		// Usage
		if (params.isSet("usageSystem") || params.isSet("usageClient")) {
			lines.add(new String[] { translator.getText("Usage system"), params.getUsageSystem() });
			lines.add(new String[] { translator.getText("Usage client"), params.getUsageClient() });
		}
		if (!Utils.isEmpty(params.getString("fromDate")))
			lines.add(new String[] { translator.getText("From date"), params.getString("fromDate") });
		if (!Utils.isEmpty(params.getString("toDate")))
			lines.add(new String[] { translator.getText("To date"), params.getString("toDate") });
		if (params.getLimit() > 0)
			lines.add(new String[] { translator.getText("Limit"), "" + params.getLimit() });
		// When the usage section added nothing, the last row is already the blank one, and a
		// second is not added.
		if (!lines.get(lines.size() - 1)[0].isEmpty())
			lines.add(new String[] { "", "" });

		// Roles
		String[] roles = params.getStringArray("role");
		if (!Utils.isEmpty(roles))
			lines.add(new String[] { translator.getText("Roles"), String.join(", ", roles) });
		String roleType = params.getString("roleType");
		if (!Utils.isEmpty(roleType)) {
			String roleTypeText;
			switch (roleType) {
				case "S": roleTypeText = "Single"; break;
				case "C": roleTypeText = "Composite"; break;
				case "A": roleTypeText = "Assigned only"; break;
				case "B": roleTypeText = "All"; break;
				default: roleTypeText = roleType; break;
			}
			lines.add(new String[] { translator.getText("Role type"), translator.getText(roleTypeText) });
		}
		int[] attributes = params.getRoleJournalAttributes();
		if (!Utils.isEmpty(attributes))
			lines.add(new String[] { translator.getText("Role attributes"),
					RoleJournalAttribute.idsToString(params.system, params.client, attributes) });

		// Tcodes
		String[] tcodes = params.getStringArray("tcode");
		if (!Utils.isEmpty(tcodes))
			lines.add(new String[] { translator.getText("Tcodes"), String.join(", ", tcodes) });

		// Users
		String[] users = params.getStringArray("user");
		if (!Utils.isEmpty(users))
			lines.add(new String[] { translator.getText("Users"), String.join(", ", users) });
		if (!Utils.isEmpty(userGroups))
			lines.add(new String[] { translator.getText("User groups"), String.join(", ", userGroups) });
		String[] userTypes = params.getStringArray("userType");
		if (!Utils.isEmpty(userTypes))
			lines.add(new String[] { translator.getText("User types"), String.join(", ", userTypes) });
		if (params.excludeUsersLocked())
			lines.add(new String[] { translator.getText("Exclude locked users"), "X" });
		if (params.excludeUsersExpired())
			lines.add(new String[] { translator.getText("Exclude expired users"), "X" });

		// No blank row at the end when the last section is empty
		if (lines.get(lines.size() - 1)[0].isEmpty())
			lines.remove(lines.size() - 1);
		return lines;
	}

	/** @return The name of the table RoleBased stages its rows in, one per task. */
	public String getCSVtable() {
		// One table per task id, so two tasks never share a staging table.
		return "um_report_csv_" + task.id;
	}

	/**
	 * Appends the optional user cells: user group, name, email, SU01 license and locked, each when
	 * its parameter is set. A row without a user gets empty cells.
	 */
	public static void addUserInformation(Parameters params, CSVline line, SapUser user, Translator translator) {
		// A user with an empty username counts as no user. The cells are still added, empty, so
		// the columns stay aligned.
		boolean noUser = user == null || Utils.isEmpty(user.username);
		if (params.getBoolean("addGroup"))
			line.add(noUser ? "" : user.getUserGroup());
		if (params.getBoolean("addName"))
			line.add(noUser ? "" : user.getName());
		if (params.getBoolean("addEmail"))
			line.add(noUser ? "" : user.getEmail());
		if (params.getBoolean("addALic"))
			line.add(noUser ? "" : user.getSU01License());
		if (params.getBoolean("addLock"))
			line.add(noUser ? "" : (user.isLocked() ? translator.getText("Yes") : translator.getText("No")));
	}

	/**
	 * The cache starts at id 0, which getAlternativeRoles never accepts, so the first real user
	 * always loads its roles.
	 */
	private static int alternativesUser_id = 0;
	private static final HashSet<Integer> alternativesUserRoles = new HashSet<>();

	/**
	 * @return The roles, comma separated, that have the tcode but are not assigned to the user;
	 *         "" for no user or no tcode.
	 */
	public static String getAlternativeRoles(SapUser user, String tcode) {
		if (user == null || Utils.isEmpty(tcode) || Utils.isEmpty(user.username) || user.getId() <= 0) {
			return "";
		}

		// Rows come user by user, so the roles of the last user are kept.
		if (alternativesUser_id != user.getId()) {
			alternativesUserRoles.clear();
			for (UsageRole role : UsageRole.getRolesForUser(user)) {
				if (role != null) alternativesUserRoles.add(role.id);
			}
			alternativesUser_id = user.getId();
		}

		// Sorted by name, and a name given twice appears once.
		TreeSet<String> names = new TreeSet<>();
		for (UsageRole role : UsageRole.getRolesWithTcode(tcode, user.system, user.client)) {
			if (role != null && !alternativesUserRoles.contains(role.id)) {
				names.add(role.name);
			}
		}
		return String.join(", ", names);
	}

	/**
	 * Prepared once and reused for every later call in this JVM.
	 */
	private static PreparedStatement PS_compositesAssigningRole = null;
	/**
	 * The cache starts at 0 and 0, so a call for user 0 and role 0 answers "" without a query.
	 */
	private static int lastComposite_user_id = 0;
	private static int lastComposite_role_id = 0;
	private static String lastComposites = "";

	/**
	 * @return The composite roles, comma separated, that are assigned to the user and contain
	 *         the single role; "" if none.
	 */
	public static String getCompositesAssigningRole(int user_id, int role_id) {
		long start = System.currentTimeMillis();
		// The rows of one user and role often follow each other, one per tcode.
		if (user_id != lastComposite_user_id || role_id != lastComposite_role_id) {
			if (PS_compositesAssigningRole == null) {
				// The user's assigned roles that are composites containing the single role; GROUP
				// BY lists each once.
				PS_compositesAssigningRole = DB.prepareStatement("""
						SELECT c.role FROM um_user_role AS cur
						JOIN um_role_comp AS rc ON rc.composite = cur.role_id AND rc.um_delete = 0
						JOIN um_role AS c ON c.id = cur.role_id AND c.um_delete = 0
						WHERE cur.user_id = ? AND cur.um_delete = 0 AND rc.single = ?
						GROUP BY c.role ORDER BY c.role;""");
			}
			String composites = "";
			try {
				PS_compositesAssigningRole.setInt(1, user_id);
				PS_compositesAssigningRole.setInt(2, role_id);
				composites = String.join(", ", DB.preparedStatementGetOneTextColumn(PS_compositesAssigningRole));
			} catch (Exception e) {
				Log.log("um.report.Report getCompositesAssigningRole FAILED for user id " + user_id + " and role id " + role_id + ".");
				Log.logException(e);
			}
			// Set on failure too, so "" is then the cached answer for this pair until another pair
			// comes between.
			lastComposite_user_id = user_id;
			lastComposite_role_id = role_id;
			lastComposites = composites;
		}
		timeSpentFindingCompositeAssigningRole += (System.currentTimeMillis() - start);
		return lastComposites;
	}

	/**
	 * Appends the user selections to a WHERE clause that has um_user joined as u.
	 */
	public static void sqlAddUserSelections(StringBuilder sql, Report report) {
		if (!Utils.isEmpty(report.user_ids))
			sql.append("AND u.id IN (" + Utils.toQuotedString(report.user_ids) + ")\n");
		if (!Utils.isEmpty(report.userGroups)) {
			ArrayList<String> groups = new ArrayList<>();
			for (String group : report.userGroups) {
				// Backslashes and single quotes are escaped, and null groups skipped; a\b'c
				// becomes 'a\\b''c'.
				if (group != null) groups.add("'" + group.replace("\\", "\\\\").replace("'", "''") + "'");
			}
			sql.append("AND u.user_group IN (" + String.join(",", groups) + ")\n");
		}
		// A NULL or zero-date valid_to means no expiry, a NULL lock status counts as unlocked.
		if (report.params.excludeUsersExpired())
			sql.append("AND (u.valid_to IS NULL OR u.valid_to >= CURDATE() OR u.valid_to = '0000-00-00')\n");
		if (report.params.excludeUsersLocked())
			sql.append("AND IFNULL(u.locked, 'U') <> 'L'\n");
	}

	/**
	 * Appends the role selections to a WHERE clause that has um_role as r and, when role
	 * attributes are selected, um_role_attributes as ra.
	 */
	public static void sqlAddRoleSelections(StringBuilder sql, Report report) {
		if (!Utils.isEmpty(report.params.getStringArray("role"))) {
			// getRoleIds applies the role type too.
			int[] role_ids = report.params.getRoleIds();
			if (role_ids.length > 0) {
				sql.append("AND r.id IN (" + Utils.toQuotedString(role_ids) + ")\n");
			} else {
				Log.log("um.report.Report no role matches the role selection.");
				// FALSE gives no rows, where leaving the condition out would give every role.
				sql.append("AND FALSE\n");
			}
		} else {
			String roleType = report.params.getString("roleType");
			// The role type is only applied here when no role names are given. "B" and any other
			// value add no condition, so every role stays.
			switch (roleType == null ? "" : roleType) {
				case "S":
					sql.append("AND r.type = 'S'\n");
					break;
				case "C":
					sql.append("AND r.type = 'C'\n");
					break;
				case "A":
					// "A" keeps roles assigned to at least one user not deleted.
					sql.append("AND r.id IN (SELECT aur.role_id FROM um_user_role AS aur\n"
							+ "\tJOIN um_user AS au ON au.id = aur.user_id AND au.um_delete = 0\n"
							+ "\tWHERE aur.um_delete = 0)\n");
					break;
			}
		}

		int[] attributes = report.params.getRoleJournalAttributes();
		if (!Utils.isEmpty(attributes))
			sql.append("AND ra.attribute_choice_id IN (" + Utils.toQuotedString(attributes) + ")\n");
	}

	/**
	 * Appends the tcode selection to a WHERE clause that has the role tcode table joined as rt.
	 */
	public static void sqlAddTcodeSelections(StringBuilder sql, Report report) {
		if (!Utils.isEmpty(report.tcode_ids))
			sql.append("AND rt.tcode_id IN (" + Utils.toQuotedString(report.tcode_ids) + ")\n");
	}

	/**
	 * Arguments as ReportStarter gives them: inifile=, user=, system=, client=, taskid= and
	 * logfile=. Exits with 0 when complete, 2 when partial and 1 when failed.
	 */
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		if (task == null) {
			Log.log("um.report.Report found no task with id " + task_id + ".");
			DB.close();
			Log.close();
			System.exit(1);
		}

		Parameters params = null;
		String type = null;
		Report report = null;
		// Starts as failed, so an unknown type or an exception exits with 1.
		int exitCode = 1;
		try {
			params = new Parameters(task.params);
			type = params.getString("type");
			Log.log("um.report.Report creating report of type '" + type + "'.");
			switch (type == null ? "" : type) {
				case "R":
					report = new RoleBased(task, params);
					break;
				case "U":
					report = new UsageOnly(task, params);
					break;
				case "S":
					report = new SapStar(task, params);
					break;
				case "F":
					report = new Fiori(task, params);
					break;
				case "UR":
					report = new RoleUsageMatch(task, params);
					break;
				default:
					Log.log("um.report.Report type '" + type + "' is not a UM report type.");
					break;
			}
			if (report != null) {
				exitCode = report.makeReport() ? 0 : 2;
			}
		} catch (Exception e) {
			Log.log("um.report.Report FAILED!");
			Log.logException(e);
			exitCode = 1;
		}

		// ReportStarter neither converts nor sets the status of a role usage match report.
		int exitCodeXlsx = 0;
		if ("UR".equals(type)) {
			// Only "UR" gets here, and that type was read from params, so params is set. An exit
			// code other than 1 means the report was built, so report is set too.
			if (exitCode != 1 && params.isExcel()) {
				task.setStatusDetails(report.translator.getText("Converting to .xlsx"));
				String logfileparam = "logfile=" + Log.getFilename() + "_content.log ";
				String base = Config.getReportPath() + "UM_Report_" + task.id;
				// Sheet titles are single words: the converter splits its arguments on spaces.
				String filenames = base + "_selections.csv " + sheetTitle(report.translator, "Selections") + " "
						+ base + ".csv " + sheetTitle(report.translator, "Data") + " "
						+ base + "_extra.csv " + sheetTitle(report.translator, "Extra") + " "
						+ base + "_fewer.csv " + sheetTitle(report.translator, "Fewer") + " ";
				exitCodeXlsx = ReportStarter.convert(task, logfileparam, filenames);
				task.setStatusDetails(report.translator.getText("Complete"));
			}
			// Failure in either step outranks partial, and partial outranks complete.
			if (exitCode == 1 || exitCodeXlsx == 1) {
				task.setStatus(Task.STATUS_FAILED);
			} else if (exitCode == 2 || exitCodeXlsx == 2) {
				task.setStatus(Task.STATUS_PARTIAL);
			} else {
				task.setStatus(Task.STATUS_COMPLETE);
			}
		}

		DB.close();
		// The exit code is the worse of the report and the conversion.
		if (exitCode == 1 || exitCodeXlsx == 1) {
			Log.log("Task failed.");
			Log.close();
			System.exit(1);
		} else if (exitCode == 2 || exitCodeXlsx == 2) {
			Log.log("Task partially completed.");
			Log.close();
			System.exit(2);
		}
		Log.log("Task successfully completed.");
		Log.close();
		System.exit(0);
	}

	private static String sheetTitle(Translator translator, String title) {
		// For example, a translated title "Role usage" becomes "Role_usage".
		return translator.getText(title).replace(' ', '_');
	}
}
