/*
 * Builds an Excel log of preventive checks for one system and client and saves it under the report
 * folder. `main` decodes the URL-encoded filter string into `TaskParameters` and picks the file
 * name and translator from it. `createFile` builds the query through `getStatement` and
 * `getStatementFilter` and writes one row per check, or one row per detail entry when details are
 * requested. Its boolean result is true only when every row was read and written, and `main` turns
 * that into exit code 0, or 2 for a partial file.
 */
package ac.report;

import ac.report.tools.PreventiveCheckDetails;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PreventiveCheckLog {
	public static void main(String[] args) {
			Arguments myArgs = Arguments.handle(args);
			
			String system = myArgs.get("system");
			String client = myArgs.get("client");
			String rawfilter = myArgs.get("filter");
			Log.log(rawfilter);
			TaskParameters filters = rawfilter != null ? new TaskParameters(Utils.decodeUrlValue(rawfilter)) : null;
			String filename = getReportFilename(filters.getString("filename"));
			Translator translator = Translator.getInstance(filters.getString("language"));

			Log.log("Starting preventive check log report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());
			
			boolean notPartial = createFile(system, client, filters, filename, translator);
			
			Log.log("Ending preventive check log report for " + system + " / " + client + " " + filename);
			DB.close();
			Log.close();
			// Closing the database and log before `System.exit` matters, because `exit` ends the
			// JVM without reaching any later code.
			if(notPartial)
				System.exit(0);
			else 
				System.exit(2);
	}
	
	private static boolean createFile(String system, String client, TaskParameters filters, String filename, Translator translator) {
		// Details mode adds the Approved, Risk and Risk name columns and reads per-risk entries
		// instead of one summary per check.
		boolean details = filters != null ? filters.isSet("filterDetails") : false;
		if(details) {
			Log.log("Starting preventive check log report with details.");
		} else {
			Log.log("Starting preventive check log report with NO details.");
		}
		String[] headers = details ? 
				new String[] {"Timestamp","Admin","Completed","Action","Action time","Approved","Risk","Risk name","Username","Approvers"} : 
				new String[] {"Timestamp","Admin","Completed","Action","Action time","Username","Approvers"};
		Spreadsheet excel = new Spreadsheet(translator);
		excel.addSheet("Data");
		excel.writeHeaders(headers);

		String statement = getStatement(system, client, filters, details);
		Log.log("Getting data from:\n" + statement);
		// `moreRowsAvailable` becomes false once `writeRow` reports no room left; `readAll`
		// becomes false when reading results throws.
		boolean moreRowsAvailable = true;
		boolean readAll = true;
		ResultSet rs = DB.getData(statement);
		try {
			// The flag stops the loop after the row that hit the limit, and each later detail
			// entry is skipped by the inner checks.
			while(rs.next() && moreRowsAvailable) {
				String handle = rs.getString("handle");
				String action = rs.getString("action") != null ? rs.getString("action") : "";
				String[] excelLine;
				if(details) {
					PreventiveCheckDetails[] pcds = PreventiveCheckDetails.getPreventiveCheckDetails(handle, system, client);
					if(pcds != null) {
						for(PreventiveCheckDetails pcd : pcds) {
							excelLine = new String[] {rs.getString("timestamp"),rs.getString("username"),rs.getString("analysis_complete"),
									translator.getText(action),rs.getString("action_ts"),
									!action.equals("workflow") ? "" : pcd.approved ? translator.getText("Yes") : translator.getText("No"),
									pcd.risk_ids,pcd.risks,pcd.usernames,pcd.approvers};
							if(moreRowsAvailable) {
								moreRowsAvailable = excel.writeRow(excelLine);
							}
						}
					}
				} else {
					PreventiveCheckDetails pcd = PreventiveCheckDetails.getPreventiveCheckDetailsSummary(handle, system, client);
					excelLine = new String[] {rs.getString("timestamp"),rs.getString("username"),rs.getString("analysis_complete"),
							translator.getText(action),rs.getString("action_ts"),					
							pcd.usernames, pcd.approvers};
					if(moreRowsAvailable) {
						moreRowsAvailable = excel.writeRow(excelLine);
					}
				}
			}
			rs.close();
		} catch(Exception e) {
			readAll = false;
			Log.log("documents.ac.PreventiveCheckLog was not able to work with results.");
			Log.logException(e);
		}
		// A partial file gets a closing note row so readers know results were cut.
		if(!moreRowsAvailable) {
			Log.log("documents.ac.PreventiveCheckLog ran out of space in Excel file - results are partial.");
			excel.writeRow(new String[] {"There may be more results that cannot be shown due to Excel limitations."});
		}

		Log.log("documents.ac.PreventiveCheckLog Adding autofilter");
		excel.addAutoFilter(headers.length);
		
		Log.log("documents.ac.PreventiveCheckLog Auto freeze");
		// Freezing at row 1 keeps the header row visible while scrolling.
		excel.getActiveSheet().createFreezePane( 0, 1 );

		Log.log("documents.ac.PreventiveCheckLog Autosize columns");
		excel.autoSizeAllColumns(headers.length);

		excel.save(filename);
		
		return moreRowsAvailable && readAll;
	}

	private static String getStatement(String system, String client, TaskParameters filters, boolean details) {
		String filter = filters == null ? "" : getStatementFilter(system, client, filters);
		Log.log("ac.report.documents.PreventiveCheckLog getStatement filter: " + filter);

		String statement = "SELECT DISTINCT(sod_preventive_check.handle),\n" + 
				"sod_preventive_check.timestamp,\n" + 
				"sod_preventive_check.system,\n" + 
				"sod_preventive_check.client,\n" + 
				"sod_preventive_check.username,\n" + 
				"sod_preventive_check.analysis_complete,\n" + 
				"sod_preventive_check.action,\n" + 
				"sod_preventive_check.action_ts,\n" + 
				"sod_preventive_check.assignments_json \n" + 
				"FROM sod_preventive_check ";
		
		String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
		// RIGHT JOIN keeps only checks that have a row in the violation table; filterShowOnly
		// "all" switches to LEFT JOIN so checks without violations appear too.
		String join = "\nRIGHT ";
		if(filters != null && filters.isSet("filterShowOnly") && filters.getString("filterShowOnly").equalsIgnoreCase("all")) {
			join = "\nLEFT ";
		}
		statement += join + "JOIN `" + violationTable + "` ON " + violationTable + ".handle = sod_preventive_check.handle \n"; 
		
		// The filter text either starts with "WHERE" and ends in a newline or is empty, so it can
		// sit directly before ORDER BY. 1048576 is the row count of one xlsx sheet.
		statement += filter + "ORDER BY timestamp DESC\nLIMIT 1048576;";
		
		return statement;
	}
	
	// builds the output file name inside the report folder
	private static String getReportFilename(String name) {
		// Both paths are normalized before the prefix test, so a name such as "../x.xlsx" resolves
		// above the base and is rejected, as is a name that resolves to the folder itself.
		String base = Config.getReportPath();
		String filename = base + name;
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(filename).toAbsolutePath().normalize();
		if(!target.startsWith(basePath) || target.equals(basePath)) {
			throw new IllegalArgumentException("Report file name is outside of the report folder: " + name);
		}
		return filename;
	}
	
	// escapes a value for use inside a single-quoted SQL string literal
	private static String sqlEscape(String value) {
		if(value == null)
			return null;
		// Backslashes are doubled before quotes so the backslashes this adds are not doubled
		// again; "O'Neil" becomes "O''Neil".
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	private static String getStatementFilter(String system, String client, TaskParameters filters) {
		ArrayList<String> filter = new ArrayList<String>();
		if(filters != null) {
			Log.log("ac.report.documents.PreventiveCheckLog getStatementFilter data: " + filters.toString());
			String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
			// A single date matches that whole day, from 00:00:00 to 23:59:59, and two dates give
			// an inclusive range.
			if(filters.isSet("filterDateFrom") || filters.isSet("filterDateTo")) {
				if(filters.isSet("filterDateFrom") && filters.isSet("filterDateTo")) {
					filter.add("sod_preventive_check.timestamp BETWEEN '" + sqlEscape(filters.getString("filterDateFrom")) + " 00:00:00' AND '" + sqlEscape(filters.getString("filterDateTo")) + " 23:59:59' \n");
				} else if(filters.isSet("filterDateFrom")) {
					filter.add("sod_preventive_check.timestamp BETWEEN '" + sqlEscape(filters.getString("filterDateFrom")) + " 00:00:00' AND '" + sqlEscape(filters.getString("filterDateFrom")) + " 23:59:59' \n");
				} else {
					filter.add("sod_preventive_check.timestamp BETWEEN '" + sqlEscape(filters.getString("filterDateTo")) + " 00:00:00' AND '" + sqlEscape(filters.getString("filterDateTo")) + " 23:59:59' \n");
				}
			}
			if(filters.isSet("filterUser")) {
				// A '*' in the input becomes the SQL wildcard '%' before escaping. The value must
				// match the whole "username" string inside the JSON, so "ab*" matches "abc" but
				// not "xab".
				String user = sqlEscape(filters.getString("filterUser").replace("*", "%"));
				filter.add("sod_preventive_check.assignments_json LIKE '%\"username\":\"" + user + "\"%' \n");
			}
			if(filters.isSet("filterApprover")) {
				String approver = sqlEscape(filters.getString("filterApprover").replace("*", "%"));
				// The approver value is wrapped in '%', so any substring matches.
				filter.add(violationTable + ".approver LIKE '%" + approver + "%' \n");
			}
			if(filters.isSet("filterAdmin")) {
				String admin = sqlEscape(filters.getString("filterAdmin").replace("*", "%"));
				// The admin value has no surrounding '%', so it matches exactly unless the input
				// has '*'.
				filter.add("sod_preventive_check.username LIKE '" + admin + "' \n");
			}
			if(filters.isSet("filterAction") && !filters.getString("filterAction").equalsIgnoreCase("all")) {
				filter.add("sod_preventive_check.action = '" + sqlEscape(filters.getString("filterAction")) + "' \n");
			}
			// With no filterShowOnly, or with "newRisks", only checks whose JSON marks an
			// assignment as new are kept, and rows whose violation type is "pre" are excluded. The
			// OR is in parentheses so the AND joining of the conditions does not split it.
			if(!filters.isSet("filterShowOnly") || filters.getString("filterShowOnly").equalsIgnoreCase("newRisks")) {
				filter.add("(sod_preventive_check.assignments_json LIKE '%\"new\":true%' "
						+ "OR sod_preventive_check.assignments_json LIKE '%\"new\":\"\"%' "
						+ ")" 
						+ " AND "
						+ violationTable + ".type <> 'pre' \n");
			}
	 	} // else return all
		if(filter.size() > 0) { 
		    // Conditions are joined with AND, so every set filter must hold.
		    return "WHERE " + String.join(" AND ", filter.toArray(Utils.EMPTYSTRINGARRAY)) + "\n";
		} else {
			return "";
		}
	}
	
	public static String getTablenameViolation(String system, String client) {
		// System and client are lowercased, so "ABC" and "100" give
		// "sod_preventive_check_violation_abc_100".
		return "sod_preventive_check_violation_" + system.toLowerCase() + "_" + client.toLowerCase();
	}
}
