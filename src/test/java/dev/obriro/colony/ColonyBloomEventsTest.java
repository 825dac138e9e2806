/*
 * Checks that hushing a colony freezes only its own units. It also checks that the hush is cleared
 * when the server closes.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ColonyBloomEventsTest {
    @Test
    void aHushedColonysUnitsStandStillUntilTheServerStops() {
        // The server is declared outside the try so its level and the Core can still be queried
        // after it closes.
        TestServer game = new TestServer();
        CoreBlockEntity core;
        try (game) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            core = (CoreBlockEntity) game.level().getBlockEntity(new BlockPos(10, 64, 10));
            List<CoreWorkerEntity> workers = new ArrayList<>();
            game.level().getAllEntities().forEach(e -> { if (e instanceof CoreWorkerEntity w) workers.add(w); });
            Zombie stranger = EntityType.ZOMBIE.create(game.level());
            stranger.moveTo(12, 64, 12, 0, 0);
            game.level().addFreshEntity(stranger);
            // The hush is set for 200 ticks, far more than the five ticked below.
            core.bloom().silenceNowForTests(core, game.level(), 200);
            int ticked = workers.get(0).tickCount;
            int strangerTicked = stranger.tickCount;
            game.tick(5);
            assertEquals(ticked, workers.get(0).tickCount, "a unit ticked through the hush");
            // A stranger keeps ticking normally, so its count rises by exactly 5.
            assertEquals(strangerTicked + 5, stranger.tickCount, "the hush stilled a stranger");
            assertTrue(ColonyBloom.hushes(core.coreId(), game.level()));
        }
        // Runs after close, so a hush left in shared state would fail here.
        assertFalse(ColonyBloom.hushes(core.coreId(), game.level()), "the hush outlived the server");
    }
}
