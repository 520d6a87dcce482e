/*
 * Base class for the standard risk reports: it implements ViolationListener and writes its output
 * to a CSV file. createReport chooses ReportSummary or ReportDetailed from params.isSummary(). The
 * constructor loads the translator and sets the static OrgLevel fields. start then writes a block
 * describing the chosen selections, either to a separate _selections.csv in Excel mode or at the
 * top of the main file, and follows it with the translated header line. Callers such as
 * ReportBuffer fill currentLine and call output once per line, and close logs timings and closes
 * the file, so start must run before output, isExcelPartial or close.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.OrgLevel;
import ac.analysis.ViolationListener;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.Role;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public abstract class Report implements ViolationListener
{
  /**
   * Point to the task
   */
  protected final Task task;

  /**
   * Access to relevant parameters
   */
  protected final Settings params;

  /**
   * Reference to the CSV file object
   */
  protected CSVfile csv;

  /**
   * Translations
   */
  protected Translator translator;

  /**
   * Create the appropriate report object
   *
   * @param task
   * @param params control parameters
   * @return a summary or a detailed report
   */
  public static Report createReport(Task task, Settings params)
  {
    // Summary mode selects ReportSummary; every other setting gives ReportDetailed.
    if (params.isSummary())
    {
      return new ReportSummary(task, params);
    }
    else
    {
      return new ReportDetailed(task, params);
    }
  }
  // ==========================

  protected static final String GUITEXT = "{1} has {2} risks in {3} roles";

  static final String TEXTANALYZING = "Analyzing...";

  /**
   * The report number
   */
  protected int currentNo = 0;

  /**
   * The current output line
   */
  protected CSVline currentLine;

  /**
   * The total time spent writing records to the file
   */
  protected long timeSpentWriting = 0;

  /* The role hash of the user whose cause lines are cached */
  protected static String CURRENT_HASH = "";

  protected static long lastEntry = 0;
  
  // --------------------------------------------------------------------------

  /**
   * Constructor
   *
   * @param task
   * @param params
   */
  protected Report(Task task, Settings params)
  {
    this.task = task;
    this.params = params;

    // The OrgLevel call that follows stores static state, and makeSelectionSheet reads it back
    // later, so the selection block lists the org levels of the report constructed most recently.
    this.translator = Translator.getInstance(this.params.getString("language"));

    // Set up org level considerations
    OrgLevel.setFieldsConsidered(params.system, params.client,
        params.getIntArray("org_levels"));
  }

  /**
   * Start the report
   *
   * @param baseFilename report file name (baseFilename comes with no file
   * extension)
   */
  public void start(String baseFilename)
  {
    // Start the CSV file
    csv = new CSVfile(baseFilename + ".csv", params.isExcel());
    // In Excel mode the selections go to their own file, named from the base name plus
    // _selections.csv, so the main CSV starts with the header line; otherwise the selections come
    // first in the main CSV.
    if (params.isExcel())
    {
      CSVfile selectionsCSV = new CSVfile(baseFilename + "_selections.csv", params.isExcel());
      // Init the current line
      CSVline csvLine = new CSVline(selectionsCSV, 2);

      // A first sheet in the file should contain a copy of the selections
      try
      {
        makeSelectionSheet(translator, task, params, csvLine);
      }
      finally
      {
        // The finally block closes the selections file even if writing the block throws.
        selectionsCSV.close();
      }

    }
    else
    {
      // Two columns: each selection row holds a label and a value.
      CSVline csvLine = new CSVline(csv, 2);
      // Print a small information block and selections
      makeSelectionSheet(translator, task, params, csvLine);
    }

    // Create the header
    String[] headers = ReportHelper.getHeaders(params);
    // ReportHelper.getHeaders returns text keys, and each one is replaced in place by its
    // translation before the headers are logged and written.
    for (int i = 0; i < headers.length; i++)
    {
      headers[i] = translator.getText(headers[i]);
    }
    Log.log("Created headers: " + String.join(" | ", headers));
    // Init the current line
    currentLine = new CSVline(csv, headers.length);
    // Write the header
    currentLine.add(headers);
    // currentLine, sized just above to the header count, writes the header now and is then reused
    // for every data line.
    currentLine.write();
  }

  /* End report */
  @Override
  public void close()
  {
    // timeSpentWriting is kept in nanoseconds and converted here; the AnalysisUser and Role
    // figures are logged as their classes return them.
    Log.log("Time spent writing report:              " + TimeUnit.NANOSECONDS.toMillis(timeSpentWriting) + " ms.");
    Log.log("Time spent loading AnalysisUsers:       " + AnalysisUser.getTimeSpentLoading() + " ms.");
    Log.log("Time spent loading Role authorizations: " + Role.getTimeSpentLoading() + " ms.");
    // csv is created in start, so close requires start to have run.
    csv.close();
  }

  /**
   * Output the whole violation
   *
   * @return continue writing (true/false)
   */
  public boolean output()
  {
    // Detailed lines get the running number in column 0, while summary lines keep whatever the
    // caller put there; currentNo isn't changed here.
    if (!params.isSummary())
    {
      currentLine.set(0, "" + currentNo);
    }

    // write reports whether writing may go on; output resets the line for the next one and then
    // passes that answer back.
    boolean continueWriting = currentLine.write();

    currentLine.reset();

    return continueWriting;
  }

  /**
   * True once the main CSV's line count, as kept by CSVfile, reaches Spreadsheet.MAX_ROWS.
   */
  public boolean isExcelPartial()
  {
    // Excel's maximum number of rows per sheet
    return csv.getLineCount() >= Spreadsheet.MAX_ROWS;

  }

  /**
   * Generates the selections sheet
   *
   * @param selectionsCSV
   */
  public static void makeSelectionSheet(Translator translator, Task task, Settings params, CSVline selectionsCSV)
  {

    // Dashboard reports show the translated word Dashboard instead of the task id.
    if (params.isDashboardReport())
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Report ID"), translator.getText("Dashboard")
      });
    }
    else
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Report ID"), "" + task.id
      });
    }
    selectionsCSV.write(new String[]
    {
      translator.getText("Name"), task.getAttributes().getString("name")
    });
    // Created is the moment this block is written, in Timestamp.toString form, which gives the
    // date, the time and fractional seconds.
    selectionsCSV.write(new String[]
    {
      translator.getText("Created"), new Timestamp(System.currentTimeMillis()).toString()
    });
    selectionsCSV.write(new String[]
    {
      translator.getText("Username"), task.username
    });
    selectionsCSV.write(new String[]
    {
      translator.getText("System"), params.getString("system")
    });
    selectionsCSV.write(new String[]
    {
      translator.getText("Client"), params.getString("client")
    });
    selectionsCSV.write(new String[]
    {
      translator.getText("Language"), Language.getLanguage(params.getString("language")).title
    });
    selectionsCSV.write(new String[]
    {
      translator.getText("Analysis"), params.isUserReport() ? translator.getText("Users") : translator.getText("Roles")
    });
    // X marks a summary report; detailed reports leave the value empty.
    selectionsCSV.write(new String[]
    {
      translator.getText("Summary"), params.isSummary() ? "X" : ""
    });
    // Empty label-value rows separate the groups of the block.
    selectionsCSV.write(new String[]
    {
      "", ""
    });

    /*Translate risks*/
    String[] risk_signatures = params.getStringArray("rule");

    // Explicit risk signatures take precedence; the default risk-type flags are listed only when
    // there are none.
    if (!Utils.isEmpty(risk_signatures))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Risks"), String.join(", ", risk_signatures)
      });
    }
    else
    {// Default risks
      // The flags are checked in the fixed order crit_role, sod_role2, crit_tcode, sod_func, and
      // each set flag adds its translated type name; for example, with only crit_tcode and
      // sod_func set, two names are joined by a comma.
      ArrayList<String> ruleTypes = new ArrayList<>();

      if (params.getBoolean("crit_role"))
      {
        ruleTypes.add(translator.getText(Risk.riskTypeLookUp("crit_role")));
      }
      if (params.getBoolean("sod_role2"))
      {
        ruleTypes.add(translator.getText(Risk.riskTypeLookUp("sod_role2")));
      }
      if (params.getBoolean("crit_tcode"))
      {
        ruleTypes.add(translator.getText(Risk.riskTypeLookUp("crit_tcode")));
      }
      if (params.getBoolean("sod_func"))
      {
        ruleTypes.add(translator.getText(Risk.riskTypeLookUp("sod_func")));
      }

      if (ruleTypes.size() > 0)
      {
        selectionsCSV.write(new String[]
        {
          translator.getText("Risks"), String.join(", ", ruleTypes.toArray(Utils.EMPTYSTRINGARRAY))
        });
      }
      else
      {
        // With no signature and no type flag, the row reads All.
        selectionsCSV.write(new String[]
        {
          translator.getText("Risks"), translator.getText("All")
        });
      }
    }

    // Each risk level string is itself used as a translation key.
    String[] risklevels = params.getStringArray("risklevels");

    if (risklevels.length > 0)
    {
      String[] level_texts = new String[risklevels.length];
      for (int i = 0; i < risklevels.length; i++)
      {
        level_texts[i] = translator.getText(risklevels[i]);
      }

      selectionsCSV.write(new String[]
      {
        translator.getText("Risk level"), String.join(", ", level_texts)
      });
    }
    // System reactions are stored as ids and turned into text by RiskOutputHelper.warningLookUp.
    int[] warning_ids = params.getIntArray("systemreaction");

    if (warning_ids.length > 0)
    {
      String[] warning_texts = new String[warning_ids.length];
      for (int i = 0; i < warning_ids.length; i++)
      {
        warning_texts[i] = RiskOutputHelper.warningLookUp(warning_ids[i]);
      }

      selectionsCSV.write(new String[]
      {
        translator.getText("System Reaction"), String.join(", ", warning_texts)
      });
    }

    // Each group id is loaded with Group.getById and shown through its toString.
    int[] group_ids = params.getIntArray("risk_groups");

    if (group_ids.length > 0)
    {
      String[] group_texts = new String[group_ids.length];
      for (int i = 0; i < group_ids.length; i++)
      {
        group_texts[i] = Group.getById(group_ids[i]).toString();
      }

      selectionsCSV.write(new String[]
      {
        translator.getText("Group"), String.join(", ", group_texts)
      });
    }

    int[] text_response_ids = params.getIntArray("messages");

    if (text_response_ids.length > 0)
    {
      String[] message_texts = new String[text_response_ids.length];
      for (int i = 0; i < text_response_ids.length; i++)
      {
        message_texts[i] = RiskOutputHelper.getMsgFromId(text_response_ids[i]);
      }

      selectionsCSV.write(new String[]
      {
        translator.getText("Message"), String.join(", ", message_texts)
      });
    }

    // All approver ids go into a single value through RiskOutputHelper.getApproversAsText.
    int[] approvers = params.getIntArray("approvers");

    if (approvers.length > 0)
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Approver"), RiskOutputHelper.getApproversAsText(approvers)
      });
    }

    selectionsCSV.write(new String[]
    {
      "", ""
    });

    // Scope
    String roleText = "";
    // Named roles take precedence over the role type. When neither is given, roleText stays empty,
    // and neither the Roles row nor the blank row after it is written.
    String[] rolenames = params.getStringArray("role");
    if (rolenames.length > 0)
    {
      // Role
      roleText = String.join(", ", rolenames);

    }
    else
    {
      // Role type

      if (params.getString("roleType") != null)
      {
        // Role type codes S, C, A and B map to translated names; any other code shows the
        // untranslated text ERROR!.
        switch (params.getString("roleType"))
        {
          case "S":
            roleText = translator.getText("Single");
            break;

          case "C":
            roleText = translator.getText("Composite");
            break;

          case "A":
            roleText = translator.getText("Assigned only");
            break;

          case "B":
            roleText = translator.getText("All");
            break;

          default:
            roleText = "ERROR!";
            break;
        }
      }
    }

    if (!Utils.isEmpty(roleText))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Roles"), roleText
      });
      selectionsCSV.write(new String[]
      {
        "", ""
      });
    }
    // The exclusion flags are written only when set; an unset flag leaves no row.
    if (params.excludeUsersLocked())
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Exclude locked users"), "X"
      });
    }
    if (params.excludeUsersExpired())
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Exclude expired users"), "X"
      });
    }

    String[] usernames = params.getStringArray("user");
    if (!Utils.isEmpty(usernames))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Users"), String.join(", ", usernames)
      });
    }

    String[] userGroups = params.getStringArray("userGroup");

    if (!Utils.isEmpty(userGroups))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("User groups"), String.join(", ", userGroups)
      });
    }

    String[] userTypes = params.getStringArray("userType");

    if (!Utils.isEmpty(userTypes))
    {
      // User type codes are turned into readable names by ReportHelper.getUserTypeNames.
      selectionsCSV.write(new String[]
      {
        translator.getText("User types"), ReportHelper.getUserTypeNames(userTypes, translator)
      });
    }
    // A blank row comes next, then the output-column flags in three groups: risk columns, user
    // columns, and role, tcode, functionality and usage columns. Each true flag adds its label
    // with X, and false flags add nothing.
    selectionsCSV.write(new String[]
    {
      "", ""
    });

    // Output columns
    if (params.getBoolean("showRiskGroup"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Group"), "X"
      });
    }
    if (params.getBoolean("showRiskLevel"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Risk level"), "X"
      });
    }
    if (params.getBoolean("showRiskSystemReaction"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("System reaction"), "X"
      });
    }
    if (params.getBoolean("showRiskApprover"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Approver"), "X"
      });
    }
    if (params.getBoolean("showRiskMessage"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Message"), "X"
      });
    }
    if (params.getBoolean("showRiskDescription"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Description"), "X"
      });
    }
    if (params.getBoolean("showRiskMitigationDescription"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Mitigation description"), "X"
      });
    }
    if (params.getBoolean("showRiskOrigin"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Origin"), "X"
      });
    }

    selectionsCSV.write(new String[]
    {
      "", ""
    });
    if (params.getBoolean("showUserNames"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Users' first and last names"), "X"
      });
    }
    if (params.getBoolean("showUserEmail"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Users' e-mail address"), "X"
      });
    }
    if (params.getBoolean("showUserGroup"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Users' user group"), "X"
      });
    }
    if (params.getBoolean("showUserLockStatus"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Users' lock status"), "X"
      });
    }
    if (params.getBoolean("showUserType"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("User type"), "X"
      });
    }
    if (params.getBoolean("showUserApprovedForRisk"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("User approved"), "X"
      });
    }
    if (params.getBoolean("showUserReferenceUser"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Reference user"), "X"
      });
    }

    selectionsCSV.write(new String[]
    {
      "", ""
    });
    if (params.getBoolean("showRoleDescription"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Role description"), "X"
      });
    }
    if (params.getBoolean("showRoleAssignment"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Role assignments"), "X"
      });
    }
    if (params.getBoolean("showRoleSapStar"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("SAP star license"), "X"
      });
    }
    if (params.getBoolean("showTcodeDescription"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Tcode description"), "X"
      });
    }
    if (params.getBoolean("showFuncDescription"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Functionality description"), "X"
      });
    }
    if (params.getBoolean("showUserUsage"))
    {
      selectionsCSV.write(new String[]
      {
        translator.getText("Tcode Usage"), "X"
      });
    }
    // Org Levels
    if (Config.isFeature("orglvl_analysis", false))
    {
      // Org level rows appear only when the orglvl_analysis feature is on, which defaults to off;
      // the field names come from OrgLevel's static state, which the Report constructor sets.
      Log.log("Org level considerations active");
      selectionsCSV.write(new String[]
      {
        "", ""
      });
      String[] fieldnames = OrgLevel.getFieldNamesConsidered();
      if (fieldnames.length > 0)
      {
        selectionsCSV.write(new String[]
        {
          translator.getText("Considered fields"), String.join(", ", fieldnames)
        });
      }
      // Fields returned by OrgLevel.getFieldNamesIncludeEmpty get their own row under Include
      // empty; when there are none, no row is written.
      fieldnames = OrgLevel.getFieldNamesIncludeEmpty();
      if (fieldnames.length > 0)
      {
        selectionsCSV.write(new String[]
        {
          translator.getText("Include empty"), String.join(", ", fieldnames)
        });
      }
    }
    // 5 empty lines
    for (int i = 0; i < 5; i++)
    {
      // Five blank rows end the block, so outside Excel mode they separate it from the header line
      // that start writes next.
      selectionsCSV.write(new String[]
      {
        "", ""
      });
    }
  }

  // ==========================
}
