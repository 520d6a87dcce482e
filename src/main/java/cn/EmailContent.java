package cn;

/**
 * HTML pieces for mail bodies. makeTableHeader opens a table and its header row and leaves the
 * table open; callers append rows of makeTableCell cells and close it with "</table>".
 */
public class EmailContent {

	/**
	 * Single quotes in the attributes, so these strings need no escaping in Java.
	 */
	private static final String TABLE_START = "<table style='border-collapse: collapse;' >";
	private static final String HEADER_ROW_START = "<tr style='font-family: sans-serif; font-size:.95em;'>";
	private static final String HEADER_CELL_START = "<th style='border: 1px solid lightgrey; padding: 2px 8px;'>";
	private static final String CELL_STYLE = "border: 1px solid lightgrey; padding: 2px 5px; ";

	/**
	 * Gives e.g. <td style='border: 1px solid lightgrey; padding: 2px 5px; font-style: italic;'>text</td>.
	 * The content is inserted as given, not escaped; null content gives an empty cell and a null
	 * or empty style only the standard border and padding.
	 */
	public static String makeTableCell(String content, String style) {
		// The caller's style comes after the standard one, so in CSS it can override the border or
		// padding.
		return "<td style='" + CELL_STYLE + (style == null ? Utils.EMPTYSTRING : style) + "'>"
				+ (content == null ? Utils.EMPTYSTRING : content) + "</td>";
	}

	/**
	 * Opens the table and writes one header row with every header passed through the translator.
	 * Same markup as ac.notification.NotificationEmail.makeTableHeaderWithDesign, without the
	 * design colours.
	 */
	public static String makeTableHeader(String[] headers, Translator translator) {
		StringBuilder html = new StringBuilder(TABLE_START);
		html.append(HEADER_ROW_START);
		if (headers != null) {
			for (String header : headers) {
				// Without a translator the header text is used as it is.
				String text = translator == null ? header : translator.getText(header);
				// A null translation gives an empty header cell; the text is not escaped.
				html.append(HEADER_CELL_START).append(text == null ? Utils.EMPTYSTRING : text).append("</th>");
			}
		}
		// The table is left open; the caller appends rows and "</table>".
		html.append("</tr>");
		return html.toString();
	}
}
