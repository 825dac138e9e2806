/*
 * Tracks a Core Tree colony's SubCores in one list of Sub entries, plus at most one egg in
 * transit. plan buys an egg and picks its spot, carry walks one Gardener to fetch it at the Core
 * and set the egg block, and adoptEgg records it. tick then cracks and hatches eggs and grows each
 * standing SubCore's roots, cord and Mites, while stood and died reset the heart boost. Guards are
 * Brutes or Barges marked with their spot in persistent data and steered by guard.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's SubCore Trees. From the Hatching phase on the colony saves up their cost, a
 * Gardener carries an egg out to a spot between twelve blocks and {@link #maxOut()} from the
 * Core, the egg cracks open in 30 s and the SubCore grows in a pod until it stands. A standing
 * SubCore grows its roots and a cord to the Core's taproot, throws Mites, gets a guard, boosts the
 * heart and, while the Core is dead, shortens its revival and keeps its units alive a while.
 * Saved in the Core's tag.
 */
public final class ColonySubCores {
    /** Persistent-data key of a guard: the SubCore spot it guards. */
    static final String GUARD = "core_colony_sub_core_guard";
    /**
     * The same modifier id is used on every boostHeart call, so the boost is always keyed by this
     * one id.
     */
    private static final ResourceLocation HEART_ID = ObriRoMod.id("sub_core_boost");
    /** Each standing SubCore adds this share of the heart's base health. */
    static final double HEART_BOOST = 0.25;
    /** What a SubCore costs, in tenths of biomass. */
    static final long COST = 2500L;
    /** SubCores stand between twelve blocks and this far from the Core, horizontally. */
    static final int MIN_OUT = 12, MAX_OUT = 48;
    /** No two SubCores stand closer than this. */
    static final int APART = 16;
    /** An egg cracks open in 30 s. */
    static final int CRACK_TICKS = 600;
    /** Root and cord cells grown each second. */
    static final int GROW_PER_SECOND = 4;
    /** Mites circling each SubCore, and how soon a gone one is thrown again. */
    static final int MITES = 3, MITE_AGAIN_TICKS = 600;
    /** Each standing SubCore keeps the units of a dead Core alive this long. */
    static final long GRACE_TICKS = 2400L;
    /** How far a guard strays from its SubCore, and how far it looks for threats. */
    static final int GUARD_HOME = 6, GUARD_RANGE = 12;

    /**
     * A SubCore moves only forward: EGG while the egg block cracks, HATCHING once its entity
     * exists, and STOOD after stood. Only STOOD entries count as standing, grow roots, throw Mites
     * or get a guard.
     */
    public enum State { EGG, HATCHING, STOOD }

    /**
     * A read-only pair handed out by views, so callers see id and state without reaching the
     * mutable Sub.
     */
    public record View(UUID id, State state) {
    }

    /** One SubCore: its id (the entity's), its spot and how far it has come. */
    private static final class Sub {
        /**
         * The same UUID the entity carries: crack gives it to the hatched entity with setUUID,
         * while adoptStanding and stood take it from the entity. This is what lets byId and died
         * find the entry.
         */
        final UUID id;
        final BlockPos spot;
        State state;
        /**
         * Game time at adoption; crack measures the egg's age from it.
         */
        long eggAt;
        /**
         * The posted Brute or Barge; guardDied clears it, and plan picks a new one when it is null
         * or no longer a loaded, living Mob.
         */
        @Nullable UUID guard;
        /**
         * Mites thrown by this SubCore; grow drops dead or unloaded ones before comparing the
         * count with MITES.
         */
        final List<UUID> mites = new ArrayList<>();
        /**
         * Earliest game time for the next Mite; it starts at 0, so the first Mite is thrown on the
         * first grow that finds the entity alive.
         */
        long miteAt;
        /** Root and cord cells looked at so far. */
        int grown;
        /** The roots and cord to grow, and the cord's cells, worked out when first asked. */
        @Nullable List<BlockPos> cells;
        /**
         * Packed positions of the cord cells, built by conduitAt on first use. Neither cells nor
         * cord is saved, so both are rebuilt after a load, while the saved grown index carries on
         * into the rebuilt list.
         */
        @Nullable LongOpenHashSet cord;

        Sub(UUID id, BlockPos spot, State state) {
            this.id = id;
            // Stored immutable, so a mutable position passed in and later reused by the caller
            // cannot move the spot.
            this.spot = spot.immutable();
            this.state = state;
        }
    }

