package dev.obriro.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets a block entity's final position field be rewritten in place.
 */
@Mixin(BlockEntity.class)
public interface BlockEntityPositionAccessor {
    @Accessor("worldPosition")
    @Mutable
    void obriRo$setWorldPosition(BlockPos pos);
}
