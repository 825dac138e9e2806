package dev.obriro.entity;

import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.UnitMind;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Registered in LOADED while it spins, so static hooks such as largeWebBroken can reach its web
 * bookkeeping.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    /** What the guardian is doing right now. */
    public enum State { FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG }

    /** Loaded guardians, so the break hooks can find the one whose web was cut. */
    private static final Set<CoreGuardianEntity> LOADED;

    /**
     * May be null: moveHome and pinSpot check it before use.
     */
    private BlockPos corePos;

    /** Where it sits between trips. */
    @Nullable private BlockPos home;

    /** The cells of this guardian's own large web. */
    private final LongArrayList largeWeb = new LongArrayList();
    /** {@code largeWeb} as a set: the break hooks ask "is this one ours?". */
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();

    /** The live web the guardian lays: an orb between anchors if it can, a sheet over the ground. */
    @Nullable private GuardianWeb.Plan web;

    /** The game time the next orb search may run: searching for anchors is the expensive part,
     *  so a sheet only looks for an orb now and then. */
    private long nextOrbLook;

    /** Whether the guardian sits on its orb rather than walking. */
    private boolean onOrb;

    /** Whether it was on its orb before. */
    private boolean wasOnOrb;

    /** Whether its large web shows; mirrored in the hub block's SHOWN state. */
    private boolean webShown;

    /** The game time its web hides again: touching the web keeps it on show for a while. */
    private long webShownUntil;

    /** Items stuck in its large web. */
    private final List<ItemStack> stuck = new ArrayList<>();

    /** The live hunt's target, if any. */
    @Nullable private LivingEntity quarry;
    /** The cell a hunt counts from. */
    @Nullable private BlockPos quarryWeb;
    /** Whether this hunt started from the pit. */
    private boolean quarryFromPit;
    /** Set while it removes its own web cells, so the break hook ignores them. */
    private boolean takingDown;

    /** Its burrow plan. */
    @Nullable private GuardianLair.Plan lair;

    /** Its pit trap, if any. */
    @Nullable private GuardianPit.Pit pit;

    /** The pit being dug, if any. */
    @Nullable private GuardianPit.Pit pitDig;

    /** The game time its pit's lid opens; -1 when none is pending. */
    private long lidOpenAt = -1L;

    /** The next time it may look for a pit spot. */
    private long nextPitLook;

    /** Set while it is taking the lid down, so the pit events that fire meanwhile stay quiet. */
    private boolean lidQuiet;

    /** How many catches it has made from its pit. */
    private int pitCatches;

    /** Its warden behaviour. */
    private final GuardianWarden warden = new GuardianWarden(this);

    /**
     * Hands {@code body} to the hunt and drops into the HUNT state, counted as a pit catch.
     */
    private void huntInPit(LivingEntity body, String why) {
        quarry = body;
        // Without a pit the hunt counts from where the body stands.
        quarryWeb = pit == null ? body.blockPosition() : pit.northWest();
        // Marked as from the pit, and counted as a catch, even when no pit exists.
        quarryFromPit = true;
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        pitCatches++;
        playSound(SoundEvents.SPIDER_AMBIENT, 1.5F, 0.5F);
        // For example, a squared distance of 30 reads as 5 blocks.
        UnitMind.think(this, body.getName().getString() + " " + why + " "
                + Math.round(Math.sqrt(distanceToSqr(body))) + " blocks off: going for it",
                body.blockPosition());
    }

    /**
     * Takes the pit's lid down and forgets the pit; the pit itself stays dug.
     */
    private void takeDownLid(ServerLevel level) {
        if (pit == null) {
            return;
        }
        UnitMind.think(this, "Took its pit trap's lid down (the pit stays dug)", pit.northWest());
        // The try/finally keeps the pit events from staying silenced if the take-down throws.
        lidQuiet = true;
        try {
            GuardianPit.takeDown(level, pit);
        } finally {
            lidQuiet = false;
        }
        pit = null;
        pitDig = null;
        lidOpenAt = -1L;
        // With 0 the next pit search is not held back by an old wait.
        nextPitLook = 0L;
    }

    /** Squared flat distance between two positions, y ignored. */
    private static double flat(BlockPos core, BlockPos pos) {
        // For example, (0, 64, 0) and (3, 70, 4) give 9 + 16 = 25; y plays no part.
        double dx = pos.getX() - core.getX();
        double dz = pos.getZ() - core.getZ();
        return dx * dx + dz * dz;
    }

    /** Squared flat distance between two points, y ignored. */
    private static double flatDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Whether {@code pos} lies in the carcasses' miasma or the tree stage's mist. */
    public static boolean inMiasma(CoreBlockEntity core, BlockPos pos) {
        return core.carcasses().inMiasma(pos) || core.treeStage().inMist(core, pos);
    }

    /**
     * How deep in the miasma {@code cell} sits; above 0 only inside it.
     */
    public static double homeMiasmaDepth(CoreBlockEntity core, BlockPos cell) {
        return core.carcasses().miasmaDepth(cell);
    }

    /**
     * Whether the guardian could stand at {@code cell}: air or sap web with air above, no fluid,
     * a sturdy floor below, and clear of the tendrils.
     */
    static boolean homeCell(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        // An unloaded cell is refused rather than read.
        if (!level.hasChunkAt(cell)) {
            return false;
        }
        BlockState here = level.getBlockState(cell);
        BlockState up = level.getBlockState(cell.above());
        BlockState under = level.getBlockState(cell.below());
        // A sap web may stand in the cell. Both the cell and its floor must be clear of the
        // tendrils.
        return (here.isAir() || SapWebBlock.sapWeb(here)) && up.isAir()
                && here.getFluidState().isEmpty()
                && under.isFaceSturdy(level, cell.below(), Direction.UP)
                && !core.tendrilsKeepOff(cell) && !core.tendrilsKeepOff(cell.below());
    }

    /**
     * Whether {@code pos} is inside the home band around the core, with a block of grace either side.
     */
    static boolean inHomeBand(BlockPos core, BlockPos pos) {
        // For example, with a ring of 6 to 10 this accepts r from 5 to 11.
        double r = Math.sqrt(flat(core, pos));
        return r >= homeRingMin() - 1.0 && r <= homeRingMax() + 1.0;
    }

    /**
     * The farthest out a home is worth settling, in blocks from the Seat: 16 past the home band.
     */
    public static int homeFarthest() {
        return homeRingMax() + 16;
    }

    /** Whether {@code cell} is the colony's own land; with no claims at all, every cell counts. */
    static boolean onColonyLand(CoreBlockEntity core, BlockPos cell) {
        // An empty claim set makes all land colony land.
        return core.claims().size() == 0 || core.claims().claimed(cell);
    }

    /**
     * The score for a home cell, lower is better, or -1 if it does not qualify: {@link #homeCell},
     * the distance limits and a place held by another guardian refuse it outright. The band beats
     * the far shell, colony land beats other land, and any spot out of the miasma beats one in it.
     */
    static double homeScore(ServerLevel level, CoreBlockEntity core, BlockPos cell,
                            @Nullable CoreGuardianEntity self) {
        if (!homeCell(level, core, cell) || takenHome(level, cell, self)) {
            return -1.0;
        }
        double r = Math.sqrt(flat(core.seat(), cell));
        // One block of grace past the ends.
        if (r < homeRingMin() - 1.0 || r > homeFarthest() + 1.0) {
            return -1.0;
        }
        boolean inBand = r <= homeRingMax() + 1.0;
        double depth = homeMiasmaDepth(core, cell);
        if (depth > 0.0) {
            // In the miasma only the band is acceptable, and only as a last resort.
            return inBand ? 4_000.0 + depth * 4.0 : -1.0;
        }
        boolean land = onColonyLand(core, cell);
        // Tiers are 1000 apart and r never exceeds homeFarthest() + 1, so while that stays under
        // 1000 a tier always beats any r in a worse tier. For example, r = 12: band on colony land
        // scores 12, band off it 1012, shell on colony land 2012, shell off it 3012.
        return (inBand ? (land ? 0.0 : 1_000.0) : (land ? 2_000.0 : 3_000.0)) + r;
    }

    /** The gap held between homes: two ambush radii plus two blocks. */
    public static double homeSpacing() {
        // For example, an ambush radius of 5 gives 12 blocks.
        return 2.0 * ambushRadius() + 2.0;
    }

    /** A candidate home cell and its score. */
    record Home(BlockPos cell, double score) {}

    /** The best home for this core, or null if none qualifies. */
    @Nullable
    public static BlockPos findHome(ServerLevel level, CoreBlockEntity core) {
        return findHome(level, core, null);
    }

    /**
     * The best home for this core, or null if none qualifies; {@code self} is not counted as
     * holding a place.
     */
    @Nullable
    public static BlockPos findHome(ServerLevel level, CoreBlockEntity core,
                                    @Nullable CoreGuardianEntity self) {
        Home best = bestHome(level, core, self);
        return best == null ? null : best.cell();
    }

    /**
     * The best qualifying cell on rings from the band out to the far shell, ranked by
     * {@link #homeScore}. A score under 1000 returns at once, before sweeping farther.
     */
    @Nullable
    static Home bestHome(ServerLevel level, CoreBlockEntity core,
                         @Nullable CoreGuardianEntity self) {
        BlockPos c = core.seat();
        Home best = null;
        for (int out = homeRingMin(); out <= homeFarthest(); out += 2) {
            // About one bearing per two blocks of circumference, at least 16 per ring.
            int bearings = Math.max(16, (int) Math.round(out * Math.PI / 2.0));
            for (int turn = 0; turn < bearings; turn++) {
                // The out * 0.37 offset turns each ring's starting bearing, so bearings on
                // successive rings do not line up.
                double angle = turn * Math.PI * 2.0 / bearings + out * 0.37;
                BlockPos at = new BlockPos(
                        c.getX() + (int) Math.round(Math.cos(angle) * out), c.getY(),
                        c.getZ() + (int) Math.round(Math.sin(angle) * out));
                if (!level.hasChunkAt(at)) {
                    continue;
                }
                // The sampled cell takes the heightmap surface height, not the seat's y, whenever
                // the chunk is loaded.
                BlockPos cell = column(level, at.getX() + 0.5, at.getZ() + 0.5, c.getY());
                double score = homeScore(level, core, cell, self);
                // The strict < keeps the earlier of two equal scores, which is the inner ring.
                if (score < 0.0 || (best != null && score >= best.score())) {
                    continue;
                }
                best = new Home(cell, score);
                // Rings are swept inside out, so the first band cell on colony land is returned
                // without comparing later bearings of the same ring.
                if (score < 1_000.0) {
                    return best;
                }
            }
        }
        return best;
    }

    /** Whether another guardian already keeps a place within {@link #homeSpacing} of {@code cell}:
     *  its home, or, without one, where it stands if it has a level. */
    static boolean takenHome(ServerLevel level, BlockPos cell, @Nullable CoreGuardianEntity self) {
        double spacing = homeSpacing();
        for (CoreGuardianEntity other : LOADED) {
            if (other == self || other.level() != level
                    || !other.isAlive() || other.isRemoved()
                    // Guardians by the heart do not claim homes.
                    || GuardianHeartwood.byTheHeart(other)) {
                continue;
            }
            // A guardian with no home holds its standing spot only from guardianLevel 1 up.
            BlockPos at = other.home != null ? other.home
                    : other.guardianLevel() > 0 ? other.blockPosition() : null;
            // Compares squared distances to avoid a root. For example, a spacing of 12 blocks
            // compares against 144.
            if (at != null && flat(at, cell) < spacing * spacing) {
                return true;
            }
        }
        return false;
    }

    /** The surface cell in that column by the motion-blocking heightmap, or the guessed height
     *  when the chunk is not loaded. */
    private static BlockPos column(ServerLevel level, double x, double z, int guessY) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        BlockPos at = new BlockPos(bx, guessY, bz);
        // This heightmap gives the first y above the highest motion-blocking non-leaf block, so
        // leaves do not count as ground.
        return level.hasChunkAt(at)
                ? new BlockPos(bx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz), bz)
                : at;
    }

    /**
     * Takes a new home: takes down its large web and its pit lid, drops a lair planned for
     * another home, and says why it moved.
     */
    private void moveHome(ServerLevel level, BlockPos found) {
        BlockPos was = home;
        // The web and the lid belong to the old home. They are taken down before home changes, so
        // the take-down thought still names the old home.
        clearLargeWeb(level);
        takeDownLid(level);
        // Stored immutable, since the found position may be a mutable one.
        home = found.immutable();
        // A lair planned for this same home is kept.
        if (lair != null && !home.equals(lair.home())) {
            lair = null;
        }
        resetProgress();
        CoreBlockEntity core = (CoreBlockEntity) obriRo$getCore(level).orElse(null);
        // The first home gives no reason.
        String why = was == null ? ""
                : core != null && homeMiasmaDepth(core, was) > 0.0
                ? " (the miasma reached its old one)" : " (a better spot)";
        // Without a core position the distance reads 0.
        UnitMind.think(this, "Its home, " + Phase8Readout.homePlace(this) + ": "
                        + Math.round(corePos == null ? 0 : Math.sqrt(flat(corePos, home)))
                        + " blocks from the Core, at " + home.toShortString()
                        + (core != null && homeMiasmaDepth(core, home) > 0.0
                        ? ", in the miasma (nowhere out of it near the Core)" : "")
                        + why, home);
    }

    /** Where the body rests at home: its own position without a home, under the seat at the web's
     *  ground level on an orb, otherwise the home cell's bottom centre. */
    public Vec3 homeSpot() {
        if (home == null) {
            return position();
        }
        if (orb()) {
            Vec3 seat = seat();
            // orb() has proved web non-null here.
            return new Vec3(seat.x, web.ground(), seat.z);
        }
        return new Vec3(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    }

    /** True while a plan is up and it is the orb kind. */
    public boolean orb() {
        return web != null && web.kind() == LargeWebBlockEntity.Kind.ORB;
    }

    /** The spot its feet belong on: on an orb, half a body width off its centre along the normal;
     *  otherwise the home spot. */
    public Vec3 seat() {
        if (!orb()) {
            return homeSpot();
        }
        Vec3 c = web.centre();
        double half = getBbWidth() * 0.5;
        // Half a body width along the normal and half a height down. For example, a width of 1.4
        // and a height of 0.9 give 0.7 out and 0.45 down.
        return new Vec3(c.x + web.nx() * half, c.y - getBbHeight() * 0.5, c.z + web.nz() * half);
    }

    /**
     * Climbs straight toward the seat when it is on the orb or close under it, no pathing involved.
     * False when it should walk normally.
     */
    private boolean climbOrb() {
        if (!orb()) {
            return false;
        }
        Vec3 seat = seat();
        boolean under = flatDistanceSqr(position(), seat) <= 1.0
                && getY() >= web.ground() - 1.5 && getY() <= seat.y + 1.0;
        // Once on the orb it keeps climbing from anywhere; from the ground it only starts when it
        // stands under the seat.
        if (!wasOnOrb && !under) {
            return false;
        }
        stop();
        // With no physics and no gravity, the web cells' collision and falling do not fight the
        // direct step.
        noPhysics = true;
        setNoGravity(true);
        Vec3 step = seat.subtract(position());
        double length = step.length();
        // Moves at most 0.15 blocks a call and snaps once within that. For example, 0.6 blocks
        // away takes four calls.
        setPos(length <= 0.15 ? seat : position().add(step.scale(0.15 / length)));
        setDeltaMovement(Vec3.ZERO);
        // It faces against the normal while climbing; sitOnOrb turns it to face along the normal.
        face(yawToward(-web.nx(), -web.nz()));
        onOrb = true;
        return true;
    }

    /** Holds the guardian on its seat, turning it gradually to face along the orb's normal. */
    private void sitOnOrb() {
        stop();
        noPhysics = true;
        setNoGravity(true);
        setPos(seat());
        setDeltaMovement(Vec3.ZERO);
        // Turns at most 12 degrees a call, so a half turn takes 15 calls.
        face(Mth.approachDegrees(getYRot(), yawToward(web.nx(), web.nz()), 12.0F));
        onOrb = true;
    }

    /** Minecraft's facing convention: south is zero, west ninety, and so on round the compass. */
    private static float yawToward(double x, double z) {
        // For example, (0, 1) gives atan2 = 90, minus 90 = 0 (south), and (-1, 0) gives 180 - 90 =
        // 90 (west).
        return (float) (Mth.atan2(z, x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** Whether it ambushes from a large web at its level. */
    public boolean ambushes() {
        int lvl = guardianLevel();
        // Only levels 1, 2 and 4 ambush; any other level never spins a large web.
        return lvl == 1 || lvl == 2 || lvl == 4;
    }

    /**
     * Where its pin stands beside home: toward the warden's rest tree if it has one, off the orb
     * along its plane, or else a step out from home away from the core. A blocked spot moves to
     * the nearest cell of its large web.
     */
    public Vec3 pinSpot() {
        Vec3 spot = homeSpot();
        BlockPos tree = GuardianWarden.is(this) ? warden.restTree() : null;
        if (tree != null && home != null) {
            double tx = tree.getX() + 0.5 - spot.x;
            double tz = tree.getZ() + 0.5 - spot.z;
            double tl = Math.sqrt(tx * tx + tz * tz);
            // Guards the division when the tree stands on the spot itself.
            if (tl > 0.001) {
                return new Vec3(spot.x + tx / tl * 1.5, spot.y + 0.05, spot.z + tz / tl * 1.5);
            }
        }
        if (orb() && home != null) {
            Vec3 c = web.centre();
            return new Vec3(c.x + web.ux() * 1.3, web.ground() + 0.05, c.z + web.uz() * 1.3);
        }
        // Points east when there is no core position, no home, or the home sits on the core.
        double ax = 1.0;
        double az = 0.0;
        if (corePos != null && home != null) {
            double dx = home.getX() - corePos.getX();
            double dz = home.getZ() - corePos.getZ();
            double l = Math.sqrt(dx * dx + dz * dz);
            if (l > 0.001) {
                ax = dx / l;
                az = dz / l;
            }
        }
        Vec3 pin = new Vec3(spot.x + ax * 1.5, spot.y + 0.05, spot.z + az * 1.5);
        BlockPos cell = BlockPos.containing(pin);
        // The pin only moves when its cell is loaded and has a collision shape.
        if (home != null && !largeWeb.isEmpty() && level().isLoaded(cell)
                && !level().getBlockState(cell).getCollisionShape(level(), cell).isEmpty()) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            LongListIterator iterator = largeWeb.iterator();
            while (iterator.hasNext()) {
                long key = iterator.nextLong();
                BlockPos at = BlockPos.of(key);
                // The home cell is skipped so the pin never lands on the guardian's own spot.
                if (at.equals(home)) {
                    continue;
                }
                double d = Vec3.atBottomCenterOf(at).distanceToSqr(pin);
                if (d < bestD) {
                    best = at;
                    bestD = d;
                }
            }
            return best == null ? pin : Vec3.atBottomCenterOf(best).add(0.0, 0.05, 0.0);
        }
        return pin;
    }

    /**
     * Plans and lays its large web at home: the same orb again if it still fits, a new orb when
     * the search is due, otherwise a sheet over the ground. Cave dwellers only spin sheets.
     */
    private void spinLargeWeb(ServerLevel level, @Nullable CoreBlockEntity core) {
        // LOADED is a set, so adding on every spin leaves a single entry.
        LOADED.add(this);
        // A guardian without a home or not ambushing leaves its current web as it is.
        if (home != null && ambushes()) {
            Predicate<BlockPos> mayTake = cell -> (core == null || !core.tendrilsKeepOff(cell))
                    && GuardianHeartwood.webCell(this, cell);
            double reach = 8.0;
            List<InfectedCarcassEntity> trees = level.getEntitiesOfClass(InfectedCarcassEntity.class,
                    new AABB(home).inflate(reach, 4.0, reach), tree -> tree.isAlive() && !tree.isRemoved());
            GuardianWeb.Plan plan = null;
            if (!livesInCaves()) {
                // The same two anchors are tried first, so a standing orb is refitted rather than
                // searched again.
                if (orb() && web.a() != null && web.b() != null) {
                    plan = GuardianWeb.orbOn(level, home, web.a(), web.b(), corePos, mayTake);
                }
                long now = level.getGameTime();
                // The orb search runs when there is no plan yet, when an orb could not be
                // refitted, or when a sheet's wait is over.
                if (plan == null && (web == null || orb() || now >= nextOrbLook)) {
                    // 1200 ticks is one minute at 20 ticks a second.
                    nextOrbLook = now + 1200L;
                    boolean heart = GuardianHeartwood.byTheHeart(this);
                    plan = GuardianWeb.orb(level, home,
                            GuardianWeb.anchors(level, home, 6, trees, heart ? corePos : null), heart, corePos, mayTake);
                }
            }
            if (plan == null) {
                plan = GuardianWeb.sheet(level, home, mayTake, trees);
            }
            lay(level, plan);
        }
    }

    /**
     * Brings the world in line with {@code plan}: removes its old cells the plan no longer holds,
     * places the hub and the cells, and remembers them. A null plan takes the web down.
     */
    private void lay(ServerLevel level, @Nullable GuardianWeb.Plan plan) {
        if (plan == null) {
            if (!largeWeb.isEmpty()) {
                clearLargeWeb(level);
            }
            return;
        }
        LongOpenHashSet want = new LongOpenHashSet();
        for (BlockPos cell : plan.cells()) {
            want.add(cell.asLong());
        }
        // Set before any removal, so largeWebBroken ignores the cells this pass removes; the
        // finally clears it even if a block change throws.
        takingDown = true;
        try {
            // Iterates a copy of the list, since the list is only replaced after all blocks are
            // placed.
            for (long key : largeWeb.toLongArray()) {
                if (!want.contains(key)) {
                    BlockPos pos = BlockPos.of(key);
                    // Only a cell that is still a large web block is removed; unloaded chunks are
                    // skipped, not read.
                    if (level.hasChunkAt(pos) && LargeSapWebBlock.is(level.getBlockState(pos))) {
                        level.removeBlock(pos, false);
                    }
                }
            }
            BlockState hubState = LargeSapWebHubBlock.hub(plan.plane(), webShown);
            BlockState there = level.getBlockState(plan.hub());
            if (!there.equals(hubState)) {
                // Flag 2 only sends the change to clients, and is used when one hub state replaces
                // another; flag 3 also updates neighbours, and is used when a different block is
                // replaced.
                level.setBlock(plan.hub(), hubState, there.getBlock() instanceof LargeSapWebHubBlock ? 2 : 3);
            }
            if (level.getBlockEntity(plan.hub()) instanceof LargeWebBlockEntity hub
                    && !hub.same(plan.kind(), plan.strands())) {
                hub.set(plan.kind(), plan.strands(), plan.spots(), plan.ux(), plan.uz(), plan.centre(), plan.radius());
            }
            BlockState cell = LargeSapWebBlock.cell(plan.plane());
            for (BlockPos pos : plan.cells()) {
                // The hub was placed above with its own state.
                if (pos.equals(plan.hub())) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (!state.equals(cell)) {
                    level.setBlock(pos, cell, LargeSapWebBlock.is(state) ? 2 : 3);
                }
            }
        } finally {
            takingDown = false;
        }
        // The bookkeeping is replaced only after placement; it includes the hub cell.
        largeWeb.clear();
        largeWebSet.clear();
        for (BlockPos pos : plan.cells()) {
            largeWeb.add(pos.asLong());
            largeWebSet.add(pos.asLong());
        }
        // The thought fires only when the kind or hub changes, so refits of the same web stay
        // quiet.
        if (web == null || web.kind() != plan.kind() || !web.hub().equals(plan.hub())) {
            UnitMind.think(this,
                    plan.kind() == LargeWebBlockEntity.Kind.ORB
                    ? "Strung its large web, an orb " + Math.round(plan.radius() * 2.0) + " blocks across between "
                    + anchorName(plan.a()) + " and " + anchorName(plan.b()) + " (" + plan.cells().size() + " cells)"
                    : "Spun its large web, a sheet over the ground (" + plan.cells().size()
                    + " cells; no two anchors near)", plan.hub());
        }
        web = plan;
    }

    /** How an anchor reads in the guardian's thoughts. */
    private static String anchorName(@Nullable GuardianWeb.Anchor anchor) {
        if (anchor == null) {
            return "nothing";
        }
        return switch (anchor.kind()) {
            case TRUNK -> "a trunk";
            case POST -> "a post";
            case WALL -> "a wall";
            case SHELL -> "the shell";
            case TREE -> "an Ascended Tree";
            case STRAND -> "a strand from the roof";
        };
    }

    /** Shows or hides its large web, updating the hub block when it is loaded. */
    private void setWebShown(ServerLevel level, boolean shown) {
        webShown = shown;
        // With the hub unloaded only the field changes; the next lay places the hub with it.
        if (web != null && level.isLoaded(web.hub())) {
            BlockState state = level.getBlockState(web.hub());
            if (state.getBlock() instanceof LargeSapWebHubBlock
                    && state.getValue(LargeSapWebHubBlock.SHOWN) != shown) {
                level.setBlock(web.hub(), state.setValue(LargeSapWebHubBlock.SHOWN, shown), 2);
            }
        }
    }

    /** Something touched its web: it shows for {@link #webShownTicks} from now. */
    private void webTouchedShow(ServerLevel level) {
        // Each touch pushes the deadline out; the block changes only on the first show.
        webShownUntil = level.getGameTime() + webShownTicks();
        if (!webShown) {
            setWebShown(level, true);
        }
    }

    /**
     * The highest open cell over a sturdy floor within {@code reach} blocks up or down of
     * {@code near}, or null if none or a chunk is not loaded.
     */
    @Nullable
    static BlockPos groundCell(ServerLevel level, BlockPos near, int reach) {
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Scans top down, so the first hit is the highest.
        for (int dy = reach; dy >= -reach; dy--) {
            cell.set(near.getX(), near.getY() + dy, near.getZ());
            // One unloaded cell in the column ends the whole search with null.
            if (!level.hasChunkAt(cell)) {
                return null;
            }
            BlockState state = level.getBlockState(cell);
            // && binds tighter than ||, so a cell is open when it is air, a sap web, or a
            // replaceable block with no fluid in it.
            boolean open = state.isAir() || SapWebBlock.sapWeb(state)
                    || state.canBeReplaced() && state.getFluidState().isEmpty();
            BlockPos below = cell.below();
            if (open && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return cell.immutable();
            }
        }
        return null;
    }

    /** Removes every cell of its large web and forgets the plan. */
    private void clearLargeWeb(ServerLevel level) {
        if (!largeWeb.isEmpty()) {
            UnitMind.think(this, "Took its large web down (" + largeWeb.size() + " cells)", home);
        }
        takingDown = true;
        try {
            for (long key : largeWeb.toLongArray()) {
                BlockPos pos = BlockPos.of(key);
                if (level.hasChunkAt(pos) && LargeSapWebBlock.is(level.getBlockState(pos))) {
                    level.removeBlock(pos, false);
                }
            }
        } finally {
            takingDown = false;
        }
        largeWeb.clear();
        largeWebSet.clear();
        web = null;
        // A cleared web is next laid with its hub hidden.
        webShown = false;
    }

    /**
     * A large web cell at {@code pos} broke: its owner forgets the cell, drops what was stuck,
     * and either takes the whole web down (the hub broke) or cuts the strand at the hub.
     */
    public static void largeWebBroken(ServerLevel level, BlockPos pos) {
        long key = pos.asLong();
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.largeWebSet.contains(key)) {
                // The guardian's own removals, made while takingDown is set, end the hook here,
                // before the cell is forgotten and before any other guardian is checked.
                if (guardian.takingDown) {
                    return;
                }
                // rem removes the key by value, not by index.
                guardian.largeWeb.rem(key);
                guardian.largeWebSet.remove(key);
                if (guardian.stuck.isEmpty()) {
                    UnitMind.think(guardian, "Its large web was broken: it spins it again at home", pos);
                }
                guardian.dropStuck(level, Vec3.atCenterOf(pos), "Its large web was broken at " + pos.toShortString());
                GuardianWeb.Plan web = guardian.web;
                // Breaking the hub takes the whole web down; any other cell only cuts that strand
                // at the hub.
                if (web != null && pos.equals(web.hub())) {
                    guardian.clearLargeWeb(level);
                } else if (web != null && level.isLoaded(web.hub())
                        && level.getBlockEntity(web.hub()) instanceof LargeWebBlockEntity hub) {
                    hub.cut(pos);
                }
                return;
            }
        }
    }

}
