/*
 * Exposes static entry points that forward to CompatHelper.wrap and the inherited defaultValue.
 */
package compat;

import core.Target;

public final class Facade extends CompatBase {
    public static Target wrap(Target inner) {
        return CompatHelper.wrap(inner);
    }

    public static Object createDefault() {
        return defaultValue();
    }
}
