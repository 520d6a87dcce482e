package um;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Usage of tcodes by the users of one system/client, read from the usage table
 * um_usage_&lt;system&gt;_&lt;client&gt;, which holds one row per user, tcode, program, type and
 * day. The records are kept in memory with lookups by user id and tcode id; tcode id 0 is usage
 * without a tcode. Nothing here is synchronized.
 */
public class Usage {

	/**
	 * Shared by every instance that has no records, and passed to toArray so the array it returns
	 * has the UsageRecord type.
	 */
	private static final UsageRecord[] EMPTYARRAY = new UsageRecord[0];

	/**
	 * The date getLastUsage(tcode_id, user_ids) answers for a tcode none of the users used; callers
	 * treat only dates after it as real use (Dashboard_1).
	 */
	private static final String NEVER = "0001-01-01";

	/**
	 * The name is lower-cased, e.g. PRD / 100 gives um_usage_prd_100, as Dashboard_ProgramUsage
	 * builds it.
	 */
	public static String getUsageTable(final String system, final String client) {
		return ("um_usage_" + system + "_" + client).toLowerCase();
	}

	/**
	 * Replaced by each getInstance call with other arguments, except when the read fails.
	 */
	private static Usage lastInstance = null;

	/**
	 * One record per user and tcode used between from and to, both days included; a null date
	 * leaves that end open. The usage of a record is the number of days the user used the tcode,
	 * and its program and type are the greatest found for the pair. Without a usage table the
	 * usage is empty.
	 *
	 * Only the last instance is cached, so asking again for the same system, client and dates
	 * gives the same object without reading the table again. An instance whose read failed is not
	 * cached, and the next call tries again.
	 */
	public static Usage getInstance(final String system, final String client, final Date from, final Date to) {
		// Objects.equals lets two null dates match, so an open range is cached like any other.
		if (Usage.lastInstance != null && Usage.lastInstance.isFor(system, client, from, to)) {
			return Usage.lastInstance;
		}

		final Usage usage = new Usage(system, client, from, to);
		final String table = Usage.getUsageTable(system, client);
		if (!DB.isTable(table)) {
			Log.log("Usage table `" + table + "` does NOT exist! Usage for " + system + " / " + client + " is empty.");
			// A missing table caches the empty usage. A table created later is only read once
			// getInstance is asked for other arguments.
			Usage.lastInstance = usage;
			return usage;
		}

		// COUNT(DISTINCT `date`) counts a day once even when it has rows for several programs or
		// types. Rows with a zero date, or a NULL date (which fails the <> test), are left out.
		final StringBuilder sql = new StringBuilder("""
				SELECT `user_id`, `tcode_id`, MAX(`user`) AS `user`, MAX(`tcode`) AS `tcode`,
					MAX(`program`) AS `program`, MAX(`type`) AS `type`,
					COUNT(DISTINCT `date`) AS `usage`, MAX(`date`) AS `last_used`
				FROM `%s`
				WHERE `date` <> '0000-00-00'
				""".formatted(table));
		// The optional conditions follow the WHERE, so each starts with AND. They are appended in
		// the same order as the setDate calls below.
		if (from != null) {
			sql.append("AND `date` >= ?\n");
		}
		if (to != null) {
			sql.append("AND `date` <= ?\n");
		}
		sql.append("GROUP BY `user_id`, `tcode_id`;");

		Log.log("um.Usage reading usage for " + system + " / " + client + " from " + from + " to " + to + ":\n" + sql);
		try {
			final PreparedStatement ps = DB.prepareStatement(sql.toString());
			// With only `to` given, its date is parameter 1.
			int p = 1;
			if (from != null) {
				ps.setDate(p++, from);
			}
			if (to != null) {
				ps.setDate(p++, to);
			}
			final ResultSet rs = ps.executeQuery();
			usage.read(rs);
			rs.close();
			ps.close();
		} catch (final Exception e) {
			Log.log("um.Usage.getInstance FAILED reading usage for " + system + " / " + client);
			Log.logException(e);
			// Not cached, so the next call reads again. The records read before the failure stay
			// in this instance, since read sets them in its finally block.
			return usage;
		}
		Log.log(Memory.statement("um.Usage read " + usage.records.length + " usage records."));

		Usage.lastInstance = usage;
		return usage;
	}

