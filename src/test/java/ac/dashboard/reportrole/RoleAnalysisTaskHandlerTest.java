/*
 * Runs the role compliance dashboard program for a type 19 task on ACD and checks the per-role
 * violation counts, today's dashboard role and group count rows, and that a workbook exists for
 * each document language, English and German.
 */
package ac.dashboard.reportrole;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import ac.dashboard.AcdData;
import cn.Config;
import cn.DB;
import cn.Run;

/** Job 22: the role compliance dashboard, task type 19. */
class RoleAnalysisTaskHandlerTest {

	/** ACD has nightly-job role settings and German as a second document language. */
	@Test
	void fillsTheRoleCountTablesAndAWorkbookPerActiveLanguage() {
		AcdData.load();
		int task = AcdData.task(19, "ACD", "{\"system\":\"ACD\",\"client\":\"100\"}");

		assertEquals(0, Run.program("ac.dashboard.reportrole.RoleAnalysisTaskHandler", "taskid=" + task));

		assertArrayEquals(new String[] { "ACD_CRIT 1 0", "ACD_OTHER 1 0" },
				DB.getOneTextColumn("SELECT CONCAT(role, ' ', violation_count, ' ', none_count) FROM sod_role_violation_count_acd_100 ORDER BY role"));
		// ACD_CRIT and ACD_OTHER are the two roles in violation out of three, both counted under
		// crit_role.
		assertEquals("3 2 2 0 0 0", DB.getOne("SELECT CONCAT_WS(' ', total_roles_in_system, total_roles_in_violation, crit_role, sod_role2, crit_tcode, sod_func) "
				+ "FROM sod_dashboard_rolecount WHERE `system` = 'ACD' AND `date` = CURDATE()"));
		// Sorted by rule type: crit_role has group 7101 with 2 roles, and the other three types
		// carry group 0 with count -1.
		assertArrayEquals(new String[] { "crit_role 7101 2", "crit_tcode 0 -1", "sod_func 0 -1", "sod_role2 0 -1" },
				DB.getOneTextColumn("SELECT CONCAT_WS(' ', rule_type, group_id, count) FROM sod_dashboard_groupcount_roles "
						+ "WHERE `system` = 'ACD' AND `date` = CURDATE() ORDER BY rule_type"));
		for (String language : new String[] { "en", "de" }) {
			assertTrue(new File(Config.getReportPath() + "AC_RoleCompliance_ACD_100_" + language + ".xlsx").isFile(), language);
		}
	}
}
