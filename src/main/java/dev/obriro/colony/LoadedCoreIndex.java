/*
 * Keeps, for each server level, the core block entities that have been registered there, so code
 * can find cores near a position without searching the world. register and unregister change one
 * synchronized map, and nearest, atSeat and loaded read it under the same lock. The readers skip
 * cores that report isRemoved, so a core still left in the index is never returned.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class LoadedCoreIndex {
    /**
     * The WeakHashMap lets an unreferenced level drop its entry. Each inner set compares by
     * identity, so registering the same instance twice keeps one entry, while two distinct cores
     * that are equal are both kept.
     */
    private static final Map<ServerLevel, Set<CoreBlockEntity>> CORES = new WeakHashMap<>();

    private LoadedCoreIndex() {
    }

    public static synchronized void register(ServerLevel level, CoreBlockEntity core) {
        CORES.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new java.util.IdentityHashMap<>())).add(core);
    }

    public static synchronized void unregister(ServerLevel level, CoreBlockEntity core) {
        Set<CoreBlockEntity> levelCores = CORES.get(level);
        if (levelCores == null) {
            return;
        }
        levelCores.remove(core);
        // Dropping the emptied set lets nearest and loaded take their early empty return for this
        // level.
        if (levelCores.isEmpty()) {
            CORES.remove(level);
        }
    }

    public static synchronized Optional<CoreBlockEntity> nearest(ServerLevel level, BlockPos center, int radius) {
        Set<CoreBlockEntity> levelCores = CORES.get(level);
        if (levelCores == null || levelCores.isEmpty()) {
            return Optional.empty();
        }

        // Distances are compared squared, and bestDistance starts at the limit. With radius 48 the
        // limit is 2304, so a core exactly 48 blocks away ties with it and is still accepted while
        // best is null, but anything farther is ignored.
        double maximumDistance = (double) radius * radius;
        CoreBlockEntity best = null;
        double bestDistance = maximumDistance;
        for (CoreBlockEntity core : levelCores) {
            if (core.isRemoved()) {
                continue;
            }
            double distance = core.seat().distSqr(center);
            // Ties go to the lowest core id so the result is stable.
            if (distance < bestDistance || distance == bestDistance
                && (best == null || core.coreId().compareTo(best.coreId()) < 0)) {
                best = core;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public static synchronized Optional<CoreBlockEntity> atSeat(ServerLevel level, BlockPos seat) {
        Set<CoreBlockEntity> levelCores = CORES.get(level);
        if (levelCores == null || seat == null) {
            return Optional.empty();
        }
        for (CoreBlockEntity core : levelCores) {
            // Only cores that report movedFromSeat can match. The first match in the identity
            // set's unspecified order is returned.
            if (!core.isRemoved() && core.movedFromSeat() && core.seat().equals(seat)) {
                return Optional.of(core);
            }
        }
        return Optional.empty();
    }

    public static synchronized List<CoreBlockEntity> loaded(ServerLevel level) {
        Set<CoreBlockEntity> levelCores = CORES.get(level);
        if (levelCores == null || levelCores.isEmpty()) {
            return List.of();
        }
        // Sorting by coreId gives callers a stable order that does not depend on the identity
        // set's iteration order.
        return levelCores.stream()
            .filter(core -> !core.isRemoved())
            .sorted(Comparator.comparing(CoreBlockEntity::coreId))
            .toList();
    }
}
