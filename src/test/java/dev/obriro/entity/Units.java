/*
 * Shared helpers for the entity tests: placing a Core at 5 64 5 and listing the entities of one
 * exact class in the test level. alone discards the Core's starting workers, brutes, barges and
 * turrets.
 */
package dev.obriro.entity;

import java.util.stream.StreamSupport;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.event.CoreEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** A Core at 5 64 5 after a second of ticks, and the entities of a kind in the overworld. */
final class Units {
    private Units() {
    }

    /**
     * Places the Core block and runs 20 ticks, which gives the Core time to set up. It then
     * searches for the nearest Core within 96 blocks of the origin. orElseThrow fails the test if
     * none is found.
     */
    static CoreBlockEntity core(TestServer game) {
        game.run("setblock 5 64 5 core_colony:core");
        game.tick(20);
        return CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
    }

    /** Sends the Core's first units away, so that only the unit a test adds fights. */
    static void alone(TestServer game) {
        for (Entity unit : all(game, CoreWorkerEntity.class)) unit.discard();
        for (Entity unit : all(game, CoreBruteEntity.class)) unit.discard();
        for (Entity unit : all(game, CoreBargeEntity.class)) unit.discard();
        for (Entity unit : all(game, CoreTurretEntity.class)) unit.discard();
    }

    /**
     * Matches on exact class, so subclasses are left out. Removed entities still listed by the
     * level are not filtered out, unlike CoreEventsTest.all, which uses isInstance and isAlive.
     */
    static <T extends Entity> java.util.List<T> all(TestServer game, Class<T> kind) {
        return StreamSupport.stream(game.level().getAllEntities().spliterator(), false)
                .filter(e -> e.getClass() == kind).map(kind::cast).toList();
    }
}
