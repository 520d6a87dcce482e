/*
 * Declares an empty package-private class with no members.
 */
package um.dashboard;

class RT {
}
