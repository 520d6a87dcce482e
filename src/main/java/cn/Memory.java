package cn;

import java.lang.management.ManagementFactory;

/**
 * The JVM's heap and the machine's free memory. ok() and ok4Analysis() answer false when less than
 * a tenth of the maximum heap is left.
 */
public class Memory {

	private static final Runtime runtime = Runtime.getRuntime();
	private static final long MB = 1024 * 1024;

	private static long freeHeap() {
		// Unreserved room up to the maximum plus the free part of what is reserved, e.g. max 4096,
		// total 1024, free 256 MB gives 3328 MB.
		return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
	}

	public static String statement(String text) {
		return text + " [memory MB: used " + (runtime.totalMemory() - runtime.freeMemory()) / MB
				+ ", free " + freeHeap() / MB + ", max " + runtime.maxMemory() / MB + "]";
	}

	public static boolean ok() {
		// E.g. with a 4096 MB maximum, more than about 409 MB must be free.
		return freeHeap() > runtime.maxMemory() / 10;
	}

	public static boolean ok4Analysis() {
		return ok();
	}

	public static void garbageCollector() {
		System.gc();
	}

	/** The free memory of the machine in bytes. */
	public static long getAvailableSystemMemory() {
		// The cast only works on a JVM whose bean implements
		// com.sun.management.OperatingSystemMXBean.
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize();
	}

	/** Parses a JVM size such as "32M", "2G", "1536m" or "1024" (bytes). */
	public static long toBytes(String size) {
		String text = size.trim().toUpperCase();
		// The case of the suffix does not matter, e.g. "1536m" gives 1536 * 1048576 = 1610612736.
		// An empty text throws StringIndexOutOfBoundsException, and an unknown suffix throws
		// NumberFormatException.
		long factor = switch (text.charAt(text.length() - 1)) {
			case 'K' -> 1024;
			case 'M' -> MB;
			case 'G' -> MB * 1024;
			default -> 1;
		};
		return Long.parseLong(factor == 1 ? text : text.substring(0, text.length() - 1)) * factor;
	}

	/** A JVM size in megabytes, as -Xmx takes it, e.g. "1536m". */
	public static String bytesToShortText(long bytes) {
		// Cut to whole megabytes, so anything below 1 MB gives "0m".
		return (bytes / MB) + "m";
	}
}
