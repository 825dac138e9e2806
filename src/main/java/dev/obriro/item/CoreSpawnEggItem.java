/*
 * A creative spawn egg that hands placement to a Placer given at construction. useOn picks the
 * block to fill, passes it with a facing to the placer, and uses up one egg when the placer
 * succeeds and the player is not in creative. all gathers the registered eggs of this kind, and
 * color supplies the two tint colours.
 */
package dev.obriro.item;

import dev.obriro.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

import org.jetbrains.annotations.Nullable;

/**
 * A creative egg for a colony creature that is not placed by entity type alone: its
 * {@link Placer} decides where and to which Core Tree it goes.
 */
public final class CoreSpawnEggItem extends Item {
    /** Places the creature; true when it was placed. */
    @FunctionalInterface
    public interface Placer {
        boolean place(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player);
    }

    private final int background;
    private final int highlight;
    private final Placer placer;

    public CoreSpawnEggItem(int background, int highlight, Placer placer, Item.Properties properties) {
        super(properties);
        this.background = background;
        this.highlight = highlight;
        this.placer = placer;
    }

    /** Every egg of this kind, in creative tab order. */
    public static List<CoreSpawnEggItem> all() {
        // Filters ModEntities.spawnEggs by type and keeps its order.
        return ModEntities.spawnEggs().stream()
                .filter(CoreSpawnEggItem.class::isInstance).map(CoreSpawnEggItem.class::cast).toList();
    }

    /** The egg's colour for a tint layer: 0 is the background, any other the spots. */
    public int color(int tintIndex) {
        // Index 0 gets the background; 1 and every other index get the highlight.
        return tintIndex == 0 ? background : highlight;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client it reports success without placing anything; placement happens only on the
        // server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        // As with vanilla eggs: into the clicked block if nothing solid is there, else beside it.
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        // With no player, for example a use without one, the egg is always used up after a
        // successful placement.
        Player player = context.getPlayer();
        // The creature faces the player.
        if (placer.place(level, at, context.getHorizontalDirection().getOpposite(), player)
                && (player == null || !player.getAbilities().instabuild))
            context.getItemInHand().shrink(1);
        // CONSUME is returned on the server whether or not the placer succeeded.
        return InteractionResult.CONSUME;
    }
}
