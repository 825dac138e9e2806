// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A use of a block item that places its block. */
public class BlockPlaceContext extends UseOnContext {
    /**
     * The clicked position stays the hit block; Minecraft moves it to the spot where placing
     * happens.
     */
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(player.level(), player, hand, itemStack, hitResult);
    }
}
