/*
 * Builds a role-usage match report from three data sets loaded once in the constructor: each
 * user's used tcodes, each role's used tcodes and users, and per-user coverage scores computed
 * from the first two. makeReport then writes four sections in a fixed order: selections, detail
 * rows (delegated to RoleUsageDetails through populateRows), and two summary sections that share
 * the extraHeader layout. In Excel mode each section goes to its own CSV file. In CSV mode
 * everything goes into one file, which is zipped if it is large. The method returns true only if
 * every section writer returned true.
 */
package um.report.roleUsageMatch;

import cn.Config;
import cn.Log;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import um.report.Parameters;
import um.report.Report;

public class RoleUsageMatch extends Report {

	private HashMap<String, String[]> usageByUser; // contains the tcodes used by a user
	private HashMap<Integer, String[]> usageByRole; // contains all tcodes used by a role, and all relevant users of said
													// role
	private ArrayList<UsageMatchObject> scoreByUser;

	/**
	 * getCoverage takes both usage maps, so the two getters must run before it; translator is
	 * inherited and usable only after super has run.
	 */
	public RoleUsageMatch(Task task, Parameters params) {
		super(task, params);
		usageByUser = RoleUsageDataGetter.getUsageByUser(task, params, translator);
		usageByRole = RoleUsageDataGetter.getUsageByRole(task, params, translator);
		scoreByUser = RoleUsageDataGetter.getCoverage(usageByUser, usageByRole, task, params, translator);
	}

	/**
	 * Only the last header is not passed through the translator.
	 */
	@Override
	protected ArrayList<String> createHeaders() {
		Log.log("Starting data sheet headers");
		ArrayList<String> headers = new ArrayList<>();
		headers.add(translator.getText("User"));
		headers.add(translator.getText("Tcode"));
		headers.add(translator.getText("Coverage %"));
		headers.add(translator.getText("Coverage"));
		headers.add(translator.getText("Extra in role"));
		headers.add(translator.getText("Role"));
		headers.add("Tcodes in role");
		return headers;
	}

	@Override
	protected boolean populateRows(CSVline line) {
		return RoleUsageDetails.roleUsageDetails(line, scoreByUser, task, params, translator, usageByRole,
				usageByUser);
	}

	/**
	 * Optional group, name and email columns always come first and in this order. The same layout
	 * is used for both the extra and the fewer-roles sections.
	 */
	protected ArrayList<String> extraHeader() {
		Log.log("Starting extra data sheet headers");
		ArrayList<String> headers = new ArrayList<>();
		if (params.getBoolean("addGroup")) {
			headers.add(translator.getText("User group"));
		}
		if (params.getBoolean("addName")) {
			headers.add(translator.getText("Name"));
		}
		if (params.getBoolean("addEmail")) {
			headers.add(translator.getText("Email"));
		}
		headers.add(translator.getText("User"));
		headers.add(translator.getText("Coverage %"));
		headers.add(translator.getText("Coverage"));
		headers.add(translator.getText("Extra total"));
		headers.add(translator.getText("Extra in role"));
		headers.add(translator.getText("Role"));
		headers.add(translator.getText("Missing tcodes"));
		headers.add(translator.getText("Extra tcodes in role"));
		return headers;
	}

