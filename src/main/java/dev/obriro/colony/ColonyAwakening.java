package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * PHASE 9 — THE AWAKENING.
 *
 * <p>The timeline, in ticks since the tremor began:
 * <pre>
 *           0       the tremor — the hum, the screen shake growing
 *         +400      THE SURGE — the bud splits and is torn away, the head rises
 *         +600      THE EYE — the lids part
 *         +40       the eye darts
 *         +400      the eye settles
 *         +60       the gaze — the heartbeat and THE ARMY begin
 *   surge +1200     OPEN — the Miasma grows out over 12000 ticks
 * </pre>
 *
 * <p><b>The test scale:</b> {@link #scaleForTests} shrinks every phase, so a short test
 * plays the same transitions the real schedule plays.
 */
public final class ColonyAwakening {

    /** The NBT key the awakening is saved under. */
    public static final String TAG = "awakening";

    /** Ticks from the tremor's start to THE SURGE (the bud splits). */
    public static final int TREMOR_TICKS = 400;
    /** Ticks from THE SURGE to THE EYE. */
    public static final int SURGE_TICKS = 600;
    /** Ticks from THE SURGE to OPEN (splitting + rising + first bloom). */
    public static final int PETAL_TICKS = 1200;
    /** The eye darts before it settles. */
    public static final int DART_TICKS = 400;
    /** The eye settles before it gazes. */
    public static final int SETTLE_TICKS = 60;
    /** Ticks over which the bud's layers are torn away after the surge. */
    public static final int SPLIT_TICKS = 64;
    /** The ticks over which THE ARMY's plantings are spread. */
    public static final int ARMY_WAVE_TICKS = 400;
    /** Ticks a planted guard's growth is hurried to. */
    public static final int ARMY_BURST_TICKS = 100;
    /** The whole Miasma's growth (10 minutes of real time). */
    public static final int PAINT_TICKS = 12000;
    /** Ticks the lids take to open or shut. */
    public static final int LID_TICKS = 40;
    /** The HEARTBEAT's rhythm. */
    public static final int HEARTBEAT_EVERY = 50;
    /** How many heartbeats throb on the eye's open. */
    public static final int HEARTBEATS = 24;
    /** The RUMBLE's rhythm. */
    public static final int HUM_EVERY = 50;
    /** The petals closing on a dying heart (~10 seconds). */
    public static final int CLOSE_TICKS = 200;
    /** The slow reopening on a revived heart. */
    public static final int REOPEN_TICKS = 600;
    /** The awakening sounds' reach. */
    public static final int SOUND_REACH = 500;
    /** The RUMBLE's reach (the screen shake only). */
    public static final int TREMOR_REACH = 128;
    /** The shake's strength as the tremor starts. */
    public static final float TREMOR_FROM = 0.15F;
    /** The shake is at its strongest as THE SURGE lands. */
    public static final float TREMOR_TO = 1.5F;
    /** The SPLIT JOLT that answers the bud splitting. */
    public static final float SPLIT_JOLT = 2.0F;
    /** The cup layers of the bud. */
    public static final int CUP_LAYERS = 3;
    /** We will not plant a Guard within this many blocks of the Core. */
    public static final int ARMY_NEAREST = 14;
    /** ...and not beyond this from it. */
    public static final int ARMY_REACH = 128;
    /** The army sweeps outward in rings this far apart. */
    public static final int ARMY_RING_STEP = 3;
    /** The spokes per ring the army sweeps. */
    public static final int ARMY_ANGLES = 24;

    /** Where the awakening is. */
    public enum Step { WAITING, TREMOR, SURGE, EYE, OPEN }

    /** The army's size, from the config. */
    public static int army() { return ColonyConfig.get(ColonyConfig.PHASE9_ARMY); }

    /** The whole Miasma's reach, from the config. */
    public static int miasmaRadius() { return ColonyConfig.get(ColonyConfig.PHASE9_MIASMA_RADIUS); }

    /** The flower's gaze range, from the config. */
    public static int gazeRange() { return ColonyConfig.get(ColonyConfig.FLOWER_GAZE_RANGE); }

    // ---- the phase's memory ---------------------------------------------

    private Step step = Step.WAITING;
    private long clock;
    private float rise;
    private float open;
    private float lid;
    private float faceYaw;
    private float faceTilt;
    private int budTorn;
    private int armyPlanned = -1;   // -1 = the veins have not had their say yet
    private int armyPlanted;
    private int armyCut;            // wanted at the plan, but not sent
    /**
     * These are ticks of Miasma growth since openAt, capped at paintTicks().
     */
    private long painted;
    private boolean closed;        // the heart died: the flower is closing
    private boolean fast;          // revived or shown: straight to the open flower
    @Nullable private FlowerHeadEntity head;
    @Nullable private UUID headId;

    // server-only plumbing (none of it is saved)
    private final List<BlockPos> armySpots = new ArrayList<>();
    /**
     * These counters restart at zero after a load.
     */
    private int heartbeats;
    private int hums;
    private long armySpent;

    // ---- the test seam ---------------
    private double scaleForTests = 1.0;
    private int paintTicksForTests = -1;

    /** Test seam: shrink every phase (see the class doc). */
    public void scaleForTests(double scale) { this.scaleForTests = Math.max(0.001, scale); }
    /** Test seam: a fixed growth time for the whole Miasma (-1 = the real pace). */
    public void paintTicksForTests(int ticks) { this.paintTicksForTests = ticks; }

    /**
     * Every scaled phase lasts at least one tick, so the divisions by t(...) below never divide by
     * zero. At a scale of 0.01, TREMOR_TICKS 400 becomes 4, and LID_TICKS 40 rounds to 0 and is
     * raised to 1.
     */
    private int t(int ticks) { return Math.max(1, (int) Math.round(ticks * scaleForTests)); }

    // ---- the (test-scaled) schedule --------------------------------------

    public long surgeAt() { return t(TREMOR_TICKS); }
    /**
     * At full scale the surge is at 400, the eye at 1000, the darting at 1040, the settling at
     * 1440 and the gaze at 1500.
     */
    public long eyeAt() { return surgeAt() + t(SURGE_TICKS); }
    public long dartAt() { return eyeAt() + t(LID_TICKS); }
    public long settleAt() { return dartAt() + t(DART_TICKS); }
    public long gazeAt() { return settleAt() + t(SETTLE_TICKS); }
    /**
     * The army starts at the gaze, 100 ticks before openAt at full scale.
     */
    public long armyAt() { return gazeAt(); }
    /**
     * This is measured from the surge, not from the eye: 400 + 1200 = 1600.
     */
    public long openAt() { return surgeAt() + t(PETAL_TICKS); }
    /**
     * Only a positive test value overrides the pace; 0 and -1 both use the real pace.
     */
    public long paintTicks() { return paintTicksForTests > 0 ? paintTicksForTests : t(PAINT_TICKS); }

    // ---- reads ------------------------------------------------------------

    public Step step() { return step; }
    public long clock() { return clock; }
    public boolean begun() { return step != Step.WAITING; }
    public boolean closed() { return closed; }
    public float rise() { return rise; }
    public float open() { return open; }
    public float lid() { return lid; }
    public int budTorn() { return budTorn; }
    public int armyPlanned() { return armyPlanned; }
    public int armyPlanted() { return armyPlanted; }
    public int armyCut() { return armyCut; }
    public int heartbeats() { return heartbeats; }
    /** Biomass the army spent planting — not persisted. */
    public long armySpent() { return armySpent; }
    /** Hums played so far — not persisted. */
    public int hums() { return hums; }

    /**
     * The bloom's one head, or null (none placed yet, or it has been removed).
     */
    @Nullable
    public FlowerHeadEntity head() { return head != null && !head.isRemoved() ? head : null; }

    /** How much of the world the covering has reached, in metres (0 → {@link #miasmaRadius()}). */
    public int paintRadius() {
        long span = paintTicks();
        if (span <= 0) return miasmaRadius();
        // The radius grows linearly; half of paintTicks() gives half of miasmaRadius().
        return (int) (miasmaRadius() * Math.min(1.0, (double) painted / span));
    }

    /**
     * The AWAKENING music's clock, in ticks from the tremor — or -1 when no such song
     * should play: before the ceremony, once revived or shown, once closed, or once the
     * flower is open.
     */
    public int musicClock() {
        return (step == Step.WAITING || fast || closed || clock >= openAt()) ? -1 : (int) clock;
    }

    /** THE anchor: where the head floats, above the stalk. */
    public static Vec3 anchor(CoreBlockEntity core, ColonyBloom bloom) {
        BlockPos s = core.seat();
        return new Vec3(s.getX() + 0.5, ColonyBloom.baseY(core) + bloom.stalkHeight() + 3, s.getZ() + 0.5);
    }

    /**
     * The eye's mind, a function of the clock and the lids.
     */
    public FlowerHeadEntity.Eye eye() {
        // A closed heart, or a lid still under 0.05, shows SHUT whatever the clock says.
        if (closed || lid < 0.05F) return FlowerHeadEntity.Eye.SHUT;
        if (step == Step.WAITING) return FlowerHeadEntity.Eye.SHUT;
        if (fast) return FlowerHeadEntity.Eye.GAZE;
        if (clock < settleAt()) return FlowerHeadEntity.Eye.DART;
        if (clock < gazeAt()) return FlowerHeadEntity.Eye.SETTLE;
        return FlowerHeadEntity.Eye.GAZE;
    }

    /** The step this clock reads as. */
    private Step stepAt(long c) {
        if (fast) return Step.OPEN;
        if (c < surgeAt()) return Step.TREMOR;
        if (c < eyeAt()) return Step.SURGE;
        if (c < openAt()) return Step.EYE;
        return Step.OPEN;
    }

    private static float approach(float now, float target, float perTick) {
        if (now < target) return Math.min(target, now + perTick);
        return Math.max(target, now - perTick);
    }

    // ---- the SERVER drives --------------------------------------------------

    /** Begins the tremor once the bloom is due and its stalk is done, then runs the ceremony. */
    public void tick(CoreBlockEntity core, ServerLevel level, ColonyBloom bloom) {
        if (step == Step.WAITING) {
            if (!bloom.awakeningDue() || !bloom.stalkDone()) return;
            begin(core, level);
        }
        // A Core that ticks is not closed.
        closed = false;
        // begin() sets the clock to 0, so the first ceremony tick is c=1. The checks for c % 20 ==
        // 1 and c == 1 in tremor() rely on that.
        clock++;
        step = stepAt(clock);
        long c = clock;

        if (step == Step.TREMOR) tremor(core, level, c);
        // The clock rises by one each tick, so the jolt fires exactly once. A fast flower skips
        // it.
        if (c == surgeAt() && !fast) split(core, level);
        if (c >= surgeAt() || fast) tearBud(core, level, bloom, fast);

        // The surge: the bud splits, the head rises and the petals open.
        boolean out = c >= surgeAt() || fast;
        // A fast flower rises and opens over 600 ticks. Otherwise rising takes SURGE_TICKS,
        // reaching full near the eye, and opening takes PETAL_TICKS, reaching full at openAt.
        rise = approach(rise, out ? 1.0F : 0.0F, 1.0F / t(fast ? REOPEN_TICKS : SURGE_TICKS));
        open = approach(open, out ? 1.0F : 0.0F, 1.0F / t(fast ? REOPEN_TICKS : PETAL_TICKS));
        // The lid parts at the eye — or, when fast, once the petals are half open.
        boolean eyeOpen = fast ? (open > 0.5F) : (c >= eyeAt());
        lid = approach(lid, eyeOpen ? 1.0F : 0.0F, 1.0F / t(LID_TICKS));

        // The heartbeat and the army start at the gaze.
        if (!fast) heartbeat(core, level, c);
        if (!fast && c >= armyAt()) army(core, level, c);
        // Growth starts at openAt and stops at paintTicks().
        if (c >= openAt() || fast) painted = Math.min(paintTicks(), painted + 1);

        // The head follows once the bud splits (keepHead never places one into unloaded ground).
        if (out) keepHead(core, level, bloom, false);

        // Saving once a second bounds what a crash loses; the tear and the plantings save as they
        // happen.
        if ((c % 20) == 0) core.setChanged();   // the rise, the paint and the army are saved state
    }

    private void begin(CoreBlockEntity core, ServerLevel level) {
        this.step = Step.TREMOR;
        this.clock = 0;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: THE AWAKENING begins (the tremor {} ticks, the surge at {}, the eye at {}, the army at {}, the Miasma at {})",
                core.seat().toShortString(), surgeAt(), surgeAt(), eyeAt(), armyAt(), openAt());
    }

    private static Vec3 bulb(CoreBlockEntity core) { return Vec3.atCenterOf(ColonyBloom.suspendedAt(core)); }

    /** The near-Warden RUMBLE: a shake that grows, and the Warden's hum under it. */
    private void tremor(CoreBlockEntity core, ServerLevel level, long c) {
        Vec3 at = bulb(core);
        // Screen shakes refresh once a second, growing toward the surge.
        if (c % 20 == 1) {
            // The shake grows linearly from 0.15 at the start to about 1.44 at c = 381, the last
            // refresh before the surge.
            float grow = TREMOR_FROM + (TREMOR_TO - TREMOR_FROM) * Mth.clamp(c / (float) surgeAt(), 0F, 1F);
            // Each shake lasts 30 ticks and is refreshed every 20, so the shakes overlap.
            shake(core, level, grow, 30);
        }
        // When t(HUM_EVERY) is 1, c % 1 is always 0, so only the c == 1 case plays. At full scale
        // the hums land at c = 1, 51, ..., 351, which is 8 of them.
        if (c % t(HUM_EVERY) == 1 || c == 1) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.HOSTILE, SOUND_REACH / 16F, 0.5F);
            hums++;
        }
    }

    /** Shakes every non-spectator player within {@link #TREMOR_REACH}, fading with distance. */
    private static void shake(CoreBlockEntity core, ServerLevel level, float strength, int ticks) {
        Vec3 at = bulb(core);
        for (ServerPlayer player : level.players()) {
            double d = player.position().distanceTo(at);
            if (d > TREMOR_REACH || player.isSpectator()) continue;
            // The shake is full strength within 32 blocks and fades linearly to 0.35 at 128. At 80
            // blocks it is 0.675.
            float near = d <= 32 ? 1F : (float) Mth.lerp((d - 32) / 96.0, 1.0, 0.35);
            ColonyNetwork.send(player, new ColonyNetwork.ScreenShake(core.seat(), strength * near, ticks));
        }
    }

    /** THE SURGE's sound and jolt: the bud splits. */
    private static void split(CoreBlockEntity core, ServerLevel level) {
        Vec3 at = Vec3.atCenterOf(core.seat()).add(0, 10 + core.bloom().stalkHeight() + 5.5, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 31.25F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WART_BLOCK_BREAK, SoundSource.HOSTILE, 8F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHEEP_SHEAR, SoundSource.HOSTILE, 8F, 0.5F);
        shake(core, level, SPLIT_JOLT, 40);
        ObriRoMod.LOGGER.info("Core at {}: the bud splits - the flower rises", core.seat().toShortString());
    }

    /**
     * Tears the bud's layers away, top first, spread over {@link #SPLIT_TICKS} after the
     * surge — or all at once when {@code instant}. Broken blocks drop nothing.
     */
    private void tearBud(CoreBlockEntity core, ServerLevel level, ColonyBloom bloom, boolean instant) {
        int total = CUP_LAYERS + 5;                        // 8 layers
        if (budTorn >= total || bloom.stalkHeight() < 0) return;
        int target = instant ? total
                : (int) Math.min(total, (((clock - surgeAt() + 1) * total) + t(SPLIT_TICKS) - 1) / t(SPLIT_TICKS));
        BlockPos seat = core.seat();
        while (budTorn < target) {
            // The count of 0..7 maps to layers 10 down to 3.
            int layer = 10 - budTorn;                      // top layer first
            int y = ColonyBloom.baseY(core) + bloom.stalkHeight() + layer;
            for (ColonyBloom.Cell cell : ColonyBloom.budLayer(layer)) {
                BlockPos p = new BlockPos(seat.getX() + cell.dx(), y, seat.getZ() + cell.dz());
                if (!level.hasChunkAt(p) || !level.getBlockState(p).is(ModBlocks.BUD)) continue;
                if (instant) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                else level.destroyBlock(p, false);
            }
            // The count advances even when a cell is unloaded or no longer BUD, so a layer is
            // never revisited.
            budTorn++;
            core.setChanged();
        }
    }

    /** {@link #HEARTBEATS} Warden heartbeats, one every {@link #HEARTBEAT_EVERY} ticks from the gaze on. */
    private void heartbeat(CoreBlockEntity core, ServerLevel level, long c) {
        long since = c - gazeAt();
        // The beats fall at 0, 50, ..., 1150 ticks after the gaze. The timing comes from the
        // clock, so a reload keeps the rhythm even though the counter restarts.
        if (since < 0 || since >= HEARTBEATS * t(HEARTBEAT_EVERY) || since % t(HEARTBEAT_EVERY) != 0) return;
        Vec3 at = Vec3.atCenterOf(core.getBlockPos());
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8F, 0.55F);
        heartbeats++;
    }

    // ================= THE ARMY ===========================================

    /**
     * The most guards this Core may have out: the army plus the reinforcements' starting
     * Brutes and Barges.
     */
    public static int guardCap(CoreBlockEntity core) {
        return army() + ColonyReinforcements.starting(core, ColonyReinforcements.Kind.BRUTE)
                + ColonyReinforcements.starting(core, ColonyReinforcements.Kind.BARGE);
    }

    /**
     * The living Brutes, Barges and Growths carrying those kinds that this Core owns,
     * within its loaded surroundings.
     */
    public static int guardsOut(CoreBlockEntity core, ServerLevel level) {
        // This reaches 32 blocks past ARMY_REACH, so guards that wander past the outermost ring
        // still count against the cap.
        AABB area = new AABB(core.seat()).inflate(160, 96, 160);
        int out = 0;
        for (Entity e : level.getEntitiesOfClass(Entity.class, area,
                entity -> entity.isAlive() && core.ownsUnit(entity))) {
            if (e instanceof CoreBruteEntity || e instanceof CoreBargeEntity) out++;
            else if (e instanceof CoreGrowthEntity g
                    && (g.kind() == CoreGrowthEntity.Kind.BRUTE || g.kind() == CoreGrowthEntity.Kind.BARGE)) out++;
        }
        return out;
    }

    /**
     * The army's roots: loaded vein ground with three blocks of free, dry room above it,
     * swept in rings from {@link #ARMY_NEAREST} to {@link #ARMY_REACH} around the Core,
     * nearest first.
     */
    public static List<BlockPos> veinSpots(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> found = new ArrayList<>();
        BlockPos seat = core.seat();
        // floorMod keeps the offset in 0..359 even for a negative hash, so each Core's spokes
        // start at their own angle.
        int offset = Math.floorMod(core.coreId() == null ? 0 : core.coreId().hashCode(), 360);
        // This gives rings 14, 17, ..., 128, which is 39 rings of 24 spokes each.
        for (int radius = ARMY_NEAREST; radius <= ARMY_REACH; radius += ARMY_RING_STEP) {
            for (int i = 0; i < ARMY_ANGLES; i++) {
                // The extra 7 degrees per block of radius twists each ring so the spokes of
                // successive rings do not line up.
                double angle = Math.toRadians(offset + i * (360.0 / ARMY_ANGLES) + radius * 7.0);
                int x = seat.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = seat.getZ() + (int) Math.round(Math.sin(angle) * radius);
                if (!level.hasChunkAt(new BlockPos(x, seat.getY(), z))) continue;
                BlockPos top = new BlockPos(x,
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
                if (!ColonyVeins.living(level.getBlockState(top))) continue;
                BlockPos feet = top.above();
                boolean room = true;
                for (int up = 0; room && up < 3; up++) {
                    room = level.getBlockState(feet.above(up)).getCollisionShape(level, feet.above(up)).isEmpty()
                            && level.getFluidState(feet.above(up)).isEmpty();
                }
                // Two spokes can round to the same block, and the duplicate is dropped.
                if (room && !found.contains(feet)) found.add(feet);
            }
        }
        // Nearest to the Core first.
        found.sort(Comparator.comparingDouble(
                p -> Math.hypot(p.getX() - seat.getX(), p.getZ() - seat.getZ())));
        return found;
    }

    /**
     * Which {@code wanted} spots of many to plant at: evenly spaced through the list.
     * Pure, so the spread is pinned without a level.
     */
    static List<BlockPos> spread(List<BlockPos> found, int wanted) {
        // When there are too few spots, all of them are returned, as a new list.
        if (found.size() <= wanted) return new ArrayList<>(found);
        List<BlockPos> out = new ArrayList<>();
        // Each pick is the midpoint of one of `wanted` equal shares. With 10 spots and 4 wanted,
        // the indexes are 1, 3, 6 and 8. Because the list is sorted, the picks reach from near to
        // far.
        for (int i = 0; i < wanted; i++) out.add(found.get((int) (((i + 0.5) * found.size()) / wanted)));
        return out;
    }

    /**
     * How many of the army the land can take: the army's size, held below the room left
     * under {@link #guardCap}, and no more than one per vein spot.
     */
    public static int armyCount(CoreBlockEntity core, ServerLevel level, int veinSpots) {
        int room = Math.max(0, guardCap(core) - guardsOut(core, level));
        // For example, an army of 20 with a cap of 26, 10 guards out and 12 spots gives 12.
        return Math.max(0, Math.min(Math.min(army(), room), veinSpots));
    }

    /** The chosen spots, in the order they will grow (not saved). */
    public List<BlockPos> armySpots() { return List.copyOf(armySpots); }

    /** THE ARMY: the veins put Guards in the ground — Brutes and Barges alternating. */
    private void army(CoreBlockEntity core, ServerLevel level, long c) {
        if (armyPlanned < 0) {
            int wanted = army();
            List<BlockPos> spots = veinSpots(core, level);
            armyPlanned = armyCount(core, level, spots.size());
            // This counts what the cap and the vein spots held back. Plants that fail later add to
            // it.
            armyCut = wanted - armyPlanned;
            armySpots.clear();
            armySpots.addAll(spread(spots, armyPlanned));
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: THE ARMY - {} Guards from the veins ({} wanted; {} out of a cap of {}; {} vein spots)",
                    core.seat().toShortString(), armyPlanned, wanted, guardsOut(core, level),
                    guardCap(core), spots.size());
        } else if (armySpots.isEmpty() && armyPlanted < armyPlanned) {
            // After a load the spots come from the veins as they stand now, so they may differ
            // from the first plan or be fewer.
            armySpots.addAll(spread(veinSpots(core, level), armyPlanned));   // rebuilt after a load
        }
        if (armyPlanned <= 0) return;
        // The plantings are spread evenly over the wave.
        long slice = t(ARMY_WAVE_TICKS);
        // The multiply happens before the divide, so guard i is due at armyAt + slice*i/planned.
        // With a slice of 400 and 8 planned, that is every 50 ticks from armyAt, and the last is
        // at +350. After a gap in ticks, several guards come due at once.
        while (armyPlanted < armyPlanned && c >= armyAt() + slice * ((long) armyPlanted) / armyPlanned) {
            int i = armyPlanted++;
            BlockPos at = i < armySpots.size() ? armySpots.get(i) : null;
            // Even indexes are Brutes and odd indexes are Barges. A spot the rebuilt list lacks,
            // or a failed plant, counts as not sent and is never retried.
            if (at == null || !plant(core, level, at, (i % 2) == 0)) armyCut++;   // the veins couldn't reach
            core.setChanged();
        }
    }

    /**
     * Buds one guard at a spot: the unit enclosed in a hurried Growth, paid for with one
     * unit of biomass, refunded whenever it cannot be placed.
     */
    private boolean plant(CoreBlockEntity core, ServerLevel level, BlockPos at, boolean brute) {
        if (!level.hasChunkAt(at)) return false;
        long unit = ColonyBiomass.unitCost();
        // The army is paid only from biomass beyond the Sub-Core's share.
        if (!core.spendBiomassBeyondSubCore(unit)) return false;
        Mob body = brute ? ModEntities.BRUTE.create(level) : ModEntities.BARGE.create(level);
        if (!(body instanceof CoreLinked linked)) {
            core.addBiomass(unit);
            return false;
        }
        body.setBaby(false);
        linked.obriRo$setCorePos(core.seat());
        // The body is positioned before enclosing, so the Growth forms at the spot.
        body.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.random.nextFloat() * 360.0F, 0.0F);
        CoreGrowthEntity cocoon = CoreGrowthEntity.enclose(level, body, core.seat());
        if (cocoon == null) {        // could not be enclosed: the biomass goes back
            core.addBiomass(unit);
            return false;
        }
        cocoon.hurry(level, t(ARMY_BURST_TICKS));
        if (!level.addFreshEntity(cocoon)) {
            core.addBiomass(unit);
            return false;
        }
        armySpent += unit;
        return true;
    }

    /** Test seam: plant one guard at a chosen spot now (no wave). */
    public boolean plantForTests(CoreBlockEntity core, ServerLevel level, BlockPos at, boolean brute) {
        return plant(core, level, at, brute);
    }

    // ---- the head's life ------------------------------------------------------

    /**
     * Keeps the bloom's one head standing and fed with the state. Never places one into
     * an unloaded chunk, and discards any duplicate heads of this Core.
     */
    private void keepHead(CoreBlockEntity core, ServerLevel level, ColonyBloom bloom, boolean dead) {
        if (bloom.stalkHeight() < 0) return;   // no bloom, no head
        if (head != null && head.isRemoved()) head = null;
        // headId is not saved. After a load the head is found only by the scan below.
        if (head == null && headId != null && level.getEntity(headId) instanceof FlowerHeadEntity found
                && !found.isRemoved()) head = found;
        if (head == null) {
            Vec3 at = anchor(core, bloom);
            BlockPos chunk = BlockPos.containing(at);
            // When the anchor's entities are not loaded, nothing is placed, so a head that is
            // saved in that chunk cannot be doubled.
            if (!level.hasChunkAt(chunk) || !level.areEntitiesLoaded(ChunkPos.asLong(chunk))) return;
            for (FlowerHeadEntity strays : level.getEntitiesOfClass(FlowerHeadEntity.class,
                    new AABB(chunk).inflate(2.0),
                    one -> !one.isRemoved() && core.coreId() != null && core.coreId().equals(one.coreId()))) {
                // The first owned head found is kept and every other one is discarded.
                if (head == null) head = strays;
                else strays.discard();   // only one head per Core
            }
        }
        if (head == null) {
            Vec3 at = anchor(core, bloom);
            FlowerHeadEntity made = FlowerHeadEntity.make(level, core.coreId(), at);
            // The head is told its state before it is added, so its first tick already has the
            // saved facing and posture.
            made.faceAt(faceYaw, faceTilt);
            made.tell(core.coreId(), rise, open, lid, eye(), dead, gazeRange());
            // When the add fails, head stays null and placing is tried again on the next tick.
            if (!level.addFreshEntity(made)) return;
            head = made;
            headId = made.getUUID();
        }
        // Feed the head its state, and remember where it faces.
        head.tell(core.coreId(), rise, open, lid, eye(), dead, gazeRange());
        // The facing is read back so that save() records where the head looks and a remade head
        // faces the same way.
        faceYaw = head.yaw();
        faceTilt = head.tilt();
    }

    /** The heart has died: the flower closes. */
    public void heartDied(CoreBlockEntity core) {
        // A death before the awakening leaves the flower untouched.
        if (step == Step.WAITING) return;
        closed = true;
        core.setChanged();
    }

    /**
     * A dead Core's posture, every tick: the petals close over {@link #CLOSE_TICKS}, the
     * lids shut over {@link #LID_TICKS}, and a head that has begun rising is kept, told
     * that its heart is dead.
     */
    public void overTick(CoreBlockEntity core, ServerLevel level, ColonyBloom bloom) {
        if (step == Step.WAITING) return;
        closed = true;
        open = approach(open, 0.0F, 1.0F / t(CLOSE_TICKS));
        lid = approach(lid, 0.0F, 1.0F / t(LID_TICKS));
        // Only a head that has begun rising is kept.
        if (rise > 0F || clock >= surgeAt()) keepHead(core, level, bloom, true);
    }

    /**
     * A revived Core's posture: the flower jumps straight to OPEN and reopens, and any of
     * the army not yet planted is counted as not sent.
     */
    public void revived(CoreBlockEntity core) {
        if (step == Step.WAITING) return;
        closed = false;
        fast = true;   // straight to the open flower
        if (armyPlanned < 0) {
            // Never planned: the whole army is not sent.
            armyPlanned = 0;
            armyCut = army();
        } else if (armyPlanted < armyPlanned) {
            // What was not yet planted is not sent.
            armyCut += armyPlanned - armyPlanted;
            // Lowering the plan to what was planted ends the planting loop, and a fast flower
            // never calls army() again.
            armyPlanned = armyPlanted;
        }
        // The clock never moves backward. The paint keeps its progress.
        clock = Math.max(clock, openAt());
        step = Step.OPEN;
        core.setChanged();
    }

    // ---- readouts --------------------------------------------------------------------

    /** The Core's status line, or null before the awakening begins. */
    @Nullable
    public String status() {
        if (step == Step.WAITING) return null;
        String gaze = head() == null ? "" : "; " + head().gazeLine(null);
        // A closed flower reports this line whatever its step.
        if (closed) return "the flower closed (its heart is dead; petals " + Math.round(open * 100) + "% open)";
        return switch (step) {
            case WAITING -> null;
            // Whole seconds are truncated: 399 ticks left reads as 19 s.
            case TREMOR -> "THE AWAKENING: the tremor, " + Math.max(0, (surgeAt() - clock) / 20)
                    + " s to the surge";
            case SURGE -> "THE AWAKENING: the bud split, the flower rising ("
                    + Math.round(rise * 100) + "%), its petals " + Math.round(open * 100) + "% open";
            case EYE -> "THE AWAKENING: its eye "
                    + (eye() == FlowerHeadEntity.Eye.DART ? "darting"
                    : eye() == FlowerHeadEntity.Eye.SETTLE ? "settling" : "open")
                    + gaze + "; petals " + Math.round(open * 100) + "% open" + armyNote();
            case OPEN -> "the flower open" + gaze + armyNote() + "; its Miasma "
                    + paintRadius() + " of " + miasmaRadius() + " blocks";
        };
    }

    private String armyNote() {
        return armyPlanned < 0 ? "" : "; the army " + armyPlanted + " of " + armyPlanned
                + (armyCut > 0 ? " (" + armyCut + " not sent)" : "");
    }

    // ---- the fixture seam ------------------------------------------------------------

    /**
     * The showcase seam: stand the head at the bloom, already whole and open, and hold it
     * for a camera.
     *
     * @param lookAt    where the gaze points, or null
     * @param openShare the petals' opening in [0,1]
     * @return the head, or null where it could not be placed
     */
    @Nullable
    public FlowerHeadEntity openForShowcase(CoreBlockEntity core, ServerLevel level, ColonyBloom bloom,
                                            @Nullable Vec3 lookAt, float openShare) {
        this.step = Step.OPEN;
        this.fast = true;
        this.clock = openAt();
        this.rise = 1F;
        this.open = Mth.clamp(openShare, 0F, 1F);
        this.lid = 1F;
        // Zero here, instead of -1, means the army is never planned.
        armyPlanned = 0;   // a showcase plants no army
        // The bud is torn away at once so the open flower is not buried in it.
        tearBud(core, level, bloom, true);
        keepHead(core, level, bloom, false);
        if (head != null) head.holdForShowcase(lookAt);
        return head;
    }

    /** Discards the head, if any. */
    public void clearHead() {
        if (head != null) head.discard();
        head = null;
    }

    // ---- persistence ------------------------------------------------------------------

    public void save(CompoundTag into) {
        // Nothing is written while waiting, so a load of such a Core takes the reset branch.
        if (step == Step.WAITING) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("step", step.name());
        tag.putLong("clock", clock);
        tag.putFloat("rise", rise);
        tag.putFloat("open", open);
        tag.putFloat("lid", lid);
        tag.putFloat("faceYaw", faceYaw);
        tag.putFloat("faceTilt", faceTilt);
        tag.putInt("budTorn", budTorn);
        tag.putInt("armyPlanned", armyPlanned);
        tag.putInt("armyPlanted", armyPlanted);
        tag.putInt("armyCut", armyCut);
        tag.putLong("painted", painted);
        tag.putBoolean("closed", closed);
        tag.putBoolean("fast", fast);
        into.put(TAG, tag);
    }

    public void load(CompoundTag from) {
        armySpots.clear();
        head = null;
        headId = null;
        // A missing awakening tag resets every field to its waiting value.
        if (!from.contains(TAG, CompoundTag.TAG_COMPOUND)) {
            step = Step.WAITING;
            clock = 0;
            rise = open = lid = faceYaw = faceTilt = 0F;
            budTorn = 0;
            armyPlanned = -1;
            armyPlanted = armyCut = 0;
            painted = 0;
            closed = fast = false;
            return;
        }
        CompoundTag tag = from.getCompound(TAG);
        try {
            // An unrecognised step name falls back to WAITING, while the other fields still load.
            step = Step.valueOf(tag.getString("step"));
        } catch (IllegalArgumentException unknown) {
            step = Step.WAITING;
        }
        clock = tag.getLong("clock");
        rise = tag.getFloat("rise");
        open = tag.getFloat("open");
        lid = tag.getFloat("lid");
        faceYaw = tag.getFloat("faceYaw");
        faceTilt = tag.getFloat("faceTilt");
        budTorn = tag.getInt("budTorn");
        // A missing key keeps the army unplanned, so it is planned afresh at the gaze.
        armyPlanned = tag.contains("armyPlanned") ? tag.getInt("armyPlanned") : -1;
        armyPlanted = tag.getInt("armyPlanted");
        armyCut = tag.getInt("armyCut");
        painted = tag.getLong("painted");
        closed = tag.getBoolean("closed");
        fast = tag.getBoolean("fast");
        // The spots are rebuilt from the veins on a later tick (see army()).
    }
}
