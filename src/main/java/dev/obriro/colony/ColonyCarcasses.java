/*
 * Keeps a colony's carcass trees, keyed by packed carcass cell, and drives them from the Core's
 * every-tick call. Forming a tree spawns its cocoon, veins a radius-two disc and plans a straight
 * trail toward the Core's seat, which grows one vein cell per five seconds at a biomass cost. A
 * look every 100 ticks, or on the next tick after lookAt is zeroed, drops trees whose cocoon
 * vanished, joins or re-links trees with a whole trail, and regrows worms. Once a second, linked
 * trees rebuild the miasma zones and the bodies inside count their seconds. Save and load skip
 * worm regrow times and breathing counts.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's Ascended Trees: the carcasses of bodies that died of its effects. Each lies on a
 * patch of veins and grows a vein trail toward the colony; once the trail touches the living
 * colony the tree is joined, keeps worms, and from the Seeding phase on breathes miasma. A cut
 * trail leaves the tree cut off until it is mended ({@link ColonyMending}). Saved in the Core's
 * tag.
 */
public final class ColonyCarcasses {
    /** Seconds between two trail cells grown by a carcass that is not joined yet. */
    static final int TRAIL_SECONDS = 5;
    /** The longest trail a carcass grows toward its colony. */
    static final int TRAIL_MAX = 96;
    /** Worms kept by each joined tree. */
    static final int WORMS = 2;
    /** How far a carcass's worms roam from it, horizontally. */
    static final int WORM_RANGE = 16;
    /** No two carcasses of a colony lie closer than this. */
    static final int SPACING = 3;
    /** Ticks between two looks at the trees and their trails. */
    static final int LOOK_TICKS = 100;
    /** The revival waits at least this long, whatever the trees take off. */
    static final long REVIVAL_LEAST_TICKS = 1200L;
    /** Each joined tree takes this much off the revival wait. */
    static final long REVIVAL_PER_TREE_TICKS = 300L;
    /** The dead-vein flood reaches this many cells before trails are counted in. */
    static final int LINK_BUDGET = 1024;

    /** The vein columns round a carcass: a disc of radius two. */
    private static final List<Column> COLUMNS = columnsOf(2);

    /** One carcass of the colony. */
    public static final class Entry {
        public final BlockPos pos;
        /**
         * Id of the carcass entity; look drops the entry when no such entity is found while its
         * cell is entity-ticking.
         */
        final UUID cocoon;
        /**
         * Size class 0 to 2 as the cocoon reports it; sets the tree's height for the miasma centre
         * and its miasma radius.
         */
        final int size;
        /** The trail's cells, from the carcass toward the colony. */
        final List<BlockPos> trail;
        /** Trail cells grown so far. */
        int grown;
        /** Linked to the colony once; cut while a trail cell is gone since. */
        boolean joined, cut;
        /**
         * Ids of the worms this tree keeps; look prunes the dead or missing ones only while the
         * tree is linked.
         */
        final List<UUID> worms = new ArrayList<>();
        /** When a worm was last lost; long ago for a new tree, whose worms come at once. */
        long wormsGoneAt = Long.MIN_VALUE / 2;

        /**
         * The trail list is stored as given, not copied, and is later grown and cut short in
         * place.
         */
        Entry(BlockPos pos, UUID cocoon, int size, List<BlockPos> trail) {
            // Immutable because entries are keyed by this cell's packed long, which must not
            // change.
            this.pos = pos.immutable();
            this.cocoon = cocoon;
            this.size = size;
            this.trail = trail;
        }

        public BlockPos pos() {
            return pos;
        }

        public List<UUID> wormIds() {
            return worms;
        }

        public List<BlockPos> trail() {
            return trail;
        }

        /** Linked to the colony now. */
        boolean linked() {
            return joined && !cut;
        }
    }

    /** A breathing tree's miasma: its middle and its reach. */
    public record Zone(Vec3 center, double reach) {
    }

    /** A column of the vein patch round a carcass. */
    public record Column(int dx, int dz) {
    }

    /** A tree a Warden may tend: relightable while it is cut off. */
    public record WardenTree(BlockPos pos, InfectedCarcassEntity cocoon, boolean relightable) {
    }

    /**
     * Keyed by BlockPos.asLong of the carcass cell, so one tree per cell; a put on the same cell
     * replaces the old entry.
     */
    private final Map<Long, Entry> entries = new HashMap<>();
    private final ColonyTreeSpawns treeSpawns = new ColonyTreeSpawns();
    /**
     * Not final: afterPaste swaps in a fresh one; each tick it gets the cut-off trees.
     */
    private ColonyMending mending = new ColonyMending();
    /** The bodies breathing the miasma now, with the seconds they have. */
    private final Map<UUID, Integer> breathing = new HashMap<>();
    /** The miasma of the breathing trees, as of the last second. */
    private List<Zone> zones = List.of();
    /** Whether the colony withered: its trees are grey. */
    private boolean grey;
    /**
     * Game time of the next look; set to 0 to force a look on the next tick.
     */
    private long lookAt;

