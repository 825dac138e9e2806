/*
 * Item that sends ColonyLens descriptions as system chat messages to a player whom
 * ColonyLens.canUse allows. It can describe a clicked entity or a clicked Guardian Growth or Core
 * block. Used in the air, it describes the looked-at entity or tree, or else the nearest Core.
 * Descriptions are built and sent only on the server, while both sides return a success result. A
 * player failing canUse gets PASS, and holding lets other code check for a usable lens in either
 * hand.
 */
package dev.obriro.item;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPing;
import dev.obriro.colony.CoreLinked;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.event.CoreEvents;
import dev.obriro.registry.ModBlocks;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Inspection item that sends descriptions of colony entities, blocks and Cores to its user. */
public class ColonyLensItem extends Item {
    public ColonyLensItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!ColonyLens.canUse(player)) return InteractionResult.PASS;
        // Entity checks run in this order, so a growth, heart or creature gets its own description
        // before the general mob branch. Only the server builds and sends the text, while the
        // client still returns success.
        if (target instanceof CoreGrowthEntity growth) {
            if (player.level() instanceof ServerLevel level && player instanceof ServerPlayer server && ColonyLens.canUse(player)) {
                send(server, ColonyLens.describeGrowth(level, growth));
            }
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        if (target instanceof CoreHeartEntity heart) {
            if (player.level() instanceof ServerLevel level && player instanceof ServerPlayer server && ColonyLens.canUse(player)) {
                send(server, ColonyLens.describeHeart(level, heart));
            }
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        if (ColonyLens.isCreature(target)) {
            if (player.level() instanceof ServerLevel level && player instanceof ServerPlayer server && ColonyLens.canUse(player)) {
                send(server, ColonyLens.describeAny(level, target));
            }
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        // Remaining targets are described only if they are a Mob that is Core-linked, a thrall or
        // sick. Any other target passes, so other interactions can run.
        if (!(target instanceof Mob mob)
                || (!(target instanceof CoreLinked) && !ColonyLens.isThrall(target) && !ColonyLens.isSick(target))) {
            return InteractionResult.PASS;
        }
        if (player.level() instanceof ServerLevel level && player instanceof ServerPlayer server && ColonyLens.canUse(player)) {
            send(server, ColonyLens.describe(level, mob));
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The Guardian Growth block is recognised by its block state, before any block entity
        // lookup. Other blocks need a CoreBlockEntity to be described.
        if (context.getLevel().getBlockState(context.getClickedPos())
                .is(ModBlocks.GUARDIAN_GROWTH)) {
            // A context with no player, or with a player lacking lens use, passes without sending
            // anything.
            if (context.getPlayer() == null || !ColonyLens.canUse(context.getPlayer())) {
                return InteractionResult.PASS;
            }
            if (context.getPlayer() instanceof ServerPlayer player
                    && context.getLevel() instanceof ServerLevel level) {
                send(player, ColonyLens.describeGuardianGrowth(
                        level, context.getClickedPos()));
            }
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        // Any other clicked block passes, so the lens does nothing there.
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof CoreBlockEntity core)) {
            return InteractionResult.PASS;
        }
        if (context.getPlayer() == null || !ColonyLens.canUse(context.getPlayer())) {
            return InteractionResult.PASS;
        }
        if (context.getPlayer() instanceof ServerPlayer player && ColonyLens.canUse(player)) {
            send(player, ColonyLens.describeCore(core));
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!ColonyLens.canUse(player)) return InteractionResultHolder.pass(stack);
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            // The looked-at entity wins over a tree, because lookedAtTree is called only when no
            // entity is found.
            LivingEntity looked = ColonyLens.lookedAtAny(player);
            InfectedCarcassEntity tree = looked == null ? ColonyLens.lookedAtTree(player) : null;
            if (looked != null) send(serverPlayer, ColonyLens.describeAny(server, looked));
            else if (tree != null) send(serverPlayer, ColonyLens.describeTree(server, tree));
            else {
                // Nothing looked at: describe the nearest Core in range, or ping if there is none.
                Optional<CoreBlockEntity> core = CoreEvents.findNearestCore(server, player.blockPosition(), 128);
                if (core.isPresent()) send(serverPlayer, ColonyLens.describeCore(core.get()));
                else ColonyPing.ping(serverPlayer, "[Colony Lens] ");
            }
        }
        // Returns success on both sides whenever canUse passed, including on the client, where
        // nothing is sent.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void send(ServerPlayer player, List<Component> lines) {
        // Each component becomes its own system message, sent in list order.
        lines.forEach(player::sendSystemMessage);
    }

    /** Whether this player may use a Colony Lens and holds one in either hand. */
    public static boolean holding(Player player) {
        return ColonyLens.canUse(player)
                && (player.getMainHandItem().getItem() instanceof ColonyLensItem
                        || player.getOffhandItem().getItem() instanceof ColonyLensItem);
    }
}
