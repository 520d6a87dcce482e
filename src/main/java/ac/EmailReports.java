/*
 * Mails queued reports for one system and client, then removes the handled rows from the
 * queued_reports table. main reads the system and client arguments, runs go, and only then closes
 * the database and log. go reads the queue into two maps: data holds one SapUser per (report id,
 * user name) pair, and processedIds ties each queue row id to that pair. Each pair with a valid
 * address goes through sendReport, which builds the mail from the report's task and attaches its
 * saved file. Rows of a failed send are dropped from processedIds, and every id still left there
 * is deleted at the end.
 */
package ac;

import ac.report.tools.Settings;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class EmailReports {
    
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        
        Log.log("Starting EmailReports for " + system + " / "  + client);        

        go(system, client);

        Log.log("Ending EmailReports for " + system + " / "  + client);               
        DB.close();
        Log.close();
    } 
    
    private static void go(String system, String client) {
        // The ORDER BY only sets the order of the log lines; data is a HashMap, so mails are not
        // sent in query order.
        PreparedStatement ps_get = DB.prepareStatement("SELECT * FROM queued_reports WHERE `system` = ? AND client = ? ORDER BY `user`, `report_id`;");
        
        // Maps queue row id to (report id, user name); its key set is what gets deleted, so it may
        // only hold rows that are allowed to leave the queue.
        HashMap<Integer, Map.Entry<Integer, String>> processedIds = new HashMap<>();
        HashMap<Map.Entry<Integer, String>, SapUser> data = new HashMap<>();
        
        try {
            ps_get.setString(1, system);
            ps_get.setString(2, client);
        
            ResultSet rs = ps_get.executeQuery();

            while(rs.next()) {
                SapUser su = new SapUser(rs.getString("user"), system, client);
                int report_id = rs.getInt("report_id");
                // Keyed by report id and user, so each user a report is queued for gets it, once.
                Map.Entry<Integer, String> key = new AbstractMap.SimpleEntry<>(report_id, su.username);
                // A duplicate pair overwrites the SapUser but still adds its row id, e.g. rows 10
                // and 11 both for report 7 and user A give one mail and two ids to delete.
                data.put(key, su);
                int id = rs.getInt("id");
                processedIds.put(id, key);
                Log.log("Found " + id + " w " + report_id + " for " + su.toString() + " @ " + su.getEmail());
            }
            
            rs.close();
        } catch(Exception ex){
            Log.log("ac.EmailReports could not get reports.");
        }
        Log.log("Found " + data.size() + " reports in " + processedIds.size() + " entries.");            
        for(Map.Entry<Map.Entry<Integer, String>, SapUser> entry : data.entrySet()){
            SapUser su = entry.getValue();
            if(Email.isValidEmail(su.getEmail())){
                Log.log(su.toString() + " does have a valid email address to mail report " + entry.getKey().getKey() + " to (" +su.getEmail()+ ").");
                // A mail not sent keeps its queue entries for the next run.
                if(!sendReport(entry.getKey().getKey(), entry.getValue())) processedIds.values().removeIf(entry.getKey()::equals);
            }else{
                Log.log(su.toString() + " does not have a valid email address to mail report " + entry.getKey().getKey() + " to (" +su.getEmail()+ ").");
            }
        }
        // Remove all processed entries from the queue.
        if(processedIds.size() > 0) {
            // Pairs without a valid address were never removed, so their rows are deleted without
            // a mail; the ids are ints from the result set, joined as e.g. 10,11.
            String[] ids = new String[processedIds.size()];
            int i = 0;
            for(int id : processedIds.keySet()) ids[i++] = "" + id;
            DB.update("DELETE FROM queued_reports WHERE id IN (" + String.join(",", ids) + ");");
        }
    }
    
    /**
     * Returns what Email.send returns; the task, its settings and the translator all derive from
     * report_id, and the attachment is the file saved for that task under the configured report
     * path.
     */
    private static boolean sendReport(int report_id, SapUser su){
        Task task = Task.getById(report_id);
        Settings params = new Settings(task.params);
        Translator translator = Translator.getInstance(params.getLanguageISO());
        // Picks .xlsx when the settings ask for Excel, else .csv, and appends it to the base name
        // built from the task type and id.
        String fileType = params.isExcel() ? ".xlsx" : ".csv";
        String filename = Config.getReportPath() + ReportStarter.getBaseFilename(task.type, task.id) + fileType;
        String reportName = task.getAttributes().getString("name");
        String from = Email.getFromAC(su.system, su.client);
        // The {1} in the translated text is filled from the array, here with the report name.
        String subject = translator.getText("AC Scheduled report '{1}'", new String[]{reportName});
        String body = "<h1>" + translator.getText("Report") + " '" +reportName + "'</h1><p>" 
                    + translator.getText("Scheduled by {1}", new String[]{su.toString()}) + "</p>";
        Email email = new Email(from, Email.convertEmailString(su.getEmail()), subject, body);
        email.attachFile(filename);
        return email.send();
    }
}
