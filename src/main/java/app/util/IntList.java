/*
 * A ValueList whose addInt stores each int boxed as an Integer.
 */
package app.util;

public class IntList extends ValueList {
    public void addInt(int value) {
        add(value);
    }
}
