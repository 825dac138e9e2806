/*
 * Checks who comes to own a chest or barrel, using forged NeoForge events instead of real clicks.
 * A placement event makes the placer owner, with the flag true. The first opening right click by a
 * survival player makes the opener owner, with the flag false. A spectator's click and a sneaking
 * click with an item in hand leave the block unowned. A chest inside a Core's reach never gets an
 * owner.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class ChestOwnershipTest {
    /**
     * Posts the right-click event aimed at the block's centre from above. Nothing is actually
     * used, so only listeners on that event react.
     */
    static void open(TestServer game, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void aChestBelongsToWhoPlacedItOrFirstOpenedIt() {
        try (TestServer game = new TestServer()) {
            var player = game.player();
            BlockPos placed = new BlockPos(2, 64, 0);
            BlockPos found = new BlockPos(-2, 64, 0);
            // setblock fires no placement event, so the chest's placement is posted by hand next.
            // The barrel gets none and can only be claimed by opening it.
            game.run("setblock 2 64 0 minecraft:chest", "setblock -2 64 0 minecraft:barrel");
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.level(), placed, Blocks.CHEST.defaultBlockState(), player));
            open(game, placed);
            // The flag is true for the placer here and false for the first opener below.
            assertEquals(new ChestOwnership.Owner(player.getUUID(), true), ChestOwnership.owner(game.level().getBlockEntity(placed)));
            player.setGameMode(GameType.SPECTATOR);
            open(game, found);
            // Spectator mode is set before the click, so the barrel stays unowned.
            assertNull(ChestOwnership.ownerId(game.level(), found), "a spectator became owner");
            player.setGameMode(GameType.SURVIVAL);
            // Sneaking with an item in hand uses the item instead of opening the barrel.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            player.setShiftKeyDown(true);
            open(game, found);
            assertNull(ChestOwnership.ownerId(game.level(), found), "a sneaking click with a sword opened the barrel");
            player.setShiftKeyDown(false);
            open(game, found);
            assertEquals(new ChestOwnership.Owner(player.getUUID(), false), ChestOwnership.owner(game.level().getBlockEntity(found)));
        }
    }

    @Test
    void chestsWithinAColonysReachStayUnowned() {
        try (TestServer game = new TestServer()) {
            // Two ticks let the Core take its seat. The chest at 12 64 12 sits two blocks off on
            // each axis, well inside its reach.
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            BlockPos shared = new BlockPos(12, 64, 12);
            game.run("setblock 12 64 12 minecraft:chest");
            open(game, shared);
            // The test expects kind to report true even though there is no owner.
            assertTrue(ChestOwnership.kind(game.level().getBlockEntity(shared)));
            assertNull(ChestOwnership.ownerId(game.level(), shared));
        }
    }
}
