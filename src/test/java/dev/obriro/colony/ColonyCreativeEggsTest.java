/*
 * Checks that the worm egg refuses to hatch while the Core is below phase 4, and that once the
 * phase is set to 4 it spawns exactly one worm owned by that Core.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWormEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class ColonyCreativeEggsTest {
    @Test
    void aWormEggJoinsOnlyACoreInStageFour() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            BlockPos at = new BlockPos(15, 64, 5);
            // No setphase has run yet, so the egg must report failure and leave no worm in the
            // world.
            assertFalse(ColonyCreativeEggs.worm(game.level(), at, Direction.NORTH, game.player()));
            assertTrue(Colony.all(game, CoreWormEntity.class).isEmpty());
            game.run("execute as Dev run coreco setphase 4");
            assertTrue(ColonyCreativeEggs.worm(game.level(), at, Direction.NORTH, game.player()));
            // Counting only the worms that core.ownsUnit accepts shows the worm joined this Core,
            // not merely that it spawned.
            assertEquals(1, Colony.all(game, CoreWormEntity.class).stream().filter(core::ownsUnit).count());
        }
    }
}
