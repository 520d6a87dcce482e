/*
 * Builds one report row in a fixed-size array of cells and sends it to its CSVfile as a single
 * semicolon-joined line. The add methods fill cells from a moving index, and set writes one cell
 * without moving it. start and reset let a row keep a fixed leading part while the trailing cells
 * are refilled and written repeatedly. Writes flush through CSVfile.writeFormattedLine. The static
 * helpers also format lines for CSVfile.
 */
package cn.fendalix;

import cn.Log;

public class CSVline {
	private final CSVfile csv;
	private final String[] content;
	private int index = 0;
	private int startIndex = 0;

	public CSVline(CSVfile csv, int length) {
		this.csv = csv;
		this.content = new String[length];
		Log.log("CSVline created for " + csv.getFilename() + " with a length of " + content.length);
	}

	public int getLength() {
		return content.length;
	}

	/**
	 * Extra values past the array end are logged and dropped rather than thrown.
	 */
	public void add(String s) {
		if (index < content.length) {
			content[index++] = CSVline.formatCSVcontent(s);
		} else {
			Log.log("CSVline add() is trying to set index " + index + " in a " + content.length + " array. Data: '" + s + "'.");
		}
	}

	/**
	 * All or nothing: if the whole batch does not fit, none of it is stored.
	 */
	public void add(String[] ss) {
		if ((index + ss.length) <= content.length) {
			for (String s : ss) {
				content[index++] = CSVline.formatCSVcontent(s);
			}
		} else {
			Log.log("CSVline add([]) is trying to add " + ss.length + " to index " + index + " in a " + content.length + " array. Data: '" + String.join(", ", ss) + "'.");
		}
	}

	/**
	 * Stores values as given, so callers must pass text already quoted by formatCSVcontent.
	 */
	public void addFormatted(String[] ss) {
		if ((index + ss.length) <= content.length) {
			for (String s : ss) {
				content[index++] = s;
			}
		} else {
			Log.log("CSVline addFormatted() is trying to add " + ss.length + " to index " + index + " in a " + content.length + " array. Data: '" + String.join(", ", ss) + "'.");
		}
	}

	public void set(int i, String string) {
		if (i < content.length)
			content[i] = CSVline.formatCSVcontent(string);
		else
			Log.log("CSVline set() is trying to set index " + i + " in a " + content.length + " array. Data: '" + string + "'.");
	}

	/**
	 * The passed prefix must be no longer than the row; later adds continue right after it.
	 */
	public void start(String[] content) {
		System.arraycopy(content, 0, this.content, 0, content.length);
		startIndex = content.length;
		index = startIndex;
	}

	/**
	 * Remembers the startIndex, so when "reset" is called, the CSVline is back at startindex.
	 */
	public void start() {
		startIndex = index;
	}

	/**
	 * Returns the CSVline index to the remembered startIndex and sets any content after index == "".
	 */
	public void reset() {
		index = startIndex;
		while (index < content.length) {
			content[index] = "";
			index++;
		}
		index = startIndex;
	}

	/**
	 * Only the positions are rewound; old cell text stays until it is overwritten or a reset
	 * blanks it.
	 */
	public void clear() {
		index = 0;
		startIndex = 0;
	}

	public boolean write() {
		// Rewinds to 0 rather than startIndex, and the cell contents are kept, not cleared.
		index = 0;
		return csv.writeFormattedLine(CSVline.formatCSVline(content));
	}

	public boolean write(String[] content) {
		index = 0;
		String[] data = new String[content.length];
		for (int i = 0 ; i < content.length ; i++) {
			data[i] = CSVline.formatCSVcontent(content[i]);
		}
		return csv.writeFormattedLine(CSVline.formatCSVline(data));
	}

	public static String formatCSVline(String[] content) {
		// A separator also follows the last cell: two quoted cells a and b become "a";"b";
		// followed by a newline.
		return String.join(";", content) + ";\n";
	}

	/**
	 * The newline "a\nb" becomes "a b", the quote in ab"c becomes abc, and each result is wrapped
	 * in quotes; a null value becomes an empty quoted cell.
	 */
	public static String formatCSVcontent(String data) {
		String escapedData;
		if (data != null) {
			escapedData = data.replaceAll("\n", " ");

			if(data.contains("\"")) {
				escapedData = escapedData.replaceAll("\"", "");
			}
			return "\"" + escapedData + "\"";
		} else {
			return "\"\"";
		}
	}

	@Override
	public String toString() {
		return String.join(" | ", content);
	}
}
