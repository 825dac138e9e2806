/*
 * Drives one unit's exploring trip around a chunk leased from the Core. start asks the Core for a
 * chunk; tick, called every game tick, rechecks the lease once a second, walks the unit toward the
 * chunk's middle, then holds it inside for SNIFF_TICKS before reporting the chunk finished.
 * Walking progress is judged by UnitMind: each walking tick sets the chunk middle as the thought's
 * target, and a new target restarts the stuck clock. abandon hands an unfinished chunk back to the
 * Core.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jetbrains.annotations.Nullable;

/**
 * One unit's exploring trip: it takes a chunk beside the land from the Core, walks there, sniffs
 * it for a while and reports it. A unit that gets no closer for 30 s gives the chunk up as
 * unreachable.
 */
public final class UnitExploring {
    private static final int SNIFF_TICKS = 100;
    private static final long GIVE_UP_TICKS = 600L;

    private ChunkPos chunk;
    private int sniffTicks;

    /** True if the Core handed out a chunk. */
    public boolean start(CoreBlockEntity core, ServerLevel level, Mob unit) {
        chunk = core.beginExploration(unit);
        // Reset even when no chunk is handed out, so sniff time never carries over from an earlier
        // trip.
        sniffTicks = 0;
        if (chunk != null) UnitMind.think(unit, "Exploring: setting out for chunk " + chunk, null);
        return chunk != null;
    }

    /** True while the trip keeps the unit busy. */
    public boolean tick(CoreBlockEntity core, ServerLevel level, Mob unit) {
        if (chunk == null) return false;
        long now = level.getGameTime();
        // The need is checked again once a second; the trip ends with it.
        if (now % 20L == 0L && !core.renewExploration(unit, chunk)) {
            chunk = null;
            return false;
        }
        // Inside the chunk, navigation stops and every tick counts as work, which also keeps
        // UnitMind's stuck clock at now.
        if (new ChunkPos(unit.blockPosition()).equals(chunk)) {
            unit.getNavigation().stop();
            UnitMind.think(unit, "Exploring: sniffing out chunk " + chunk, null);
            UnitMind.worked(unit);
            if (++sniffTicks >= SNIFF_TICKS) {
                core.finishExploration(unit, chunk);
                chunk = null;
            }
            return true;
        }
        // Without a loaded chunk the unit's own Y is kept, since the heightmap is only read for a
        // loaded chunk.
        BlockPos middle = new BlockPos(chunk.getMiddleBlockX(), unit.getBlockY(), chunk.getMiddleBlockZ());
        if (level.hasChunk(chunk.x, chunk.z)) middle = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, middle);
        UnitMind.think(unit, "Exploring: walking to chunk " + chunk, middle);
        UnitMind mind = UnitMind.peek(unit);
        // After GIVE_UP_TICKS (30 s) with no progress, the chunk goes back with the flag true,
        // where a plain abandon passes false.
        if (mind != null && mind.stuckTicks(now) >= GIVE_UP_TICKS) {
            core.abandonExploration(unit, chunk, true);
            chunk = null;
            return false;
        }
        // A path is requested only once the previous one is done, so a running path is not
        // recomputed each tick.
        if (unit.getNavigation().isDone()) unit.getNavigation().moveTo(middle.getX() + 0.5, middle.getY(), middle.getZ() + 0.5, 1.0);
        return true;
    }

    public boolean active() {
        return chunk != null;
    }

    public void abandon(CoreBlockEntity core, Mob unit) {
        if (chunk != null) core.abandonExploration(unit, chunk, false);
        chunk = null;
    }

    @Nullable
    public ChunkPos chunk() {
        return chunk;
    }

    public int sniffTicks() {
        return sniffTicks;
    }
}
