/*
 * Runs one task according to its type code. A few types call scheduler or notification code in
 * this JVM. Every other type launches a child JVM whose program comes from getExecutionPath, with
 * config and task arguments and a log file per task, and counts exit code 0 as success. executeJVM
 * sizes the child heap from available memory and records the child's pid in the task attributes.
 * It reads both output streams, and when either mentions insufficient memory it retries after
 * waiting longer each time.
 */
package cn.rallalin;

import apm.notification.Scheduler;

import cn.Config;
import cn.Log;
import cn.Memory;

import ic.Notifications;

import java.io.IOException;
import java.io.InputStreamReader;

public class TaskHandler {

	public static boolean handle(Task task) {

		boolean success = false;

		switch (task.type) {
		case TaskType.APM_SCHEDULER:
			success = Scheduler.schedule();
			break;
		case TaskType.IC_NOTIFICATIONS:
			int check_id = task.getParameters().getInt("check_id");
			success = Notifications.statusUpdateV2(check_id);
			break;
		// IC_AC_AUTO_REPORT and CN_SCHEDULER share the value 18, so every type-18 task runs
		// ic.Scheduler.
		case TaskType.IC_AC_AUTO_REPORT:	
		case TaskType.IC_SCHEDULER:
			 	success = ic.Scheduler.schedule(task);
			break;			
		default:
			String program = task.getExecutionPath();
			// An unknown type leaves success false, so the controller marks the task failed.
			if (program == null) {
				Log.log("No valid task type: '" + task.type + "'");
				break;
			}
			// The command is built as includes, program, the arguments from getChildArguments,
			// then logfile set to the log name plus "_<id>.log"; task 5 gets a log name ending in
			// _5.log.
			success = executeJVM(Config.getJavaStandardIncludes() + " " + program + " " + getChildArguments(task) + "logfile=" + Log.getFilename() + "_" + task.id + ".log", task) == 0;

		}

		return success;
	}

	/**
	 * The arguments that every child JVM of a task gets before its log file.
	 */
	public static String getChildArguments(Task task) {
		// The trailing space keeps the logfile argument that follows separate from taskid.
		return "inifile=" + Config.getIniPath() + " user=" + Config.getRemoteUser() + " system=" + task.system + " client=" + task.client + " taskid=" + task.id + " ";
	}

	/**
	 * This static field holds the retry delay in seconds and is shared by all calls. It is reset
	 * to 5 after any outcome other than a memory retry.
	 */
	private static int WAIT = 5;
	
	public static int executeJVM(String executionString, Task task) {
		
		int exitcode = 0;
		
		try {
			String javaLocation = Config.getJavaExecutionPath();
			String javaMemory;
		    
		    // When less memory is free than the configured Xmx, the child gets the amount free
		    // after a 1.5 second pause minus 32M, with Xms derived from that figure.
		    if(Memory.getAvailableSystemMemory() < Memory.toBytes(Config.getJavaXmx()))
		    {
		    	//Not enough memory available. 
		    	Thread.sleep(1500);
		    	long xmx = (Memory.getAvailableSystemMemory() - Memory.toBytes("32M"));
		    	long xms = Memory.toBytes(Config.getJavaXms(xmx));		    	
		    	javaMemory = " -Xmx" + Memory.bytesToShortText(xmx) + " -Xms" + Memory.bytesToShortText(xms) + " ";
		    }	 		
		    else
		    	javaMemory = " -Xmx" + Config.getJavaXmx() + " -Xms" + Config.getJavaXms(Memory.toBytes(Config.getJavaXmx())) + " ";
	        
			Log.log("Starting java process: " + javaLocation + javaMemory + executionString);
			// Runtime.exec with one string splits the command on whitespace, so no single argument
			// may contain a space.
			Process process = Runtime.getRuntime().exec(javaLocation + javaMemory + executionString);			
			
			// Callers may pass a null task, in which case no pid is stored.
			if(task != null) {			
		        long jpid = process.pid();
		        
				// Store the JVM pid in the task attributes.
		        Log.log("Registrering JVM pid: " + jpid);		
				// setJpid saves the attributes to the row at once.
				task.getAttributes().setJpid(jpid);
			}
			
			InputStreamReader isr = new InputStreamReader(process.getInputStream());

			InputStreamReader esr = new InputStreamReader(process.getErrorStream());
			
			
			char[] c1 = new char[1024];
			StringBuffer standardOutput = new StringBuffer();
			// Standard output is read in a thread of its own while standard error is read here, so
			// a child that fills either pipe first cannot block both sides.
			Thread outputReader = new Thread(() -> {
				try {
					for (int n1; (n1 = isr.read(c1)) > 0;)
					    standardOutput.append(c1, 0, n1);
				} catch (IOException e) {
					Log.logException(e);
				}
			});
			outputReader.start();
				
			
			char[] c2 = new char[1024];
			int n2 = 0;
			StringBuffer standardError = new StringBuffer();
			while ((n2 = esr.read(c2)) > 0) {
				 standardError.append(c2, 0, n2);
			}
			// Joining before reading standardOutput makes sure the reader thread has appended
			// everything.
			outputReader.join();
			
			Log.log("Standard output: " +standardOutput.toString());
			
			
			String errors = standardError.toString();
			
			if(errors.length() > 0 || standardOutput.toString().contains("insufficient memory")) {				
				Log.log("Error output: " +errors);
				if(errors.contains("insufficient memory") || standardOutput.toString().contains("insufficient memory")) {
					// Delays run 10, 20, 40 ... 640, 1280; a failure after the 1280 wait stops the
					// retrying, so there are at most eight retries after the first run.
					if(WAIT < 1000) {
						WAIT *= 2;		
						Log.log("JOB FAILED! WILL RETRY IN " + WAIT + " seconds!");
						Log.log("Job failed due to insuffient memory available. Will wait " + WAIT + " seconds before retrying." );
						
						//sleep for awhile before trying again.
						try {
							Thread.sleep(WAIT * 1000);
						} catch (Exception e) {
							Log.log("SLEEPING THREAD FOR " + WAIT + " SECONDS FAILED!!!");
							Log.logException(e);
						}						
						Log.log("Retrying...");
						// The retry's exit code is returned directly, and this process is not
						// waited for.
						return executeJVM(executionString, task);
					}else {
						Log.log("JOB FAILED! NOT RETRYING AGAIN!");
						WAIT = 5;
						// Giving up returns 1 without waiting for the process.
						return 1;
					}
				}
				
				//Not memory failure.
				WAIT = 5;
			}
			else {
				WAIT = 5;
			}

			// Only reached when no retry happened.
			exitcode = process.waitFor();
			Log.log("Standard exit " + exitcode);			
		} catch (Exception e) {
			Log.log("Task execution in TaskHandler.startTask failed!");
			Log.logException(e);
			// Any exception counts as exit code 1, which handle treats as failure.
			exitcode = 1;
		}		
	
		return exitcode;	
	}
	
	public static String getConverterExecutionString() {
		// The trailing space lets a caller append the converter's arguments.
		return Config.getJavaStandardIncludes() + " csvToExcel ";
	}
}
