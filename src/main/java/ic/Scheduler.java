/*
 * Creates due checks for a system/client task and emails the people involved. schedule either
 * handles the single control named by the control_id parameter or scans all due controls found by
 * getControlsForScheduling. Each created check goes through Notifications.statusUpdateV2 and is
 * marked mailed only when that call returns true. The full scan ends by letting NotificationSender
 * send overdue reminders, which it throttles by its own stored frequency.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Memory;
import cn.rallalin.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class Scheduler {


	public static boolean schedule(Task task) {
		
		NotificationSender notificationSender = new NotificationSender(task.system, task.client);
		ArrayList<Integer> created_check_ids;
		int control_id = task.getParameters().getInt("control_id");

		// A positive control_id limits the run to that control; this path does not look at
		// control.send_mail and sends no overdue reminders.
		if(control_id > 0 ){
			Log.log("ic.Scheduler Starting scheduling for single control " + control_id + ", " + task.system + " / " + task.client);
			Control control = Control.getById(control_id);
			created_check_ids = Control.scheduleChecks(task, control);			
			for(int checkId : created_check_ids) {
				if(Notifications.statusUpdateV2(checkId)) Check.updateMailed(checkId);
			}
		} else {
			Log.log("ic.Scheduler Starting scheduling for " + task.system + " / " + task.client);

			//get by system and client all the controls that should be scheduled
			ArrayList<Control> controls = getControlsForScheduling(task.system, task.client);
			Log.log("ic.Scheduler found " + controls.size() + " controls to schedule on " + task.system + " / " + task.client);
			for (Control control : controls) {
				Log.log("Checking control "+ control.toString());
				created_check_ids = Control.scheduleChecks(task, control);
				// Only controls flagged for mail trigger status emails and the memory cleanup;
				// checks are still created for the other controls.
				if(control.send_mail) {
					for(int checkId : created_check_ids) {
						if(Notifications.statusUpdateV2(checkId)) Check.updateMailed(checkId);
					}
					Memory.garbageCollector();
				}
			}
			notificationSender.sendOverdueChecks();
	 		Log.log("ic.Scheduler Done sending out of overdue mails for " + task.system + " / " + task.client);
		}
	
		// Both paths return true; failures show only in the log.
		return true;
	}

	/**
	 * One shared statement serves every call, and its two parameters are set again on each call. A
	 * control is listed if it is active, or derived with an active area. last_created_check is the
	 * newest check creation date for that control, or NULL if it has none.
	 */
	private static final PreparedStatement getControls = 
		DB.prepareStatement(
			"SELECT DISTINCT(ic_control.id) AS `control_id`, "
			+ "\n\t`frequency`, "
			+ "\n\t`start_date`, "
			+ "\n\t(SELECT MAX(ic_check.created) "
			+ "FROM ic_check "
			+ "\n\tWHERE control_id = ic_control.id) AS last_created_check "
			+ "\nFROM ic_control "
			+ "\nJOIN ic_group ON ic_group.id = ic_control.group AND ic_group.system = ? AND ic_group.client = ? "
			+ "\nLEFT JOIN `ic_control_area` ON ic_control_area.control_id = ic_control.id "
			+ "\nWHERE ic_control.`active` = 1 OR (ic_control.`derived` = 1 AND  ic_control_area.active = 1) "
			+ "\nORDER BY ic_control.frequency ASC;");

	private static ArrayList<Control> getControlsForScheduling(String system, String client) {
		ArrayList<Control> controls = new ArrayList<Control>();
		
		try {
			getControls.setString(1, system);
			getControls.setString(2, client);
			ResultSet rs = getControls.executeQuery();

			while(rs.next()) {
				int control_id = rs.getInt("control_id");
				Frequency frequency = new Frequency(rs.getInt("frequency")); 
				Date startDate = rs.getDate("start_date");
				Date lastCreated = rs.getDate("last_created_check");
				Date today = new Date(System.currentTimeMillis());
				String lastCreatedText = lastCreated == null ? "NULL" : lastCreated.toString();

				// startDate is dereferenced here, so a control with a NULL start_date throws and ends the
				// whole scan through the catch below.
				Log.debug("Control: " + control_id + " \t checking start date: " + startDate.toString() + "  past start date: " + (startDate.compareTo(today) >= 0) + " last scheduled: " + lastCreatedText + " " + frequency.isOverdueDynamic(lastCreated) + " frequency: " + frequency.toString());
				// A control never scheduled is due once its start date is today or earlier. One
				// whose start date lies after its last created check counts as moved and is due
				// once that start date is reached. Otherwise the frequency decides from the last
				// created check.
				boolean due = false;
				if(lastCreated != null){
					//was scheduled before..
					if(startDate.compareTo(lastCreated) > 0) {
						//start date after last - edit / deleted or moved out of the way last create
						// but now is past start, so should go
						due = startDate.compareTo(today) <= 0;
					} else {
						//start date before last, check overdue
						due = frequency.isOverdueDynamic(lastCreated);
					}	
				} else {
					//never sceduled before, schedule if past start date
					due = startDate.compareTo(today) <= 0;
				}

				if(due) {					
					// The row carries only the id, so the full control is loaded separately for
					// each due row.
					Control c = Control.getById(control_id);
					Log.log("Adding control " + c.toString() + " to scheduling.");
					controls.add(c);
				}
			}
			rs.close();
		} catch (Exception e) {
			// On any failure the controls already collected are still returned, so scheduling goes
			// ahead with a partial list.
			Log.log("IC.Scheduler scheduleControls failed getting active controls.");
			Log.logException(e);
		}
		return controls;
	}

}
