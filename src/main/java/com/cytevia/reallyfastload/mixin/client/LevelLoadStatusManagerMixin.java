/*
 * Makes the client's level-ready check return true at once whenever instantLoad is enabled;
 * otherwise the original check runs unchanged.
 */
package com.cytevia.reallyfastload.mixin.client;

import com.cytevia.reallyfastload.config.RFLConfig;

import net.minecraft.client.multiplayer.LevelLoadStatusManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelLoadStatusManager.class)
public abstract class LevelLoadStatusManagerMixin {

    /**
     * Injected at HEAD and cancellable, so setting a return value skips the original method body.
     */
    @Inject(method = "levelReady", at = @At("HEAD"), cancellable = true)
    private void reallyfastload$instantReady(CallbackInfoReturnable<Boolean> cir) {
        if (RFLConfig.get().instantLoad) {
            cir.setReturnValue(true);
        }
    }
}
