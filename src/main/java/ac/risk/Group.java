/*
 * Loads groups by id from the database and caches them; toString shows the group name together
 * with the risk type label from Risk.riskTypeLookUp.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class Group {
	private final static HashMap<Integer, Group> LoadedGroups = new HashMap<Integer, Group>();
	public final int id;
	public final String name;
	public final String system;
	public final String client;
	public final String rule_type;
	public int span = 0;
	private Group(int id, String name, String system, String client, String rule_type){
		this.id = id;
		this.name = name;
		this.system = system;
		this.client = client;
		this.rule_type = rule_type;
	}
	
	@Override
	public String toString(){
		return name+" ("+Risk.riskTypeLookUp(rule_type)+")";
	}
	
	private static PreparedStatement LoadGroup = null;
	/**
	 * Returns null when no row matches, and such ids are not cached, so they are queried again
	 * each time; the statement is prepared on first use.
	 */
	public static Group getById(int group_id){
		if(!LoadedGroups.containsKey(group_id)){
			if(LoadGroup == null){
				LoadGroup = DB.prepareStatement("SELECT * FROM sod_group WHERE id = ? ;");
			}
			try{
				LoadGroup.setInt(1, group_id);
				ResultSet rs = LoadGroup.executeQuery();
				if(rs.next()){
					Group group = new Group(rs.getInt("id"), rs.getString("name"), rs.getString("system"), rs.getString("client"), rs.getString("rule_type"));
					LoadedGroups.put(group_id, group);
				}
				rs.close();
			}catch(Exception e){
				Log.log("ac.Group failed to retrieve group data for "+group_id);
				Log.logException(e);
			}
		}
		return LoadedGroups.get(group_id);
	}
}
