/*
 * Checks the Core's crafter (the "Root") against a live TestServer, with the Core placed by
 * CoreBlockEntityTest.placeCore and the crafters set up by commands. One test checks that touching
 * only a crafter within reach marks the player hostile. The other ticks the world until the
 * crafter the Core picks for rebuilds holds a grafted Core sapling.
 */
package dev.obriro.block.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CoreCrafterBlockEntityTest {
    @Test
    void aRootLinksToTheCoreWithinFourBlocksOnly() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = CoreBlockEntityTest.placeCore(game);
            // The two crafters differ only in x, 14 against 20, so only their distance from the
            // Core decides which one is linked.
            game.run("coreco setphase 4", "setblock 14 64 10 core_colony:core_crafter",
                    "setblock 20 64 10 core_colony:core_crafter");
            core.setHostileMarking(true);
            game.tick(10);
            game.player().setGameMode(GameType.SURVIVAL);
            // The far crafter is touched first because the hostile flag stays set once marked;
            // touching the near one first would hide whether the far one marks anything.
            touch(game, new BlockPos(20, 64, 10));
            assertFalse(core.isPlayerHostile(game.player()), "a Root 10 blocks off is not the Core's");
            touch(game, new BlockPos(14, 64, 10));
            assertTrue(core.isPlayerHostile(game.player()), "touching the linked Root marks hostile");
        }
    }

    @Test
    void theRootGraftsTheCoreSaplingsTheGroveWants() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = CoreBlockEntityTest.placeCore(game);
            game.run("coreco biomass set 5000", "coreco setphase 3");
            net.minecraft.world.item.Item oak = dev.obriro.colony.ColonyCoreSaplings.coreSaplingOf(net.minecraft.world.item.Items.OAK_SAPLING);
            CoreCrafterBlockEntity root = null;
            // The loop gives up to 1000 rounds of 10 ticks, 10,000 ticks in all. The crafter is
            // looked up again every round because crafterForRebuilds may return null until the
            // Core has one.
            for (int i = 0; i < 1000 && (root == null || root.outputHeld(oak) == 0); i++) {
                game.tick(10);
                root = core.crafterForRebuilds();
            }
            // The grove's status goes into the failure message so a timeout shows what the grove
            // was waiting on.
            assertTrue(root != null && root.outputHeld(oak) > 0, "no Core Sapling grafted: " + core.grove().status());
        }
    }

    /**
     * Uses the block with an empty hand, as a click on the centre of its top face would.
     */
    private static void touch(TestServer game, BlockPos pos) {
        game.level().getBlockState(pos).useWithoutItem(game.level(), game.player(),
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
