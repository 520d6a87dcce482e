/*
 * Checks the single-task runner and the queue controller, both started in their own JVM. queue()
 * inserts a waiting task on system TSK and returns its id. The controller test first marks every
 * existing task as status 2 so that only its three new tasks are pending.
 */
package cn.rallalin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import cn.DB;
import cn.Run;

/** Jobs 1 and 2: one task, and the controller that runs the queue to its end. */
class TaskTest {

	/**
	 * Status 0 and class 'nc' make the row a waiting task. The newest id is taken to be this
	 * insert.
	 */
	static int queue(int type, String params) {
		Run.sql("INSERT INTO queue_task (`type`, `user`, `system`, `client`, params, `status`, `class`, created) VALUES ("
				+ type + ", 'tester', 'TSK', '100', '" + params + "', 0, 'nc', NOW())");
		return DB.getOneInt("SELECT MAX(id) FROM queue_task");
	}

	@Test
	void taskOfAnUnknownTypeIsNotDone() throws Exception {
		int id = queue(99, "{}");
		// An unknown type ends with exit code 2 and a log line naming the type.
		assertEquals(2, Run.program("cn.rallalin.Task", "taskid=" + id));
		assertTrue(Files.readString(Path.of(Run.log("cn.rallalin.Task"))).contains("No valid task type: '99'"));
	}

	@Test
	void controllerRunsEveryQueuedTaskToAFinalStatusAndStops() {
		// Without this, leftover pending tasks from other tests would also be run by the
		// controller.
		Run.sql("UPDATE queue_task SET `status` = 2");
		int first = queue(17, "{}");
		int report = queue(0, "{\"type\":\"X\",\"language\":\"en\"}");
		int apm = queue(14, "{}");

		// The controller is started with the first task's id and is expected to work through all
		// three queued rows and exit 0.
		assertEquals(0, Run.program("cn.rallalin.TaskController", "taskid=" + first));

		// Type 17 with empty params, and the type 0 report with type "X", must end failed. The APM
		// notification task must complete.
		assertEquals(Task.STATUS_FAILED, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + first));
		assertEquals(Task.STATUS_FAILED, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + report));
		assertEquals(Task.STATUS_COMPLETE, DB.getOneInt("SELECT `status` FROM queue_task WHERE id = " + apm));
		// Every run must record an end time no earlier than its start.
		assertEquals(3, DB.getOneInt("SELECT COUNT(*) FROM queue_task WHERE id IN (" + first + ", " + report + ", " + apm + ") AND `end` >= `start`"));
	}
}
