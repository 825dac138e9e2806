/*
 * Builds the stalk's bark block, which has no behaviour beyond its parent StalkBlock. The static
 * pressedAgainst check tells whether a living body is touching bark from the side.
 */
package dev.obriro.block;

import dev.obriro.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

/** The bark of the bloom's stalk; a body pressed against it can climb it. */
public final class StalkBarkBlock extends StalkBlock {
    /** How far beside a body its sides feel for bark. */
    static final double REACH = 0.1;

    public StalkBarkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the body's sides touch stalk bark; the blocks under its feet and over its head do not count. */
    public static boolean pressedAgainst(LivingEntity body) {
        // The box grows 0.1 sideways and shrinks 0.01 top and bottom. A body standing at y 64.0
        // with height 1.8 spans 64.01 to 65.79, so it tests blocks 64 and 65 but never block 63
        // under its feet. The scan is inclusive and returns at the first bark found.
        AABB box = body.getBoundingBox().inflate(REACH, -0.01, REACH);
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ)))
            if (body.level().getBlockState(pos).is(ModBlocks.STALK_BARK)) return true;
        return false;
    }
}