    /** An egg on its way: the spot, and the Gardener carrying it once one is found. */
    private static final class Carry {
        final BlockPos spot;
        /**
         * Null until a free Gardener takes the job in carry; reset to null when that unit dies or
         * is no longer found.
         */
        @Nullable UUID worker;
        /**
         * False while the carrier heads to the Core to fetch the egg, true once it has it and
         * heads for the spot.
         */
        boolean picked;

        Carry(BlockPos spot) {
            this.spot = spot.immutable();
        }
    }

    /**
     * Every SubCore in any state, in the order it was added.
     */
    private final List<Sub> subs = new ArrayList<>();
    /**
     * While an egg is in transit, savingFor is false, so no second egg is bought until this one is
     * set down.
     */
    private @Nullable Carry carry;
    /** Test hook: an area that replaces a Mite's own search box. */
    @Nullable AABB miteArea;

    public static long cost() {
        return COST;
    }

    public static int maxOut() {
        return MAX_OUT;
    }

    public static int mites() {
        return MITES;
    }

    /**
     * Y is ignored, and the result is squared so it compares with squared radii: dx 12, dz 0 gives
     * 144 = MIN_OUT².
     */
    public static double horizontalSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Fewer standing SubCores, a longer revival: each one takes a third off. */
    public static double revivalFactor(int standing) {
        // 0 standing gives 1.0, 1 gives 0.667 and 2 gives 0.444; a negative count is clamped to 0,
        // so the factor is never above 1.
        return Math.pow(2.0 / 3.0, Math.max(0, standing));
    }

    public static long unitGraceTicks(int standing) {
        // 2400 ticks for each standing SubCore: 3 standing give 7200.
        return GRACE_TICKS * standing;
    }

    // ---- geometry: the SubCore's taproot is the Core's, keyed by the SubCore's place ----

    private static UUID rootId(BlockPos core, BlockPos sub) {
        // Packs the Core's and the SubCore's positions into the two halves of a UUID, giving each
        // SubCore its own taproot key where ColonyTendrils takes an id.
        return new UUID(core.asLong(), sub.asLong());
    }

    public static int rootDepth() {
        return ColonyTendrils.rootDepth();
    }

    public static int rootTopRadius() {
        return ColonyTendrils.rootTopRadius();
    }

    public static List<BlockPos> rootLayer(BlockPos core, BlockPos sub, int depth) {
        // The layer is centred on the SubCore's spot but keyed by rootId, so SubCores of different
        // Cores never share a taproot shape key.
        return ColonyTendrils.rootLayer(sub, rootId(core, sub), depth);
    }

    public static BlockPos rootAxis(BlockPos core, BlockPos sub, int depth) {
        return ColonyTendrils.rootAxis(sub, rootId(core, sub), depth);
    }

    /** The depth on the SubCore's taproot where the cord starts. */
    public static int cordFrom() {
        // Half the root depth, never below 1: a depth of 9 gives 4, and a depth of 1 gives 1.
        return Math.max(1, rootDepth() / 2);
    }

    /** The depth on the Core's taproot where the cord ends. */
    public static int cordTo() {
        return Math.max(1, rootDepth() / 2);
    }

