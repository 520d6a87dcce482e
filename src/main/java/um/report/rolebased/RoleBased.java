/*
 * Runs the role-based usage report, where the group option picks one of four row layouts (b, u, t,
 * n) for both headers and rows. populateRows drops and rebuilds a temporary MySQL table with the
 * chosen Details class's CREATE TABLE ... SELECT, reads it back in report_id ranges, writes each
 * row through that class, and drops the table again. The Usage object built in the constructor
 * answers the used/unused questions, and the static counting helpers combine it with a role's
 * tcodes and users. Writing stops early when memory runs low or the CSV output takes no more rows,
 * and the result is then false.
 */
package um.report.rolebased;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import um.Usage;
import um.UsageRole;
import um.report.Parameters;
import um.report.Report;

public class RoleBased extends Report {

	public RoleBased(Task task, Parameters params) {
		super(task, params);
		// usage covers the system, client and date range of the parameters and is set before any
		// row is made.
		usage = Usage.getInstance(params.system, params.client, params.getFromDate(), params.getToDate());
	}

	@Override
	protected ArrayList<String> createHeaders() {
		ArrayList<String> line = new ArrayList<>();
		switch (params.getString("group")) {
			case "b":
				line.add(translator.getText("User"));
				line.add(translator.getText("Role"));
				line.add(translator.getText("Composite"));
				line.add(translator.getText("Tcode"));
				line.add(translator.getText("Days used"));
				break;
			case "u":
				line.add(translator.getText("User"));
				line.add(translator.getText("Role"));
				line.add(translator.getText("Composite"));
				line.add(translator.getText("Tcodes assigned"));
				line.add(translator.getText("Tcodes used"));
				break;
			case "t":
				line.add(translator.getText("Role"));
				line.add(translator.getText("Composite"));
				line.add(translator.getText("Tcode"));
				line.add(translator.getText("Users with role assigned"));
				line.add(translator.getText("Users who have used tcode"));
				break;
			case "n":
				line.add(translator.getText("Role"));
				line.add(translator.getText("Composite"));
				line.add(translator.getText("Users with role assigned"));
				line.add(translator.getText("Users who have used role"));
				line.add(translator.getText("Tcodes assigned"));
				line.add(translator.getText("Tcodes used"));
				break;
		}
		return line;
	}

	@Override
	protected boolean populateRows(CSVline line) {
		// Ends true only if every row was written.
		boolean notPartial = false;
		// drop any leftover report table
		Log.log(Memory.statement("Drop table if exists."));
		// CREATE TABLE fails if the name already exists, so a table left under the same name is
		// dropped first.
		DB.update("DROP TABLE IF EXISTS `"+getCSVtable()+"`;");

		// GET the statement
		String statement = "";
		// reportType carries the group choice into the static row loop as 1 to 4.
		int reportType = 0;
			switch(params.getString("group")) {
				case "b":
					statement = DetailsBoth.getCSVStatement(this);
					reportType = 1;
					break;
				case "u":
					statement = DetailsUser.getCSVStatement(this);
					reportType = 2;
					break;
				case "t":
					statement = DetailsTcode.getCSVStatement(this);
					reportType = 3;
					break;
				case "n":
					statement = DetailsNone.getCSVStatement(this);
					reportType = 4;
					break;
			}

		// Excel output always gets a LIMIT: a positive limit below Spreadsheet.MAX_ROWS is used as
		// is, any other value falls back to 1048576; other formats run unlimited when no positive
		// limit is given.
		if (params.isExcel()) {
			Log.log("Excel limit as minimum.");
			if (params.getLimit() > 0 && params.getLimit() < Spreadsheet.MAX_ROWS)
				statement += "LIMIT "+params.getLimit()+";";
			else
				statement += "LIMIT 1048576;";
		} else
			if (params.getLimit() > 0)
				statement += "LIMIT "+params.getLimit()+";";
			else
				Log.log("WARNING!!! NO LIMIT!!!");

		// MOVE data to CSV table
		Log.log(Memory.statement("um.report.rolebased.RoleBased move data.\n"+statement));
		// The returned count is taken as the number of rows copied into the table and sizes the
		// paging below.
		int numberOfRows = DB.update(statement);
		Log.log(Memory.statement("um.report.rolebased.RoleBased moved "+numberOfRows+" data rows."));

		// load all tcodes
		Log.log(Memory.statement("um.report.rolebased.RoleBased loading all tcodes."));
		// Tcodes for the system and client are loaded before any row is made, since makeData looks
		// each one up by id.
		Tcode.loadAllTcodes(params.system, params.client);

		// PUT CONTENT in CSV
		notPartial = populateRows(this, line, numberOfRows, reportType);

		Log.log(Memory.statement("Drop table if exists."));
		// The table is dropped again whatever the row loop returned, including after a caught SQL
		// failure.
		DB.update("DROP TABLE IF EXISTS `"+getCSVtable()+"`;");

		// The two RoleBased counters are static, so they sum over all calls in the JVM, not just
		// this report.
		Log.log("Time spent loading which users has roles: "+UsageRole.timeSpentLoadingUsers+"ms");
		Log.log("Time spent loading timeSpentLoadingTcodeById: "+Tcode.timeUsedLoadingTcodesById+"ms");
		Log.log("Time spent loading tcodesUsedInRoleByUser: "+timeSpentLoadingtcodesUsedInRoleByUser+"ms");
		Log.log("Time spent finding compositeAssigningRole: "+timeSpentFindingCompositeAssigningRole+"ms");
		return notPartial;
	}

