/*
 * A fixed number of object slots, chosen at construction and all null until set.
 */
package app.util;

public class Registry {
    public final Object[] entries;

    public Registry(int size) {
        entries = new Object[size];
    }
}
