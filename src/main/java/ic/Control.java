/*
 * Loads one control from ic_control together with its group, system location and three
 * comma-joined role id lists, and turns it into new rows in ic_check. scheduleChecks is the entry
 * point. A non-derived control gets a single check copied from its fields. A derived control gets
 * one such check per active area, each then overwritten with that area's data and role lists.
 * Afterwards a positive ac_risk is written onto every created check, and a report can be generated
 * and attached to them. Every instance shares the same static prepared statements, so each call
 * rebinds all their parameters before executing.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Utils;
import cn.rallalin.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

class Control {
	/**
	 * Each sub-select uses GROUP_CONCAT to join the linked approver ids of one role into a single
	 * comma-separated string. The LEFT JOINs keep a control that has no group or location, and
	 * those columns then come back null.
	 */
	private static final PreparedStatement ps_GetControl = DB.prepareStatement(	"SELECT \n" +
																				"\tic_control.*,\n" +
																				"\tic_group.name AS group_name,\n" +
																				"\tic_group.description AS group_description,\n" +
																				"\tic_group.system AS `system`,\n" +
																				"\tic_group.client AS `client`,\n" +
																				"\tic_system_location.text AS system_location_text,\n" +
																				"\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_executer ON ic_approvers.id = ic_control_executer.approver_id WHERE ic_control_executer.control_id = ic_control.id) AS `executer_ids`,\n" +
																				"\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_approver ON ic_approvers.id = ic_control_approver.approver_id WHERE ic_control_approver.control_id = ic_control.id) AS `approver_ids`,\n" +
																				"\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_mitigator ON ic_approvers.id = ic_control_mitigator.approver_id WHERE ic_control_mitigator.control_id = ic_control.id) AS `mitigator_ids`\n" +
																				"FROM ic_control \n" +
																				"LEFT JOIN ic_group ON ic_control.group = ic_group.id \n" +
																				"LEFT JOIN ic_system_location on ic_system_location.id = ic_control.system_location_id\n" +
																				"WHERE ic_control.id = ? ;");	
	/**
	 * Gets 1 control by ic_control.id
	 * @param control_id
	 * @return Control
	 */
	static Control getById ( int control_id) {
		// Stays null when no row matches or the query throws, so callers must handle a null
		// result.
		Control control = null;
		
		try {
			ps_GetControl.setInt(1, control_id);

			ResultSet rs = ps_GetControl.executeQuery();
			// A new Control is built for every row, so if several rows came back the last one
			// would be returned.
			while( rs.next()) {
				control = new Control();
				// The id is taken from the argument, not read from the row.
				Control.addPropertiesFromRS( control_id, control, rs );

				// These four fields are read only here and not in addPropertiesFromRS, so other
				// users of that method leave them at their defaults. The separate try keeps the
				// control and its other fields if one of these columns fails.
				try {
					control.group = rs.getInt("group");
					control.system_location_id = rs.getInt("system_location_id");
					
					control.origin = rs.getString("origin");
					control.report_statement = rs.getString("report_statement");
				} catch (Exception e) {
					Log.log("Control.getById could not add properties.");
					Log.logException(e);
				}
			}

			rs.close();	
		} catch (Exception e) {
			Log.log("IC Control getById failed.");
			Log.logException(e);
		}
		return control;
	}
	/**
	 * Fills the shared columns of ps_GetControl into the control. Everything sits in one try, so
	 * the first failing column stops the method and leaves every later field at its default (0,
	 * false or null). JDBC getInt and getBoolean return 0 and false for SQL NULL.
	 */
	protected static void addPropertiesFromRS ( int control_id, Control control, ResultSet rs ) {
		control.control_id = control_id;

		try {
			control.system = rs.getString("system");
			control.client = rs.getString("client");
			control.group_name = rs.getString("group_name");
			control.group_description = rs.getString("group_description");
			control.dependencies = rs.getString("dependencies");
			control.criticality = rs.getInt("criticality");
			control.days = rs.getInt("days");
			
			control.gdpr_active = rs.getBoolean("gdpr_active");
			control.approval_not_required = rs.getBoolean("approval_not_required");
			control.send_mail = rs.getBoolean("send_mail");
			control.active = rs.getBoolean("active");
			control.derived = rs.getBoolean("derived");
			control.created_by = rs.getString("created_by");
	
			control.name = rs.getString("name");
			control.reference_to_risk = rs.getString("reference_to_risk");
			control.mitigation_purpose = rs.getString("mitigation_purpose");
			control.mitigation_description = rs.getString("mitigation_description");
			control.mitigation_execution = rs.getString("mitigation_execution");
			
			control.mitigation_parameters = rs.getString("mitigation_parameters");
			control.mitigation_documentation = rs.getString("mitigation_documentation");
			control.mitigation_reaction = rs.getString("mitigation_reaction");
			control.gdpr_text = rs.getString("gdpr_text");
			control.system_location_text = rs.getString("system_location_text"); 
				
			// frequency stays null if an earlier column failed, and scheduleCheck then fails when
			// it binds it.
			control.frequency = new Frequency(rs.getInt("frequency"));
			control.start_date = rs.getDate("start_date");
			control.created = rs.getTimestamp("created");
			// Converts strings such as "3,7" from the sub-selects into int arrays.
			control.executer_ids = Utils.getIdsFromString( rs.getString("executer_ids") );
			control.approver_ids = Utils.getIdsFromString( rs.getString("approver_ids") );
			control.mitigator_ids = Utils.getIdsFromString( rs.getString("mitigator_ids") );
			
			control.ac_risk = rs.getInt("ac_risk");
			// The flag is forced to false unless a risk is set, so scheduleChecks only builds a
			// report for controls with ac_risk above 0.
			control.ac_auto_report = control.ac_risk > 0 ? rs.getBoolean("ac_auto_report") : false;
		}catch (Exception e) {
			Log.log("Control.addPropertiesFromRS could not add properties.");
			Log.logException(e);
		}
	}
	
	/**
	 * There are 30 placeholders, bound by position in scheduleCheck in the order of the column
	 * list. The VALUES lines group them differently from the column lines, but both add up to 30.
	 * The statement is prepared so that generated keys can be read after the insert.
	 */
	private static final PreparedStatement ps_CreateCheck = DB.prepareStatementInsert(	"INSERT INTO ic_check ( \n" +
																				  		"\t\tcontrol_id,`system`, client, \n" +
																				  		"\t\tcreated_by, group_name, group_description, system_location_text, " +
																				  		"\t\tdependencies, name, reference_to_risk, days, \n" +
																				  		"\t\tmitigation_purpose, mitigation_description, mitigation_execution, mitigation_parameters, mitigation_documentation, mitigation_reaction, \n" +
																				  		"\t\tfrequency, criticality, start_date, gdpr_active, gdpr_text, \n" +
																				  		"\t\tapproval_not_required, send_mail, active, derived, due_date, status, mailed, abap_report) \n" +
																				  		"\tVALUES ( \n" +
																				  		"\t\t?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, ?, ?, \n" +
																				  		"\t\t?, ?, ?, ?, ?, ?, ?, ?\n" +
																				  		"\t);");
	int control_id;
	String system;
	String client;
	
	int group;
	int system_location_id;
	
	int criticality;
	int days;
	
	String created_by;
	String origin;
	String name;
	String dependencies;
	String reference_to_risk;
	String report_statement;
	
	String mitigation_purpose; 
	String mitigation_description;
	String mitigation_execution;
	String mitigation_parameters;
	String mitigation_documentation;
	String mitigation_reaction;
	String gdpr_text;
	
	String group_name;
	String group_description;
	
	Frequency frequency;
	Date start_date;
	Timestamp created;
	
	/**
	 * Copied to every check this control creates. For derived checks the area's lists are applied
	 * afterwards as well.
	 */
	int[] executer_ids;
	int[] approver_ids;
	int[] mitigator_ids;
	
	int executer_minimum;
	int approver_minimum;
	
	int ac_risk;
	
	boolean gdpr_active;
	boolean approval_not_required;
	boolean send_mail;
	boolean active;
	boolean derived;
	boolean ac_auto_report;
	
	/**
	 * Creates new checks for the given control. Static wrapper for scheduleCheck() and scheduleDerivedCheck().
	 * @return ids of the created checks
	 */
	static ArrayList<Integer> scheduleChecks( Task task, Control control ){
		// Both the single-check and per-area paths put their ids into this list, and the list
		// drives the AC-risk update and the report attachment. A failed single insert contributes
		// -1.
		ArrayList<Integer> created_check_ids = new ArrayList<Integer>();
		
		// A derived control may create zero or more checks, depending on how many active areas it
		// has.
		if ( control.derived ) {
			Log.log("Scheduling derived control " + control.toString());		
			
			created_check_ids.addAll( control.scheduleDerivedCheck() );
		} else {
			Log.log("Scheduling control " + control.toString());					
			created_check_ids.add( control.scheduleCheck() );
		}
		
		// Runs only when ac_risk is above 0. Because ac_auto_report is false otherwise, the report
		// branch inside can only run for a positive risk.
		if ( control.ac_risk > 0 ) {
			Check.updateACrisk( Utils.integerListToIntArray(created_check_ids), control.ac_risk, control.ac_auto_report); //Control has a risk! Let's update those checks.
		
			if ( control.ac_auto_report ) {
				Log.log("ic.Control creating report for " + control.ac_risk);
				// One report file is made per scheduling run and attached to every created check
				// id.
				String filename = AutoReport.makeAutoReport(task, control.ac_risk, control.system, control.client);
				
				Log.log("ic.Control attaching report for " + control.ac_risk + " as if it was uploaded by system or admin.");
				AutoReport.attachAutoReport(control.ac_risk, created_check_ids, filename);
				Log.log("ic.Control report attached for " + control.ac_risk + " as if it was uploaded by system or admin.");
			}
		}
		
		return created_check_ids;
	}
	
	/**
	 * Not public, so instances are created through getById.
	 */
	protected Control() {
		
	}
	
	/**
	 * Filled from the joined ic_system_location text. It stays null when the control has no
	 * location.
	 */
	String system_location_text = null;
	
	/**
	 * Create a non-derived check.
	 * @return id of the created check, or -1 if it could not be created
	 */
	private int scheduleCheck () {
		// Returned unchanged when binding fails or the insert yields no generated key.
		int check_id = -1;
		
		Calendar date = Calendar.getInstance();
		// Calendar.add rolls over month and year ends. For example, days = 14 run on 20 January
		// gives a due date of 3 February.
		date.add(Calendar.DATE, days);
		Date dueDate = new Date(date.getTimeInMillis());
		
		// If binding fails part way, no check is created, as the statement is shared and would
		// still hold parameters of an earlier control.
		try {
			ps_CreateCheck.setInt(1, control_id);
			ps_CreateCheck.setString(2, system);
			ps_CreateCheck.setString(3, client);
			
			ps_CreateCheck.setString(4, created_by);
			ps_CreateCheck.setString(5, group_name);
			ps_CreateCheck.setString(6, group_description);
			ps_CreateCheck.setString(7, system_location_text);
			
			ps_CreateCheck.setString(8, dependencies);
			ps_CreateCheck.setString(9, name);
			ps_CreateCheck.setString(10, reference_to_risk);
			ps_CreateCheck.setInt(11, days);
			
			ps_CreateCheck.setString(12, mitigation_purpose);
			ps_CreateCheck.setString(13, mitigation_description);
			ps_CreateCheck.setString(14, mitigation_execution);
			ps_CreateCheck.setString(15, mitigation_parameters);
			ps_CreateCheck.setString(16, mitigation_documentation);
			ps_CreateCheck.setString(17, mitigation_reaction);
			
			ps_CreateCheck.setInt(18, frequency.getIntegerValue());
			ps_CreateCheck.setInt(19, criticality);
			ps_CreateCheck.setDate(20, start_date);
			
			ps_CreateCheck.setBoolean(21, gdpr_active);
			ps_CreateCheck.setString(22, gdpr_text);
			
			ps_CreateCheck.setBoolean(23, approval_not_required);
			ps_CreateCheck.setBoolean(24, send_mail);
			ps_CreateCheck.setBoolean(25, active);
			ps_CreateCheck.setBoolean(26, derived);
			
			ps_CreateCheck.setDate(27, dueDate); //Due date is today plus the control's days.
			
			// A new check starts with the new status and mailed set to false. abap_report is true
			// only when report_statement is non-empty.
			ps_CreateCheck.setInt(28, Check.STATUS_NEW);
			ps_CreateCheck.setBoolean(29, false);
			ps_CreateCheck.setBoolean(30, !Utils.isEmpty(report_statement));
		} catch (Exception e) {
			Log.log("ic.Control scheduleCheck FAILED!");
			Log.logException(e);
			return check_id;
		}
		
		try {
			// The id comes from the generated key of this insert. If no key is returned, the role
			// tables are left alone and -1 is returned.
			ps_CreateCheck.executeUpdate();
			
	        ResultSet rs = ps_CreateCheck.getGeneratedKeys();
	        if (rs.next()) {
	        	check_id = rs.getInt(1);
	        	// Copies the control's three role lists onto the new check.
	        	Check.updateExecuters( check_id, executer_ids );
	        	Check.updateApprovers( check_id, approver_ids );
	        	Check.updateMitigators( check_id, mitigator_ids );
	        }
			rs.close();
				
			Log.log("Created check for " + control_id + " " + name + " with ID " + check_id);
		} catch ( Exception e ) {
			Log.log("ic.Control scheduleCheck single check ps_CreateCheck.executeUpdate FAILED!");						
			Log.logException(e);
		}
		return check_id;
	}
	
	/**
	 * Overwrites the area columns of a check that scheduleCheck has just inserted.
	 */
	private static final PreparedStatement ps_UpdateAreaInformation = DB.prepareStatementInsert("UPDATE ic_check SET area_id = ?, area_name = ?, area_description = ?, area_extra_information = ?, system_location_text = ? WHERE id = ?");
	
	/**
	 * Create a derived check.
	 * Creates one check per active area of the control.
	 */
	private ArrayList<Integer> scheduleDerivedCheck () {
		ArrayList<Integer> check_ids = new ArrayList<Integer>();
		
		// If no areas are active, this is an empty array and the control creates no checks.
		int[] activeAreas = getActiveAreaIds();
		
		for ( int activeArea: activeAreas) {
			// Each area first gets a full check with control-level data and roles, which the block
			// below then overwrites with the area's data.
			int check_id = scheduleCheck();
			// Any exception in the block below is logged and the check inserted above is left out
			// of check_ids, so it also misses the AC-risk update and the report attachment in
			// scheduleChecks.
			Area area = Area.getByControlAreaId(control_id, activeArea);
			
			try {
				ps_UpdateAreaInformation.setInt(1, area.id);
				ps_UpdateAreaInformation.setString(2, area.name);
				ps_UpdateAreaInformation.setString(3, area.description);
				ps_UpdateAreaInformation.setString(4, area.information);
				ps_UpdateAreaInformation.setString(5, area.system_location_text);
				ps_UpdateAreaInformation.setInt(6, check_id);
				
				ps_UpdateAreaInformation.executeUpdate();
				
	        	// Called a second time for this check id, now with the area's lists instead of the
	        	// control's.
	        	Check.updateExecuters( check_id, area.executer_ids );
	        	Check.updateApprovers( check_id, area.approver_ids );
	        	Check.updateMitigators( check_id, area.mitigator_ids );
				
	        	check_ids.add(check_id);
				Log.log("Created check for " + control_id + " " + name + " area: " + area.name);
			} catch (Exception e) {
				Log.log("ic.Control scheduleCheck derived check ps_UpdateAreaInformation.executeUpdate FAILED!");
				Log.logException(e);
			}
		}
		// Logs the number of active areas, which can be larger than check_ids.size() when an area
		// failed.
		Log.log("ic.Control created " + activeAreas.length + " checks for derived areas."); 
		
		return check_ids;
	}
	
	/**
	 * Returns a single row with the active area ids joined by commas.
	 */
	private static final PreparedStatement ps_GetActiveAreas = DB.prepareStatement("SELECT GROUP_CONCAT(area_id) AS area_ids FROM ic_control_area WHERE control_id = ? AND `active` = 1;");
	private int[] getActiveAreaIds () {
		try {
			ps_GetActiveAreas.setInt(1, control_id);
		} catch (Exception e) {
			Log.log("ic.Control getActiveAreaIds FAILED!");
			Log.logException(e);
		}
		
		// A null result is turned into an empty array below.
		String activeAreas = DB.preparedStatementGetOne(ps_GetActiveAreas);
		
		if ( activeAreas != null ) {
			return Utils.getIdsFromString(activeAreas);
		} else {
			return new int[]{};
		}
	}
	
	@Override
	public String toString() {
		// Used in log lines, for example "12 Backup review".
		return control_id + " " + name;
	}
}
