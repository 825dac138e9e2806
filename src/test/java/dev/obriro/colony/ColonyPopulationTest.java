/*
 * Counts a Core's units by kind and checks both the births each phase brings and a birth held back
 * for lack of room. The first test expects one brute and one barge at the start, and the
 * ColonyReinforcements.starting counts after phase 4. The second test kills the turret, blocks the
 * spot above the Core, and expects the turret's birth to wait until the spot is air again.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class ColonyPopulationTest {
    /** The colony's units of a kind: loose, or still growing in a pod. */
    static long units(TestServer game, CoreBlockEntity core, EntityType<?> type) {
        // Only entities this Core owns count. A CoreGrowthEntity pod counts for the type it will
        // hatch, so a unit mid-growth is not missed, while a pod growing another type is left out.
        return Colony.all(game, Entity.class).stream().filter(e -> core.ownsUnit(e)
                && (e.getType() == type || e instanceof CoreGrowthEntity g && g.unbornType() == type)).count();
    }

    @Test
    void eachPhaseAddsItsUnits() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            assertEquals(1, units(game, core, ModEntities.BRUTE));
            assertEquals(1, units(game, core, ModEntities.BARGE));
            game.run("coreco setphase 4");
            game.tick(20);
            // Zero pending means every unit phase 4 called for was placed and none was deferred.
            assertEquals(0, core.pendingPopulationCount(), "units held back with room all round");
            assertEquals(ColonyReinforcements.starting(core, ColonyReinforcements.Kind.BRUTE), units(game, core, ModEntities.BRUTE));
            assertEquals(ColonyReinforcements.starting(core, ColonyReinforcements.Kind.BARGE), units(game, core, ModEntities.BARGE));
        }
    }

    @Test
    void aUnitWithNoRoomIsHeldUntilItsSpotFrees() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            CoreTurretEntity turret = Colony.all(game, CoreTurretEntity.class).get(0);
            turret.hurt(game.level().damageSources().fellOutOfWorld(), 10_000);
            game.tick(5);
            // The stone goes in 5 ticks after the turret dies, well before the respawn delay ends,
            // so the respawn finds its spot above the Core blocked.
            game.run("setblock 5 65 5 minecraft:stone");
            game.tick((int) ColonyPhaseOneRespawns.DELAY + 20);
            assertTrue(core.birthWaiting(ModEntities.TURRET), "the turret was not held back");
            assertEquals(0, units(game, core, ModEntities.TURRET));
            // Clearing the spot must let the held birth go out within 20 ticks, leaving nothing
            // pending.
            game.run("setblock 5 65 5 minecraft:air");
            game.tick(20);
            assertEquals(0, core.pendingPopulationCount());
            assertEquals(1, units(game, core, ModEntities.TURRET));
        }
    }
}
