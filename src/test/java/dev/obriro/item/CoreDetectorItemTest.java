/*
 * Tests the core detector item on a TestServer. Carrying one must yield exactly one written book
 * after the server ticks. Using it near a placed core must do two things: speak a line giving
 * distance and direction, and send the player a CoreMarker packet for that core's position.
 * Said.during collects what was said while the use runs.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CoreDetectorItemTest {
    @Test
    void aCarriedDetectorHandsOutItsHandbookOnce() {
        try (TestServer game = new TestServer()) {
            game.run("give Dev core_colony:core_detector");
            // Forty ticks give the carried item time to act. Counting exactly 1 also catches a
            // book handed out again on a later tick.
            game.tick(40);
            assertEquals(1, game.player().getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).count());
        }
    }

    @Test
    void usingTheDetectorPingsTheCore() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.CORE_DETECTOR));
            List<String> said = Said.during(() ->
                    ModBlocks.CORE_DETECTOR.use(game.level(), game.player(), InteractionHand.MAIN_HAND));
            // The offsets 10 east and 10 south give sqrt(10 * 10 + 10 * 10), about 14.1, shown as
            // 14. So this exact text depends on the player standing 10 blocks north-west of (10,
            // 64, 10) at the same height.
            assertTrue(said.contains("[to Dev] [Core Detector] The nearest Core Tree is 14 blocks away to the south-east,"
                    + " at [10, 64, 10] (10 east, 10 south, level with you)."), said.toString());
            // The packet check is separate from the chat check, so the marker must be sent even
            // though the message already names the position.
            assertTrue(ColonyNetwork.sentTo(game.player()).stream().anyMatch(p -> p instanceof ColonyNetwork.CoreMarker marker
                    && marker.core().equals(new BlockPos(10, 64, 10))), "no core_marker sent");
        }
    }
}
