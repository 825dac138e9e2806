/*
 * Checks that breaking a grown vein sends one squad of brutes to the breach. It also checks that a
 * second break right next to it does not call another squad.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.UUID;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBruteEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyBreachesTest {
    @Test
    void aBrokenVeinDrawsASquadToGuardTheBreach() {
        try (TestServer game = new TestServer()) {
            // The config is set before the Core exists, so it applies from the first tick.
            ColonyConfig.BREACH_ANY_VEIN.set(true);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            game.run("execute as Dev run coreco setphase 4");
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            // Ticks in one-second steps, up to 40 seconds, until the tendrils have grown at least
            // one cell.
            for (int i = 0; i < 40 && core.tendrils().grownCells().length == 0; i++) game.tick(20);
            // Cells are packed positions, and BlockPos.of turns the first one back into a block
            // position.
            BlockPos vein = BlockPos.of(core.tendrils().grownCells()[0]);
            ColonyVeinAngerTest.breakVein(game, vein);
            assertEquals(1, core.breaches().orders());
            List<UUID> squad = core.breaches().unitsAt(vein);
            assertFalse(squad.isEmpty());
            CoreBruteEntity brute = Colony.all(game, CoreBruteEntity.class).stream().filter(b -> squad.contains(b.getUUID())).findFirst().orElseThrow();
            assertEquals(vein, core.breaches().sentTo(brute));
            // The neighbour one block east counts as near the guarded breach, so orders stays at
            // 1.
            ColonyVeinAngerTest.breakVein(game, vein.east());
            assertEquals(1, core.breaches().orders(), "a break near a guarded breach called a second squad");
        }
    }
}
