/*
 * Builds a spreadsheet of the change log kept in sod_log for one system and client, optionally
 * narrowed by a free-text filter. main reads the arguments and hands them to createFile, which
 * gets a placeholder query and its values from getStatement, binds them in order and writes one
 * row per log record. Each row gets a name, a formatted risk id for rule rows, and an Entry text
 * picked by log_type and then by action, with ids resolved to names through static caches shared
 * by all rows. Once the rows are written, the sheet gets an autofilter, a frozen header row and
 * sized columns, and is saved.
 */
package ac.report;

import ac.analysis.AuthObject;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Arguments;
import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Tcode;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class RuleLog {

	/**
	 * Reads the system, client, filename, filter and language arguments. DB and Log are closed
	 * only after createFile returns; because createFile catches its own query errors, they still
	 * get closed when the query fails.
	 */
	public static void main(String[] args){
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		String filename = myArgs.get("filename");
		String rawfilter = myArgs.get("filter");
		// getStatement calls length() on this decoded value, so it must not be null; an empty
		// filter adds no text condition at all.
		String filter = Utils.decodeUrlValue(rawfilter);
		Log.log("Starting rule log report for "+system+" / "+client+
				" "+filename);
		Translator translator = Translator.getInstance(myArgs.get("language"));
		createFile(system, client, filter, filename, translator);
		Log.log("Ending rule log report for "+system+" / "+client+
				" "+filename);
		DB.close();
		Log.close();
	}

	
	private static void createFile(String system, String client, 
			String filter, String filename, Translator translator){
		// Six columns; each excelLine below has the same six slots, with Entry last so the switch
		// can fill it by length-1.
		String[] headers = {
				"Timestamp", "Username", "Type",
				"Risk id",
				"Name", "Entry"
		};
		Spreadsheet excel = new Spreadsheet(translator);
		excel.addSheet("Data");
		excel.writeHeaders(headers);
		// getStatement appends values in placeholder order, so list index p binds to placeholder
		// p+1, JDBC positions being 1-based.
		ArrayList<String> params = new ArrayList<>();
		String statement = getStatement(system, client, filter, params);		
		Log.log("Getting data from:\n"+statement);
		try{
			PreparedStatement ps = DB.prepareStatement(statement);
			for (int p = 0; p < params.size(); p++){
				ps.setString(p + 1, params.get(p));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()){
				String log_type = rs.getString("log_type");
				int rule_id = rs.getInt("rule_id");
				String name = getName(log_type, rule_id, translator);
				// Only rule rows get a Risk id, for example rule_id 12 goes through
				// Risk.formatId(12); all other types leave the column blank.
				String risk = log_type.equalsIgnoreCase("rule") ?
						Risk.formatId(rule_id) : "";
				String[] excelLine = new String[]{
						rs.getString("timestamp"),
						rs.getString("user"),
						log_type,
						risk,
						name,
						""};
				// The match is case-sensitive and covers only three types; any other log_type
				// keeps the empty Entry set above, and the row is still written.
				switch (rs.getString("log_type")){
				case "rule" :
					excelLine[excelLine.length-1] = createRiskEntry(translator, 
							rs.getString("log"), rs.getInt("replaced_id"), 
							rs.getInt("regarding_id"), rs.getString("action")
					);
					break;
				case "functionality" :
					excelLine[excelLine.length-1] = createFunctionalityEntry(translator, 
							rs.getString("log"), rs.getInt("replaced_id"), 
							rs.getInt("regarding_id"), rs.getString("action")
					);
					break;
				case "activity" :
					excelLine[excelLine.length-1] = createActivityEntry(translator, 
							rs.getString("log"), rs.getInt("replaced_id"), 
							rs.getInt("regarding_id"), rs.getString("action")
					);
					break;
				}
				excel.writeRow(excelLine);
			}
			rs.close();
			ps.close();
		} catch (Exception e){
			Log.log("documents.ac.RuleLog was not able to work with results.");
			Log.logException(e);
		}
		Log.log("documents.ac.RuleLog Adding autofilter and freezepane.");
		excel.addAutoFilter(headers.length);
		// The pane at (0, 1) freezes the first row, the headers, while leaving every column free
		// to scroll.
		excel.getActiveSheet().createFreezePane(0, 1);
		Log.log("documents.ac.RuleLog Autosize columns.");
		excel.autoSizeAllColumns(headers.length);
		Log.log("documents.ac.RuleLog Saving file.");
		excel.save(filename);	
	}

	/**
	 * Rule rows resolve to a risk name and functionality rows to a functionality name; every other
	 * type, activity included, gets an empty name.
	 */
	private static String getName(String log_type, int rule_id,
			Translator translator){
		return log_type.equals("rule") ? 
				getRiskNameFromId(rule_id, translator) : 
					log_type.equals("functionality") ?
							getFunctionalityName(rule_id, translator) : 
								"";
	}

	/**
	 * The meaning of replaced_id and regarding_id depends on the action: old and new value for the
	 * RU changes, source and target for copies, two functionality ids for uploads. Unknown actions
	 * give "Undefined: " plus the raw action, untranslated.
	 */
	private static String createRiskEntry(Translator translator, String log, 
			int replaced_id, int regarding_id, String action){
		switch (action){
		case "Risk created":
			return translator.getText(action)+translator.getText(" as ")+log;
		// Logged on the source risk, with regarding_id pointing to the new copy; "Risk copied"
		// below is the mirror entry on the copy, with replaced_id pointing back to the source.
		case "Risk copied to":
			String name = getRiskNameFromId(regarding_id, translator);
			String id = Risk.formatId(regarding_id);
			return translator.getText("Copy made into number {1}, "
					+ "named '{2}'",new String[]{id,name});
		case "Risk copied":
			name = getRiskNameFromId(replaced_id, translator);
			id = Risk.formatId(replaced_id);
			return translator.getText("Created as a copy "
					+ "of number {1}, named '{2}'",new String[]{id,name});
		case "RU name":
			return translator.getText("Renamed to {1}",new String[]{log});
		case "RU warning":
			// Both codes are turned into text by warningLookUp and then translated; an old
			// WARNING_DISPLAY and a new WARNING_PREVENT give "from Display Message to Prevent
			// Action" before translation.
			String oNew = translator.getText(RiskOutputHelper.warningLookUp(regarding_id));
			String oOld = translator.getText(RiskOutputHelper.warningLookUp(replaced_id));
			return translator.getText("System reaction changed from {1} to {2}",new String[]{oOld,oNew});
		case "RU response":
			// Id 0 stands for no message and shows as "no text" without a lookup; other ids go
			// through the message cache in RiskOutputHelper.
			oNew = regarding_id == 0 ? translator.getText("no text") : RiskOutputHelper.getMsgFromId(regarding_id);
			oOld = replaced_id == 0 ? translator.getText("no text") : RiskOutputHelper.getMsgFromId(replaced_id);
			return translator.getText("Text response changed from '{1}' to '{2}'",new String[]{oOld,oNew});
		case "RU approver":
			// Id 0 shows as "None" without querying sod_approvers; the two multi-approver cases
			// below treat 0 the same way.
			oNew = regarding_id == 0 ? translator.getText("None") : getApproverName(regarding_id, translator);
			oOld = replaced_id == 0 ? translator.getText("None") : getApproverName(replaced_id, translator);
			return translator.getText("Approver changed from '{1}' to '{2}'",new String[]{oOld,oNew});
		case "RU approver mini":
			// Here the ids are counts themselves and are printed as plain numbers, so 1 and 2 give
			// "from '1' to '2'".
			return translator.getText("Approver requirements changed "
					+ "from '{1}' to '{2}'",new String[]{replaced_id+"",regarding_id+""});
		case "RU multiApproAdd":
			oNew = regarding_id == 0 ? translator.getText("None") : getApproverName(regarding_id, translator);
			return translator.getText("Approver added: '{1}'",new String[]{oNew});
		case "RU multiApproSub":
			oOld = replaced_id == 0 ? translator.getText("None") : getApproverName(replaced_id, translator);
			return translator.getText("Approver removed: '{1}'",new String[]{oOld});
		case "RU level":
			oNew = translator.getText(log);
			return translator.getText("Risk level set to {1}",new String[]{oNew});
		case "RU mitigation":
			return translator.getText("Mitigation description changed to '{1}'",new String[]{log});
		case "RU description":
			return translator.getText("Risk description changed to '{1}'",new String[]{log});
		case "RU group":
			// Group names come from Group.getById for both ids; only the name for id 0 is passed
			// through the translator.
			oNew = regarding_id == 0 ? translator.getText(Group.getById(regarding_id).name) : Group.getById(regarding_id).name;
			oOld = replaced_id == 0 ? translator.getText(Group.getById(replaced_id).name) : Group.getById(replaced_id).name;
			return translator.getText("Moved from group '{1}' to group '{2}'",new String[]{oOld,oNew});
		case "RU origin":
			return translator.getText("Risk origin changed to '{1}'",new String[]{log});
		case "RU status":
			return translator.getText("Risk has been set {1}",new String[]{translator.getText(log)});
		case "RU frequency":
			// Frequency ids are turned into text first and then translated, so the entry shows
			// translated names rather than numbers.
			oNew = translator.getText(Frequency.getFrequencyAsText(regarding_id));
			oOld = translator.getText(Frequency.getFrequencyAsText(replaced_id));
			return translator.getText("Renewal has been changed from {1} to {2}",new String[]{oOld,oNew});
                case "Risk deleted":
                    return translator.getText("Risk definition deleted");                              
		case "added tcode":
			return translator.getText("Added tcode: {1}",new String[]{log});
		case "removed tcode":
			return translator.getText("Removed tcode: {1}",new String[]{log});
		case "added role":
			return translator.getText("Added role: {1}",new String[]{log});
		case "removed role":
			return translator.getText("Removed role: {1}",new String[]{log});
		case "added A":
			return translator.getText("Added role: {1} to {2}-list",new String[]{log,"A"});
		case "added B":
			return translator.getText("Added role: {1} to {2}-list",new String[]{log,"B"});
		case "removed A":
			return translator.getText("Removed role: {1} from {2}-list",new String[]{log,"A"});
		case "removed B":
			return translator.getText("Removed role: {1} from {2}-list",new String[]{log,"B"});
		case "added func":
			return translator.getText("Added functionality: {1}",new String[]{log});
		case "removed func":
			return translator.getText("Removed functionality: {1}",new String[]{log});
		case "added func A":
			return translator.getText("Added functionality: {1} to {2}-list",new String[]{log,"A"});
		case "added func B":
			return translator.getText("Added functionality: {1} to {2}-list",new String[]{log,"B"});
		case "removed func A":
			return translator.getText("Removed functionality: {1} from {2}-list",new String[]{log,"A"});
		case "removed func B":
			return translator.getText("Removed functionality: {1} from {2}-list",new String[]{log,"B"});
		case "upload risk":
			// The log text is the risk name, while regarding_id and replaced_id are functionality
			// ids that fill {2} and {3} in that order.
			return translator.getText("Uploaded as {1} with functionalities {2} and {3}",
				new String[]{log, getFunctionalityName(regarding_id, translator), 
				getFunctionalityName(replaced_id, translator)});
                default:
                    return "Undefined: "+action;
		}
	}

	/**
	 * Only the group move uses the ids, as old group (replaced_id) and new group (regarding_id);
	 * any action not listed falls back to the raw log text.
	 */
	private static String createFunctionalityEntry(Translator translator, 
			String log, int replaced_id, int regarding_id, 
			String action){
		switch (action){
		case "func created" :
			return translator.getText("Funtionality created as {1}",
					new String[]{log});
		case "func update name" :
			return translator.getText("Functionality name changed to {1}",
					new String[]{log});
		case "func update desc" :
			return translator.getText("Functionality description changed to {1}",
					new String[]{log});
		case "func update grou" :
			return translator.getText("Functionality moved from {1} to {2}",
					new String[]{
							getFunctionalityGroupName(replaced_id, translator),
							getFunctionalityGroupName(regarding_id, translator)
					});
		case "func deleted" :
			return translator.getText("Functionality {1} deleted",
					new String[]{log});
		case "upload func" :
			return translator.getText("Uploaded as {1}",
					new String[]{log});
		case "upload func dela" :
			return translator.getText(
					"Existing activities deleted in connection with upload");
		default:
			return log;
		}
	}

	private static String createActivityEntry(Translator translator, 
			String log, int replaced_id, int regarding_id, 
			String action){
		switch (action){
		case "activity created" :
			return translator.getText("Activity created using {1} tcode",
					new String[]{log});
		case "activity changed" :
			// The old type comes from replaced_id printed as a plain number, while the new type is
			// the log text.
			return translator.getText("{1} activity changed to a {2} activity",
					new String[]{replaced_id + "", log});
		case "activity deleted" :
			return translator.getText("{1} activity deleted",
					new String[]{log});
		case "activity values" :
			// Id 0 leaves the tcode or object blank without a lookup, so the sentence still fills
			// all three placeholders.
			String tcode = regarding_id == 0 ? "" : Tcode.getById(regarding_id).name;
			String object = replaced_id == 0 ? "" : AuthObject.getNameFromId(replaced_id);
			return translator.getText("New values for authorization object {1} "
					+ "in {2} activity: {3}",new String[]{object, tcode, log});
		case "upload activity" :
			return translator.getText("{1} activity uploaded",
					new String[]{log});
		case "upload act vals" :
			return translator.getText("Uploaded values: {1}",
					new String[]{log});
		default:
			return log;
		}
	}

	// Builds the log query with placeholders; the values are added to params in placeholder order.
	private static String getStatement(String system, String client, 
			String filter, ArrayList<String> params){
		// Only system and client are fixed conditions; every further condition comes from the
		// filter.
		String statement = "SELECT * FROM sod_log " + 
				"WHERE `system` = ? AND client = ? ";
		params.add(system);
		params.add(client);
		if (filter.length() > 0){
			statement = statement + "AND ( ";
			// Each space-separated piece adds one group of four placeholders and the groups are
			// joined by AND, so every piece must match some column. For "jdoe 0042" the params
			// become system, client, %jdoe%, %jdoe%, %jdoe, %jdoe%, %0042%, %0042%, %42, %0042%.
			String[] pieces = filter.split(" ");
			String[] filterStatement = new String[pieces.length];
			int i=0;
			for (String piece : pieces){
				// The risk number drops leading zeros and gets only a leading wildcard, so "0042"
				// matches rule ids ending in 42, such as 42 or 142, and only on rule rows.
				String riskNumber = Utils.ltrim(piece, "0");
				filterStatement[i++] = "(user LIKE ? OR " +
						"log LIKE ? OR " +
						"(rule_id LIKE ? AND log_type = 'rule') OR " +
						"timestamp LIKE ?)";
				params.add("%"+piece+"%");
				params.add("%"+piece+"%");
				params.add("%"+riskNumber);
				params.add("%"+piece+"%");
			}
			statement = statement + String.join(" AND ",
					filterStatement);
			statement = statement + ") ";
		}
		// The limit of 1048575 leaves the first of the 1048576 rows of an xlsx sheet to the headers.
		return statement + "ORDER BY timestamp DESC, id DESC LIMIT 1048575;";
	}

	/**
	 * Caches names by risk id for all rows. A missing risk is stored as null, and containsKey
	 * counts it as loaded, so it is queried once and then shows as translated "DELETED".
	 */
	private static final HashMap<Integer, String> RISK_NAMES = new HashMap<>();
	private static String getRiskNameFromId(int risk_id, Translator translator){
		if (!RISK_NAMES.containsKey(risk_id)){
			String riskName = 
					DB.getOne("SELECT name FROM sod_rule WHERE id = "+risk_id+"; ");
			RISK_NAMES.put(risk_id, riskName);
		}
		return RISK_NAMES.get(risk_id) == null ? translator.getText("DELETED") : RISK_NAMES.get(risk_id);		
	}
	
	/**
	 * Same caching and "DELETED" fallback as risk names, keyed by functionality id.
	 */
	private static final HashMap<Integer, String> FUNC_NAMES = new HashMap<>();
	private static String getFunctionalityName(int func_id, 
			Translator translator){
		if (!FUNC_NAMES.containsKey(func_id)){
			String funcName = 
					DB.getOne("SELECT name FROM sod_functionalities WHERE id = "+func_id+"; ");
			FUNC_NAMES.put(func_id, funcName);
		}
		return FUNC_NAMES.get(func_id) == null ? 
				translator.getText("DELETED") : FUNC_NAMES.get(func_id);		
	}

	/**
	 * Same pattern for functionality groups, used for the old and new group of a move.
	 */
	private static final HashMap<Integer, String> FUNC_GROUP_NAMES = new HashMap<>();
	private static String getFunctionalityGroupName(int func_group_id, 
			Translator translator){
		if (!FUNC_GROUP_NAMES.containsKey(func_group_id)){
			String funcGroupName = 
					DB.getOne("SELECT name FROM sod_func_group WHERE id = "+func_group_id+"; ");
			FUNC_GROUP_NAMES.put(func_group_id, funcGroupName);
		}
		return FUNC_GROUP_NAMES.get(func_group_id) == null ? 
				translator.getText("DELETED") : FUNC_GROUP_NAMES.get(func_group_id);		
	}
	
	/**
	 * Same pattern for approver names, read from the approver column of sod_approvers.
	 */
	private static final HashMap<Integer, String> APPROVER_NAMES = new HashMap<>();
	private static String getApproverName(int approver_id, 
			Translator translator){
		if (!APPROVER_NAMES.containsKey(approver_id)){
			String approver_name = 
					DB.getOne("SELECT approver FROM sod_approvers WHERE id = "+approver_id+";");
			APPROVER_NAMES.put(approver_id, approver_name);
		}
		return APPROVER_NAMES.get(approver_id) == null ? 
				translator.getText("DELETED") : APPROVER_NAMES.get(approver_id);		
	}
}
