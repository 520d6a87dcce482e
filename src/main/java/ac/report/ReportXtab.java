/*
 * Builds a user-by-risk cross-tab from one system and client's legacy violation table. It writes
 * one xlsx per available language and deletes the old files first. `go` fetches risks and groups
 * ordered by group name, computes group column spans and totals, and builds every user row once
 * with `createUserInformation`. Each active language then gets its own translated header rows, the
 * shared user rows, an autofilter and alternating group fill colors from `applyColors`. A cell
 * holds "A" for an approved violation, "X" for an unapproved one, and stays empty when there is
 * none.
 */
package ac.report;

import ac.dashboard.DashboardUserSettings;
import ac.dashboard.ViolationLegacy;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Translator;
import cn.Utils;
import cn.fendalix.SpanData;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;

public class ReportXtab {

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("Starting dashboard X tab report for " + system + " / " + client);
		
		go(system, client);
				
		Log.log("Ending dashboard X tab report for " + system + " / " + client);
		DB.close();
		Log.close();
	}

	private static void go(String system, String client) {
		Log.log("Getting groups, rules and totals");
		Risk[] affectedRules = getRules(system, client);
		Group[] groups = getGroups(system, client);
		
		ArrayList<String> rulesLine = new ArrayList<>();
		rulesLine.add("User");
		rulesLine.add("Total");		
		// The totals row starts with a label and a placeholder, which is replaced by the grand
		// total once every risk has been added.
		ArrayList<String> firstLine = new ArrayList<>();
		firstLine.add("Total");
		firstLine.add("");
		int total = 0;
		Group currentGroup = null;
		int currentGroupId = -1;
		int currentSpan = 1;
		for(Risk affectedRule : affectedRules) {
			rulesLine.add(affectedRule.signature + " " + affectedRule.name);
			firstLine.add("" + affectedRule.count);
			total += affectedRule.count;
			// The span is incremented before the group check, and the counter is reset to 0 at a
			// group's first risk, so the stored span equals that group's risk count. For risks r1
			// and r2 in g1 and r3 in g2, the span goes 2 then reset to 0, then 1, then 2, which
			// gives g1 a span of 2, and the final line gives g2 a span of 0+1.
			++currentSpan;
			if(currentGroupId != affectedRule.group_id) {
				if(currentGroupId > -1)
					currentGroup.span = currentSpan;
				currentSpan = 0;
				currentGroup = affectedRule.getGroup();
				currentGroupId = affectedRule.group_id;
			}
		}
		// The last group is never closed inside the loop, so its span is set here, with +1 for its
		// last risk.
		if(currentSpan >= 0 && currentGroup != null)
			currentGroup.span = currentSpan + 1;
		firstLine.set(1, "" + total);
		
		Log.log(affectedRules.length + " rules in " + groups.length + " groups with a total of " + total + " violations");
		
		
		// User rows are built once and reused for every language.
		String[][] userLines = createUserInformation(system, client, affectedRules);
		
		String[] ruleLine = rulesLine.toArray(Utils.EMPTYSTRINGARRAY);
		String[] totalLine = firstLine.toArray(Utils.EMPTYSTRINGARRAY);

		DashboardUserSettings dus = new DashboardUserSettings(system, client);
		Language[] languages = Language.getAvailableLanguages();
		for(Language language : languages) {
			// Delete old document
			String filename = getFilename(system, client, language.isoString);
			File fd = new File(filename);
			try {
				// Old files are deleted for every language, including inactive ones, so an
				// inactive language leaves no stale report.
				if (Files.deleteIfExists(fd.toPath())) {
					Log.log(Memory.statement("Deleted " + filename));
				} else {
					Log.log(Memory.statement("Did not find " + filename + " to delete."));
				}
			} catch (IOException e) {
				Log.log("ReportXtab deleteOldDocument FAILED on " + filename);
				Log.logException(e);
			}
			// only create a report if language is active
			if(dus.isLanguageActive(language.isoString)) {
				Translator translator = Translator.getInstance(language.isoString);
				
				Log.log(Memory.statement("Translating to " + language.title));
				SpanData[] translatedGroups = new SpanData[groups.length + 1];
				// The first span covers the two User and Total columns, ahead of the risk columns.
				translatedGroups[0] = new SpanData("", 2);
				for(int i = 0; i < groups.length; i++) {
					Group g = groups[i];
					// Only the group with id 0 has its name translated; all other group names are
					// shown as stored.
					if(g.id == 0 && !language.isoString.equalsIgnoreCase("en")) { // sod_group id 0
						translatedGroups[i + 1] = new SpanData(translator.getText(g.name), g.span);
					} else {
						translatedGroups[i + 1] = new SpanData(g.name, g.span);
					}
				}
				
				// Header arrays are cloned so a translation for one language never changes the
				// English source used by the next.
				String[] translatedRules = ruleLine.clone();
				String[] translatedFirstLine = totalLine.clone();
				if(!language.isoString.equalsIgnoreCase("en")) {
					translatedRules[0] = translator.getText(ruleLine[0]);
					translatedRules[1] = translator.getText(ruleLine[1]);
					translatedFirstLine[0] = translator.getText(totalLine[0]);
				}
				
				Log.log(Memory.statement("Creating User Compliance Matrix in " + language.title));
				Spreadsheet excelFile = new Spreadsheet(translator);
				excelFile.addSheet("Compliance Matrix");
				excelFile.writeRowSpan(translatedGroups);
				excelFile.writeRowVertically(translatedRules);
				excelFile.writeRowBold(translatedFirstLine);
				Log.log(Memory.statement("Adding auto-size column."));
				for(int i = 1; i < translatedFirstLine.length; i++) {
					excelFile.getActiveSheet().autoSizeColumn(i);
				}
				// POI measures column width in 1/256 of a character, so 8192 gives about 32
				// characters for the long user label.
				excelFile.getActiveSheet().setColumnWidth(0, 8192);
				excelFile.writeRow(Utils.EMPTYSTRINGARRAY);
				Log.log(Memory.statement("Adding user information."));
				for(String[] line : userLines) {
					excelFile.writeRow(line);
				}
				Log.log(Memory.statement("Adding auto-filter."));
				int lastColumnIndex = rulesLine.size();
				int lastRowIndex = excelFile.getCurrentRowIndex();
				excelFile.setAutoFilter(0, 3, lastColumnIndex, lastRowIndex);			
				Log.log(Memory.statement("Adding fill colors."));
				applyColors(translatedGroups, excelFile);
				Log.log(Memory.statement("Saving file to " + filename));
				excelFile.save(filename);				
			}
		}
		Log.log(Memory.statement("User Compliance Matrix done."));
	}

	/**
	 * Colors alternate by span, and span 0 keeps the default style. Because the toggle also flips
	 * for span 0, the first group is grey, the second light blue, and so on. Row 0 takes one cell
	 * per span, rows 1 and 2 are skipped, and from row 3 on each span colors `columnSpan` cells.
	 * `currentRow` counts the rows the sheet iterator returns.
	 */
	private static void applyColors(SpanData[] spanData, Spreadsheet excelFile) {
		CellStyle colors1 = excelFile.createCellStyle();
		colors1.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
		colors1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		colors1.setAlignment(HorizontalAlignment.CENTER);

		CellStyle colors2 = excelFile.createCellStyle();
		colors2.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		colors2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		colors2.setAlignment(HorizontalAlignment.CENTER);
	    Iterator<Row> rowIterator = excelFile.getActiveSheet().iterator();
		int currentRow = 0;
	    while (rowIterator.hasNext()) {
	        Row row = rowIterator.next();
	        Iterator<Cell> cellIterator = row.cellIterator();
	        if(currentRow == 0) {
				boolean firstColor = true;	        	
		        for(int i = 0; i < spanData.length; i++) {
					if(cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						if(i > 0) { // the first span keeps its default style
							if(firstColor) {
								cell.setCellStyle(colors1);
							} else {
								cell.setCellStyle(colors2);
							}							
						}
						firstColor = !firstColor;
			    	}
				}				
	        } else if(currentRow >= 3) {
				boolean firstColor = true;	        	
		        for(int i = 0; i < spanData.length; i++) {
		        	SpanData sd = spanData[i];
		        	for(int j = 0; j < sd.columnSpan; j++) {
						if(cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							if(i > 0) { // see above - the first span keeps its default style
								if(firstColor) {
									cell.setCellStyle(colors1);
								} else {
									cell.setCellStyle(colors2);
								}							
							}
				    	}
					}					
		        	firstColor = !firstColor;
				}
	        }
	        ++currentRow;
	    }		
	}

	private static String[][] createUserInformation(String system, String client, Risk[] affectedRules) {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		
		Log.log("Getting user information.");
		SapUser[] users = getUsers(system, client);
		Log.log("Found " + users.length + " users.");
		
		String legacyTable = ViolationLegacy.getTable(system, client);
		PreparedStatement psUD = DB.prepareStatement("SELECT `user_id`, `risk_id` AS `myid`, " + legacyTable + ".approved FROM `" + legacyTable + "` WHERE `user_id` = ? ;");

		int count = 0;
		// Progress is logged about 25 times in all; with 100 users, `limit` is 4. With no users
		// the loop does not run.
		int limit = Utils.ceilDivider(users.length, 25);
		for(SapUser user : users) {
			ArrayList<String> line = new ArrayList<String>();
			line.add(user.username + ", " + user.getFirstName() + " " + user.getLastName());
			line.add("" + user.count);
			
			HashMap<Integer, String> userRiskDetails = new HashMap<>();
			try {
				psUD.setInt(1, user.getId());
				ResultSet ud = psUD.executeQuery();
				while(ud.next()) {
					// The map is keyed by risk id, so if one user has several rows for a risk, the
					// last one read wins.
					userRiskDetails.put(ud.getInt("myid"), (ud.getBoolean("approved") ? "A" : "X"));
		        }
				ud.close();
			} catch(Exception e) {
				Log.log("ReportXtab failed to get user violation details.");
				Log.logException(e);
			}

			// Columns follow the order of `affectedRules`, so each user row lines up with the risk
			// header columns.
			for(Risk affectedRule : affectedRules) {
				line.add(userRiskDetails.containsKey(affectedRule.id) ? userRiskDetails.get(affectedRule.id) : "");				
			}
			lines.add(line.toArray(Utils.EMPTYSTRINGARRAY));
			count++;
			if(count % limit == 0) {
				Log.log(Memory.statement("Data lines for " + count + " users created."));
			}
		}
		Log.log(Memory.statement("Data lines for " + count + " users created."));

		
		return lines.toArray(new String[0][0]);
	}

	private static Group[] getGroups(String system, String client) {
		// The ordering matches `getRules`, so group spans line up with the risk columns.
		String sql = ("SELECT DISTINCT(group_id) AS `myid`, sod_group.name AS `group`\n" + 
				"FROM `%s`\n" + 
				"JOIN sod_rule ON sod_rule.id = %s.risk_id\n" + 
				"JOIN sod_group ON sod_group.id = sod_rule.group_id\n" + 
				"ORDER BY `group` ASC, `myid` ASC;\n")
				.formatted(ViolationLegacy.getTable(system, client), ViolationLegacy.getTable(system, client));
		int[] group_ids = DB.getOneNumberColumn(sql);
		Group[] result = new Group[group_ids.length];
		int i = 0;
		for(int group_id : group_ids) {
			result[i++] = Group.getById(group_id);
		}
		Log.log("ReportXtab.getGroups found " + result.length + " groups.");
		return result;
	}

	private static Risk[] getRules(String system, String client) {
		String legacyTable = ViolationLegacy.getTable(system, client);
		PreparedStatement getCount = DB.prepareStatement("SELECT COUNT(risk_id) AS `total` FROM `" + legacyTable + "` WHERE risk_id = ? ;");
		String sql = "SELECT DISTINCT(risk_id) AS `myid`, sod_group.name AS `group` FROM `" + legacyTable + "` JOIN sod_rule ON sod_rule.id = " + legacyTable + ".risk_id JOIN sod_group ON sod_group.id = sod_rule.group_id ORDER BY `group` ASC, `myid` ASC;";
		int[] risk_ids = DB.getOneNumberColumn(sql);
		Log.log(Memory.statement("Found " + risk_ids.length + " rules."));
		Risk[] result = new Risk[risk_ids.length];
		int i = 0;
		for(int risk_id : risk_ids) {
			Risk risk = Risk.getById(risk_id);
			try {
				// If binding fails, the error is logged and the count is still read with whatever
				// value the statement holds.
				getCount.setInt(1, risk_id);
			} catch (Exception e) {
				Log.log("Setting risk_id in getCount statement failed for " + risk_id);
				Log.logException(e);
			}
			risk.count = DB.preparedStatementGetCount(getCount);
			result[i++] = risk;
		}
		return result;
	}
	
	private static SapUser[] getUsers(String system, String client) {
		String legacyTable = ViolationLegacy.getTable(system, client);
		// Columns are read by position in `getUsers`, so the select order must stay id, user,
		// total, first name, last name. The LEFT JOIN keeps violations whose user id has no
		// matching user for this system and client.
		String sql = "SELECT um_user.id, um_user.user, COUNT(user_id) AS `total`, `first_name`, `last_name` "
				+ "FROM `" + legacyTable + "` "
				+ "LEFT JOIN um_user ON "
				+ "\tum_user.system = '" + system + "' AND "
				+ "\tum_user.client = '" + client + "' AND "
				+ "\tum_user.id = user_id "
			+ "GROUP BY user "
			+ "ORDER BY user ASC;";
		ResultSet rs = DB.getData(sql); 
		ArrayList<SapUser> users = new ArrayList<>();
		try {
			while(rs.next()) {
				SapUser su = new SapUser(rs.getInt(1), rs.getString(2), system, client);
				su.count = rs.getInt(3);
				su.first_name = rs.getString(4);
				su.last_name = rs.getString(5);
				users.add(su);
			}
			rs.close();
		} catch(Exception e) {
			Log.log("ReportXtab failed at getting SapUsers.");
			Log.logException(e);
		}
		return users.toArray(SapUser.EMPTYARRAY);
	}
	private static String getFilename(String system, String client, String languageISOcode) {
		// One file per system, client and language code, which lets `go` delete and replace it on
		// each run.
		String filename = Config.getReportPath();
		filename += "AC_User_Risk_Matrix_";
		filename += system + "_" + client + "_" + languageISOcode + ".xlsx";
		return filename;
	}
}