	@Override
	public boolean makeReport() {
		Log.log("making new usage match report");
		task.setStatusDetails(translator.getText("Preparing report"));
		Log.log("Creating selections sheet.");
		ArrayList<String[]> lines = getSelectionsSheetContent();

		CSVfile output;
		String outputFilename;
		// All output names share this prefix. For task id 7 in Excel mode the files are
		// UM_Report_7_selections.csv, UM_Report_7.csv, UM_Report_7_extra.csv and
		// UM_Report_7_fewer.csv, and UM_Report_7.xlsx is recorded at the end.
		String baseFilename = "UM_Report_" + task.id;

		if (params.isExcel()) {
			Log.log("Excel format chosen.");
			outputFilename = baseFilename + "_selections.csv";
			Log.log("Creating selections file '" + outputFilename + "' .");
		} else {
			Log.log("CSV format chosen.");
			outputFilename = baseFilename + ".csv";
			// In single-file CSV mode, two blank two-cell rows separate the selections from the
			// data headers that follow in the same file.
			lines.add(new String[] { "", "" });
			lines.add(new String[] { "", "" });
			Log.log("Creating selections and data file '" + outputFilename + "' .");
		}
		output = new CSVfile(outputFilename, params.isExcel());

		Log.log("Writing selections to file '" + outputFilename + "' .");
		for (String[] line : lines) {
			output.writeUnformattedLine(line);
		}

		// Only Excel mode closes files between sections; in CSV mode the same output stays open
		// until the final close below.
		if (params.isExcel()) {
			Log.log("Closing selections file '" + outputFilename + "' .");
			output.close();
		}

		Log.log("Preparing output.");
		if (params.isExcel()) {
			outputFilename = baseFilename + ".csv";

			Log.log("Creating data file '" + outputFilename + "' .");
			output = new CSVfile(outputFilename, true);
		}

		Log.log("Creating headers.");
		ArrayList<String> headers = createHeaders();
		// The array is taken after standardHeaders has worked on the list, and its length sizes
		// the CSVline, so the row writer gets the final column count.
		standardHeaders(headers);
		String[] headerArray = headers.toArray(Utils.EMPTYSTRINGARRAY);

		Log.log("Adding headers:\n" + String.join(" | ", headerArray));
		output.writeUnformattedLine(headerArray);

		Log.log("Populating data rows with " + headerArray.length + " columns.");
		CSVline line = new CSVline(output, headerArray.length);
		task.setStatusDetails(translator.getText("Analyzing..."));

		// This first writer result seeds the flag that the later sections combine into.
		boolean notPartial = populateRows(line);

		if (params.isExcel()) {
			Log.log("Closing data file '" + outputFilename + "' .");
			output.close();
		}

		Log.log("Preparing Extra Data.");
		if (params.isExcel()) {
			outputFilename = baseFilename + "_extra.csv";

			Log.log("Creating extra data file '" + outputFilename + "' .");
			output = new CSVfile(outputFilename, true);
		}

		Log.log("Creating headers for Extra data.");
		ArrayList<String> headersExtra = extraHeader();
		String[] headerArrayExtra = headersExtra.toArray(Utils.EMPTYSTRINGARRAY);

		Log.log("Adding headers:\n" + String.join(" | ", headerArrayExtra));
		output.writeUnformattedLine(headerArrayExtra);

		Log.log("Populating data rows with " + headerArrayExtra.length + " columns.");
		CSVline lineExtra = new CSVline(output, headerArrayExtra.length);
		task.setStatusDetails(translator.getText("Analyzing..."));

		// The flag true selects the extra-content variant. Because &= does not short-circuit, this
		// section is still written even when the detail rows returned false.
		notPartial &= RoleUsageDetails.writeExtraContent(lineExtra, true, scoreByUser, usageByUser, params);

		if (params.isExcel()) {
			Log.log("Closing data file '" + outputFilename + "' .");
			output.close();
		}

		Log.log("Preparing Fewer Roles Data.");
		if (params.isExcel()) {
			outputFilename = baseFilename + "_fewer.csv";

			Log.log("Creating fewer roles data file '" + outputFilename + "' .");
			output = new CSVfile(outputFilename, true);
		}

		Log.log("Creating headers for fewer roles data.");
		ArrayList<String> headersFewer = extraHeader();
		String[] headerArrayFewer = headersFewer.toArray(Utils.EMPTYSTRINGARRAY);

		Log.log("Adding headers:\n" + String.join(" | ", headerArrayFewer));
		output.writeUnformattedLine(headerArrayFewer);

		Log.log("Populating data rows with " + headerArrayFewer.length + " columns.");
		CSVline lineFewer = new CSVline(output, headerArrayFewer.length);
		task.setStatusDetails(translator.getText("Analyzing..."));

		// The same writer with false fills the fewer-roles section, using an identical header
		// layout.
		notPartial &= RoleUsageDetails.writeExtraContent(lineFewer, false, scoreByUser, usageByUser, params);

		Log.log("Closing CSV file.");
		// This closes either the last Excel file or the single CSV file that held every section.
		output.close();
		Log.log("Datahandling finished.");

		if (params.isExcel()) {
			task.setStatusDetails(translator.getText("Converting to .xlsx"));
			// Only the .xlsx path under the report directory is recorded here; the CSV files
			// written above keep their own names.
			task.getAttributes().setReportFilename(Config.getReportPath() + baseFilename + ".xlsx");
		} else {
			try {
				// In CSV mode output still refers to the single combined file, so this measures
				// the whole report.
				long size = Files.size(Paths.get(output.getFilename()));
				// compress files larger than 50 MiB
				if (size > 52428800L) {
					task.setStatusDetails(translator.getText("Compressing file size {1}B", new String[] { "" + size }));
					// Below the threshold the report filename is not changed in this method.
					task.getAttributes().setReportFilename(CSVfile.compressToZipFile(output.getFilename()));
				}
			} catch (IOException e) {
				Log.log("Unable to get filesize from '" + output.getFilename() + "'.");
				Log.logException(e);
			}
		}

		return notPartial;
	}

}
