package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A core's fires: finds fire blocks near its claim, rooms and living veins, smothers the ones
 * standing on living vein for biomass, and calls squads of units to put the rest out.
 */
public final class ColonyFires {

    /** Ticks between looks. */
    public static final int LOOK_TICKS = 20;

    /** A fire within this many blocks of a colony room counts as near. */
    public static final int NEAR = 6;

    /** Living vein within this many blocks of a fire makes it near. */
    public static final int NEAR_VEIN = 2;

    /** Scanned height below the seat or spot. */
    static final int BELOW = 32;

    /** Scanned height above the seat or spot. */
    static final int ABOVE = 48;

    /** Chunks within this many blocks of a sub-core's or joined spot are scanned too. */
    public static final int AROUND = 16;

    /** Fires within this distance of each other form one patch. */
    public static final double PATCH = 8.0;

    static final double JOIN_RANGE = 16.0;

    /** How close a squad unit keeps to its gather point. */
    static final int HOME = 4;

    /** How far from the gather point guards look for threats. */
    static final int GUARD_RANGE = 12;

    /** How close a squad unit keeps to its gather point when that is near lava. */
    static final double GATHER_CLOSE = 1.5;

    /** Most fires smothered per look. */
    static final int SMOTHER_PER_LOOK = 64;

    /** How many smothers per look show sound and particles. */
    static final int SMOTHER_EFFECTS = 12;

    /** How long the chunks around a found fire stay watched. */
    static final long WATCH_TICKS = 600L;

    /** How many blocks above and below a found fire are watched. */
    static final int WATCH_BAND = 16;

    public static int squadBrutes() { return ColonyConfig.get(ColonyConfig.FIRE_SQUAD_BRUTES); }
    public static int squadBarges() { return ColonyConfig.get(ColonyConfig.FIRE_SQUAD_BARGES); }
    public static int squadWorkers() { return ColonyConfig.get(ColonyConfig.FIRE_SQUAD_WORKERS); }
    public static int squadCallRange() { return ColonyConfig.get(ColonyConfig.FIRE_SQUAD_CALL_RANGE); }
    public static long lingerTicks() { return ColonyConfig.ticks(ColonyConfig.FIRE_SQUAD_LINGER_SECONDS); }

    public static long smotherTicks() {
        // The configured time is scaled by ColonyDifficulty.
        return ColonyDifficulty.smotherTicks(ColonyConfig.ticks(ColonyConfig.VEIN_SMOTHER_SECONDS));
    }

    /**
     * Cost is in tenths, the same unit as biomass().tenths().
     */
    public static long smotherCost() { return ColonyConfig.tenths(ColonyConfig.VEIN_SMOTHER_BIOMASS); }

    /** How close a worker's eyes must be to a fire to put it out. */
    public static final double REACH = 4.0;

    /**
     * A worker that has not put its fire out within GIVE_UP_TICKS gives it up, and the fire
     * is then left alone for LET_GO_TICKS.
     */
    static final int GIVE_UP_TICKS = 30 * 20;
    static final int LET_GO_TICKS = 60 * 20;

    /** Speed bonus while heading to a fire. */
    public static final double HURRY = 0.3;

    /** Id of the hurry speed modifier. */
    public static final ResourceLocation HURRY_ID = ObriRoMod.id("fire_hurry");

