package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWormEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The Core's swarm of worms, one per slot. A worm that is gone grows back in its slot after
 * {@link #regrowTicks()}. During phase three the swarm is sized by {@link #phase3()}.
 */
public final class ColonyWorms {
    /** How many worm slots exist at most. */
    public static final int MOST = 8;

    /** How often worm health is checked, in game ticks. */
    static final int CHECK_TICKS = 20;

    /** How many worms the colony runs outside phase three, capped at {@link #MOST}. */
    public static int worms() {
        // The slot arrays hold MOST entries, so a larger config value would index past them.
        return Math.min(MOST, dev.obriro.config.ColonyConfig.get(dev.obriro.config.ColonyConfig.WORM_COUNT));
    }

    /** How many worms there are during phase three, capped at {@link #MOST}. */
    public static int phase3() {
        return Math.min(MOST, dev.obriro.config.ColonyConfig.get(dev.obriro.config.ColonyConfig.PHASE3_WORMS));
    }

    /**
     * How many worms the Core keeps now: {@link #phase3()} during phase three, {@link #worms()}
     * otherwise. Fewer may be alive; the absent ones grow back after {@link #regrowTicks()}.
     */
    public int count() {
        // Phase is taken from the last tick. Before any tick it is null, giving worms().
        return phase == ColonyPhase.AWAKENING ? phase3() : worms();
    }

    /** How long a worm is gone before it grows back, in game ticks. */
    public static int regrowTicks() {
        return dev.obriro.config.ColonyConfig.ticks(dev.obriro.config.ColonyConfig.WORM_REGROW_SECONDS);
    }

    // Indexed by slot; a worm that is gone grows back after regrowTicks() of absence.
    private final java.util.UUID[] ids = new java.util.UUID[MOST];
    /**
     * Also -1 for a slot that never had a worm.
     */
    private final long[] goneSince = new long[MOST]; // -1 while the worm is out
    /**
     * Counts every worm ever grown, including egg worms. It is never decreased and is handed to
     * each new worm.
     */
    private int grown;
    /** Chunk the worm was last seen in. */
    private final long[] lastChunk = new long[MOST];
    /** Read from the save; while set, the swarm does not tick at all. */
    private boolean heldForTests;
    /** While set, the swarm does not tick in phase three until {@link #releaseForTests()} is called. */
    public static volatile boolean testsHoldInPhaseThree;
    /**
     * Not saved, so the phase-three hold applies again after a load.
     */
    private boolean released;

    /** For tests: release the swarm from the phase-three hold. */
    public void releaseForTests() {
        released = true;
    }
    /** Worms grown from spawn eggs: owned by this Core, but not bound to a slot. */
    private final java.util.LinkedHashSet<java.util.UUID> extra = new java.util.LinkedHashSet<>();
    /** Cap for eggs, so spam cannot flood the swarm. */
    public static final int MOST_EXTRA = 16;

    // Set on the first tick that is not held; the clock advances only from then on.
    private boolean started;
    private long clock;
    /** Phase seen on the last tick; decides {@link #count()}. */
    @Nullable private ColonyPhase phase;
    /**
     * Set when a save without the "goneByWorld" flag is loaded: its gone stamps are moved to world
     * time once, on the next check in {@link #tick}.
     */
    private boolean shiftToWorldTime;

    public ColonyWorms() {
        java.util.Arrays.fill(goneSince, -1L);
        // Long.MIN_VALUE means no chunk is known for the slot.
        java.util.Arrays.fill(lastChunk, Long.MIN_VALUE);
    }

    /** Whether the swarm has started. */
    public boolean started() {
        return started;
    }

    /** Ticks since the swarm started. */
    public long clock() {
        return clock;
    }

    /** Whether the swarm is held for a test. */
    public boolean heldForTests() {
        return heldForTests;
    }

    public void tick(CoreBlockEntity self, ServerLevel level) {
        // Taken before the hold check, so count() follows the phase even while held.
        this.phase = self.phase();
        // Held for a test, or held in phase three until released: nothing moves.
        if (heldForTests || (testsHoldInPhaseThree && !released
                && self.phase() == ColonyPhase.AWAKENING)) {
            return;
        }
        if (!started) {
            // From here, this swarm exists.
            started = true;
            clock = 0;
            self.setChanged();
        }
        // With the % 20 == 1 check below, the first check falls on the first unheld tick (clock
        // 1), then on 21, 41 and so on.
        clock++;
        // Worms are checked once every CHECK_TICKS.
        if (clock % CHECK_TICKS == 1) {
            // Nothing is judged while the entities at the seat are not loaded.
            long now = level.getGameTime();
            // This return also postpones the one-time shift below, so stamps are never shifted
            // while the seat is unloaded.
            if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(self.seat()))) {
                return;
            }
            boolean changed = false;
            if (shiftToWorldTime) {
                // Once: move the gone stamps from the swarm clock onto world time.
                shiftToWorldTime = false;
                for (int i = 0; i < MOST; i++) {
                    if (goneSince[i] >= 0) {
                        // The stamp keeps its age. Example: stamped at clock 500 with clock now
                        // 1000 and world time 90000, it becomes 89500, still 500 ticks ago. It is
                        // clamped at 0.
                        goneSince[i] = Math.max(0L, goneSince[i] + now - clock);
                    }
                }
                changed = true;
            }
            // Slots at or above count() are left untouched and keep their ids and stamps.
            for (int i = 0; i < count(); i++) {
                CoreWormEntity worm = worm(level, i);
                if (worm != null) {
                    // Alive: clear the gone stamp and track its chunk.
                    if (goneSince[i] >= 0) {
                        goneSince[i] = -1;
                        changed = true;
                    }
                    long chunk = worm.chunkPosition().toLong();
                    if (chunk != lastChunk[i]) {
                        lastChunk[i] = chunk;
                        changed = true;
                    }
                    continue;
                }
                // Its last known chunk is not loaded: it may still be out there, so wait.
                if (ids[i] != null && lastChunk[i] != Long.MIN_VALUE && !level.areEntitiesLoaded(lastChunk[i])) {
                    continue;
                }
                // The first check that misses the worm starts its regrow timer.
                if (ids[i] != null && goneSince[i] < 0) {
                    goneSince[i] = now;
                    changed = true;
                }
                // A slot that never had a worm grows at once; a lost worm only after regrowTicks().
                if (ids[i] != null && now - goneSince[i] < regrowTicks()) {
                    continue;
                }
                // If growing fails, goneSince stays and the slot is tried again on the next check,
                // 20 ticks later.
                CoreWormEntity newborn = CoreWormEntity.grow(level, self, i, grown);
                if (newborn != null) {
                    ids[i] = newborn.getUUID();
                    goneSince[i] = -1;
                    lastChunk[i] = newborn.chunkPosition().toLong();
                    grown++;
                    changed = true;
                }
            }
            if (changed) {
                self.setChanged();
            }
        }
    }

    /**
     * After a paste: forgets where the worms were last seen, counts every bound worm as gone from
     * the given time on, and drops the egg worms.
     */
    public void afterPaste(long worldTime) {
        for (int i = 0; i < MOST; i++) {
            lastChunk[i] = Long.MIN_VALUE;
            if (ids[i] != null) {
                goneSince[i] = worldTime;
            }
        }
        extra.clear();
    }

    /** For tests: grow a worm for a slot at a chosen cell. Null if no worm could be grown. */
    public CoreWormEntity growAtForTests(CoreBlockEntity self, ServerLevel level, int slot, BlockPos cell, int heading,
                                         long wanderSeed) {
        // Bypasses both holds and marks the swarm started without resetting the clock. The slot
        // must be below MOST.
        CoreWormEntity worm = CoreWormEntity.growAt(level, self, slot, grown, cell, heading, wanderSeed);
        if (worm == null) {
            return null;
        }
        started = true;
        ids[slot] = worm.getUUID();
        goneSince[slot] = -1;
        lastChunk[slot] = worm.chunkPosition().toLong();
        grown++;
        self.setChanged();
        return worm;
    }

    /** The slot's worm if it is alive and in the level, otherwise null. */
    public CoreWormEntity worm(ServerLevel level, int slot) {
        java.util.UUID id = ids[slot];
        // Only entities the level currently holds are found. A worm in an unloaded chunk reads as
        // null here.
        return (id != null && level.getEntity(id) instanceof CoreWormEntity w && w.isAlive()) ? w : null;
    }

    /** Whether this Core owns the worm: one of its egg worms, or the worm bound to its slot. */
    public boolean owns(CoreWormEntity entity) {
        if (extra.contains(entity.getUUID())) {
            return true;
        }
        int slot = entity.slot();
        // A worm in a slot at or above count() is not owned, even if its id is still stored.
        return slot >= 0 && slot < count() && entity.getUUID().equals(ids[slot]);
    }

    /**
     * Grows a worm from a spawn egg at the given cell. It is owned but not bound to a slot: if it
     * dies, it does not grow back. Returns null if no body could be made.
     */
    @Nullable
    public CoreWormEntity adopt(CoreBlockEntity self, ServerLevel level, BlockPos cell, int heading) {
        CoreWormEntity worm = CoreWormEntity.growFromEgg(level, self, grown, cell, heading);
        if (worm == null) {
            return null;
        }
        grown++;
        extra.add(worm.getUUID());
        while (extra.size() > MOST_EXTRA) {
            // LinkedHashSet keeps insertion order, so the oldest egg worm stops being tracked. The
            // entity itself is left in the world.
            extra.remove(extra.iterator().next()); // dropping an old one when the egg cap is exceeded
        }
        self.setChanged();
        return worm;
    }

    /** How many egg worms are tracked. */
    public int fromEggs() {
        return extra.size();
    }

    /** How many bound worms are alive right now. */
    public int out(ServerLevel level) {
        int n = 0;
        for (int i = 0; i < count(); i++) {
            if (worm(level, i) != null) {
                n++;
            }
        }
        return n;
    }

    /** One line on the state of the swarm. */
    public String status(ServerLevel level) {
        if (heldForTests) {
            return "held for a test";
        }
        if (!started) {
            return extra.isEmpty() ? "not started" : "not started, " + extra.size() + " from spawn eggs";
        }
        StringBuilder out = new StringBuilder(out(level) + "/" + count() + " out");
        long soonest = Long.MAX_VALUE;
        for (int i = 0; i < count(); i++) {
            // Only slots below count() are considered, matching what tick regrows.
            if (ids[i] != null && goneSince[i] >= 0) {
                soonest = Math.min(soonest, goneSince[i]);
            }
        }
        if (soonest != Long.MAX_VALUE) {
            // Ticks to seconds at 20 per tick. Example: gone at 1000, regrow 600, now 1300 gives
            // 15 s. Overdue slots show 0.
            long inSeconds = Math.max(0, (soonest + regrowTicks() - level.getGameTime()) / 20);
            out.append(" (one grows back in ").append(inSeconds).append(" s)");
        }
        if (!extra.isEmpty()) {
            out.append(", ").append(extra.size()).append(" from spawn eggs");
        }
        return out.toString();
    }

    // ---- save data ----------------------------------------------------------

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (heldForTests) {
            tag.putBoolean("heldForTests", true);
        }
        // Egg worms are saved whether or not the swarm has started.
        if (!extra.isEmpty()) {
            net.minecraft.nbt.ListTag eggs = new net.minecraft.nbt.ListTag();
            for (java.util.UUID id : extra) {
                eggs.add(net.minecraft.nbt.NbtUtils.createUUID(id));
            }
            tag.put("extra", eggs);
        }
        if (!started) {
            // Slot data is written only once started. Loading a tag without it leaves every slot
            // empty and unstamped.
            return tag; // no swarm yet
        }
        tag.putBoolean("started", true);
        tag.putLong("clock", clock);
        // Marks the gone stamps as world time, so a later load does not shift them again.
        tag.putBoolean("goneByWorld", true);
        tag.putInt("grown", grown);
        for (int i = 0; i < MOST; i++) {
            if (ids[i] != null) {
                tag.putUUID("worm" + i, ids[i]);
            }
            // Written even when -1, so an out worm loads as out.
            tag.putLong("goneSince" + i, goneSince[i]);
            if (lastChunk[i] != Long.MIN_VALUE) {
                tag.putLong("chunk" + i, lastChunk[i]);
            }
        }
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        heldForTests = tag.getBoolean("heldForTests");
        extra.clear();
        // UUIDs are stored as int arrays. getList yields an empty list when the stored elements
        // are of another type.
        for (net.minecraft.nbt.Tag egg : tag.getList("extra", net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            extra.add(net.minecraft.nbt.NbtUtils.loadUUID(egg));
        }
        started = tag.getBoolean("started");
        clock = tag.getLong("clock");
        // Saves without the flag stamped gone times on the swarm clock; shift them once.
        shiftToWorldTime = started && !tag.getBoolean("goneByWorld");
        grown = tag.getInt("grown");
        for (int i = 0; i < MOST; i++) {
            ids[i] = tag.hasUUID("worm" + i) ? tag.getUUID("worm" + i) : null;
            goneSince[i] = tag.contains("goneSince" + i) ? tag.getLong("goneSince" + i) : -1;
            lastChunk[i] = tag.contains("chunk" + i) ? tag.getLong("chunk" + i) : Long.MIN_VALUE;
        }
    }
}
