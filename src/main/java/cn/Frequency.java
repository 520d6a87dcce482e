package cn;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * How often something recurs, stored as an integer code in the database:
 * 0 none (also a NULL column read through getInt), 1 daily, 2 weekly, 3 monthly, 4 quarterly,
 * 5 yearly. Any other code (e.g. -1 for a missing JSON value) behaves as none but keeps its
 * value, so getIntegerValue gives back what was read.
 *
 * Two ways of being due:
 * - isOverdue works on fixed calendar periods (day, ISO week starting Monday, month, quarter
 *   starting January/April/July/October, year): due when the last run lies before the start of
 *   the period that contains today, i.e. once per period.
 * - isOverdueDynamic works on time elapsed since the last run: due when the last run plus one
 *   period is today or earlier, so the schedule moves with the last run.
 * A null date means never run and is always due. A frequency of none is due only when never run.
 */
public class Frequency {

	/**
	 * These are stored database values and index LABELS, so they must not be renumbered and LABELS
	 * must keep this order.
	 */
	private static final int NONE = 0;
	private static final int DAILY = 1;
	private static final int WEEKLY = 2;
	private static final int MONTHLY = 3;
	private static final int QUARTERLY = 4;
	private static final int YEARLY = 5;

	/** English labels by code, passed through the translator by callers. */
	private static final String[] LABELS = {"None", "Daily", "Weekly", "Monthly", "Quarterly", "Yearly"};

	private final int code;
	private Date periodStart = null;
	private Date periodEnd = null;

	public Frequency(int code) {
		this.code = code;
	}

	/**
	 * A new instance each time, as findTimePeriod stores its result on the instance.
	 */
	public static Frequency getFrequency(int code) {
		return new Frequency(code);
	}

	/**
	 * The English label of the code; unknown codes give "None".
	 */
	public static String getFrequencyAsText(int code) {
		// The isKnown check keeps codes such as -1 from indexing past LABELS.
		return isKnown(code) ? LABELS[code] : LABELS[NONE];
	}

	@Override
	public String toString() {
		return getFrequencyAsText(this.code);
	}

	public int getIntegerValue() {
		return this.code;
	}

	/**
	 * Calendar rule: true when last is null or lies before the start of the current period, e.g.
	 * monthly and last 2024-03-31 is overdue on 2024-04-01.
	 */
	public boolean isOverdue(Date last) {
		if (last == null) return true;
		// None and unknown codes with a last date are never due.
		if (!isRecurring()) return false;
		// E.g. weekly, last run Sunday 2024-04-07, today Wednesday 2024-04-10: the week started
		// Monday 2024-04-08, so it is overdue.
		return toLocalDate(last).isBefore(startOfPeriod(LocalDate.now()));
	}

	/**
	 * The latest of the dates decides; null elements are skipped, and when all are null (or the
	 * array is null or empty) nothing ever ran, so it is overdue.
	 */
	public boolean isOverdue(Date[] dates) {
		return isOverdue(latest(dates));
	}

	/**
	 * Elapsed rule: true when last is null or last plus one period is today or earlier, e.g.
	 * monthly and last 2024-03-15 is overdue from 2024-04-15. Month ends are clamped
	 * (2024-01-31 plus a month is 2024-02-29).
	 */
	public boolean isOverdueDynamic(Date last) {
		if (last == null) return true;
		if (!isRecurring()) return false;
		// !isAfter makes the day exactly one period later due already.
		return !addPeriod(toLocalDate(last)).isAfter(LocalDate.now());
	}

	/**
	 * Sets getPeriodStart and getPeriodEnd to the period a mail sent today reports on: the last
	 * complete calendar period before today (for daily: yesterday; for monthly on 2024-04-10:
	 * 2024-03-01 to 2024-03-31). When lastSent already lies in the current period, that period
	 * was reported, so the running period from its start to today is given instead. lastSent may
	 * be null (never sent). None and unknown codes are treated as daily here.
	 */
	public void findTimePeriod(Date lastSent) {
		LocalDate today = LocalDate.now();
		LocalDate currentStart = startOfPeriod(today);
		LocalDate start;
		LocalDate end;
		// Sent on or after the start of the current period. For daily, currentStart is today, so a
		// mail already sent today gives today to today.
		if (lastSent != null && !toLocalDate(lastSent).isBefore(currentStart)) {
			start = currentStart;
			end = today;
		} else {
			// E.g. quarterly on 2024-05-20: currentStart 2024-04-01, end 2024-03-31, start
			// 2024-01-01.
			end = currentStart.minusDays(1);
			start = startOfPeriod(end);
		}
		this.periodStart = Date.valueOf(start);
		this.periodEnd = Date.valueOf(end);
		Log.log("cn.Frequency " + this.toString() + " period from " + this.periodStart + " to " + this.periodEnd
				+ " (last sent " + lastSent + ").");
	}

	/**
	 * The start of the period found by findTimePeriod; if it was not called, the last complete
	 * period is used.
	 */
	public Date getPeriodStart() {
		// Computed only once, so a value found earlier is still given on a later day.
		if (this.periodStart == null) findTimePeriod(null);
		return this.periodStart;
	}

	public Date getPeriodEnd() {
		if (this.periodEnd == null) findTimePeriod(null);
		return this.periodEnd;
	}

	private static boolean isKnown(int code) {
		return code >= NONE && code < LABELS.length;
	}

	private boolean isRecurring() {
		return isKnown(this.code) && this.code != NONE;
	}

	/**
	 * The first day of the calendar period that contains date.
	 */
	private LocalDate startOfPeriod(LocalDate date) {
		switch (this.code) {
		case WEEKLY:
			return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case MONTHLY:
			return date.withDayOfMonth(1);
		case QUARTERLY:
			// E.g. May (5): (4 / 3) * 3 + 1 = 4, April; December (12): 3 * 3 + 1 = 10, October.
			int firstMonthOfQuarter = ((date.getMonthValue() - 1) / 3) * 3 + 1;
			return LocalDate.of(date.getYear(), firstMonthOfQuarter, 1);
		case YEARLY:
			return date.withDayOfYear(1);
		default:
			// daily, and none/unknown when a period is needed anyway
			return date;
		}
	}

	private LocalDate addPeriod(LocalDate date) {
		switch (this.code) {
		case DAILY:
			return date.plusDays(1);
		case WEEKLY:
			return date.plusWeeks(1);
		case MONTHLY:
			return date.plusMonths(1);
		case QUARTERLY:
			return date.plusMonths(3);
		case YEARLY:
			return date.plusYears(1);
		default:
			return date;
		}
	}

	private static Date latest(Date[] dates) {
		Date latest = null;
		if (dates != null) {
			for (Date date : dates) {
				// Compares calendar days; on equal days the first one found is kept.
				if (date != null && (latest == null || toLocalDate(date).isAfter(toLocalDate(latest)))) latest = date;
			}
		}
		return latest;
	}

	/**
	 * The calendar day in the default time zone; also right for a java.sql.Date made from the
	 * milliseconds of a Timestamp (time of day ignored).
	 */
	private static LocalDate toLocalDate(Date date) {
		return date.toLocalDate();
	}
}
