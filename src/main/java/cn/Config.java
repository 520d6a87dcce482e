package cn;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The settings of the ini file that inifile= names (key=value lines, see backend.ini), loaded once
 * by Arguments.handle.
 */
public class Config {

	/**
	 * Properties.load adds to the keys already held, so a second load would override and merge
	 * rather than replace.
	 */
	private static final Properties settings = new Properties();
	private static String iniPath;
	private static String remoteUser;

	static void load(String path, String user) {
		iniPath = path;
		remoteUser = user;
		// Without inifile= nothing is loaded and every get answers null.
		if (path == null) return;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			settings.load(reader);
		} catch (IOException e) {
			// An unreadable file is only reported; the program goes on with no settings.
			System.err.println("Config: cannot read ini file " + path + ": " + e);
		}
	}

	/** The ini value of key, null when absent. */
	public static String get(String key) {
		String value = settings.getProperty(key);
		// Trimmed, so blanks at the end of an ini line do not count; an empty value stays "".
		return value == null ? null : value.trim();
	}

	public static String getIniPath() {
		return iniPath;
	}

	public static String getRemoteUser() {
		return remoteUser;
	}

	/** The report folder, ending in a separator. */
	public static String getReportPath() {
		String path = get("report.path");
		// E.g. "reports" gives "reports/", while "C:\reports\" is kept as it is.
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}

	public static String getJavaExecutionPath() {
		return get("java.path");
	}

	public static String getJavaStandardIncludes() {
		return get("java.includes");
	}

	public static String getJavaXmx() {
		return get("java.xmx");
	}

	/** The start heap of a child JVM: a quarter of its maximum. */
	public static String getJavaXms(long xmxBytes) {
		// E.g. an xmx of 2 GB (2147483648 bytes) gives "512m"; bytesToShortText cuts to whole
		// megabytes.
		return Memory.bytesToShortText(xmxBytes / 4);
	}

	public static String getFallbackLanguageISO() {
		return get("language.fallback");
	}

	/** The size cap of a CSV report in characters: writing stops there and the report is partial. */
	public static long getCSVlimit() {
		return Long.parseLong(get("csv.limit"));
	}

	/** The ini line feature.<name>=true|false, dflt when absent. */
	public static boolean isFeature(String name, boolean dflt) {
		String value = get("feature." + name);
		// Any text but "true" in any case counts as false, not as dflt; only a missing line gives
		// dflt.
		return value == null ? dflt : Boolean.parseBoolean(value);
	}
}