	/**
	 * Appends the optional role columns in a fixed order (description, getSapStarLicense output,
	 * license category name, journal attributes); the Details classes call this after their base
	 * columns.
	 */
	protected void addRoleSelections(CSVline line, UsageRole role) {
		if (params.getBoolean("addRoleDesc"))
			line.add(role.getDescription());
		if (params.getBoolean("addRoleSapStar"))
			line.add(role.getSapStarLicense(translator));
		if (params.getBoolean("addCat"))
			line.add(role.getLicenseCategoryName());
		if (params.getBoolean("addRoleAttr"))
			line.add(role.getRoleJournalAttributeOutput());
	}

	// Get Data From Temp Report Table and Write Data to CSV
	private static boolean populateRows(RoleBased report, CSVline line, int numberOfRows, int reportType) {
		// Pages through report_id ranges (start, end] so one result set holds at most 50,000 rows;
		// e.g. 120,000 rows give (0, 50000], (50000, 100000], (100000, 120000]; the loop runs to
		// portions inclusive, and a pass whose start is at or past numberOfRows fetches nothing.
		PreparedStatement PS = DB.prepareStatement("SELECT * FROM `"+report.getCSVtable()+"` WHERE report_id > ? AND report_id <= ?;");
		ResultSet rs;
		boolean memoryOK = Memory.ok();
		boolean spaceInFile = true;
		final int portionSize = 50_000;
		int portions = Utils.ceilDivider(numberOfRows, portionSize);
		report.task.setStatusDetails(report.translator.getText("Writing {1} of {2}", new String[]{"0", ""+numberOfRows}));
		try {
			long startingTime = System.currentTimeMillis();
			int current = 0;
			for (int portion = 0; portion <= portions && memoryOK && spaceInFile; portion++) {
				int start = portionSize*portion, end = (start+portionSize > numberOfRows) ? numberOfRows : start+portionSize;
				Log.log(Memory.statement("Getting data portion "+portion+" / "+portions+", "+start+" < row no <= "+end));
				PS.setInt(1, start);
				PS.setInt(2, end);
				rs = PS.executeQuery();

				int numberOfRowsInPortion = end>numberOfRows?numberOfRows-start : portionSize;
				// tellPoint spaces progress messages; the status is also refreshed whenever 30
				// seconds pass without one.
				int tellPoint = Utils.ceilDivider(numberOfRowsInPortion, 50);

				// memoryOK and spaceInFile are checked on every row, so a stop takes effect at the
				// next row and ends both loops.
				while(rs.next() && memoryOK && spaceInFile) {
					// Calling method depending on type of report
					switch(reportType) {
						case 1:
							spaceInFile = DetailsBoth.writeContent(line, report, DetailsBoth.makeData(report, rs));
							break;
						case 2:
							spaceInFile = DetailsUser.writeContent(line, report, DetailsUser.makeData(report, rs));
							break;
						case 3:
							spaceInFile = DetailsTcode.writeContent(line, report, DetailsTcode.makeData(report, rs));
							break;
						case 4:
							spaceInFile = DetailsNone.writeContent(line, report, DetailsNone.makeData(report, rs));
							break;
					}
					current++;
					if (current%tellPoint == 0 || (System.currentTimeMillis()-startingTime) > 30_000) {
						String s = report.translator.getText("Writing {1} of {2}", new String[]{""+current, ""+numberOfRows});
						report.task.setStatusDetails(s);
						Log.log(Memory.statement(s));
						startingTime = System.currentTimeMillis();
					}
					// When memory is low, one garbage collection is tried before giving up.
					memoryOK = Memory.ok();
					if (!memoryOK) {
						Memory.garbageCollector();
						memoryOK = Memory.ok();
					}
				}
				rs.close();
				String s = report.translator.getText("Writing {1} of {2}", new String[]{""+current, ""+numberOfRows});
				report.task.setStatusDetails(s);
				Log.log(Memory.statement(s));
			}
			Log.log(Memory.statement(report.translator.getText("Writing {1} of {2}", new String[]{""+current, ""+numberOfRows})));
		} catch (Exception e) {
			Log.log("um.report.rolebased.RoleBased getting data CSV FAILED!");
			Log.logException(e);
			// A SQL failure ends the report with false, like a stop for memory or file size.
			return false;
		}
		if (!memoryOK) Log.log("um.report.rolebased.RoleBased STOPPED DUE TO MEMORY LIMITATIONS!");
		if (!spaceInFile) Log.log("um.report.rolebased.RoleBased STOPPED DUE TO FILESIZE LIMITATIONS!");
		return (memoryOK && spaceInFile);
	}

