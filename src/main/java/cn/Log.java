/*
 * Writes timestamped lines to one shared writer, which starts on standard output and switches to
 * an appending UTF-8 file once open gets a name; debug lines read Config, so they show only after
 * the ini is loaded.
 */
package cn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's log: the file that logfile= names (appended to), else standard output. Set
 * debug=true in the ini for debug lines.
 */
public class Log {

	/**
	 * Autoflush makes each println reach the stream at once.
	 */
	private static PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
	private static String filename;

	static synchronized void open(String logfile) {
		if (logfile == null) return;
		try {
			// When opening fails, out and filename keep their earlier values.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, true), StandardCharsets.UTF_8), true);
			filename = logfile;
		} catch (IOException e) {
			System.err.println("Log: cannot open " + logfile + ": " + e);
		}
	}

	public static String getFilename() {
		return filename;
	}

	public static synchronized void log(String text) {
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
	}

	public static void logException(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The whole stack trace becomes one entry under a single timestamp.
		log(trace.toString());
	}

	public static boolean isDebug() {
		return Boolean.parseBoolean(Config.get("debug"));
	}

	public static void debug(String text) {
		if (isDebug()) log("DEBUG " + text);
	}

	public static synchronized void close() {
		out.flush();
		// Only a file writer is closed, so standard output stays open.
		if (filename != null) out.close();
	}
}
