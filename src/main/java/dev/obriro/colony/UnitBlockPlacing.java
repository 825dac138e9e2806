/*
 * Plays the visible side of a unit placing a block: the unit looks at the block's centre, swings
 * its main hand, and the block's place sound plays at the position. placed reads the block from
 * the level, so it must run after the block is set.
 */
package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The visible side of a unit placing a block: it looks, swings and the block sounds. */
public final class UnitBlockPlacing {
    private UnitBlockPlacing() {
    }

    /** After a successful setBlock, with the block now there. */
    public static void placed(Mob unit, BlockPos pos) {
        showPlacing(unit, pos, unit.level().getBlockState(pos));
    }

    public static void showPlacing(Mob unit, BlockPos pos, BlockState state) {
        Vec3 middle = Vec3.atCenterOf(pos);
        unit.getLookControl().setLookAt(middle.x, middle.y, middle.z);
        unit.swing(InteractionHand.MAIN_HAND);
        SoundType sound = state.getSoundType();
        // Volume sits halfway between the block's and 1, e.g. 0.6 gives 0.8; pitch is 80% of the
        // block's. A null player leaves no one out of hearing it.
        unit.level().playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
    }
}
