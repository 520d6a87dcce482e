/*
 * Runs every risk against each user served by an AnalysisIterator and hands each user's violation
 * array to the registered listeners, keeping counts and timing. The constructor raises the
 * constructing thread's priority. analyze() runs runAnalysis only when there are users, risks and
 * listeners, so listeners must be added first. runAnalysis reuses the previous user's violations
 * when the role hash repeats, and stops early when memory runs low or every listener has detached.
 * close() always ends the run: it restores thread priority, logs statistics and closes the
 * remaining listeners.
 */
package ac.analysis;

import ac.risk.Risk;
import ac.risk.Violation;

import cn.Log;
import cn.Memory;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AnalyzeEngine
{	
	/**
	 * Filled by runAnalysis with the running total, this user's count, the user's role count and
	 * the user.
	 */
	private static final String S_USER_RESULT = "Violations:\t%s\t%s\tviolations found in \t%s\trole(s), user %s .";
	private static final String S_STARTING_USER = "Starting analysis \t#%s with \t%s roles, %s";
	private final Risk[] risks;
	private final AnalysisIterator analysisIterator;
	/**
	 * Total over the whole run, including violations reused from the cached previous user.
	 */
	private int violationCount = 0;	
	/**
	 * Reset to 0 at the start of each user, so S_USER_RESULT reports only that user's violations.
	 */
	private int userViolationCount = 0;	
	private final ArrayList<ViolationListener> listeners = new ArrayList<>();
	/**
	 * Holds the start time in nanoseconds until close() replaces it with the elapsed time.
	 */
	private long timecheck = 0;
	/**
	 * Counts only users with at least one violation, not every user processed.
	 */
	private int userCount = 0;
	private boolean partial = false;
	private boolean lowMemory = false;
	private boolean failed = false;
	
	public AnalyzeEngine(Risk[] risks, AnalysisIterator analysisIterator)
	{	
		this.risks = risks;
		this.analysisIterator = analysisIterator;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Log.log(Memory.statement("AnalyzeEngine set Thread priority to MAX_PRIORITY."));
	}

	
	
	public void analyze()
	{	
		Log.log(Memory.statement(String.format("Starting analysis with %s risks and %s users for %s listeners.", risks.length, analysisIterator.getTotal(), listeners.size())));
		timecheck = System.nanoTime();
		// All three must be positive; with, say, zero listeners the engine goes straight to
		// close() and no user is read.
		if (analysisIterator.getTotal() > 0 && risks.length > 0 && listeners.size() > 0) {
			runAnalysis(this);
		} else {
			Log.log("NOTHING TO ANALYZE! Closing engine.");
			close();
		}
	}
	
	public void addListener(ViolationListener listener)
	{
		listeners.add(listener);
	}
	
	public boolean isPartial()
	{
		return partial;
	}
	
	public boolean isLowMemory()
	{
		return lowMemory;
	}
	
	public void setFailed()
	{
		failed = true;
	}
	
	public boolean isFailed()
	{
		return failed;
	}

	public void close()
	{
		this.timecheck = System.nanoTime() - timecheck;
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		Log.log(Memory.statement("Thread priority normalized post-analysis."));
		Log.log("Violations found in " + userCount + " of " + analysisIterator.getTotal() + " users processed for analysis.");
		// Divides by the iterator's total, not by the users actually processed, so a partial run
		// still averages over all users; for example 10,000,000 ns over 4 users is 2,500,000 ns,
		// logged as 2 ms.
		long average = (analysisIterator.getTotal() > 0) ? (timecheck / analysisIterator.getTotal()) : 0;
		Log.log("AnalyzeEngine found " + violationCount + " violations in " + userCount + " users while analysing " + analysisIterator.getTotal() + " users.");
		Log.log("AnalyzeEngine took " + TimeUnit.NANOSECONDS.toMillis(timecheck) + " ms, averaging to " + TimeUnit.NANOSECONDS.toMillis(average) + " ms per user.");
		Log.log("User iterator spent " + analysisIterator.getTimeSpentGettingUsers() + "ms serving user data.");
		Log.log("AuthorizationBag creation took: " + Risk.getTimeSpentMakingBags() + " ms.");
		Log.log("Closing listeners.");
		for (ViolationListener vl : listeners) vl.close();
		Log.log("Engine closed.");
	}
	
	/**
	 * Dead listeners are gathered here and removed after the loop, because removing from listeners
	 * during its for-each would throw ConcurrentModificationException.
	 */
	private final ArrayList<ViolationListener> deadListeners = new ArrayList<>();
	/**
	 * Returns true while at least one listener is still attached; a listener that returns false
	 * from violationFound is closed and detached at once.
	 */
	private boolean distribute(AnalysisUser user, Violation[] violations, boolean copied)
	{
		for (ViolationListener vl : listeners)
		{
			if (!vl.violationFound(user, violations))
			{
				vl.close();
				deadListeners.add(vl);
				Log.log(String.format("Detaching listener %s", vl.getClass().getSimpleName()));
			}
		}
		if (deadListeners.size()>0) {
			Log.log(String.format("Removing %s listeners.", deadListeners.size()));
			listeners.removeAll(deadListeners);
			deadListeners.clear();
		}
		return listeners.size() > 0;
	}
	
	/**
	 * Static, so this cache of the previous user's hash and violations is shared by all engines;
	 * each run starts it afresh, and only one analysis should run at a time.
	 */
	private static final ArrayList<Violation> CURRENT_tmp = new ArrayList<>();
	private static Violation[] CURRENT_VIOLATIONS = Violation.EMPTYARRAY;
	private static String CURRENT_HASH = "\t";
	private static void runAnalysis(final AnalyzeEngine engine)
	{
		// A failed check before the first user sets all three flags, so the loop never runs but
		// close() still does.
		boolean memoryOk = Memory.ok4Analysis();
		if (!memoryOk) {
			engine.partial = true;
			engine.lowMemory = true;
			engine.setFailed();
		}
		// Reset so that a previous run's cached hash and violations are never reused for this
		// run's first user.
		CURRENT_HASH = "\t";
		CURRENT_VIOLATIONS = Violation.EMPTYARRAY;
		CURRENT_tmp.clear();
		boolean hasListeners = true;
		Violation violation;
		AnalysisUser analysisUser;
		while (engine.analysisIterator.hasNext() && memoryOk && hasListeners) 
		{
			analysisUser = engine.analysisIterator.nextUser();
			engine.userViolationCount  = 0;
			Log.log(String.format(S_STARTING_USER, engine.userCount, analysisUser.roles.length, analysisUser.toString()));
			// When the hash repeats, risks are not checked again; a repeated user with an empty
			// cached array is not added to userCount.
			if (analysisUser.hash.contentEquals(CURRENT_HASH)) {
				// same role set as the previous user: reuse its violations
				if (CURRENT_VIOLATIONS.length > 0)
				{
					engine.violationCount += CURRENT_VIOLATIONS.length;
					engine.userViolationCount += CURRENT_VIOLATIONS.length;
					engine.userCount ++;
				}
			} else {
				CURRENT_HASH = analysisUser.hash;
				// A user with no roles is checked against no risk and ends with the empty array.
				if (analysisUser.roles.length > 0) {
					for (Risk risk : engine.risks) {
						// checkViolations returns null when the risk is not violated for this
						// user.
						if ((violation = risk.checkViolations(analysisUser)) != null) {
							engine.violationCount ++;
							engine.userViolationCount++;
							CURRENT_tmp.add(violation);	
						}
					}
				}
				
				if (CURRENT_tmp.size() > 0) {
					// toArray with a zero-length argument returns a new array, so clearing
					// CURRENT_tmp afterwards leaves CURRENT_VIOLATIONS intact for later reuse.
					CURRENT_VIOLATIONS = CURRENT_tmp.toArray(Violation.EMPTYARRAY);
					CURRENT_tmp.clear();
					engine.userCount ++;
				} else {
					CURRENT_VIOLATIONS = Violation.EMPTYARRAY;
				}
			}

			// Every user is distributed, including those with an empty violation array.
			hasListeners = engine.distribute(analysisUser, CURRENT_VIOLATIONS, true);
			if (!hasListeners)
			{
				Log.log(Memory.statement("Stopping analysis engine due to lack of listeners. No one is listening."));
				engine.partial = true;
				// Breaking here skips the memory check; close() below runs on every exit path.
				break;
			}
			// Memory is checked before the first user and after each user, so a started user is
			// always finished before stopping; running out of memory marks the run partial, low on
			// memory and failed.
			memoryOk = Memory.ok4Analysis();
			if (memoryOk) {
				Log.log(String.format(S_USER_RESULT, engine.violationCount, engine.userViolationCount, analysisUser.roles.length, analysisUser.toString()));
			} else {
				Log.log(Memory.statement("Stopping analysis engine due to lack of memory."));
				engine.partial = true;
				engine.lowMemory = true;
				engine.setFailed();
				break;
			}
		}
		engine.close();
	}
}
