/*
 * Describes one pending change to a legacy violation row, and the constructor used picks the
 * operation: save carries user, risk, approval, handle and causes; update carries the row id,
 * approval and causes; delete carries only the row id.
 */
package ac.dashboard.useranalysis;

/**
 * Container for the operations on the rows of the legacy violation table.
 *
 */
class LegacyData {

    static final LegacyData[] EMPTYARRAY = new LegacyData[0];

    /**
     * Operation codes stored in operation; each constructor sets exactly one, and fields that
     * operation does not use are -1, null or false.
     */
    static final int SAVE = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    final int operation;
    final int user_id;
    final int risk_id;
    final int legacy_id;

    final boolean approved;
    final String pc_handle;
    final String causes;

    LegacyData(int user_id, int risk_id, boolean approved, String pc_handle, String causes) {
        this.operation = SAVE;
        this.user_id = user_id;
        this.risk_id = risk_id;
        this.legacy_id = -1;
        this.approved = approved;
        this.pc_handle = pc_handle;
        this.causes = causes;
    }

    LegacyData(int legacy_id, boolean approved, String causes) {
        this.operation = UPDATE;
        this.user_id = -1;
        this.risk_id = -1;
        this.legacy_id = legacy_id;
        this.approved = approved;
        this.pc_handle = null;
        this.causes = causes;
    }

    LegacyData(int legacy_id) {
        this.operation = DELETE;
        this.user_id = -1;
        this.risk_id = -1;
        this.legacy_id = legacy_id;
        this.approved = false;
        this.causes = null;
        this.pc_handle = null;
    }
}
