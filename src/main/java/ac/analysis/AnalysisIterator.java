/*
 * Iterates analysis users, reporting their total count and the time spent loading them.
 */
package ac.analysis;

public interface AnalysisIterator {

    public static final int PORTION_SIZE = 1_000;

    AnalysisUser nextUser();
    boolean hasNext();

    int getTotal();
    long getTimeSpentGettingUsers();
}
