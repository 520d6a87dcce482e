/*
 * Builds one spreadsheet per active language listing up to 20 risks, taken from the latest
 * sod_dashboard_topfiverisks row for a system and client, and deletes earlier copies of those
 * files. createNewDocuments reads the count and risk id for each slot, looks up each risk's rule
 * details into a fixed 20×12 table, translates selected columns per language and saves one xlsx
 * file per language. deleteOldDocuments removes the same-named file for every available language.
 * Both methods use getFilenameForDashboardDocument, so they agree on the file names.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardUserSettings;
import ac.risk.Risk;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Creates and deletes the risk frequency spreadsheets for the dashboard.
 */
class RiskOccurenceDocuments {

	/**
	 * Creates a spreadsheet per active language with the data of the most occurring risks.
	 */
	public static void createNewDocuments(String system, String client) {
		Log.log("AnalyzeRiskOccurrence (6/6) - analyzing data");
		// Row i holds slot i of the top-risk row. Column 11 stores the group id, which is used
		// only to decide whether to translate the group name.
		String[][] reportData = new String[20][12];
		// Ordering by date descending with LIMIT 1 selects only the most recent row for this
		// system and client.
		PreparedStatement latestRisks = DB.prepareStatement(
			"SELECT * " +
				"FROM sod_dashboard_topfiverisks " +
				"WHERE sod_dashboard_topfiverisks.system = ? AND sod_dashboard_topfiverisks.client = ? " +
				"ORDER BY sod_dashboard_topfiverisks.date DESC LIMIT 1; "
		);
		//// We have all the risk ids we need. And counts... now
		/// we just need to find and populate the data for the excel.
		try {
			latestRisks.setString(1, system);
			latestRisks.setString(2, client);
			ResultSet result = latestRisks.executeQuery();
			while (result.next()) {
				for (int i = 0; i < 20; i++) {
					int count = result.getInt("count" + i);
					int risk_id = result.getInt("risk" + i);
					// Slots with a count of 0 are not looked up, and their reportData rows stay
					// null.
					if (count > 0) {
						ResultSet riskdata = DB.getData(
							"SELECT \t" +
								"sod_rule.*, \t" +
								"sod_warning_types.type, \t" +
								"sod_group.name AS groupname, \t" +
								"sod_approvers.approver " +
								"FROM sod_rule " +
								"\tLEFT JOIN sod_group ON sod_group.id = sod_rule.group_id " +
								"\tLEFT JOIN sod_approvers ON sod_approvers.id = sod_rule.approver_id " +
								"\tJOIN sod_warning_types ON sod_warning_types.id = sod_rule.warning_id " +
								"WHERE sod_rule.id = '" + risk_id + "'; "
						);
						while (riskdata.next()) {
							reportData[i][0] = "" + count;
							reportData[i][1] = Risk.formatId(risk_id);
							reportData[i][2] = riskdata.getString("name");
							// Line breaks are replaced with spaces so each description stays in a
							// single cell line.
							reportData[i][3] = riskdata.getString("description").replace("\n", " ").replace("\r", " ");
							reportData[i][4] = riskdata.getString("mitigation").replace("\n", " ").replace("\r", " ");
							reportData[i][5] = riskdata.getString("type");
							reportData[i][6] = riskdata.getString("risk_level");
							// The approver name is filled in only when approver_id is positive;
							// otherwise the cell is empty.
							reportData[i][7] = riskdata.getInt("approver_id") > 0 ? riskdata.getString("approver") : "";
							reportData[i][8] = Risk.riskTypeLookUp(riskdata.getString("rule_type"));
							reportData[i][9] = riskdata.getString("groupname");//groupname = sod_group.name AS groupname
							reportData[i][10] = riskdata.getString("origin");
							reportData[i][11] = riskdata.getString("group_id"); // Used in translation
						}
						riskdata.close();
					}
				}
			}
			result.close();
		} catch (Exception ex) {
			Log.log("RiskOccurenceDocuments createNewDocuments getting data FAILED!");
			Log.logException(ex);
		}

		Log.log("AnalyzeRiskOccurrence (6/6) - starting documents");

		//// Get headers
		String[] headers = {"Assigned risks", "Risk ID", "Name", "Description", "Mitigation description", "System reaction", "Level", "Approver", "Risk type", "Group", "Origin"};

		DashboardUserSettings dus = new DashboardUserSettings(system, client);
		for (Language language : Language.getAvailableLanguages()) {
			if (dus.isLanguageActive(language.isoString)) {
				Translator translator = Translator.getInstance(language.isoString);
				Log.log("Translating content for document for language " + language.title);
				// The translated table has 11 columns, so column 11 (group id) is dropped from the
				// export.
				String[][] translatedData = new String[20][11];
				//// Translate all rows/columns which should be translated (system reaction, level, risk type and group)
				for (int i = 0; i < 20; i++) {
					for (int j = 0; j < 12; j++) {
						// Rows with no risk stay all null in translatedData.
						if (reportData[i][0] != null) {
							if (j == 8 || j == 6 || j == 5) { // risk type, level and system reaction
								translatedData[i][j] = translator.getText(reportData[i][j]);
							} else if ((j == 9) && reportData[i][11].contentEquals("0")) { // group
								translatedData[i][j] = translator.getText(reportData[i][j]);
							} else if (j == 11) { // group_id column is not exported
							} else {
								translatedData[i][j] = reportData[i][j];
							}
						}
					}
				}

				//// Create document for language
				Log.log("Creating document for language " + language.title);
				Spreadsheet ss = new Spreadsheet(translator);
				ss.addSheet("Data");
				ss.writeHeaders(headers);
				// All 20 rows are written, including the null rows for empty slots.
				for (String[] content : translatedData) {
					ss.writeRow(content);
				}
				ss.addAutoFilter(headers.length);

				String filename = getFilenameForDashboardDocument(system, client, language.isoString);
				ss.save(filename);

				Log.log("AnalyzeRiskOccurrence (6/6) - saved " + filename);
			}
		}
	}

	public static void deleteOldDocuments(String system, String client) {
		for (Language language : Language.getAvailableLanguages()) {
			String filename = getFilenameForDashboardDocument(system, client, language.isoString);
			Log.log("RiskOccurenceDocuments.deleteOldDocuments(" + system + "," + client + ") will look for '" + filename + "'.");
			File fd = new File(filename);
			try {
				Path fp = fd.toPath();
				// deleteIfExists returns false when the file is absent, which is logged rather
				// than treated as an error.
				if (Files.deleteIfExists(fp)) {
					Log.log("Deleted " + filename);
				} else {
					Log.log("Did not find " + filename + " to delete.");
				}
			} catch (Exception ex) {
				Log.log("RiskOccurenceDocuments deleteOldDocuments FAILED!");
				Log.logException(ex);
			}
		}
	}

	private static String getFilenameForDashboardDocument(String system, String client, String language) {
		// For example, system PRD, client 100 and language en give the report path followed by
		// AC_RiskFrequency-PRD_100-en.xlsx.
		return Config.getReportPath() + "AC_RiskFrequency-" + system + "_" + client + "-" + language + ".xlsx";
	}

}
