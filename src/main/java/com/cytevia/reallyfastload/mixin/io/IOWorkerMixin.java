/*
 * Routes the chunk IO worker's store, load, scan, synchronize and close calls to a
 * ParallelIoWorker whenever RFLCompat.parallelIoEnabled() is true, cancelling the originals.
 * Otherwise the original methods run. The flag is read again on every call. The ParallelIoWorker
 * is built on first use from this worker's shutdownRequested flag and region storage, and the same
 * instance serves every later call on this worker.
 */
package com.cytevia.reallyfastload.mixin.io;

import com.cytevia.reallyfastload.compat.RFLCompat;
import com.cytevia.reallyfastload.io.ParallelIoWorker;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IOWorker.class)
public abstract class IOWorkerMixin {
	@Shadow
	@Final
	private AtomicBoolean shutdownRequested;

	@Shadow
	@Final
	private RegionFileStorage storage;

	/**
	 * Null until the first routed call; one instance per IOWorker.
	 */
	@Unique
	private ParallelIoWorker reallyfastload$parallelIoWorker;

	/**
	 * The full descriptor selects the store overload that takes a tag supplier.
	 */
	@Inject(method = "store(Lnet/minecraft/world/level/ChunkPos;Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$store(ChunkPos pos, Supplier<CompoundTag> supplier, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
		if (RFLCompat.parallelIoEnabled()) {
			cir.setReturnValue(reallyfastload$parallelIoWorker().store(pos, supplier));
		}
	}

	@Inject(method = "loadAsync", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$loadAsync(ChunkPos pos, CallbackInfoReturnable<CompletableFuture<Optional<CompoundTag>>> cir) {
		if (RFLCompat.parallelIoEnabled()) {
			cir.setReturnValue(reallyfastload$parallelIoWorker().loadAsync(pos));
		}
	}

	@Inject(method = "scanChunk", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$scanChunk(ChunkPos pos, StreamTagVisitor visitor, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
		if (RFLCompat.parallelIoEnabled()) {
			cir.setReturnValue(reallyfastload$parallelIoWorker().scanChunk(pos, visitor));
		}
	}

	@Inject(method = "synchronize", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$synchronize(boolean flush, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
		if (RFLCompat.parallelIoEnabled()) {
			cir.setReturnValue(reallyfastload$parallelIoWorker().synchronize(flush));
		}
	}

	/**
	 * Closes the parallel worker and skips the original close body entirely.
	 */
	@Inject(method = "close", at = @At("HEAD"), cancellable = true)
	private void reallyfastload$close(CallbackInfo ci) {
		if (RFLCompat.parallelIoEnabled()) {
			reallyfastload$parallelIoWorker().close();
			ci.cancel();
		}
	}

	/**
	 * Created on first use rather than in the constructor; later calls return the stored instance.
	 */
	@Unique
	private ParallelIoWorker reallyfastload$parallelIoWorker() {
		if (reallyfastload$parallelIoWorker == null) {
			reallyfastload$parallelIoWorker = new ParallelIoWorker(this.shutdownRequested, this.storage);
		}
		return reallyfastload$parallelIoWorker;
	}
}
