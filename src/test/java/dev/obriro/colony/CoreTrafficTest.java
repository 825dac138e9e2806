/*
 * Checks that a worker asked to step off a block cell moves until its box no longer touches that
 * cell, while a second worker that was not asked keeps its cell. The two workers are placed four
 * blocks apart on the same x and are given time to settle before their cells are read.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CoreTrafficTest {
    @Test
    void anIdleWorkerAskedToStepOffItsCellMakesWayAndAnotherStaysPut() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity asked = Colony.all(game, CoreWorkerEntity.class).get(0);
            CoreWorkerEntity other = Colony.all(game, CoreWorkerEntity.class).get(1);
            Colony.all(game, Mob.class).stream().filter(mob -> mob != asked && mob != other).forEach(Entity::discard);
            asked.moveTo(12.5, 64, 12.5, 0, 0);
            other.moveTo(12.5, 64, 16.5, 0, 0);
            game.tick(20);
            // The cells are read after 20 ticks, so they reflect where the workers came to rest
            // rather than the exact moveTo coordinates.
            BlockPos cell = asked.blockPosition();
            BlockPos stays = other.blockPosition();

            CoreTraffic.askToStepOff(asked, cell);
            game.tick(40);
            // The asked worker's bounding box must no longer touch the cell's unit cube, and the
            // other worker's cell must still be the one recorded before the request.
            assertFalse(asked.getBoundingBox().intersects(new AABB(cell)), asked.position().toString());
            assertEquals(stays, other.blockPosition());
        }
    }
}
