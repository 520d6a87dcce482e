/*
 * Loads AcData, fills the ACR/100 usage table made from um_usage_template, runs the sudden-use
 * job, and checks the monitor rows it stores for today.
 */
package ac.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ac.AcData;
import cn.DB;
import cn.Run;

/** Job 20: first use of a critical tcode in the last three days, after none in the 87 days before. */
class CriticalTcodeSuddenUseTest {

	@Test
	void suddenUseOfACriticalTcodeIsStoredWithTheUseBeforeIt() {
		AcData.load();
		// CARL's SU01 use today follows nothing within 87 days, so it counts as sudden. ALICE's
		// use 30 days ago rules her out, and BOB's FB01 is not a critical tcode.
		Run.sql("CREATE TABLE IF NOT EXISTS um_usage_acr_100 LIKE um_usage_template", "DELETE FROM um_usage_acr_100",
				"INSERT INTO um_usage_acr_100 (`user`, tcode, `date`) VALUES ('ACR_CARL', 'SU01', CURDATE()), ('ACR_CARL', 'SU01', CURDATE() - INTERVAL 150 DAY), "
						+ "('ACR_CARL', 'SU01', CURDATE() - INTERVAL 200 DAY), ('ACR_ALICE', 'SU01', CURDATE()), ('ACR_ALICE', 'SU01', CURDATE() - INTERVAL 30 DAY), "
						+ "('ACR_BOB', 'FB01', CURDATE())");

		assertEquals(0, Run.program("ac.dashboard.CriticalTcodeSuddenUse", "system=ACR", "client=100"));

		// A difference of 150 rather than 200 shows that last_date is the most recent earlier use.
		assertEquals(AcData.carl + " " + AcData.su01 + " 150", DB.getOne("SELECT GROUP_CONCAT(user_id, ' ', tcode_id, ' ', DATEDIFF(`date`, last_date)) "
				+ "FROM sod_crit_tcode_monitor WHERE `date` = CURDATE() AND tcode_id IN (SELECT id FROM um_tcode WHERE `system` = 'ACR')"));
	}
}
