/*
 * Builds the ACR/100 access-control fixture with plain SQL and keeps the generated ids in static
 * fields for other tests. It also offers helpers to queue tasks, name report files, read report
 * CSVs and workbooks, and derive ini files. load() first deletes ACR child rows and then their
 * parents. It then inserts auth fields, auth objects, tcodes, roles, auths, users, risks,
 * functionalities and activities in dependency order, each id coming from insert(). The static ids
 * mean something only after load() has run; until then they hold Java's default 0.
 */
package ac;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import cn.Config;
import cn.DB;
import cn.Run;

/**
 * The AC test data of system ACR, client 100, made afresh by load(): one risk of each kind with its
 * roles, tcodes, functionalities, activities, auth objects and fields, and users with roles.
 * ALICE has the critical role Z_CRIT, CARL has it through composite Z_COMP (with Z_ADMIN and its
 * critical tcode SU01), BOB has Z_PAY and Z_VEND (the SoD role risk and the SoD functionality risk
 * FB01 with F_BKPF_BUK ACTVT 01 against FK01; Z_PAY has BUKRS 1000 too), DORA has Z_VEND alone.
 * Z_CRIT has SAP* step 3 and one assignment.
 */
public class AcData {

	/**
	 * Both are complete SQL string literals, quotes included, ready to be concatenated into
	 * statements.
	 */
	public static final String S = "'ACR'", C = "'100'";
	public static int alice, bob, carl, zPay, zVend, zAdmin, zComp, pay, vend, fbAct, fkAct, su01, tcd, bukrs, sTcode;
	public static int crit, sodRole, critTcode, sodFunc;

	/** Runs the insert and answers its generated id. */
	public static int insert(String sql) {
		Run.sql(sql);
		// LAST_INSERT_ID answers the id generated by the most recent insert, so this call must
		// follow the insert immediately.
		return DB.getOneInt("SELECT LAST_INSERT_ID()");
	}

	/** Queues a task of system ACR, client 100 and answers its id. */
	public static int task(int type, String user, String params, String attributes) {
		// The task gets status 0 and class 'nc'. params and attributes go between quotes as they
		// are, so they must not contain a single quote.
		return insert("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes, `status`, `class`) VALUES (" + type + ",'" + user
				+ "'," + S + "," + C + ",'" + params + "','" + attributes + "',0,'nc')");
	}

	/** The report folder's file of that name. */
	public static String report(String name) {
		// Joined without adding a separator.
		return Config.getReportPath() + name;
	}

	/** The report folder's file of that name, deleted so that the program must write it anew. */
	public static String fresh(String name) throws Exception {
		Files.deleteIfExists(Path.of(report(name)));
		return report(name);
	}

	/** The cells of each line of a report CSV ("a";"b";). */
	public static List<String[]> csv(String file) throws Exception {
		List<String[]> rows = new ArrayList<>();
		// Strips the leading quote and the trailing quote and semicolon, then splits on the
		// quote-semicolon-quote separator. The limit -1 keeps empty trailing cells; for example
		// "a";"";" yields [a, ""]. A line shorter than two characters makes substring throw.
		for (String line : Files.readAllLines(Path.of(file))) rows.add(line.substring(1, line.length() - 2).split("\";\"", -1));
		return rows;
	}

	/** The cells of each row of a workbook's sheet, as text. */
	public static List<String[]> sheet(String file, int sheet) throws Exception {
		List<String[]> rows = new ArrayList<>();
		// Opens the file read-only with no password, so reading never rewrites the report.
		try (Workbook workbook = WorkbookFactory.create(new File(file), null, true)) {
			// POI's row and cell iterators skip rows and cells that are not defined, so a blank
			// cell shifts later cells to the left in the array.
			for (Row row : workbook.getSheetAt(sheet)) {
				List<String> cells = new ArrayList<>();
				// DataFormatter gives each cell's text as its format shows it, so numbers come
				// back as displayed text.
				for (Cell cell : row) cells.add(new DataFormatter().formatCellValue(cell));
				rows.add(cells.toArray(new String[0]));
			}
		}
		return rows;
	}

