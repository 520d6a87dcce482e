/*
 * Collects arrays of LegacyData from analysis threads on a queue and writes them on one
 * low-priority thread as JDBC batches of inserts, updates and deletes, all on a single connection
 * with autocommit turned off. initialize() must run first: it copies system and client, resets the
 * counters and creates the instance whose constructor starts the thread. Each non-empty array is
 * executed and committed as one transaction, and only committed entries are added to the static
 * counters. close() queues an empty array as the stop marker, polls until the thread ends, then
 * merges the counters into today's history row.
 */
package ac.dashboard.useranalysis;

import cn.DB;
import cn.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes data from several threads and stores it to the database.
 * The statements are prepared for each updater on a single dedicated connection.
 */
class LegacyUpdater implements Runnable {
	private static final String S_SLEEP_MESSAGE = "LegacyUpdater sleeping thread while waiting for violations.";
	private static final String S_QUE_HANDLING = "LegacyUpdater handling LegacyData array with %s entries.";
	private static final String S_QUE_HANDLED = "LegacyUpdater handled LegacyData arrays with %s combined entries.";
	
	/**
	 * Producers put arrays here and the database thread consumes them; an empty array means stop.
	 */
	private static final BlockingQueue<LegacyData[]> dataQueue = new LinkedBlockingQueue<LegacyData[]>();
	/**
	 * Scratch collection that drainTo fills on the database thread; it is cleared after each pass
	 * so no array is handled twice.
	 */
	private static final Collection<LegacyData[]> data = new ArrayList<LegacyData[]>();
	
	private static final String S_COMMITTED = "LegacyUpdater committed saved: %s / %s, updated: %s / %s, deleted: %s / %s.";
	private static final String S_COMMIT_FAILED = "LegacyUpdater FAILED to commit save: %s, update: %s, delete: %s.";
	private static LegacyUpdater currentInstance;
	private static String system;
	private static String client;
	
	/**
	 * The three counters grow only after a successful commit; close() reads them once the thread
	 * has stopped.
	 */
	private static int saveCount = 0;
	private static int updateCount = 0;
	private static int deleteCount = 0;
	/**
	 * Total nanoseconds spent inside commitBatches, including attempts that failed and were rolled
	 * back.
	 */
	private static long waitingForMySQL = 0;
	
	private Thread runner;
	
	/**
	 * Autocommit is turned off so that commitBatches can apply the three batches of one array as a
	 * single transaction. close() dereferences currentInstance, so this must run before close().
	 */
	static void initialize() {
		system = LegacyComparisonListener.system;
		client = LegacyComparisonListener.client;
		saveCount = 0;
		updateCount = 0;
		deleteCount = 0;
		try {
			conn.setAutoCommit(false);
		} catch (Exception e) {
			Log.log("LegacyUpdater FAILED to turn off autocommit.");
			Log.logException(e);
		}
		currentInstance = new LegacyUpdater();
	}
	
	/**
	 * Empty lists are skipped because an empty array is the stop marker and would end the thread;
	 * for example, a list of 3 entries becomes a 3-element array.
	 */
	static void sendToDatabase(ArrayList<LegacyData> data) {
		if (data.size()>0) {
			try {
				dataQueue.put(data.toArray(LegacyData.EMPTYARRAY));
			} catch (Exception e) {
				Log.log("LegacyUpdater FAILED to send data to database thread.");
				Log.logException(e);
			}
		}
	}
	
