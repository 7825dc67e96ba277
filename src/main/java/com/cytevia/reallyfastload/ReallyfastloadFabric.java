/*
 * Fabric entry point that runs the shared mod initialization at startup.
 */
package com.cytevia.reallyfastload;

import net.fabricmc.api.ModInitializer;

public class ReallyfastloadFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Reallyfastload.init();
    }
}
