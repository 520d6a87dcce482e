/*
 * Holds a variable with a low and an optional high value, plus a field id that is set later
 * through setFieldId.
 */
package ac.analysis;

public class OrgLevelAuthorization {

	static final OrgLevelAuthorization[] EMPTYARRAY = new OrgLevelAuthorization[0];

	final String varbl;
	final String low;
	final String high;
	public int field_id;

	OrgLevelAuthorization(String varbl, String low, String high) {
		this.varbl = varbl;
		this.low = low;
		this.high = high;
	}

	void setFieldId(int field_id) {
		this.field_id = field_id;
	}

	@Override
	public String toString() {
		// With an empty high this prints "V (<field> 1)"; with a high of 9 it prints "V (<field>
		// 1-9)".
		return varbl + " (" + AuthObject.getFieldById(field_id) + " " + low + (high.length() > 0? "-" + high + ")" : ")" );
	}
}
