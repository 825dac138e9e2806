/*
 * Checks that a colony in its tree stage repaints the biome inside its mist and gives the old
 * biome back once its Core is gone. Biomes are read at a point in the mist (x 10) and at one past
 * it (x 40): first before the tree stage, then after 120 ticks of painting, then 20 ticks after
 * the Core dies.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

class ColonyMiasmaBiomeTest {
    @Test
    void theTreeStagesMistPaintsTheMiasmaBiomeUntilTheColonyDies() {
        try (TestServer game = new TestServer()) {
            BlockPos inMist = new BlockPos(10, 64, 5), past = new BlockPos(40, 64, 5);
            assertTrue(game.level().getBiome(inMist).is(Biomes.PLAINS));
            Colony.treeStage(game);
            game.tick(120);
            assertTrue(game.level().getBiome(inMist).is(ColonyMiasmaBiome.KEY), "the mist painted nothing");
            assertFalse(game.level().getBiome(past).is(ColonyMiasmaBiome.KEY), "painted past the mist");

            // Turning the Core's block at 5 64 5 into air ends the colony, after which held() must
            // count no painted sections.
            game.run("setblock 5 64 5 minecraft:air");
            game.tick(20);
            assertTrue(game.level().getBiome(inMist).is(Biomes.PLAINS), "the old biome is not back");
            assertTrue(ColonyMiasmaBiome.get(game.level()).held() == 0, "sections still held");
        }
    }
}
