/*
 * Holds the level loading screen open until the client's section compile queue drains, when
 * preRender is on. The tick's readiness check is redirected: while the game's own check says not
 * ready, that answer is kept, and once it says ready the queue size decides. A queue that stays
 * the same size for stallTickLimit calls ends the wait. The tracking fields are reset when the
 * screen is built and on each update.
 */
package com.cytevia.reallyfastload.mixin.client;

import com.cytevia.reallyfastload.config.RFLConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
public abstract class LevelLoadingScreenMixin {
	/**
	 * Largest compile queue size seen since the last reset.
	 */
	@Unique
	private int reallyfastload$peakQueue;
	/**
	 * Starts at -1 so that the first size observed, even 0, counts as a change.
	 */
	@Unique
	private int reallyfastload$lastQueue = -1;
	/**
	 * Number of consecutive calls on which the queue size did not change.
	 */
	@Unique
	private int reallyfastload$stableTicks;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void reallyfastload$resetOnInit(LevelLoadTracker loadTracker, LevelLoadingScreen.Reason reason, CallbackInfo ci) {
		reallyfastload$resetStallTracking();
	}

	@Inject(method = "update", at = @At("HEAD"))
	private void reallyfastload$resetOnUpdate(LevelLoadTracker loadTracker, LevelLoadingScreen.Reason reason, CallbackInfo ci) {
		reallyfastload$resetStallTracking();
	}

	@Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/LevelLoadTracker;isLevelReady()Z"))
	private boolean reallyfastload$gateOnPreRender(LevelLoadTracker tracker) {
		boolean vanillaReady = tracker.isLevelReady();
		RFLConfig config = RFLConfig.get();
		if (!vanillaReady || !config.preRender) {
			return vanillaReady;
		}

		Minecraft client = Minecraft.getInstance();
		// With no client level or no dispatcher there is nothing to wait for, so loading is not
		// held back.
		if (client.level == null) {
			return true;
		}

		LevelRenderer renderer = client.levelRenderer;
		SectionRenderDispatcher dispatcher = renderer.getSectionRenderDispatcher();
		if (dispatcher == null) {
			return true;
		}

		// Example: sizes 5, 3, 0 give a peak of 5, and the third call returns true.
		int queue = dispatcher.getCompileQueueSize();
		if (queue > reallyfastload$peakQueue) {
			reallyfastload$peakQueue = queue;
		}
		if (queue == reallyfastload$lastQueue) {
			reallyfastload$stableTicks++;
		} else {
			reallyfastload$stableTicks = 0;
		}
		reallyfastload$lastQueue = queue;

		// Example: with a limit of 20 and a queue stuck at 7, the counter reaches 20 on the 21st
		// call and loading continues.
		if (reallyfastload$stableTicks >= config.stallTickLimit) {
			return true;
		}
		// A queue never seen non-empty returns false until the stall limit is reached.
		if (reallyfastload$peakQueue == 0) {
			return false;
		}
		return queue == 0;
	}

	@Unique
	private void reallyfastload$resetStallTracking() {
		reallyfastload$peakQueue = 0;
		reallyfastload$lastQueue = -1;
		reallyfastload$stableTicks = 0;
	}
}
