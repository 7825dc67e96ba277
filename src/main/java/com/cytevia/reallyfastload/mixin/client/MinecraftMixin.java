/*
 * Gates the world-load readiness check on the section render dispatcher when preRender is enabled.
 * Loading finishes only once pending chunk build work has appeared and drained to zero, or once
 * the pending count stays unchanged for stallTickLimit consecutive readings. The three unique
 * fields persist between calls and are reset whenever the server is not ready, no dispatcher
 * exists, or the check passes.
 */
package com.cytevia.reallyfastload.mixin.client;

import com.cytevia.reallyfastload.config.RFLConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Holds the server-ready check back until the chunk build queue drains or stops changing. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Shadow
    public LevelRenderer levelRenderer;

    @Unique
    private int reallyfastload$peakQueue;

    /**
     * -1 means no reading yet, so the first real count, even 0, never counts as a repeat.
     */
    @Unique
    private int reallyfastload$lastQueue = -1;

    @Unique
    private int reallyfastload$stableTicks;

    @Redirect(
        method = "doWorldLoad",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/server/IntegratedServer;isReady()Z")
    )
    private boolean reallyfastload$gateOnPreRender(IntegratedServer server) {
        boolean vanillaReady = server.isReady();
        RFLConfig config = RFLConfig.get();
        if (!vanillaReady || !config.preRender) {
            if (!vanillaReady) {
                reallyfastload$resetStallTracking();
            }
            return vanillaReady;
        }

        SectionRenderDispatcher dispatcher = levelRenderer.getSectionRenderDispatcher();
        if (dispatcher == null) {
            reallyfastload$resetStallTracking();
            return true;
        }

        // Pending work is sections waiting to compile plus finished ones waiting to upload.
        int queue = dispatcher.getCompileQueueSize() + dispatcher.getToUpload();
        if (queue > reallyfastload$peakQueue) reallyfastload$peakQueue = queue;

        if (queue == reallyfastload$lastQueue) {
            reallyfastload$stableTicks++;
        } else {
            reallyfastload$stableTicks = 0;
        }
        reallyfastload$lastQueue = queue;

        // Checked before the drain test so that a count stuck at any value still ends the wait,
        // including 0 before any work appears. For example, with a limit of 2, readings 5, 5, 5
        // give stableTicks 0, 1, 2, and the third call returns true.
        if (reallyfastload$stableTicks >= config.stallTickLimit) {
            reallyfastload$resetStallTracking();
            return true;
        }
        if (reallyfastload$peakQueue == 0) return false;      // keep waiting until build work has shown up
        if (queue == 0) {
            reallyfastload$resetStallTracking();
            return true;
        }
        return false;
    }

    @Unique
    private void reallyfastload$resetStallTracking() {
        reallyfastload$peakQueue = 0;
        reallyfastload$lastQueue = -1;
        reallyfastload$stableTicks = 0;
    }
}
