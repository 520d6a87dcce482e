/*
 * Turns a list of attribute choice ids into readable text for a system and client, using the
 * attributes and choice options stored in um_attributes and um_attribute_choices. getInstance
 * caches one loaded array per system and client pair. idsToString walks that array and groups the
 * matching choices under each attribute's name.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class RoleJournalAttribute {
	private int id;
	private String attribute_name;
	/**
	 * Maps each choice id to its choice text for this attribute.
	 */
	private HashMap<Integer, String> options = new HashMap<>();


	/**
	 * Attributes come out in load order, and each attribute's choices in the order of choice_ids.
	 * Example: an attribute "Type" with options {1:"A", 2:"B"} and choice_ids [2, 1] gives "Type
	 * [B, A] ". Entries for several attributes are joined with ", ", and each keeps its trailing
	 * space. An empty array returns "" without loading anything.
	 */
	public static String idsToString(String system, String client, int[] choice_ids) {

		if (choice_ids.length > 0) {
			Log.log("um.RoleJournalAttribute idsToString converting " + choice_ids.length + " ids to string (" + Utils.toQuotedString(choice_ids) + ").");

			ArrayList<String> content = new ArrayList<>();

			// a temporary place to hold all choices found for an attribute
			// multiple choices are allowed, therefore a need to collect them
			ArrayList<String> choices = new ArrayList<>();

			for (RoleJournalAttribute rja : getInstance(system, client)) {
				Log.log("um.RoleJournalAttribute checking attribute " + rja.attribute_name);
				for (int i : choice_ids) {
					Log.log("um.RoleJournalAttribute checking received choice " + i);
					if (rja.options.containsKey(i)) {
						choices.add(rja.options.get(i));
						Log.log(rja.options.get(i));
					}
				}
				Log.log("um.RoleJournalAttribute found " + choices.size() + " choices.");
				if (choices.size() > 0) {
					String lineContent = rja.attribute_name + " [" + String.join(", ", choices.toArray(Utils.EMPTYSTRINGARRAY)) + "] ";
					content.add(lineContent);
					Log.log(lineContent);
					// Clearing here keeps one attribute's choices out of the next attribute's
					// entry.
					choices.clear();
				}
			}

			String s = String.join(", ", content.toArray(Utils.EMPTYSTRINGARRAY));

			Log.log("um.RoleJournalAttribute idsToString converted (" + Utils.toQuotedString(choice_ids) + ") to " + s);

			return s;
		}
		return "";
	}

	private static HashMap<String, RoleJournalAttribute[]> instances = null;

	private static RoleJournalAttribute[] getInstance(String system, String client) {

		if (instances == null)
			instances = new HashMap<>();

		// The key joins the two values with "|", so each system and client pair is loaded once and
		// then kept.
		String key = system + "|" + client;

		if (!instances.containsKey(key))
			instances.put(key, loadInstance(system, client));

		return instances.get(key);
	}


	/**
	 * A failure part way through is logged and returns the attributes read so far, which
	 * getInstance then caches.
	 */
	private static RoleJournalAttribute[] loadInstance(String system, String client) {
		ArrayList<RoleJournalAttribute> attributes = new ArrayList<>();

		try (PreparedStatement ps = DB.prepareStatement("SELECT id, attribute FROM um_attributes WHERE `system` = ? AND `client` = ?;")) {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				RoleJournalAttribute rja = new RoleJournalAttribute();
				rja.id = rs.getInt(1);
				rja.attribute_name = rs.getString(2);

				Log.log("um.RoleJournalAttribute found attribute " + rja.id + " " + rja.attribute_name);

				// Runs one extra query per attribute to fill its options.
				ResultSet rs2 = DB.getData("SELECT id, choice FROM um_attribute_choices WHERE attribute_id = " + rja.id + ";");
				while (rs2.next()) {
					rja.options.put(rs2.getInt(1), rs2.getString(2));
					Log.log("um.RoleJournalAttribute found attribute option " + rs2.getInt(1) + " " + rs2.getString(2));
				}
				rs2.close();

				attributes.add(rja);
			}

			rs.close();
		} catch (Exception e) {
			Log.log("um.RoleJournalAttribute loadInstance FAILED!");
			Log.logException(e);
		}

		return attributes.toArray(new RoleJournalAttribute[0]);
	}
}
