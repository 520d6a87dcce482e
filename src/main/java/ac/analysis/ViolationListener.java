package ac.analysis;

import ac.risk.Violation;

/**
 * Receives the violations found during the analysis.
 */
public interface ViolationListener {
	/**
	 * Is called with the violations found for an analysis user.
	 * @param user The analysis user, which supplies the required data.
	 * @param violations The violations found for the user.
	 * @return False if the analysis shall be stopped already, true otherwise.
	 */
	public boolean violationFound(AnalysisUser user, Violation[] violations);
	
	/**
	 * The method will take care of cleaning, removing or closing allocated resources of this object.
	 */
	public void close();
}
