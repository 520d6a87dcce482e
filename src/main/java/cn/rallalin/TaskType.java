/*
 * Integer codes stored in queue_task's type column. TaskHandler, Task.getExecutionPath and
 * TaskController's priority groups all match tasks against these codes.
 */
package cn.rallalin;

public final class TaskType {
	public static final int UM_REPORT 					= 0;
	
	public static final int UM_DASHBOARD 				= 1;

	public static final int AC_REPORT 					= 7;
	public static final int AC_DASHBOARD_USER 			= 9;
	public static final int AC_NOTIFICATION 			= 11;
		
	public static final int APM_REPORT					= 13;
	public static final int APM_SCHEDULER				= 14;
	
	public static final int CN_DATACLEANER 				= 17;
	/**
	 * CN_SCHEDULER and IC_AC_AUTO_REPORT below both equal 18, so code that switches on the type
	 * cannot tell them apart.
	 */
	public static final int CN_SCHEDULER				= 18;
	
	public static final int IC_AC_AUTO_REPORT			= 18;	
	
	public static final int AC_DASHBOARD_ROLE 			= 19;
	
	public static final int AC_DASHBOARD_USERREPORT 	= 21;
	public static final int AC_DASHBOARD_REPORTXTAB 	= 22;
	public static final int AC_DASHBOARD_DATA 			= 23;
	
	public static final int AC_SIMULATION_REPORT		= 26;
	
	public static final int AC_SCHEDULE_REPORTS 		= 36;
	
	public static final int AC_TEST_EMAIL				= 42;
	
	public static final int IC_SCHEDULER				= 60;
	
	public static final int IC_NOTIFICATIONS			= 61;
}
