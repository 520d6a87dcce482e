/*
 * Checks the shared helpers directly inside the test JVM: argument parsing, DB query helpers,
 * Frequency, Memory and Language. Touching Run loads the test ini, so DB runs against the test
 * database. The generated-keys test counts rows in queue_email and relies on the class initialiser
 * having emptied that table.
 */
package cn;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The rules of the shared classes that every program relies on. */
class CoreTest {

	static {
		// Clearing the table once, before any test, lets the DB test assert that queue_email holds
		// exactly the two rows it inserts.
		Run.sql("DELETE FROM queue_email");
	}

	@Test
	void argumentsKeepWordsWithoutEqualsOutAndAnswerNullOrMinusOneWhenMissing() {
		// Words without '=' such as "a.csv" and "Title" are not stored as keys. A percent-encoded
		// value is kept as written.
		Arguments arguments = Arguments.handle(new String[] { "logfile=target/args.log", "a.csv", "Title", "taskid=7", "filter=a%3Db" });
		assertEquals(7, arguments.getInt("taskid"));
		assertEquals("a%3Db", arguments.get("filter"));
		assertNull(arguments.get("a.csv"));
		assertNull(arguments.get("system"));
		// A missing key gives null from get and -1 from getInt.
		assertEquals(-1, arguments.getInt("system"));
	}

	@Test
	void dbAnswersZeroNullOrEmptyWhenNoRowAndGivesGeneratedKeys() throws Exception {
		// With no matching row the helpers answer 0, null or an empty array rather than throwing.
		assertEquals(0, DB.getOneInt("SELECT id FROM queue_email WHERE id = -1"));
		assertNull(DB.getOne("SELECT * FROM queue_email WHERE id = -1"));
		assertNull(DB.getDate("SELECT `timestamp` FROM queue_email WHERE id = -1"));
		assertEquals(0, DB.getOneTextColumn("SELECT subject FROM queue_email WHERE id = -1").length);
		assertEquals(0, DB.getOneNumberColumn("SELECT id FROM queue_email WHERE id = -1").length);

		PreparedStatement insert = DB.prepareStatementInsert("INSERT INTO queue_email (`from`, `to`, subject, message) VALUES ('a@b.dk', 'c@d.dk', ?, 'x')");
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			insert.setString(1, "subject " + i);
			insert.executeUpdate();
			ResultSet keys = insert.getGeneratedKeys();
			keys.next();
			ids[i] = keys.getInt(1);
		}
		// The two inserts must receive consecutive auto-increment keys.
		assertEquals(ids[0] + 1, ids[1]);
		assertEquals("subject 1", DB.getOne("SELECT subject FROM queue_email WHERE id = " + ids[1]));
		// The whole table equals the two new ids because it was emptied before the test.
		assertArrayEquals(ids, DB.getOneNumberColumn("SELECT id FROM queue_email ORDER BY id"));

		ResultSet rs = DB.getData("SELECT subject FROM queue_email ORDER BY id");
		// After resultSetGetSize counts two rows, next() still returns the first row, so the set
		// must be left before its first row.
		assertEquals(2, DB.resultSetGetSize(rs));
		assertTrue(rs.next());
		assertEquals("subject 0", rs.getString(1));
		// update answers the number of affected rows, here the two inserted mails.
		assertEquals(2, DB.update("DELETE FROM queue_email"));
	}

	@Test
	void frequencyCountsNeverRunAsOverdue() {
		// Frequency(1) is daily. A null date, or an array holding only nulls, counts as overdue.
		// One non-null date of today is enough to make it not overdue, while yesterday is overdue.
		Frequency daily = new Frequency(1);
		Date today = Date.valueOf(LocalDate.now());
		assertTrue(daily.isOverdue((Date) null));
		assertTrue(daily.isOverdueDynamic(null));
		assertTrue(daily.isOverdue(new Date[] { null, null }));
		assertFalse(daily.isOverdue(today));
		assertFalse(daily.isOverdue(new Date[] { null, today }));
		assertTrue(daily.isOverdue(Date.valueOf(LocalDate.now().minusDays(1))));
	}

	@Test
	void memorySizesAreTheFormsXmxTakes() {
		// Suffixes are case-insensitive and multiply by powers of 1024. For example 2g is 2 ×
		// 1024³ = 2147483648 bytes, and 1536M prints back as "1536m".
		assertEquals(32L * 1024 * 1024, Memory.toBytes("32M"));
		assertEquals(2L * 1024 * 1024 * 1024, Memory.toBytes("2g"));
		assertEquals("1536m", Memory.bytesToShortText(Memory.toBytes("1536M")));
		// The Xms derived from the ini's Xmx must come out as 512m.
		assertEquals(Memory.toBytes("512m"), Memory.toBytes(Config.getJavaXms(Memory.toBytes(Config.getJavaXmx()))));
	}

	@Test
	void languageFallsBackForNullAndUnknownCodes() {
		// Codes match regardless of case. Null or unknown codes fall back to English, while
		// isLanguageAvailable(null) is false.
		assertEquals("de", Language.getLanguage("DE").isoString);
		assertEquals("en", Language.getLanguage(null).isoString);
		assertEquals("en", Language.getLanguage("xx").toString());
		assertFalse(Language.isLanguageAvailable(null));
	}
}
