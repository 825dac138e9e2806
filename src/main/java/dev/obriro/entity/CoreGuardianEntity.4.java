package dev.obriro.entity;
import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.UnitMind;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    /** What the Guardian is doing. */
    public enum State {
        FEEDING,
        CHRYSALIS,
        HOME,
        POUNCE,
        DRAG,
        FIGHT,
        DOWNED,
        REVIVING,
        FORAGE,
        SPIN,
        HUNT,
        DIG
    }

    private static final EntityDataAccessor<Boolean> DATA_HIDDEN =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CROUCH =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean perched;

    @Nullable
    private BlockPos perch;

    /** Every loaded Guardian, for the pit-lid callbacks below. */
    private static final Set<CoreGuardianEntity> LOADED;

    /** Body to the Guardian that has it pinned. */
    private static final Map<LivingEntity, CoreGuardianEntity> PINNED;

    private BlockPos corePos;
    private int stateTicks;
    @Nullable
    private BlockPos home;
    private final LongArrayList largeWeb = new LongArrayList();
    @Nullable
    private LivingEntity prey;
    @Nullable
    private LivingEntity held;
    @Nullable
    private Entity meal;
    private int webWait;
    private boolean heldForShowcase;
    private boolean homeHeldForTests;
    private long nextHomeLook;
    @Nullable
    private Vec3 lastWayHome;
    private int noGain;
    @Nullable
    private LivingEntity quarry;
    @Nullable
    private BlockPos quarryWeb;
    private boolean quarryFromPit;
    @Nullable
    private GuardianLair.Plan dig;
    @Nullable
    private GuardianLair.Plan lair;
    private int digWait;
    @Nullable
    private GuardianPit.Pit pit;
    @Nullable
    private GuardianPit.Pit pitDig;
    /** Game time the pit's lid opened at, or -1 while it is whole. */
    private long lidOpenAt = -1L;
    private long nextPitLook;
    /** Set while the Guardian opens its own lid, so the broken cells are not reported. */
    private boolean lidQuiet;
    private int lidsSprung;
    private boolean descending;
    private final GuardianWarden warden = new GuardianWarden(this);

    record Home(BlockPos cell, double score) {}

    private void homeStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        // Warden Guardians roam and never keep to the home, web or pit routine below.
        if (GuardianWarden.is(this)) {
            nomadStep(level, core);
            return;
        }
        if (core != null) {
            lookForHome(level, core);
        }
        if (state() != State.HOME) {
            return;
        }
        // The forage check runs only on every 10th tick.
        if (core != null && !cocooning() && stateTicks % 10 == 0 && goForage(level, core)) {
            return;
        }
        if (home == null) {
            setHidden(false);
            stop();
            return;
        }
        // A pit that already exists is watched even while the Guardian is away. A new pit is
        // planned only once it is home.
        if (livesInCaves() && pit != null && pitStep(level, core)) {
            return;
        }
        if (!atHome()) {
            setHidden(false);
            if (!descending && !startDescent()) {
                if (!climbOrb()) {
                    goTo(wayHome(), 1.0);
                }
            } else {
                descend();
            }
            return;
        }
        descending = false;
        resetProgress();
        if (orb()) {
            sitOnOrb();
        } else {
            stop();
        }
        // The large web is respun when empty and every 100 ticks.
        if (largeWeb.isEmpty() || stateTicks % 100 == 0) {
            spinLargeWeb(level, core);
        }
        if (livesInCaves() && pit == null && pitStep(level, core)) {
            return;
        }
        // The thought is logged only when the Guardian first hides, not on every tick.
        if (!entityData.get(DATA_HIDDEN)) {
            UnitMind.think(this, "Lying in wait on its large web", home);
        }
        setHidden(true);
        if (ambushStep(level)) {
            return;
        }
        // The web timer counts down only on ticks that reach this point at home.
        if (core != null && spinsWebs() && !cocooning() && --webWait <= 0) {
            webWait = webRegenTicks();
            goSpin(level, core);
        }
    }

    private void nomadStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (core != null) {
            warden.roam(level, core, homeHeldForTests);
        }
        setHidden(false);
        descending = false;
        if (home == null) {
            stop();
            return;
        }
        if (core != null && warden.tend(level, core)) {
            stop();
            resetProgress();
            return;
        }
        if (!cocooning() && stateTicks % 10 == 0 && huntOnSight(level)) {
            return;
        }
        if (!atHome()) {
            goTo(wayHome(), 1.0);
            return;
        }
        stop();
        resetProgress();
    }

    /** Starts a hunt on the nearest free prey in range that it can see. */
    private boolean huntOnSight(ServerLevel level) {
        double range = GuardianWarden.huntRange();
        // The search reaches only 3 blocks up and down. The distance filter then trims the box to
        // a sphere.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range, 3.0, range),
                candidate -> preyable(candidate) && !PINNED.containsKey(candidate)
                        && distanceToSqr(candidate) <= range * range);
        if (near.isEmpty()) {
            return false;
        }
        // The nearest prey it can see wins; hidden prey is skipped for the next one.
        near.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (LivingEntity body : near) {
            if (!hasLineOfSight(body)) {
                continue;
            }
            quarry = body;
            quarryWeb = null;
            quarryFromPit = false;
            setHidden(false);
            resetProgress();
            setState(State.HUNT);
            playSound(SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
            UnitMind.think(this,
                    "Saw " + body.getName().getString() + " " + Math.round(distanceTo(body))
                    + " blocks off: stalking it", body.blockPosition());
            return true;
        }
        return false;
    }

    void restAt(BlockPos cell) {
        home = cell.immutable();
        resetProgress();
    }

    private boolean goForage(ServerLevel level, CoreBlockEntity core) {
        if (mealsWanted() == 0) {
            return false;
        }
        Entity found = findMeal(level, core);
        if (found == null) {
            return false;
        }
        meal = found;
        setHidden(false);
        resetProgress();
        setState(State.FORAGE);
        UnitMind.think(this, "Hurt: out to eat " + found.getName().getString(), found.blockPosition());
        return true;
    }

    /**
     * Picks the Guardian's home: a bloom perch when it has one, otherwise a lair (cave dwellers),
     * a heartwood home or a plain home near the Core. Fallback homes score 10000 worse.
     */
    private void lookForHome(ServerLevel level, CoreBlockEntity core) {
        if (!homeHeldForTests && !cocooning()) {
            // The bloom perch is refreshed every 20 ticks, or at once when there is none.
            if (perch == null || stateTicks % 20 == 0) {
                perch = core.bloom().perchFor(core, guardianLevel());
            }
            // A perch overrides everything else and also switches off cave dwelling.
            perched = perch != null;
            if (perched) {
                if (!perch.equals(home)) {
                    moveHome(level, perch);
                }
                return;
            }
            long now = level.getGameTime();
            boolean due = home == null || now >= nextHomeLook;
            if (!due && stateTicks % 100 != 0) {
                return;
            }
            boolean caves = livesInCaves();
            boolean heart = GuardianHeartwood.is(this);
            double current = home == null ? -1.0
                    : caves ? lairScoreOrSurface(level, core, home)
                    : heart ? heartScoreOrOut(level, core, home) : homeScore(level, core, home, this);
            // An existing valid home is kept between searches. The exception is a plain surface
            // home scoring 4000 or more, which is re-checked on every 100th tick.
            if (!due && current >= 0.0 && (caves || heart || current < 4000.0)) {
                return;
            }
            // 600 ticks is the 30 s retry named in the message below.
            nextHomeLook = now + 600L;
            Home found = caves ? GuardianLair.bestLair(level, core, this)
                    : heart ? GuardianHeartwood.bestHome(level, core) : bestHome(level, core, this);
            if (heart && found == null) {
                found = bestHome(level, core, this);
                if (found != null) {
                    // Lower scores are better. The 10000 added to fallback homes ranks them below
                    // any real heartwood home.
                    found = new Home(found.cell(), found.score() + 10000.0);
                }
            }
            if (caves && found == null) {
                // Scores under 10000 are real lairs, not surface fallbacks, so a cave dweller
                // keeps a real lair rather than digging a new one.
                if (current >= 0.0 && current < 10000.0) {
                    return;
                }
                if (goDig(level, core)) {
                    return;
                }
                found = bestHome(level, core, this);
                if (found != null) {
                    found = new Home(found.cell(), found.score() + 10000.0);
                }
            }
            if (found == null && home == null) {
                UnitMind.think(this, "No home it can take near the Core yet: it looks again in 30 s", null);
            }
            if (found != null && !found.cell().equals(home)) {
                // A new home must score at least 6 lower than the current one. This stops the
                // Guardian hopping between near-equal homes.
                if (current < 0.0 || found.score() + 6.0 <= current) {
                    moveHome(level, found.cell());
                }
                return;
            }
            return;
        }
    }

    public boolean livesInCaves() {
        return guardianLevel() == 2 && !perched;
    }

    public boolean crouching() {
        return entityData.get(DATA_CROUCH);
    }

    public boolean perched() {
        return perched;
    }

    private double heartScoreOrOut(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        double heartScore = GuardianHeartwood.homeScore(level, core, cell);
        if (heartScore >= 0.0) {
            return heartScore;
        }
        double out = homeScore(level, core, cell, this);
        // -1 marks a cell that serves as neither kind of home.
        return out < 0.0 ? -1.0 : out + 10000.0;
    }

    private double lairScoreOrSurface(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        double lairScore = GuardianLair.lairScore(level, core, cell, this);
        if (lairScore >= 0.0) {
            return lairScore;
        }
        double surface = homeScore(level, core, cell, this);
        return surface < 0.0 ? -1.0 : surface + 10000.0;
    }

    public boolean atHome() {
        if (orb()) {
            // 0.1225 is 0.35 squared, so on an orb the Guardian counts as home only within 0.35
            // blocks of the seat.
            return position().distanceToSqr(seat()) <= 0.12249999999999998;
        }
        Vec3 spot = homeSpot();
        // 1.44 is 1.2 squared: within 1.2 blocks across and 2.5 blocks up or down of the home
        // spot.
        return flatDistanceSqr(position(), spot) <= 1.44 && Math.abs(getY() - spot.y) <= 2.5;
    }

    private Vec3 wayHome() {
        Vec3 spot = homeSpot();
        if (home == null) {
            return spot;
        }
        if (lair != null && home.equals(lair.home())) {
            // On the lair's way the Guardian heads for the home spot. Off it, the Guardian first
            // lines up with the way.
            return freshWay(lair.onWay(position()) ? spot : lair.lineUp(position()));
        }
        // A cave dweller more than 2.5 blocks above its home first walks, at its own height, to
        // the descent point.
        if (livesInCaves() && !(getY() - spot.y <= 2.5)) {
            Vec3 over = descentPoint();
            return new Vec3(over.x, getY(), over.z);
        }
        return spot;
    }

    /** Resets the progress watch whenever the target moves by more than a block. */
    private Vec3 freshWay(Vec3 to) {
        // Progress is reset only when the target moves more than a block, and not when the first
        // target is set.
        if (lastWayHome == null || lastWayHome.distanceToSqr(to) > 1.0) {
            if (lastWayHome != null) {
                resetProgress();
            }
            lastWayHome = to;
        }
        return to;
    }

    /** The point above the home, pushed out to at least 12 blocks from the Core's column. */
    private Vec3 descentPoint() {
        Vec3 spot = homeSpot();
        if (corePos == null) {
            return spot;
        }
        double cx = corePos.getX() + 0.5;
        double cz = corePos.getZ() + 0.5;
        double dx = spot.x - cx;
        double dz = spot.z - cz;
        double r = Math.sqrt(dx * dx + dz * dz);
        double out = 12.0;
        if (r >= out) {
            return spot;
        }
        // If the spot sits on the Core's column the direction is undefined, so +x is taken to
        // avoid dividing by zero.
        if (r < 0.001) {
            dx = 1.0;
            dz = 0.0;
            r = 1.0;
        }
        // This pushes the point out along the line from the Core's column to the spot. With the
        // Core centre at x 0.5 and the spot 3 blocks east, the result is 12 blocks east at the
        // spot's height.
        return new Vec3(cx + dx / r * out, spot.y, cz + dz / r * out);
    }

    private boolean startDescent() {
        // Lair homes are reached by their dug way, so they never use the straight drop.
        if (livesInCaves() && home != null && (lair == null || !home.equals(lair.home()))
                && !(getY() - homeSpot().y <= 2.5)) {
            // 2.25 is 1.5 squared: the drop starts only within 1.5 blocks across of the descent
            // point. Until then it walks there normally.
            if (flatDistanceSqr(position(), descentPoint()) > 2.25) {
                return false;
            }
            descending = true;
            UnitMind.think(this, "Down to its lair in the cave at " + home.toShortString(), home);
            return true;
        }
        return false;
    }

    /** Moves straight down through the ground, then across to the home spot, without physics. */
    private void descend() {
        Vec3 spot = homeSpot();
        Vec3 over = descentPoint();
        // The Guardian first sinks to the spot's height under the descent point, then moves across
        // to the spot itself.
        Vec3 to = Math.abs(getY() - spot.y) > 0.05 ? new Vec3(over.x, spot.y, over.z) : spot;
        Vec3 here = position();
        Vec3 step = to.subtract(here);
        double length = step.length();
        stop();
        // Without physics the Guardian passes through solid ground. Physics comes back only when
        // it reaches the spot.
        noPhysics = true;
        // It moves at most 0.2 blocks per tick and snaps to the target on the last step.
        setPos(length <= 0.2 ? to : here.add(step.scale(0.2 / length)));
        setDeltaMovement(Vec3.ZERO);
        // The identity check works because the target is only ever the spot object itself on the
        // second leg.
        if (to == spot && length <= 0.2) {
            noPhysics = false;
            descending = false;
        }
    }

    private boolean goDig(ServerLevel level, CoreBlockEntity core) {
        GuardianLair.Plan plan = GuardianLair.planLair(level, core);
        if (plan == null) {
            return false;
        }
        dig = plan;
        digWait = 0;
        setHidden(false);
        resetProgress();
        setState(State.DIG);
        UnitMind.think(this,
                "No cave under the Core: digging a lair "
                + (corePos == null ? 0 : corePos.getY() - plan.chamber().getY()) + " blocks under it, its mouth at "
                + plan.mouth().toShortString(), plan.mouth());
        return true;
    }

    private void digStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        GuardianLair.Plan plan = dig;
        // The dig is abandoned after 6000 ticks in this state. With nothing left to dig it ends
        // without a logged reason.
        if (plan == null && pitDig == null || core == null || stateTicks > 6000) {
            endDig(plan == null && pitDig == null ? null : "it took too long");
            return;
        }
        if (plan == null) {
            pitDigStep(level, core);
            return;
        }
        BlockPos next = plan.next(level);
        if (next == null) {
            dig = null;
            moveHome(level, plan.home());
            lair = plan;
            resetProgress();
            UnitMind.think(this, "Dug its lair under the Core: home at " + plan.home().toShortString(), plan.home());
            // Once the lair is finished, a pit trap is tried straight away at its mouth.
            GuardianPit.Planned planned = GuardianPit.atMouth(level, core, plan.mouth(), plan.way());
            if (planned.pit() != null) {
                goDigPit(planned.pit());
                return;
            }
            UnitMind.think(this, "No pit trap at its lair's mouth: " + planned.why(), plan.mouth());
            // 600 ticks is the 30 s between pit searches.
            nextPitLook = level.getGameTime() + 600L;
            setState(State.HOME);
            return;
        }
        if (!GuardianLair.diggable(level, core, next, level.getBlockState(next))) {
            endDig("it may not dig " + next.toShortString());
            return;
        }
        Vec3 at = Vec3.atCenterOf(next);
        // The 0.65 offset measures reach from above the feet. Once noGain reaches 40 it stops
        // walking and digs from where it stands, even out of reach.
        if (position().add(0.0, 0.6499999761581421, 0.0).distanceTo(at) > 4.5 && noGain < 40) {
            digWait = 0;
            goTo(plan.onWay(position()) ? plan.standFor(next) : Vec3.atBottomCenterOf(plan.mouth()), 1.0);
            return;
        }
        stop();
        // The conversion from radians to degrees, minus 90, turns the direction into an entity
        // yaw.
        face((float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875) - 90.0F);
        // One block breaks every second tick.
        if (++digWait < 2) {
            return;
        }
        digWait = 0;
        swing(InteractionHand.MAIN_HAND);
        level.destroyBlock(next, false, this);
        resetProgress();
    }

    private void endDig(@Nullable String why) {
        if (why != null) {
            UnitMind.think(this, "Stopped digging its lair: " + why, null);
        }
        dig = null;
        pitDig = null;
        resetProgress();
        // Zero forces a fresh home search on the next look.
        nextHomeLook = 0L;
        setState(State.HOME);
    }

    @Nullable
    private GuardianPit.Planned planPit(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (livesInCaves() && home != null) {
            if (lair != null && home.equals(lair.home())) {
                return GuardianPit.atMouth(level, core, lair.mouth(), lair.way());
            }
            if (core != null && GuardianLair.lairScore(level, core, home, this) >= 0.0) {
                return GuardianPit.inCave(level, core, home);
            }
            return null;
        }
        return null;
    }

    /**
     * Plans, repairs and watches the pit trap. Returns true when the Guardian went off to dig or
     * hunt because of it.
     */
    private boolean pitStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        long now = level.getGameTime();
        if (pit == null) {
            if (now >= nextPitLook && !cocooning()) {
                nextPitLook = now + 600L;
                GuardianPit.Planned planned = planPit(level, core);
                if (planned == null) {
                    return false;
                }
                if (planned.pit() == null) {
                    UnitMind.think(this, "No pit trap at its lair: " + planned.why(), home);
                    return false;
                }
                goDigPit(planned.pit());
                return true;
            }
            return false;
        }
        if (stateTicks % 10 != 0) {
            return false;
        }
        // A pit with cells still to dig, for example after blocks were put back, sends the
        // Guardian to dig again.
        if (pit.next(level) != null) {
            goDigPit(pit);
            return true;
        }
        if (!cocooning()) {
            List<LivingEntity> fallen = GuardianPit.bodies(level, pit,
                    body -> preyable(body) && !PINNED.containsKey(body));
            if (!fallen.isEmpty()) {
                huntInPit(fallen.get(0), "lies in its pit");
                return true;
            }
        }
        if (pit.whole(level)) {
            // A whole lid clears the open timer. It is respun every 100 ticks so it keeps passing
            // for the rim's ground.
            lidOpenAt = -1L;
            if (stateTicks % 100 == 0) {
                GuardianPit.spin(level, pit, GuardianPit.rimGround(level, pit));
            }
            return false;
        }
        if (lidOpenAt < 0L) {
            lidOpenAt = now;
        }
        // The lid is respun only after the respin delay and only while no body of any kind lies in
        // the pit.
        if (now - lidOpenAt >= lidRespinTicks() && GuardianPit.bodies(level, pit, body -> true).isEmpty()) {
            SilkLidBlock.Ground ground = GuardianPit.rimGround(level, pit);
            int spun = GuardianPit.spin(level, pit, ground);
            lidOpenAt = -1L;
            if (spun > 0) {
                UnitMind.think(this,
                        "Spun its pit's lid back (" + spun + " cell(s), passing for " + ground.getSerializedName() + ")",
                        pit.northWest());
            }
            return false;
        }
        return false;
    }

    private void goDigPit(GuardianPit.Pit plan) {
        pitDig = plan;
        dig = null;
        digWait = 0;
        setHidden(false);
        resetProgress();
        setState(State.DIG);
        UnitMind.think(this,
                "Digging its pit trap (2 x 2, " + plan.depth() + " deep) at " + plan.northWest().toShortString(),
                plan.northWest());
    }

    private void pitDigStep(ServerLevel level, CoreBlockEntity core) {
        GuardianPit.Pit plan = pitDig;
        BlockPos next = plan.next(level);
        if (next == null) {
            pitDig = null;
            pit = plan;
            SilkLidBlock.Ground ground = GuardianPit.rimGround(level, plan);
            GuardianPit.spin(level, plan, ground);
            lidOpenAt = -1L;
            resetProgress();
            setState(State.HOME);
            UnitMind.think(this,
                    "Dug its pit trap and spun its silk lid over it, passing for " + ground.getSerializedName(),
                    plan.northWest());
            return;
        }
        BlockState state = level.getBlockState(next);
        // An undiggable cell drops the pit plan, and no new plan is made for 600 ticks.
        if (!GuardianPit.diggable(level, core, next, state)) {
            pit = null;
            nextPitLook = level.getGameTime() + 600L;
            endDig("it may not dig its pit at " + next.toShortString());
            return;
        }
        Vec3 at = Vec3.atCenterOf(next);
        // The reach here is 6.5 blocks, against 4.5 for the lair, and the Guardian always walks to
        // the pit's stand cell.
        if (position().add(0.0, 0.6499999761581421, 0.0).distanceTo(at) > 6.5 && noGain < 40) {
            digWait = 0;
            goTo(Vec3.atBottomCenterOf(plan.stand()), 1.0);
            return;
        }
        stop();
        face((float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875) - 90.0F);
        if (++digWait < 2) {
            return;
        }
        digWait = 0;
        swing(InteractionHand.MAIN_HAND);
        level.destroyBlock(next, false, this);
        resetProgress();
    }

    /** A body stepped on a silk lid: springs the owning Guardian's pit, or just opens the lid. */
    public static void lidStepped(ServerLevel level, BlockPos pos, LivingEntity body) {
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.pit != null && guardian.pit.lidCell(pos)) {
                guardian.lidSprung(level, body);
                return;
            }
        }
        // A lid no loaded Guardian owns just opens around the cell.
        GuardianPit.openAround(level, pos);
    }

    public static void lidBroken(ServerLevel level, BlockPos pos) {
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.pit != null && guardian.pit.lidCell(pos)) {
                // Cells the Guardian breaks itself are not reported, and no other Guardian is
                // checked.
                if (guardian.lidQuiet) {
                    return;
                }
                // The earliest break time is kept, so later breaks do not delay the respin.
                if (guardian.lidOpenAt < 0L) {
                    guardian.lidOpenAt = level.getGameTime();
                }
                UnitMind.think(guardian, "A cell of its pit's lid went at " + pos.toShortString(), pos);
                return;
            }
        }
    }

    private void lidSprung(ServerLevel level, LivingEntity body) {
        GuardianPit.Pit trap = pit;
        List<LivingEntity> falling = new ArrayList<>(GuardianPit.onLid(level, trap));
        // The body that stepped on the lid is added once if the lid scan missed it.
        if (!falling.contains(body)) {
            falling.add(body);
        }
        // The finally block clears the flag even if opening throws, so later breaks are still
        // reported.
        lidQuiet = true;
        int opened;
        try {
            opened = GuardianPit.open(level, trap.lid());
        } finally {
            lidQuiet = false;
        }
        // If no cell opened, nothing is dropped and the spring is not counted.
        if (opened == 0) {
            return;
        }
        GuardianPit.dropIn(trap, falling);
        lidOpenAt = level.getGameTime();
        lidsSprung++;
        if (!heldForShowcase && isAlive()) {
            UnitMind.think(this, "Its pit's lid gave way under " + body.getName().getString(), trap.northWest());
            // Only free prey that this Guardian is not already holding, eating or hunting is
            // chased.
            if (preyable(body) && !PINNED.containsKey(body) && body != held && body != prey && body != quarry) {
                if (state() == State.HOME && home != null && !cocooning()) {
                    huntInPit(body, "fell into its pit");
                    return;
                }
                // Busy elsewhere: the Core sends its web squad to the pit instead.
                CoreBlockEntity core = (CoreBlockEntity) obriRo$getCore(level).orElse(null);
                if (core != null) {
                    core.phase8Creatures()
                            .webSquad(core, level, trap.northWest(), body,
                            "its Guardian is "
                            + (cocooning() ? "cocooning a catch" : state().name().toLowerCase(Locale.ROOT)));
                }
                return;
            }
            return;
        }
    }
}
