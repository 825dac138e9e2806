/*
 * Checks that a player who opens the Core's grown storage chest and takes items twice is marked
 * hostile on the second theft, not the first. grownStorage feeds the Core until its storage room
 * grows a chest; CoreEventsTest also uses it. The theft loop opens the chest through the block
 * itself, moves items into the player's inventory, ticks, closes the menu and ticks again.
 */
package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class ColonyTheftTrackerTest {
    /** A Core at Phase 4 whose storage room has grown its first storage chest. */
    static BlockPos grownStorage(TestServer game, CoreBlockEntity core) {
        // Storage is prepared and biomass set to 100000 so that the room can keep growing without
        // running out.
        game.run("coreco prepare_storage", "coreco biomass set 100000");
        // Polls in 100-tick steps for at most 10000 ticks. If no chest grows, get(0) throws and
        // fails the caller.
        for (int i = 0; i < 100 && core.usableColonyStoragePositions().isEmpty(); i++) game.tick(100);
        return core.usableColonyStoragePositions().get(0);
    }

    @Test
    void takingFromColonyStorageWarnsThenMarksHostile() {
        try (TestServer game = new TestServer()) {
            // CoreEventsTest.core places the Core at 10 64 10 and turns hostile marking on, which
            // the final assertion needs.
            CoreBlockEntity core = CoreEventsTest.core(game, 1);
            BlockPos storage = grownStorage(game, core);
            var player = game.player();
            // The player stands two blocks east of the chest at height 64, close enough to use it.
            player.teleportTo(game.level(), storage.getX() + 2, 64, storage.getZ(), 0, 0);
            Container chest = (Container) game.level().getBlockEntity(storage);
            // 64 cobblestone fill slot 0, so both thefts of 5 have stock to take.
            chest.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(storage), Direction.UP, storage, false);
            for (int theft = 0; theft < 2; theft++) {
                assertFalse(core.isPlayerHostile(player), "hostile before the second theft");
                // The click is posted on the bus so that listeners see it. The block is then used
                // directly, because posting the event does not open the chest.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit));
                game.level().getBlockState(storage).useWithoutItem(game.level(), player, hit);
                // An open chest replaces the inventory menu as containerMenu. This check shows the
                // storage really opened.
                assertNotSame(player.inventoryMenu, player.containerMenu, "the storage did not open");
                // Five cobblestone move from the chest into the player's inventory, which counts
                // as a theft.
                player.getInventory().add(chest.removeItem(0, 5));
                // One tick with the menu still open lets the server see the items taken, before
                // the menu is reset.
                game.tick(1);
                // Putting the inventory menu back closes the chest for the next loop round, and
                // the tick after lets the close be processed.
                player.containerMenu = player.inventoryMenu;
                game.tick(1);
            }
            assertTrue(core.isPlayerHostile(player), "a second theft within a day marks hostile");
        }
    }
}
