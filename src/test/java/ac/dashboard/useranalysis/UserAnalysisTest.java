/*
 * Runs the user compliance dashboard for ACX, a system without nightly-job settings, and checks
 * the violation written to its legacy table, the history row of added, deleted and found
 * violations, and the first data row of the English workbook, whose Data sheet is read back with
 * Apache POI.
 */
package ac.dashboard.useranalysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import ac.dashboard.AcdData;
import cn.Config;
import cn.DB;
import cn.Run;

/** Job 21: the user compliance dashboard, task type 9. */
class UserAnalysisTest {

	/** ACX has no nightly-job settings, so the built-in ones (with their language) apply. */
	@Test
	void fillsTheLegacyTableItsHistoryAndTheWorkbookWithoutNightlyJobSettings() throws Exception {
		AcdData.load();
		int task = AcdData.task(9, "ACX", "{\"system\":\"ACX\",\"client\":\"100\"}");

		assertEquals(0, Run.program("ac.dashboard.useranalysis.UserAnalysis", "taskid=" + task));

		assertArrayEquals(new String[] { "ACXUSER1 ACXMSG" }, DB.getOneTextColumn("SELECT CONCAT(u.user, ' ', r.signature) "
				+ "FROM sod_legacy_acx_100 l JOIN um_user u ON u.id = l.user_id JOIN sod_rule r ON r.id = l.risk_id"));
		// One violation found and added, none deleted, gives "1 0 1".
		assertEquals("1 0 1", DB.getOne("SELECT CONCAT(added, ' ', deleted, ' ', found) FROM sod_dashboard_legacyhistory WHERE `system` = 'ACX'"));
		try (Workbook workbook = WorkbookFactory.create(new File(Config.getReportPath() + "AC_UserCompliance_ACX_100_en.xlsx"))) {
			assertNotNull(workbook.getSheet("Selections"));
			// Row 1 is the first row under the header; its cells are flattened to "a|b|...|" for
			// the prefix and contains checks.
			String row = text(workbook.getSheet("Data").getRow(1));
			assertTrue(row.startsWith("Critical Roles|ACX roles|ACXMSG|") && row.contains("|ACXUSER1|"), row);
		}
	}

	/**
	 * Row.forEach visits only cells that exist in the sheet, so cells never written add no
	 * separator; every visited cell, the last included, is followed by '|'.
	 */
	private static String text(Row row) {
		StringBuilder text = new StringBuilder();
		row.forEach(cell -> text.append(cell.toString()).append('|'));
		return text.toString();
	}
}
