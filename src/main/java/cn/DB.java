package cn;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The MariaDB database named by db.url, db.user and db.password in the ini: one shared connection,
 * opened on first use. Errors are logged; readers then answer 0, null or an empty array.
 */
public class DB {

	/**
	 * Shared by every caller, so transactionStart affects every statement on it until commit or
	 * rollback.
	 */
	private static Connection connection;

	private static synchronized Connection getConnection() {
		try {
			// A failed open leaves connection null; the next call tries again.
			if (connection == null || connection.isClosed()) connection = getNewConnection();
		} catch (SQLException e) {
			Log.logException(e);
		}
		return connection;
	}

	/** A connection of its own, for a second thread. */
	public static Connection getNewConnection() {
		try {
			// Each call opens a fresh connection that is not kept here, so the caller has to close
			// it.
			return DriverManager.getConnection(Config.get("db.url"), Config.get("db.user"), Config.get("db.password"));
		} catch (SQLException e) {
			Log.log("DB: cannot connect to " + Config.get("db.url"));
			Log.logException(e);
			return null;
		}
	}

	public static PreparedStatement prepareStatement(String sql) {
		return prepareStatementOnConnection(getConnection(), sql);
	}

	public static PreparedStatement prepareStatementOnConnection(Connection on, String sql) {
		try {
			// Scroll-insensitive, so resultSetGetSize can jump to the last row and back.
			return on.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			Log.log("DB: cannot prepare " + sql);
			Log.logException(e);
			return null;
		}
	}

	/** A statement whose generated keys can be read after it ran. */
	public static PreparedStatement prepareStatementInsert(String sql) {
		try {
			return getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException e) {
			Log.log("DB: cannot prepare " + sql);
			Log.logException(e);
			return null;
		}
	}

	/** Runs an INSERT, UPDATE, DELETE, DDL, CALL or SET; answers the row count, -1 on error. */
	public static int update(String sql) {
		try (Statement statement = getConnection().createStatement()) {
			// The row count; DDL and SET answer 0.
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			Log.log("DB: update failed: " + sql);
			Log.logException(e);
			return -1;
		}
	}

	/** The rows of a query, scrollable, its placeholders bound to params in order; null on error. */
	public static ResultSet getData(String sql, String... params) {
		try {
			if (params.length == 0) return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
			PreparedStatement ps = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Every parameter is bound with setString, so numbers are sent as text and converted
			// by the database.
			for (int p = 0; p < params.length; p++) ps.setString(p + 1, params[p]);
			return ps.executeQuery();
		} catch (SQLException e) {
			Log.log("DB: query failed: " + sql);
			Log.logException(e);
			return null;
		}
	}

	/** The number of rows; the cursor is left before the first row. */
	public static int resultSetGetSize(ResultSet rs) {
		try {
			// Needs a scrollable set, as getData and prepareStatement make; on a forward-only set
			// last() throws and 0 is answered. An empty set gives 0 from getRow.
			rs.last();
			int size = rs.getRow();
			rs.beforeFirst();
			return size;
		} catch (SQLException e) {
			Log.logException(e);
			return 0;
		}
	}

	private static ResultSet query(PreparedStatement ps) throws SQLException {
		return ps.executeQuery();
	}

	public static String getOne(String sql) {
		return preparedStatementGetOne(prepareStatement(sql));
	}

	public static int getOneInt(String sql) {
		return preparedStatementGetCount(prepareStatement(sql));
	}

	public static Date getDate(String sql) {
		return preparedStatementGetDate(prepareStatement(sql));
	}

	public static int[] getOneNumberColumn(String sql) {
		return preparedStatementGetOneIntColumn(prepareStatement(sql));
	}

	public static String[] getOneTextColumn(String sql) {
		return preparedStatementGetOneTextColumn(prepareStatement(sql));
	}

	/** Column 1 of the first row as a number, 0 when there is none. */
	public static int preparedStatementGetCount(PreparedStatement ps) {
		// Closes only the result set, not ps, so a kept statement such as Email.ps_getFromAC can
		// be run again. A null ps from a failed prepare ends in the NullPointerException branch.
		try (ResultSet rs = query(ps)) {
			// getInt turns SQL NULL into 0 as well.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException | NullPointerException e) {
			Log.logException(e);
			return 0;
		}
	}

