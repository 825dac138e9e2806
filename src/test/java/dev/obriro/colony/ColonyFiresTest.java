/*
 * Covers the two ways a Core deals with fire. A fire burning on infested ground is smothered after
 * ColonyFires.smotherTicks() at a biomass cost. A fire away from the veins is put out by a squad
 * the Core calls.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ColonyFiresTest {
    @Test
    void aFireOnLivingVeinIsSmotheredForBiomass() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 50",
                    "setblock 12 63 12 core_colony:infested_ground", "setblock 12 64 12 minecraft:fire");
            BlockPos fire = new BlockPos(12, 64, 12);
            game.tick(40);
            // After 40 ticks the fire must still burn, showing that smothering waits its full
            // time.
            assertTrue(game.level().getBlockState(fire).is(Blocks.FIRE), "smothered before its time");
            long before = core.biomass().tenths();
            // The smother time is cast to int with 40 spare ticks added; for example, a smother
            // time of 200 gives a step of 240.
            game.tick((int) ColonyFires.smotherTicks() + 40);
            assertTrue(game.level().getBlockState(fire).isAir(), "fire still burns: " + core.fires().status(game.level()));
            assertEquals(1, core.fires().smotheredCount());
            // Biomass tenths must drop, because smothering costs the Core.
            assertTrue(core.biomass().tenths() < before, "smothering was free");
        }
    }

    @Test
    void aSquadPutsOutAFireAwayFromTheVeins() {
        try (TestServer game = new TestServer()) {
            // The fire at 5 64 15 is placed in the same command as the Core, before any ticks run.
            game.run("setblock 5 64 5 core_colony:core", "setblock 5 64 15 minecraft:fire");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            // Polls up to 30 times, 100 ticks apart, until a put-out is counted.
            for (int i = 0; i < 30 && core.fires().putOutCount() == 0; i++) game.tick(100);
            assertTrue(core.fires().squadsCalled() > 0, "no squad called");
            assertTrue(game.level().getBlockState(new BlockPos(5, 64, 15)).isAir(), core.fires().status(game.level()));
            assertEquals(1, core.fires().putOutCount());
        }
    }
}
