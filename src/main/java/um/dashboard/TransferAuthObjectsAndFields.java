package um.dashboard;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * <h1>Transfer Authorization Objects and Fields</h1>
 * Transfers temporary objects and fields (temp_object and temp_field) into sod_auth_object and sod_auth_field as well as initializing new object classes into sod_auth_class.<br />
 * <br />
 * <b>Parameters:</b><br />
 * -system <i>System</i>, e.g. <i>QAS10</i>.<br />
 * -client <i>Client</i>, e.g. <i>100</i>.<br />
 * -guiid <i>string_guiid</i>, e.g. <i>c1d10ceb-a110-4df1-8b21-5c55d4ac63f6</i>.<br />
 *
 */
public class TransferAuthObjectsAndFields {
	/**
	 * Main entry point for TransferAuthObjectsAndFields
	 * @param args See class documentation.
	 */
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String guiid = myArgs.get("guiid");
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("TransferAuthObjectsAndFields starting transfer for " + system + " / " + client);
		transferAuthObjectsAndFields(system, client, guiid);
		Log.log("TransferAuthObjectsAndFields ending transfer for " + system + " / " + client);

		DB.close();
		Log.close();
	}

	/**
	 * Initializes new Object Classes.<br />
	 * New Auth. Objects are transferred and amended.<br />
	 * New Auth. Fields are transferred and amended.<br />
	 * @param system
	 * @param client
	 * @param guiid
	 */
	private static void transferAuthObjectsAndFields(String system, String client, String guiid) {
		Log.log("Transfering fields using guiid '" + guiid + "'.");
		// Each entity type (fields, classes, objects) runs in its own transaction, rolled back when
		// a statement of it fails. The temp table for a type is cleared only after its commit
		// succeeds, so a failed run can be repeated with the same guiid.
		DB.transactionStart();
		String sql;
		// Everything for this system/client is soft-deleted first. The upsert below sets deleted=0
		// again for each row still present, so only vanished fields stay deleted.
		boolean done = update("UPDATE sod_auth_field SET deleted = 1 WHERE `system` = ? AND client = ?;", system, client);

		sql = """
			INSERT INTO sod_auth_field (`system`, client, field, text)
			SELECT ? AS `system`, ? AS `client`, `field`, `text`
			FROM temp_field AS t
			WHERE guiid = ?
			ON DUPLICATE KEY UPDATE text=t.text, deleted=0;
		""";
		done = update(sql, system, client, guiid) && done;

		if(!done || !DB.transactionCommit()){
			if(!done) DB.transactionRollback();
			Log.log("Transfering fields failed!");
		} else {
			DB.clearTempTable(guiid, "temp_field");
		}

		Log.log("Transfering object classes using guiid '" + guiid + "'.");
		DB.transactionStart();
		done = update("UPDATE sod_auth_class SET deleted = 1 WHERE `system` = ? AND client = ?;", system, client);
		sql = """
			INSERT INTO sod_auth_class (`system`, client, class, text)
			SELECT ? AS `system`, ? AS `client`, `class`, `text`
			FROM temp_object_class AS t
			WHERE guiid = ?
			ON DUPLICATE KEY UPDATE text=t.text, deleted=0;
		""";
		done = update(sql, system, client, guiid) && done;
		// Classes referenced only by objects are also created, with no text. Without them the
		// class_id lookup below would return null. Objects without a class add none.
		sql = """
			INSERT INTO sod_auth_class (`system`, client, class)
			SELECT ? AS `system`, ? AS `client`, `class`
			FROM temp_object AS t
			WHERE guiid = ? AND `class` IS NOT NULL
			GROUP BY class
			ON DUPLICATE KEY UPDATE deleted=0;
		""";
		done = update(sql, system, client, guiid) && done;

		if(!done || !DB.transactionCommit()){
			if(!done) DB.transactionRollback();
			Log.log("Transfering object classes failed!");
		} else {
			DB.clearTempTable(guiid, "temp_object_class");
		}
		

		Log.log("Transfering objects - setting deleted = 1 in sod_auth_object for " + system + " / " + client + ".");
		DB.transactionStart();
		done = update("UPDATE sod_auth_object SET deleted = 1 WHERE `system` = ? AND client = ?;", system, client);

		Log.log("Transfering objects - getting data.");
		// Fields and classes are committed earlier so that the subselects below can resolve their
		// ids.
		ResultSet rs;
		// Try and get the class_ id & set it to table
		sql = "SELECT object, text, (SELECT id FROM sod_auth_class WHERE `system` = ? AND client = ? AND class=t.class) AS class_id, ";
		// Builds ten field subselects. Together with the class subselect that makes 11
		// system/client pairs, which are bound to parameters 1 through 22, and guiid goes to
		// parameter 23.
		for(int i = 1; i<=10; i++){
			sql += "(SELECT id FROM sod_auth_field WHERE `system` = ? AND client = ? AND field=t.field" + i + ") AS field" + i;
			if(i < 10){
				sql += ", ";
			}
		}
		
		sql += " FROM temp_object AS t WHERE guiid = ?; ";
		PreparedStatement query = DB.prepareStatement(sql);
		int resultSize = 0;

		Log.log("Preparing statements for temp_object.");

		String insertObjectSql = """
				INSERT INTO sod_auth_object (
					`deleted`, `system`, `client`, `class_id`, `object`, `text`, 
					field1_id, field2_id, field3_id, field4_id, field5_id, 
					field6_id, field7_id, field8_id, field9_id, field10_id
				)
				VALUES(
					0, ?, ?, ?, ?, ?, 
					?, ?, ?, ?, ?, ?, ?, ?, ?, ?
				) 
				ON DUPLICATE KEY UPDATE 
					`deleted` = 0, 
					`text` = VALUES(`text`), 
					`field1_id` = VALUES(`field1_id`),
					`field2_id` = VALUES(`field2_id`),
					`field3_id` = VALUES(`field3_id`),
					`field4_id` = VALUES(`field4_id`),
					`field5_id` = VALUES(`field5_id`),
					`field6_id` = VALUES(`field6_id`),
					`field7_id` = VALUES(`field7_id`),
					`field8_id` = VALUES(`field8_id`),
					`field9_id` = VALUES(`field9_id`),
					`field10_id` = VALUES(`field10_id`);
			""";
		
		PreparedStatement ps = DB.prepareStatement(insertObjectSql);
		int filledFields = 0;
		String field = "field";
		String content;
		try{
			for(int i = 0; i <= 10; i++){
				query.setString(2 * i + 1, system);
				query.setString(2 * i + 2, client);
			}
			query.setString(23, guiid);
			rs = query.executeQuery();
			while (rs.next()) { 
				resultSize++;
				ps.setString(1, system);
				ps.setString(2, client);
				// getInt turns a null class_id into 0, so an object with an unknown class is
				// stored with class_id 0.
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(1));
				ps.setString(5, rs.getString(2));
				for(int i = 1; i <= 10; i++){
					field = "field" + i;
					content = rs.getString(field);
					// A missing field id is bound as NULL instead of 0. filledFields counts only
					// the ids that were resolved.
					if(Utils.isEmpty(content)){
						ps.setString(5 + i, null);
					} else {
						ps.setInt(5 + i, rs.getInt(field));
						filledFields++;
					}
				}
				ps.addBatch();
			}
			rs.close();
			query.close();
		} catch (Exception e) {
			Log.log("transferAuthObjectsAndFields Preparing statements failed.");
			Log.logException(e);
			done = false;
		}
		Log.log("temp_object containing: " + resultSize + ".");
		
		// If no rows were read the batch is skipped, and the commit keeps the soft-delete of every
		// object for this system/client.
		if(resultSize > 0){
			Log.log("Transfering objects - updating sod_auth_object with " + resultSize + " entries. Found " + filledFields + " fields.");

			try {
				int[] affectedRows = ps.executeBatch();
				Log.log("Transfering objects - update of sod_auth_object affected " + affectedRows.length + " rows.");
			} catch (Exception e) {
				Log.log("transferAuthObjectsAndFields updating sod_auth_object failed.");
				Log.logException(e);
				done = false;
			}
		}

		Log.log("done tranferring objects - clearing temp_object");
		
		if(!done || !DB.transactionCommit()){
			if(!done) DB.transactionRollback();
			Log.log("Transfering objects failed!");
		} else {
			DB.clearTempTable(guiid, "temp_object");
		}
		

		DB.resetAutoIncrement("sod_auth_object", null);
	}

	/**
	 * Binds every value as a string in order. Any failure is logged and answers false.
	 */
	private static boolean update(String sql, String... values) {
		try (PreparedStatement statement = DB.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
			return true;
		} catch (Exception e) {
			Log.log("transferAuthObjectsAndFields update failed.");
			Log.logException(e);
			return false;
		}
	}
}
