/*
 * Supplies an array of ComponentFactory instances on each createFactories call.
 */
package app.util;

public interface FactoryProvider {
    ComponentFactory[] createFactories();
}