	/**
	 * Static, so it sums the time of every call since the class was loaded.
	 */
	private static long timeSpentLoadingtcodesUsedInRoleByUser = 0;
	/**
	 * Counts the role's tcodes the user used on at least one day; e.g. tcodes A, B, C with 4, 0
	 * and 1 days used give 2.
	 */
	protected static int tcodesUsedInRoleByUser(UsageRole role, SapUser user, Usage usage) {
		long startTime = System.currentTimeMillis();
		int count = 0;
		for (Tcode tcode: role.getUMTcodes()) {
			if (usage.getDaysUsed(user, tcode) > 0)
				count++;
		}
		timeSpentLoadingtcodesUsedInRoleByUser += (System.currentTimeMillis()-startTime);
		return count;
	}

	/**
	 * Counts the role's tcodes used by at least one assigned user; tcodes for which isUsedTcode is
	 * false skip the per-user lookups, and the inner loop stops at the first user found.
	 */
	protected static int tcodesUsedInRoleByUsers(UsageRole role, Usage usage) {
		boolean tcodeUsed;
		int count = 0;
		for (Tcode tcode : role.getUMTcodes()) {
			tcodeUsed = false;
			for (SapUser su: role.getUsers()) {
				if (usage.isUsedTcode(tcode.id))
					if (usage.getDaysUsed(su, tcode) > 0) {
						tcodeUsed = true;
						break;
					}
			}
			if (tcodeUsed)
				count++;
		}
		return count;
	}

	/**
	 * Counts assigned users who used at least one of the role's tcodes, stopping each user's scan
	 * at the first used tcode.
	 */
	protected static int usersUsedRole(UsageRole role, Usage usage) {
		boolean userUsedRole;
		int count = 0;

		for (SapUser su: role.getUsers()) {
			userUsedRole = false;

			for (Tcode tcode: role.getUMTcodes()) {
				if (usage.isUsedTcode(tcode.id))
					if (usage.getDaysUsed(su, tcode) > 0) {
						userUsedRole = true;
						break;
					}
			}
			if (userUsedRole)
				count++;
		}
		return count;
	}

	/**
	 * Counts assigned users with at least one day of use of the tcode, or returns 0 without
	 * per-user lookups when isUsedTcode is false; e.g. users with 3, 0 and 1 days give 2.
	 */
	protected static int usersUsedTcode(UsageRole role, Tcode tcode, Usage usage) {
		int count = 0;
		if (usage.isUsedTcode(tcode.id))
			for (SapUser su : role.getUsers())
				if (usage.getDaysUsed(su, tcode) > 0)
					count++;
		return count;
	}

}
