/*
 * Loads approver records by id from the database and caches them. A missing email is filled from a
 * SapUser lookup, and the substitute's email is looked up only when it is first asked for.
 * toString and stringFormatNotification render the approver for display from one cached text.
 */
package ac.risk;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class Approver {
	
	private final static PreparedStatement PS_APPROVER = DB.prepareStatement("SELECT * FROM sod_approvers WHERE id = ?;");
	private final static HashMap<Integer, Approver> LOADED_APPROVERS = new HashMap<Integer, Approver>();
	/**
	 * Returns null when no row exists; such ids are not cached and are queried again on every
	 * call. If several rows match, the last one read is kept.
	 */
	public static Approver getById(int id){
		if(!LOADED_APPROVERS.containsKey(id)){
			try{
				PS_APPROVER.setInt(1, id);
				ResultSet rs = PS_APPROVER.executeQuery();
				while(rs.next()){
					LOADED_APPROVERS.put(id, new Approver(id, rs.getString("user"), rs.getString("approver"), rs.getString("email"), rs.getString("substitute"), rs.getString("system"), rs.getString("client")));
				}
				rs.close();
			}catch(Exception e){
				Log.log("ac.Risk.Approver FAILED loading id "+id);
				Log.logException(e);
			}
		}
		return LOADED_APPROVERS.get(id);
	}
	
	final int id;
	public final String user;
	public final String approver;
	public final String substitute;
	public final String system;
	public final String client;
	public final String email;

	private String subEmail = null;
	public String getSubEmail(){
		// The substitute's email is looked up once and reused; a null result leaves the field
		// null, so the lookup is repeated on the next call.
		if(subEmail == null){
			subEmail = new SapUser(substitute, system, client).getEmail();
		}
		return subEmail;
	}
	
	
	private String asString = null;
	private Approver(int id, String user, String approver, String email, String substitute, String system, String client) {
		this.id = id;
		this.user = user;
		this.approver = approver;
		this.substitute = substitute;
		this.system = system;
		this.client = client;
		// With no stored email, the approving user's own email is looked up instead.
		if(Utils.isEmpty(email)){
			email = new SapUser(user, system, client).getEmail();
		}
		this.email = email;
		
	}
	public String getUser(){
		return user;
	}
	public String toJsonObject() {
		return "{\"username\":\""+getUser()+"\",\"email\":\""+email+"\"}";
	}
	@Override
	public String toString(){
		// toString and stringFormatNotification share the asString cache, so whichever runs first
		// fixes the text both return.
		if(Utils.isEmpty(asString)){
			StringBuilder sb = new StringBuilder();
			// For approver A1 and user U1 this gives "A1 (U1)"; with no approver it gives " (U1)".
			if(!Utils.isEmpty(approver)){sb.append(approver);}
			if(!Utils.isEmpty(getUser())){sb.append(" ");sb.append("(");sb.append(getUser());sb.append(")");}
			asString = sb.toString();
		}
		return asString;
	}
	
	public String stringFormatNotification(){
		if(Utils.isEmpty(asString)){
			// Builds "approver user (system/client)", for example "A1 U1 (SYS/100)"; the system
			// and client part is added only when approver is non-empty.
			StringBuilder sb = new StringBuilder(approver);
			if(!Utils.isEmpty(getUser())){sb.append(" ");sb.append(getUser());}
			if(!Utils.isEmpty(approver)){sb.append(" ");sb.append("(");sb.append(system);sb.append("/");sb.append(client);sb.append(")");}
			asString = sb.toString();
		}
		return asString;
	}
}