	static void close() {
		Log.log("LegacyUpdater sending close message to database thread.");
		
		// an empty array tells the database thread to stop
		try {
			dataQueue.put(LegacyData.EMPTYARRAY);
		} catch (Exception e) {
			Log.log("LegacyUpdater FAILED to send stop message to database thread.");
			Log.logException(e);
		}
		
		// Polls every 500 ms until run() leaves its loop, so the counters read below are final.
		while (currentInstance.isRunning()) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				Log.log("LegacyUpdater Thread.sleep FAILED while waiting for database thread to close.");
				Log.logException(e);
			}
		}
		Log.log("LegacyUpdater has closed database thread.");
		Log.log("LegacyUpdater updating statistics: " + saveCount + " saved, " + updateCount + " updated, " + deleteCount + " deleted.");
		updateStatistics();
		Log.log("LegacyUpdater spent " + TimeUnit.NANOSECONDS.toMillis(waitingForMySQL) + "ms waiting for database.");
	}
	
	/**
	 * Adds today's stored added and deleted values to this run's counts and writes the row back
	 * with REPLACE. found is taken from this run only. For example, with 10 saved, 5 updated and 2
	 * deleted, and a stored row of added 4 and deleted 1, the row becomes added 14, deleted 3,
	 * found 15. If no row exists or the read fails, only this run's counts are written.
	 */
	private static void updateStatistics() {
		final int found = saveCount + updateCount;
		int totalDeleted = deleteCount;
		int totalSaved = saveCount;
		ResultSet rs = DB.getData("""
			\tSELECT `added`, `deleted` AS `deleted`
			\tFROM `sod_dashboard_legacyhistory`
			\tWHERE `date` = CURDATE() AND `system` = '%s' AND `client` = '%s';\n""".formatted(system, client).trim());
		try {
			if (rs.next()) {
				totalDeleted += rs.getInt("deleted");
				totalSaved += rs.getInt("added");
			}
		} catch (Exception e) {
			Log.log("LegacyUpdater.updateStatistics could not retrieve data.");
			Log.logException(e);
		}
		
		DB.update("""
			REPLACE INTO `sod_dashboard_legacyhistory`
					(`date`, `system`, `client`, `added`, `deleted`, `found`)
			VALUES	(CURDATE(), '%s', '%s', %s, %s, %s);\n""".formatted(system, client, totalSaved, totalDeleted, found));
	}
	
	/**
	 * Set false when an empty array is seen or the first take fails; close() polls it through
	 * isRunning().
	 */
	private volatile boolean running = true;
	
	/**
	 * Instance field initializers run before the body of the constructor, so the prepared
	 * statements exist before the thread starts.
	 */
	LegacyUpdater() {
		runner = new Thread(this);
		runner.setPriority(Thread.MIN_PRIORITY);
		runner.start();
	}
	
	private synchronized boolean isRunning() { return running; }
	
	@Override
	public void run() {
		LegacyData[] dataPeek = null;
		try {
			// Blocks until the first array arrives; if that array is empty, the thread stops
			// without handling anything.
			dataPeek = dataQueue.take();
			running = dataPeek.length > 0;
		} catch (Exception e) {
			running = false;
			Log.log("LegacyUpdater FAILED to recieve first data.");
			Log.logException(e);
		}

		if (running) {
			Log.log("LegacyUpdater is running.");
			handle(dataPeek);
		}
		
		while (running) {
			// After the first array the loop uses peek and a 250 ms sleep instead of a blocking
			// take.
			dataPeek = dataQueue.peek();
			if (dataPeek == null) {
				try {
					Log.debug(S_SLEEP_MESSAGE);
					Thread.sleep(250);
				} catch (Exception e) {
					Log.log("LegacyUpdater FAILED while sleeping thread.");
					Log.logException(e);
				}
				
			} else {
				// Moves every queued array into data. Each non-empty array is handled as its own
				// transaction, and arrays drained together with the stop marker are still handled.
				// For example, draining [3 entries, 2 entries, empty] handles 5 entries and then
				// ends the loop.
				dataQueue.drainTo(data);
				int count = 0;
				for(LegacyData[] ld : data) {
					if (ld.length>0) {
						Log.debug(String.format(S_QUE_HANDLING, ld.length));
						handle(ld);
						
						count += ld.length;
					} else {
						running = false;
						Log.log("LegacyUpdater set running to FALSE.");
					}
				}
				
				Log.log(String.format(S_QUE_HANDLED, count));
				data.clear();
			}
		}
	}
	
	/**
	 * Sorts each entry into one of the three batches by its operation; any other operation value
	 * is ignored and not counted. The batches are cleared afterwards whether or not the commit
	 * succeeded, so entries from a failed array are not sent again with the next one.
	 */
	private void handle(LegacyData[] receivedData) {
		int s = 0;
		int u = 0;
		int d = 0;
		for (LegacyData data : receivedData) {
			switch (data.operation) {
			case LegacyData.SAVE:
				save(data);
				s++;
				break;
			case LegacyData.UPDATE:
				update(data);
				u++;
				break;
			case LegacyData.DELETE:
				delete(data);
				d++;
				break;
			}
		}
		
		if (commitBatches()) {
			saveCount += s;
			updateCount += u;
			deleteCount += d;
			Log.debug(String.format(S_COMMITTED, s, saveCount, u, updateCount, d, deleteCount));
		} else {
			Log.log(String.format(S_COMMIT_FAILED, s, u, d));
		}
		
		try {
			PS_saveViolation.clearBatch();
			PS_updateViolation.clearBatch();
			PS_deleteViolations.clearBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater handle() FAILED to clearBatch().");
			Log.logException(e);
		}
	}
	
	/**
	 * Executes inserts, then updates, then deletes, then commits; any exception rolls the whole
	 * transaction back, so each array is applied fully or not at all.
	 */
	private boolean commitBatches() {
		boolean success = true;
		long start = System.nanoTime();
		
		try {
			PS_saveViolation.executeBatch();
			PS_updateViolation.executeBatch();
			PS_deleteViolations.executeBatch();
			
			conn.commit();
		} catch (Exception e) {
			Log.log("LegacyUpdater commitBatches() did not obtain lock.");
			Log.logException(e);
			success = false;
			try {
				conn.rollback();
			} catch (Exception ex) {
				Log.log("LegacyUpdater commitBatches() FAILED to rollback.");
				Log.logException(ex);
			}
		}
		
		waitingForMySQL += System.nanoTime()-start;
		return success;
	}
	
	/**
	 * Parameter positions follow the column order of the INSERT. If binding fails, the entry is
	 * left out of the batch, but handle() still counts it.
	 */
	private void save(LegacyData ld) {
		try {
			PS_saveViolation.setInt		(1, ld.user_id);
			PS_saveViolation.setInt		(2, ld.risk_id);
			PS_saveViolation.setBoolean	(3, ld.approved);
			PS_saveViolation.setString	(4, ld.pc_handle);
			PS_saveViolation.setString	(5, ld.causes);
			PS_saveViolation.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.save FAILED!");
			Log.logException(e);
		}
	}
	
	private void update(LegacyData ld) {
		try {
			PS_updateViolation.setBoolean	(1, ld.approved);
			PS_updateViolation.setString	(2, ld.causes);
			// The id goes in the third position, which matches the WHERE clause.
			PS_updateViolation.setInt		(3, ld.legacy_id);
			PS_updateViolation.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.update FAILED!");
			Log.logException(e);
		}
	}
	
	private void delete(LegacyData ld) {
		try {
			PS_deleteViolations.setInt(1, ld.legacy_id);
			PS_deleteViolations.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.delete FAILED!");
			Log.logException(e);
		}
	}
	
	/**
	 * The statements of every instance share one connection, so every batch must be executed and
	 * committed only from the single database thread.
	 */
	private static final Connection conn = DB.getNewConnection();
	/**
	 * Each instance prepares its own three statements on the shared connection, using the table
	 * name the listener returns when the instance is created.
	 */
	private final PreparedStatement PS_saveViolation = DB.prepareStatementOnConnection(conn,
			"INSERT INTO `" + LegacyComparisonListener.getLegacyTable() + "` (user_id, risk_id, approved, preventive_check_handle, causes) VALUES (?, ?, ?, ?, ?);");
	private final PreparedStatement PS_updateViolation = DB.prepareStatementOnConnection(conn, 
			"UPDATE `" + LegacyComparisonListener.getLegacyTable() + "` SET approved = ?, causes = ? WHERE `id`= ?;");
	private final PreparedStatement PS_deleteViolations = DB.prepareStatementOnConnection(conn,
			"DELETE FROM `" + LegacyComparisonListener.getLegacyTable() + "` WHERE `id` = ?;");
}
