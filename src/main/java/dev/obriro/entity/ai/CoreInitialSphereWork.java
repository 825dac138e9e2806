/*
 * Decides whether a worker may take an initial-sphere job now. A job without a destination is
 * refused and a clear job is always accepted. Any other target id is treated as a floor job, which
 * needs at least one cobblestone or dirt in the worker's pack or in the Core's storage. A null
 * result means take it, and a string gives the reason not to.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** The Worker's side of the {@link ColonyInitialSphere} jobs: whether it can take one now. */
public final class CoreInitialSphereWork {
    private CoreInitialSphereWork() {
    }

    /** Why the worker would not take this clearing or levelling job now, or null when it would. */
    @Nullable
    public static String whyNot(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (job.destination() == null) return "the order names no place";
        // A column is cleared by hand; a floor takes cobblestone or dirt, carried or stored.
        if (ColonyInitialSphere.CLEAR.equals(job.targetId())
                || has(worker, core, Items.COBBLESTONE) || has(worker, core, Items.DIRT)) return null;
        return "no cobblestone or dirt to fill the floor with, carried or stored";
    }

    private static boolean has(CoreWorkerEntity worker, CoreBlockEntity core, Item item) {
        // One item in either place is enough, because only counts above zero are checked, not the
        // amount a floor needs.
        return SharedStorage.count(worker.inventory(), item) > 0 || core.countStored(item) > 0;
    }
}