    public static List<Column> columns() {
        return COLUMNS;
    }

    /**
     * A column is in when dx²+dz² ≤ radius²+1; for radius 2 that is ≤ 5, so the 5×5 square loses
     * only its four corners (8 > 5), leaving 21 columns such as (2,1).
     */
    private static List<Column> columnsOf(int radius) {
        List<Column> out = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz <= radius * radius + 1) out.add(new Column(dx, dz));
            }
        }
        return List.copyOf(out);
    }

    /** The surface cell of column (x, z) within a few blocks of the carcass's height; null when none. */
    public static @Nullable BlockPos groundOf(ServerLevel level, BlockPos carcass, int x, int z) {
        // Scans from two above the carcass down to three below, top first, so the highest sturdy,
        // dry cell with open space over it wins.
        for (int y = carcass.getY() + 2; y >= carcass.getY() - 3; y--) {
            BlockPos cell = new BlockPos(x, y, z);
            // The cell above is read next, so a cell whose upper neighbour leaves the build height
            // is skipped.
            if (level.isOutsideBuildHeight(cell.above())) continue;
            BlockState state = level.getBlockState(cell);
            if (state.isFaceSturdy(level, cell, Direction.UP) && state.getFluidState().isEmpty()
                    && ColonyTendrils.openOver(level.getBlockState(cell.above()))) {
                return cell;
            }
        }
        return null;
    }

    public static int wormRange() {
        return WORM_RANGE;
    }

    public static long revivalLeastTicks() {
        return REVIVAL_LEAST_TICKS;
    }

    /**
     * Widens the base flood budget by each tree's trail length plus its 21 patch columns; two
     * trees with trails of 10 and 30 cells give 1024 + 31 + 51 = 1106.
     */
    public static int linkBudget(CoreBlockEntity core) {
        int trails = 0;
        for (Entry entry : core.carcasses().entries.values()) trails += entry.trail.size() + COLUMNS.size();
        return LINK_BUDGET + trails;
    }

    /** Inside the Dome: the shell's circle, from just under the floor to its top. */
    public static boolean insideTheDome(BlockPos seat, BlockPos cell) {
        // Horizontally within one block past the shell radius; vertically from one under the floor
        // offset up to the shell radius, both measured from the seat.
        int dx = cell.getX() - seat.getX(), dy = cell.getY() - seat.getY(), dz = cell.getZ() - seat.getZ();
        int reach = ColonyStructurePlanner.SHELL_RADIUS + 1;
        return dy >= ColonyStructurePlanner.FLOOR_OFFSET - 1 && dy <= ColonyStructurePlanner.SHELL_RADIUS
                && dx * dx + dz * dz <= reach * reach;
    }

    /** A body's size class, 0 to 2, by the room it takes. */
    public static int sizeOf(float bodyWidth, float bodyHeight) {
        // Width squared times height: a 0.6 by 1.8 body gives 0.648, class 1; below 0.3 is class 0
        // and from 3.0 up class 2.
        float room = bodyWidth * bodyWidth * bodyHeight;
        return room < 0.3F ? 0 : room < 3.0F ? 1 : 2;
    }

    /** The size class of an entity type by its id; 1 for an unknown one. */
    public static int sizeOfKind(String entityTypePath) {
        // An id that names no registered type gives an empty Optional and so class 1.
        return EntityType.byString(entityTypePath).map(type -> sizeOf(type.getWidth(), type.getHeight())).orElse(1);
    }

    public static float treeHeight(int size) {
        // Sizes 0, 1 and 2 give 2.5, 4.25 and 6.0 blocks; breathe puts the miasma centre at half
        // this height.
        return 2.5F + 1.75F * size;
    }

    /** How far a tree of this size breathes its miasma. */
    public static double miasmaRadius(int level) {
        // The argument is the size class, as callers pass entry.size: classes 0, 1 and 2 reach 6,
        // 9 and 12 blocks.
        return 6.0 + 3.0 * level;
    }

    public static void seeds(ServerLevel level, Vec3 at, double radius) {
        seeds(level, at, radius, 0.0F);
    }

    /** A burst of miasma seeds; condensation ([0,1]) makes it thicker. */
    public static void seeds(ServerLevel level, Vec3 at, double radius, float strength) {
        // Strength is clamped to [0,1] and at most doubles the count: radius 6 gives 24 particles
        // at strength 0 and 48 at 1, spread 0.4 of the radius sideways and 0.25 up and down.
        int count = (int) Math.round(radius * 4 * (1.0 + Math.max(0F, Math.min(1F, strength))));
        level.sendParticles(ModParticles.MIASMA_SEED, at.x, at.y, at.z, count, radius * 0.4, radius * 0.25, radius * 0.4, 0.02);
    }

    /** Where a body's carcass may lie: its own cell or just above, on a floor, out of any fluid. */
    private static @Nullable BlockPos cellFor(ServerLevel level, LivingEntity body) {
        BlockPos at = body.blockPosition();
        // Tries the body's own cell and the two above; the first with an empty collision shape is
        // used, a solid one is stepped past.
        for (int up = 0; up <= 2; up++) {
            BlockPos cell = at.above(up);
            // Leaving the build height or reaching an unloaded cell ends the search with no room
            // at all.
            if (level.isOutsideBuildHeight(cell) || !level.isLoaded(cell)) return null;
            if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) continue;
            // A fluid in the first open cell also gives no room, without trying higher.
            if (!level.getFluidState(cell).isEmpty()) return null;
            // Dropped down onto the floor, at most eight blocks.
            for (int down = 0; down < 8 && level.getBlockState(cell.below()).getCollisionShape(level, cell.below()).isEmpty(); down++) {
                cell = cell.below();
            }
            // After eight drops the cell is used as reached; any carcass entity within one block
            // of it, in any direction, means no room.
            return level.getEntitiesOfClass(InfectedCarcassEntity.class, new AABB(cell).inflate(1)).isEmpty() ? cell : null;
        }
        return null;
    }

    /**
     * Room only in the world's terms; unlike roomFor it ignores this colony's spacing.
     */
    public static boolean roomAlone(ServerLevel level, Mob mob) {
        return cellFor(level, mob) != null;
    }

    public boolean roomFor(ServerLevel level, Mob mob) {
        BlockPos cell = cellFor(level, mob);
        // closerThan is strict, so a tree exactly three blocks away still leaves room.
        return cell != null && entries.values().stream().noneMatch(entry -> entry.pos.closerThan(cell, SPACING));
    }

    /** A carcass of no colony. */
    public static @Nullable BlockPos layAlone(ServerLevel level, LivingEntity body) {
        BlockPos cell = cellFor(level, body);
        if (cell == null) return null;
        // No core id is given and no entry is kept, so this cocoon is in no colony's records.
        level.addFreshEntity(InfectedCarcassEntity.of(level, cell, body, null));
        return cell;
    }

    /** The colony's carcass for this body, on a patch of veins, with its trail planned; null when no room. */
    public @Nullable BlockPos form(CoreBlockEntity core, ServerLevel level, LivingEntity body) {
        BlockPos cell = cellFor(level, body);
        // Gives up with nothing placed when the cell is taken or a tree of this colony lies closer
        // than SPACING.
        if (cell == null || entries.values().stream().anyMatch(entry -> entry.pos.closerThan(cell, SPACING))) return null;
        InfectedCarcassEntity cocoon = InfectedCarcassEntity.of(level, cell, body, core.coreId());
        // A refused spawn returns before any vein is laid or entry kept.
        if (!level.addFreshEntity(cocoon)) return null;
        // Veins go only on natural ground that is not vein already; a column with no surface in
        // the height band stays bare.
        for (Column column : COLUMNS) {
            BlockPos ground = groundOf(level, cell, cell.getX() + column.dx(), cell.getZ() + column.dz());
            if (ground != null && !level.getBlockState(ground).is(ColonyVeins.TAG)
                    && ColonyTendrils.naturalGround(core, level, ground, level.getBlockState(ground))) {
                core.tendrils().fillCell(core, level, ground);
            }
        }
        // The trail is planned now toward the seat, up to TRAIL_MAX cells, and grown later by
        // growTrails.
        add(core, new Entry(cell, cocoon.getUUID(), cocoon.size(), trail(level, core, cell, core.seat(), TRAIL_MAX)));
        ObriRoMod.LOGGER.info("Core at {}: a {} became an Ascended Tree at {}", core.seat().toShortString(),
                body.getType().toShortString(), cell.toShortString());
        return cell;
    }

    public void formForShowcase(CoreBlockEntity core, ServerLevel level, BlockPos carcass, InfectedCarcassEntity cocoon,
                                int worms, BlockPos trailTo, int trailLength) {
        // Skips the room and spacing checks; the trail aims at any given cell for any length, and
        // the entry starts unjoined until look finds the trail whole.
        cocoon.joinColony(core.coreId(), cocoon.body());
        Entry entry = new Entry(carcass, cocoon.getUUID(), cocoon.size(), trail(level, core, carcass, trailTo, trailLength));
        add(core, entry);
        for (int i = 0; i < worms; i++) {
            CoreWormEntity worm = CoreWormEntity.growAtCarcass(level, core, carcass, i, worms);
            if (worm != null) entry.worms.add(worm.getUUID());
        }
    }

    private void add(CoreBlockEntity core, Entry entry) {
        // lookAt 0 makes the next tick look at the new tree.
        entries.put(entry.pos.asLong(), entry);
        lookAt = 0;
        core.setChanged();
    }

    /** The surface cells on the straight line from the carcass toward {@code to}, at most {@code most}. */
    private static List<BlockPos> trail(ServerLevel level, CoreBlockEntity core, BlockPos carcass, BlockPos to, int most) {
        List<BlockPos> out = new ArrayList<>();
        // Walks the straight line in unit steps from the carcass, stopping short of the target
        // itself since step stays below length.
        double dx = to.getX() - carcass.getX(), dz = to.getZ() - carcass.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        BlockPos last = carcass;
        for (int step = 1; step < length && out.size() < most; step++) {
            int x = carcass.getX() + (int) Math.round(dx * step / length);
            int z = carcass.getZ() + (int) Math.round(dz * step / length);
            // Rounding can repeat a column: toward (5,5), steps 1 and 2 both land on (1,1), so
            // step 2 is skipped.
            if (x == last.getX() && z == last.getZ()) continue;
            // Each cell is looked for within two above to three below the previous cell's height,
            // so the trail follows slopes step by step.
            BlockPos cell = groundOf(level, last, x, z);
            // Into the Dome's ring only as far as the Core's sphere, where the trail touches the colony.
            if (cell == null || atTheSphere(core, last) || insideTheDome(core.seat(), cell) && !atTheSphere(core, cell)) break;
            out.add(cell);
            last = cell;
        }
        return out;
    }

    /** Every tick: trails, links, worms and miasma once in a while, the tree spawns, the smell and the mending. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        boolean alive = !core.colonyOver();
        // look runs when its time comes and breathing every twentieth tick even for a dead colony;
        // everything after the alive check runs only while the colony lives.
        if (now >= lookAt) {
            lookAt = now + LOOK_TICKS;
            look(core, level, alive);
        }
        if (now % 20 == 0) {
            breathe(core, level, alive);
            if (alive) PleasantSmell.tick(core, level, zones);
        }
        if (!alive) return;
        // TRAIL_SECONDS × 20, so every 100 ticks.
        if (now % (TRAIL_SECONDS * 20L) == 0) growTrails(core, level);
        List<Entry> linked = new ArrayList<>();
        List<BlockPos> severed = new ArrayList<>();
        // Rebuilt each tick: linked trees feed the tree spawns, cut ones the mending; unjoined
        // trees go to neither.
        for (Entry entry : entries.values()) {
            if (entry.linked()) linked.add(entry);
            else if (entry.cut) severed.add(entry.pos);
        }
        treeSpawns.tick(core, level, linked);
        mending.tick(core, level, severed);
    }

    /** Drops trees whose cocoon is gone, links grown trails, keeps the joined trees' worms. */
    private void look(CoreBlockEntity core, ServerLevel level, boolean alive) {
        long now = level.getGameTime();
        boolean changed = entries.values().removeIf(entry -> {
            // A tree whose cell is not entity-ticking is kept, since its cocoon cannot be found
            // there.
            if (!level.isPositionEntityTicking(entry.pos) || level.getEntity(entry.cocoon) instanceof InfectedCarcassEntity) return false;
            ObriRoMod.LOGGER.info("Core at {}: its Ascended Tree at {} is gone", core.seat().toShortString(), entry.pos.toShortString());
            dropWorms(level, entry);
            return true;
        });
        for (Entry entry : entries.values()) {
            // While the colony is over, nothing joins and no worm is kept or grown.
            if (!alive || !level.isPositionEntityTicking(entry.pos)) continue;
            boolean whole = whole(core, level, entry);
            // A whole trail sets joined on the first link or clears cut after a mend; a cut tree
            // whose trail is not whole stays cut.
            if (!entry.joined && whole) {
                entry.joined = true;
                changed = true;
                ObriRoMod.LOGGER.info("Core at {}: its Ascended Tree at {} is joined", core.seat().toShortString(), entry.pos.toShortString());
            } else if (entry.cut && whole) {
                entry.cut = false;
                changed = true;
            }
            if (!entry.linked()) continue;
            int before = entry.worms.size();
            // Drops ids of worms that are unloaded, not worms, or dead; any loss restarts the
            // regrow wait.
            entry.worms.removeIf(id -> !(level.getEntity(id) instanceof CoreWormEntity worm) || !worm.isAlive());
            if (entry.worms.size() < before) entry.wormsGoneAt = now;
            // A gone worm grows back after the worms' regrow time; a new tree's come at once.
            if (entry.worms.size() < WORMS && now - entry.wormsGoneAt >= ColonyConfig.ticks(ColonyConfig.WORM_REGROW_SECONDS)) {
                // At most one worm per look, indexed by how many remain out of WORMS.
                CoreWormEntity worm = CoreWormEntity.growAtCarcass(level, core, entry.pos, entry.worms.size(), WORMS);
                if (worm != null) {
                    entry.worms.add(worm.getUUID());
                    changed = true;
                }
            }
        }
        if (changed) core.setChanged();
    }

    private static void dropWorms(ServerLevel level, Entry entry) {
        // Only loaded worms are discarded; all ids are forgotten either way.
        for (UUID id : entry.worms) {
            if (level.getEntity(id) instanceof CoreWormEntity worm) worm.discard();
        }
        entry.worms.clear();
    }

    /** The trail is grown and all living veins, and its end touches the colony. */
    private static boolean whole(CoreBlockEntity core, ServerLevel level, Entry entry) {
        // Not whole until every planned cell was grown, every cell is loaded and a living body
        // block or live vein, and the end, or the carcass when the trail is empty, touches the
        // colony.
        if (entry.grown < entry.trail.size()) return false;
        for (BlockPos cell : entry.trail) {
            if (!level.isLoaded(cell) || !living(level.getBlockState(cell))) return false;
        }
        return touchesColony(core, level, entry, entry.trail.isEmpty() ? entry.pos : entry.trail.get(entry.trail.size() - 1));
    }

    private static boolean living(BlockState state) {
        // A dead vein still carries the vein tag but does not count as living.
        return ColonyTendrils.colonyBody(state) || state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state);
    }

    /** The cell is at the Core's sphere or next to a living vein that is not this carcass's own patch or trail. */
    private static boolean touchesColony(CoreBlockEntity core, ServerLevel level, Entry entry, BlockPos cell) {
        if (atTheSphere(core, cell)) return true;
        // Searches the 27 cells round the cell; columns within dx²+dz² ≤ 5 of the carcass are the
        // tree's own patch and are skipped, as are its trail cells and unloaded cells.
        for (BlockPos near : BlockPos.betweenClosed(cell.offset(-1, -1, -1), cell.offset(1, 1, 1))) {
            int dx = near.getX() - entry.pos.getX(), dz = near.getZ() - entry.pos.getZ();
            if (dx * dx + dz * dz <= 5 || entry.trail.contains(near) || !level.isLoaded(near)) continue;
            if (living(level.getBlockState(near))) return true;
        }
        return false;
    }

    private static boolean atTheSphere(CoreBlockEntity core, BlockPos cell) {
        return cell.distSqr(core.seat()) <= ColonyTendrils.AT_THE_SPHERE * ColonyTendrils.AT_THE_SPHERE;
    }

    /** Each growing carcass grows its next trail cell, until the trail touches the colony. */
    private void growTrails(CoreBlockEntity core, ServerLevel level) {
        for (Entry entry : entries.values()) {
            // Joined trees never grow here; a cut tree is left to mending instead.
            if (entry.joined || !level.isLoaded(entry.pos)) continue;
            // A trail whose end already touches needs only a look on the next tick to be joined;
            // one that stopped short may gain cells from what is left of TRAIL_MAX.
            if (entry.grown >= entry.trail.size()) {
                BlockPos end = entry.trail.isEmpty() ? entry.pos : entry.trail.get(entry.trail.size() - 1);
                // A trail that ends short of the colony is planned on from its end.
                if (touchesColony(core, level, entry, end)) {
                    lookAt = 0;
                } else if (entry.trail.size() < TRAIL_MAX) {
                    entry.trail.addAll(trail(level, core, end, core.seat(), TRAIL_MAX - entry.trail.size()));
                }
                continue;
            }
            BlockPos cell = entry.trail.get(entry.grown);
            if (!level.isLoaded(cell)) continue;
            BlockState state = level.getBlockState(cell);
            // A cell is paid for only when it is not vein; a failed payment leaves it bare.
            if (!state.is(ColonyVeins.TAG) && ColonyBiomass.payToRegrow(core, state)) {
                core.tendrils().fillCell(core, level, cell);
            }
            // Until the cell is vein, grown does not advance and the same cell is tried again next
            // pass.
            if (!level.getBlockState(cell).is(ColonyVeins.TAG)) continue;
            // Cells past one that touches the colony are not needed.
            if (touchesColony(core, level, entry, cell)) entry.trail.subList(entry.grown + 1, entry.trail.size()).clear();
            // Example: when cell 12 of a 40-cell trail touches the colony, the trail is cut to 13
            // cells and grown becomes 13, so the next pass only checks its end.
            entry.grown++;
            core.setChanged();
        }
    }

    /** Collects the bodies in the miasma and the tree mist, and lets each breathe one more second. */
    private void breathe(CoreBlockEntity core, ServerLevel level, boolean alive) {
        List<Zone> now = new ArrayList<>();
        // Zones exist only for a living, ungrey colony from the Seeding phase on, one per linked
        // tree in a loaded cell, centred half the tree's height above its base.
        if (alive && !grey && core.phase().number() >= ColonyPhase.SEEDING.number()) {
            for (Entry entry : entries.values()) {
                if (entry.linked() && level.isLoaded(entry.pos)) {
                    now.add(new Zone(Vec3.atBottomCenterOf(entry.pos).add(0, treeHeight(entry.size) * 0.5, 0), miasmaRadius(entry.size)));
                }
            }
        }
        zones = List.copyOf(now);
        // Keyed by id so a body inside two overlapping zones is counted once.
        Map<UUID, LivingEntity> inside = new HashMap<>();
        for (Zone zone : zones) {
            double r = zone.reach();
            // Boxes the zone's cube, then keeps bodies that breathe, that the weather reaches, and
            // whose middle lies within the reach.
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, AABB.ofSize(zone.center(), r * 2, r * 2, r * 2),
                    b -> CoreMustGrow.breathes(b) && core.weather().reaches(b)
                            && b.position().add(0, b.getBbHeight() * 0.5, 0).distanceToSqr(zone.center()) <= r * r)) {
                inside.putIfAbsent(body.getUUID(), body);
            }
            // breathe runs every 20 ticks, so this burst, at half the reach, comes every fifth
            // call.
            if (level.getGameTime() % 100 == 0) seeds(level, zone.center(), r * 0.5, core.weather().condensed());
        }
        if (alive) {
            // The tree stage gets the bodies even when no zone exists and the map is empty.
            core.treeStage().collect(core, level, inside);
            core.treeStage().puff(core, level);
        }
        // Leaving every zone for one second forgets a body's count; the first second inside gives
        // 1 and each further one adds 1.
        breathing.keySet().retainAll(inside.keySet());
        for (LivingEntity body : inside.values()) {
            CoreMustGrow.breathe(body, core, breathing.merge(body.getUUID(), 1, Integer::sum));
        }
    }

    public void save(CompoundTag coreTag) {
        // wormsGoneAt, breathing counts, zones and lookAt are not written.
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag one = new CompoundTag();
            one.putLong("pos", entry.pos.asLong());
            one.putUUID("cocoon", entry.cocoon);
            one.putInt("size", entry.size);
            one.put("trail", new LongArrayTag(entry.trail.stream().mapToLong(BlockPos::asLong).toArray()));
            one.putInt("grown", entry.grown);
            one.putBoolean("joined", entry.joined);
            one.putBoolean("cut", entry.cut);
            ListTag worms = new ListTag();
            for (UUID worm : entry.worms) worms.add(NbtUtils.createUUID(worm));
            one.put("worms", worms);
            list.add(one);
        }
        coreTag.put("carcasses", list);
        coreTag.putBoolean("carcassesGrey", grey);
    }

    public void load(CompoundTag coreTag) {
        entries.clear();
        for (Tag tag : coreTag.getList("carcasses", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) tag;
            List<BlockPos> trail = new ArrayList<>();
            for (long cell : one.getLongArray("trail")) trail.add(BlockPos.of(cell));
            // A loaded entry keeps wormsGoneAt at its far-past default, so a missing worm regrows
            // at the first look.
            Entry entry = new Entry(BlockPos.of(one.getLong("pos")), one.getUUID("cocoon"), one.getInt("size"), trail);
            entry.grown = one.getInt("grown");
            entry.joined = one.getBoolean("joined");
            entry.cut = one.getBoolean("cut");
            // UUIDs are read back as int arrays, the tag type NbtUtils.createUUID writes.
            for (Tag worm : one.getList("worms", Tag.TAG_INT_ARRAY)) entry.worms.add(NbtUtils.loadUUID(worm));
            entries.put(entry.pos.asLong(), entry);
        }
        grey = coreTag.getBoolean("carcassesGrey");
        // Forces a look on the first tick after loading.
        lookAt = 0;
    }

    /** The old colony's memories went with the old ids. */
    public void afterPaste() {
        // The grey flag and the tree spawns are left as they are.
        entries.clear();
        breathing.clear();
        zones = List.of();
        mending = new ColonyMending();
    }

    public int count() {
        return entries.size();
    }

    public int joinedCount() {
        // Counts linked trees only: a joined tree that is cut off is not counted.
        return (int) entries.values().stream().filter(Entry::linked).count();
    }

    public Collection<BlockPos> joinedSpots() {
        return entries.values().stream().filter(Entry::linked).map(entry -> entry.pos).toList();
    }

    /** Whether the carcass is linked to the colony now. */
    public boolean joinedNow(BlockPos carcass) {
        Entry entry = entries.get(carcass.asLong());
        return entry != null && entry.linked();
    }

    public boolean joinedTree(InfectedCarcassEntity cocoon) {
        Entry entry = of(cocoon);
        return entry != null && entry.linked();
    }

    private @Nullable Entry of(InfectedCarcassEntity cocoon) {
        // Tries the cocoon's current cell first, then scans all trees by id for a cocoon standing
        // off its recorded cell.
        Entry entry = entries.get(cocoon.blockPosition().asLong());
        if (entry != null && entry.cocoon.equals(cocoon.getUUID())) return entry;
        return entries.values().stream().filter(each -> each.cocoon.equals(cocoon.getUUID())).findFirst().orElse(null);
    }

    public @Nullable InfectedCarcassEntity nearestJoinedTree(ServerLevel level, Vec3 from, double range) {
        InfectedCarcassEntity best = null;
        // Starting at range² keeps the search within range; a tree at equal or nearer distance
        // replaces the best.
        double bestD = range * range;
        for (Entry entry : entries.values()) {
            if (entry.linked() && level.getEntity(entry.cocoon) instanceof InfectedCarcassEntity cocoon && cocoon.isAlive()
                    && cocoon.distanceToSqr(from) <= bestD) {
                best = cocoon;
                bestD = cocoon.distanceToSqr(from);
            }
        }
        return best;
    }

    /** A Guardian eats the tree: it is gone with its worms. */
    public boolean eatenByGuardian(CoreBlockEntity core, ServerLevel level, InfectedCarcassEntity cocoon) {
        Entry entry = of(cocoon);
        // A cocoon that is no tree of this colony is left alone.
        if (entry == null) return false;
        entries.remove(entry.pos.asLong());
        dropWorms(level, entry);
        // A burst at half the tree's miasma radius from the cocoon's middle.
        seeds(level, cocoon.position().add(0, cocoon.getBbHeight() * 0.5, 0), miasmaRadius(entry.size) * 0.5);
        cocoon.discard();
        core.setChanged();
        return true;
    }

    public String status(ServerLevel level) {
        // A joined but cut-off tree counts as cut off, not joined: one linked, one cut and one
        // unjoined tree give "3 (1 joined, 1 cut off, 1 growing a trail)".
        long growing = entries.values().stream().filter(entry -> !entry.joined).count();
        long cut = entries.values().stream().filter(entry -> entry.cut).count();
        String mended = mending.status();
        return count() + " (" + joinedCount() + " joined, " + cut + " cut off, " + growing + " growing a trail"
                + (zones.isEmpty() ? "" : ", " + zones.size() + " breathing") + ")" + (mended.isEmpty() ? "" : "; " + mended);
    }

    public @Nullable Entry at(BlockPos carcass) {
        return entries.get(carcass.asLong());
    }

    public Collection<Entry> views() {
        // The live values view, so removing through it removes trees.
        return entries.values();
    }

    public boolean ownsWorm(UUID wormId) {
        for (Entry entry : entries.values()) {
            if (entry.worms.contains(wormId)) return true;
        }
        return false;
    }

    /** The cell holds one of the carcasses. */
    public boolean holdsAt(long packedPos) {
        return entries.containsKey(packedPos);
    }

    /** The cell holds a carcass that keeps veins alive: any, while the colony has not withered. */
    public boolean holdsUp(long packedPos) {
        // Once withered, no carcass holds veins up.
        return !grey && entries.containsKey(packedPos);
    }

    public void lookAgainSoon() {
        lookAt = 0;
    }

    /** Trail cells broken in this sweep cut their joined trees off; a growing one grows them again. */
    public void trailsCut(CoreBlockEntity core, List<BlockPos> broken) {
        if (broken.isEmpty()) return;
        // A cell may lie on several trails; each tree it lies on is handled.
        for (Entry entry : entries.values()) {
            for (BlockPos cell : broken) {
                int at = entry.trail.indexOf(cell);
                if (at < 0) continue;
                // Only the first cut of a linked tree logs; a tree already cut changes nothing but
                // is still marked changed.
                if (entry.joined && !entry.cut) {
                    entry.cut = true;
                    ObriRoMod.LOGGER.info("Core at {}: the trail of its Ascended Tree at {} was cut at {}",
                            core.seat().toShortString(), entry.pos.toShortString(), cell.toShortString());
                } else if (!entry.joined) {
                    // An unjoined tree rolls back to the broken index: grown 20 with cell 7 broken
                    // becomes 7, so growTrails regrows from cell 7.
                    entry.grown = Math.min(entry.grown, at);
                }
                core.setChanged();
            }
        }
    }

    public ColonyMending mending() {
        return mending;
    }

    /** A loaded cell of the carcass's grown trail that is no vein now. */
    private static boolean goneCell(Entry entry, BlockPos cell, ServerLevel level) {
        // Only the grown part counts, and a dead vein still has the vein tag, so only a block that
        // is no vein at all is a gap.
        int at = entry.trail.indexOf(cell);
        return at >= 0 && at < entry.grown && level.isLoaded(cell) && !level.getBlockState(cell).is(ColonyVeins.TAG);
    }

    public boolean goneTrailCell(ServerLevel level, BlockPos carcass, BlockPos cell) {
        Entry entry = entries.get(carcass.asLong());
        return entry != null && goneCell(entry, cell, level);
    }

    /** The gone trail cell nearest the colony's end of the trail. */
    public @Nullable BlockPos gapOf(ServerLevel level, BlockPos carcass) {
        Entry entry = entries.get(carcass.asLong());
        if (entry == null) return null;
        // Scans from the colony end back toward the carcass.
        for (int i = entry.trail.size() - 1; i >= 0; i--) {
            if (goneCell(entry, entry.trail.get(i), level)) return entry.trail.get(i);
        }
        return null;
    }

    /** Where to stand to mend the gap: on the whole trail cell beside it, colony side first. */
    public @Nullable BlockPos mendSpot(ServerLevel level, BlockPos carcass, BlockPos gap) {
        Entry entry = entries.get(carcass.asLong());
        int at = entry == null ? -1 : entry.trail.indexOf(gap);
        if (at < 0) return null;
        // The colony-side neighbour comes first; for the first trail cell the carcass side is
        // never tried, and the spot is the cell above a present neighbour when its collision shape
        // is empty.
        for (int side : new int[] {at + 1, at - 1}) {
            if (side < 0 || side >= entry.trail.size()) continue;
            BlockPos cell = entry.trail.get(side);
            if (!goneCell(entry, cell, level) && level.getBlockState(cell.above()).getCollisionShape(level, cell.above()).isEmpty()) {
                return cell.above();
            }
        }
        return null;
    }

    /** Grows back the gone trail cells within reach, paying for each; returns how many. */
    public int mendTrail(CoreBlockEntity core, ServerLevel level, BlockPos carcass, Vec3 from, double reach) {
        Entry entry = entries.get(carcass.asLong());
        if (entry == null) return 0;
        int mended = 0;
        // Walks from the carcass end; the first failed payment stops the walk, leaving further
        // gaps for later.
        for (BlockPos cell : entry.trail) {
            if (!goneCell(entry, cell, level) || Vec3.atCenterOf(cell).distanceToSqr(from) > reach * reach) continue;
            if (!ColonyBiomass.payToRegrow(core, level.getBlockState(cell))) break;
            core.tendrils().fillCell(core, level, cell);
            mended++;
        }
        // A look on the next tick can then clear cut if the trail is whole again.
        if (mended > 0) lookAt = 0;
        return mended;
    }

    public List<ColonyMiasmaBiome.Sphere> breathingSpheres() {
        return zones.stream().map(zone -> new ColonyMiasmaBiome.Sphere(zone.center(), zone.reach())).toList();
    }

    public boolean inMiasma(BlockPos pos) {
        return miasmaDepth(pos) > 0;
    }

    /** How deep in the miasma the cell sits; above 0 only inside it. */
    public double miasmaDepth(BlockPos cell) {
        double deepest = 0;
        for (Zone zone : zones) {
            // Reach minus distance from the cell's centre: reach 9 and 4 blocks away give 5;
            // outside every zone the values are negative and 0 stays.
            deepest = Math.max(deepest, zone.reach() - Math.sqrt(Vec3.atCenterOf(cell).distanceToSqr(zone.center())));
        }
        return deepest;
    }

    public List<WardenTree> treesNear(ServerLevel level, Vec3 center, double range) {
        List<WardenTree> out = new ArrayList<>();
        for (Entry entry : entries.values()) {
            // Joined trees, cut or not, within range of their base, with a loaded, living, ungrey
            // cocoon; relightable is just the cut flag.
            if (entry.joined && Vec3.atBottomCenterOf(entry.pos).distanceToSqr(center) <= range * range
                    && level.getEntity(entry.cocoon) instanceof InfectedCarcassEntity cocoon && cocoon.isAlive() && !cocoon.grey()) {
                out.add(new WardenTree(entry.pos, cocoon, entry.cut));
            }
        }
        return out;
    }

    /** The Warden's sap relights a cut-off tree: its whole trail grows back at once. */
    public boolean relightByWarden(CoreBlockEntity core, ServerLevel level, BlockPos tree) {
        Entry entry = entries.get(tree.asLong());
        if (entry == null || !entry.cut) return false;
        // Unlike mendTrail no biomass is paid, and cut is cleared now rather than at the next
        // look.
        for (BlockPos cell : entry.trail) {
            if (goneCell(entry, cell, level)) core.tendrils().fillCell(core, level, cell);
        }
        entry.cut = false;
        core.setChanged();
        return true;
    }

    public boolean colonyTreeAt(BlockPos tree) {
        return entries.containsKey(tree.asLong());
    }

    /** The carcasses may shorten the wait: each joined tree takes some off, down to the least wait. */
    public long quickerRevival(CoreBlockEntity core, ServerLevel level, long reviveTicks, double subCoreFactor) {
        // Worked: a wait of 3000 with 4 linked trees gives max(1200, 1800) = 1800; 10 trees give
        // max(1200, 0) = 1200; a wait of 800 stays 800, since the floor is min(wait, 1200).
        long wait = Math.round(reviveTicks * subCoreFactor);
        return Math.max(Math.min(wait, REVIVAL_LEAST_TICKS), wait - joinedCount() * REVIVAL_PER_TREE_TICKS);
    }

    public void colonyBack(ServerLevel level) {
        grey = false;
        for (Entry entry : entries.values()) {
            // Only loaded cocoons are turned back; a look is asked for on the next tick.
            if (level.getEntity(entry.cocoon) instanceof InfectedCarcassEntity cocoon) cocoon.setGrey(false);
        }
        lookAt = 0;
    }

    /** The colony died at once: its trees go grey and release their miasma. */
    public void colonyWithered(CoreBlockEntity core, ServerLevel level) {
        grey = true;
        for (Entry entry : entries.values()) {
            if (level.getEntity(entry.cocoon) instanceof InfectedCarcassEntity cocoon) {
                // Each loaded cocoon greys and bursts at its full radius and full condensation;
                // zones and counts are then emptied so no body keeps breathing.
                cocoon.setGrey(true);
                seeds(level, cocoon.position().add(0, treeHeight(entry.size) * 0.5, 0), miasmaRadius(entry.size), 1.0F);
            }
        }
        zones = List.of();
        breathing.clear();
        core.setChanged();
    }
}
