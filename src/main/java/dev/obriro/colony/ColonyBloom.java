package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.StalkBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Phase 9 - the blooming.
 *
 * The shell thickens into a bulb around the seat, the core is hung up inside
 * it on strands, a stalk grows above it with a closed bud on top, and a
 * silence falls around it before the awakening. Broken bulb and stalk cells
 * grow back after a wait.
 */
public final class ColonyBloom {
    public static final String TAG = "bloom";

    /** The core hangs this many blocks above the seat once the bulb is done. */
    public static final int SUSPEND_UP = 4;
    /** The bulb: a sphere of this radius around the seat. */
    public static final int BULB_RADIUS = 9;
    // The balance dials live in ColonyConfig; these wrappers keep the read
    // sites compact.
    public static double phase9Biomass() { return ColonyConfig.get(ColonyConfig.PHASE9_BIOMASS); }
    public static int phase9Guardians() { return ColonyConfig.get(ColonyConfig.PHASE9_GUARDIANS); }
    public static int phase9Trees() { return ColonyConfig.get(ColonyConfig.PHASE9_TREES); }
    public static int phase9Days() { return ColonyConfig.get(ColonyConfig.PHASE9_DAYS); }
    /** The stalk stands this many blocks above the seat. */
    public static final int STALK_BASE_UP = 10;
    /** A root-knot every this many layers up the stalk. */
    public static final int KNOT_EVERY = 6;
    /** A root-tendril this many blocks long out of each knot. */
    public static final int TENDRIL_REACH = 3;
    /** The bud's layers, bottom to top. */
    public static final int BUD_HEIGHT = 11;
    public static final int BUD_WIDTH = 9;

    /** Where the bloom stands. */
    public enum Stage {
        /** The bloom has not begun yet. */
        NONE,
        /** The shell thickens into the bulb. */
        BULB,
        /** The core hangs on its strands; the stalk and bud grow. */
        STALK,
        /** The stalk and bud stand, everything nearby is quiet. */
        SILENCE,
        /** The silence is over: the awakening takes its course. */
        AWAITING
    }

    // The radii of the bud's layers, index 0 = its base.
    static final double[] BUD_RADII =
            {1.6, 2.6, 3.4, 4.0, 4.4, 4.4, 4.1, 3.6, 2.8, 1.9, 0.9};

    /** Ticks between stalk layers, and the bloom's cadence. */
    public static final int STEP_TICKS = 20;
    /** The silence reaches this many blocks. */
    public static final int HUSH_RADIUS = 128;
    // How far a strand reaches out from the core.
    static final double STRAND_MAX = 12.0;
    /** The strand count per colony lies between these, picked from its id. */
    public static final int MIN_STRANDS = 6;
    public static final int MAX_STRANDS = 10;
    // The directions the strands run out from the core.
    static final double[][] STRAND_DIRECTIONS = {
        {0, 1, 0},   {1, 1, 1},   {-1, 1, -1}, {-1, 0, 0}, {0, 0, 1},
        {1, -0.7, -1}, {-1, 1, 1}, {1, 1, -1}, {0, 0, -1}, {-1, -0.7, 1},
    };
    // The tendril pairs of a knot, turning from knot to knot.
    static final int[][][] TENDRIL_WAYS = {
        {{1, 0}, {-1, 0}}, {{0, 1}, {0, -1}}, {{1, 1}, {-1, -1}}, {{1, -1}, {-1, 1}},
    };

    // ─── live state ──────────────────────────────────────────────────────────

    private Stage stage = Stage.NONE;
    /** Game ticks since the bloom began. */
    private long clock;
    // Bulb: cells land in build order, spread evenly over the configured time
    // from where the growth started; cells that cannot be taken yet are owed.
    private int bulbNext;
    private long bulbStartAt;
    private final List<Long> bulbOwed = new ArrayList<>();
    /** The tick the whole sphere was placed; owed cells are given up a while after. */
    private long bulbDoneAt = -1;
    private boolean suspended;
    private final List<long[]> strands = new ArrayList<>();
    /** Strand index -> the clock it was cut at. */
    private final Map<Integer, Long> strandCut = new HashMap<>();
    /** True while every strand is cut: the core lies on the floor. */
    private boolean fallen;
    // Stalk + bud: the height is worked out once, then one layer per step.
    private int stalkHeight = -1;
    private int stalkLayers;
    private long stalkNextAt;
    // Silence: ticks left, and whether the awakening is due.
    private long silenceLeft;
    private boolean awakeningDue;
    // Broken bloom cells: when they were first seen missing.
    private final Map<Long, Long> brokenAt = new HashMap<>();
    private int scanLayer;
    // The last tick the bulb made a sound.
    private long lastSoundAt = Long.MIN_VALUE / 2;
    // Tallies: strands cut, and falls to the floor.
    private int strandsCutCount;
    private int fallsCount;
    // Bodies shoved out of a growing cell.
    private int bodiesShoved;

    // Test dials: -1 = use the config.
    private int bulbTicksForTests = -1;
    private int stepTicksForTests = -1;

    public void bulbTicksForTests(int ticks) { bulbTicksForTests = ticks; }
    public void stepTicksForTests(int ticks) { stepTicksForTests = ticks; }
    private int silenceTicksForTests = -1;

    public void silenceTicksForTests(int ticks) { silenceTicksForTests = ticks; }
    private int strandRegrowTicksForTests = -1;

    public void strandRegrowTicksForTests(int ticks) { strandRegrowTicksForTests = ticks; }
    private int heightMaxForTests = -1;
    private int heightMinForTests = -1;

    public void heightsForTests(int least, int most) { heightMinForTests = least; heightMaxForTests = most; }
    // Tests let the bloom grow without a standing dome.
    private boolean standsForTests;

    public void standsForTests(boolean on) { standsForTests = on; }

    /** The awakening's own state machine. */
    private final ColonyAwakening awakening = new ColonyAwakening();

    /** Stalk + bud turn grey when the heart dies and back when it lives again.
     *  greyNext: -1 = not sweeping, else the layers swept so far. */
    private boolean stalkDead;
    private int greyNext = -1;
    public static final int GREY_LAYERS_PER_TICK = 8;

    // Gate dials for tests: -1 = use the config.
    private int needBiomassForTests = -1, needGuardiansForTests = -1, needTreesForTests = -1, needDaysForTests = -1;

    public void needsForTests(int biomass, int guardians, int trees, int days) {
        needBiomassForTests = biomass; needGuardiansForTests = guardians;
        needTreesForTests = trees; needDaysForTests = days;
    }

    /** Grows the whole bulb at once and hangs the core up. */
    public void suspendNowForTests(CoreBlockEntity core, ServerLevel level) {
        standsForTests = true;
        if (stage == Stage.NONE) begin(core, level);
        for (BlockPos cell : bulbCells(core)) growShell(level, cell);
        bulbNext = bulbCells(core).size();
        bulbDoneAt = clock;
        suspend(core, level);
        stage = Stage.STALK;
        stalkNextAt = clock;
        core.setChanged();
    }

    public void silenceNowForTests(CoreBlockEntity core, ServerLevel level, int ticks) {
        silenceTicksForTests = ticks;
        startSilence(core, level);
    }

