/*
 * Follows the veins through a colony's death. After the heart dies they turn dead; once the Core
 * block is also broken, none stay living and some lose the vein tag and return to ground. One set
 * of vein positions, collected at phase 5 through ColonyVeinAngerTest.veins, is rechecked at each
 * stage.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreHeartEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyDeadVeinsTest {
    @Test
    void aDeadColonysVeinsGreyAndABrokenCoresTurnBack() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 5");
            game.tick(20);
            // Takes up to 1000 vein positions; this same list is rechecked after each stage.
            List<BlockPos> veins = ColonyVeinAngerTest.veins(game, 1000);
            assertFalse(veins.isEmpty());
            assertTrue(veins.stream().noneMatch(p -> InfestedGroundBlock.dead(game.level().getBlockState(p))));
            CoreHeartEntity heart = core.heart();
            heart.hurt(heart.damageSources().fellOutOfWorld(), 100_000);
            // Only five ticks pass after the kill, so the colony's end and the greying of every
            // vein must already be done.
            game.tick(5);
            assertTrue(core.colonyOver());
            assertTrue(veins.stream().allMatch(p -> InfestedGroundBlock.dead(game.level().getBlockState(p))), "living veins left");
            // Removes the Core block at 5 64 5. A vein may keep its tag afterwards only if it is
            // dead, and at least one must lose the tag.
            game.run("setblock 5 64 5 minecraft:air");
            assertTrue(veins.stream().noneMatch(p -> game.level().getBlockState(p).is(ColonyVeins.TAG)
                    && !InfestedGroundBlock.dead(game.level().getBlockState(p))));
            assertTrue(veins.stream().anyMatch(p -> !game.level().getBlockState(p).is(ColonyVeins.TAG)), "no vein turned back to its ground");
        }
    }
}