	/**
	 * Reads the rows of any statement on the usage table. Each row becomes one record, read by
	 * column label: `user_id`, `tcode_id`, `user`, `tcode`, `program`, `type`, `usage` and
	 * `last_used`. A label the statement does not give reads as 0 or null; where a label occurs
	 * twice, as when `usage` is selected before t.*, the first column counts. Not cached; on a
	 * failure the records read so far are kept.
	 */
	public static Usage getUsageFromStatement(final String sql, final String system, final String client,
			final Date from, final Date to) {
		final Usage usage = new Usage(system, client, from, to);
		final ResultSet rs = DB.getData(sql);
		if (rs == null) {
			Log.log("um.Usage.getUsageFromStatement got no data for " + system + " / " + client);
			return usage;
		}
		try {
			usage.read(rs);
			rs.close();
		} catch (final Exception e) {
			Log.log("um.Usage.getUsageFromStatement FAILED reading usage for " + system + " / " + client);
			Log.logException(e);
		}
		Log.log(Memory.statement("um.Usage read " + usage.records.length + " usage records from statement."));
		return usage;
	}

	/**
	 * The number of days on which the user used the tcode, over the whole usage table of the
	 * user's system and client. The same as cn.Tcode.getDaysUsed, which this calls, so the table
	 * is that of the first user's system and client.
	 */
	public static int getDaysUsed(final SapUser user, final String tcode) {
		return Tcode.getDaysUsed(user, tcode);
	}

	public final String system;
	public final String client;
	private final Date from;
	private final Date to;

	/**
	 * Starts out empty, so getUsageArray never returns null, even when nothing was read.
	 */
	private UsageRecord[] records = Usage.EMPTYARRAY;
	private final HashSet<Integer> usedUsers = new HashSet<>();
	private final HashSet<Integer> usedTcodes = new HashSet<>();
	// Keyed by user id and tcode id together, see key().
	private final HashMap<Long, Date> lastUsed = new HashMap<>();
	/**
	 * A key's presence also marks the user and tcode pair as already indexed; index relies on this
	 * to list each tcode once per user.
	 */
	private final HashMap<Long, Integer> daysUsed = new HashMap<>();
	// Tcode ids in the order first found, each once per user.
	private final HashMap<Integer, ArrayList<Integer>> tcodeIdsByUser = new HashMap<>();

	private Usage(final String system, final String client, final Date from, final Date to) {
		this.system = system;
		this.client = client;
		this.from = from;
		this.to = to;
	}

	private boolean isFor(final String system, final String client, final Date from, final Date to) {
		return Objects.equals(this.system, system) && Objects.equals(this.client, client)
				&& Objects.equals(this.from, from) && Objects.equals(this.to, to);
	}

	/**
	 * The user id goes in the high 32 bits and the tcode id in the low 32. The mask keeps a
	 * negative tcode id from sign-extending over the user bits. For example, user 5 and tcode 7
	 * give 5 << 32 | 7 = 21474836487.
	 */
	private static long key(final int user_id, final int tcode_id) {
		return (((long) user_id) << 32) | (tcode_id & 0xFFFFFFFFL);
	}

