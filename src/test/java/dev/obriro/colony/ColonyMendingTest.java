/*
 * Checks what happens when an Ascended Tree's trail is cut. The colony must send a worker to mend
 * it and a brute to guard. The cut cell must become a vein again, the tree must count as joined,
 * and the mend order must close. The tree stands at 5 64 20, fifteen blocks south of the Core, and
 * the cut is made at 5 63 17.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class ColonyMendingTest {
    @Test
    void aWorkerMendsTheCutTrailOfAnAscendedTreeWhileABruteGuardsIt() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            game.run("execute as Dev run coreco setphase 5", "execute as Dev run coreco biomass set 200");
            BlockPos tree = new BlockPos(5, 64, 20);
            assertTrue(ColonyCreativeEggs.carcass(game.level(), tree, Direction.NORTH, null));
            // Up to 60 waits of 20 ticks for the tree to join.
            for (int t = 0; t < 60 && !core.carcasses().joinedNow(tree); t++) game.tick(20);
            assertTrue(core.carcasses().joinedNow(tree), "the tree's trail never joined the colony");
            BlockPos cut = new BlockPos(5, 63, 17);
            // Replacing that cell with cobblestone cuts the trail; 40 ticks later the sent units
            // are read.
            game.run("setblock 5 63 17 minecraft:cobblestone");
            game.tick(40);
            // unitsAt lists the units sent for this tree, read here as the worker at index 0 and
            // the brute at index 1.
            List<UUID> sent = core.carcasses().mending().unitsAt(tree);
            assertNotNull(sent.get(0), "no Worker sent to mend");
            assertNotNull(sent.get(1), "no Brute sent to guard");
            // Polls up to 60 times, 20 ticks apart, until one mend is counted.
            for (int t = 0; t < 60 && core.carcasses().mending().mendedCount() == 0; t++) game.tick(20);
            assertEquals(1, core.carcasses().mending().mendedCount());
            assertTrue(game.level().getBlockState(cut).is(ColonyVeins.TAG));
            assertTrue(core.carcasses().joinedNow(tree));
            // orders() must be back to zero once the mend is counted.
            assertFalse(core.carcasses().mending().orders() > 0, "the order outlived the mend");
        }
    }
}
