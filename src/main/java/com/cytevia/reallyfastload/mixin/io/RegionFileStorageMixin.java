/*
 * Sends RegionFileStorage's read, scanChunk, write, close and flush calls to a
 * SafeRegionFileStorage whenever RFLCompat.parallelIoEnabled() is true, cancelling the originals.
 * Otherwise the original methods run. The flag is checked on each call. The SafeRegionFileStorage
 * is built on first use from this storage's region cache, storage info, folder and sync flag, and
 * one instance serves every later call on this storage.
 */
package com.cytevia.reallyfastload.mixin.io;

import com.cytevia.reallyfastload.compat.RFLCompat;
import com.cytevia.reallyfastload.io.SafeRegionFileStorage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RegionFileStorage.class)
public abstract class RegionFileStorageMixin {
	/**
	 * Handed to the safe storage when it is created, along with the three fields below.
	 */
	@Shadow
	@Final
	private Long2ObjectLinkedOpenHashMap<RegionFile> regionCache;

	@Shadow
	@Final
	private RegionStorageInfo info;

	@Shadow
	@Final
	private Path folder;

	@Shadow
	@Final
	private boolean sync;

	@Unique
	private SafeRegionFileStorage reallyfastload$safeStorage;

	/**
	 * An IOException from the safe storage leaves through this injector, which declares it, as the
	 * original read could.
	 */
	@Inject(method = "read", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$read(ChunkPos pos, CallbackInfoReturnable<CompoundTag> cir) throws IOException {
		if (RFLCompat.parallelIoEnabled()) {
			cir.setReturnValue(reallyfastload$safeStorage().read(pos));
		}
	}

	/**
	 * The visitor receives the scanned data from the safe storage; the original scan body is
	 * skipped.
	 */
	@Inject(method = "scanChunk", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$scanChunk(ChunkPos pos, StreamTagVisitor scanner, CallbackInfo ci) throws IOException {
		if (RFLCompat.parallelIoEnabled()) {
			reallyfastload$safeStorage().scanChunk(pos, scanner);
			ci.cancel();
		}
	}

	/**
	 * A null value goes to the safe storage unchanged.
	 */
	@Inject(method = "write", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$write(ChunkPos pos, @Nullable CompoundTag value, CallbackInfo ci) throws IOException {
		if (RFLCompat.parallelIoEnabled()) {
			reallyfastload$safeStorage().write(pos, value);
			ci.cancel();
		}
	}

	@Inject(method = "close", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$close(CallbackInfo ci) throws IOException {
		if (RFLCompat.parallelIoEnabled()) {
			reallyfastload$safeStorage().close();
			ci.cancel();
		}
	}

	/**
	 * Flushing goes only through the safe storage while parallel IO is on.
	 */
	@Inject(method = "flush", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$flush(CallbackInfo ci) throws IOException {
		if (RFLCompat.parallelIoEnabled()) {
			reallyfastload$safeStorage().flush();
			ci.cancel();
		}
	}

	/**
	 * Created on first use, so the shadowed fields are read when the first routed call arrives;
	 * later calls reuse it.
	 */
	@Unique
	private SafeRegionFileStorage reallyfastload$safeStorage() {
		if (reallyfastload$safeStorage == null) {
			reallyfastload$safeStorage = new SafeRegionFileStorage(regionCache, info, folder, sync);
		}
		return reallyfastload$safeStorage;
	}
}
