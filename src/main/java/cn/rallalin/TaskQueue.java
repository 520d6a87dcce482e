/*
 * Its main method is empty, so running this class does nothing.
 */
package cn.rallalin;

public class TaskQueue {

	public static void main(String[] args) {
	}
}
