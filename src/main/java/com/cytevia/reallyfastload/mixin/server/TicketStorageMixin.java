/*
 * Mixin that cancels TicketStorage.activateAllDeactivatedTickets before its body runs whenever the
 * skipSpawnPregen config flag is true; otherwise the method runs unchanged.
 */
package com.cytevia.reallyfastload.mixin.server;

import com.cytevia.reallyfastload.config.RFLConfig;

import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TicketStorage.class)
public abstract class TicketStorageMixin {

    @Inject(method = "activateAllDeactivatedTickets", at = @At("HEAD"), cancellable = true)
    private void reallyfastload$skipSpawnPregen(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole target body. A plain CallbackInfo suffices because
        // the target returns void.
        if (RFLConfig.get().skipSpawnPregen) ci.cancel();
    }
}
