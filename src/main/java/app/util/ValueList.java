/*
 * An ArrayList of any objects that adds no members of its own.
 */
package app.util;

import java.util.ArrayList;

public class ValueList extends ArrayList<Object> {
}
