/*
 * An interface with no methods; FactoryProvider.createFactories returns arrays of it.
 */
package app.util;

public interface ComponentFactory {
}
