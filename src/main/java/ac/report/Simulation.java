/*
 * Builds the Excel report of one simulation and then exits the process. main loads the task named
 * by the taskid argument, reads its settings, and selects every violation row stored for the
 * settings' simulation_id. Each row adds an id, a Risk and a cause list to three lists that are
 * kept in step by position. After a header row is written, each risk goes with its causes through
 * a ViolationJSONExtractor, whose rows are appended to one sheet, and the workbook is saved under
 * the report path. The exit status is 1 if the rows can't be read, else 0.
 */
package ac.report;

import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.ViolationJSONExtractor;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.json.JSONArray;

public class Simulation
{
  /**
   * Returns a task specific 'execution string' for the commander.
   *
   * @return the execution string
   */
  public static String getExecutionString()
  {
    // The trailing space separates the class name from whatever the caller appends.
    return Config.getJavaStandardIncludes() + " ac/report/Simulation ";
  }

  public static void main(String[] args)
  {

    Arguments myArgs = Arguments.handle(args);
    int task_id = myArgs.getInt("taskid");
    //task
    Task task = Task.getById(task_id);
    Settings params = new Settings(task.params);
    Translator translator = Translator.getInstance(params.getLanguageISO());
    Log.log("ac/report/Simulation.Main() Starting simulation report");
    // This id is bound to the task_id column of sod_simulation_violation.
    Integer simulation_id = params.getInt("simulation_id");
    ArrayList<Risk> riskArray = new ArrayList<>();
    ArrayList<JSONArray> causeListArray = new ArrayList<>();
    ArrayList<Integer> idArray = new ArrayList<>();
    // Overwritten on each row, so after the loop it holds the username of the last row read, and
    // that one value is passed for every risk.
    String userName = null;
      String sql = """
SELECT username, id, rule_id, causes_json FROM sod_simulation_violation
WHERE task_id = ?
                 """.trim();
      PreparedStatement ps = DB.prepareStatement(sql);
      try
      {
        ps.setInt(1, simulation_id);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
          idArray.add(rs.getInt("id"));
          riskArray.add(Risk.getById(rs.getInt("rule_id")));
          causeListArray.add(new JSONArray(rs.getString("causes_json")));
          userName = rs.getString("username");
        }
      }
      catch (Exception e)
      {
          // On a read failure no workbook is written; the database and the log are closed before
          // exiting with status 1.
          Log.log("/ac/report/simulation.Main()  FAILED! to load from dp");
          Log.logException(e);
          DB.close();
          Log.close();
          System.exit(1);
      }
      Log.log("ac/report/Simulation.Main()  retrieved values from DB");
      // index picks the cause list and the violation id that were stored from the same row as the
      // current risk.
      Integer index = 0;
          Log.log("ac/report/Simulation.Main()  analysis created");
            // Create the spreadsheet
            Spreadsheet spreadsheet = new Spreadsheet(translator);
            Log.log("ac/report/Simulation.Main()  workbook created");

            // Write the data to the sheet
            spreadsheet.addSheet("Simulation_Report");
            Log.log("ac/report/Simulation.Main() sheet created");
            String[] header = new String[]
            {"No.", "Risk type", "Risk", "Risk name", "System reaction", "Approver", "Description", "User", "Role", "Composite", "Functionality", "Tcode/Service", "Role details"};

            spreadsheet.writeHeaders(header);
            spreadsheet.addAutoFilter(header.length);
            // Freezes the first row so the header stays visible while scrolling.
            spreadsheet.getActiveSheet().createFreezePane(0, 1);
            spreadsheet.autoSizeAllColumns(header.length);
            Log.log("ac/report/Simulation.Main() created header");

             for(Risk risk: riskArray)
             {
              Log.log("ac/report/Simulation.Main() loading risk: " + risk.name +" type " + risk.type );
              ViolationJSONExtractor extractor = new ViolationJSONExtractor(risk, causeListArray.get(index));
              Log.log("ac/report/Simulation.Main() sextractor created");
              // The extractor turns this violation's causes into spreadsheet rows; a risk with no
              // matching causes may add none.
              ArrayList<String[]> excelrows = extractor.simulationReportOutput(idArray.get(index), userName, translator); 
              for(String[] row : excelrows)
              {  
                  spreadsheet.writeRow(row);
              }
              index++;
             }
             
            // Save the spreadsheet
            Log.log("ac/report/Simulation.Main() saving report");
            // The name uses the task id, not the simulation id: task 42 gives
            // AC_Simulation_42.xlsx.
            String filename = "AC_Simulation_%s.xlsx".formatted(task_id);
            spreadsheet.save(Config.getReportPath() + filename);
            
     Log.log("ac/report/Simulation.Main() Finished.");
    DB.close();
        Log.close();
        
    System.exit(0);
  }  // END main()
}  // END class
