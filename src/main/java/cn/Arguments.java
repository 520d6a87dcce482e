package cn;

import java.util.HashMap;
import java.util.Map;

/**
 * The program arguments, separate key=value words. Words without '=' are left alone (csvToExcel
 * reads them itself). handle sets up Config and Log from inifile=, user= and logfile=.
 */
public class Arguments {

	private final Map<String, String> values = new HashMap<>();

	private Arguments(String[] args) {
		for (String arg : args) {
			int index = arg.indexOf('=');
			// index > 0 skips words that start with '=' (no key); only the first '=' splits, so
			// "a=b=c" gives key a and value "b=c". A repeated key keeps its last value.
			if (index > 0) values.put(arg.substring(0, index), arg.substring(index + 1));
		}
	}

	public static Arguments handle(String[] args) {
		Arguments arguments = new Arguments(args);
		Config.load(arguments.get("inifile"), arguments.get("user"));
		Log.open(arguments.get("logfile"));
		return arguments;
	}

	/** The value of key, null when absent. */
	public String get(String key) {
		return values.get(key);
	}

	/** The value of key as a number, -1 when absent or not a number. */
	public int getInt(String key) {
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so an absent key gives -1
			// as well; a real "-1" cannot be told apart from absent.
			return Integer.parseInt(values.get(key));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
