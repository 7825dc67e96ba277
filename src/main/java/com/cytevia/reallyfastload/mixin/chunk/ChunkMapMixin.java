/*
 * Hooks the server chunk map so that stored chunks already at the running game's data version skip
 * the upgrade step, and so that the full-chunk check can be answered from a two-field scan. When
 * skipCurrentDataVersionUpgrade is set, readChunk is replaced: the stored tag is read, returned as
 * is if current, or else upgraded on a background executor. When streamChunkStatusReads is set and
 * a position has no cached chunk type, isExistingChunkFull scans only DataVersion and Status,
 * records the type through markPosition and returns the result. If the scan gives no answer, the
 * original method runs.
 */
package com.cytevia.reallyfastload.mixin.chunk;

import com.cytevia.reallyfastload.config.RFLConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
	/**
	 * Keyed by packed chunk position; here it is only read, to see whether a position still has no
	 * cached type.
	 */
	@Shadow
	@Final
	private Long2ByteMap chunkTypeCache;

	/**
	 * Mixin binds this to the target's own upgrade routine, so the body is never reached once the
	 * mixin is applied.
	 */
	@Shadow
	private CompoundTag upgradeChunkTag(CompoundTag tag) {
		throw new AssertionError();
	}

	/**
	 * Stores the type for the position in the cache and returns its byte code, which the caller
	 * compares with 1.
	 */
	@Shadow
	private byte markPosition(ChunkPos pos, ChunkType type) {
		throw new AssertionError();
	}

	/**
	 * Setting a return value cancels the original readChunk; returning without one lets it run
	 * unchanged.
	 */
	@Inject(method = "readChunk", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$skipUpgradeTaskForCurrentChunks(ChunkPos pos, CallbackInfoReturnable<CompletableFuture<Optional<CompoundTag>>> cir) {
		if (!RFLConfig.get().skipCurrentDataVersionUpgrade) {
			return;
		}

		// Computed once, before the asynchronous read, and captured by the lambda below.
		int targetVersion = SharedConstants.getCurrentVersion().dataVersion().version();
		cir.setReturnValue(((SimpleRegionStorage)(Object)this).read(pos).thenCompose(chunkTag -> {
			// An absent chunk completes with an empty Optional and does no upgrade work.
			if (chunkTag.isEmpty()) {
				return CompletableFuture.completedFuture(Optional.empty());
			}

			CompoundTag tag = chunkTag.get();
			// A missing DataVersion reads as -1, so such a tag is always upgraded; a tag whose
			// version equals the target comes back untouched.
			if (NbtUtils.getDataVersion(tag, -1) >= targetVersion) {
				return CompletableFuture.completedFuture(Optional.of(tag));
			}

			// The upgrade runs on the named background executor, not on the thread that completed
			// the read.
			return CompletableFuture.supplyAsync(() -> Optional.of(upgradeChunkTag(tag)), Util.backgroundExecutor().forName("upgradeChunk"));
		}));
	}

	@Inject(method = "isExistingChunkFull", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$streamCurrentChunkStatus(ChunkPos pos, CallbackInfoReturnable<Boolean> cir) {
		// 0 marks a position whose chunk type is not cached yet
		if (!RFLConfig.get().streamChunkStatusReads || chunkTypeCache.get(pos.pack()) != 0) {
			return;
		}

		// Blocks the calling thread until the scan finishes.
		Optional<ChunkType> chunkType = reallyfastload$scanCurrentChunkType(pos);
		// Empty means the scan failed, found no tag, met an older data version or no readable
		// status; the original method then does its own read.
		if (chunkType.isEmpty()) {
			return;
		}

		// 1 marks a full chunk
		cir.setReturnValue(markPosition(pos, chunkType.get()) == 1);
	}

	@Unique
	private Optional<ChunkType> reallyfastload$scanCurrentChunkType(ChunkPos pos) {
		// Only an int DataVersion and a string Status are collected, not the rest of the chunk
		// tag.
		CollectFields fields = new CollectFields(new FieldSelector(IntTag.TYPE, "DataVersion"), new FieldSelector(StringTag.TYPE, "Status"));
		// Any failure of the scan or the join becomes an empty result, so the caller falls back.
		try {
			((SimpleRegionStorage)(Object)this).chunkScanner().scanChunk(pos, fields).join();
		} catch (Exception ignored) {
			return Optional.empty();
		}

		// With nothing collected the result may not be a compound tag, so it is treated as no
		// answer.
		if (!(fields.getResult() instanceof CompoundTag tag)) {
			return Optional.empty();
		}

		int targetVersion = SharedConstants.getCurrentVersion().dataVersion().version();
		// Older chunks, and those without a version (-1), are left to the original method.
		if (NbtUtils.getDataVersion(tag, -1) < targetVersion) {
			return Optional.empty();
		}

		// A Status that the codec cannot decode also yields empty.
		return tag.read("Status", ChunkStatus.CODEC).map(ChunkStatus::getChunkType);
	}
}
