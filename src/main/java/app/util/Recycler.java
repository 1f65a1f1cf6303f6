/*
 * Declares one operation, recycle, applied to any object passed in.
 */
package app.util;

public interface Recycler {
    void recycle(Object target);
}
