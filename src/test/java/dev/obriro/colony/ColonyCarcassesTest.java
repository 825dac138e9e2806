/*
 * Checks when an Ascended Tree egg placed near a hatched Core joins the colony, and how soon a
 * joined tree gets its worms. Both tests use joinedTree. It raises the colony to phase 5 with 200
 * biomass, places the tree with ColonyCreativeEggs.carcass, then polls until the Core's carcass
 * register reports the tree joined. The second test then reads that tree's entry and waits for its
 * worms.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class ColonyCarcassesTest {
    /** A hatched Core and an Ascended Tree of it, once the tree has joined the colony. */
    private static CoreBlockEntity joinedTree(TestServer game, BlockPos tree) {
        CoreBlockEntity core = Colony.core(game);
        game.run("execute as Dev run coreco setphase 5", "execute as Dev run coreco biomass set 200");
        assertTrue(ColonyCreativeEggs.carcass(game.level(), tree, Direction.NORTH, null));
        // Polls at most 30 times, 20 ticks apart, so a tree that has not joined within 600 ticks
        // fails the next assertion rather than hanging the test.
        for (int t = 0; t < 30 && !core.carcasses().joinedNow(tree); t++) game.tick(20);
        assertTrue(core.carcasses().joinedNow(tree), "the tree never joined");
        return core;
    }

    @Test
    void aTreeJustOutsideTheDomesRingJoins() {
        try (TestServer game = new TestServer()) {
            // 10 blocks south of the seat: its trail's first cell lies in the Dome's ring, 9 from the seat.
            joinedTree(game, Colony.SEAT.offset(0, 0, 10));
        }
    }

    @Test
    void aNewlyJoinedTreeGetsItsWormsAtOnce() {
        try (TestServer game = new TestServer()) {
            // At the Core's sphere: it joins as soon as the colony looks.
            BlockPos tree = Colony.SEAT.offset(9, 0, 0);
            ColonyCarcasses.Entry entry = joinedTree(game, tree).carcasses().at(tree);
            // A worm a look; the worms' regrow time is 300 s, and a new tree's worms do not wait for it.
            for (int t = 0; t < 20 && entry.wormIds().size() < ColonyCarcasses.WORMS; t++) game.tick(20);
            assertEquals(ColonyCarcasses.WORMS, entry.wormIds().size());
        }
    }
}