    /** Removes the grown stalk, bud and strands and ends the silence. */
    public void clearForTests(CoreBlockEntity core, ServerLevel level) {
        awakening.clearHead();
        for (Map.Entry<BlockPos, BlockState> cell : grownCells(core, 0, Integer.MAX_VALUE)) {
            BlockPos at = cell.getKey();
            // Each grown cell and up to three below it, which covers the roots of the first layer.
            for (int down = 0; down <= 3; down++) {
                if (level.getBlockState(at.below(down)).is(cell.getValue().getBlock())) {
                    level.setBlock(at.below(down), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        for (long[] line : strands) {
            for (long key : line) {
                if (level.getBlockState(BlockPos.of(key)).is(ModBlocks.VEIN_STRAND)) {
                    level.setBlock(BlockPos.of(key), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        HUSHES.remove(core.coreId());
    }

    private long bulbTicks() {
        // Config minutes times 1200 ticks (20 ticks a second); a test value of 0 or more overrides
        // it.
        return bulbTicksForTests >= 0 ? bulbTicksForTests : ColonyConfig.get(ColonyConfig.BULB_GROW_MINUTES) * 1200L;
    }

    private int stepTicks() {
        // Unlike the other dials, a test value of 0 falls back to STEP_TICKS, so a step never
        // takes zero ticks.
        return stepTicksForTests > 0 ? stepTicksForTests : STEP_TICKS;
    }

    private long silenceTicks() {
        return silenceTicksForTests >= 0 ? silenceTicksForTests
            : ColonyConfig.get(ColonyConfig.PHASE9_SILENCE_MINUTES) * 1200L;
    }

    private long strandRegrowTicks() {
        return strandRegrowTicksForTests >= 0 ? strandRegrowTicksForTests
            : ColonyConfig.get(ColonyConfig.STRAND_REGROW_MINUTES) * 1200L;
    }

    private int heightMin() {
        // A test height overrides the config only when it is above 0.
        return heightMinForTests > 0 ? heightMinForTests : ColonyConfig.get(ColonyConfig.STALK_HEIGHT_MIN);
    }

    private int heightMax() {
        return heightMaxForTests > 0 ? heightMaxForTests : ColonyConfig.get(ColonyConfig.STALK_HEIGHT_MAX);
    }

    // ─── accessors ───────────────────────────────────────────────────────────

    public Stage stage() { return stage; }
    public long clock() { return clock; }
    /** Hanging on its strands (not lying on the floor because they are cut). */
    public boolean suspended() { return suspended && !fallen; }
    public boolean fallen() { return fallen; }
    public List<long[]> strands() { return List.copyOf(strands); }
    public int stalkHeight() { return stalkHeight; }
    public int stalkBlocks() { return stalkHeight < 0 ? 0 : Math.min(stalkLayers, stalkHeight); }
    public boolean stalkDone() { return stalkHeight >= 0 && stalkLayers >= stalkHeight + BUD_HEIGHT; }
    /** The silence is on. */
    public boolean silent() { return stage == Stage.SILENCE; }
    public long silenceLeft() { return silenceLeft; }
    public boolean awakeningDue() { return awakeningDue; }
    public ColonyAwakening awakening() { return awakening; }
    /** Bud layers not torn off yet. */
    public int budKept() { return BUD_HEIGHT - Math.min(BUD_HEIGHT, awakening.budTorn()); }
    /** The stalk + bud have gone grey. */
    public boolean stalkDead() { return stalkDead; }
    /** How often the core fell to the floor. */
    public int fallsCount() { return fallsCount; }
    /** Bodies shoved off growing cells. */
    public int bodiesShoved() { return bodiesShoved; }
    /** Cells the bulb holds so far. */
    public int bulbGrown() { return Math.min(bulbNext, bulbCellCount()); }
    /** How many cells the whole bulb has. */
    public int bulbCellCount() { return bulbCells == null ? bulbCells(BlockPos.ZERO).size() : bulbCells.size(); }

    // ─── the gate ────────────────────────────────────────────────────────────

    public static boolean active(CoreBlockEntity core) {
        // The bloom runs from the rising phase on, by phase number, and stops once the colony is
        // over.
        return core.phase().number() >= ColonyPhase.RISING.number() && !core.colonyOver();
    }

    /** Guardians that stand: level 1 or more. */
    public static int guardiansAlive(CoreBlockEntity core) {
        int alive = 0;
        for (UUID id : core.phase8Creatures().guardians()) {
            // A guardian counts only at level 1 or higher.
            if (core.phase8Creatures().guardianLevel(id) >= 1) alive++;
        }
        return alive;
    }

    /** What still holds the rising back. Empty = it may rise. */
    public List<String> waitingFor(CoreBlockEntity core) {
        List<String> want = new ArrayList<>();
        // The test dial is given in whole units and scaled to tenths, the unit the biomass is
        // compared in.
        long biomass = needBiomassForTests >= 0 ? (long) needBiomassForTests * 10L : ColonyConfig.tenths(ColonyConfig.PHASE9_BIOMASS);
        int guardians = needGuardiansForTests >= 0 ? needGuardiansForTests : phase9Guardians();
        int trees = needTreesForTests >= 0 ? needTreesForTests : phase9Trees();
        int days = needDaysForTests >= 0 ? needDaysForTests : phase9Days();
        if (core.biomass().tenths() < biomass) {
            want.add("sugar " + ColonyBiomass.grouped(core.biomass().tenths())
                + " of " + ColonyBiomass.grouped(biomass));
        }
        if (guardiansAlive(core) < guardians) {
            want.add(guardiansAlive(core) + " of " + guardians + " Guardians");
        }
        if (core.carcasses().joinedCount() < trees) {
            want.add(core.carcasses().joinedCount() + " of " + trees + " " + ColonyNames.plural("Ascended Tree") + " joined");
        }
        // A day is 24000 ticks.
        if (core.ticksInPhase() < days * 24_000L) {
            want.add(String.format(Locale.ROOT, "%.1f of %d days in this stage",
                core.ticksInPhase() / 24_000.0, days));
        }
        // A heart that never hatched, or a colony that is over, keeps the rising waiting.
        if (!core.hatched() || core.colonyOver()) {
            want.add("its heart alive");
        }
        return want;
    }

    /** Moves a colony from the guardians' phase into the rising once nothing
     *  holds it back. */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        // Only a colony still in the guardians' phase moves on.
        if (core.phase() == ColonyPhase.GUARDIANS && !core.colonyOver() && waitingFor(core).isEmpty()) {
            core.enterRising();
        }
    }

    // ─── the ticker ──────────────────────────────────────────────────────────

    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (!active(core)) return;
        // The clock only advances while the bloom is active. Every timer below (bulb, stalk,
        // strands, regrowth) is measured against it, not against game time.
        clock += 1;
        switch (stage) {
            case NONE -> begin(core, level);
            case BULB -> bulbStep(core, level);
            case STALK -> stalkStep(core, level);
            case SILENCE -> silenceStep(core, level);
            case AWAITING -> awakening.tick(core, level, this);
        }
        greyStep(core, level);
        // Past the bulb, a core that is not hung up yet keeps trying.
        if (!suspended && stage.ordinal() >= Stage.STALK.ordinal() && clock % STEP_TICKS == STEP_TICKS / 2) {
            suspend(core, level);
        }
        // Strand checks run on tick 0 of each 20, and they still run while the core lies fallen,
        // since suspended stays true then. Regrowth runs on tick 7 and client updates on tick 3 of
        // each 40, so the periodic work rarely shares a tick with the suspend retry at 10.
        if (suspended && clock % STEP_TICKS == 0) strandsStep(core, level);
        if (clock % STEP_TICKS == 7) regrowStep(core, level);
        if (clock % (STEP_TICKS * 2) == 3) tellClients(core, level);
    }

    private boolean stands(CoreBlockEntity core) {
        return standsForTests || core.domeStands();
    }

    // ─── the bulb - the shell thickens around the dome ───────────────────────

    private void begin(CoreBlockEntity core, ServerLevel level) {
        stage = Stage.BULB;
        bulbNext = 0;
        bulbStartAt = clock;
        // The roof turret would sit inside the shell: it goes quietly.
        retireRoofTurret(core, level);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: Phase 9 - its bulb begins to thicken ({} cells over {} ticks)",
            core.seat().toShortString(), bulbCells(core).size(), bulbTicks());
    }

    /** Removes the roof turret with a puff of shell dust. */
    private static void retireRoofTurret(CoreBlockEntity core, ServerLevel level) {
        BlockPos spot = core.roofTurretSpot();
        // Only live turrets of this colony within 1.5 blocks of the roof spot are removed.
        for (CoreTurretEntity turret : level.getEntitiesOfClass(CoreTurretEntity.class,
                new AABB(spot).inflate(1.5),
                t -> t.isAlive() && core.ownsUnit(t))) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                turret.getX(), turret.getY() + 0.5, turret.getZ(), 30, 0.4, 0.4, 0.4, 0.1);
            turret.discard();
        }
    }

    /** The bulb's cells: a one-block-thick hollow sphere around the seat, with
     *  four lanes left open near the ground, sorted bottom up and then around
     *  the seat. */
    public static List<BlockPos> bulbCells(BlockPos seat) {
        // The cell order is the build order, and the saved bulbNext is an index into it. Changing
        // the radius, the lanes or the sort changes which cells a saved bulb counts as already
        // grown.
        List<BlockPos> cells = new ArrayList<>();
        int r = BULB_RADIUS;
        int in = r - 1;
        for (int y = -1; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    int d2 = x * x + y * y + z * z;
                    // A shell one block thick: 64 < x² + y² + z² <= 81 with radius 9, cut off one
                    // layer below the seat.
                    if (d2 > r * r || d2 <= in * in) continue;
                    // The lanes are three wide (|z| <= 1 or |x| <= 1) and three high (y 0..2), and
                    // run where |x| or |z| is 7 or more, on the four sides.
                    boolean lane = y >= 0 && y <= 2
                        && ((Math.abs(x) >= in - 1 && Math.abs(z) <= 1)
                            || (Math.abs(z) >= in - 1 && Math.abs(x) <= 1));
                    if (lane) continue;
                    cells.add(seat.offset(x, y, z));
                }
            }
        }
        // Bottom layer first, then by atan2 angle around the seat, so each layer closes as a ring.
        cells.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY)
            .thenComparingDouble(p -> Math.atan2(p.getZ() - seat.getZ(), p.getX() - seat.getX())));
        return cells;
    }

    /** The cached build order, worked out once per seat. */
    @Nullable
    private BlockPos bulbCellsFor;
    @Nullable
    private List<BlockPos> bulbCells;
    private List<BlockPos> bulbCells(CoreBlockEntity core) {
        // The cache is rebuilt when the seat moves. bulbCellCount() works it out for BlockPos.ZERO
        // when nothing is cached, which gives the same count because the cells are offsets from
        // the seat.
        if (bulbCells == null || !core.seat().equals(bulbCellsFor)) {
            bulbCellsFor = core.seat();
            bulbCells = bulbCells(core.seat());
        }
        return bulbCells;
    }

    /** Whether the bloom may take this cell: air, soft blocks and leaves yes;
     *  block entities, bedrock, veins, unbreakable blocks and the mod's own
     *  blocks no. */
    static boolean takeable(ServerLevel level, BlockPos pos, BlockState state) {
        // Air, replaceable blocks and leaves are accepted before the refusals are checked.
        if (state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES)) return true;
        // A destroy speed below zero marks an unbreakable block. The namespace check refuses every
        // block of the mod, the shell included, so callers test for shell separately.
        if (state.hasBlockEntity() || state.is(Blocks.BEDROCK)
            || ColonyVeins.is(state)
            || state.getDestroySpeed(level, pos) < 0f
            || "core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;
        return true;
    }

    private static boolean bodyIn(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
            b -> b.isAlive() && !b.isSpectator()).isEmpty();
    }

    private void bulbStep(CoreBlockEntity core, ServerLevel level) {
        // Moving the start forward by each waited tick keeps time without a dome out of the
        // schedule, so growth resumes where it stopped instead of jumping ahead.
        if (!stands(core)) { bulbStartAt += 1; return; } // the growth waits for its dome
        List<BlockPos> cells = bulbCells(core);
        long total = bulbTicks();
        // Cells due so far, spread evenly over bulbTicks(): with 3000 cells over 6000 ticks, 100
        // ticks after the start gives 101 * 3000 / 6000 = 50 cells. The product is worked out in
        // long, and a total of 0 or less makes the whole list due at once.
        int due = total <= 0 ? cells.size()
            : (int) Math.min(cells.size(), (clock - bulbStartAt + 1) * cells.size() / total);
        int grown = 0;
        // Catch-up never grows more than this at once.
        while (bulbNext < due && grown < 64) {
            // At most 64 cells grow in one tick, so a large catch-up, such as a bulb time of zero,
            // is spread over several ticks.
            BlockPos cell = cells.get(bulbNext++);
            grown++;
            if (!growShell(level, cell)) {
                // A cell that could be taken but was not (a body in it, an
                // unloaded chunk) is owed for later.
                BlockState there = level.getBlockState(cell);
                // Cells holding a block the bloom may not take are passed over for good and leave
                // a hole in the shell.
                if (takeable(level, cell, there) && !there.is(ModBlocks.CORE_SHELL)) bulbOwed.add(cell.asLong());
            }
        }
        if (grown > 0) {
            // lastSoundAt starts at Long.MIN_VALUE / 2, so this difference cannot overflow and the
            // first batch always makes a sound; later batches sound at most once every STEP_TICKS.
            // bulbNext - 1 is a valid index because grown > 0.
            if (clock - lastSoundAt >= STEP_TICKS) { // one sound for the whole batch
                lastSoundAt = clock;
                level.playSound(null, cells.get(bulbNext - 1), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS, 0.8f, 0.6f);
            }
            core.setChanged();
        }
        if (bulbNext < cells.size()) return;
        if (bulbDoneAt < 0) bulbDoneAt = clock;
        // Owed cells are tried again once a second.
        if (!bulbOwed.isEmpty() && clock % STEP_TICKS == 0) {
            // Owed cells are not saved, so after a reload the list is empty and the check below
            // moves on to the stalk.
            bulbOwed.removeIf(key -> growShell(level, BlockPos.of(key)));
        }
        // The stalk starts when nothing is owed, or 600 ticks (STEP_TICKS * 30) after the last
        // cell was placed; cells still owed then are given up.
        if (bulbOwed.isEmpty() || clock - bulbDoneAt >= STEP_TICKS * 30L) {
            bulbOwed.clear();
            suspend(core, level);
            stage = Stage.STALK;
            stalkNextAt = clock;
            core.setChanged();
        }
    }

    /** Places one shell cell if the chunk is loaded, the cell takeable and no
     *  body stands in it. True = the cell is now shell. */
    private static boolean growShell(ServerLevel level, BlockPos cell) {
        // A cell in an unloaded chunk counts as not placed.
        if (!level.hasChunkAt(cell)) return false;
        BlockState there = level.getBlockState(cell);
        // A cell that is already shell counts as placed, so growing it again has no further
        // effect.
        if (there.is(ModBlocks.CORE_SHELL)) return true;
        if (takeable(level, cell, there) && !bodyIn(level, cell)) {
            level.setBlock(cell, ModBlocks.CORE_SHELL.defaultBlockState(), 3);
            // Particles on about one cell in four.
            if (level.random.nextInt(4) == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                    cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
            }
            return true;
        }
        return false;
    }

    // ─── the suspension - the core hangs on its strands ──────────────────────

    public static BlockPos suspendedAt(CoreBlockEntity core) {
        return core.seat().above(SUSPEND_UP);
    }

    /** How many strands the colony hangs on (6..10, from its id). */
    public static int strandCount(UUID id) {
        // floorMod keeps the remainder in 0..4 even for a negative hash, so the count lies in
        // 6..10. A hash of -7 gives 6 + 3 = 9 strands.
        return MIN_STRANDS + Math.floorMod(id.hashCode(), MAX_STRANDS - MIN_STRANDS + 1);
    }

    private void suspend(CoreBlockEntity core, ServerLevel level) {
        if (suspended) return;
        BlockPos to = suspendedAt(core);
        // Clear the spot the core moves into.
        if (!level.getBlockState(to).isAir() && !level.getBlockState(to).hasBlockEntity()
            && !level.getBlockState(to).is(Blocks.BEDROCK)) {
            // Any other block at the rest point becomes air; block entities and bedrock are left
            // in place.
            level.setBlock(to, Blocks.AIR.defaultBlockState(), 3);
        }
        // When the move fails, suspended stays false, and tick() retries suspend() every
        // STEP_TICKS once past the bulb.
        if (!core.getBlockPos().equals(to) && !core.moveCoreTo(level, to, ModBlocks.CORE_SHELL.defaultBlockState())) {
            return; // the move failed - it waits where it is.
        }
        suspended = true;
        fallen = false;
        growStrands(core, level);
        level.playSound(null, to, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 1.5f, 0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.VEIN_STRAND.defaultBlockState()),
            to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5, 40, 1.5, 1.5, 1.5, 0.1);
        ObriRoMod.LOGGER.info("Core of {}: suspended in its bulb at {} on {} strands",
            core.coreId(), to.toShortString(), strands.size());
    }

    /** The strand lines running out from a point, as cell keys. A line ends at
     *  the first solid block and is kept only with at least two cells. */
    static List<long[]> strandLines(ServerLevel level, BlockPos from, int count) {
        List<long[]> lines = new ArrayList<>();
        BlockPos heart = from.offset(CoreHeartEntity.BESIDE); // clear of the heart's cell
        Vec3 middle = Vec3.atCenterOf(from);
        // No more lines than STRAND_DIRECTIONS holds. The directions are taken from the start of
        // the table, so a smaller count always drops the later ones.
        for (int i = 0; i < Math.min(count, STRAND_DIRECTIONS.length); i++) {
            double[] way = STRAND_DIRECTIONS[i];
            Vec3 step = new Vec3(way[0], way[1], way[2]).normalize();
            List<Long> cells = new ArrayList<>();
            for (double t = 0.5; t <= STRAND_MAX; t += 0.2) { // fine steps: no gaps in a line
                BlockPos cell = BlockPos.containing(middle.add(step.scale(t)));
                // The core's own cell and the heart's cell are passed over without ending the
                // line.
                if (cell.equals(from) || cell.equals(heart)) continue;
                long key = cell.asLong();
                // Steps of 0.2 land in the same cell several times; each cell is kept only once.
                if (cells.contains(key)) continue;
                // Existing strand blocks count as open, so a line can be laid again over an older
                // strand.
                BlockState there = level.getBlockState(cell);
                if (!there.isAir() && !there.is(ModBlocks.VEIN_STRAND)) break; // a solid block ends the line
                cells.add(key);
            }
            // Lines shorter than two cells are dropped, so strands.size() can be lower than
            // strandCount().
            if (cells.size() >= 2) lines.add(cells.stream().mapToLong(Long::longValue).toArray());
        }
        return lines;
    }

    private void growStrands(CoreBlockEntity core, ServerLevel level) {
        // The cut timers are indexed by strand position, so they are cleared together with the
        // lines they refer to.
        strands.clear();
        strandCut.clear();
        strands.addAll(strandLines(level, suspendedAt(core), strandCount(core.coreId())));
        for (long[] line : strands) {
            for (long key : line) {
                BlockPos cell = BlockPos.of(key);
                if (level.getBlockState(cell).isAir()) level.setBlock(cell, ModBlocks.VEIN_STRAND.defaultBlockState(), 3);
            }
        }
    }

    private static boolean whole(ServerLevel level, long[] line) {
        for (long key : line) {
            if (!level.getBlockState(BlockPos.of(key)).is(ModBlocks.VEIN_STRAND)) {return false;}
        }
        return true;
    }

    /** Notes cut strands, regrows them once their time is up, and lets the
     *  core fall when none is whole or rise when all are whole again. */
    private void strandsStep(CoreBlockEntity core, ServerLevel level) {
        if (strands.isEmpty()) return;
        boolean anyWhole = false, allWhole = true;
        for (int i = 0; i < strands.size(); i++) {
            long[] line = strands.get(i);
            if (whole(level, line)) {
                // strandCut is keyed by index into strands; a whole line drops any pending cut
                // timer.
                strandCut.remove(i);
                anyWhole = true;
                continue;
            }
            Long cutAt = strandCut.get(i);
            if (cutAt == null) {
                strandCut.put(i, clock);   // regrowth is timed from the first time it was seen cut
                strandsCutCount++;
                core.setChanged();
            } else if (clock - cutAt >= strandRegrowTicks()) {
                // Regrowth only fills air; a body in a cell holds that cell.
                for (long key : line) {
                    // Regrowth is only checked on the 20-tick cadence, so a strand can land up to
                    // STEP_TICKS after strandRegrowTicks() has passed. A line left partly blocked
                    // stays cut and is tried again on each later pass.
                    BlockPos cell = BlockPos.of(key);
                    if (level.getBlockState(cell).isAir() && !bodyIn(level, cell)) {
                        level.setBlock(cell, ModBlocks.VEIN_STRAND.defaultBlockState(), 3);
                    }
                }
                if (whole(level, line)) {
                    strandCut.remove(i);
                    anyWhole = true;
                    core.setChanged();
                    continue;
                }
            }
            allWhole = false;
        }
        // The core falls only when no line is whole and rises only when every line is whole again;
        // anything in between leaves it where it is. A failed fall or rise is tried again on the
        // next pass.
        if (!fallen && !anyWhole) fall(core, level);
        else if (fallen && allWhole) rise(core, level);
    }

    /** Every strand cut: the core drops to the floor below it. */
    private void fall(CoreBlockEntity core, ServerLevel level) {
        BlockPos to = floorUnder(level, core);
        // With no floor or a failed move, fallen stays false, so the next strandsStep tries again.
        if (to == null || !core.moveCoreTo(level, to, Blocks.AIR.defaultBlockState())) return;
        fallen = true;
        fallsCount++;
        level.playSound(null, to, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.0f, 0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
            to.getX() + 0.5, to.getY() + 0.2, to.getZ() + 0.5, 30, 0.6, 0.1, 0.6, 0.1);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core of {}: every strand cut - it fell to {}", core.coreId(), to.toShortString());
    }

    /** The first air cell below the core with something under it, above the
     *  seat; else the cell just above the seat if it is free. */
    @Nullable
    private static BlockPos floorUnder(ServerLevel level, CoreBlockEntity core) {
        BlockPos from = core.getBlockPos();
        // Scans down from the cell under the core and stops above the seat; the first air cell
        // over a non-air block is where the core lands.
        for (BlockPos c = from.below(); c.getY() > core.seat().getY(); c = c.below()) {
            if (level.getBlockState(c).isAir() && !level.getBlockState(c.below()).isAir()) return c;
        }
        BlockPos over = core.seat().above();
        return level.getBlockState(over).isAir() ? over : null;
    }

    /** Strands grown back: lifted again to the rest point. */
    private void rise(CoreBlockEntity core, ServerLevel level) {
        BlockPos to = suspendedAt(core);
        // The rest point must be air. If it is not, or the move fails, the core stays down and the
        // rise is tried on the next pass.
        if (!level.getBlockState(to).isAir() || !core.moveCoreTo(level, to, Blocks.AIR.defaultBlockState())) return;
        fallen = false;
        level.playSound(null, to, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 1.0f, 0.5f);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core of {}: its strands grown back - lifted again to {}",
            core.coreId(), to.toShortString());
    }

    // ─── the stalk + the bud ─────────────────────────────────────────────────

    /** The stalk's height from what is in its way: the first block in the
     *  stalk's column, in the bud's wider column, bedrock and the build limit,
     *  clamped to [least, most], and always leaving room for the bud. */
    public static int heightFor(int column, int bud, int bedrock, int room, int least, int most) {
        // Example: column 30, bud 25, bedrock 200, room 300, least 20, most 60 gives sky = min(30,
        // 25 - 11) = 14, clamped up to 20, then min(20, 200 - 11) = 20. The minimum can push the
        // stalk past an obstacle, but never past bedrock or the build limit less the bud, except
        // that the height is never below 1.
        int sky = Math.min(column, bud - BUD_HEIGHT);
        int height = Mth.clamp(sky, least, most);
        height = Math.min(height, Math.min(room, bedrock) - BUD_HEIGHT);
        return Math.max(1, height);
    }

    /** Whether a block stops the stalk; soft blocks, leaves and the bloom's
     *  own blocks do not. */
    static boolean blocks(BlockState state) {
        // Blocks of the stalk itself count as open, so a stalk standing there from before does not
        // lower its own height.
        return !state.isAir() && !state.canBeReplaced()
            && !state.is(BlockTags.LEAVES)
            && !state.is(ModBlocks.STALK_BARK) && !state.is(ModBlocks.STALK_CORE) && !state.is(ModBlocks.BUD);
    }

    /** The stalk's base layer. */
    public static int baseY(CoreBlockEntity core) {
        return core.seat().getY() + STALK_BASE_UP;
    }

    /** Reads the columns above the base once to fix the stalk's height. */
    private int workOutHeight(CoreBlockEntity core, ServerLevel level) {
        BlockPos seat = core.seat();
        int base = baseY(core);
        // Layers available from the base up to the build limit.
        int room = level.getMaxBuildHeight() - base;
        int column = room, bud = room, bedrock = room;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // The scan stops once all three are found or the build limit is reached; a value left at
        // room means nothing was met.
        for (int h = 0; h < room && (bud == room || column == room || bedrock == room); h++) {
            // A 9x9 column is read for the bud and for bedrock, and its inner 5x5 for the trunk.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    cell.set(seat.getX() + x, base + h, seat.getZ() + z);
                    BlockState there = level.getBlockState(cell);
                    if (bedrock == room && there.is(Blocks.BEDROCK)) bedrock = h;
                    if (blocks(there)) {
                        if (bud == room) bud = h;
                        if (column == room && Math.abs(x) <= 2 && Math.abs(z) <= 2) column = h;
                    }
                }
            }
        }
        int height = heightFor(column, bud, bedrock, room, heightMin(), heightMax());
        ObriRoMod.LOGGER.info("Core at {}: its stalk will grow {} blocks"
                + " (in its way: the stalk's column at {}, the bud's at {}, bedrock at {}, {} to the sky's top)",
            seat.toShortString(), height, column, bud, bedrock, room);
        return height;
    }

    /** One cell of a layer (offsets from the seat's column at that layer, state). */
    public record Cell(int dx, int dy, int dz, BlockState state) { }

    /** One layer of the stalk: 5x5 below 70 % of the height (corners shaved
     *  from 35 %), 3x3 above, and a root-knot with tendrils every KNOT_EVERY
     *  layers. */
    public static List<Cell> stalkLayer(int h, int height) {
        List<Cell> cells = new ArrayList<>();
        double fraction = (double) h / Math.max(1, height);
        // Example with height 40: layers 0..13 are 5x5 with corners, 14..27 are 5x5 without
        // corners, and 28..39 are 3x3.
        int half = fraction < 0.7 ? 2 : 1;              // 5x5 low, 3x3 high
        boolean rounded = fraction >= 0.35 && fraction < 0.7;
        BlockState core = ModBlocks.STALK_CORE.defaultBlockState();
        BlockState bark = ModBlocks.STALK_BARK.defaultBlockState();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (rounded && Math.abs(x) == half && Math.abs(z) == half) continue; // corners shaved
                // The inner 3x3, or the single centre cell of a 3x3 layer, is core; the rest is
                // bark.
                boolean inner = half == 2 ? Math.abs(x) <= 1 && Math.abs(z) <= 1 : (x == 0 && z == 0);
                cells.add(new Cell(x, 0, z, inner ? core : bark));
            }
        }
        if (knot(h, height)) {
            int ring = half + 1;                        // the root-ring just outside the trunk
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring
                        && !(Math.abs(x) == ring && Math.abs(z) == ring)) {   // no corners
                        cells.add(new Cell(x, 0, z, bark));
                    }
                }
            }
            // Two opposite tendrils per knot, turning from knot to knot.
            for (int[] way : TENDRIL_WAYS[(h / KNOT_EVERY) % TENDRIL_WAYS.length]) {
                // The pair is picked by knot number. Knots at layers 5, 11, 17 and 23 use the four
                // pairs in turn, and then they repeat.
                boolean diagonal = way[0] != 0 && way[1] != 0;
                for (int s = 1; s <= TENDRIL_REACH; s++) {
                    // The ring leaves out its corners, so a diagonal tendril starts in that
                    // corner. With ring 3, straight tendrils fill 4..6 out, and diagonal ones fill
                    // (3,3), (4,4) and (5,5).
                    int out = diagonal ? ring - 1 + s : ring + s;
                    cells.add(new Cell(way[0] * out, 0, way[1] * out, bark));
                }
            }
        }
        return cells;
    }

    /** No knot on the last layers of the trunk. */
    public static boolean knot(int h, int height) {
        // Knots fall on layers 5, 11, 17 and so on, but never on the top two trunk layers. Height
        // 20 has knots at 5, 11 and 17; height 19 only at 5 and 11.
        return h % KNOT_EVERY == KNOT_EVERY - 1 && h < height - 2;
    }

    /** One layer of the bud (index 0 = its base on the stalk top): a filled
     *  circle of BUD_RADII's radius. */
    public static List<Cell> budLayer(int b) {
        List<Cell> cells = new ArrayList<>();
        // An out-of-range layer takes the radius at the nearer end.
        double r = BUD_RADII[Mth.clamp(b, 0, BUD_RADII.length - 1)];
        // A reach of 4 covers the widest radius 4.4, since 4² = 16 <= 19.36, while the corner (4,
        // 4), at 32, stays out.
        int reach = 4;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                if (x * x + z * z <= r * r) cells.add(new Cell(x, 0, z, ModBlocks.BUD.defaultBlockState()));
            }
        }
        return cells;
    }

    /** The cells of the standing layers from fromLayer up to (not including)
     *  toLayer, in world positions. */
    public List<Map.Entry<BlockPos, BlockState>> grownCells(CoreBlockEntity core, int fromLayer, int toLayer) {
        List<Map.Entry<BlockPos, BlockState>> out = new ArrayList<>();
        if (stalkHeight < 0) return out;
        BlockPos seat = core.seat();
        int base = baseY(core);
        // Torn bud layers come off the top, so they are left out here and are neither regrown nor
        // turned grey.
        int standing = Math.min(stalkLayers, stalkHeight + budKept());
        for (int h = Math.max(0, fromLayer); h < Math.min(toLayer, standing); h++) {
            // Layers below stalkHeight are trunk; the ones above index into the bud from 0.
            for (Cell cell : h < stalkHeight ? stalkLayer(h, stalkHeight) : budLayer(h - stalkHeight)) {
                out.add(Map.entry(new BlockPos(seat.getX() + cell.dx(), base + h + cell.dy(), seat.getZ() + cell.dz()),
                    cell.state()));
            }
        }
        return out;
    }

    private void stalkStep(CoreBlockEntity core, ServerLevel level) {
        if (stalkHeight < 0) {
            // The height is worked out once and then saved, so later changes to the terrain do not
            // move the top.
            stalkHeight = workOutHeight(core, level);
            stalkLayers = 0;
            stalkNextAt = clock;
            core.setChanged();
        }
        // One layer per stepTicks(). stalkLayers counts trunk and bud layers together, and
        // stalkDone() is reached at stalkHeight + BUD_HEIGHT.
        if (clock < stalkNextAt) return;
        stalkNextAt = clock + stepTicks();
        growLayer(core, level, stalkLayers);
        stalkLayers++;
        core.setChanged();
        if (stalkDone()) startSilence(core, level);
    }

    // ─── the silence ─────────────────────────────────────────────────────────

    /** An active silence: its dimension, centre, reach and the game time it
     *  lasts until. */
    public record Hush(ResourceKey<Level> dimension, BlockPos centre, int radius, long until) { }

    /**
     * Shared by every colony in every level and read by the static sound checks. It is not saved,
     * so silenceStep puts an entry back as soon as it finds it missing.
     */
    private static final Map<UUID, Hush> HUSHES = new ConcurrentHashMap<>();
    /** How far the bloom's state is sent to players. */
    public static final int TELL_RANGE = 192;

    private void startSilence(CoreBlockEntity core, ServerLevel level) {
        stage = Stage.SILENCE;
        silenceLeft = silenceTicks();
        renewHush(core, level);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its stalk and bud stand ({} blocks) - THE SILENCE, {} ticks",
            core.seat().toShortString(), stalkHeight, silenceLeft);
        tellClients(core, level);
        // A silence of no length ends at once.
        if (silenceLeft <= 0) endSilence(core, level);
    }

    private void renewHush(CoreBlockEntity core, ServerLevel level) {
        // The hush lasts 40 ticks past now and is renewed every 20. It never lapses while the
        // silence runs, and it ends by itself within 40 ticks once renewals stop.
        HUSHES.put(core.coreId(), new Hush(level.dimension(), core.seat(), HUSH_RADIUS, level.getGameTime() + STEP_TICKS * 2L));
    }

    private void silenceStep(CoreBlockEntity core, ServerLevel level) {
        if (clock % 20 == 0 || !HUSHES.containsKey(core.coreId())) { // once a second, or at once when the hush is gone
            renewHush(core, level);
            fleeAnimals(core, level);
        }
        // The count goes down before the test, so a silence of 1 tick ends on its first step.
        if (--silenceLeft > 0) return;
        endSilence(core, level);
    }

    private void endSilence(CoreBlockEntity core, ServerLevel level) {
        HUSHES.remove(core.coreId());
        silenceLeft = 0;
        stage = Stage.AWAITING;
        awakeningDue = true;
        core.setChanged();
        tellClients(core, level);
        ObriRoMod.LOGGER.info("Core at {}: the silence is over - its awakening is due (W5)",
            core.seat().toShortString());
    }

    /** Animals within the silence run away from the seat; linked, leashed and
     *  carried ones stay. */
    private static void fleeAnimals(CoreBlockEntity core, ServerLevel level) {
        Vec3 middle = Vec3.atCenterOf(core.seat());
        // The box reaches 128 sideways and 64 up and down; the distance test then keeps only
        // animals inside the 128-block sphere.
        for (Animal animal : level.getEntitiesOfClass(Animal.class,
                new AABB(core.seat()).inflate(HUSH_RADIUS, 64, HUSH_RADIUS),
                a -> a.isAlive() && !(a instanceof CoreLinked)
                    && !a.isLeashed() && !ColonyCarry.isTied(a)
                    && a.distanceToSqr(middle) <= HUSH_RADIUS * HUSH_RADIUS)) {
            double dx = animal.getX() - middle.x, dz = animal.getZ() - middle.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // An animal straight above or below the seat has no outward direction, so it is sent
            // along +x.
            if (d < 1e-3) { dx = 1; dz = 0; d = 1; }
            // Each animal is sent 24 blocks further out from the seat, at speed 1.6.
            animal.getNavigation().moveTo(animal.getX() + dx / d * 24, animal.getY(), animal.getZ() + dz / d * 24, 1.6);
        }
    }

    /** Whether this colony's silence is on in this level. */
    public static boolean hushes(@Nullable UUID coreId, Level level) {
        if (coreId == null || HUSHES.isEmpty()) return false;
        Hush hush = HUSHES.get(coreId);
        // A hush past its until time counts as over even while its entry is still in the map.
        return hush != null && hush.dimension() == level.dimension() && level.getGameTime() <= hush.until();
    }

    /** Whether this spot lies inside any active silence. */
    public static boolean hushedAt(Level level, double x, double y, double z) {
        if (HUSHES.isEmpty()) return false;
        long now = level.getGameTime();
        for (Hush hush : HUSHES.values()) {
            if (hush.dimension() == level.dimension() && now <= hush.until()
                && hush.centre().distToCenterSqr(x, y, z) <= (double) hush.radius() * hush.radius()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a sound inside a silence is cancelled. Sounds from players play;
     *  the mod's own sounds are hushed except its music; other sounds made for
     *  a player play; the rest is hushed if hostile, neutral, ambient or a
     *  block sound. */
    public static boolean hushedSound(ServerLevel level, @Nullable Player player,
                                      double x, double y, double z, Holder<SoundEvent> sound,
                                      SoundSource source, @Nullable Entity from) {
        if (HUSHES.isEmpty() || !hushedAt(level, x, y, z)) return false;
        if (from instanceof Player) return false;
        ResourceLocation id = sound.unwrapKey().map(ResourceKey::location)
            .orElseGet(() -> sound.value().getLocation()); // direct sound events carry no key
        if ("core_colony".equals(id.getNamespace())) {
            return !id.getPath().startsWith("music_");
        }
        if (player != null) return false;
        return source == SoundSource.HOSTILE || source == SoundSource.NEUTRAL
            || source == SoundSource.AMBIENT || source == SoundSource.BLOCKS;
    }

    /** Forgets every silence (server stop, tests). */
    public static void forgetHushes() { HUSHES.clear(); }

    private void tellClients(CoreBlockEntity core, ServerLevel level) {
        if (stage == Stage.NONE) return;
        BlockPos bulb = core.seat().above(SUSPEND_UP);
        // silenceLeft is a long. It is clamped to fit the int sent to clients, and it is 0 outside
        // the silence.
        int left = stage == Stage.SILENCE ? (int) Math.min(Integer.MAX_VALUE, silenceLeft) : 0;
        int top = stalkHeight < 0 ? bulb.getY() : baseY(core) + Math.min(stalkLayers, stalkHeight + budKept()); // the top as grown so far
        int music = awakening.musicClock();
        // While the music plays, the state reaches further.
        int reach = music >= 0 ? Math.max(TELL_RANGE, 500) : TELL_RANGE;
        // The state reaches 500 blocks while the music plays (musicClock() of 0 or more) and 192
        // otherwise.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(Vec3.atCenterOf(bulb)) <= (double) reach * reach) {
                ColonyNetwork.send(player, new ColonyNetwork.BloomState(bulb, top, left, music));
            }
        }
    }

    // ─── regrowth ────────────────────────────────────────────────────────────

    /** Cells the bloom is responsible for, spread over the cadence: broken
     *  bulb cells and stalk cells grow back after the dome's regrow wait. */
    private void regrowStep(CoreBlockEntity core, ServerLevel level) {
        long wait = ColonyDome.regrowTicks();
        if (stage.ordinal() > Stage.BULB.ordinal()) {
            List<BlockPos> cells = bulbCells(core);
            // Each pass checks a window of 24 bulb cells, moving 24 further every STEP_TICKS. At
            // clock 407 the window starts at 20 * 24 = 480, modulo the cell count.
            int from = (int) ((clock / STEP_TICKS) * 24L % Math.max(1, cells.size()));
            for (int i = 0; i < Math.min(24, cells.size()); i++) {
                BlockPos cell = cells.get((from + i) % cells.size());
                if (!level.hasChunkAt(cell)) continue;
                BlockState there = level.getBlockState(cell);
                // Shell or any solid block counts as not broken and drops its timer; only air or
                // replaceable cells are timed.
                if (there.is(ModBlocks.CORE_SHELL) || !(there.isAir() || there.canBeReplaced())) {
                    brokenAt.remove(cell.asLong());
                    continue;
                }
                // putIfAbsent returns null when a gap is first seen, so a cell is never regrown on
                // the visit that finds it. It is placed on a later visit once the wait has passed,
                // which can be up to a full sweep late.
                Long since = brokenAt.putIfAbsent(cell.asLong(), clock);
                if (since != null && clock - since >= wait && growShell(level, cell)) {
                    brokenAt.remove(cell.asLong());
                }
            }
        }
        if (stalkHeight < 0 || stalkLayers <= 0) return; // no stalk grown yet
        // Up to four stalk layers are checked per pass, cycling through every grown layer; layers
        // above the kept bud give no cells.
        int layers = Math.min(stalkLayers, 4);
        for (int n = 0; n < layers; n++) {
            int h = scanLayer++ % stalkLayers;
            for (Map.Entry<BlockPos, BlockState> cell : grownCells(core, h, h + 1)) {
                BlockPos at = cell.getKey();
                if (!level.hasChunkAt(at)) continue;
                BlockState there = level.getBlockState(at);
                if (there.is(cell.getValue().getBlock())) {
                    brokenAt.remove(at.asLong());
                    continue;
                }
                if (!(there.isAir() || there.canBeReplaced())) { // something solid took the spot: leave it
                    brokenAt.remove(at.asLong());
                    continue;
                }
                // Trunk, bud and bulb cells share brokenAt by position. It is not saved, so the
                // timers start over after a reload.
                Long since = brokenAt.putIfAbsent(at.asLong(), clock);
                if (since != null && clock - since >= wait && !bodyIn(level, at)) {
                    level.setBlock(at, cell.getValue(), 3);
                    brokenAt.remove(at.asLong());
                }
            }
        }
    }

    // ─── the guardian perches ────────────────────────────────────────────────

    /** Where a guardian of this level perches, or null before the stalk and
     *  bud stand. */
    @Nullable
    public BlockPos perchFor(CoreBlockEntity core, int guardianLevel) {
        if (!stalkDone() || stalkHeight < 0) return null;
        BlockPos seat = core.seat();
        if (guardianLevel == 1) {
            // the outermost cell of the second knot up the trunk
            List<Integer> knots = new ArrayList<>();
            for (int h = 0; h < stalkHeight; h++) if (knot(h, stalkHeight)) knots.add(h);
            if (knots.isEmpty()) return null;
            // The second knot, or the only one when there is just one.
            int h = knots.get(Math.min(1, knots.size() - 1));
            Cell tip = null;
            // The cell farthest from the axis is a tendril tip; ties keep the first one found.
            for (Cell cell : stalkLayer(h, stalkHeight)) {
                if (tip == null || cell.dx() * cell.dx() + cell.dz() * cell.dz()
                    > tip.dx() * tip.dx() + tip.dz() * tip.dz()) tip = cell;
            }
            return tip == null ? null : new BlockPos(
                seat.getX() + tip.dx(), baseY(core) + h + 1, seat.getZ() + tip.dz());
        }
        if (guardianLevel == 2) {
            // a fixed spot beside the seat, near the bulb's top
            int x = seat.getX() + 3, z = seat.getZ();
            // floor(sqrt(16 * 4.5)) = floor(8.49) = 8, so this perch is 9 above the seat and 3
            // towards +x.
            return new BlockPos(x, seat.getY() + (int) Math.floor(Math.sqrt(16.0 * 4.5)) + 1, z);
        }
        return null; // only levels one and two perch
    }

    // ─── death and revival ───────────────────────────────────────────────────

    /** The heart died: the awakening hears of it, and a grown stalk turns grey. */
    public void heartDied(CoreBlockEntity core) {
        awakening.heartDied(core);
        // A heart that dies before the stalk height is known leaves nothing to turn grey.
        if (stalkHeight >= 0 && !stalkDead) {
            stalkDead = true;
            greyNext = 0;
            core.setChanged();
        }
    }

    /** Ticks after the colony is over: the awakening and the grey sweep go on. */
    public void overTick(CoreBlockEntity core, ServerLevel level) {
        // A bloom that never began has nothing to carry on.
        if (stage == Stage.NONE) return;
        awakening.overTick(core, level, this);
        greyStep(core, level);
    }

    /** The heart lives again: the stalk turns back. */
    public void revived(CoreBlockEntity core) {
        awakening.revived(core);
        if (stalkDead) {
            stalkDead = false;
            // The sweep restarts from 0 either way; greyStep reads stalkDead to choose top down or
            // bottom up.
            greyNext = 0;
            core.setChanged();
        }
    }

    /** The grey sweep: GREY_LAYERS_PER_TICK layers a tick, from the top down
     *  when the stalk dies, from the base up when it lives again. */
    private void greyStep(CoreBlockEntity core, ServerLevel level) {
        if (greyNext < 0 || stalkHeight < 0) return;
        int layers = Math.min(stalkLayers, stalkHeight + budKept());
        for (int n = 0; n < GREY_LAYERS_PER_TICK; n++) {
            // The sweep ends when every standing layer is done, and stays off until a death, a
            // revival or a load restarts it.
            if (greyNext >= layers) {
                greyNext = -1;
                return;
            }
            // Example: with 30 standing layers, greyNext 0..7 in the first tick gives layers
            // 29..22 while dying, and 0..7 while reviving.
            int h = stalkDead ? layers - 1 - greyNext : greyNext;
            for (Map.Entry<BlockPos, BlockState> cell : grownCells(core, h, h + 1)) {
                greyCell(level, cell.getKey());
                if (h == 0) { // the roots below the first layer turn too
                    for (int down = 1; down <= ColonyBloom.TENDRIL_REACH; down++) {
                        greyCell(level, cell.getKey().below(down));
                    }
                }
            }
            greyNext++;
        }
    }

    private void greyCell(ServerLevel level, BlockPos at) {
        if (!level.hasChunkAt(at)) return;
        BlockState there = level.getBlockState(at);
        // Only stalk blocks whose DEAD value differs are changed, and other blocks in a grown cell
        // are left alone. Flag 2 sends the change to clients without notifying neighbours.
        if (there.getBlock() instanceof StalkBlock
            && there.getValue(StalkBlock.DEAD) != stalkDead) {
            level.setBlock(at, there.setValue(StalkBlock.DEAD, stalkDead), 2);
        }
    }

    public String status(CoreBlockEntity core) {
        return switch (stage) {
            case NONE -> "the bulb is about to thicken";
            case BULB -> "the bulb thickening: " + bulbGrown() + " of " + bulbCells(core).size() + " blocks"
                + (stands(core) ? "" : " (waits for its shell to stand)");
            case STALK -> "suspended on " + strands.size() + " strands"
                + (fallen ? " (all cut: it lies on the floor)" : "")
                + "; the stalk " + (stalkHeight < 0 ? "about to rise"
                    : stalkBlocks() + " of " + stalkHeight + " blocks"
                        + (stalkLayers > stalkHeight ? ", the bud " + (stalkLayers - stalkHeight) + " of " + BUD_HEIGHT + " layers" : ""));
            case SILENCE -> "THE SILENCE: " + Math.max(0, silenceLeft / 20) + " s left; the stalk "
                + stalkHeight + " blocks, the bud closed"
                + (fallen ? "; all strands cut: it lies on the floor" : "");
            case AWAITING -> awakening.status() != null
                ? "the stalk " + stalkHeight + " blocks; " + awakening.status()
                    + (fallen ? "; all strands cut: it lies on the floor" : "")
                : "the silence is over; the stalk " + stalkHeight + " blocks, the bud closed"
                    + " - its awakening is due" + (fallen ? "; all strands cut: it lies on the floor" : "");
        };
    }

    // ─── showcase ────────────────────────────────────────────────────────────

    /** Grows the whole bloom at once: the bulb, the suspension, the stalk and
     *  the bud, then waits for its awakening. A height above 0 caps the stalk. */
    public void growAllForShowcase(CoreBlockEntity core, ServerLevel level, int height) {
        standsForTests = true;
        if (stage == Stage.NONE) begin(core, level);
        for (BlockPos cell : bulbCells(core)) growShell(level, cell);
        bulbNext = bulbCells(core).size();
        bulbDoneAt = clock;
        suspend(core, level);
        stage = Stage.STALK;
        if (height > 0) {
            // The minimum is lowered to the requested height, so the clamp in heightFor cannot
            // raise the stalk above it; the cap after the work-out still applies.
            heightsForTests(Math.min(height, heightMin()), height);
        }
        stalkHeight = workOutHeight(core, level);
        if (height > 0) {
            stalkHeight = Math.min(stalkHeight, height);
        }
        stalkLayers = 0;
        // Every trunk and bud layer is placed in this one call.
        while (stalkLayers < stalkHeight + BUD_HEIGHT) {
            growLayer(core, level, stalkLayers);
            stalkLayers++;
        }
        // The silence is skipped, and awakeningDue is left as it was.
        stage = Stage.AWAITING;
        core.setChanged();
    }

    /** Turns the whole stalk + bud grey in one call. */
    public void greyForShowcase(CoreBlockEntity core, ServerLevel level) {
        stalkDead = true;
        // The loop below runs greyStep until it turns the sweep off.
        greyNext = 0;
        while (greyNext >= 0 && stalkHeight >= 0) greyStep(core, level);
    }

    /** Opens the flower for the showcase. */
    @Nullable
    public FlowerHeadEntity openForShowcase(CoreBlockEntity core, ServerLevel level,
                                            @Nullable Vec3 lookAt, float open) {
        awakeningDue = true;
        return awakening.openForShowcase(core, level, this, lookAt, open);
    }

    /** Grows one layer of stalk or bud. */
    private void growLayer(CoreBlockEntity core, ServerLevel level, int h) {
        BlockPos seat = core.seat();
        int y = baseY(core) + h;
        boolean bud = h >= stalkHeight;
        List<Cell> cells = bud ? budLayer(h - stalkHeight) : stalkLayer(h, stalkHeight);
        for (Cell cell : cells) {
            BlockPos at = new BlockPos(seat.getX() + cell.dx(), y + cell.dy(), seat.getZ() + cell.dz());
            // Bodies are shoved to 5 blocks from the axis for bud layers, which reach radius 4.4,
            // and to 3.5 for trunk layers.
            place(core, level, at, cell.state(), bud ? 5 : 3.5);
            if (h == 0) { // the first layer roots down into the ground
                for (int down = 1; down <= ColonyBloom.TENDRIL_REACH; down++) {
                    BlockPos under = at.below(down);
                    BlockState there = level.getBlockState(under);
                    if (!there.isAir() && !there.canBeReplaced()) break; // down to the first solid block
                    place(core, level, under, cell.state(), 3.5);
                }
            }
        }
        BlockPos middle = new BlockPos(seat.getX(), y, seat.getZ());
        level.playSound(null, middle, bud ? SoundEvents.WART_BLOCK_PLACE : SoundEvents.STEM_PLACE,
            SoundSource.BLOCKS, 2f, 0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                (bud ? ModBlocks.BUD : ModBlocks.STALK_BARK).defaultBlockState()),
            middle.getX() + 0.5, y + 1.0, middle.getZ() + 0.5, 12, 1.5, 0.3, 1.5, 0.1);
    }

    /** Places one stalk or bud cell unless it is already there, bedrock or a
     *  block entity; bodies inside are shoved out away from the stalk. */
    private void place(CoreBlockEntity core, ServerLevel level, BlockPos at, BlockState state, double clear) {
        // Unloaded cells are skipped; regrowStep can fill them later, once they are loaded and
        // empty.
        if (!level.hasChunkAt(at) || level.isOutsideBuildHeight(at)) return;
        BlockState there = level.getBlockState(at);
        // Unlike the bulb, any other block here is overwritten, leaves and stone alike; only the
        // same block, bedrock and block entities are spared.
        if (there.is(state.getBlock()) || there.is(Blocks.BEDROCK) || there.hasBlockEntity()) return;
        double cx = core.seat().getX() + 0.5, cz = core.seat().getZ() + 0.5;
        for (Entity body : level.getEntitiesOfClass(Entity.class, new AABB(at),
            e -> e.isAlive() && !e.isSpectator() && !(e instanceof ItemEntity))) {
            double dx = body.getX() - cx, dz = body.getZ() - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 1e-3) { dx = 1; dz = 0; d = 1; }
            // The body keeps its height and is set clear + 0.6 blocks from the seat's axis, on the
            // side it already stood on.
            body.teleportTo(cx + dx / d * (clear + 0.6), body.getY(), cz + dz / d * (clear + 0.6));
            bodiesShoved++;
        }
        level.setBlock(at, state, 3);
    }

    // ─── persistence ─────────────────────────────────────────────────────────

    public void save(CompoundTag into) {
        // A bloom that never started writes no tag; load() then resets to a fresh state.
        if (stage == Stage.NONE && clock == 0) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("stage", stage.name());
        tag.putLong("clock", clock);
        tag.putInt("bulbNext", bulbNext);
        tag.putLong("bulbStartAt", bulbStartAt);
        tag.putLong("bulbDoneAt", bulbDoneAt);
        tag.putBoolean("suspended", suspended);
        tag.putBoolean("fallen", fallen);
        int total = 0;
        // Strands are stored flat: every cell in one long array, plus each line's length in a
        // second array to split them up again.
        for (long[] line : strands) total += line.length;
        long[] cells = new long[total];
        int[] lengths = new int[strands.size()];
        int at = 0;
        for (int i = 0; i < strands.size(); i++) {
            long[] line = strands.get(i);
            System.arraycopy(line, 0, cells, at, line.length);
            at += line.length;
            lengths[i] = line.length;
        }
        tag.putLongArray("strandCells", cells);
        tag.putIntArray("strandLengths", lengths);
        // Cut timers are stored as pairs of strand index and clock.
        long[] cut = new long[strandCut.size() * 2];
        int k = 0;
        for (Map.Entry<Integer, Long> entry : strandCut.entrySet()) {
            cut[k++] = entry.getKey();
            cut[k++] = entry.getValue();
        }
        tag.putLongArray("strandCut", cut);
        tag.putInt("stalkHeight", stalkHeight);
        tag.putInt("stalkLayers", stalkLayers);
        tag.putLong("stalkNextAt", stalkNextAt);
        tag.putLong("silenceLeft", silenceLeft);
        tag.putBoolean("awakeningDue", awakeningDue);
        if (stalkDead) tag.putBoolean("stalkDead", true);
        awakening.save(tag);
        into.put(TAG, tag);
    }

    public void load(CompoundTag from) {
        strands.clear();
        strandCut.clear();
        brokenAt.clear();
        bulbOwed.clear();
        // 10 is the NBT compound tag type.
        if (!from.contains(TAG, 10)) {
            stage = Stage.NONE;
            clock = 0;
            bulbNext = 0;
            bulbStartAt = 0;
            bulbDoneAt = -1;
            awakeningDue = false;
            fallen = suspended = false;
            stalkHeight = -1;
            stalkLayers = 0;
            stalkNextAt = 0;
            silenceLeft = 0;
            stalkDead = false;
            greyNext = -1;
            awakening.load(new CompoundTag());
            return;
        }
        CompoundTag tag = from.getCompound(TAG);
        try {
            // An unknown stage name falls back to NONE.
            stage = Stage.valueOf(tag.getString("stage"));
        } catch (IllegalArgumentException ignored) {
            stage = Stage.NONE;
        }
        clock = tag.getLong("clock");
        bulbNext = tag.getInt("bulbNext");
        bulbStartAt = tag.getLong("bulbStartAt");
        // An absent bulbDoneAt reads as -1: the bulb has not finished.
        bulbDoneAt = tag.contains("bulbDoneAt") ? tag.getLong("bulbDoneAt") : -1;
        suspended = tag.getBoolean("suspended");
        fallen = tag.getBoolean("fallen");
        long[] cells = tag.getLongArray("strandCells");
        int at = 0;
        for (int length : tag.getIntArray("strandLengths")) {
            // Lengths that run past the stored cells stop the rebuild; the lines before them are
            // kept.
            if (at + length > cells.length) break;
            long[] line = new long[length];
            System.arraycopy(cells, at, line, 0, length);
            strands.add(line);
            at += length;
        }
        long[] cut = tag.getLongArray("strandCut");
        for (int i = 0; i + 1 < cut.length; i += 2) strandCut.put((int) cut[i], cut[i + 1]);
        // A missing stalkHeight means the height has not been worked out.
        stalkHeight = tag.contains("stalkHeight") ? tag.getInt("stalkHeight") : -1;
        stalkLayers = tag.getInt("stalkLayers");
        stalkNextAt = tag.getLong("stalkNextAt");
        silenceLeft = tag.getLong("silenceLeft");
        awakeningDue = tag.getBoolean("awakeningDue");
        stalkDead = tag.getBoolean("stalkDead");
        greyNext = 0; // sweep the grey state over again after loading
        awakening.load(tag);
    }
}
