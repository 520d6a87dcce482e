package cn.fendalix;

/**
 * Cell text with the number of columns it spans.
 */
public class SpanData {
	public final String text;
	public final int columnSpan;

	public SpanData(String text, int columnSpan) {
		this.text = text;
		this.columnSpan = columnSpan;
	}
}