    /**
     * A transient modifier is not saved with the unit. ADD_MULTIPLIED_TOTAL with 0.3 makes the
     * final speed 1.3 times.
     */
    private static final AttributeModifier HURRYING =
            new AttributeModifier(HURRY_ID, HURRY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** Every burning fire block known to the books. */
    private final LongOpenHashSet fires = new LongOpenHashSet();

    /** pos -> claimant. */
    private final Long2ObjectOpenHashMap<UUID> given = new Long2ObjectOpenHashMap<>();

    /** The reverse view. */
    private final Map<UUID, Long> byUnit = new HashMap<>();

    /** When each worker took its fire (timed out -> {@link #letGo}). */
    private final Map<UUID, Long> since = new HashMap<>();

    /** Fires given up on, with the game time until which they are left alone. */
    private final Long2LongOpenHashMap letGo = new Long2LongOpenHashMap();

    /**
     * Fires known this look that the veins are not smothering, which are the squads' work.
     */
    private final LongOpenHashSet squadFires = new LongOpenHashSet();
    private int smothered;
    /** Total smothered-cell cost spent. */
    private long smotherSpent;

    /** Fires extinguished by each worker, and the total. */
    private int putOut;
    private final Map<UUID, Integer> putOutBy = new HashMap<>();

    public static int lavaMargin() { return ColonyConfig.get(ColonyConfig.FIRE_LAVA_MARGIN); }

    static boolean besideLava(ServerLevel level, BlockPos fire) {
        int margin = lavaMargin();
        // A margin of 0 turns every lava check off.
        return margin > 0 && ColonyLava.lavaNear(level, fire, margin, margin, margin);
    }

    // internal getters //

    public int known() { return fires.size(); }
    public int putOutCount() { return putOut; }
    public int smotheredCount() { return smothered; }
    /** Total biomass spent smothering. */
    public long smotherSpent() { return smotherSpent; }
    public int sapFires() { return sapSeen.size(); }

    /** A unit's running tally of fires put out by its own hand. */
    public int putOutBy(Entity unit) { return putOutBy.getOrDefault(unit.getUUID(), 0); }

    /** current goal or null. */
    @Nullable
    public BlockPos fireFor(Entity unit) {
        Long fire = byUnit.get(unit.getUUID());
        return fire == null ? null : BlockPos.of(fire);
    }

    /** units able to put fires out. */
    public static boolean firefighter(Entity unit) {
        return unit instanceof CoreWorkerEntity
            || unit instanceof CoreBruteEntity
            || unit instanceof CoreBargeEntity;
    }

    /** Alive, owned, without a target and not being carried. */
    private static boolean free(CoreBlockEntity core, Mob unit) {
        // A unit carried by a sub-core is not free either.
        return unit.isAlive() && core.ownsUnit(unit) && unit.getTarget() == null
                && ColonyCarry.carried(unit) == null && core.subCores().carries(unit.getUUID()) == false;
    }

    /** A unit with a guard home only goes to fires within 12 blocks of it. */
    static boolean mayGo(CoreBlockEntity core, Mob unit, Vec3 fire) {
        BlockPos home = ColonySubCores.guardHome(unit, core);
        // 144 is 12 squared.
        return home == null || Vec3.atCenterOf(home).distanceToSqr(fire) <= 144.0;
    }

    /** Running faster toward a fire. Idempotent: the modifier is added or removed only once. */
    static void hurry(Mob unit, boolean on) {
        AttributeInstance speed = unit.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean has = speed.getModifier(HURRY_ID) != null;
        if (on && !has) speed.addTransientModifier(HURRYING);
        else if (!on && has) speed.removeModifier(HURRY_ID);
    }

    // main tick routine //

    /**
     * Once a second, staggered by the seat: rescan the fires, smother the ones on living vein,
     * release duties that no longer hold, then run the squads.
     */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        // Adding the seat's packed position gives each core its own phase within the second.
        // floorMod keeps the remainder non-negative when the sum is negative.
        if (Math.floorMod(now + core.seat().asLong(), 20) != 0) return;
        // Expired watches are dropped before the scan so their chunks leave fireAreas. A fire
        // still burning renews its watch below through watch.
        watched.long2ObjectEntrySet().removeIf(e -> e.getValue().until < now);
        fires.clear();
        for (BlockPos fire : find(core, level)) {
            fires.add(fire.asLong());
            watch(level, fire, now);
        }
        // sap may remove smothered fires from fires, so squadFires must be built after this call.
        LongOpenHashSet sap = sap(core, level, now);
        // Fires the veins are smothering are not the squads' business.
        squadFires.clear();
        for (long fire : fires) if (!sap.contains(fire)) squadFires.add(fire);
        // Iterates over a copy because release removes keys from given.
        for (long fire : given.keySet().toLongArray()) {
            Entity holder = level.getEntity(given.get(fire));
            // A holder no longer free or no longer in a squad holds no fire duty.
            boolean busy = holder instanceof Mob live
                    && (!free(core, live) || !squadOf.containsKey(live.getUUID()));
            // A holder that is not a Mob, which includes one that is unloaded or gone, has its
            // duty released, as does any fire that has left the squads' list or now stands beside
            // lava.
            if (!squadFires.contains(fire) || !(holder instanceof Mob) || busy
                    || besideLava(level, BlockPos.of(fire))) {
                release(fire);
                // Squad members keep their hurry, since withSquad sets it for them.
                if (holder instanceof Mob mob && !squadOf.containsKey(mob.getUUID())) hurry(mob, false);
            }
        }
        // Let-go entries end when their time is up or when the fire is no longer one for the
        // squads.
        letGo.long2LongEntrySet().removeIf(e -> e.getLongValue() <= now
                || !squadFires.contains(e.getLongKey()));
        squads(core, level, now);
    }

    // the vein tends its own ground //

