package dev.obriro.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets mobs that may pass core mesh treat a blocked mesh block as open when
 * pathfinding. Every other mob sees the vanilla path type.
 */
@Mixin(PathfindingContext.class)
public abstract class PathfindingContextMeshMixin {

    @Shadow @Final private CollisionGetter level;
    @Shadow @Final private BlockPos.MutableBlockPos mutablePos;

    /** Whether this context's mob may pass core mesh (false without a mob). */
    @Unique private boolean obriRo$passesMesh;

    /**
     * Decided once per context, so the per-block hook below costs a field read for every mob that
     * may not pass mesh.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void obriRo$whoAsks(CollisionGetter level, Mob mob, CallbackInfo ci) {
        obriRo$passesMesh = mob != null
                && dev.obriro.block.CoreMeshBlock.passes(mob);
    }

    @Inject(method = "getPathTypeFromState", at = @At("RETURN"), cancellable = true)
    private void obriRo$meshIsOpenForTheColony(int x, int y, int z,
            CallbackInfoReturnable<PathType> ci) {
        // Checked first so most mobs return before any block lookup.
        if (!obriRo$passesMesh) return;
        // Only a BLOCKED result is turned OPEN; every other path type from vanilla is kept.
        if (ci.getReturnValue() != PathType.BLOCKED) return;
        // Reads the block through mutablePos, so this relies on it holding (x, y, z) when the
        // method returns.
        if (level.getBlockState(mutablePos).getBlock()
                instanceof dev.obriro.block.CoreMeshBlock) {
            ci.setReturnValue(PathType.OPEN);
        }
    }
}
