/*
 * Exposes the private write method of RegionFileStorage to code outside that class.
 */
package com.cytevia.reallyfastload.mixin.io;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
	/**
	 * Calls the target's write with the same arguments; a null value is passed through, and
	 * IOException propagates to the caller.
	 */
	@Invoker("write")
	void reallyfastload$write(ChunkPos pos, @Nullable CompoundTag value) throws IOException;
}