	/**
	 * Column positions are looked up from the labels once; 0 means the statement has no such
	 * column.
	 */
	private static int findColumn(final ResultSetMetaData md, final String label) throws Exception {
		// Labels compare ignoring case, and the first match wins.
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (label.equalsIgnoreCase(md.getColumnLabel(i))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Appends the records even if a later row fails, so the lookups always match the array.
	 */
	private void read(final ResultSet rs) throws Exception {
		// Positions are found once, before the loop, not per row.
		final ResultSetMetaData md = rs.getMetaData();
		final int cUserId = Usage.findColumn(md, "user_id");
		final int cTcodeId = Usage.findColumn(md, "tcode_id");
		final int cUser = Usage.findColumn(md, "user");
		final int cTcode = Usage.findColumn(md, "tcode");
		final int cProgram = Usage.findColumn(md, "program");
		final int cType = Usage.findColumn(md, "type");
		final int cUsage = Usage.findColumn(md, "usage");
		final int cLastUsed = Usage.findColumn(md, "last_used");

		final ArrayList<UsageRecord> list = new ArrayList<>();
		try {
			while (rs.next()) {
				final UsageRecord ur = new UsageRecord(
						cUserId > 0 ? rs.getInt(cUserId) : 0,
						cTcodeId > 0 ? rs.getInt(cTcodeId) : 0,
						cUser > 0 ? rs.getString(cUser) : null,
						cTcode > 0 ? rs.getString(cTcode) : null,
						cProgram > 0 ? rs.getString(cProgram) : null,
						cType > 0 ? rs.getString(cType) : null,
						cUsage > 0 ? rs.getInt(cUsage) : 0,
						cLastUsed > 0 ? rs.getDate(cLastUsed) : null);
				list.add(ur);
				// Indexed row by row, so the lookups hold exactly the records added to list.
				this.index(ur);
			}
		} finally {
			// Runs on failure too, so records always matches what was indexed.
			this.records = list.toArray(Usage.EMPTYARRAY);
		}
	}

	private void index(final UsageRecord ur) {
		final int user_id = ur.getUser_id();
		final int tcode_id = ur.getTcode_id();
		final long key = Usage.key(user_id, tcode_id);

		this.usedUsers.add(user_id);
		this.usedTcodes.add(tcode_id);

		// Only the first record of a pair adds the tcode to the user's list.
		if (!this.daysUsed.containsKey(key)) {
			this.tcodeIdsByUser.computeIfAbsent(user_id, k -> new ArrayList<>()).add(tcode_id);
			this.daysUsed.put(key, ur.getUsage());
		} else if (ur.getUsage() > this.daysUsed.get(key)) {
			// Several records for one pair (a statement grouping by program or type too) keep the
			// greatest count, not the sum, since the same day may appear in each.
			this.daysUsed.put(key, ur.getUsage());
		}

		final Date date = ur.getLast_used();
		// A record without last_used adds no date. getLastUsage then answers null for that pair
		// even though it has usage.
		if (date != null) {
			final Date known = this.lastUsed.get(key);
			if (known == null || date.after(known)) {
				this.lastUsed.put(key, date);
			}
		}
	}

	/**
	 * Never null; the array is the instance's own, not a copy.
	 */
	public UsageRecord[] getUsageArray() {
		// Callers of the cached instance share this array, so a change made through it is seen by
		// every later getInstance caller.
		return this.records;
	}

	// SAP workload task types: the code, the short name shown by SAP and the description.
	private static final String[][] TASKTYPES = {
			{ "01", "DIALOG", "Dialog" },
			{ "02", "UPDATE", "Update" },
			{ "03", "SPOOL", "Spool" },
			{ "04", "BCKGRD", "Background" },
			{ "05", "ENQUEUE", "Enqueue" },
			{ "06", "BUF.SYN", "Buffer synchronization" },
			{ "07", "AUTOABAP", "Auto ABAP" },
			{ "08", "UPDATE2", "Update 2" },
			{ "21", "OTHER", "Other" },
			{ "22", "DINOGUI", "DINO GUI" },
			{ "23", "B.INPUT", "Batch input" },
			{ "65", "HTTP", "HTTP" },
			{ "66", "HTTPS", "HTTPS" },
			{ "67", "NNTP", "NNTP" },
			{ "68", "SMTP", "SMTP" },
			{ "69", "FTP", "FTP" },
			{ "FD", "ALE", "ALE" },
			{ "FE", "RFC", "RFC" },
			{ "FF", "CPIC", "CPI-C" } };

	/**
	 * The SAP task type as text, found by its code ("01", "FE") or its short name ("DIALOG",
	 * "RFC"), ignoring case and surrounding blanks. An empty or null type gives an empty string,
	 * any other type "Unknown".
	 */
	public String getTypeDescription(final String type) {
		if (Utils.isEmpty(type)) {
			return Utils.EMPTYSTRING;
		}
		// For example, " bckgrd " and "04" both give "Background".
		final String t = type.trim().toUpperCase();
		for (final String[] tasktype : Usage.TASKTYPES) {
			if (tasktype[0].equals(t) || tasktype[1].equals(t)) {
				return tasktype[2];
			}
		}
		return "Unknown";
	}

	public boolean isUsedUser(final int user_id) {
		return this.usedUsers.contains(user_id);
	}

	/**
	 * Tcode id 0 counts as used when there is usage without a tcode.
	 */
	public boolean isUsedTcode(final int tcode_id) {
		return this.usedTcodes.contains(tcode_id);
	}

	/**
	 * The tcodes as the cached cn.Tcode instances (Tcode.getById), so they compare by identity
	 * with the tcodes of roles; usage without a tcode (id 0) is left out. A new list on every
	 * call, empty for a user without usage.
	 */
	public ArrayList<Tcode> getTcodesUsedByUser(final int user_id) {
		final ArrayList<Tcode> tcodes = new ArrayList<>();
		final ArrayList<Integer> tcode_ids = this.tcodeIdsByUser.get(user_id);
		if (tcode_ids != null) {
			for (final int tcode_id : tcode_ids) {
				// Skips tcode id 0 and any negative id.
				if (tcode_id > 0) {
					tcodes.add(Tcode.getById(tcode_id));
				}
			}
		}
		return tcodes;
	}

	/**
	 * The usage of the user's record for the tcode, which for getInstance is the number of days
	 * used; 0 when the user did not use it.
	 */
	public int getDaysUsed(final SapUser user, final Tcode tcode) {
		// A null user or tcode throws NullPointerException.
		final Integer days = this.daysUsed.get(Usage.key(user.getId(), tcode.id));
		return days == null ? 0 : days;
	}

	/**
	 * Null when the user never used the tcode.
	 */
	public Date getLastUsage(final int user_id, final int tcode_id) {
		return this.lastUsed.get(Usage.key(user_id, tcode_id));
	}

	/**
	 * The latest use of the tcode by any of the users. Never null: when none of them used it, or
	 * user_ids is null, the answer is 0001-01-01.
	 */
	public Date getLastUsage(final int tcode_id, final int[] user_ids) {
		Date last = null;
		// An unused tcode skips the loop over the users.
		if (user_ids != null && this.usedTcodes.contains(tcode_id)) {
			for (final int user_id : user_ids) {
				last = Usage.later(last, this.getLastUsage(user_id, tcode_id));
			}
		}
		// A new Date each call, so changing the answer does not touch NEVER.
		return last == null ? Date.valueOf(Usage.NEVER) : last;
	}

	/**
	 * The latest use by the user of any tcode in the role (a composite's tcodes are its
	 * children's), as yyyy-mm-dd; an empty string when there is none.
	 */
	public String getLastUsage(final int user_id, final UsageRole role) {
		Date last = null;
		if (this.usedUsers.contains(user_id)) {
			for (final Tcode tcode : role.getUMTcodes()) {
				last = Usage.later(last, this.getLastUsage(user_id, tcode.id));
			}
		}
		return Usage.toText(last);
	}

	/**
	 * The latest use of the tcode by any user assigned the role, as yyyy-mm-dd; an empty string
	 * when there is none.
	 */
	public String getLastUsage(final Tcode tcode, final UsageRole role) {
		Date last = null;
		if (this.usedTcodes.contains(tcode.id)) {
			for (final SapUser user : role.getUsers()) {
				last = Usage.later(last, this.getLastUsage(user.getId(), tcode.id));
			}
		}
		return Usage.toText(last);
	}

	/**
	 * The latest use of any tcode in the role by any user assigned the role, as yyyy-mm-dd; an
	 * empty string when there is none.
	 */
	public String getLastUsage(final UsageRole role) {
		// The ids are collected once rather than once per tcode.
		final SapUser[] users = role.getUsers();
		final int[] user_ids = new int[users.length];
		for (int i = 0; i < users.length; i++) {
			user_ids[i] = users[i].getId();
		}

		Date last = null;
		for (final Tcode tcode : role.getUMTcodes()) {
			if (this.usedTcodes.contains(tcode.id)) {
				for (final int user_id : user_ids) {
					last = Usage.later(last, this.getLastUsage(user_id, tcode.id));
				}
			}
		}
		return Usage.toText(last);
	}

	/**
	 * A null counts as no date. When both dates are equal, a is returned.
	 */
	private static Date later(final Date a, final Date b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.after(a) ? b : a;
	}

	private static String toText(final Date date) {
		// java.sql.Date.toString gives yyyy-mm-dd.
		return date == null ? Utils.EMPTYSTRING : date.toString();
	}
}