    /**
     * A fire beside living vein, or near living vein and within {@link #PATCH} of a fire already
     * on the vein's books, is smothered once it has stood for {@link #smotherTicks()}, for
     * {@link #smotherCost()} biomass each. Returns the fires still left to the veins.
     */
    private LongOpenHashSet sap(CoreBlockEntity core, ServerLevel level, long now) {
        LongOpenHashSet mine = new LongOpenHashSet();
        long ticks = smotherTicks();
        // With smothering off or the colony over, the timers are forgotten and no fire is left to
        // the veins.
        if (ticks <= 0 || core.colonyOver()) { sapSeen.clear(); return mine; }
        for (long key : fires) {
            BlockPos pos = BlockPos.of(key);
            if (besideLivingVein(level, pos)
                    || (nearLivingVein(level, pos) && nearAny(pos, sapSeen.keySet().toLongArray(), PATCH * PATCH)))
                mine.add(key);
        }
        // A new fire inherits the oldest time of the known fires near it.
        Long2LongOpenHashMap times = new Long2LongOpenHashMap(sapSeen);
        sapSeen.clear();
        for (long key : mine) {
            long since = now;
            if (times.containsKey(key)) since = times.get(key);
            else {
                BlockPos pos = BlockPos.of(key);
                // A new fire takes the oldest time of any fire within PATCH seen last look. For
                // example, an old fire first seen at 1000 and a new one found at 1400 gives the
                // new one 1000, so a spreading fire does not restart the clock.
                for (long old : times.keySet().toLongArray()) {
                    if (BlockPos.of(old).distSqr(pos) <= PATCH * PATCH)
                        since = Math.min(since, times.get(old));
                }
            }
            sapSeen.put(key, since);
        }
        long cost = smotherCost();
        // When the core cannot pay, the squads get these fires.
        if (cost > 0 && core.biomass().tenths() < cost) return new LongOpenHashSet();
        // One look early, since fires are only seen once a look.
        long due = Math.max(0L, ticks - 20L);
        // Oldest first.
        long[] order = mine.toLongArray();
        // Sorting by position first and then by first-seen time with a stable sort breaks ties in
        // time by position, so the smother order does not depend on hash-set iteration order.
        java.util.Arrays.sort(order);
        long[] sorted = java.util.Arrays.stream(order).boxed()
                .sorted(Comparator.comparingLong((Long k) -> sapSeen.get((long) k))).mapToLong(Long::longValue)
                .toArray();
        int done = 0;
        for (long key : sorted) {
            // This continues rather than breaks, so a fire not yet due never stops the later ones
            // from being checked.
            if (now - sapSeen.get(key) < due) continue;
            // Hitting the cap or failing to pay returns the rest of mine, overdue ones included,
            // so those fires stay with the veins and the squads do not take them this look.
            if (done >= SMOTHER_PER_LOOK || (cost > 0 && !core.spendBiomass(cost))) return mine;
            BlockPos pos = BlockPos.of(key);
            level.removeBlock(pos, false);
            // Effects are shown only for the first SMOTHER_EFFECTS smothers of a look, which
            // bounds the packets and sounds when many fires go at once.
            if (done < SMOTHER_EFFECTS) {
                level.levelEvent(1501, pos.below(), 0);
                level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                        3, 0.25, 0.1, 0.25, 0.01);
            }
            done++;
            smothered++;
            smotherSpent += cost;
            sapSeen.remove(key);
            // Removed from fires too, so the squads do not take a fire that is already gone.
            fires.remove(key);
            mine.remove(key);
        }
        return mine;
    }

    /** Per fire, the game time a look first found it by living vein. */
    private final Long2LongOpenHashMap sapSeen = new Long2LongOpenHashMap();

    /** A vein felt a fire: its core watches the chunks around it. */
    public static void felt(ServerLevel level, BlockPos vein, BlockPos fire) {
        ColonyVeinAnger.ownerOf(level, vein).ifPresent(core -> core.fires().watch(level, fire, level.getGameTime()));
    }

    /** Keeps the chunks around a fire scanned for {@link #WATCH_TICKS}, {@link #WATCH_BAND} blocks up and down. */
    private void watch(ServerLevel level, BlockPos fire, long now) {
        // The band is clamped to the build height before it is turned into section coordinates.
        int from = SectionPos.blockToSectionCoord(Math.max(level.getMinBuildHeight(), fire.getY() - WATCH_BAND));
        int to = SectionPos.blockToSectionCoord(Math.min(level.getMaxBuildHeight() - 1, fire.getY() + WATCH_BAND));
        // This watches 8 blocks each way in x and z. A fire at x=30 covers chunks 1 to 2, and one
        // at x=-3 covers chunks -1 to 0, because >> rounds toward negative infinity.
        int reach = 8;
        for (int cx = (fire.getX() - reach) >> 4; cx <= (fire.getX() + reach) >> 4; cx++) {
            for (int cz = (fire.getZ() - reach) >> 4; cz <= (fire.getZ() + reach) >> 4; cz++) {
                Watch had = watched.get(ChunkPos.asLong(cx, cz));
                if (had == null) {
                    watched.put(ChunkPos.asLong(cx, cz), new Watch(now + WATCH_TICKS, from, to));
                } else {
                    // Overlapping watches merge to the later end time and the wider section band,
                    // never a narrower one.
                    had.until = Math.max(had.until, now + WATCH_TICKS);
                    had.fromSection = Math.min(had.fromSection, from);
                    had.toSection = Math.max(had.toSection, to);
                }
            }
        }
    }

    /** Living vein on one of the six sides. */
    public static boolean besideLivingVein(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos cell = pos.relative(side);
            // hasChunkAt keeps the check from loading chunks, and unloaded cells count as no vein.
            if (level.hasChunkAt(cell) && InfestedGroundBlock.living(level.getBlockState(cell)))
                return true;
        }
        return false;
    }

    /** Living vein in the 3x3x3 around. */
    static boolean nearLivingVein(ServerLevel level, BlockPos pos) {
        for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (level.hasChunkAt(cell) && InfestedGroundBlock.living(level.getBlockState(cell))) return true;
        }
        return false;
    }

    private static boolean nearAny(BlockPos pos, long[] keys, double reach) {
        for (long key : keys) if (BlockPos.of(key).distSqr(pos) <= reach) return true;
        return false;
    }

    // fire squads //

    /**
     * Groups the fires into patches; each patch joins a squad already near it or calls a new
     * one. A squad stands down once it has been idle for {@link #lingerTicks()}, and every
     * squad stands down when the colony is over.
     */
    private void squads(CoreBlockEntity core, ServerLevel level, long now) {
        // Prune units that are gone, no longer owned, carried or withering.
        for (Squad squad : List.copyOf(squads)) {
            for (UUID id : List.copyOf(squad.units)) {
                // A member stays only while it is loaded, alive, owned, not carried and not
                // withering. Any other member leaves both units and squadOf.
                if (level.getEntity(id) instanceof Mob m && m.isAlive() && core.ownsUnit(m)
                        && ColonyCarry.carried(m) == null && !ColonyWithering.withering(m)) continue;
                squad.units.remove(id);
                squadOf.remove(id);
            }
            // before holds last look's fires so squadNear can match a patch to its squad, and
            // fires is refilled from this look's patches.
            squad.before.clear();
            squad.before.addAll(squad.fires);
            squad.fires.clear();
        }
        for (List<BlockPos> patch : patches(squadFires)) {
            Squad squad = squadNear(patch);
            if (squad == null) {
                // A new squad is called only for a patch with a fire that is not let go and not
                // beside lava, or one that lava feeds. An existing squad takes its patch
                // regardless.
                boolean fightable = patch.stream()
                        .anyMatch(f -> !letGo.containsKey(f.asLong()) && !besideLava(level, f));
                boolean fed = core.lava().feeds(patch);
                if (!core.colonyOver() && (fightable || fed)) {
                    squad = new Squad(middle(patch), now);
                    squads.add(squad);
                    squadsCalled++;
                    fill(core, level, squad);
                    int brutes = count(level, squad, CoreBruteEntity.class);
                    int barges = count(level, squad, CoreBargeEntity.class);
                    int workers = count(level, squad, CoreWorkerEntity.class);
                    ObriRoMod.LOGGER.info("Core at {}: fire at {} ({} fire block{}{}): {}",
                            core.seat().toShortString(), squad.spot.toShortString(), patch.size(),
                            patch.size() == 1 ? "" : "s", fed ? ", lava feeding it" : "",
                            squad.units.isEmpty()
                                ? "no free unit within " + squadCallRange() + " yet (the squad is filled as units come free)"
                                : "squad of " + squad.units.size() + " sent ("
                                + brutes + " Brute" + (brutes == 1 ? "" : "s") + ", "
                                + barges + " Barge" + (barges == 1 ? "" : "s") + ", "
                                + workers + " Worker" + (workers == 1 ? "" : "s") + ")");
                }
            }
            if (squad == null) continue;
            for (BlockPos fire : patch) squad.fires.add(fire.asLong());
            // A new gather point only when there is none or the old one is beside lava.
            if (squad.gather == null || besideLava(level, squad.gather)) {
                squad.gather = gatherAt(level, patch, squad.spot);
                int margin = lavaMargin();
                // tight looks 4 blocks further horizontally than the lava margin, so members keep
                // close to a gather point that has lava near it.
                squad.tight = squad.gather != null && margin > 0
                        && ColonyLava.lavaNear(level, squad.gather, 4 + margin, margin, margin);
            }
        }
        // Iterates over a copy because end removes squads.
        for (Squad squad : List.copyOf(squads)) {
            if (core.colonyOver()) { end(core, level, squad); continue; }
            boolean work = give(core, level, squad, now);
            for (UUID id : squad.units) {
                // A member with a lava cell to tend keeps the squad at work even when no fire is
                // fightable.
                if (level.getEntity(id) instanceof Mob m && core.lava().cellFor(m) != null) work = true;
            }
            if (work) fill(core, level, squad);
            // Work left or any member with a target keeps the squad from standing down.
            boolean busy = work;
            for (UUID id : squad.units) {
                if (level.getEntity(id) instanceof Mob m && m.getTarget() != null) busy = true;
            }
            if (busy) {
                squad.quietSince = now;
            } else if (now - squad.quietSince >= lingerTicks()) {
                end(core, level, squad);
            }
        }
    }

    /** Fires within {@link #PATCH} of one another, chained, are one patch. */
    static List<List<BlockPos>> patches(LongOpenHashSet found) {
        ArrayList<BlockPos> left = new ArrayList<>();
        for (long key : found) left.add(BlockPos.of(key));
        // Sorting by position makes the patches and their first fire the same from look to look.
        left.sort(Comparator.comparingLong(BlockPos::asLong));
        List<List<BlockPos>> patches = new ArrayList<>();
        double reach = PATCH * PATCH;
        while (!left.isEmpty()) {
            List<BlockPos> patch = new ArrayList<>();
            // The patch grows as it is walked, so fires join by chaining: fires at x=0, 7 and 14
            // form one patch although the ends are 14 apart.
            patch.add(left.remove(0));
            for (int i = 0; i < patch.size(); i++) {
                BlockPos from = patch.get(i);
                for (Iterator<BlockPos> it = left.iterator(); it.hasNext();) {
                    BlockPos other = it.next();
                    if (other.distSqr(from) <= reach) {
                        patch.add(other);
                        it.remove();
                    }
                }
            }
            patches.add(patch);
        }
        return patches;
    }

    /** The squad a patch joins: one that had any of its fires last look, or whose spot is within {@link #PATCH}. */
    @Nullable
    private Squad squadNear(List<BlockPos> patch) {
        // The first squad in list order that matches wins, and two patches can join the same
        // squad.
        double reach = PATCH * PATCH;
        for (Squad squad : squads) {
            for (BlockPos fire : patch) {
                if (squad.before.contains(fire.asLong()) || fire.distSqr(squad.spot) <= reach) return squad;
            }
        }
        return null;
    }

    /** The patch's fire closest to its centroid; on a tie the lowest position wins. */
    private static BlockPos middle(List<BlockPos> patch) {
        double x = 0, y = 0, z = 0;
        for (BlockPos fire : patch) { x += fire.getX(); y += fire.getY(); z += fire.getZ(); }
        Vec3 mean = new Vec3(x / patch.size(), y / patch.size(), z / patch.size());
        // The patch is never empty, so orElseThrow cannot fire. Example: fires at x=0, 1 and 5
        // give a mean of 2, and the fire at x=1 is chosen.
        return patch.stream()
                .min(Comparator.<BlockPos>comparingDouble(fire -> Vec3.atLowerCornerOf(fire).distanceToSqr(mean))
                        .thenComparingLong(BlockPos::asLong)).orElseThrow().immutable();
    }

    /**
     * Where to stand to put a patch out: the spot when it is clear of lava, otherwise the
     * nearest fire clear of lava, otherwise the nearest standable cell clear of lava on rings
     * around the spot. null when none is found.
     */
    @Nullable
    public static BlockPos gatherAt(ServerLevel level, List<BlockPos> patch, BlockPos spot) {
        if (!besideLava(level, spot)) return spot;
        BlockPos best = null;
        for (BlockPos fire : patch) {
            if (!besideLava(level, fire) && (best == null || fire.distSqr(spot) < best.distSqr(spot))) best = fire;
        }
        if (best != null) return best.immutable();
        // Rings growing out from just past the lava margin, up to 8 blocks.
        int[][] ways = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
        // With a lava margin of 8 or more there are no rings to try, and null is returned.
        for (int ring = lavaMargin() + 1; ring <= 8.0; ring++) {
            for (int[] way : ways) {
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    BlockPos cell = spot.offset(way[0] * ring, dy, way[1] * ring);
                    if (!level.hasChunkAt(cell) || !standable(level, cell) || besideLava(level, cell)) continue;
                    // Strict < keeps the first cell found at equal distance, so dy 0 is preferred,
                    // then 1, -1, 2, -2.
                    if (best == null || cell.distSqr(spot) < best.distSqr(spot)) best = cell;
                }
            }
            // The first ring with any usable cell decides, so a cell on a farther ring is never
            // chosen.
            if (best != null) return best;
        }
        return null;
    }

    /** Room for feet and head, no fluid, and a sturdy floor. */
    private static boolean standable(ServerLevel level, BlockPos cell) {
        var feet = level.getBlockState(cell);
        var head = level.getBlockState(cell.above());
        return feet.getCollisionShape(level, cell).isEmpty() && feet.getFluidState().isEmpty()
                && head.getCollisionShape(level, cell.above()).isEmpty()
                && level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP);
    }

    /** The gather point of the squad nearest a place, within 16 blocks. */
    @Nullable
    public BlockPos gatherAtForTests(BlockPos spot) {
        double reach = 16.0 * 16;
        return squads.stream().filter(s -> s.spot.distSqr(spot) <= reach)
                .min(Comparator.comparingDouble((Squad s) -> s.spot.distSqr(spot)))
                .map(s -> s.gather).orElse(null);
    }

    // squad assignment //

    /** Up to full strength. */
    private void fill(CoreBlockEntity core, ServerLevel level, Squad squad) {
        pick(core, level, squad, CoreBruteEntity.class, squadBrutes());
        pick(core, level, squad, CoreBargeEntity.class, squadBarges());
        pick(core, level, squad, CoreWorkerEntity.class, squadWorkers());
    }

    /** Recruit the nearest free units of one kind within the call range until the squad has its number. */
    private <T extends Mob> void pick(CoreBlockEntity core, ServerLevel level, Squad squad, Class<T> kind, int wanted) {
        // count sees only members that are loaded, so an unloaded member does not count toward the
        // wanted number.
        int need = wanted - count(level, squad, kind);
        if (need <= 0) return;
        Vec3 at = Vec3.atCenterOf(squad.spot);
        // The box is a cube of the call range. The squared range then trims it to a sphere.
        double range = (double) squadCallRange() * squadCallRange();
        for (T unit : level.getEntitiesOfClass(kind, new AABB(squad.spot).inflate(squadCallRange()),
                unit -> unit.distanceToSqr(at) <= range && squadFree(core, unit)
                        && mayGo(core, unit, at)).stream()
                .sorted(Comparator.comparingDouble((T unit) -> unit.distanceToSqr(at)).thenComparing(Entity::getUUID))
                .limit(need).toList()) {
            squad.units.add(unit.getUUID());
            squadOf.put(unit.getUUID(), squad);
        }
    }

    private static int count(ServerLevel level, Squad squad, Class<? extends Mob> kind) {
        int n = 0;
        for (UUID id : squad.units) if (kind.isInstance(level.getEntity(id))) n++;
        return n;
    }

    /** {@link #free}, in no squad, not sent to a breach or to mending, and not withering. */
    private boolean squadFree(CoreBlockEntity core, Mob unit) {
        return free(core, unit) && !squadOf.containsKey(unit.getUUID())
                && core.breaches().sentTo(unit) == null && core.carcasses().mending().sentTo(unit) == null
                && !ColonyWithering.withering(unit);
    }

    /**
     * Give the squad's fires, nearest the spot first, to the nearest free hand: its workers, or
     * any member when it has none. Returns whether any fire is still fightable.
     */
    private boolean give(CoreBlockEntity core, ServerLevel level, Squad squad, long now) {
        ArrayList<Mob> hands = new ArrayList<>();
        // Workers are the hands. Guards put fires out only in a squad that has no loaded worker.
        for (UUID id : squad.units) if (level.getEntity(id) instanceof CoreWorkerEntity w) hands.add(w);
        if (hands.isEmpty()) {
            for (UUID id : squad.units) {
                if (level.getEntity(id) instanceof Mob m) hands.add(m);
            }
        }
        List<BlockPos> order = new ArrayList<>();
        for (long fire : squad.fires) order.add(BlockPos.of(fire));
        order.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(squad.spot)).thenComparingLong(BlockPos::asLong));
        boolean fightable = false;
        for (BlockPos fire : order) {
            long key = fire.asLong();
            // Let-go fires and fires beside lava are skipped and do not count as fightable, so
            // they cannot keep a squad busy.
            if (letGo.containsKey(key)) continue;
            if (besideLava(level, fire)) continue;
            fightable = true;
            // A fire already given still counts as fightable but keeps its holder.
            if (given.containsKey(key)) continue;
            Vec3 at = Vec3.atCenterOf(fire);
            Mob hand = hands.stream()
                    .filter(m -> !byUnit.containsKey(m.getUUID()) && free(core, m) && mayGo(core, m, at))
                    .min(Comparator.<Mob>comparingDouble(m -> m.distanceToSqr(at)).thenComparing(Entity::getUUID))
                    .orElse(null);
            if (hand == null) continue;
            given.put(key, hand.getUUID());
            byUnit.put(hand.getUUID(), key);
            // This starts the give-up clock that putOut checks.
            since.put(hand.getUUID(), now);
        }
        return fightable;
    }

    private void end(CoreBlockEntity core, ServerLevel level, Squad squad) {
        squads.remove(squad);
        for (UUID id : squad.units) {
            squadOf.remove(id);
            Long fire = byUnit.get(id);
            // Releasing clears the fire duty, so the fire can be given to another squad's hand.
            if (fire != null) release(fire);
            if (level.getEntity(id) instanceof Mob unit) hurry(unit, false);
        }
        List<BlockPos> patch = new ArrayList<>();
        for (long fire : squad.fires) patch.add(BlockPos.of(fire));
        // The lava side is told to stop feeding the squad's last fires.
        core.lava().letGoFeeding(patch, level.getGameTime());
    }

    /** The workers of every squad with a fire within {@link #PATCH} of a place. */
    List<Mob> squadWorkersFedBy(ServerLevel level, BlockPos foot) {
        ArrayList<Mob> out = new ArrayList<>();
        // 8*8 is PATCH squared.
        double reach = 8.0 * 8;
        for (Squad squad : squads) {
            boolean feeds = false;
            for (long fire : squad.fires) {
                if (BlockPos.of(fire).distSqr(foot) <= reach) {
                    feeds = true;
                    break;
                }
            }
            if (feeds) {
                for (UUID id : squad.units) {
                    if (level.getEntity(id) instanceof CoreWorkerEntity w) out.add(w);
                }
            }
        }
        return out;
    }

    public boolean inSquad(Entity unit) { return squadOf.containsKey(unit.getUUID()); }
    public int squads() { return squads.size(); }
    /** How many squads have ever been called. */
    public int squadsCalled() { return squadsCalled; }

    /** The units of the squad nearest a place, within 16 blocks. */
    public List<UUID> squadAt(BlockPos spot) {
        double reach = 16.0 * 16;
        return squads.stream().filter(s -> s.spot.distSqr(spot) <= reach)
                .min(Comparator.comparingDouble((Squad s) -> s.spot.distSqr(spot)))
                .map(s -> List.copyOf(s.units)).orElse(List.of());
    }

    /** One status line about the first squad. */
    public String status(ServerLevel level) {
        if (squads.isEmpty()) return "";
        // Squads are appended as they are called, so the first one is the oldest still standing.
        Squad first = squads.get(0);
        int brutes = count(level, first, CoreBruteEntity.class), barges = count(level, first, CoreBargeEntity.class),
                workers = count(level, first, CoreWorkerEntity.class);
        return "fire at " + first.spot.toShortString() + ": squad of " + first.units.size() + " ("
                + ColonyNames.count(brutes, "Brute Guard") + ", "
                + ColonyNames.count(barges, "Scout Guard") + ", "
                + ColonyNames.count(workers, "Gardener") + ")"
                + (squads.size() > 1 ? " and " + (squads.size() - 1) + " more" : "")
                + "; " + fires.size() + (fires.size() == 1 ? " fire known" : " fires known");
    }

    // squad members //

    /**
     * Keeps a squad member by its squad's gather point; guards turn on threats near it.
     * Returns true when the unit is held by the squad.
     */
    public static boolean withSquad(Mob unit, CoreBlockEntity core) {
        // A unit with a target is not held, so its fight goes on. The same holds for a unit with
        // no squad.
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null) return false;
        Squad squad = core.fires().squadOf.get(unit.getUUID());
        if (squad == null) return false;
        // Adding the entity id spreads the guards' threat scans across different ticks.
        int t = unit.tickCount + unit.getId();
        boolean guards = !(unit instanceof CoreWorkerEntity);
        // No place to stand clear of lava: hold still.
        if (squad.gather == null) {
            hurry(unit, false);
            unit.getNavigation().stop();
            UnitMind.think(unit, "Fire squad: holding back from the lava by the fire at "
                    + squad.spot.toShortString(), squad.spot);
            return true;
        }
        Vec3 home = Vec3.atCenterOf(squad.gather);
        if (guards && t % 10 == 0) {
            double range = (double) GUARD_RANGE * GUARD_RANGE;
            // Threats near the gather point; the one nearest the unit is taken.
            LivingEntity threat = level.getEntitiesOfClass(LivingEntity.class, new AABB(squad.spot).inflate(GUARD_RANGE),
                    e -> e.isAlive() && e.distanceToSqr(home) <= range
                            && CoreTargeting.shouldAttack(unit, e) && ColonySight.mayChoose(unit, e)).stream()
                    .min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);
            // Returning false lets the unit's own targeting take over.
            if (threat != null) { hurry(unit, false); unit.setTarget(threat); return false; }
        }
        // HOME of 4 gives a squared keep of 16, and GATHER_CLOSE gives 2.25.
        double keep = squad.tight ? GATHER_CLOSE : HOME;
        if (unit.distanceToSqr(home) > keep * keep) {
            hurry(unit, true);
            ColonyMending.walk(level, unit, squad.gather, t);
        } else {
            hurry(unit, false);
            unit.getNavigation().stop();
        }
        UnitMind.think(unit, (guards ? "Fire squad: guarding the fire at "
                : "Fire squad: by the fire at ") + squad.spot.toShortString(), squad.spot);
        return true;
    }

    // internals //

    /** One squad called out for a patch. */
    private static final class Squad {
        /** The patch's middle fire, where the squad was called. */
        final BlockPos spot;
        /** Where the squad stands; null when no standable cell clear of lava was found. */
        @Nullable
        BlockPos gather;
        /** The gather point is near lava, so members keep closer to it. */
        boolean tight;
        /** The last game time a member was busy. */
        long quietSince;
        final Set<UUID> units = new LinkedHashSet<>();
        final LongOpenHashSet fires = new LongOpenHashSet();
        /** Last look's fires, for joining patches. */
        final LongOpenHashSet before = new LongOpenHashSet();

        Squad(BlockPos spot, long now) {
            this.spot = spot;
            quietSince = now;
        }
    }

    private final List<Squad> squads = new ArrayList<>();
    private final Map<UUID, Squad> squadOf = new HashMap<>();
    private int squadsCalled;

    public int watchedChunks() { return watched.size(); }

    /** Chunks kept scanned around recently found fires. */
    private final Long2ObjectOpenHashMap<Watch> watched = new Long2ObjectOpenHashMap<>();

    /** A watched chunk: until when, and which sections. Overlapping watches take the longer clock and the wider band. */
    private static final class Watch {
        long until;
        int fromSection, toSection;

        Watch(long until, int fromSection, int toSection) {
            this.until = until;
            this.fromSection = fromSection;
            this.toSection = toSection;
        }
    }

    /**
     * Clears all three maps together, so given, byUnit and since stay in step.
     */
    private void release(long fire) {
        UUID worker = given.remove(fire);
        if (worker != null) {
            byUnit.remove(worker);
            since.remove(worker);
        }
    }

    record Area(ChunkPos chunk, int fromSection, int toSection) {}

    static List<Area> areas(CoreBlockEntity core, ServerLevel level) {
        return toAreas(bands(core, level));
    }

    /** Per chunk, the section band to scan: the claim around the seat, and around sub-core and joined spots. */
    private static Map<Long, int[]> bands(CoreBlockEntity core, ServerLevel level) {
        Map<Long, int[]> bands = new LinkedHashMap<>();
        // Claim chunks are banded around the seat's height. A seat at y=64 scans y 32 to 112,
        // which is sections 2 to 7.
        for (ChunkPos chunk : core.claims().chunks()) band(bands, level, chunk.x, chunk.z, core.seat().getY());
        List<BlockPos> around = new ArrayList<>(core.subCores().standingSpots());
        around.addAll(core.carcasses().joinedSpots());
        for (BlockPos spot : around) {
            // AROUND of 16 around a spot at x=0 covers chunks -1 to 1.
            for (int cx = (spot.getX() - AROUND) >> 4; cx <= (spot.getX() + AROUND) >> 4; cx++) {
                for (int cz = (spot.getZ() - AROUND) >> 4; cz <= (spot.getZ() + AROUND) >> 4; cz++) {
                    band(bands, level, cx, cz, spot.getY());
                }
            }
        }
        return bands;
    }

    private static List<Area> toAreas(Map<Long, int[]> bands) {
        List<Area> areas = new ArrayList<>(bands.size());
        for (Map.Entry<Long, int[]> each : bands.entrySet()) {
            areas.add(new Area(new ChunkPos(each.getKey()), each.getValue()[0], each.getValue()[1]));
        }
        return areas;
    }

    /** {@link #areas} plus the watched chunks. */
    static List<Area> fireAreas(CoreBlockEntity core, ServerLevel level) {
        Map<Long, int[]> bands = bands(core, level);
        for (Long2ObjectMap.Entry<Watch> each : core.fires().watched.long2ObjectEntrySet()) {
            Watch watch = each.getValue();
            // Watched chunks widen any band already set for the same chunk and never narrow it.
            bands.merge(each.getLongKey(), new int[]{watch.fromSection, watch.toSection},
                    (had, now) -> new int[]{Math.min(had[0], now[0]), Math.max(had[1], now[1])});
        }
        return toAreas(bands);
    }

    private static void band(Map<Long, int[]> bands, ServerLevel level, int cx, int cz, int y) {
        int from = SectionPos.blockToSectionCoord(Math.max(level.getMinBuildHeight(), y - BELOW));
        int to = SectionPos.blockToSectionCoord(Math.min(level.getMaxBuildHeight() - 1, y + ABOVE));
        bands.merge(ChunkPos.asLong(cx, cz), new int[]{from, to},
                (had, now) -> new int[]{Math.min(had[0], now[0]), Math.max(had[1], now[1])});
    }

    /** Every fire block in the loaded scanned areas that is {@link #near} the colony. */
    public static List<BlockPos> find(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> found = new ArrayList<>();
        List<RoomBounds> rooms = null;
        for (Area area : fireAreas(core, level)) {
            ChunkPos chunkPos = area.chunk();
            // getChunkNow only returns chunks already loaded, so scanning never loads or generates
            // one.
            if (!(level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) instanceof LevelChunk chunk)) continue;
            for (int sy = area.fromSection(); sy <= area.toSection(); sy++) {
                int index = level.getSectionIndexFromSectionY(sy);
                // A band clamped near the build limits can still give an index outside the chunk's
                // sections, so those are skipped.
                if (index < 0 || index >= chunk.getSections().length) continue;
                LevelChunkSection section = chunk.getSection(index);
                // The palette check skips whole sections with no fire state before the 4096-cell
                // loop.
                if (section.hasOnlyAir() || !section.maybeHas(ColonyFires::fire)) continue;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (!fire(section.getBlockState(x, y, z))) continue;
                            BlockPos pos = new BlockPos(chunkPos.getMinBlockX() + x,
                                    SectionPos.sectionToBlockCoord(sy) + y, chunkPos.getMinBlockZ() + z);
                            // Room bounds are built only when a fire is found, and once per call.
                            if (rooms == null) rooms = roomBounds(core);
                            if (near(core, level, pos, rooms)) found.add(pos);
                        }
                    }
                }
            }
        }
        return found;
    }

    public static boolean fire(BlockState state) {
        return state.getBlock() instanceof BaseFireBlock;
    }

    static List<RoomBounds> roomBounds(CoreBlockEntity core) {
        List<RoomBounds> bounds = new ArrayList<>();
        for (ColonyRoomProject room : core.rooms()) {
            if (room.bounds() != null) bounds.add(room.bounds());
        }
        return bounds;
    }

    /** Within 14 blocks of the seat, within {@link #NEAR} of a room, or within {@link #NEAR_VEIN} of living vein. */
    static boolean near(CoreBlockEntity core, ServerLevel level, BlockPos pos, List<RoomBounds> rooms) {
        // The seat test is a sphere of 14 blocks. Rooms are tested as boxes grown by NEAR, and
        // vein as a 5x5x5 cube.
        double reach = 14.0;
        if (pos.distSqr(core.seat()) <= reach * reach) return true;
        for (RoomBounds room : rooms) {
            if (pos.getX() >= room.minX() - NEAR && pos.getX() <= room.maxX() + NEAR
                    && pos.getY() >= room.minY() - NEAR && pos.getY() <= room.maxY() + NEAR
                    && pos.getZ() >= room.minZ() - NEAR && pos.getZ() <= room.maxZ() + NEAR) return true;
        }
        for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-NEAR_VEIN, -NEAR_VEIN, -NEAR_VEIN),
                pos.offset(NEAR_VEIN, NEAR_VEIN, NEAR_VEIN))) {
            if (level.hasChunkAt(cell) && InfestedGroundBlock.living(level.getBlockState(cell))) return true;
        }
        return false;
    }

    /**
     * A worker with a fire duty walks to it and puts it out once in {@link #REACH}; after
     * {@link #GIVE_UP_TICKS} without reaching it the fire is let go. Returns true while the
     * worker is busy with its fire.
     */
    public static boolean putOut(Mob worker, CoreBlockEntity core) {
        if (!(worker.level() instanceof ServerLevel level)) return false;
        ColonyFires fires = core.fires();
        Long key = fires.byUnit.get(worker.getUUID());
        // Without a duty or with a target, the worker is not busy here. A squad member with no
        // target keeps its hurry for withSquad.
        if (key == null || worker.getTarget() != null) {
            if (worker.getTarget() != null || !fires.squadOf.containsKey(worker.getUUID())) hurry(worker, false);
            return false;
        }
        BlockPos fire = BlockPos.of(key);
        // A fire that has gone out or whose chunk is unloaded frees the worker.
        if (!level.hasChunkAt(fire) || !fire(level.getBlockState(fire))) {
            fires.release(key);
            hurry(worker, false);
            return false;
        }
        Vec3 middle = Vec3.atCenterOf(fire);
        worker.getLookControl().setLookAt(middle.x, middle.y, middle.z);
        // Reach is measured from the eyes: a REACH of 4 gives a squared limit of 16.
        if (worker.getEyePosition().distanceToSqr(middle) <= REACH * REACH) {
            worker.getNavigation().stop();
            worker.swing(InteractionHand.MAIN_HAND);
            level.levelEvent(null, 1009, fire, 0);
            level.removeBlock(fire, false);
            fires.release(key);
            // Dropped from fires at once, so the known count falls before the next look.
            fires.fires.remove(key.longValue());
            fires.putOut++;
            fires.putOutBy.merge(worker.getUUID(), 1, Integer::sum);
            hurry(worker, false);
            UnitMind.think(worker, "Put out a fire", fire);
            return true;
        }
        long now = level.getGameTime();
        // Without a start time the elapsed time is 0. After 600 ticks the fire is let go until
        // 1200 ticks later.
        if (now - fires.since.getOrDefault(worker.getUUID(), now) > GIVE_UP_TICKS) {
            fires.release(key);
            // tick prunes the entry once it ends or the fire is no longer among the squads' fires.
            fires.letGo.put(key.longValue(), now + LET_GO_TICKS);
            hurry(worker, false);
            return false;
        }
        hurry(worker, true);
        CoreMovement.moveToWorkPosition(worker, fire);
        UnitMind.think(worker, "Putting out a fire", fire);
        return true;
    }
}
