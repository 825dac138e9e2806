/*
 * Checks the dead form of infested ground. Using the grey-vein stack puts down ground with DEAD
 * set. Pick-block gives back the grey stack for dead ground and a plain stack for living ground.
 * Flammability is 60 for dead ground and 5 for living.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class InfestedGroundBlockTest {
    @Test
    void deadGroundPicksGreyAndBurnsByItsOwnOdds() {
        try (TestServer game = new TestServer()) {
            var level = game.level();
            // The two blocks sit apart; the dead one is placed on top of the block below its spot.
            BlockPos living = new BlockPos(2, 63, 0), dead = new BlockPos(3, 64, 0);
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(living, ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
            // Dev places the creative tab's dead stack on the ground.
            game.player().setItemInHand(InteractionHand.MAIN_HAND, ModBlocks.greyVein(ModBlocks.INFESTED_GROUND.asItem()));
            // Calls useOn on the item directly, clicking the top face of dead.below(), so the
            // block lands at dead.
            game.player().getMainHandItem().getItem().useOn(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(dead.below()), Direction.UP, dead.below(), false)));
            assertTrue(level.getBlockState(dead).getValue(InfestedGroundBlock.DEAD), "the dead stack placed living ground");
            ItemStack picked = ModBlocks.INFESTED_GROUND.getCloneItemStack(level, dead, level.getBlockState(dead));
            assertTrue(ItemStack.isSameItemSameComponents(ModBlocks.greyVein(ModBlocks.INFESTED_GROUND.asItem()), picked));
            assertTrue(ItemStack.isSameItemSameComponents(new ItemStack(ModBlocks.INFESTED_GROUND),
                    ModBlocks.INFESTED_GROUND.getCloneItemStack(level, living, level.getBlockState(living))));
            // Flammability is asked for the top face of each block.
            assertEquals(60, ModBlocks.INFESTED_GROUND.getFlammability(level.getBlockState(dead), level, dead, Direction.UP));
            assertEquals(5, ModBlocks.INFESTED_GROUND.getFlammability(level.getBlockState(living), level, living, Direction.UP));
        }
    }
}