	/** test.ini with one setting changed, written to target/<name>.ini; answers its path. */
	public static String ini(String name, String key, String value) throws Exception {
		Path ini = Path.of("target", name + ".ini");
		// With (?m), ^ and $ match at each line, so the whole key=... line is replaced. If the key
		// is absent the file is copied unchanged. The key is read as a regex and the value as a
		// replacement string, so a $ or \ in the value is special.
		Files.writeString(ini, Files.readString(Path.of(Run.INI)).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
		return ini.toString();
	}

	static int role(String name, String type) {
		// The description is the role name followed by " role".
		return insert("INSERT INTO um_role (`system`, client, `role`, description, `type`) VALUES (" + S + "," + C + ",'" + name + "','" + name + " role','" + type + "')");
	}

	static void auth(int role, String auth, String object, String field, String low) {
		Run.sql("INSERT INTO um_role_auth (role_id, auth, object, field, low, high) VALUES (" + role + ",'" + auth + "','" + object + "','" + field + "','" + low + "','')");
	}

	static int user(String name, String mail, int... roles) {
		// Every user gets first name 'First', type 'A', and one um_user_role row per role passed.
		int id = insert("INSERT INTO um_user (`system`, client, `user`, first_name, last_name, mail, `type`) VALUES (" + S + "," + C + ",'" + name + "','First','" + name + "','" + mail + "','A')");
		for (int role : roles) Run.sql("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (" + id + "," + role + "," + S + "," + C + ")");
		return id;
	}

	static int risk(String signature, String type) {
		// Every risk goes into group 7100 with level High and warning_id 1.
		return insert("INSERT INTO sod_rule (`system`, client, group_id, rule_type, signature, name, description, risk_level, warning_id) VALUES ("
				+ S + "," + C + ",7100,'" + type + "','" + signature + "','Risk " + signature + "','About " + signature + "','High',1)");
	}

	static int activity(int functionality, int object, String low) {
		// Creates the activity with one field value at field_number 1 for the given object.
		int act = insert("INSERT INTO sod_activities (func_id) VALUES (" + functionality + ")");
		Run.sql("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (" + act + "," + object + ",1,'" + low + "')");
		return act;
	}

	public static void load() {
		String acr = " WHERE `system` = 'ACR'";
		// These child rows are found through their ACR parents, so they must be deleted before
		// those parents are removed below; afterwards the subqueries would find nothing.
		Run.sql("DELETE FROM um_role_auth WHERE role_id IN (SELECT id FROM um_role" + acr + ")",
				"DELETE FROM um_role_comp WHERE composite IN (SELECT id FROM um_role" + acr + ")",
				"DELETE FROM sod_activity_fieldvalues WHERE act_id IN (SELECT a.id FROM sod_activities a JOIN sod_functionalities f ON f.id = a.func_id AND f.`system` = 'ACR')",
				"DELETE FROM sod_activities WHERE func_id IN (SELECT id FROM sod_functionalities" + acr + ")",
				"DELETE FROM sod_risk_approver WHERE risk_id IN (SELECT id FROM sod_rule" + acr + ")");
		for (String table : new String[] { "sod_crit_role", "sod_role", "sod_crit_tcode" })
			Run.sql("DELETE FROM " + table + " WHERE rule_id IN (SELECT id FROM sod_rule" + acr + ")");
		Run.sql("DELETE FROM sod_sod_func_func WHERE risk_id IN (SELECT id FROM sod_rule" + acr + ")",
				"DELETE FROM sod_crit_tcode_monitor WHERE tcode_id IN (SELECT id FROM um_tcode" + acr + ")");
		// Parent tables come last, once nothing refers to them.
		for (String table : new String[] { "um_user_role", "um_user", "um_role", "um_tcode", "sod_rule", "sod_functionalities", "sod_auth_object",
				"sod_auth_field", "sod_analysis_varbl", "sod_approvers", "sod_log", "sod_preventive_check", "settings_sod", "ac_workflow_header", "queue_task", "queued_reports" })
			Run.sql("DELETE FROM " + table + acr);
		// REPLACE works whether or not group 7100 already exists; the group is not among the rows
		// deleted above.
		Run.sql("REPLACE INTO sod_group (id, `system`, client, rule_type, name) VALUES (7100," + S + "," + C + ",'sod_func','ACR group')",
				"INSERT INTO settings_sod (`system`, client, workflow_notifications_email) VALUES (" + S + "," + C + ",'ac@acr.dk')");

		// The field ids are kept because the auth objects below refer to them in field1_id and
		// field2_id.
		tcd = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (" + S + "," + C + ",'TCD')");
		int actvt = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (" + S + "," + C + ",'ACTVT')");
		bukrs = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (" + S + "," + C + ",'BUKRS')");
		sTcode = insert("INSERT INTO sod_auth_object (`system`, client, object, field1_id) VALUES (" + S + "," + C + ",'S_TCODE'," + tcd + ")");
		// ACTVT is field 1 of F_BKPF_BUK and BUKRS is field 2.
		int bkpf = insert("INSERT INTO sod_auth_object (`system`, client, object, field1_id, field2_id) VALUES (" + S + "," + C + ",'F_BKPF_BUK'," + actvt + "," + bukrs + ")");
		// The ids of FB01 and FK01 are not kept; only SU01 is referred to later.
		insert("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES (" + S + "," + C + ",'FB01','Post document')");
		insert("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES (" + S + "," + C + ",'FK01','Create vendor')");
		su01 = insert("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES (" + S + "," + C + ",'SU01','User maintenance')");

		int zCrit = role("Z_CRIT", "S");
		zPay = role("Z_PAY", "S");
		zVend = role("Z_VEND", "S");
		zAdmin = role("Z_ADMIN", "S");
		zComp = role("Z_COMP", "C");
		Run.sql("UPDATE um_role SET star_category_step = 3 WHERE id = " + zCrit);
		auth(zPay, "P1", "S_TCODE", "TCD", "FB01");
		// Both field values belong to the same auth P2 of Z_PAY.
		auth(zPay, "P2", "F_BKPF_BUK", "ACTVT", "01");
		auth(zPay, "P2", "F_BKPF_BUK", "BUKRS", "1000");
		auth(zVend, "V1", "S_TCODE", "TCD", "FK01");
		auth(zAdmin, "A1", "S_TCODE", "TCD", "SU01");
		// Z_COMP contains Z_CRIT and Z_ADMIN, so CARL holds the critical role and SU01 only
		// through the composite.
		Run.sql("INSERT INTO um_role_comp (composite, single) VALUES (" + zComp + "," + zCrit + "), (" + zComp + "," + zAdmin + ")");
		alice = user("ACR_ALICE", "alice@acr.dk", zCrit);
		bob = user("ACR_BOB", "bob@acr.dk", zPay, zVend);
		carl = user("ACR_CARL", "carl@acr.dk", zComp);
		// DORA's id is not kept; she has only one side of the SoD conflict.
		user("ACR_DORA", "dora@acr.dk", zVend);

		crit = risk("ACR-CR", "crit_role");
		Run.sql("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (" + crit + "," + zCrit + ")");
		sodRole = risk("ACR-SR", "sod_role2");
		// list 1 and list 2 are the two opposing sides of the role conflict.
		Run.sql("INSERT INTO sod_role (rule_id, role_id, `list`) VALUES (" + sodRole + "," + zPay + ",1), (" + sodRole + "," + zVend + ",2)");
		critTcode = risk("ACR-CT", "crit_tcode");
		Run.sql("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (" + critTcode + "," + su01 + ")");
		sodFunc = risk("ACR-SF", "sod_func");
		// Only the SoD functionality risk gets an approver.
		int approver = insert("INSERT INTO sod_approvers (`system`, client, `user`, approver, email) VALUES (" + S + "," + C + ",'ACR_APP','Anne Approver','anne@acr.dk')");
		Run.sql("INSERT INTO sod_risk_approver (risk_id, approver_id) VALUES (" + sodFunc + "," + approver + ")");
		pay = insert("INSERT INTO sod_functionalities (`system`, client, name, description) VALUES (" + S + "," + C + ",'ACR pay','Pay invoices')");
		vend = insert("INSERT INTO sod_functionalities (`system`, client, name, description) VALUES (" + S + "," + C + ",'ACR vendor','Keep vendors')");
		Run.sql("INSERT INTO sod_sod_func_func (risk_id, sod_func_id) VALUES (" + sodFunc + "," + pay + "), (" + sodFunc + "," + vend + ")");
		fbAct = activity(pay, sTcode, "FB01");
		// Adds a second field value to the FB01 activity: F_BKPF_BUK field 1 (ACTVT) with value
		// 01.
		Run.sql("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (" + fbAct + "," + bkpf + ",1,'01')");
		fkAct = activity(vend, sTcode, "FK01");
	}
}
