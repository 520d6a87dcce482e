/*
 * Builds a per-user Fiori app usage report for the task's system and client. getStatement
 * assembles a SQL query over that pair's usage table, left-joined to um_user, and narrows it by
 * user selection, user state and date period. populateRows runs the query and writes one CSV line
 * per result row. createHeaders supplies the column titles. Both methods test the same parameter
 * flags in the same order, so header and data columns stay aligned. Progress goes to the log and
 * to the task status.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.ResultSet;
import java.util.ArrayList;

class Fiori extends Report {

	// Constructor
	Fiori(Task task, Parameters params) {
		super(task, params);
	}

	// Generate a CSV with the result
	@Override
	protected boolean populateRows(CSVline line) {

		// A null statement means the usage table is missing, so no rows are written and the method
		// still returns true.
		String statement = getStatement();
		boolean notPartial = true;
		if (statement != null) {

			Log.log("ReportFiori getting data.\n" + statement);
			ResultSet rs = DB.getData(statement);

			int numberOfRows = DB.resultSetGetSize(rs);
			Log.log("ReportFiori found " + numberOfRows + " records.");
			// Status updates fire whenever counter is a multiple of this value.
			int tellPoint = Utils.ceilDivider(numberOfRows, 25);
			int counter = 0;

			try {
				while (rs.next()) {

					line.add(rs.getString("system"));
					line.add(rs.getString("client"));
					line.add(rs.getString("username"));

					// Built from the row's username, system and client, and used only for the
					// optional name, group, email and lock columns.
					SapUser user = new SapUser(rs.getString("username"), rs.getString("system"), rs.getString("client"));
					// Optional columns must follow the same order as createHeaders, or values land
					// under the wrong titles.
					if (params.isSet("addName")) {
						line.add(user.getFirstName());
						line.add(user.getLastName());
					}
					
					if (params.isSet("addGroup")) {
						line.add(user.getUserGroup());
					}
					
					if (params.isSet("addEmail")) {
						line.add(user.getEmail());
					}

					// Fiori reference and link
					line.add(rs.getString("fioriref"));
					line.add(rs.getString("fiorilink"));
					
					if (params.isSet("addMonthOfLastUsage")) {
						line.add(rs.getString("lastUsage"));
					}

					if (params.isSet("addLock")) {
						line.add((user.isLocked()? translator.getText("Yes") : translator.getText("No")));
					}

					// A failed write stops the loop and marks the report partial; lines already
					// written stay in the output.
					if (!line.write()) {
						notPartial = false;
						break;
					}
					counter++;

					if (counter % tellPoint == 0) {
						String s = translator.getText("Writing {1} of {2}", new String[] { "" + counter, "" + numberOfRows });
						Log.log(Memory.statement(s));
						task.setStatusDetails(s);
					}
				}
				rs.close();
				
				// Reports the final count, including rows after the last multiple of tellPoint.
				String s = translator.getText("Writing {1} of {2}", new String[] { "" + counter, "" + numberOfRows });
				Log.log(Memory.statement(s));
				task.setStatusDetails(s);
				
			} catch (Exception e) {
				Log.log("ReportFiori FAILED while retrieving data.");
				Log.logException(e);
				notPartial = false;
			}

			Log.log("ReportFiori data insertion done.");
		}

		return notPartial;
	}
	
	// The headers of the report
	@Override
	protected ArrayList<String> createHeaders() {

		ArrayList<String> headers = new ArrayList<String>();

		headers.add("System");
		headers.add("Client");
		headers.add("Username");
		if (params.isSet("addName")) {
			headers.add("First name");
			headers.add("Last name");
		}
		if (params.isSet("addGroup")) {
			headers.add("User group");
		}
		if (params.isSet("addEmail")) {
			headers.add("Email");
		}
		headers.add("Fiori");
		headers.add("Fiori link");
		if (params.isSet("addMonthOfLastUsage")) {
			headers.add("Last usage");
		}
		if (params.isSet("addLock")) {
			headers.add("Locked");
		}

		return headers;
	}
	
	// The statement for getting a user's Fiori usage report
	private String getStatement() {

		Log.log("ReportFiori building statement.");

		// For system "PRD" and client "100" this gives um_usage_fiori_prd_100.
		String table = "um_usage_fiori_" + task.system.toLowerCase() + "_" + task.client.toLowerCase();
		if (DB.isTable(table)) {
			
			// WHERE 1 lets every later filter start with AND. The LEFT JOIN keeps usage rows that
			// have no matching um_user entry.
			String statement = """
					SELECT t.*, MAX(DATE(`timestamp`)) AS `lastUsage`
					FROM `%s` AS t
					LEFT JOIN um_user ON um_user.user = t.username AND um_user.system = '%s' AND um_user.client = '%s'
					WHERE 1
				""".formatted(table, task.system, task.client);
			
			// If the focus is set by the account selection
			if (user_ids.length > 0) {
				
				// An explicit account selection replaces the expiry and lock filters.
				statement += "AND um_user.id IN (" + Utils.toQuotedString(user_ids) + ") \n";

			// Else, the focus is set by the user inputs
			} else {
				// Exclude users whose validity has expired
				if (params.excludeUsersExpired()) {
					// A NULL or zero valid_to counts as no expiry date.
					statement += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n";
				}

				// Exclude locked users
				if (params.excludeUsersLocked()) {
					// IFNULL turns a missing lock status into 'U', so rows with no um_user match
					// are not dropped by this filter.
					statement += "AND IFNULL(um_user.locked, 'U') <> 'L' \n";
				}
			}
			
			// Period of usage
			if (params.getFromDate() != null) {
				statement += "AND DATE(`timestamp`) >= '" + params.getFromDate() + "' \n";
			}

			if (params.getToDate() != null) {
				statement += "AND DATE(`timestamp`) <= '" + params.getToDate() + "' \n";
			}
			
			// Produces one row per user and Fiori link, with lastUsage as the latest usage date in
			// that group.
			statement += "GROUP BY t.username, t.fiorilink \n";
			
			// Order by user name
			if (params.getString("group").equalsIgnoreCase("u")) {
				statement += "ORDER BY um_user.user, lastUsage DESC \n";
			}
			
			statement += "LIMIT 1048576;";

			return statement;

		} else {
			Log.log(table + " does not exist. There is no data to get.");
			return null;
		}
	}
}
