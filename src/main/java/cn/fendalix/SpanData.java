package cn.fendalix;

/**
 * Cell text with the number of rows it spans.
 */
public class SpanData {
	public final String text;
	public final int rowSpan;

	public SpanData(String text, int rowSpan) {
		this.text = text;
		this.rowSpan = rowSpan;
	}
}