    /** The cord's centre line: one cell per step along the longest axis. */
    public static List<BlockPos> openCord(BlockPos from, BlockPos to) {
        // steps is the largest per-axis distance: from (0,0,0) to (10,3,-4) it is 10, giving 11
        // centre cells.
        int steps = Math.max(Math.abs(to.getX() - from.getX()), Math.max(Math.abs(to.getY() - from.getY()), Math.abs(to.getZ() - from.getZ())));
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            // When from equals to, steps is 0, and this avoids dividing by zero, leaving a single
            // cell at from.
            double t = steps == 0 ? 0 : (double) i / steps;
            // Adding 0.5 before containing rounds each interpolated coordinate to the nearest
            // block. At t = 0.5 on a rise of 3, y becomes 1.5 + 0.5, which lands in block 2.
            out.add(BlockPos.containing(from.getX() + (to.getX() - from.getX()) * t + 0.5,
                    from.getY() + (to.getY() - from.getY()) * t + 0.5, from.getZ() + (to.getZ() - from.getZ()) * t + 0.5));
        }
        return out;
    }

    /** The cord's cross-section at a centre cell: the cell and its six faces. */
    public static Iterable<BlockPos> slice(BlockPos middle) {
        // Neighbouring slices overlap, so a cord built from them lists some positions more than
        // once; the cord set in conduitAt keeps one of each.
        return List.of(middle, middle.above(), middle.below(), middle.north(), middle.south(), middle.east(), middle.west());
    }

    /** The roots, then the cord, of a SubCore standing at {@code spot}. */
    private static List<BlockPos> rootsAndCord(CoreBlockEntity core, BlockPos spot) {
        List<BlockPos> out = new ArrayList<>();
        // Root layers come first and in order of depth, then the cord; grow walks this list by
        // index, so this is the order the cells fill.
        for (int depth = 1; depth <= rootDepth(); depth++) out.addAll(rootLayer(core.seat(), spot, depth));
        // The cord runs from the SubCore's own taproot at cordFrom to the Core's taproot, keyed by
        // coreId, at cordTo. conduitAt uses the same endpoints.
        for (BlockPos middle : openCord(rootAxis(core.seat(), spot, cordFrom()), ColonyTendrils.rootAxis(core.seat(), core.coreId(), cordTo()))) {
            for (BlockPos cell : slice(middle)) out.add(cell);
        }
        return out;
    }

    // ---- finding the taker ----

    /** The nearest loaded, hatched, living Core Tree between twelve blocks and {@link #maxOut()} away. */
    public static Optional<CoreBlockEntity> takerOf(ServerLevel level, BlockPos pos) {
        // Only Cores in the horizontal ring from 12 to 48 blocks qualify. A Core 50 blocks away
        // (2500 > 2304) is left out, and the result is empty when none remains.
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> core.hatched() && !core.colonyOver()
                        && horizontalSqr(core.seat(), pos) >= MIN_OUT * MIN_OUT && horizontalSqr(core.seat(), pos) <= MAX_OUT * MAX_OUT)
                .min(Comparator.comparingDouble(core -> horizontalSqr(core.seat(), pos)));
    }

    /** The side of the Core the spot lies on: east, west, north or south. */
    private static int sideOf(BlockPos core, BlockPos spot) {
        int dx = spot.getX() - core.getX(), dz = spot.getZ() - core.getZ();
        // 0 is east (+x), 1 west, 2 north (-z) and 3 south; a tie goes to the x axis, so dx 5, dz
        // 5 gives 0.
        return Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? 0 : 1) : (dz < 0 ? 2 : 3);
    }

    // ---- counts and views ----

    public int standing() {
        // Eggs and pods are not counted here, only STOOD entries.
        return (int) subs.stream().filter(sub -> sub.state == State.STOOD).count();
    }

    public Collection<BlockPos> standingSpots() {
        // Stream.toList gives an unmodifiable snapshot, so later changes to subs do not show in
        // it.
        return subs.stream().filter(sub -> sub.state == State.STOOD).map(sub -> sub.spot).toList();
    }

    public Iterable<BlockPos> spots() {
        return subs.stream().map(sub -> sub.spot).toList();
    }

    public Collection<View> views() {
        return subs.stream().map(sub -> new View(sub.id, sub.state)).toList();
    }

    public boolean eggAt(BlockPos pos) {
        // Only entries still in the EGG state count; adoptEgg relies on this to refuse a second
        // adoption at the same spot.
        return subs.stream().anyMatch(sub -> sub.state == State.EGG && sub.spot.equals(pos));
    }

    public @Nullable AABB miteAreaForTests() {
        return miteArea;
    }

    private @Nullable Sub byId(UUID id) {
        // A linear search by id that gives null when no entry has it.
        for (Sub sub : subs) if (sub.id.equals(id)) return sub;
        return null;
    }

    /** How many SubCores the colony wants: Phase 7's count, two more from Seeding on. */
    private static int wanted(CoreBlockEntity core) {
        // Zero before the Core hatches, once the colony is over, or before the Hatching phase.
        if (!core.hatched() || core.colonyOver() || core.phase().number() < ColonyPhase.HATCHING.number()) return 0;
        // From Seeding on, two are added to phase7SubCores(): if that returns 2, the colony wants
        // 4.
        return CoreBlockEntity.phase7SubCores() + (core.phase().number() >= ColonyPhase.SEEDING.number() ? 2 : 0);
    }

    /** Biomass is held back while the colony wants another SubCore and no egg is on its way. */
    public boolean savingFor(CoreBlockEntity core) {
        // subs.size() counts eggs and pods along with standing SubCores, so a SubCore still
        // growing already counts toward the wanted number.
        return carry == null && subs.size() < wanted(core);
    }

    // ---- planning ----

    /** Buys an egg once saved up, and posts a guard at each standing SubCore that has none. */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        // The spot is found before any biomass is spent, so nothing is lost when all eight
        // bearings fail; spendBiomass can still refuse.
        if (savingFor(core) && core.biomass().tenths() >= cost()) {
            BlockPos spot = newSpot(core, level);
            if (spot != null && core.spendBiomass(cost())) {
                // carry is set only after both the spot and the payment succeed; the next Gardener
                // turn in carry takes the job.
                carry = new Carry(spot);
                core.setChanged();
                // Cost is kept in tenths: 2500 is logged as 250 biomass.
                ObriRoMod.LOGGER.info("Core at {}: an egg for a SubCore Tree at {} ({} biomass)",
                        core.seat().toShortString(), spot.toShortString(), cost() / 10);
            }
        }
        for (Sub sub : subs) {
            // Skips SubCores not yet standing and those whose guard is loaded, a Mob and alive. A
            // guard that is unloaded or dead is replaced, and its id is overwritten.
            if (sub.state != State.STOOD || sub.guard != null && level.getEntity(sub.guard) instanceof Mob held && held.isAlive()) continue;
            // Candidates are Brutes and Barges within MAX_OUT of the Core seat that have no
            // mending duty and no mending errand; the one nearest the SubCore's centre is chosen.
            Mob guard = level.getEntitiesOfClass(Mob.class, new AABB(core.seat()).inflate(MAX_OUT),
                            unit -> (unit instanceof CoreBruteEntity || unit instanceof CoreBargeEntity)
                                    && ColonyMending.free(core, unit) && core.carcasses().mending().sentTo(unit) == null)
                    .stream().min(Comparator.comparingDouble(unit -> unit.distanceToSqr(Vec3.atCenterOf(sub.spot)))).orElse(null);
            // With no candidate the guard stays null, and the next plan tries again.
            sub.guard = guard == null ? null : guard.getUUID();
            if (guard != null) {
                // The spot is written into the unit's persistent data, which guardHome reads back.
                guard.getPersistentData().putLong(GUARD, sub.spot.asLong());
                core.setChanged();
            }
        }
    }

    /** A free spot on the surface, on one of eight bearings from the Core, away from the other SubCores. */
    private @Nullable BlockPos newSpot(CoreBlockEntity core, ServerLevel level) {
        // 30 blocks out, midway between 12 and 48.
        int out = (MIN_OUT + MAX_OUT) / 2;
        // The starting bearing is the coreId's low bits mod 360, in radians; floorMod keeps
        // negative bits in 0 to 359, so each Core tries its bearings in its own fixed order.
        double start = Math.floorMod(core.coreId().getLeastSignificantBits(), 360L) * Math.PI / 180.0;
        for (int i = 0; i < 8; i++) {
            // Eight bearings, 45° apart.
            double angle = start + i * Math.PI / 4;
            // Bearing 0 gives an offset of (30, 0, 0); π/4 gives (21, 0, 21) after rounding.
            BlockPos column = core.seat().offset((int) Math.round(Math.cos(angle) * out), 0, (int) Math.round(Math.sin(angle) * out));
            if (!level.isLoaded(column)) continue;
            // The motion-blocking heightmap without leaves gives the first position above the top
            // solid block, so the egg takes that cell.
            BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Rejects a spot with fluid in it or under it, and any spot closer than 16 blocks
            // horizontally to an existing SubCore, eggs and pods included.
            if (!level.getFluidState(spot).isEmpty() || !level.getFluidState(spot.below()).isEmpty()
                    || subs.stream().anyMatch(sub -> horizontalSqr(sub.spot, spot) < APART * APART)) continue;
            return spot;
        }
        // Null when all eight bearings fail; plan then keeps the biomass and tries again on its
        // next call.
        return null;
    }

    // ---- carrying the egg ----

    public boolean carries(UUID unitId) {
        // False with no egg in transit, or while it has no carrier, because equals(null) is false.
        return carry != null && unitId.equals(carry.worker);
    }

    /** A Gardener's turn: the one carrying the egg fetches it at the Core and sets it at its spot. */
    public boolean carry(CoreBlockEntity core, CoreWorkerEntity worker) {
        if (carry == null || !(worker.level() instanceof ServerLevel level)) return false;
        if (carry.worker == null) {
            // The first free Gardener with no mending errand takes the egg; the others get false
            // and go on with other work.
            if (!ColonyMending.free(core, worker) || core.carcasses().mending().sentTo(worker) != null) return false;
            carry.worker = worker.getUUID();
        } else if (!carry.worker.equals(worker.getUUID())) {
            return false;
        }
        BlockPos goal = carry.picked ? carry.spot : core.seat();
        // The reach is 4 blocks (16 squared) at the Core and 3 blocks (9 squared) at the spot,
        // measured to the bottom centre of the goal.
        if (worker.distanceToSqr(Vec3.atBottomCenterOf(goal)) > (carry.picked ? 9.0 : 16.0)) {
            CoreMovement.moveToWorkPosition(worker, goal);
            UnitMind.think(worker, carry.picked ? "Carrying a SubCore egg to " + goal.toShortString()
                    : "Fetching a SubCore egg at the Core", goal);
            // True means this turn went to the egg.
            return true;
        }
        if (!carry.picked) {
            // Picking up takes one turn and moves no item; walking to the spot starts on the next
            // turn.
            carry.picked = true;
            return true;
        }
        worker.swing(InteractionHand.MAIN_HAND);
        BlockPos spot = carry.spot;
        // carry is cleared before the egg is set, so once the egg is adopted the colony may start
        // saving for the next one.
        carry = null;
        // The egg block goes down before adoptEgg, so crack finds a SubCoreEggBlock at the spot.
        level.setBlock(spot, ModBlocks.SUB_CORE_EGG.defaultBlockState(), Block.UPDATE_ALL);
        adoptEgg(core, spot);
        return true;
    }

    /** The Tree adopts an egg set at this spot: it cracks open in 30 s. */
    public void adoptEgg(CoreBlockEntity core, BlockPos eggPos) {
        // Refuses a second adoption at a spot that already has an egg, and any call outside a
        // server level.
        if (eggAt(eggPos) || !(core.getLevel() instanceof ServerLevel level)) return;
        // A fresh random id that crack later gives to the hatched entity.
        Sub sub = new Sub(UUID.randomUUID(), eggPos, State.EGG);
        sub.eggAt = level.getGameTime();
        subs.add(sub);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: it adopts the SubCore egg at {}", core.seat().toShortString(), eggPos.toShortString());
    }

    /** A SubCore set down standing (a creative egg); null when the tree refuses it. */
    public @Nullable CoreSubCoreEntity adoptStanding(CoreBlockEntity core, ServerLevel level, BlockPos at) {
        // Refuses a spot within 2 blocks horizontally of any existing SubCore: dx 1, dz 1 gives 2
        // and is refused, while dx 2 gives 4 and passes.
        if (subs.stream().anyMatch(sub -> horizontalSqr(sub.spot, at) < 4)) return null;
        CoreSubCoreEntity made = CoreSubCoreEntity.make(level, core, sideOf(core.seat(), at), at);
        // Nothing is recorded when make gives null or the level does not take the entity.
        if (made == null || !level.addFreshEntity(made)) return null;
        // Added as HATCHING so that stood finds it by id and then raises it to STOOD.
        subs.add(new Sub(made.getUUID(), at, State.HATCHING));
        stood(core, made);
        return made;
    }

    /** The growth pod let the SubCore out: it stands. */
    public void stood(CoreBlockEntity core, CoreSubCoreEntity sub) {
        Sub known = byId(sub.getUUID());
        // An entity the list does not know, such as one let out after a load that dropped its
        // entry, gets a new STOOD entry at its current block.
        if (known == null) subs.add(known = new Sub(sub.getUUID(), sub.blockPosition(), State.STOOD));
        known.state = State.STOOD;
        // The boost is recomputed from the new standing count.
        boostHeart(core);
        // Called on every stand, not only the first.
        core.enterSpreading();
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its SubCore Tree stands at {} ({} standing)",
                core.seat().toShortString(), known.spot.toShortString(), standing());
    }

    // ---- deaths ----

    public boolean guards(UUID unitId) {
        // Checks only the recorded guard ids, not the unit's mark.
        return subs.stream().anyMatch(sub -> unitId.equals(sub.guard));
    }

    /** A guard died: its SubCore gets another at the next plan. */
    public void guardDied(CoreBlockEntity core, UUID unitId) {
        // Clears the dead unit from every SubCore it was recorded on; plan posts a new guard.
        for (Sub sub : subs) if (unitId.equals(sub.guard)) sub.guard = null;
        core.setChanged();
    }

    /** A unit died: an egg it carried is fetched again by another. */
    public void unitDied(CoreBlockEntity core, UUID unitId) {
        if (carries(unitId)) {
            // The egg falls back to unassigned and not picked, so the next free Gardener starts
            // again at the Core; the bought egg is not lost.
            carry.worker = null;
            carry.picked = false;
            core.setChanged();
        }
    }

    /** A SubCore died; false for an id that no longer counts. */
    public boolean died(CoreBlockEntity core, UUID subCoreId) {
        Sub sub = byId(subCoreId);
        // An unknown id, such as a second call for the same SubCore, changes nothing.
        if (sub == null) return false;
        subs.remove(sub);
        // The mark is removed only from a loaded guard. An unloaded guard keeps it until guard
        // runs, where guards() no longer matches and the mark is dropped.
        if (sub.guard != null && core.getLevel() instanceof ServerLevel level && level.getEntity(sub.guard) instanceof Mob guard) {
            guard.getPersistentData().remove(GUARD);
        }
        // Recomputed from the new standing count, now one fewer if it stood.
        boostHeart(core);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its SubCore at {} died ({} standing)", core.seat().toShortString(),
                sub.spot.toShortString(), standing());
        return true;
    }

    /** The heart's health grows by a share for each standing SubCore. */
    public void boostHeart(CoreBlockEntity core) {
        CoreHeartEntity heart = core.heart();
        // With no heart nothing changes until the next call. With 2 standing the amount is 0.5,
        // which ADD_MULTIPLIED_TOTAL applies as ×1.5 of the total.
        if (heart != null) heart.healthModifier(HEART_ID, HEART_BOOST * standing(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    // ---- guards ----

    public static boolean isGuard(Mob unit) {
        // Checks only the mark, not whether any Core still lists the unit.
        return unit.getPersistentData().contains(GUARD);
    }

    /** The spot the unit guards, while its Core still counts it as a guard. */
    public static @Nullable BlockPos guardHome(Mob unit, CoreBlockEntity core) {
        // Both the mark and the Core's record must agree; a mark left from an earlier posting
        // gives null.
        return isGuard(unit) && core.subCores().guards(unit.getUUID()) ? BlockPos.of(unit.getPersistentData().getLong(GUARD)) : null;
    }

    /** A guard keeps to its SubCore's zone and turns on what comes near; true when handled. */
    public static boolean guard(Mob unit, CoreBlockEntity core) {
        BlockPos home = guardHome(unit, core);
        if (home == null) {
            // The stale mark is dropped, and false lets the unit's usual behaviour run.
            unit.getPersistentData().remove(GUARD);
            return false;
        }
        // A unit that already has a target is left to fight, and false is returned.
        if (unit.getTarget() != null || !(unit.level() instanceof ServerLevel level)) return false;
        Vec3 middle = Vec3.atCenterOf(home);
        // Each guard scans once every 10 ticks, offset by its entity id so that guards do not all
        // scan on the same tick.
        if ((unit.tickCount + unit.getId()) % 10 == 0) {
            // The box is cut down to a 12-block sphere around the SubCore's centre; CoreTargeting
            // and ColonySight decide what is a threat, and the one nearest the guard wins.
            LivingEntity threat = level.getEntitiesOfClass(LivingEntity.class, new AABB(home).inflate(GUARD_RANGE),
                            other -> other.isAlive() && other.distanceToSqr(middle) <= GUARD_RANGE * GUARD_RANGE
                                    && CoreTargeting.shouldAttack(unit, other) && ColonySight.mayChoose(unit, other))
                    .stream().min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);
            if (threat != null) {
                unit.setTarget(threat);
                // Setting the target and returning false hands the unit back to its normal attack.
                return false;
            }
        }
        // Beyond 6 blocks from the centre it walks back; within that, navigation stops so it holds
        // its place.
        if (unit.distanceToSqr(middle) > GUARD_HOME * GUARD_HOME) {
            CoreMovement.moveToWorkPosition(unit, home);
        } else {
            unit.getNavigation().stop();
        }
        UnitMind.think(unit, "Guarding the SubCore at " + home.toShortString(), home);
        // True means this tick went to guarding.
        return true;
    }

    /** On a standing SubCore's cord. */
    public boolean conduitAt(CoreBlockEntity core, BlockPos pos) {
        for (Sub sub : subs) {
            if (sub.state != State.STOOD) continue;
            // Built once per SubCore on first query and cached; later queries only test
            // membership. The set holds the cord only, not the roots.
            if (sub.cord == null) {
                sub.cord = new LongOpenHashSet();
                for (BlockPos middle : openCord(rootAxis(core.seat(), sub.spot, cordFrom()), ColonyTendrils.rootAxis(core.seat(), core.coreId(), cordTo()))) {
                    for (BlockPos cell : slice(middle)) sub.cord.add(cell.asLong());
                }
            }
            if (sub.cord.contains(pos.asLong())) return true;
        }
        // False when no standing SubCore's cord holds the position.
        return false;
    }

    // ---- ticking ----

    /** Once a second: eggs crack and hatch, standing SubCores grow their roots and throw Mites. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        // Runs on ticks divisible by 20, once a second, and does nothing once the colony is over.
        if (now % 20 != 0 || core.colonyOver()) return;
        // A carrier that can no longer be found as a CoreWorkerEntity is reset as in unitDied, so
        // the egg is fetched again from the Core.
        if (carry != null && carry.worker != null && !(level.getEntity(carry.worker) instanceof CoreWorkerEntity)) {
            carry.worker = null;
            carry.picked = false;
        }
        // Iterates a copy, because crack can remove entries from subs.
        for (Sub sub : List.copyOf(subs)) {
            // Unloaded spots are skipped, but an egg's age still counts from eggAt, so it can jump
            // to full cracks or hatch as soon as it loads.
            if (!level.isLoaded(sub.spot)) continue;
            if (sub.state == State.EGG) crack(core, level, sub, now);
            else if (sub.state == State.STOOD) grow(core, level, sub, now);
        }
    }

    private void crack(CoreBlockEntity core, ServerLevel level, Sub sub, long now) {
        BlockState egg = level.getBlockState(sub.spot);
        // Without the egg block the entry is dropped, and savingFor can again save for a
        // replacement.
        if (!(egg.getBlock() instanceof SubCoreEggBlock)) {
            // The egg was taken away.
            subs.remove(sub);
            core.setChanged();
            return;
        }
        long age = now - sub.eggAt;
        // Cracks advance in quarters of 600 ticks: age 300 gives 300 × 4 / 600 = 2, and age 600 or
        // more is capped at 3.
        int crack = (int) Math.min(3, age * 4 / CRACK_TICKS);
        // The block is written only when the crack stage changes.
        if (egg.getValue(SubCoreEggBlock.CRACK) != crack) level.setBlock(sub.spot, egg.setValue(SubCoreEggBlock.CRACK, crack), Block.UPDATE_ALL);
        if (age < CRACK_TICKS) return;
        CoreSubCoreEntity made = CoreSubCoreEntity.make(level, core, sideOf(core.seat(), sub.spot), sub.spot);
        // When make gives null the entry stays EGG and is tried again next second.
        if (made == null) return;
        // The entity takes the Sub's id, so byId and died later match it.
        made.setUUID(sub.id);
        level.setBlock(sub.spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        sub.state = State.HATCHING;
        core.setChanged();
        // With a pod, the entity is enclosed and tagged with the core id, and stood is called
        // later when the pod lets it out. Without a pod, the entity is added directly and stands
        // at once.
        CoreGrowthEntity pod = CoreGrowthEntity.enclose(level, made, core.seat());
        if (pod != null) {
            pod.obriRo$setCoreId(core.coreId());
            level.addFreshEntity(pod);
        } else if (level.addFreshEntity(made)) {
            stood(core, made);
        }
    }

    private void grow(CoreBlockEntity core, ServerLevel level, Sub sub, long now) {
        // Built on the first grow and cached for later calls.
        if (sub.cells == null) sub.cells = rootsAndCord(core, sub.spot);
        List<BlockPos> cells = sub.cells;
        // grown advances for every cell looked at, while done counts only cells filled. If cells 0
        // to 2 are skipped and 3 to 6 filled, grown ends at 7 with 4 fills.
        for (int done = 0; done < GROW_PER_SECOND && sub.grown < cells.size(); sub.grown++) {
            BlockPos cell = cells.get(sub.grown);
            // The loop breaks before grown advances, so an unloaded cell is retried next second
            // and holds back the cells after it.
            if (!level.isLoaded(cell)) break;
            BlockState state = level.getBlockState(cell);
            // Cells holding anything but air or natural ground are passed over without a fill.
            if (!state.isAir() && !ColonyTendrils.naturalGround(core, level, cell, state)) continue;
            core.tendrils().fillCell(core, level, cell);
            done++;
        }
        // Roots above grow regardless; Mites are thrown only while the SubCore entity is loaded
        // and alive.
        if (!(level.getEntity(sub.id) instanceof CoreSubCoreEntity seat) || !seat.isAlive()) return;
        sub.mites.removeIf(id -> !(level.getEntity(id) instanceof CoreMiteEntity mite) || !mite.isAlive());
        if (sub.mites.size() < MITES && now >= sub.miteAt) {
            // The current count is passed to make as the new Mite's index.
            CoreMiteEntity mite = CoreMiteEntity.make(level, core, seat, sub.mites.size());
            if (mite != null && level.addFreshEntity(mite)) sub.mites.add(mite.getUUID());
            // Pushed 600 ticks ahead even when make fails. If two Mites die, one is thrown now and
            // the other 600 ticks later.
            sub.miteAt = now + MITE_AGAIN_TICKS;
        }
    }

    // ---- words ----

    public String status(CoreBlockEntity core, ServerLevel level) {
        long eggs = subs.stream().filter(sub -> sub.state == State.EGG).count();
        long pods = subs.stream().filter(sub -> sub.state == State.HATCHING).count();
        // Example: "1 standing, 1 egg(s) cracking, saving 250 biomass for the next".
        return standing() + " standing" + (eggs > 0 ? ", " + eggs + " egg(s) cracking" : "")
                + (pods > 0 ? ", " + pods + " growing in a pod" : "")
                + (carry != null ? ", an egg on its way to " + carry.spot.toShortString() : "")
                + (savingFor(core) ? ", saving " + cost() / 10 + " biomass for the next" : "");
    }

    /** The Lens line while the colony hatches. */
    public String firstLine(CoreBlockEntity core, ServerLevel level) {
        // Once any SubCore or egg exists, the status line; before that, savings in whole biomass:
        // 1234 tenths reads "123 of the 250".
        if (!subs.isEmpty() || carry != null) return "Its first SubCore Tree: " + status(core, level) + ".";
        return "It has " + core.biomass().tenths() / 10 + " of the " + cost() / 10
                + " biomass its first SubCore Tree costs, which brings the next stage.";
    }

    // ---- saving ----

    public void save(CompoundTag coreTag) {
        // cells, cord and miteAt are not written, so after a load the cells are rebuilt and the
        // first missing Mite can be thrown at once.
        ListTag list = new ListTag();
        for (Sub sub : subs) {
            CompoundTag one = new CompoundTag();
            one.putUUID("id", sub.id);
            one.putLong("spot", sub.spot.asLong());
            // Stored by enum name; load reads it back with valueOf, which needs the same names.
            one.putString("state", sub.state.name());
            one.putLong("eggAt", sub.eggAt);
            if (sub.guard != null) one.putUUID("guard", sub.guard);
            ListTag mites = new ListTag();
            // Mites are stored as int-array UUID tags, which load reads back with TAG_INT_ARRAY.
            for (UUID mite : sub.mites) mites.add(NbtUtils.createUUID(mite));
            one.put("mites", mites);
            one.putInt("grown", sub.grown);
            list.add(one);
        }
        coreTag.put("subCores", list);
        if (carry != null) {
            CompoundTag egg = new CompoundTag();
            egg.putLong("spot", carry.spot.asLong());
            if (carry.worker != null) egg.putUUID("worker", carry.worker);
            egg.putBoolean("picked", carry.picked);
            coreTag.put("subCoreCarry", egg);
        } else {
            // Removing the key means a tag that held an egg in transit from an earlier save does
            // not bring one back.
            coreTag.remove("subCoreCarry");
        }
    }

    public void load(CompoundTag coreTag) {
        // Cleared first, so a load replaces the list rather than adding to it.
        subs.clear();
        for (Tag tag : coreTag.getList("subCores", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) tag;
            // valueOf throws on a state name it does not know.
            Sub sub = new Sub(one.getUUID("id"), BlockPos.of(one.getLong("spot")), State.valueOf(one.getString("state")));
            sub.eggAt = one.getLong("eggAt");
            sub.guard = one.hasUUID("guard") ? one.getUUID("guard") : null;
            for (Tag mite : one.getList("mites", Tag.TAG_INT_ARRAY)) sub.mites.add(NbtUtils.loadUUID(mite));
            sub.grown = one.getInt("grown");
            subs.add(sub);
        }
        // Reset first, so a tag without the key means no egg is in transit.
        carry = null;
        if (coreTag.contains("subCoreCarry", Tag.TAG_COMPOUND)) {
            CompoundTag egg = coreTag.getCompound("subCoreCarry");
            carry = new Carry(BlockPos.of(egg.getLong("spot")));
            carry.worker = egg.hasUUID("worker") ? egg.getUUID("worker") : null;
            carry.picked = egg.getBoolean("picked");
        }
    }

    /** The old colony's SubCores went with the old ids. */
    public void afterPaste() {
        // Drops every SubCore entry and any egg in transit; the blocks and entities in the world
        // are not touched here.
        subs.clear();
        carry = null;
    }
}
