/*
 * Runs a colony from one egg block. The egg shows a STAGE from 1 to 5, and it owns a
 * CoreBlockEntity that ticks on the server only. A right-click either opens that entity's
 * inventory or shows the player a refusal. When the egg is removed and the new state is another
 * block, four colony hooks run on the still-present entity before the parent clears it.
 */
package dev.obriro.block;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCoreRebuild;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Tree's egg. It carries the {@link CoreBlockEntity} that runs the colony; breaking it
 * is the colony's loss.
 */
public final class CoreBlock extends Block implements EntityBlock {
    /** Stage shown by the egg, 1 to 5; a hatched egg shows 5. */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 1, 5);
    /** Light levels by STAGE; index 0 is never read. */
    public static final int[] LIGHT = {0, 3, 5, 7, 9, 11};

    public CoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every egg starts at stage 1; other code must raise STAGE.
        registerDefaultState(stateDefinition.any().setValue(STAGE, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // STAGE must be registered here, or setValue(STAGE, 1) in the constructor throws, because
        // the state has no such property.
        builder.add(STAGE);
    }

    /** Whether a Core may come down in this level: the Overworld only. */
    public static boolean calledDownHere(ServerLevel level) {
        // The dimension keys are compared by reference, so the Nether, the End and any other level
        // give false.
        return level.dimension() == Level.OVERWORLD;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoreBlockEntity(pos, state);
    }

    /**
     * The type check returns null for every block-entity type but CORE, which is what keeps the
     * cast to CoreBlockEntity in the lambda from failing.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The colony runs on the server only.
        return level.isClientSide || type != ModBlockEntities.CORE ? null
                : (l, pos, s, core) -> CoreBlockEntity.serverTick(l, pos, s, (CoreBlockEntity) core);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // On the client, or when no CoreBlockEntity stands here, nothing happens and SUCCESS is
        // returned; the server's answer decides the rest.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof CoreBlockEntity core))
            return InteractionResult.SUCCESS;
        // Those who may inspect it open its inventory; anyone else is refused, and warned.
        if (core.canPlayerInspect(player)) player.openMenu(core);
        else player.displayClientMessage(core.denyInventoryAccess(player), true);
        // The click counts as handled on the server whether the menu opened or the refusal was
        // shown.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Stage changes and the Core's own moves are not the egg breaking.
        if (!replacement.is(this) && !CoreBlockEntity.moving && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof CoreBlockEntity core) {
            // All four hooks get the same core. They run before super.onRemove, which drops the
            // block entity, so a hook placed after that call would find nothing at pos.
            core.eggBroken(server);
            ColonyWithering.coreBroken(server, core);
            ColonyDeadVeins.coreGone(server, core);
            ColonyCoreRebuild.keep(server, core);
        }
        // This must stay last, for the reason given above.
        super.onRemove(state, level, pos, replacement, moving);
    }
}
