package um;

import java.sql.Date;

/**
 * One record of usage as read by um.Usage: a user, a tcode (id 0 and a null or empty name when
 * the usage had no tcode), the program and type, a count and the last day of use. What the count
 * means depends on the statement that produced the record; Usage.getInstance gives the number of
 * days on which the user used the tcode.
 */
public class UsageRecord {

	private final int user_id;
	private final int tcode_id;
	private final String user;
	private final String tcode;
	private final String program;
	private final String type;
	private final int usage;
	private final Date last_used;

	/**
	 * Package-private: only code in um makes records. Values are stored as given, unchecked; a
	 * column the statement lacks arrives as 0 or null.
	 */
	UsageRecord(final int user_id, final int tcode_id, final String user, final String tcode, final String program,
			final String type, final int usage, final Date last_used) {
		this.user_id = user_id;
		this.tcode_id = tcode_id;
		this.user = user;
		this.tcode = tcode;
		this.program = program;
		this.type = type;
		this.usage = usage;
		this.last_used = last_used;
	}

	public int getUser_id() {
		return this.user_id;
	}

	public int getTcode_id() {
		return this.tcode_id;
	}

	public String getUser() {
		return this.user;
	}

	/**
	 * Null when the usage row had no tcode.
	 */
	public String getTcode() {
		return this.tcode;
	}

	public String getProgram() {
		return this.program;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * For a getInstance record at least 1, since every group has a row with a non-null date.
	 */
	public int getUsage() {
		return this.usage;
	}

	/**
	 * Null only when the statement read no last_used value for the record.
	 */
	public Date getLast_used() {
		return this.last_used;
	}
}
