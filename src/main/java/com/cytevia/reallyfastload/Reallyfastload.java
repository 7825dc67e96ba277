/*
 * Holds the mod's identifiers and, at init, loads the configuration so later reads reuse it.
 */
package com.cytevia.reallyfastload;

import com.cytevia.reallyfastload.config.RFLConfig;

public class Reallyfastload {
    public static final String MOD_ID = "reallyfastload";
    public static final String MOD_NAME = "Really Fast Load";

    public static void init() {
        RFLConfig.get();
    }
}
