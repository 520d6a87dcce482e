/*
 * Models a functionality as a set of activities loaded from the database and cached by id, and
 * grants it when at least one activity is granted by a bag. Construction first loads every
 * activity, passing each a back-reference, and only then reads the name, description, system and
 * client.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class Functionality {
	
	public static boolean isGranted(Functionality functionality, AuthorizationBag bagOfAuthorizations, ArrayList<ViolatingAuthorizationEntry> activityCauses){
		boolean anyActivityGranted = false;
		// Every granted activity appends its granting entries to activityCauses; activities that
		// are not granted add nothing.
		for(Activity activity : functionality.activities){
			if(Activity.isGranted(activity, bagOfAuthorizations, activityCauses)){
				anyActivityGranted = true;// so we dont short-circuit, we can find multiple possible causes.
			}
		}
		return anyActivityGranted;
	}
	
	private static HashMap<Integer, Functionality> LoadedFunctionalities = new HashMap<Integer, Functionality>();
	public static Functionality getById(int id){
		// The object is cached even when loading failed, so every later call gets the same empty
		// or partly filled functionality.
		if(!LoadedFunctionalities.containsKey(id)){
			LoadedFunctionalities.put(id, new Functionality(id));
		}
		return LoadedFunctionalities.get(id); 
	}
	
	private static final PreparedStatement PS_loadFunctionality = DB.prepareStatement("SELECT id FROM sod_activities WHERE func_id = ? ;");
	
	public final int id;
	
	public final Activity[] activities;
	private String name = null;
	private String description = null;
	private String system = null;
	private String client = null;
	
	private Functionality(int id){
		this.id  = id;
		ArrayList<Activity> acts = new ArrayList<Activity>();
		try{
			PS_loadFunctionality.setInt(1, id);
			ResultSet rs = PS_loadFunctionality.executeQuery();
			// Activities are built while name is still null, so any log line an Activity writes
			// through getName during loading shows null.
			while(rs.next()){
				acts.add(new Activity(rs.getInt(1), this));
			}
			rs.close();
		}catch(Exception e){
			Log.log("Failed to read Activities in Functionality "+this.id);
			Log.logException(e);
		}
		this.activities = acts.toArray(new Activity[0]);
		loadInformation(this);
	}
	
	public String getName(){
		return name;
	}
	public String getDescription(){
		return description;
	}
	public String getSystem(){
		return system;
	}
	public String getClient(){
		return client;
	}
	private static PreparedStatement PS_loadInformation = null;
	private static void loadInformation(Functionality functionality){
		// The statement is prepared on first use and reused after that.
		if(PS_loadInformation == null){
			PS_loadInformation = DB.prepareStatement("SELECT `name`, `description`, `system`, `client` FROM sod_functionalities WHERE id = ?;");
		}
		try{
			PS_loadInformation.setInt(1, functionality.id);
			ResultSet rs = PS_loadInformation.executeQuery();
			// If no row matches, all four fields stay null; if several rows match, the last one
			// wins.
			while(rs.next()){
				functionality.name = rs.getString(1);
				functionality.description = rs.getString(2);
				functionality.system = rs.getString(3);
				functionality.client = rs.getString(4);
			}
			rs.close();
		}catch(Exception e){
			Log.log("Functionality failed to set id to load information.");
			Log.logException(e);
		}
	}
	
	@Override
	public String toString() {
		String s = id+" "+name+", ";
		for(Activity a : activities){
			s+= a.toString()+"\t";
		}
		return id+" "+name+"\t"+s;
	}
}
