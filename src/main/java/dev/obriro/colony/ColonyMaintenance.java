/*
 * Tracks the shell blocks the colony placed and recognises upkeep jobs by their target id. plan
 * cancels open upkeep orders except mesh and shell build jobs; rememberShell records positions,
 * remembersShell confirms a recorded one still holds shell or mesh, and save and load round-trip
 * the recorded positions as packed longs.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Upkeep of the colony's shell: the shell cells the colony put up, and the job keys of the shell
 * and mesh it builds. The dome mends itself now, so older upkeep orders are withdrawn.
 */
public final class ColonyMaintenance {
    /** Targets of mesh and shell build jobs; every upkeep job's path starts with {@code maintenance_}. */
    public static final ResourceLocation MESH = ResourceLocation.fromNamespaceAndPath("core_colony", "maintenance_mesh");
    public static final ResourceLocation SHELL = ResourceLocation.fromNamespaceAndPath("core_colony", "maintenance_shell");

    /** Shell blueprint cells the colony put up. */
    private final Set<BlockPos> shell = new HashSet<>();

    public static boolean isJob(@Nullable ColonyJob job) {
        // Any job whose target is in the core_colony namespace with a path starting maintenance_
        // counts; a null job or a null target does not.
        return job != null && job.targetId() != null && "core_colony".equals(job.targetId().getNamespace())
                && job.targetId().getPath().startsWith("maintenance_");
    }

    public static boolean isShellJob(@Nullable ColonyJob job) {
        // Only the two exact targets MESH and SHELL count; other maintenance_ targets are upkeep
        // jobs but not shell jobs.
        return job != null && (MESH.equals(job.targetId()) || SHELL.equals(job.targetId()));
    }

    /** The worker stands firm for work and the block is not the one holding it up. */
    public static boolean canWorkAt(CoreWorkerEntity worker, BlockPos pos) {
        // feet.below() is the block the worker stands on, refused so the worker does not work away
        // its own footing.
        BlockPos feet = CoreMovement.feet(worker);
        return CoreMovement.canStandForWork(worker, feet) && !pos.equals(feet.below());
    }

    /** Withdraws open upkeep orders other than the shell's, which the sphere retires itself. */
    public void plan(CoreBlockEntity core) {
        for (ColonyJob job : core.colonyJobs()) {
            // Terminal jobs are left alone, so finished or cancelled orders are not cancelled
            // again.
            if (isJob(job) && !isShellJob(job) && !job.state().isTerminal()) {
                core.cancelJob(job, "The dome mends itself now: no Worker tends it");
            }
        }
    }

    public void rememberShell(BlockPos pos) {
        // immutable() stores a fixed position, as a mutable BlockPos passed in could change after
        // being stored.
        shell.add(pos.immutable());
    }

    /** A remembered shell cell where shell or mesh stands. */
    public boolean remembersShell(ServerLevel level, BlockPos pos) {
        // A position in an unloaded chunk reads as false without asking for its block, so the
        // check does not load the chunk.
        if (!shell.contains(pos) || !level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("shell", shell.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    /** Null when the save has no upkeep record. */
    public void load(@Nullable CompoundTag tag) {
        shell.clear();
        // After the clear, a null tag leaves no remembered shell.
        if (tag == null) return;
        for (long packed : tag.getLongArray("shell")) shell.add(BlockPos.of(packed));
    }
}
