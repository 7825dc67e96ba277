/*
 * Probes once, when the class initializes, whether any of three classes is visible to the context
 * class loader. It combines that result with the config to decide whether parallel region IO is
 * used.
 */
package com.cytevia.reallyfastload.compat;

import com.cytevia.reallyfastload.config.RFLConfig;

public final class RFLCompat {
    private static final boolean C2ME_PRESENT = isClassPresent("com.ishland.c2me.rewrites.chunkio.common.C2MEStorageVanillaInterface")
            || isClassPresent("com.ishland.c2me.base.common.theinterface.IDirectStorage")
            || isClassPresent("com.ishland.c2me.base.ModuleEntryPoint");

    private RFLCompat() {
    }

    public static boolean isC2mePresent() {
        return C2ME_PRESENT;
    }

    public static boolean parallelIoEnabled() {
        RFLConfig config = RFLConfig.get();
        if (!config.parallelIo) {
            return false;
        }
        // With parallelIo on, this returns false only when autoDisableParallelIoWithC2ME is set
        // and a probe class was found.
        return !config.autoDisableParallelIoWithC2ME || !C2ME_PRESENT;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Passing false for initialization checks visibility without running the class's
            // static initializers.
            Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
