/*
 * Loads a task's JSON attributes from the attributes column of its queue_task row and keeps them
 * in memory as one object. Each setter puts one key and then writes the whole JSON text back to
 * that row by task id. Readers return null or -1 when a key is absent.
 */
package cn.rallalin;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

import org.json.JSONException;
import org.json.JSONObject;

public class Attributes {
	
	private static final String REPORTFILENAME = "reportFilename";
	private static final String STATUS = "detailedStatus";
	private static final String NAME = "name";
	private static final String JPID = "jpid";
	
	private JSONObject attributes;
	private int task_id;
	
	/**
	 * One statement is shared by every instance and every task, with its id parameter reset on
	 * each call to get.
	 */
	private static PreparedStatement loadAttributes = null;
	
	public static Attributes get(int id) {
		if(loadAttributes == null)loadAttributes = DB.prepareStatement("SELECT attributes FROM queue_task WHERE `id` = ?;");
		try {
			loadAttributes.setInt(1, id);
		} catch (Exception e) {
			Log.log("cn.Task getAttributes() FAILED at getting attributes.");
			Log.logException(e);
		}
		// Runs even if setting the id failed, and passes the column's text to the constructor for
		// parsing.
		return new Attributes(DB.preparedStatementGetOne(loadAttributes), id);
	}
	
	private Attributes(String data, int task_id) {
		Log.debug("cn.rallalin.Attributes\n" + data);
		this.task_id = task_id;
		attributes = new JSONObject(data);
	}
	
	void setStatus(String currentStatus) {
		attributes.put(STATUS, currentStatus);
		save();
	}
	
	public void setName(String string) {
		attributes.put(NAME, string);
		save();
	}
	public void setJpid(long jpid) {
		attributes.put(JPID, jpid);
		save();
	}
	
	public void setReportFilename(String filename) {
		attributes.put(REPORTFILENAME, filename);
		save();
	}
	
	
	/**
	 * Built on the first save with this object's task_id written into the SQL text, so each
	 * instance keeps its own statement.
	 */
	private PreparedStatement PS_saveAttributes = null;
			
	private void save() {
		if(PS_saveAttributes == null)PS_saveAttributes = DB.prepareStatement("UPDATE queue_task SET `attributes` = ? WHERE `id` = " + task_id);
		try {
			PS_saveAttributes.setString(1, attributes.toString());
			PS_saveAttributes.executeUpdate();			
		} catch (Exception e) {
			Log.log("cn.rallalin.Attributes.save FAILED!");
			Log.logException(e);
		}
	}
	
	private boolean isSet(String property) {
		return attributes.has(property);
	}
	
	/**
	 * Returns null both when the key is absent and when getString throws for it.
	 */
	public String getString(String property) {
		if(isSet(property)) {
			try {
				return attributes.getString(property);
			} catch (Exception e) {
				Log.log("cn.rallalin.Attributes cannot find string " + property);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for a missing or non-integer key, so a stored -1 looks the same as an absent one.
	 */
	public int getInt(String property) {
		try {
			return attributes.getInt(property);		
		} catch (JSONException e) {
			return -1;
		}
	}

}
