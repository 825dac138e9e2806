/*
 * Checks that a Core with no oak logs in its land claims extra chunks to explore, and that it
 * reports this need in its full status. It also checks that the claimed chunks survive a save and
 * load of the block entity.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.event.CoreEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ColonyExplorationTest {
    @Test
    void aStarvingColonyWithNoLogsInItsLandExploresAndTheLandGrows() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
            // A newly placed Core starts with 25 claimed chunks; growth past that count is the
            // sign of exploration.
            assertEquals(25, core.claims().size());
            // Polls up to 30 times, 200 ticks apart, until the claim count moves off 25.
            for (int i = 0; i < 30 && core.claims().size() == 25; i++) game.tick(200);
            assertEquals(Items.OAK_LOG, core.explorationNeed());
            int land = core.claims().size();
            assertTrue(land > 25);
            List<String> said = game.run("execute as Dev run coreco status full");
            assertTrue(said.contains("[to Dev]  Land: " + land + " claimed chunks around chunk [0, 0]; needs oak_log that its land"
                    + " lacks, so Gardeners explore (Brute Guards too in Phase 2, for wood)"), said::toString);

            // The land is kept with the Core.
            CoreBlockEntity loaded = new CoreBlockEntity(core.getBlockPos(), core.getBlockState());
            loaded.loadWithComponents(core.saveWithoutMetadata(game.level().registryAccess()), game.level().registryAccess());
            assertEquals(List.copyOf(core.claims().chunks()), List.copyOf(loaded.claims().chunks()));
        }
    }
}
