/*
 * A ComponentFactory that adds nothing, since the interface declares no methods.
 */
package app.util;

public class DefaultComponentFactory implements ComponentFactory {
}
