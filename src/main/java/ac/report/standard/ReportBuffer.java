/*
 * Static line buffer, shared across the process, for the standard reports: values are collected
 * per violation and per line, and a line reaches the report only if the same violation hasn't
 * already output an identical one. Callers run readyBuffer with the violation count and
 * startReportBuffer with the report before the first newViolation. After that, each violation
 * takes one newViolation, one add per column, and one output per line.
 */
package ac.report.standard;

import ac.report.tools.Settings;

import cn.fendalix.CSVline;

import java.util.ArrayList;

class ReportBuffer
{

  static final ArrayList<ArrayList<String[]>> data = new ArrayList<>();
  private static Report report;

  private static int columnLength;

  /**
   * Starts at -1 so the first newViolation moves to slot 0.
   */
  private static int violationIndex = -1;
  private static int lineIndex = 0;
  private static int columnIndex = 0;
  
  static void startReportBuffer(Report report)
  {
    ReportBuffer.report = report;
    columnLength = calculateLength(report.params);
  }

  /**
   * Each add fills the next column; more than columnLength adds before an output overflow the
   * array.
   */
  static void add(String string)
  {
    data.get(violationIndex).get(lineIndex)[columnIndex++] = CSVline.formatCSVcontent(string);
  }

  static void newViolation()
  {
    // Clearing here limits the duplicate check to the lines of one violation.
    currentLines.clear();
    violationIndex++;
    data.get(violationIndex).add(new String[columnLength]);
    lineIndex = 0;
    columnIndex = 0;
  }

  /**
   * Output the Rowbuffer to report-file
   *
   * @return continue writing (true/false)
   */
  static boolean output()
  {
    columnIndex = 0;
    if (isNotDuplicate(data.get(violationIndex).get(lineIndex)))
    {
      report.currentLine.addFormatted(data.get(violationIndex).get(lineIndex));
      data.get(violationIndex).add(new String[columnLength]);
      lineIndex++;
      return report.output();
    }
    // A duplicate line is dropped by replacing its slot with an empty array; lineIndex stays where
    // it is and writing continues.
    data.get(violationIndex).set(lineIndex, new String[columnLength]);
    return true;
  }

  static void readyBuffer(int violationCount)
  {
    for (int i = 0; i < violationCount; i++)
    {
      if (i >= data.size())
      {
        data.add(new ArrayList<>());
      }
      else
      {
        data.set(i, new ArrayList<>());
      }
    }
    violationIndex = -1;
    lineIndex = 0;
    columnIndex = 0;
  }

  private static int calculateLength(Settings params)
  {
    // With every flag false the count is 6: reference user, approved, functionality, violation
    // indicator, description and mitigation. A role report with all seven flags set gives 13, and
    // a user report gives 12, because role assignment isn't counted there.
    int count = 0;

    count++; //refUser
    count++; //Approved

    if (params.getBoolean("showRoleDescription"))
    {
      count++;
    }

    if (params.getBoolean("showRoleAssignment") && !params.isUserReport())
    {
      count++;
    }
    if (params.getBoolean("showRoleSapStar"))
    {
      count++;
    }

    count++; //FuncDescription

    if (params.getBoolean("showFuncDescription"))
    {
      count++;
    }
    count++; //Sodviolation indicator

    if (params.getBoolean("showUserUsage"))//Tcode Usage
    {
      count++;
    }

    if (params.getBoolean("showTcodeDescription"))
    {
      count++;
    }

    count++;//Description
    count++;//DescriptionMitigation

    if (params.getBoolean("showOrgLevels"))
    {
      count++;
    }
    return count;
  }

  private static boolean isNotDuplicate(String[] content)
  {
    // Unset columns join as the text null, so they compare equal to the unset columns of earlier
    // lines.
    String oneLiner = String.join("|", content);
    if (!currentLines.contains(oneLiner))
    {
      currentLines.add(oneLiner);
      return true;
    }
    return false;
  }

  private static final ArrayList<String> currentLines = new ArrayList<>();
  
}
