package cn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Test helper: the database of test.ini for setting up and reading data in the test, and the
 * programs started as their users start them, in a JVM of their own.
 */
public class Run {

	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	public static final String INI = "src/test/resources/test.ini";

	static {
		// Loads the ini into this JVM so Config and DB work here. Also makes the report directory
		// the programs write to.
		Arguments.handle(new String[] { "inifile=" + INI });
		new File(Config.getReportPath()).mkdirs();
	}

	/** Runs each statement on the test database. */
	public static void sql(String... statements) {
		for (String statement : statements) {
			// A negative count means failure. Zero affected rows is accepted, since deleting
			// absent rows is normal.
			if (DB.update(statement) < 0) throw new IllegalStateException("SQL failed: " + statement);
		}
	}

	/** Starts java className inifile=test.ini logfile=target/test-logs/<className>.log (new) args; answers its exit code. */
	public static int program(String className, String... args) {
		try {
			new File("target/test-logs").mkdirs();
			// Deleted first so log checks see only this run.
			new File(log(className)).delete();
			// ':' as the path separator suits Unix only. The java launcher expands the wildcard to
			// the jars.
			List<String> command = new ArrayList<>(List.of("java", "-cp", "target/classes:target/lib/*", className,
					"inifile=" + INI, "logfile=" + log(className)));
			command.addAll(List.of(args));
			// waitFor has no timeout, so a hanging program hangs the test.
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A started SMTP server on the ini's port, for the programs' mails; stop it after the test. */
	public static GreenMail smtp() {
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(Config.get("smtp.port")), "127.0.0.1", "smtp"));
		smtp.start();
		return smtp;
	}

	/** The log file of a program started by program(). */
	public static String log(String className) {
		return "target/test-logs/" + className + ".log";
	}
}
