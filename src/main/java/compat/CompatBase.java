/*
 * Gives subclasses a static defaultValue that always returns null.
 */
package compat;

public class CompatBase {
    protected static Object defaultValue() {
        return null;
    }
}
