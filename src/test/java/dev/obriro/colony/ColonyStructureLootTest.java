/*
 * Checks that a worker empties a player's chest on the colony's land, that the claim is shown to
 * that player, and that the owner earns FINDERS_KEEPERS. The chest is placed by command, and a
 * place event naming the player is posted so it counts as theirs. Three diamonds go in before the
 * Core exists. In phase 3 the test ticks 20 at a time, up to 60 times, until the chest is empty.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.network.ColonyNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class ColonyStructureLootTest {
    @Test
    void aWorkerEmptiesAPlayersChestOnTheColonysLandAndTheOwnerFindsKeepers() {
        try (TestServer game = new TestServer()) {
            BlockPos chest = new BlockPos(1, 64, 14);
            game.run("setblock 1 64 14 minecraft:chest");
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.level(), chest, Blocks.CHEST.defaultBlockState(), game.player()));
            Container box = (Container) game.level().getBlockEntity(chest);
            box.setItem(0, new ItemStack(Items.DIAMOND, 3));
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            game.run("execute as Dev run coreco setphase 3");
            // Only the last few payloads are kept, so the claim is looked for as they come.
            boolean shown = false;
            for (int t = 0; t < 60 && !box.isEmpty(); t++) {
                game.tick(20);
                // shown is OR-ed each pass, so a claim seen once stays counted even after later
                // payloads push it out.
                shown |= ColonyNetwork.sentTo(game.player()).stream().anyMatch(p -> p instanceof ColonyNetwork.ClaimedChests c
                        && c.chests().contains(chest));
            }
            assertTrue(shown, "the claim was never shown");
            assertTrue(box.isEmpty(), "the chest was not emptied");
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.FINDERS_KEEPERS));
            game.tick(100);
            // lastSent gives the newest ClaimedChests, so an empty list there means the claim was
            // withdrawn once the chest was emptied.
            assertEquals(0, Colony.lastSent(game.player(), ColonyNetwork.ClaimedChests.class).chests().size(), "the emptied claim still shown");
        }
    }
}
