/*
 * Builds one SQL query for the report type picked by the task's "id" parameter and passes it to a
 * spreadsheet writer, which produces an Excel or CSV file under the configured report path. main
 * reads a task id from the arguments, loads the task and runs doReport. The private constructor
 * reads the task parameters, picks a translator for the task language and turns the project list
 * into a quoted fragment for the IN clauses of the project-filtered queries. createReport
 * dispatches to one query builder, whose column aliases are translated labels, and stores whether
 * the file was written in the success flag. main turns that flag into exit status 0 or 2 after
 * closing the database.
 */
package apm.report;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class Report {

	private Task task;
	private TaskParameters params;
	private Translator translator;
	/**
	 * Escaped project names joined by "','", so wrapping the value in IN ('...') gives one quoted
	 * literal per name; for example A and B'C become A','B''C.
	 */
	private String projects;

	/**
	 * Appends this class's path to the configured Java includes; the trailing space keeps any text
	 * appended after it a separate token.
	 */
	public static String getExecutionString(){
		return Config.getJavaStandardIncludes() + " apm/report/Report ";
	}
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		
		boolean success = Report.doReport(task);
		// The database and log are closed before System.exit, because exit ends the JVM at once;
		// exit code 0 means the file was written, and 2 covers an unknown report type or a failed
		// write.
		DB.close();
		if(success){
			Log.log("Task successfully completed.");
			System.out.println("Task successfully completed.");
			Log.close();
			System.exit(0);
		}else{
			Log.log("Task partially completed.");
			System.out.println("Task partially completed.");
			Log.close();
			System.exit(2);
		}
    }
	
	/**
	 * Each call builds a fresh Report, so no state carries over between tasks; the result is
	 * whatever createReport left in success.
	 */
	public static boolean doReport(Task task){
		Report report = new Report(task);
		report.createReport();
		return report.success;
	}
	/**
	 * Starts true and is only changed by createReport, either by the default branch or by the
	 * writer's return value.
	 */
	private boolean success = true;
	

	/**
	 * Codes matched against the "id" parameter in createReport; 6 has no constant, so it falls to
	 * the default branch like any other unknown value.
	 */
	private static final int Project_Status = 1;
	private static final int Project_Issue_details = 2;
	private static final int Project_Issue_similar = 3;
	private static final int Test_user = 4;
	private static final int Test_overview = 5;
	private static final int NonProject_Issue_details = 7;

	private Report(Task task){
		this.task = task;
		this.params = new TaskParameters(this.task.params);
		this.translator = Translator.getInstance(params.getString("language"));
		// These raw names are escaped here and joined into the projects field, which every builder
		// except the non-project one splices into SQL.
		String[] projs = params.getStringArray("projects");
		// escape backslashes and quotes, the names go into SQL string literals
		for (int i = 0; i < projs.length; i++) {
			// Null entries are left alone, and String.join then writes them as the text null.
			if (projs[i] != null) {
				// Backslashes are doubled and single quotes doubled, so O'Brien\X becomes
				// O''Brien\\X inside the literal.
				projs[i] = projs[i].replace("\\", "\\\\").replace("'", "''");
			}
		}
		// An empty array gives an empty string, so the queries filter on IN (''), which matches
		// only an empty project name.
		this.projects =  String.join("','", projs);
	}

	/**
	 * Chooses the query and title, then the output format; the default branch returns before any
	 * file path is built or written.
	 */
	private void createReport(){
		String statement = "";
		String title = "";
		int reportType = params.getInt("id");
		switch (reportType) {
			case Project_Status -> {
				statement = getProjectStatus();
				title = "Project status";
			}
			case Project_Issue_details -> {
				// Raises the session limit for GROUP_CONCAT before the query runs, so the optional
				// comments column is not cut at the server default length; types 3 and 7 do the
				// same.
				DB.update("SET group_concat_max_len=100000;");
				statement = getIssueDetails();
				title = "Issue details";
			}
			case Project_Issue_similar -> {
				DB.update("SET group_concat_max_len=100000;");
				statement = getIssueSimilar();
				title = "Similar issues";
			}
			case Test_user -> {
				statement = getTestUser();
				title = "Test user";
			}
			case Test_overview -> {
				statement = getTestOverview();
				title = "Test overview";
			}
	        case NonProject_Issue_details -> {
	            DB.update("SET group_concat_max_len=100000;");
	            statement = getIssueDetailsNonProject();
	            // This title is translated here, while the other titles stay in English and are
	            // translated only in the Excel branch below.
	            title = translator.getText("Non-project issue details");
	        }
			// Unknown types only log and mark failure; no file is created.
			default -> {
				Log.log("No such report type in apm reports: "+reportType);
	            this.success = false;
	            return;
		    }
		}
		// The same isExcel check picks the extension here and the writer below, so name and
		// content always match.
		String format = params.isExcel() ? ".xlsx" : ".csv"; 
		// Path is report directory plus a base name from task type and id plus the extension.
		String filename = Config.getReportPath() +
				ReportStarter.getBaseFilename(task.type,task.id)+format;
		Log.log(filename+"\n"+title+"\n"+statement);
		if(params.isExcel()){
			Log.log("Trying to create Excel file from:\n"+statement);
			// Get current date and time
			String timeStamp = new SimpleDateFormat("dd/MM/yyyy-HH:mm").format(Calendar.getInstance().getTime());
			// Nine header rows, each a translated label and a value separated by a semicolon.
			String front[] = new String[9];
			front[0] = translator.getText("Report ID")+";"+String.valueOf(task.id);
			front[1] = translator.getText("Name")+";"+task.getAttributes().getString("name");
			front[2] = translator.getText("Created")+";"+timeStamp;
			front[3] = translator.getText("Username")+";"+task.username;
			front[4] = translator.getText("System")+";"+task.system;
			front[5] = translator.getText("Client")+";"+task.client;
			front[6] = translator.getText("Language")+";"+Language.getLanguage(task.getParameters().getString("language")).title;
			front[7] = translator.getText("Report type")+";"+translator.getText(title);
			// Uses the raw project names from the task parameters, not the escaped field, joined
			// with " - " for display; this local hides the field.
			String[] projects = task.getParameters().getStringArray("projects");
			String proj = StringUtils.join(projects, " - ");
			front[8] = translator.getText("Projects")+";"+proj;
			// The writer receives the statement, the header rows and two translated sheet names,
			// and its boolean result becomes the report outcome.
			this.success = Spreadsheet.ExcelFromStatementNew(filename,statement,front,translator.getText(title),translator.getText("Selections"));
		} else {
			Log.log("Trying to create CSV file from:\n"+statement);
			// CSV output carries only the query result, without the header rows.
			this.success = Spreadsheet.CSVFromStatement(filename,statement);
		}
	}

	/**
	 * Three nested levels: the inner query gives each role use row a stat (4 when the LEFT JOIN
	 * found no tcode, 2 accepted, 3 notaccepted, else 1 if hits>0 and 0 otherwise). The middle
	 * level counts per project and role, where ST counts non-null tcodes and S0 to S3 count each
	 * stat; stat 4 maps to NULL, which SUM skips. The outer level adds first and latest execution
	 * times from the trace table. With 8 tcodes, 3 accepted and 1 rejected, % Completed is
	 * FLOOR(100*4/8) = 50.
	 */
	private String getProjectStatus(){
		Log.log("Statement "+"getProjectStatus");
		String statement = "SELECT b.proj_name AS `"+translator.getText("Project")+"`, rolle AS `"+translator.getText("Role")+"`, " +
			"(SELECT MIN(datetime) FROM cehior_auth_proj_test_rolle_use ru " +
			"		JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode " +
			"		WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("First execution")+"`, " +
			"(SELECT MAX(datetime) FROM cehior_auth_proj_test_rolle_use ru " +
			"		JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode " +
			"		WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("Latest execution")+"`, " +
			"ST AS `"+translator.getText("Tcodes total")+"`, S0 AS `"+translator.getText("Tcodes not started")+"`, S1 AS `"+translator.getText("Tcodes started")+"`, " +
			"S3 AS `"+translator.getText("Tcodes rejected")+"`, S2 AS `"+translator.getText("Tcodes accepted")+"`, FLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`, " +
			"`system` AS `"+translator.getText("System")+"`, `client` AS `"+translator.getText("Client")+"` ";
		statement += "FROM (\n"+
			"	SELECT proj_name, rolle,\n"+
			"	COUNT(tcode) as ST,\n"+
			"	SUM(CASE stat WHEN 4 THEN NULL WHEN 0 THEN 1 ELSE 0 END) as S0,\n"+
			"	SUM(CASE stat WHEN 4 THEN NULL WHEN 1 THEN 1 ELSE 0 END) as S1,\n"+
			"	SUM(CASE stat WHEN 4 THEN NULL WHEN 2 THEN 1 ELSE 0 END) as S2,\n"+
			"	SUM(CASE stat WHEN 4 THEN NULL WHEN 3 THEN 1 ELSE 0 END) as S3,\n"+
			"	`system`, `client`\n"+
			"FROM (\n"+
			"	SELECT cehior_auth_proj_test_roller.proj_name,\n"+
			"		cehior_auth_proj_test_roller.system,\n"+
			"		cehior_auth_proj_test_roller.client, bruger,\n"+
			"		cehior_auth_proj_test_roller.rolle, tcode,\n"+
			"		IF(tcode IS NULL, 4, IF(test_stat='accepted',2, IF(test_stat='notaccepted',3, IF(hits>0,1,0)))) AS stat\n"+
			"	FROM cehior_auth_proj_test_roller\n"+
			"LEFT JOIN cehior_auth_proj_test_rolle_use ON\n"+
			"	cehior_auth_proj_test_rolle_use.proj_name = cehior_auth_proj_test_roller.proj_name AND\n"+
			"	cehior_auth_proj_test_rolle_use.rolle = cehior_auth_proj_test_roller.rolle\n"+
			"WHERE\n"	;
		// Relies on the escaping done in the constructor for these names.
		statement += "		cehior_auth_proj_test_roller.proj_name IN ('" + this.projects +"') AND "; 
		// LIKE with % drops every role whose name starts with /APPLISOL/.
		statement += "	cehior_auth_proj_test_roller.rolle NOT LIKE '/APPLISOL/%'\n"+
			"GROUP BY proj_name, `system`, client, bruger, rolle, tcode\n"+
			"ORDER BY proj_name, `system`, client, bruger, rolle\n"+
			") a\n"+
			"GROUP BY proj_name, rolle\n"+
			") b\n"+
			"";
		return statement;
	}


	/**
	 * One row per issue value: the Description column is added right after the project only when
	 * that parameter is true, and the timestamp is parsed from an eight-digit dato and a six-digit
	 * tid.
	 */
	private String getIssueDetails(){
		Log.log("Statement "+"getIssueDetails");
		StringBuilder statement = new StringBuilder("SELECT p.proj_name AS `" + translator.getText("Project") + "`, \n");

        statement.append(params.getBoolean("Description") ?
                " o.description AS `" + translator.getText("Description") + "`, " : "");

        // The CASE covers five status codes; any other status value gives NULL in the Status
        // column.
        statement.append("\n" +
                "		STR_TO_DATE(CONCAT(o.dato, ' ', o.tid), '%Y%m%d %H%i%s') AS `"+
                translator.getText("Timestamp") + "`, \n" +
                "		o.responsible AS `" + translator.getText("Responsible") + "`, \n" +
                "		r.description AS `" + translator.getText("Responsible text") + "`,\n" +
                "		o.tcode AS `" + translator.getText("Tcode") + "`, \n" +
                "		o.object AS `" + translator.getText("Object") + "`, \n" +
                "     o.felt AS `" + translator.getText("Field") + "`, \n" +
                "     o.value AS `" + translator.getText("Value") + "`, \n" +
                "		CASE o.status 			WHEN 'new' THEN '" + translator.getText("New") +
                "'			WHEN 'analyze' THEN '" + translator.getText("Analysis") +
                "'			WHEN 'solved' THEN '" + translator.getText("Solved") +
                "'			WHEN 'rejected' THEN '" + translator.getText("Rejected") +
                "'			WHEN 'in_test' THEN '" + translator.getText("Test") +
                "'		END AS `" + translator.getText("Status") + "`, \n" +
                "		o.serial_no AS `" + translator.getText("Issue") + "`, \n" +
                "		o.container AS `" + translator.getText("T.C.") + "`, \n" +
                "		o.user AS `" + translator.getText("Username") + "`, \n" +
                "		o.fornavn AS `" + translator.getText("First name") + "`, \n" +
                "		o.efternavn AS `" + translator.getText("Last name") + "` \n");
		// Correlated subquery joins each issue's events to their comments and concatenates
		// "timestamp user: comment" entries, separated by a space plus the platform line
		// separator. It depends on the raised GROUP_CONCAT limit set in createReport.
		if(params.getBoolean("Comments")){
			statement.append(("		, (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR ' " + System.lineSeparator() + "')\n" +
					"			FROM issue_event\n" +
					"			JOIN issue_comment ON issue_comment.issue_event_id = issue_event.id\n" +
					"			WHERE issue_event.issue_id = o.unikid\n" +
					"			ORDER BY `timestamp` DESC\n" +
					"		) AS `%s`\n").formatted(translator.getText("Comments")));
		}
		// Only issues with source original or crm are read. The LEFT OUTER JOIN to object values
		// keeps issues without values as one row with NULLs. An issue is tied to a project when
		// name, system and client match and its date lies within start and end inclusive. The
		// WHERE on p.proj_name then drops issues that match no selected project. formatted fills
		// the project list first, then the translated Timestamp alias used for sorting.
		statement.append("""
						FROM (
							SELECT c.*, d.object, d.felt, d.value FROM (
								SELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, `system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, description, proj_name
								FROM cehior_auth_header
								WHERE source IN ('original', 'crm')
							) AS c
						LEFT OUTER JOIN (
							SELECT unikid, object, felt, `value`
							FROM cehior_auth_obj_value
							) AS d
						ON c.unikid = d.unikid
						) AS o
						LEFT OUTER JOIN (
							SELECT p.proj_name, p.system, p.client, p.start_date, p.end_date
							FROM cehior_auth_proj_header as p
						) AS p ON p.proj_name=o.proj_name
						AND p.system=o.system AND p.client=o.client AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date
						LEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible
					WHERE p.proj_name IN ('%s')
					ORDER BY p.proj_name ASC, `%s` DESC, o.serial_no DESC;
				""".formatted(projects, translator.getText("Timestamp")));
		return statement.toString();
	}

	/**
	 * Unlike the details report, it reads every source, adds the master column, leaves the Project
	 * alias untranslated and renames felt to field. Sorting by tcode, object, serial number, field
	 * and value puts issues on the same object next to each other.
	 */
	private String getIssueSimilar(){
		Log.log("Statement "+"getIssueSimilar");
		StringBuilder statement = new StringBuilder("SELECT p.proj_name AS `Project`, \n");
		statement.append((params.getBoolean("Description") ?
		" o.description AS `" + translator.getText("Description") + "`, \n" : ""));
		statement.append("	o.tcode AS `" + translator.getText("Tcode/Service") + "`, \n" +
			"			o.object AS `" + translator.getText("Object") + "`, \n" +
            "			o.field AS `" + translator.getText("Field") + "`, \n" +
            "			o.value AS `" + translator.getText("Value") + "`, \n" +
			"			o.serial_no AS `" + translator.getText("Issue") + "`, \n" +
			"			o.extissueno AS `" + translator.getText("Ext. issue no.") + "`, \n" +
			"			o.user AS `" + translator.getText("User") + "`, \n" +
			"			o.fornavn AS `" + translator.getText("First name") + "`, \n" +
			"			o.efternavn AS `" + translator.getText("Last name") + "`,\n" +
			"			CASE o.status 				WHEN 'new' THEN '" + translator.getText("New") +
			"'				WHEN 'analyze' THEN '" + translator.getText("Analysis") +
			"'				WHEN 'solved' THEN '" + translator.getText("Solved") +
			"'				WHEN 'rejected' THEN '" + translator.getText("Rejected") +
			"'				WHEN 'in_test' THEN '" + translator.getText("Test") +
			"'			END AS `" + translator.getText("Status") + "`, 			o.responsible AS `" + translator.getText("Responsible") +
			"`,\n			r.description AS `" + translator.getText("Responsible text") + "`,\n" +
			"			o.master AS `" + translator.getText("Master") + "`,\n" +
			"			o.system AS `" + translator.getText("System") + "`, \n" +
      		"			o.client AS `" + translator.getText("Client") + "` \n");

      	if(params.getBoolean("Comments")){
    		// With the LEFT JOIN, an event without a comment gives a NULL CONCAT, which
    		// GROUP_CONCAT skips, so only commented events appear.
    		statement.append(", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', "+
    				"issue_comment.comment) SEPARATOR '"+System.lineSeparator()+"') "+
    				"		FROM issue_event "+
    				"		LEFT JOIN issue_comment ON issue_comment.issue_event_id = issue_event.id "+
    				"		WHERE issue_event.issue_id = o.unikid "+
    				"		ORDER BY `timestamp` DESC "+
    				"	) AS `"+translator.getText("Comments") + "` \n");
		}
		statement.append("FROM ( "+
		"	SELECT c.*, d.object, d.field, d.value \n"+
		"	FROM ( \n"+
		"		SELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, `system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, master, description, proj_name \n"+
		"		FROM cehior_auth_header \n"+
		"	) AS c \n"+
		"	LEFT OUTER JOIN ( \n"+
		"		SELECT unikid, object, felt field, value FROM cehior_auth_obj_value \n"+
		"	) AS d ON c.unikid = d.unikid \n"+
		") AS o \n"+
		"LEFT OUTER JOIN ( \n"+
		"	SELECT p.proj_name, p.system, p.client, p.start_date, p.end_date \n"+
		"	FROM cehior_auth_proj_header as p \n"+
		") AS p ON p.proj_name=o.proj_name AND p.system=o.system AND p.client=o.client AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date \n"+
		"LEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \n"+
		"WHERE p.proj_name IN ('"+projects+"') \n"+
		"ORDER BY o.tcode, o.object, o.serial_no, o.field, o.value ;");
		return statement.toString();
	}

	/**
	 * One row per test role and tcode. The inner join to the role tcode table keeps only tcodes
	 * flagged test='X'. User names and use rows are left-joined, so missing entries do not remove
	 * the row. Status checks accepted first, then notaccepted, then hits of 0 for Not started,
	 * otherwise Started.
	 */
	private String getTestUser(){
		Log.log("Statement "+"getTestUser");
		String statement = "SELECT a.proj_name AS `"+translator.getText("Project")+"`, "+
			"	a.user `" + translator.getText("User") + "`, "+
			"	first_name AS `" + translator.getText("First name") + "`, "+
			"	last_name AS `" + translator.getText("Last name") + "`, "+
			"	a.rolle AS `"+translator.getText("Role")+"`, "+
			" 	b.tcode AS `"+translator.getText("Tcode/Service")+"`, "+
			"	IF(test_stat='accepted','" + translator.getText("Accepted") +
			"',  		IF(test_stat='notaccepted','" + translator.getText("Rejected") +
			"',  			IF(hits=0,'" + translator.getText("Not started") +
			"','" + translator.getText("Started") + "') "+
			"		) "+
			"	) AS `" + translator.getText("Status") + "`, "+
			"	hits AS `" + translator.getText("Dynpros") + "`, "+
			"	a.system AS `" + translator.getText("System") + "`,  "+
			"	a.client AS `" + translator.getText("Client") + "`"+
			" FROM cehior_auth_proj_test_roller AS a "+ //only test roles are shown
			" 	INNER JOIN cehior_auth_proj_roller_tcode AS b "+//only test roles with tcode
			"		ON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.rolle=b.rolle "+
			"	LEFT JOIN cehior_auth_proj_test_user AS c "+
			"		ON a.proj_name=c.proj_name AND a.system=c.system AND a.client=c.client AND a.user=c.test_user "+
			"	LEFT JOIN cehior_auth_proj_test_rolle_use AS d "+ 
			"		ON a.proj_name=d.proj_name AND a.system=d.system AND a.client=d.client AND a.user=d.bruger AND a.rolle=d.rolle AND b.tcode = d.tcode "+
			"WHERE "+
			"	a.proj_name IN ('"+projects+"') AND "+
			"	a.rolle NOT LIKE '/APPLISOL/%' AND "+//skip /APPLISOL/ roles
			"	b.test='X' "+ //only test_cases
			"ORDER BY a.proj_name, a.system, a.client, a.user, a.rolle, b.tcode "+
			"";
		return statement;
	}
	
	/**
	 * One row per test role assignment. The person details and initial password come from the test
	 * user table, and counts come from d, which aggregates use rows per project, system, client,
	 * user and role. Here stat has no value 4, because rows come from the use table itself. A role
	 * with no use rows gets NULL for every count and for % Completed.
	 */
	private String getTestOverview(){
		Log.log("Statement "+"getTestOverview");
		String statement = "SELECT " +
		"		a.proj_name AS `"+translator.getText("Project")+"`, \n"+
		"		a.user AS `" + translator.getText("User") + "`,\n"+
		"		b.first_name AS `" + translator.getText("First name") + "`,\n"+ 
		"		b.last_name AS `" + translator.getText("Last name") + "`,\n"+ 
		"		b.pw AS `" + translator.getText("Initial password") + "`,\n"+
		"		a.rolle AS `"+translator.getText("Role")+"`,\n"+
		"		ST AS `"+translator.getText("Tcodes total")+"`, \n"+
		"		S0 AS `"+translator.getText("Tcodes not started")+"`, \n"+
		"		S1 AS `"+translator.getText("Tcodes started")+"`, \n"+
		"		S3 AS `"+translator.getText("Tcodes rejected")+"`, \n"+
		"		S2 AS `"+translator.getText("Tcodes accepted")+"`, \n"+
		"		FLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`,\n"+
		"		a.system AS `" + translator.getText("System") + "`, \n"+
		"		a.client AS `" + translator.getText("Client") + "` \n"+
		"	FROM cehior_auth_proj_test_roller AS a\n"+
		"		LEFT JOIN cehior_auth_proj_test_user AS b\n"+
		"			ON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.user=b.test_user\n"+
		"		LEFT JOIN "+
		"(SELECT proj_name, `system`, client, bruger, rolle,\n"+
		"			COUNT(tcode) as ST,\n"+
		"			SUM(CASE stat WHEN 0 THEN 1 ELSE 0 END) as S0,\n"+
		"			SUM(CASE stat WHEN 1 THEN 1 ELSE 0 END) as S1,\n"+
		"			SUM(CASE stat WHEN 2 THEN 1 ELSE 0 END) as S2,\n"+
		"			SUM(CASE stat WHEN 3 THEN 1 ELSE 0 END) as S3\n"+
		"		FROM (SELECT proj_name, `system`, client, bruger, rolle, tcode,  "+ 
		"			if(test_stat='accepted',2,if(test_stat='notaccepted',3,if(hits=0,0,1))) stat "+
		"			FROM cehior_auth_proj_test_rolle_use\n"+
		"			WHERE proj_name in ('"+projects+"')\n"+
		"			GROUP BY proj_name, `system`, client, bruger, rolle, tcode "+
		"			ORDER BY proj_name, `system`, client, bruger, rolle "+
		"		) AS c "+
		"		GROUP BY proj_name, `system`, client, bruger, rolle "+
		"	) AS d ON"+
		"			d.proj_name = a.proj_name AND d.system = a.system AND d.client = a.client AND d.bruger = a.user AND d.rolle = a.rolle"+
		" WHERE a.proj_name in ('"+projects+"') AND a.rolle NOT LIKE '/APPLISOL/%'\n"+
		"ORDER BY a.proj_name, a.system, a.client, a.user, a.rolle ;";
		return statement;
	}


    /**
     * Lists issues from original or crm sources whose proj_name is NULL or empty. There is no
     * project join and no project column, and the rest mirrors the project issue details query.
     */
    private String getIssueDetailsNonProject() {
        Log.log("Statement " + "getIssueDetails");
        StringBuilder statement = new StringBuilder("SELECT ");
        statement.append(params.getBoolean("Description") ?
                " o.description AS `" + translator.getText("Description") + "`, " : "");
        statement.append("\n" +
                "		STR_TO_DATE(CONCAT(o.dato, ' ', o.tid), '%Y%m%d %H%i%s') AS `"+
                translator.getText("Timestamp") + "`, \n" +
                "		o.responsible AS `" + translator.getText("Responsible") + "`, \n" +
                "		r.description AS `" + translator.getText("Responsible text") + "`,\n" +
                "		o.tcode AS `" + translator.getText("Tcode") + "`, \n" +
                "		o.object AS `" + translator.getText("Object") + "`, \n" +
                "     o.felt AS `" + translator.getText("Field") + "`, \n" +
                "     o.value AS `" + translator.getText("Value") + "`, \n" +
                "		CASE o.status 			WHEN 'new' THEN '" + translator.getText("New") +
                "'			WHEN 'analyze' THEN '" + translator.getText("Analysis") +
                "'			WHEN 'solved' THEN '" + translator.getText("Solved") +
                "'			WHEN 'rejected' THEN '" + translator.getText("Rejected") +
                "'			WHEN 'in_test' THEN '" + translator.getText("Test") +
                "'		END AS `" + translator.getText("Status") + "`, \n" +
                "		o.serial_no AS `" + translator.getText("Issue") + "`, \n" +
                "		o.container AS `" + translator.getText("T.C.") + "`, \n" +
                "		o.user AS `" + translator.getText("Username") + "`, \n" +
                "		o.fornavn AS `" + translator.getText("First name") + "`, \n" +
                "		o.efternavn AS `" + translator.getText("Last name") + "` \n");
        // Same comment aggregation as the project details report; the separate newline keeps FROM
        // on its own line.
        if(params.getBoolean("Comments")){
            statement.append(", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', "+
                    "issue_comment.comment) SEPARATOR ' "+System.lineSeparator()+"') "+
                    "		FROM issue_event "+
                    "		JOIN issue_comment ON issue_comment.issue_event_id = issue_event.id "+
                    "		WHERE issue_event.issue_id = o.unikid "+
                    "		ORDER BY `timestamp` DESC "+
                    "	) AS `"+translator.getText("Comments") + "` ");
            statement.append("\n");
        }
        // The \s escape keeps a trailing space that a text block would otherwise strip from the
        // end of the line.
        statement.append("""
						FROM (
							SELECT c.*, d.object, d.felt, d.value FROM (
								SELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, `system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, description, proj_name
								FROM cehior_auth_header
								WHERE source IN ('original', 'crm') AND (proj_name IS NULL OR LENGTH(proj_name) = 0)) AS c
							LEFT OUTER JOIN (
								SELECT unikid, object, felt, `value`
								FROM cehior_auth_obj_value
							) AS d
							ON c.unikid = d.unikid
						) AS o\s

				""");

        // Results are ordered by the translated Timestamp alias, newest first, with serial number
        // as the tie-breaker.
        statement.append("\tLEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \n" +
                "ORDER BY `"+translator.getText("Timestamp")+"` DESC, o.serial_no DESC;");
        return statement.toString();
    }
	
	
}
