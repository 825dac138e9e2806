package dev.obriro.entity;
import dev.obriro.block.StalkBarkBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Guardian: a wall-climbing creature bound to a Core. Its behaviour is a state machine
 * over {@link State}: feeding, the chrysalis, home, foraging, spinning, hunting, fighting and more.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {
    /** Synced crouch flag, set while the colony's bloom hushes this Guardian. */
    private static final EntityDataAccessor<Boolean> DATA_CROUCH =
        SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private boolean perched;
    /** The face this Guardian clings to, as its 3D data value, or -1 when none. */
    private static final EntityDataAccessor<Byte> DATA_WALL =
        SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);

    public enum State {
        FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG
    }

    /** The web's hub cell, or absent when there is no home with a standing large web. */
    private static final EntityDataAccessor<java.util.Optional<BlockPos>> DATA_WEB_HUB;

    /** The web's facing as {@code atan2(nz, nx)} while this Guardian is on the orb web; NaN otherwise. */
    private static final EntityDataAccessor<Float> DATA_WEB_FACING;

    /** Withering clock; while it runs, the Guardian does nothing else. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** Guardians known to be loaded; each adds itself on spawn and on every server tick. */
    private static final Set<CoreGuardianEntity> LOADED;
    @Nullable private BlockPos corePos;
    /** The owning Core's id. */
    private UUID coreId;
    private int targetLevel = 1;
    private int stateTicks;
    @Nullable private BlockPos home;
    /** The large web's cells. */
    private final LongArrayList largeWeb = new LongArrayList();
    /** The planned web: its hub and facing. */
    @Nullable private GuardianWeb.Plan web;
    /** On the orb web this tick; reset each tick before the state step. */
    private boolean onOrb;
    private boolean wasOnOrb;
    /** Set when the large web is to be cleared on the next tick. */
    private boolean oldWeb;
    private boolean webShown;
    private long webShownUntil;
    /** Items stuck in the web. */
    private final List<ItemStack> stuck = new ArrayList<>();
    /** The entity being dragged. */
    @Nullable private LivingEntity held;
    /** The entity pinned after a pounce. */
    @Nullable private LivingEntity pinned;
    /** The pinned entity's id, kept while the entity itself is not at hand. */
    @Nullable private UUID pinnedId;
    /** Ticks until the next bite. */
    private int biteCooldown;
    /** Ticks of healing left, at {@link #healPerTick} each. */
    private int healLeft;
    private float healPerTick;
    /** Held still for a showcase. */
    private boolean heldForShowcase;
    /** The horizontal face this Guardian clings to, or null. */
    @Nullable private Direction wall;
    private int skirtTicks;
    /** The wall a Guardian born from a growth is emerging on, or null once it has emerged. */
    @Nullable private Direction emergeFace;
    private int emergeTicks;
    /** Ticks an emerging Guardian holds still at its exit before it starts to climb. */
    private int emergeHold = 20;
    @Nullable private Vec3 emergeAt;
    /** The last tick this Guardian was on the ground. */
    private int groundTick;
    /** Closest distance yet reached toward the current goal; {@link #noGain} counts ticks without progress. */
    private double bestDistance = Double.MAX_VALUE;
    private int noGain;
    private final GuardianWarden warden = new GuardianWarden(this);
    /** Showcase only: the two walk endpoints; both null in the colony. */
    @Nullable private Vec3 walkA;
    @Nullable private Vec3 walkB;

    /** Spawns a feeding Guardian at a cell for the given Core, or returns null if it could not be added. */
    @Nullable
    public static CoreGuardianEntity make(ServerLevel level, CoreBlockEntity core, BlockPos cell, int targetLevel) {
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return null;
        }
        guardian.corePos = core.seat().immutable();
        guardian.coreId = core.coreId();
        // Out-of-range requests become level 1 or level 4.
        guardian.targetLevel = Mth.clamp(targetLevel, 1, 4);
        guardian.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
        guardian.setState(State.FEEDING);
        // On failure nothing has been registered yet, so neither LOADED nor the Core keeps a
        // Guardian that does not exist.
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        LOADED.add(guardian);
        core.phase8Creatures().addGuardian(core, guardian.getUUID());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(cell.below())),
            guardian.getX(), guardian.getY() + 0.3, guardian.getZ(), 40, 0.8, 0.2, 0.8, 0.08);
        UnitMind.think(guardian, "Made to become a Guardian "
            + roman(guardian.targetLevel) + ": fed up to " + guardian.goal() + " meals in "
            + (guardian.feedTicks() / 20) + " s", null);
        return guardian;
    }

    /**
     * Spawns a Guardian climbing out of a growth onto the shell's wall: it starts flush on the
     * wall, turned away from it, holds at the exit for a while and then climbs.
     */
    @Nullable
    public static CoreGuardianEntity bornFromGrowth(ServerLevel level, CoreBlockEntity core,
                                                     Vec3 at, Direction wall, int targetLevel) {
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return null;
        }
        guardian.corePos = core.seat().immutable();
        guardian.coreId = core.coreId();
        guardian.targetLevel = Mth.clamp(targetLevel, 1, 4);
        float yaw = wall.getOpposite().toYRot();
        guardian.moveTo(at.x, at.y - 0.65F, at.z, yaw, 0.0f);
        guardian.face(yaw);
        // Step toward the shell's centre until the body fully fits.
        Vec3 in = new Vec3(core.seat().getX() + 0.5 - at.x, 0, core.seat().getZ() + 0.5 - at.z);
        // This skips normalizing a near-zero vector, which would give NaN when the point lies on
        // the seat's centre column.
        if (in.lengthSqr() > 0.0001) {
            in = in.normalize().scale(0.25);
        }
        // At most 8 steps of 0.25, that is 2 blocks inward. The body may still collide after that.
        for (int s = 0; s < 8 && !level.noCollision(guardian, guardian.getBoundingBox()); s++) {
            guardian.setPos(guardian.getX() + in.x, guardian.getY(), guardian.getZ() + in.z);
        }
        double gap = guardian.gapTo(wall, 2.5, true, false);
        // Moves the body against the wall with 0.01 to spare. Gaps of 0.02 or less, and negative
        // gaps, leave the position as it is.
        if (gap > 0.02) {
            guardian.setPos(guardian.getX() + wall.getStepX() * (gap - 0.01),
                guardian.getY(), guardian.getZ() + wall.getStepZ() * (gap - 0.01));
        }
        guardian.setState(State.FEEDING);
        // Hold at the exit, then climb.
        guardian.emergeFace = wall;
        // This must match the 160 used in emergeHolding, which measures the hold from this
        // starting value.
        guardian.emergeTicks = 160;
        guardian.emergeAt = guardian.position();
        guardian.wall = wall;
        // Set before the entity is added, so the wall is part of its first synced state.
        guardian.entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        LOADED.add(guardian);
        core.phase8Creatures().addGuardian(core, guardian.getUUID());
        UnitMind.think(guardian, "Climbed out of its growth onto the shell's wall, to become a Guardian "
            + roman(guardian.targetLevel) + ": fed up to " + guardian.goal() + " meals in "
            + (guardian.feedTicks() / 20) + " s", null);
        return guardian;
    }

    /** Whether this Guardian is still emerging from its growth. */
    public boolean emerging() {
        return emergeFace != null;
    }

    /** The wall an emerging Guardian is climbing, or null. */
    @Nullable public Direction emergingFace() {
        return emergeFace;
    }

    private boolean emergeHolding() {
        // emergeTicks starts at 160 and counts down, so the Guardian holds for the first
        // emergeHold ticks. With the default 20, it holds while the count is 160 down to 141 and
        // climbs for the rest.
        return emergeFace != null && emergeAt != null && emergeTicks > 160 - emergeHold;
    }

    /** Set how long an emerging Guardian holds at its exit, clamped inside the emerge window. */
    public void emergeHoldForShowcase(int ticks) {
        // Keeping the hold between 1 and 159 leaves it shorter than the 160-tick window, so some
        // climbing time always remains. At 159 the hold lasts until the count reaches 1.
        emergeHold = Mth.clamp(ticks, 1, 159);
    }

    /** While holding at the exit, stay put at the exit point. */
    @Override
    public void travel(Vec3 input) {
        if (emergeHolding()) {
            setDeltaMovement(Vec3.ZERO);
            if (emergeAt != null && position().distanceToSqr(emergeAt) > 1.0E-6) {
                setPos(emergeAt);
            }
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        // While withering, nothing else runs, not even chunk tickets or the base entity tick.
        // Anything pinned or held is let go, on the server only.
        if (wither.tick()) {
            if (!level().isClientSide && (pinned != null || pinnedId != null || held != null)) {
                unpin();
                releaseHeld();
            }
            return;
        }
        ColonyChunkTickets.keep(this, coreId);
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (isDeadOrDying()) {
            wall = null;
            return;
        }
        LOADED.add(this);
        // The clearing asked for on an earlier tick happens here, before the web checks below.
        if (oldWeb) {
            oldWeb = false;
            clearLargeWeb(level);
        }
        // A Guardian that does not ambush keeps no large web: drop what is stuck in it and clear it.
        if (guardianLevel() > 0 && !ambushes() && (!largeWeb.isEmpty() || !stuck.isEmpty())) {
            dropStuck(level, home != null ? Vec3.atCenterOf(home) : position(), "No large web for a Guardian "
                + roman(guardianLevel()) + " (a nomad)");
            clearLargeWeb(level);
        }
        // Sync the web hub only while a home and its web stand.
        entityData.set(DATA_WEB_HUB, home != null && web != null && !largeWeb.isEmpty()
            ? java.util.Optional.of(web.hub()) : java.util.Optional.empty());
        // Hide the shown web once its time is up.
        if (webShown && level.getGameTime() >= webShownUntil) {
            setWebShown(level, false);
        }
        // A showcase hold also freezes the state clock, cooldowns and healing, since it returns
        // before them.
        if (heldForShowcase) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        // Brutes break weak blocks while fighting or hunting, and shove others aside.
        if (GuardianBrute.is(this)) {
            State now = state();
            if (now == State.FIGHT || now == State.HUNT) {
                GuardianBrute.breakWeak(this, level, core);
            }
            GuardianBrute.shove(this, level);
        }
        updateWall();
        // A showcase walk replaces the whole state machine, and stateTicks does not advance.
        if (walkA != null && walkB != null) {
            showcaseWalk();
            return;
        }
        stateTicks++;
        if (biteCooldown > 0) {
            biteCooldown--;
        }
        // Heal over time, paused while downed.
        if (healLeft > 0 && state() != State.DOWNED) {
            healLeft--;
            heal(healPerTick);
        }
        // Every 200 ticks, reapply the base health for the level and the brute's body.
        if (tickCount % 200 == 0) {
            ColonyConfig.baseHealth(this, healthForLevel());
            GuardianBrute.applyBody(this);
        }
        if (pinned != null || pinnedId != null) {
            pinStep(level);
        }
        // A hushed Guardian crouches and stands still, unless downed, reviving or in its chrysalis.
        boolean hushed = ColonyBloom.hushes(coreId, level);
        if (entityData.get(DATA_CROUCH) != hushed) {
            entityData.set(DATA_CROUCH, hushed);
        }
        // stateTicks and the bite cooldown still advance while hushed. Only a downward fall is
        // kept, so a hushed Guardian never rises.
        if (hushed && state() != State.DOWNED && state() != State.REVIVING && state() != State.CHRYSALIS) {
            stop();
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            return;
        }
        // State steps set onOrb while on the web, and the value from the previous tick shows
        // whether the web was just left.
        wasOnOrb = onOrb;
        onOrb = false;
        switch (state()) {
            case FEEDING -> feedStep(level, core);
            case CHRYSALIS -> chrysalisStep(core);
            case HOME -> homeStep(level, core);
            case POUNCE -> pounceStep(level);
            case DRAG -> dragStep(level);
            case FIGHT -> fightStep(level);
            case DOWNED -> downedStep(level, core);
            case REVIVING -> revivingStep();
            case FORAGE -> forageStep(level, core);
            case SPIN -> spinStep(level, core);
            case HUNT -> huntStep(level);
            case DIG -> digStep(level, core);
        }
        // Leaving the web restores physics and gravity, unless mid-pounce.
        if (wasOnOrb && !onOrb && state() != State.POUNCE) {
            noPhysics = false;
            setNoGravity(false);
        }
        // NaN marks "not on the web" for clients.
        entityData.set(DATA_WEB_FACING, onOrb && web != null ? (float) Math.atan2(web.nz(), web.nx()) : Float.NaN);
    }

    private double walkTo(Vec3 to, double speedMul) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within 0.05 counts as arrived. The Guardian stops, but the distance is still returned.
        if (d < 0.05) {
            stop();
            return d;
        }
        // Heartwood Guardians route through the dome; others inside the dome or its gate route out first.
        Vec3 way = to;
        if (corePos != null && GuardianHeartwood.is(this)) {
            way = GuardianHeartwood.domeWay(corePos, position(), to);
        } else if (corePos != null && GuardianHeartwood.inDomeOrGate(corePos, position())) {
            way = GuardianHeartwood.wayOut(corePos, position(), to);
        }
        // A perched Guardian aims straight at the waypoint without routing around the shell.
        Vec3 aim = perched ? way : aroundShell(way);
        // While clinging, no steering or speed is set this tick.
        if (cling(aim)) {
            return d;
        }
        aim = skirt(aim);
        // Minecraft yaw 0 faces +Z, so 90 is subtracted from the math angle. A target due east
        // gives atan2(0, 1) = 0, which becomes yaw -90, the east heading.
        float yaw = (float) (Mth.atan2(aim.z - getZ(), aim.x - getX()) * Mth.RAD_TO_DEG) - 90.0f;
        // Turn at most 25 degrees a tick.
        float facing = Mth.approachDegrees(getYRot(), yaw, 25.0f);
        face(facing);
        // Slow the stride while the body still faces away from the heading.
        double off = Math.abs(Mth.wrapDegrees(yaw - facing));
        // Up to 30 degrees off, the stride is full. At 60 off it falls to cos 60 = 0.5, and from
        // about 78 degrees on it stays at the 0.2 floor, since cos keeps shrinking and turns
        // negative past 90.
        double slow = off <= 30 ? 1.0 : Math.max(0.2, Math.cos(Math.toRadians(off)));
        setSpeed((float) (speed() * speedMul * slow));
        zza = 1.0f;
        return d;
    }

    /**
     * Like {@link #walkTo}, but a Guardian that has made no progress for 100 ticks, or is buried,
     * moves toward the target in 0.2-block steps through blocks, unless that step would enter the
     * shell. Returns the remaining distance.
     */
    private double goTo(Vec3 to, double speedMul) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Count ticks without closing in; climbing a wall counts as progress.
        boolean climbingOn = wall != null && Math.abs(getY() - yo) > 0.05;
        // Progress counts only when the Guardian gets at least 0.5 closer than its best distance,
        // so jitter near one spot still adds to noGain. Any vertical move over 0.05 while on a
        // wall resets the count.
        if (d < bestDistance - 0.5 || climbingOn) {
            bestDistance = Math.min(bestDistance, d);
            noGain = 0;
        } else {
            noGain++;
        }
        // Phasing through blocks starts only after 100 ticks without progress, or at once when the
        // body already overlaps a block.
        if (noGain < 100 && !buried()) {
            noPhysics = false;
            return walkTo(to, speedMul);
        }
        Vec3 here = position();
        Vec3 step = to.subtract(here);
        double length = step.length();
        Vec3 next = length <= 0.20
            ? to
            : here.add(step.scale(0.20 / length));
        // Never phase into the shell: walk instead, with a fresh count.
        if (!perched && inShell(getBoundingBox().move(next.subtract(here)))) {
            noGain = 0;
            noPhysics = false;
            return walkTo(to, speedMul);
        }
        stop();
        noPhysics = true;
        setPos(next);
        setDeltaMovement(Vec3.ZERO);
        face((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f);
        // d is horizontal while the step is three-dimensional, so this is only an estimate. It
        // never goes below zero.
        return Math.max(0.0, d - 0.20);
    }

    /** Whether the body overlaps a block. */
    private boolean buried() {
        // The slight shrink keeps surfaces that only touch the body from counting as overlap.
        return !level().noCollision(this, getBoundingBox().deflate(0.001));
    }

    /** Reset the progress watch, physics and the skirting count. */
    private void resetProgress() {
        bestDistance = Double.MAX_VALUE;
        noGain = 0;
        noPhysics = false;
        skirtTicks = 0;
    }

    private void stop() {
        zza = 0.0f;
        setSpeed(0.0f);
    }

    /** Set yaw, body and head to one heading. */
    private void face(float yaw) {
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** Turn to look at a world point. */
    void faceToward(Vec3 at) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz > 1.0E-4) {
            face((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f);
        }
    }

    GuardianWarden warden() {
        return warden;
    }

    /** Whether this Guardian may climb walls: level four or lower, in a roaming, web or fighting state. */
    private boolean climbs() {
        State now = state();
        return guardianLevel() <= 4
            && (now == State.FEEDING || now == State.HOME || now == State.FIGHT
            || now == State.FORAGE || now == State.SPIN || now == State.HUNT);
    }

    /** Track the face this Guardian clings to and sync it. */
    private void updateWall() {
        if (onGround()) {
            groundTick = tickCount;
        }
        if (emergeFace != null) {
            // An emerging Guardian keeps its wall while it holds or is off the ground.
            if (emergeTicks > 0) {
                emergeTicks--;
            }
            // The decrement runs first. An emerging Guardian keeps its wall until the count runs
            // out or, after the hold, it touches the ground.
            if (emergeTicks > 0 && (emergeHolding() || !onGround())) {
                wall = emergeFace;
                entityData.set(DATA_WALL, (byte) (onGround() ? -1 : wall.get3DDataValue()));
                return;
            }
            emergeFace = null;
            emergeAt = null;
        }
        // On the orb web, the face is against the web's facing.
        if (onOrb && web != null) {
            // The clung face points against the web's normal, for example a normal of (1, 0) gives
            // WEST.
            wall = Direction.getNearest((float) -web.nx(), 0.0f, (float) -web.nz());
            entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
            return;
        }
        Direction face = null;
        if (climbs()) {
            boolean holding = wall != null;
            // A face is looked for only when bumping into something horizontally, or when already
            // holding on in the air.
            if (horizontalCollision || (holding && !onGround())) {
                face = faceWithin(0.10, false, false);
            }
            // A new wall is only taken from the ground, and only when it is worth climbing.
            if (face != null && !holding && (!onGround() || !worthClimbing(face))) {
                face = null;
            }
        }
        wall = face;
        // The wall stays tracked on the ground but syncs as -1, so clients see clinging only while
        // airborne.
        entityData.set(DATA_WALL, (byte) (wall != null && !onGround() ? wall.get3DDataValue() : -1));
    }

    /**
     * Whether a wall met on the ground is worth climbing: it blocks at the feet and above a step,
     * there is no way round it within three blocks, and nothing blocks straight above before the
     * space over the wall opens (within 24 blocks).
     */
    private boolean worthClimbing(Direction face) {
        AABB box = getBoundingBox();
        Level level = level();
        double fx = face.getStepX();
        double fz = face.getStepZ();
        // The wall must block at the feet and still block after rising by the step height. A block
        // the Guardian can step onto is never worth climbing.
        if (!faceAtFeet(face) || level.noCollision(this, box.move(fx * 0.20, maxUpStep(), fz * 0.20))) {
            return false;
        }
        if (roundSide(face, null) != 0) {
            return false;
        }
        // Rising block by block, a ceiling found before open space past the wall rejects the
        // climb. Running out of the 24 blocks still accepts it.
        for (int up = 1; up <= 24; up++) {
            AABB raised = box.move(0.0, up, 0.0);
            if (!level.noCollision(this, raised)) {
                return false;
            }
            if (level.noCollision(this, raised.move(fx * 0.60, 0.0, fz * 0.60))) {
                return true;
            }
        }
        // Reached only when 24 blocks were free above but never open past the wall.
        return true;
    }

    /**
     * Which way round a wall: 1 for the clockwise side, -1 for the other, 0 when neither opens
     * within three blocks. When both open at once, the aim decides; without one, clockwise wins.
     */
    private int roundSide(Direction face, @Nullable Vec3 aim) {
        Direction clockwize = face.getClockWise();
        for (int out = 1; out <= 3; out++) {
            boolean right = openPast(face, clockwize, out);
            boolean left = openPast(face, clockwize.getOpposite(), out);
            if (right && left && aim != null) {
                // The sign of the aim's offset along the clockwise axis picks the side. An offset
                // of exactly zero goes clockwise.
                return clockwize.getStepX() * (aim.x - getX()) + clockwize.getStepZ() * (aim.z - getZ()) >= 0 ? 1 : -1;
            }
            if (right) {
                return 1;
            }
            if (left) {
                return -1;
            }
        }
        return 0;
    }

    /** Whether something solid stands against the face at feet level, up to half a block high. */
    private boolean faceAtFeet(Direction face) {
        AABB box = getBoundingBox();
        return !level().noCollision(this, new AABB(box.minX, box.minY + 0.01, box.minZ,
            box.maxX, box.minY + 0.5, box.maxZ).move(face.getStepX() * 0.20, 0.0, face.getStepZ() * 0.20));
    }

    /** Whether the body slides sideways {@code out} blocks freely and finds open space past the wall there, level or a step up. */
    private boolean openPast(Direction face, Direction side, int out) {
        AABB box = getBoundingBox();
        AABB moved = box.move(side.getStepX() * out, 0.0, side.getStepZ() * out);
        Level level = level();
        // Every cell swept on the way out must be clear, not just the end point. The 0.02
        // horizontal shrink stops blocks merely touching the sides from counting.
        if (!level.noCollision(this, box.minmax(moved).deflate(0.02, 0.0, 0.02))) {
            return false;
        }
        AABB past = moved.move(face.getStepX(), 0.0, face.getStepZ());
        return level.noCollision(this, past)
            || level.noCollision(this, past.move(0.0, maxUpStep(), 0.0));
    }

    /** Climbable while clinging to a wall, or while able to climb and pressed against stalk bark. */
    @Override
    public boolean onClimbable() {
        return wall != null || climbs() && StalkBarkBlock.pressedAgainst(this);
    }

    /**
     * While off the ground with the aim at least 1.5 below and no floor within 1.5 beneath, hold
     * onto a wall instead of dropping: the current wall unless the aim lies out past it, or the
     * wall behind. Returns whether it clung.
     */
    private boolean cling(Vec3 aim) {
        // Clinging needs a drop of at least 1.5 to the aim and no floor within 1.5 below the feet.
        if (!climbs() || onGround() || aim.y > getY() - 1.5) {
            return false;
        }
        AABB box = getBoundingBox();
        if (!level().noCollision(this, new AABB(box.minX + 0.001, box.minY - 1.5, box.minZ + 0.001,
            box.maxX - 0.001, box.minY, box.maxZ - 0.001))) {
            return false;
        }
        // Only a Guardian already on a wall, or just off the ground, takes hold.
        if (wall == null && tickCount - groundTick > 2) {
            return false;
        }
        // The current wall is let go when the aim lies on its far side, meaning a positive dot
        // product with the face's step.
        Direction face = wall != null
            ? wall.getStepX() * (aim.x - getX()) + wall.getStepZ() * (aim.z - getZ()) > 0 ? null : wall
            : behindFace(aim);
        if (face == null) {
            return false;
        }
        double gap = gapTo(face, 1.5, false, true);
        // A negative gap means no wall within 1.5 on that face.
        if (gap < 0) {
            return false;
        }
        if (gap > 0.02) {
            setPos(getX() + face.getStepX() * (gap - 0.01), getY(), getZ() + face.getStepZ() * (gap - 0.01));
        }
        // Horizontal motion is cancelled and vertical motion kept, so climbing code decides the
        // height.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        stop();
        face(face.getOpposite().toYRot());
        wall = face;
        entityData.set(DATA_WALL, (byte) face.get3DDataValue());
        return true;
    }

    /** The side behind this Guardian, read from its last move (or away from the aim when it has not moved); null when no wall is in reach there. */
    @Nullable
    private Direction behindFace(Vec3 aim) {
        double bx = xo - getX();
        double bz = zo - getZ();
        // When there has been practically no move since the last tick, the side facing away from
        // the aim is used.
        if (bx * bx + bz * bz < 1.0E-4) {
            bx = getX() - aim.x;
            bz = getZ() - aim.z;
        }
        Direction main = Math.abs(bx) >= Math.abs(bz)
            ? bx >= 0 ? Direction.EAST : Direction.WEST
            : bz >= 0 ? Direction.SOUTH : Direction.NORTH;
        if (gapTo(main, 1.5, false, true) >= 0) {
            return main;
        }
        double minor = Math.abs(bx) >= Math.abs(bz) ? bz : bx;
        double major = Math.max(Math.abs(bx), Math.abs(bz));
        // The cross axis is tried only when the move is clearly diagonal. With bx = 1 and bz = 0.2
        // the minor part is under 0.3 of the major, so the result is null.
        if (Math.abs(minor) < major * 0.3) {
            return null;
        }
        Direction other = Math.abs(bx) >= Math.abs(bz)
            ? bz >= 0 ? Direction.SOUTH : Direction.NORTH
            : bx >= 0 ? Direction.EAST : Direction.WEST;
        return gapTo(other, 1.5, false, true) >= 0 ? other : null;
    }

}