	/** Column 1 of the first row, null when there is none. */
	public static String preparedStatementGetOne(PreparedStatement ps) {
		try (ResultSet rs = query(ps)) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException | NullPointerException e) {
			Log.logException(e);
			return null;
		}
	}

	/** Column 1 of the first row as a date, null when there is none or it is NULL. */
	public static Date preparedStatementGetDate(PreparedStatement ps) {
		try (ResultSet rs = query(ps)) {
			return rs.next() ? rs.getDate(1) : null;
		} catch (SQLException | NullPointerException e) {
			Log.logException(e);
			return null;
		}
	}

	/** Column 1 of every row as numbers, an empty array when there is none. */
	public static int[] preparedStatementGetOneIntColumn(PreparedStatement ps) {
		ArrayList<Integer> column = new ArrayList<>();
		try (ResultSet rs = query(ps)) {
			while (rs.next()) column.add(rs.getInt(1));
		} catch (SQLException | NullPointerException e) {
			Log.logException(e);
		}
		// After an error, the rows read up to that point are still returned.
		return column.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Column 1 of every row, an empty array when there is none. */
	public static String[] preparedStatementGetOneTextColumn(PreparedStatement ps) {
		ArrayList<String> column = new ArrayList<>();
		try (ResultSet rs = query(ps)) {
			while (rs.next()) column.add(rs.getString(1));
		} catch (SQLException | NullPointerException e) {
			Log.logException(e);
		}
		return column.toArray(new String[0]);
	}

	/** Whether a table or view of that bare name exists in the database. */
	public static boolean isTable(String name) {
		// Matched only in the current schema (DATABASE()), so a schema-qualified name never
		// matches.
		PreparedStatement ps = prepareStatement("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?");
		try {
			ps.setString(1, name);
		} catch (SQLException e) {
			Log.logException(e);
		}
		return preparedStatementGetCount(ps) > 0;
	}

	/** Deletes the rows of a GUI staging table that belong to guiid. */
	public static void clearTempTable(String guiid, String table) {
		// The table name goes into the SQL text; only guiid is bound as a parameter.
		try (PreparedStatement delete = prepareStatement("DELETE FROM `%s` WHERE `guiid` = ?;".formatted(table))) {
			delete.setString(1, guiid);
			delete.executeUpdate();
		} catch (SQLException e) {
			Log.logException(e);
		}
	}

	/** Sets the table's next id to one past its highest, on the given connection or, with null, the shared one. */
	public static void resetAutoIncrement(String table, Connection on) {
		try (Statement statement = (on == null ? getConnection() : on).createStatement()) {
			// Asking for 1 works because the database raises a value below the current highest id
			// to one past it.
			statement.executeUpdate("ALTER TABLE `%s` AUTO_INCREMENT = 1;".formatted(table));
		} catch (SQLException e) {
			Log.logException(e);
		}
	}

	public static void transactionStart() {
		try {
			// Until commit or rollback, every update on the shared connection stays uncommitted.
			getConnection().setAutoCommit(false);
		} catch (SQLException e) {
			Log.logException(e);
		}
	}

	/** Commits and turns autocommit back on; on failure rolls back and answers false. */
	public static boolean transactionCommit() {
		Connection on = getConnection();
		try {
			// Autocommit goes back on only after the commit, in both branches, so later updates
			// commit at once again.
			on.commit();
			on.setAutoCommit(true);
			return true;
		} catch (SQLException e) {
			Log.logException(e);
			try {
				on.rollback();
				on.setAutoCommit(true);
			} catch (SQLException e2) {
				Log.logException(e2);
			}
			return false;
		}
	}

	/** Rolls back and turns autocommit back on. */
	public static void transactionRollback() {
		Connection on = getConnection();
		try {
			on.rollback();
			on.setAutoCommit(true);
		} catch (SQLException e) {
			Log.logException(e);
		}
	}

	public static synchronized void close() {
		try {
			// Set to null even when close throws, so the next use opens a new connection.
			if (connection != null) connection.close();
		} catch (SQLException e) {
			Log.logException(e);
		}
		connection = null;
	}
}
