/*
 * Builds the message capsule block, which has a horizontal FACING and a CRASHED flag. Its
 * MessageCapsuleBlockEntity ticks only on the server to spend its smoke. Any player who
 * right-clicks gets the capsule's three-slot menu and triggers the capsule-opened advancement
 * hook. Breaking it spills whatever is still inside.
 */
package dev.obriro.block;

import dev.obriro.block.entity.MessageCapsuleBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The message capsule: it comes down once per player, carrying a note and a Core Detector. */
public final class MessageCapsuleBlock extends Block implements EntityBlock {
    /** The heading it came down on. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** A capsule that came down, half buried and tilted; a placed one is not. */
    public static final BooleanProperty CRASHED = BooleanProperty.create("crashed");

    public MessageCapsuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A default-state capsule is not crashed and faces north; the crash code has to set both
        // values itself.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(CRASHED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CRASHED);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MessageCapsuleBlockEntity(pos, state);
    }

    /**
     * The ticker is null on the client and for any other type, so the cast in the lambda holds.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the smoke ticks, and the server sends it.
        return level.isClientSide || type != ModBlockEntities.MESSAGE_CAPSULE ? null
                : (l, pos, s, capsule) -> MessageCapsuleBlockEntity.serverTick(l, pos, s, (MessageCapsuleBlockEntity) capsule);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // On the client, or when no capsule entity is here, nothing opens and SUCCESS lets the
        // server decide.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof MessageCapsuleBlockEntity capsule))
            return InteractionResult.SUCCESS;
        // There is no permission check: any player may open it. The block entity acts as the menu
        // provider and builds a MessageCapsuleMenu.
        player.openMenu(capsule);
        // The advancement hook runs on every opening. Here the code is already on the server, so
        // the cast only narrows the type.
        if (player instanceof ServerPlayer server) ColonyAdvancements.capsuleOpened(server);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Contents drop only when the replacement is a different block and the entity here is a
        // Container. A change between this block's own states keeps the items.
        Containers.dropContentsOnDestroy(state, replacement, level, pos);
        super.onRemove(state, level, pos, replacement, moving);
    }
}
