/*
 * Checks that the worm spawn egg only hatches near a core in Stage 4 or later. At first the egg is
 * refused with an action-bar message and no egg is spent. After the phase command the same use
 * succeeds, one egg is used and exactly one CoreWormEntity exists in the level. The helper use
 * fires useOn at a fixed ground block and returns what was said meanwhile.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreSpawnEggItemTest {
    @Test
    void aWormEggJoinsTheNearestStageFourCore() {
        try (TestServer game = new TestServer()) {
            // Survival mode is needed so that a successful use shrinks the stack; the count checks
            // below rely on it.
            game.player().setGameMode(GameType.SURVIVAL);
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModEntities.WORM_SPAWN_EGG, 2));
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            assertTrue(use(game).contains("[to Dev, action bar] A worm needs its Core Tree: no living Core Tree in Stage 4 or later within 12 chunks"));
            assertEquals(2, game.player().getMainHandItem().getCount());
            // Raising the phase to 4 lifts the same core to the threshold the refusal message
            // names, so the second use must succeed.
            game.run("coreco setphase 4");
            assertTrue(use(game).toString().contains("A worm of the Core Tree at 10, 64, 10"));
            assertEquals(1, game.player().getMainHandItem().getCount());
            int worms = 0;
            // Every entity in the level is counted, so exactly one proves a single use spawned a
            // single worm.
            for (var e : game.level().getAllEntities()) if (e instanceof CoreWormEntity) worms++;
            assertEquals(1, worms);
        }
    }

    private static List<String> use(TestServer game) {
        // The ground block (20, 63, 10) puts the click 10 blocks east of the core at (10, 64, 10),
        // well within the 12 chunks the message names.
        BlockPos ground = new BlockPos(20, 63, 10);
        return Said.during(() -> ModEntities.WORM_SPAWN_EGG.useOn(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
    }
}
