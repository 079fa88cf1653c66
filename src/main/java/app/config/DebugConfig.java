/*
 * Holds one integer constant, set to 0 in the static initializer.
 */
package app.config;

import java.text.SimpleDateFormat;

public final class DebugConfig {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
