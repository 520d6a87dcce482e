/*
 * Builds, for one system and client, the table of which tcodes each role grants, by expanding each
 * role's S_TCODE/TCD authorization values (single values, asterisk patterns and low-high ranges)
 * against um_tcode. main reads the two arguments and runs transferUMRoleTcodeRanges. That method
 * reads the untransferred authorization rows ordered by role, queues a soft-delete of each role's
 * existing rows plus one insert per value, and sends the batches in a fixed order. getTablename
 * names the target table and creates it on first use, and every SQL builder reaches that table
 * through quoteIdentifier. A stored-procedure variant fills the same table in one call.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>Role Tcode Rollup</h1>
 * <p>
 * Registers what Role has access to what TCodes.<br />
 * <br />
 * <b>Parameters:</b><br />
 * -system <i>System</i>, e.g. <i>QAS10</i>.<br />
 * -client <i>Client</i>, e.g. <i>100</i>.<br />
 *
 */
public class RTR {
	/**
	 * Flush threshold in authorization rows, checked only when the role id changes, so a flush
	 * carries at least 10001 rows and a role's rows are never split across two flushes; it is also
	 * the interval of the progress log.
	 */
	private static final int batchSizeMin = 10000;

	/**
	 * Appends this class's path to the standard Java includes from Config, giving a command-line
	 * fragment naming this class.
	 */
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/RTR ";
	}
	
	/**
	 * Main entry point for RTR
	 * @param args See class documentation.
	 */
	public static void main(String[] args) {
		var myArgs = Arguments.handle(args);
		var system = myArgs.get("system");
		var client = myArgs.get("client");

		Log.log("RTR starting transfer for " + system + " / " + client);
		transferUMRoleTcodeRanges(system, client);
		Log.log("RTR ending transfer for " + system + " / " + client);

		DB.close();
		Log.close();
	}


	/**
	 * Fills um_role_tcode_{system}_{client} by calling the stored procedure
	 * um_create_role_tcode.
	 * @param system
	 * @param client
	 */
	static void transferUMRoleTcodeRangesByProcedure(String system, String client){
		Log.log("RTR transferUMRoleTcodes for " + system + " / " + client + ".");

		try {
			// The table name is resolved first through getTablename, which creates the table if it
			// is missing; system and client follow as the other two procedure arguments.
			var createRt = DB.prepareStatement("CALL um_create_role_tcode(?, ?, ?);");
			createRt.setString(1, getTablename(system, client));
			createRt.setString(2, system);
			createRt.setString(3, client);
			createRt.execute();
		} catch (Exception e) {
			Log.log("RTR.transferUMRoleTcodeRangesByProcedure CALL to um_create_role_tcode FAILED!");
			Log.logException(e);
		}
				
		Log.log("RTR transferUMRoleTcodes done.\n");
	}

	/**
	 * Transfers data from um_role and um_role_auth to SoD auth tables:
	 * um_role_tcode_{system}_{client}
	 * @param system
	 * @param client
	 */
	static void transferUMRoleTcodeRanges(String system, String client){
		Log.log("RTR transferUMRoleTcodes for " + system + " / " + client + ".");

		int count = 0;
		// The count feeds only the log line below; if this query fails, count stays 0 and the
		// transfer still runs. It uses the same filter as the row query but counts roles, not
		// rows.
		try (PreparedStatement countStatement = DB.prepareStatement("""
			SELECT COUNT(DISTINCT role_id) AS total FROM um_role_auth
			JOIN um_role ON um_role.id = um_role_auth.role_id
			WHERE	`system` = ? AND client = ? AND
					`transferred` = 0 AND um_role_auth.um_delete = 0 AND
					`object` = 'S_TCODE' AND `field` = 'TCD';
		""")) {
			countStatement.setString(1, system);
			countStatement.setString(2, client);
			try (ResultSet countResult = countStatement.executeQuery()) {
				if (countResult.next()) {
					count = countResult.getInt(1);
				}
			}
		} catch (Exception e) {
			Log.logException(e);
		}
		
		Log.log("Found " + count + " roles with untransferred authorizations in um_role_auth for " + system + " / " + client + ".");

		PreparedStatement rolesStatement = DB.prepareStatement("""
			SELECT role_id, low, high FROM um_role_auth
			JOIN um_role ON um_role.id = um_role_auth.role_id
			WHERE	`system` = ? AND client = ? AND
					`transferred` = 0 AND um_role_auth.um_delete = 0 AND
					`object` = 'S_TCODE' AND `field` = 'TCD'
			ORDER BY role_id;
		""");

		// i counts every row read in the whole run, ignored ones included, while currentCounter
		// counts rows since the last flush.
		int i = 0;
		try {
			rolesStatement.setString(1, system);
			rolesStatement.setString(2, client);
			ResultSet roles = rolesStatement.executeQuery();
			Log.log("Loaded role authorizations with untransferred authorizations in um_role_auth for " + system + " / " + client + ".");

			// Marks every existing row of the role as deleted; each insert below sets um_delete
			// back to 0 on a duplicate key, so after a flush only tcodes the role no longer grants
			// stay marked.
			var um_delete = DB.prepareStatement("UPDATE %s SET um_delete=1 WHERE role_id IN (?);".formatted(quoteIdentifier(getTablename(system, client))));

			var low_high = DB.prepareStatement(getSQL_low_high(system, client));
			var wildcard = DB.prepareStatement(getSQL_wildcard(system, client));
			var low_only = DB.prepareStatement(getSQL_low_only(system, client));
			// Sets transferred on all um_role_auth rows of the role, not only its S_TCODE rows,
			// once per role.
			var transferred = DB.prepareStatement("UPDATE um_role_auth SET transferred=1 WHERE role_id IN (?);");

			// Rows arrive ordered by role_id, so a role is entered into um_delete and transferred
			// once, when the id changes from the previous row.
			int last_id = 0;
			int currentCounter = 0;
			int role_id = 0;
			while (roles.next()) {
				role_id = roles.getInt(1);
				if(role_id != last_id){
					if(currentCounter > batchSizeMin){
						Log.log("Prepared " + i + " batch statements and will now send batch of " + currentCounter + ".");

						Log.log("Marking roles as deleted in um_role.");
						// Order matters: um_delete must run before the inserts, or it would
						// overwrite their resets and leave every row of the role marked deleted;
						// transferred runs last.
						um_delete.executeBatch();

						Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches.");

						Log.log("Sending Low high.");
						low_high.executeBatch();
						Log.log("Low high done. Sending wildcard.");
						wildcard.executeBatch();
						Log.log("Wildcard done. Sending low only.");
						low_only.executeBatch();
						Log.log("Low only done. Setting roles to transferred.");
						transferred.executeBatch();
						Log.log("Transferred done. Clearing batches.");

						um_delete.clearBatch();

						low_high.clearBatch();
						wildcard.clearBatch();
						low_only.clearBatch();
						transferred.clearBatch();
						currentCounter = 0;
						Log.log("Batches clear.");
					}
					
					// The new role's soft-delete is queued after any flush, so it is sent in the
					// same flush as the role's inserts.
					um_delete.setInt(1, role_id);
					um_delete.addBatch();
					
					transferred.setInt(1, role_id);
					transferred.addBatch();

					last_id = role_id;
				}

				// A NULL column reads as empty.
				String low = StringUtils.trimToEmpty(roles.getString("low"));
				String high = StringUtils.trimToEmpty(roles.getString("high"));

				// A non-empty high means a range. An asterisk ends the value: a low "F*" starts the
				// range at "F", a high "MM*" ends it after every tcode starting with "MM".
				if(high.length() > 0){
					// Low high
					low_high.setInt(1, role_id);
					low_high.setString(2, system);
					low_high.setString(3, client);
					if(low.indexOf('*') > -1){
						// Only the part before the first asterisk is kept, so 'F*X' and 'F*' both
						// start the range at 'F'.
						low_high.setString(4, low.substring(0, low.indexOf('*')));
					} else {
						low_high.setString(4, low);
					}
					if(high.indexOf('*') > -1){
						low_high.setString(5, high.substring(0, high.indexOf('*')));
						// Parameter 6 feeds the LIKE branch of the range query: 'MM*' binds 'MM'
						// and 'MM%', which admits 'MMBE' even though it sorts above the bound
						// 'MM'.
						low_high.setString(6, high.replace('*', '%'));
					} else {
						low_high.setString(5, high);
						// With a null pattern the LIKE test yields NULL, so the OR reduces to
						// tcode <= high and the range ends at high itself.
						low_high.setString(6, null);
					}
					low_high.addBatch();
				} else {
					if(low.indexOf('*') > -1){
						// Wildcard
						wildcard.setInt(1, role_id);
						wildcard.setString(2, system);
						wildcard.setString(3, client);
						// Every asterisk becomes a LIKE percent, so 'SU*' binds 'SU%' and matches
						// every tcode starting with 'SU'.
						wildcard.setString(4, low.replace('*', '%'));
						wildcard.addBatch();
					} else {
						if(low.length() > 0){
							// Single value low only.
							low_only.setInt(1, role_id);
							low_only.setString(2, system);
							low_only.setString(3, client);
							low_only.setString(4, low);
							low_only.addBatch();
						} else {
							// A row with neither value adds nothing; the role lookup only enriches
							// the log message.
							Role r = Role.getById(role_id);
							if(r == null){
								Log.log("RTR low and/or high are both empty. Role id = " + role_id + ". Data will be ignored. Role likely does not exist.");
							} else {
								Log.log("RTR low and/or high are both empty ('" + low + "'/'" + high + "'). Role id = " + role_id + ". Data will be ignored for role " + r.toString() + ".");
							}
						}
					}
				}
				// Ignored rows still count toward i and currentCounter, so they can bring on a
				// flush like real rows.
				i++;
				currentCounter++;
				if(i % batchSizeMin == 0){
					Log.log("Prepared " + i + " batch statements so far.");
				}
      }

			// The final flush sends whatever remains, even when the loop read no rows and every
			// batch is empty.
			Log.log("Prepared " + i + " batch statements and will now send final batch of " + currentCounter + ".");

			Log.log("Marking roles as deleted in um_role.");
			um_delete.executeBatch();

			Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches.");

			Log.log("Sending Low high.");
			low_high.executeBatch();
			Log.log("Low high done. Sending wildcard.");
			wildcard.executeBatch();
			Log.log("Wildcard done. Sending low only.");
			low_only.executeBatch();
			Log.log("Low only done. Setting roles to transferred.");
			transferred.executeBatch();
			Log.log("Transferred done. Closing statements.");

			um_delete.close();

			low_high.close();
			wildcard.close();
			low_only.close();
			transferred.close();

			roles.close();
			rolesStatement.close();
		} catch (Exception e) {
			Log.log("roles.next() Failed in um.etl.RTR!");
			Log.logException(e);
		}
		
		Log.log("RTR done.\n");
	}

	/**
	 * Exact match on tcode, and tcodes flagged nonexistent = 'X' are never granted; a repeated
	 * role and tcode pair revives the existing row instead of adding one.
	 */
	private static String getSQL_low_only(String system, String client) {
		return """
		  	INSERT INTO %s (role_id, tcode_id, delete_flag, um_delete)
		SELECT ?, id, 0, 0
		FROM um_tcode
		WHERE	`system` = ? AND
		  		`client` = ? AND
		  		`tcode` = ? AND
		  		`nonexistent` != 'X'
		ON DUPLICATE KEY UPDATE
		  		delete_flag=0, um_delete=0;
		""".formatted(quoteIdentifier(getTablename(system, client)));
	}

	/**
	 * Same insert as getSQL_low_only but matched with LIKE, so the '%' that the caller substitutes
	 * spans any suffix.
	 */
	private static String getSQL_wildcard(String system, String client){
		return """
		   	INSERT INTO %s (role_id, tcode_id, delete_flag, um_delete)
			SELECT ?, id, 0, 0
			FROM um_tcode
			WHERE	`system` = ? AND
			   		`client` = ? AND
			   		`tcode` LIKE ? AND
			   		`nonexistent` != 'X'
			ON DUPLICATE KEY UPDATE
		   		delete_flag=0, um_delete=0;
		""".formatted(quoteIdentifier(getTablename(system, client)));
	}

	/**
	 * Takes six parameters in order: role id, system, client, lower bound, upper bound and the
	 * optional LIKE pattern set by the range branch.
	 */
	private static String getSQL_low_high(String system, String client){
		return """
			INSERT INTO %s (role_id, tcode_id, delete_flag, um_delete)
			SELECT ?, id, 0, 0
			FROM um_tcode
			WHERE	`system` = ? AND
					`client` = ? AND
					`tcode` >= ? AND (`tcode` <= ? OR `tcode` LIKE ?) AND
					`nonexistent` != 'X'
			ON DUPLICATE KEY UPDATE
				delete_flag=0, um_delete=0;
		""".formatted(quoteIdentifier(getTablename(system, client)));
	}

	/**
	 * Gets tablename for the system & client authorizations.
	 * @param system
	 * @param client
	 * @return
	 */
	public static String getTablename(String system, String client){
		// Lowercasing both parts gives one table per system and client whatever the argument case,
		// e.g. QAS10 and 100 give um_role_tcode_qas10_100.
		String tablename = "um_role_tcode_%s_%s".formatted(system.toLowerCase(), client.toLowerCase());
		if(!DB.isTable(tablename)){
			// The primary key on role_id and tcode_id is what the ON DUPLICATE KEY clauses of the
			// three inserts rely on.
			String sql = """
				CREATE TABLE %s (
					`role_id` int NOT NULL,
					`tcode_id` int NOT NULL,
					`delete_flag` tinyint(1) NOT NULL DEFAULT '0',
					`dash_ignore_tcodes` tinyint NOT NULL DEFAULT '0',
					`um_delete` tinyint NOT NULL DEFAULT '0',
				PRIMARY KEY (`role_id`,`tcode_id`)
				) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
			""".formatted(quoteIdentifier(tablename));
		
			DB.update(sql);
		}
		return tablename;
	}

	private static String quoteIdentifier(String name) {
		// Doubles embedded backticks so the name stays one identifier, e.g. a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}
}
