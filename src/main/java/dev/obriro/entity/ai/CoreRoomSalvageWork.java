/*
 * A per-worker executor for room salvage jobs. Each tick it checks that the claimed job still
 * points at a salvage entry whose block is still in place, and if not, advances the job as done.
 * Otherwise the worker walks into reach, and once it can break the block and UnitBlockBreaking is
 * ready, salvage breaks it. Then the job advances and the Core is marked changed. As with roads,
 * 1200 ticks without success abandon the job.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Works {@link ColonyRoomSalvage} jobs: mines a room block left behind, its contents and drops
 * going into the worker's pack for storage.
 */
public final class CoreRoomSalvageWork {
    private static final int GIVE_UP_TICKS = 1200;    // a minute without progress

    private UUID active;
    private int idle;

    /** @return true while a salvage job owns the body; false when another executor should work. */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        // The pattern binds level only on the server side. On a client level the method returns
        // false.
        if (!ColonyRoomSalvage.isJob(job) || job.destination() == null || !(worker.level() instanceof ServerLevel level)) {
            active = null;
            idle = 0;
            return false;
        }
        if (!job.id().equals(active)) {
            active = job.id();
            idle = 0;
        }
        core.renewJobClaim(worker, job.id());
        BlockPos pos = job.destination();
        BlockState state = level.getBlockState(pos);
        ColonyRoomSalvage.Entry entry = core.roomSalvage().entry(pos).orElse(null);
        // Gone already, or no longer the block left behind: nothing to salvage.
        if (entry == null || !ColonyRoomSalvage.matches(entry, state)) {
            // The job is advanced by one unit at pos, the same as after a real salvage, so a
            // vanished block is not sought again.
            core.advanceJob(worker, job.id(), 1, pos);
            active = null;
            return true;
        }
        if (!CoreHarvestReach.canReach(worker, pos)) {
            UnitMind.think(worker, "Walking to a room block left behind", pos);
            CoreMovement.moveToWorkPosition(worker, pos);
        } else if (UnitTools.breaks(worker, state) && UnitBlockBreaking.ready(worker, pos)) {
            salvage(level, worker, pos, state);
            core.advanceJob(worker, job.id(), 1, pos);
            core.setChanged();
            active = null;
            idle = 0;
            return true;
        }
        if (++idle > GIVE_UP_TICKS) {
            core.abandonJob(worker, job.id(), "Could not get to the room block left behind; left for later");
            active = null;
            idle = 0;
        }
        return true;
    }

    /** Breaks the block; what it held and what it drops go into the pack, the rest onto the ground. */
    private static void salvage(ServerLevel level, CoreWorkerEntity worker, BlockPos pos, BlockState state) {
        BlockEntity held = level.getBlockEntity(pos);
        // Drops are worked out before breaking, with an empty tool and the block entity passed in.
        // The container's items are copied because it is cleared next.
        List<ItemStack> taken = new ArrayList<>(Block.getDrops(state, level, pos, held, worker, ItemStack.EMPTY));
        if (held instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.getItem(slot).isEmpty()) taken.add(container.getItem(slot).copy());
            }
            // Emptied first, so breaking it drops nothing twice.
            container.clearContent();
        }
        // destroyBlock is told not to drop anything, since the stacks gathered above are handed
        // out by hand.
        if (!level.destroyBlock(pos, false, worker)) return;
        for (ItemStack stack : taken) {
            ItemStack left = SharedStorage.insert(worker.inventory(), stack);
            // Stacks that do not fit in the pack are popped out at the block's position.
            if (!left.isEmpty()) Block.popResource(level, pos, left);
        }
    }
}
