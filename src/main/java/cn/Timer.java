/*
 * Measures elapsed time in milliseconds from creation on the monotonic nanoTime clock, and logs it
 * only past a threshold.
 */
package cn;

import java.util.concurrent.TimeUnit;

public class Timer {

	private final long startingTime;
	private final String name;
	
	public static Timer start(String name) {
		return new Timer(name);
	}
	
	private Timer(String name) {
		this.name=name;
		this.startingTime = System.nanoTime();
	}
	
	@Override
    public String toString() {
		return "Timer "+this.name+" has been running for "+ getTime() +" ms.";
	}
	
	public long getTime() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startingTime);
    }
	
	public void logTime() {
		// 30*1000L is 30 seconds; shorter runs log nothing.
		if(getTime() > 30*1000L) {
			Log.log(this.toString());
		}
	}
	
}
