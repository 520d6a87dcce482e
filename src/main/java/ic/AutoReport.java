/*
 * Produces an AC risk report and stores it as an attachment on control checks. makeAutoReport runs
 * the analysis engine for one risk with the report registered as listener, has ReportStarter
 * convert the CSV output to an xlsx workbook and returns that path. When the risk is missing or
 * cannot load its definition, it writes a plain error file and returns that path instead.
 * attachAutoReport reads any existing file, such as that returned path, stores it base64-encoded
 * as a response file on each given check, then deletes it from disk.
 */
package ic;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.UserIterator;
import ac.dashboard.DashboardUserSettings;
import ac.report.standard.Report;
import ac.risk.Risk;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;

/** Generates AC risk reports and attaches them to control checks */
class AutoReport {

    static void attachAutoReport (int ac_risk_id, ArrayList<Integer> check_ids, String filename) {

        File file = new File(filename);
        // When the file is missing, nothing is written, so no response rows are created for the
        // checks.
        if (file.exists()) {

            // Stays empty if reading fails; the response and file rows are then still inserted
            // with that empty content.
            String encoded = "";
            try {

                encoded = Base64.getEncoder().encodeToString( Files.readAllBytes( file.toPath() ) );

            } catch (Exception e) {
                Log.log("ac.AutoReport.attachAutoReport FAILED to encode file to a base64 string.");
                Log.logException(e);
            }

            // One insert statement is reused for every check. Its comment text is "AC " plus the
            // fallback language's translation of Report, and its generated key links the file row.
            PreparedStatement response = DB.prepareStatementInsert("INSERT INTO ic_response (check_id, user, user_role, comment) VALUES (?,'ComplianceN',2,'AC " + Translator.getInstance(Language.getFallbackLanguage().isoString).getText("Report") + "')");
            for (int check_id : check_ids) {
                try {
                    response.setInt(1, check_id);
                    response.executeUpdate();

                    // The generated key is the new ic_response id, which becomes the file row's
                    // response_id. The loop inserts one file row per key returned, and the file
                    // type is fixed to the xlsx MIME type even for an error text file.
                    ResultSet rs = response.getGeneratedKeys();
                    PreparedStatement uploadFile =  DB.prepareStatement(
                        "INSERT INTO ic_response_file \n" +
                        "\t(response_id, comment, file_name, file_type, file) \n" +
                        "VALUES (\n" +
                        "?,'Auto generated report',?,'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet',?" +
                        "\n)"
                    );

                    while (rs.next()) {
                        uploadFile.setInt(1, rs.getInt(1));
                        uploadFile.setString(2, filename);
                        uploadFile.setString(3, encoded);
                        uploadFile.executeUpdate();
                    }

                } catch (Exception e) {
                    Log.log("ic.AutoReport FAILED while creating response with report.");
                    Log.logException(e);
                }
                Log.log("ic.AutoReport.attachAutoReport deleting report file " + file.getName() + ".");
                // Deletion happens inside the check loop, after the first check's insert. Later
                // checks still get the attachment because the content was encoded before the loop,
                // and the stored file name is the full path passed in.
                file.delete();
            }
        }
    }


    /** Generates the report for a risk and returns its file name; writes an error file instead if the risk has no working definition */
    static String makeAutoReport (Task task, int risk_id, String system, String client) {

        Risk risk = Risk.getById(risk_id);

        // A null risk, or a risk whose loadAuth returns false, falls through to the error file
        // below; the second case logs two messages.
        if (risk != null) {
            if (risk.loadAuth()) {
                Risk[] risks = { risk };

                ac.report.tools.Settings params = getBaseParams(system, client);
                // Restricts the report to this risk's signature, on top of the dashboard-based
                // defaults from getBaseParams.
                params.setRisks( new String[] {risk.signature} );

                String fileName = ReportStarter.getBaseFilename(TaskType.IC_AC_AUTO_REPORT, risk_id);
                Log.log("ic.AutoReport.makeAutoReport starting report " + fileName +" using Tasktype.IC_AC_AUTO_REPORT 18 for risk id " + risk_id);

                Report report = Report.createReport(task, params);

                report.start(fileName);

                Log.log("Loading user iterator.");
                AnalysisIterator analysisIterator = new UserIterator(params);

                Log.log("Creating engine and adding report listener.");
                AnalyzeEngine engine = new AnalyzeEngine(risks, analysisIterator);

                // The report is registered as a listener before analyze runs, so it receives the
                // analysis results for the single risk over the user iterator.
                engine.addListener(report);

                Log.log("Starting analysis.");
                engine.analyze();

                Log.log("Finished analysis.");
                Log.log("AutoReport.makeAutoReport should now convert to Excel.");

                Translator translator = Translator.getInstance(params.getLanguageISO());

                // The converter receives a log file argument and pairs of path and translated
                // sheet name, one for the selections CSV and one for the data CSV, each followed
                // by a space.
                String logfileparam = "logfile="+Log.getFilename()+"_content.log ";
                String filenames = Config.getReportPath()+fileName+"_selections.csv " + translator.getText("Selections") + " " +
                                    Config.getReportPath()+fileName+".csv " + translator.getText("Data") + " ";

                int xlsxReturnValue = ReportStarter.convert(task, logfileparam, filenames);

                // The converter's return value is only logged; the xlsx path is returned whether
                // or not the conversion succeeded.
                Log.log("AutoReport.makeAutoReport excel converter returned " + xlsxReturnValue + " for risk " + risk_id);

                return Config.getReportPath()+fileName + ".xlsx";

            } else {
                Log.log("Risk exist but have no working definition. Id = " + risk_id  + ", " + risk.toString());
            }
        }

        Log.log("Risk has no working definition. Id = " + risk_id);

        // The error file name is the report path plus ReportStarter.getBaseFilename with no
        // extension added, and the path is returned even if writing the file failed.
        String fileName = Config.getReportPath() + ReportStarter.getBaseFilename(999, risk_id);
        Path path = Paths.get(fileName);

        try {
            BufferedWriter errorFile = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
            errorFile.write("Risk has no working definition. Id = " + risk_id);
            errorFile.close();
        } catch (IOException e) {
            Log.log("AutoReport.makeAutoReport Failed to create error file");
            Log.logException(e);
        }

        return fileName;
    }


    /** Gets the base parameters for a report. */
    private static ac.report.tools.Settings getBaseParams (String system, String client) {

        // Starts from the dashboard report settings for this system and client, then overrides the
        // language with the one from ic.Settings and turns the summary off.
        DashboardUserSettings dashboardSettings = new DashboardUserSettings(system, client);
        ac.report.tools.Settings params = dashboardSettings.reportParams;
        params.setLanguageISO(ic.Settings.getSettings(system, client).getLanguage().isoString);
        params.setSummary(false);

        return params;
    }
}
