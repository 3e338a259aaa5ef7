/*
 * wrap hands back the very Target it is given, and the class cannot be instantiated.
 */
package compat;

import core.Target;

public final class CompatHelper {
    private CompatHelper() {
    }

    public static Target wrap(Target target) {
        return target;
    }
}
