/*
 * Checks that a dirt cell beside a turned cell fills with vein only when four of its faces are
 * living vein. Infested ground walls 20 60 20 on four sides and 20 60 24 on three. Noting a turn
 * next to each cell starts the check, and 40 ticks are allowed for it.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyVeinFillTest {
    @Test
    void groundWithEnoughLivingVeinFacesNextToATurnedCellFillsIn() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            // (20 60 20) is walled by veins on four faces, (20 60 24) on three.
            for (String cell : new String[] {"19 60 20", "21 60 20", "20 60 19", "20 60 21",
                    "19 60 24", "21 60 24", "20 60 23", "20 60 24", "20 60 25"}) {
                game.run("setblock " + cell + " core_colony:infested_ground");
            }
            // These setblocks run after the loop, so they overwrite the infested ground it placed
            // at 20 60 24 and 20 60 25. That leaves 20 60 24 as dirt with vein only at 19, 21 and
            // z 23.
            game.run("setblock 20 60 20 minecraft:dirt", "setblock 20 60 24 minecraft:dirt", "setblock 20 60 25 minecraft:dirt");
            core.veinFill().noteTurned(game.level(), new BlockPos(19, 60, 20));
            core.veinFill().noteTurned(game.level(), new BlockPos(19, 60, 24));
            game.tick(40);
            assertTrue(game.level().getBlockState(new BlockPos(20, 60, 20)).is(ColonyVeins.TAG), "four faces did not fill");
            assertFalse(game.level().getBlockState(new BlockPos(20, 60, 24)).is(ColonyVeins.TAG), "three faces filled");
        }
    }
}
