/*
 * Places a core at 10, 64, 10, sets phase 5, then places two SubCore eggs. The first is 4 blocks
 * away, inside the 12-block minimum; the second is 24 blocks away, within 12 to 48. The action bar
 * texts show the near egg stays a block and the far one is adopted with a 30 s hatch. After 640
 * ticks the near egg is still there, while the far one is gone and a growth pod stands in its
 * place.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SubCoreEggBlockTest {
    @Test
    void anEggPlacedOutFromAHatchedCoreIsAdopted() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            game.run("coreco setphase 5");
            // A stack of 2, enough for both placements.
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SUB_CORE_EGG_ITEM, 2));
            // Clicking the top of ground at y 63 puts the egg at y 64, 4 blocks east of the core.
            assertTrue(place(game, new BlockPos(14, 63, 10)).contains(
                    "[to Dev, action bar] No hatched Core Tree within 12 to 48 blocks: the egg stays a block"));
            // 34 minus 10 puts this egg 24 blocks east, inside the 12 to 48 range.
            assertTrue(place(game, new BlockPos(34, 63, 10)).contains(
                    "[to Dev, action bar] The SubCore egg is the Core Tree at 10, 64, 10's: it cracks open in 30 s"));
            // 640 ticks is 32 s at 20 ticks per second, just past the 30 s crack delay.
            game.tick(640);
            assertTrue(game.level().getBlockState(new BlockPos(14, 64, 10)).is(ModBlocks.SUB_CORE_EGG), "the lone egg went");
            assertFalse(game.level().getBlockState(new BlockPos(34, 64, 10)).is(ModBlocks.SUB_CORE_EGG), "the adopted egg did not crack");
            boolean pod = false;
            // Scans every entity for a growth pod standing on the cracked egg's block.
            for (var e : game.level().getAllEntities()) pod |= e instanceof CoreGrowthEntity && e.blockPosition().equals(new BlockPos(34, 64, 10));
            assertTrue(pod, "no growth pod where the egg cracked");
        }
    }

    /**
     * Right-clicks the top face of the given ground with the held item and returns the chat lines
     * it printed.
     */
    private static List<String> place(TestServer game, BlockPos ground) {
        return Said.during(() -> game.player().getMainHandItem().getItem().useOn(new UseOnContext(game.player(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
    }
}
