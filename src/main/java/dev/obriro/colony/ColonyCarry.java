package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Tying up mobs, carrying and dragging them to the Core, and the hunts that bring them in.
 */
public final class ColonyCarry {

    private ColonyCarry() {
    }

    /**
     * Tag marking a mob as tied up and carried.
     */
    public static final String TIED_TAG = "core_colony_tied";

    public static boolean isTied(@Nullable Entity entity) {
        return entity != null && entity.getTags().contains(TIED_TAG);
    }

    /**
     * The colony bodies that can carry a tied mob.
     */
    public static boolean isCarrier(@Nullable Entity entity) {
        return entity instanceof CoreBruteEntity
                || entity instanceof CoreWorkerEntity
                || entity instanceof CoreBargeEntity;
    }

    /**
     * Largest mob a carrier can take.
     */
    static final float MAX_WIDTH = 1.0F;
    static final float MAX_HEIGHT = 2.2F;
    /**
     * Distance from the Core's seat at which a carried mob is delivered.
     */
    static final double EAT_REACH = 3.0D;
    public static boolean tiesUp(LivingEntity entity, @Nullable CoreBlockEntity core) {

        // && binds tighter than ||: non-mobs are refused, and so are non-enemies before the
        // seeding phase.
        if (!(entity instanceof Mob) || !(entity instanceof Enemy) && !everythingTheyCanCarry(core))
            return false;
        return takeable(entity);
    }

    static boolean tiesUp(Mob unit, LivingEntity entity, @Nullable CoreBlockEntity core) {
        // A unit also ties a non-enemy it is hunting or catching for a Guardian, even before
        // seeding.
        return tiesUp(entity, core)
                || entity instanceof Mob && (HUNTS.get(unit) == entity || FOR_GUARDIAN.get(unit) == entity)
                && takeable(entity);
    }

    static boolean takeable(LivingEntity entity) {
        return carryable(entity) && !ColonyThralls.pet(entity) && !RivalInfections.creature(entity);
    }

    /**
     * From the seeding phase on, carriers take any carryable mob, not only enemies.
     */
    public static boolean everythingTheyCanCarry(@Nullable CoreBlockEntity core) {
        return core != null && core.phase().number() >= ColonyPhase.SEEDING.number();
    }

    /**
     * From the development phase until seeding, hunters fetch mobs to feed the Core.
     */
    public static boolean feedsTheCore(@Nullable CoreBlockEntity core) {
        // This is true from development up to, but not including, seeding, so it never holds
        // together with everythingTheyCanCarry.
        return core != null && core.phase().number() >= ColonyPhase.DEVELOPMENT.number()
                && !everythingTheyCanCarry(core);
    }

    /**
     * It must fit: not a Creeper, not too big, not one of ours, not already tied and not a thrall.
     */
    static boolean carryable(LivingEntity entity) {
        return entity instanceof Mob
                && !(entity instanceof CoreLinked)
                && !(entity instanceof Creeper)
                && entity.getBbWidth() <= MAX_WIDTH
                && entity.getBbHeight() <= MAX_HEIGHT
                && !isTied(entity)
                && !ColonyThralls.is(entity);
    }

    /**
     * Whether this mob is currently caught: without AI of its own, riding a carrier.
     */
    public static boolean captured(@Nullable Entity entity) {
        // onDeath sets no AI, so only mobs tied there (or otherwise AI-less) riding a carrier
        // count.
        return entity instanceof Mob mob
                && !(mob instanceof CoreLinked)
                && mob.isNoAi()
                && isCarrier(mob.getVehicle());
    }

    /**
     * Whether this carrier holds a captured mob.
     */
    public static boolean carriesCaptured(Entity carrier) {
        for (Entity passenger : carrier.getPassengers())
            if (captured(passenger)) return true;
        return false;
    }
    public static Vec3 acrossTheBack(LivingEntity carrier, Entity passenger, EntityDimensions carrierSize,
                                     float humanoidHeight, float humanoidBehind) {
        // The seat is keyed to body yaw, not head yaw: the offset is built flat, rotated,
        // attachment added.
        Vec3 offset = new Vec3(0.0D, carrierSize.height() * humanoidHeight,
                -carrierSize.width() * humanoidBehind)
                .yRot(-carrier.yBodyRot * ((float) Math.PI / 180F));
        return offset.add(passenger.getVehicleAttachmentPoint(carrier));
    }

    /**
     * Humanoid {@link #acrossTheBack} values.
     */
    public static final float HUMANOID_BACK_HEIGHT = 0.78F;
    public static final float HUMANOID_BACK_BEHIND = 0.5F;
    /**
     * The rope is this long: beyond it the tied-up is taut and pulled.
     */
    public static final float ROPE_REACH = 1.2F;

    /**
     * The right hand, where the rope of a {@link Drag} is held: a fraction of the body height up,
     * a little to the right and forward.
     */
    public static final float HAND_HEIGHT = 0.55F;
    public static final float HAND_RIGHT = 0.3F;
    public static final float HAND_FORWARD = 0.05F;

    public static Vec3 hand(Vec3 feet, float bodyYaw, float bodyHeight) {
        float yaw = bodyYaw * ((float) Math.PI / 180F);
        // Forward is (-sin, cos) of body yaw and right is (-cos, -sin). At yaw 0 and height 2, the
        // hand is feet + (-0.3, 1.1, 0.05).
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -fz;
        double rz = fx;
        return feet.add(rx * HAND_RIGHT + fx * HAND_FORWARD, bodyHeight * HAND_HEIGHT, rz * HAND_RIGHT + fz * HAND_FORWARD);
    }

    public static Vec3 hand(LivingEntity worker) {
        return hand(worker.position(), worker.yBodyRot, worker.getBbHeight());
    }

    /**
     * Share of half the body height from the dragged body's middle to its ankles, where the rope is tied.
     */
    public static final float ANKLES = 0.85F;

    public static double ankleBar(Entity body) {
        // For a body 2 high, the bar is 2 × 0.5 × 0.85 = 0.85 blocks.
        return body.getBbHeight() * 0.5D * ANKLES;
    }

    /**
     * The height below the worker's feet used when no ground is found.
     */
    public static final double STUCK = 1.0D;

    /**
     * How far below and above the worker a dragged body may be.
     */
    public static final double DROP = 2.5D;
    public static final double RISE = 2.0D;

    /**
     * Slack past the rope before the body is reset behind the worker.
     */
    public static final double HANG = 1.0D;

    /**
     * Fall speed gained per tick by a dragged body, and the bumps it takes along the ground.
     */
    public static final double DRAG_GRAVITY = 0.08D;
    public static final double BUMP_KICK = 0.11D;
    public static final double BUMP_EVERY = 0.75D;

    public static final class Drag {

        final int bodyId;
        /**
         * Position of the body's middle and the way it lies.
         */
        double x;
        double y;
        double z;
        float yaw;
        float yawO;

        /**
         * Vertical speed, in blocks per tick downward.
         */
        double fall;
        /**
         * Distance dragged along the ground; about every {@link #BUMP_EVERY} blocks the body bumps up.
         */
        double travelled;
        double nextBump = BUMP_EVERY;
        int bumps;
        /**
         * Whether the rope was taut on the last move.
         */
        boolean taut;

        private Drag(int bodyId) {
            this.bodyId = bodyId;
        }

        public static Drag start(LivingEntity worker, Entity body) {
            Drag drag = new Drag(body.getId());
            drag.x = body.getX();
            drag.y = body.getY();
            drag.z = body.getZ();
            // It lies with its head toward the hand.
            Vec3 hand = hand(worker);
            double dx = hand.x - drag.x;
            double dz = hand.z - drag.z;
            // A near-zero offset has no direction, so the worker's body yaw is used.
            drag.yaw = drag.yawO = (dx * dx + dz * dz > 1.0E-6D)
                    ? yawToward(dx, dz) : worker.yBodyRot;
            return drag;
        }

        /**
         * The drag tick: returns null when the worker carries no captured body, and starts a new drag
         * when the body changed.
         */
        @Nullable
        public static Drag step(LivingEntity worker, @Nullable Drag drag) {
            Entity body = null;
            // Only the first captured passenger is dragged.
            for (Entity passenger : worker.getPassengers())
                if (captured(passenger)) {
                    body = passenger;
                    break;
                }
            if (body == null) return null;

            // Bodies are matched by entity id, and a new body starts from its own position.
            if (drag == null || !drag.follows(body)) drag = start(worker, body);
            drag.move(worker, body);
            return drag;
        }

        public boolean follows(Entity body) {
            return body.getId() == bodyId;
        }

        public float yaw(float partial) {
            return Mth.rotLerp(partial, yawO, yaw);
        }

        public boolean taut() {
            return taut;
        }

        public Vec3 middle() {
            return new Vec3(x, y, z);
        }

        public Vec3 ankles(Entity body) {
            float r = yaw * ((float) Math.PI / 180F);
            double bar = ankleBar(body);
            // The ankles lie one ankle bar from the middle along the yaw direction, with forward
            // as (-sin, cos).
            return new Vec3(x - Mth.sin(r) * bar, y, z + Mth.cos(r) * bar);
        }

        /**
         * The body's middle relative to the worker, plus the attachment point.
         */
        public Vec3 attachment(Entity worker, Entity body) {
            return new Vec3(x - worker.getX(), y - worker.getY(), z - worker.getZ())
                    .add(body.getVehicleAttachmentPoint(worker));
        }

        /**
         * Advances the drag by one tick: the rope pulls, the body falls and bumps, and it is put
         * behind the worker when it gets out of reach.
         */
        void move(LivingEntity worker, Entity body) {

            // The previous yaw is saved first, so yaw(partial) interpolates across this tick.
            yawO = yaw;
            Level level = worker.level();
            double bar = ankleBar(body);
            Vec3 hand = hand(worker);

            // The rope runs from the hand to the ankles.
            Vec3 ankles = ankles(body);
            double dx = ankles.x - hand.x;
            double dz = ankles.z - hand.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            taut = d > ROPE_REACH;

            // A taut rope pulls the ankles back to rope length, sliding the body after them.
            double moved = 0.0D;
            boolean stepped = false;
            if (taut) {
                // The anchor is the point on the hand-to-ankle line exactly ROPE_REACH from the
                // hand.
                double ax = hand.x + dx / d * ROPE_REACH;
                double az = hand.z + dz / d * ROPE_REACH;
                double mx = x - ax;
                double mz = z - az;
                double m = Math.sqrt(mx * mx + mz * mz);
                // Below this the middle sits on the anchor, no direction is defined, and the slide
                // is skipped.
                if (m > 1.0E-4D) {
                    // The goal puts the middle one ankle bar beyond the anchor, on the side the
                    // body already lies on, so the body stays in line with the rope. slide reports
                    // a step-up through a y of 1.
                    Vec3 go = slide(level, body, x, y, z, ax + mx / m * bar - x, az + mz / m * bar - z);
                    x += go.x;
                    z += go.z;
                    stepped = go.y > 0.0D;
                    moved = Math.sqrt(go.x * go.x + go.z * go.z);
                }
                double fx = ax - x;
                double fz = az - z;
                if (fx * fx + fz * fz > 1.0E-6D) yaw = yawToward(fx, fz);
            }

            // The search starts just above the body, and half a block higher after a step-up so
            // the raised block's top is found. It stops DROP blocks below the worker.
            double ground = ground(level, x, z,
                    y + (stepped ? 1.05D : 0.55D), worker.getY() - DROP);
            // NaN means no surface was found in range, so the body is put STUCK blocks below the
            // worker's feet.
            if (Double.isNaN(ground)) ground = worker.getY() - STUCK;

            // Dragged along the ground, the body bumps up now and then.
            if (y <= ground + 0.0001D && moved > 0.01D) {
                travelled += moved;
                if (travelled >= nextBump) {
                    bumps += 1;
                    // A negative fall moves the body up. The kick is 60 to 100 % of BUMP_KICK,
                    // from 0.066 to 0.11 blocks per tick, fixed per body and bump number.
                    fall = -BUMP_KICK * (0.6D + 0.4D * hash(bodyId, bumps, 1));
                    // The next bump comes 70 to 130 % of BUMP_EVERY later, from 0.525 to 1.275
                    // blocks of travel.
                    nextBump = travelled + BUMP_EVERY * (0.7D + 0.6D * hash(bodyId, bumps, 2));
                }
            }

            // Falls under gravity, never below the ground.
            if (fall < 0.0D || y > ground) {
                y -= fall;
                fall += DRAG_GRAVITY;
                if (y <= ground) {
                    y = ground;
                    fall = 0.0D;
                }
            } else {
                y = ground;
                fall = 0.0D;
            }

            // Too far from the hand, too far below or above the worker, or inside a block.
            ankles = ankles(body);
            double sx = ankles.x - hand.x;
            double sz = ankles.z - hand.z;
            double far = ROPE_REACH + HANG;
            // The reset limit is 2.2 blocks horizontally from the hand, 3 blocks below the worker
            // and 2 above.
            if (sx * sx + sz * sz > far * far
                     || y < worker.getY() - DROP - 0.5D
                     || y > worker.getY() + RISE
                     || !free(level, box(body, x, y, z))) {
                behind(worker, body);
            }
        }

        /**
         * Puts the body behind the worker's hand, or at the worker's feet when there is no room for
         * it there or a wall is in the way.
         */
        void behind(LivingEntity worker, Entity body) {

            Level level = worker.level();
            float r = worker.yBodyRot * ((float) Math.PI / 180F);
            double forwardX = -Mth.sin(r);
            double forwardZ = Mth.cos(r);
            double back = ROPE_REACH + ankleBar(body);
            Vec3 hand = hand(worker);
            double bx = hand.x - forwardX * back;
            double bz = hand.z - forwardZ * back;
            double by = worker.getY();
            Vec3 from = new Vec3(worker.getX(), by + 0.5D, worker.getZ());
            // There must be room for the body at the spot behind, and a collider-only ray from
            // half a block above the worker's feet to it must hit nothing. Fluids do not block the
            // ray.
            boolean clear = free(level, box(body, bx, by, bz))
                    && level.clip(new ClipContext(from, new Vec3(bx, by + 0.5D, bz),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker))
                    .getType() == HitResult.Type.MISS;
            this.x = clear ? bx : worker.getX();
            this.z = clear ? bz : worker.getZ();
            // Height is always the worker's feet, whichever spot is chosen.
            this.y = by;
            this.yaw = this.yawO = worker.yBodyRot;
            this.fall = 0.0D;
        }

        static float yawToward(double dx, double dz) {
            // atan2(-dx, dz) in degrees inverts the (-sin, cos) forward vector used in hand(), so
            // a yaw from here points along (dx, dz).
            return (float) (Mth.atan2(-dx, dz) * 57.295776F);
        }

        /**
         * A small collision box for the dragged body at the given point.
         */
        public static AABB box(Entity body, double x, double y, double z) {
            // The box is at most 0.3 in half-width and 0.2 to 0.5 high, and starts 0.3 above y, so
            // low ground bumps do not count as blocked. For width 0.6 the half-width is 0.24 and
            // the box spans y+0.3 to y+0.66.
            double r = Math.min(0.3D, body.getBbWidth() * 0.4D);
            double h = Mth.clamp(body.getBbWidth() * 0.6D, 0.2D, 0.5D);
            return new AABB(x - r, y + 0.3D, z - r, x + r, y + 0.3D + h, z + r);
        }

        /**
         * Whether a bounding box fits without touching any block.
         */
        public static boolean free(Level level, AABB box) {
            for (VoxelShape shape : level.getBlockCollisions(null, box))
                if (!shape.isEmpty()) return false;
            return true;
        }

        /**
         * Moves the body's box sideways as far as it can, stepping one block up if that gets it
         * further; the returned y is 1 when it stepped.
         */
        static Vec3 slide(Level level, Entity body, double x, double y, double z, double dx, double dz) {
            AABB box = box(body, x, y, z);
            Vec3 want = new Vec3(dx, 0.0D, dz);
            Vec3 flat = Entity.collideBoundingBox(null, want, box, level, List.of());
            // The tolerance absorbs rounding: reaching the full wanted distance counts as getting
            // through.
            if (flat.horizontalDistanceSqr() >= want.horizontalDistanceSqr() - 1.0E-7D) return flat;
            // It did not get through: try a step up, if the raised box fits.
            AABB up = box.move(0.0D, 1.0D, 0.0D);
            if (!free(level, up)) return flat;
            Vec3 stepped = Entity.collideBoundingBox(null, want, up, level, List.of());
            // The step is taken only if it gets strictly further than the flat move.
            return stepped.horizontalDistanceSqr() > flat.horizontalDistanceSqr() + 1.0E-7D
                    ? new Vec3(stepped.x, 1.0D, stepped.z)
                    : flat;
        }


        /**
         * The first block or fluid surface at or below {@code top} in this column, down to
         * {@code bottom}, or {@code NaN} if there is none.
         */
        static double ground(Level level, double x, double z, double top, double bottom) {

            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            for (int by = Mth.floor(top); by >= Mth.floor(bottom); by--) {

                at.set(bx, by, bz);
                BlockState state = level.getBlockState(at);
                VoxelShape shape = state.getCollisionShape(level, at);
                if (!shape.isEmpty()) {
                    double surface = by + shape.max(Direction.Axis.Y);
                    // A solid top above the search start is passed over and the scan goes on below
                    // it.
                    if (surface <= top + 1.0E-6D) return surface;
                    continue;
                }
                FluidState fluid = state.getFluidState();
                // A fluid counts as ground at its surface height, so a dragged body rests on
                // water.
                if (!fluid.isEmpty()) return by + fluid.getHeight(level, at);
            }
            return Double.NaN;
        }

        /**
         * Deterministic pseudorandom value in [0, 1] for the given inputs.
         */
        static double hash(int id, int n, int salt) {

            // Int multiplication wraps on overflow, which is intended here: the products mix the
            // three inputs, and the shifts and xors spread the high bits down. The low 24 bits
            // divided by 16,777,215 give a value from 0.0 (all zero) to 1.0 (all ones), inclusive
            // at both ends.
            int h = id * -1640531535 + n * -2048144789 + salt * -1028477387;
            h ^= h >>> 15;
            h *= 739982445;
            h ^= h >>> 12;
            return (h & 0xFFFFFF) / 16_777_215.0D;
        }
    }

    /**
     * The tied mob a carrier is carrying right now, if any.
     */
    @Nullable
    public static Mob carried(Entity unit) {
        for (Entity passenger : unit.getPassengers())

            if (isTied(passenger) && passenger instanceof Mob mob) return mob;
        return null;
    }

    /**
     * The carrier that killed this mob and will tie it up instead of letting it die, or null.
     */
    @Nullable
    static Mob tyingUnit(LivingEntity dying, DamageSource source) {
        // Only a live carrier mob with no passengers can tie its kill, so it holds at most one mob
        // at a time.
        if (!(dying.level() instanceof ServerLevel level)
                || isCarrier(dying)                               // carriers resolve in onDeath
                || !(source.getEntity() instanceof Mob unit)
                || !isCarrier(unit) || !unit.isAlive()
                || !unit.getPassengers().isEmpty())
            return null;

        if (letGoLately(dying)) return null;

        // The cast requires every carrier to be CoreLinked.
        CoreBlockEntity core = ((CoreLinked) unit).obriRo$getCore(level).orElse(null);
        return core != null && tiesUp(unit, dying, core) ? unit : null;
    }

    /**
     * A dying carrier drops what it carries; a mob killed by a carrier that ties it up is kept alive,
     * tied and put on the carrier. Returns true when the death was turned into that.
     */
    public static boolean onDeath(LivingEntity dying, DamageSource source) {
        if (!(dying.level() instanceof ServerLevel level)) return false;
        if (isCarrier(dying)) {
            // The list is copied because stopRiding changes the passengers while they are
            // iterated.
            for (Entity passenger : List.copyOf(dying.getPassengers()))
                if (isTied(passenger) && passenger instanceof Mob mob) {
                    mob.stopRiding();
                    untie(mob);
                }
            return false;
        }
        Mob unit = tyingUnit(dying, source);
        if (unit == null) return false;

        Mob mob = (Mob) dying;
        // Health 1 keeps the mob alive. Riding and passengers are cleared before it is put on the
        // carrier.
        mob.setHealth(1.0F);
        mob.stopRiding();
        mob.ejectPassengers();
        mob.setTarget(null);
        // No AI is what makes captured() hold. Invulnerability keeps it from being killed while
        // carried, and persistence from despawning.
        mob.setNoAi(true);
        mob.setInvulnerable(true);
        mob.setPersistenceRequired();
        mob.addTag(TIED_TAG);
        if (putOutTiedMobs()) mob.clearFire();
        // Forced riding, so the carrier's usual passenger checks do not refuse it.
        mob.startRiding(unit, true);
        unit.setTarget(null);
        level.playSound(null, unit.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.HOSTILE, 0.8F, 1.0F);
        return true;
    }

    /**
     * Drops and unties the mob the unit carries; carriers leave it alone for a while after.
     */
    static void letGo(Mob unit, String why) {
        Mob mob = carried(unit);
        if (mob == null) return;
        mob.stopRiding();
        untie(mob);
        // Air is refilled, since the mob may be let go under water.
        mob.setAirSupply(mob.getMaxAirSupply());
        // The time is recorded for letGoLately: no carrier takes the same mob again for 1200 ticks
        // (60 s).
        LET_GO.put(mob, unit.level().getGameTime());
        WAYS.remove(unit);
        ObriRoMod.LOGGER.info("A {} at {} lets go of the tied-up {} it carried: {}",
                unit.getType().toShortString(), unit.blockPosition().toShortString(),
                mob.getType().toShortString(), why);
        UnitMind.failed(unit, "Let go of the tied-up " + mob.getName().getString() + ": " + why);
    }

    /**
     * When each mob was last let go of.
     */
    private static final Map<Mob, Long> LET_GO = new WeakHashMap<>();

    static final int LET_GO_TICKS = 60 * 20;

    static boolean letGoLately(LivingEntity target) {
        Long at = target instanceof Mob mob ? LET_GO.get(mob) : null;
        return at != null && target.level().getGameTime() - at < LET_GO_TICKS;
    }

    private static void untie(Mob mob) {
        mob.removeTag(TIED_TAG);
        mob.setNoAi(false);
        mob.setInvulnerable(false);
    }

    /**
     * Carry tick for a unit: takes the tied mob to a Guardian that wants it or to the Core, and lets
     * it go when it gets no nearer for too long.
     * Returns true if the unit still carries something.
     */
    public static boolean carry(Mob unit, ServerLevel level) {
        Mob mob = carried(unit);
        if (mob == null) {
            WAYS.remove(unit);
            return false;
        }
        // A unit that is not CoreLinked has no Core and drops what it carries.
        CoreBlockEntity core = unit instanceof CoreLinked linked
                ? linked.obriRo$getCore(level).orElse(null) : null;
        if (core == null) {
            // Its Core is gone: the rope lets go, there is nothing left to go to.
            mob.stopRiding();
            untie(mob);
            WAYS.remove(unit);
            return false;
        }
        // The target is cleared so the unit does not fight while carrying.
        unit.setTarget(null);

        // A Guardian that wants a mob it can eat gets it before the Core does.
        CoreGuardianEntity feeder = CoreGuardianEntity.edible(mob)
                ? CoreGuardianEntity.wantingMob(level, core, unit) : null;
        if (feeder != null) {
            // A squared distance of 13 is about 3.6 blocks. If the Guardian declines the offer,
            // the unit keeps trying.
            if (unit.distanceToSqr(feeder) <= 13.0D && feeder.offer(level, mob)) {
                WAYS.remove(unit);
                return false;                  // handed over: the hands are free
            }
            // Progress is keyed by the Guardian's UUID, so a different Guardian restarts the
            // count.
            long stuck = noNearer(unit, feeder.getUUID(), feeder.position(), level.getGameTime());
            if (stuck >= ticks(ColonyConfig.CARRY_LET_GO_SECONDS)) {
                letGo(unit,
                        "it got no nearer the Guardian it was taking it to in " + seconds(stuck) + " s");
                return false;
            }
            // The path is renewed every 10 ticks to follow a Guardian that moves.
            if (unit.tickCount % 10 == 0) unit.getNavigation().moveTo(feeder, 1.0D);
            return true;
        }

        BlockPos c = core.seat();
        double dx = unit.getX() - (c.getX() + 0.5D);
        double dz = unit.getZ() - (c.getZ() + 0.5D);
        // Delivery needs the unit within 3 blocks of the seat's centre horizontally and 3
        // vertically.
        if (dx * dx + dz * dz <= EAT_REACH * EAT_REACH
                && Math.abs(unit.getY() - c.getY()) <= 3.0D) {
            WAYS.remove(unit);                 // arrived: the fetch is over
            deliver(core, level, mob);
            return false;
        }
        long stuck = noNearer(unit, c,
                new Vec3(c.getX() + 0.5D, (double) c.getY(), c.getZ() + 0.5D), level.getGameTime());
        if (stuck >= ticks(ColonyConfig.CARRY_LET_GO_SECONDS)) {
            letGo(unit, "it got no nearer the Core in " + seconds(stuck) + " s (no way there from "
                    + unit.blockPosition().toShortString() + ")");
            return false;
        }
        PathNavigation navigation = unit.getNavigation();
        // No progress for a while: fall back to the work-position movement.
        if (stuck >= ticks(ColonyConfig.CARRY_WAY_SECONDS)) {
            if (unit.tickCount % 20 == 0) CoreMovement.moveToWorkPosition(unit, c);
            return true;
        }
        BlockPos going = navigation.getTargetPos();
        // The path is reissued only every 10 ticks, and only when there is none or it ends more
        // than 2 blocks (Manhattan) from the seat, so a running path is not reset.
        if (unit.tickCount % 10 == 0
                && (navigation.isDone() || going == null || going.distManhattan(c) > 2)) {
            navigation.moveTo(c.getX() + 0.5D, c.getY(), c.getZ() + 0.5D, 1.0D);
        }
        return true;
    }

    /**
     * Progress toward a goal: the best distance so far, since when it has not improved, and when it
     * was last checked.
     */
    private record Way(Object goal, double best, long since, long seen) {}

    private static final Map<Mob, Way> WAYS = new WeakHashMap<>();
    static final int IDLE_TICKS = 10;

    /**
     * How many ticks the unit has gone without getting a block nearer the goal.
     */
    static long noNearer(Mob unit, Object goal, Vec3 to, long now) {
        double distance = unit.position().distanceTo(to);
        Way way = WAYS.get(unit);
        // Progress restarts from zero when the goal changes, when the last check was more than 20
        // ticks ago or lies in the future, or when the unit got more than one block nearer than
        // its best. Otherwise the best distance and its start tick are kept and only the check
        // time moves on.
        if (way != null && way.goal().equals(goal) && now >= way.seen() && now - way.seen() <= 20L
                && !(distance < way.best() - 1.0D)) {
            WAYS.put(unit, new Way(goal, way.best(), way.since(), now));
            return now - way.since();
        }
        WAYS.put(unit, new Way(goal, distance, now, now));
        return 0L;
    }

    private static long ticks(ModConfigSpec.IntValue seconds) {
        return ColonyConfig.ticks(seconds);
    }

    private static long seconds(long ticks) {
        // Integer division: 59 ticks reads as 2 s.
        return ticks / 20L;
    }

    public static boolean putOutTiedMobs() {
        return ColonyConfig.get(ColonyConfig.PUT_OUT_TIED_MOBS);
    }

    /**
     * Tied mobs don't burn in the sun while tied mobs are put out.
     */
    public static boolean sunProof(Entity mob) {
        return isTied(mob) && putOutTiedMobs();
    }

    /**
     * At the Core the carried mob becomes a thrall if it may and there is room, otherwise it is eaten.
     */
    static void deliver(CoreBlockEntity core, ServerLevel level, Mob mob) {
        // A thrall is made only from seeding on, when the mob may become one and this Core's live
        // thralls are below the maximum. Otherwise the mob is eaten.
        if (everythingTheyCanCarry(core) && ColonyThralls.mayBecome(mob)
                && ColonyThralls.aliveOf(level, core.seat(), core.coreId())
                < ColonyThralls.maxAlive()) {
            mob.stopRiding();
            untie(mob);
            ColonyThralls.make(level, mob, core.seat(), core.coreId(), "was dragged to the Core");
            return;
        }
        eat(core, level, mob);
    }

    /**
     * The Core eats the mob and gains its biomass.
     */
    static void eat(CoreBlockEntity core, ServerLevel level, Mob mob) {
        // Biomass is read before the mob is discarded.
        long biomass = ColonyBiomass.perMob(mob);
        mob.stopRiding();
        Vec3 at = Vec3.atCenterOf(core.seat());
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x, at.y + 0.6D, at.z, 12, 0.4D, 0.3D, 0.4D, 0.05D);
        level.playSound(null, core.seat(), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS, 0.8F, 0.7F);
        mob.discard();
        core.eatFromColony(biomass);
    }

    /**
     * Whether bodies of ours hunt for thralls: {@link ColonyConfig#HUNT_FOR_THRALLS}.
     */
    public static boolean huntForThralls() {
        return ColonyConfig.get(ColonyConfig.HUNT_FOR_THRALLS);
    }

    private static final Map<Mob, Long> IDLE = new WeakHashMap<>();

    /**
     * Marks the unit as idle on this tick.
     */
    public static void idle(Mob unit) {
        IDLE.put(unit, unit.level().getGameTime());
    }

    /**
     * Whether the unit was marked idle within the last few ticks.
     */
    static boolean isIdle(Mob unit) {
        Long at = IDLE.get(unit);
        // Idle holds for 10 ticks after the last mark, inclusive.
        return at != null && unit.level().getGameTime() - at <= 10L;
    }

    public static int feedHunters() {
        return ColonyConfig.get(ColonyConfig.FEED_HUNTERS);
    }

    /**
     * Whether a body of ours may hunt the target, to feed the Core or to make a thrall of it, or to
     * catch it for a Guardian.
     */
    public static boolean hunts(ServerLevel level, CoreBlockEntity core, Mob unit, LivingEntity target) {
        if (catchesForGuardian(level, core, unit, target)) return true;
        boolean forTheCore = feedsTheCore(core);
        // While feeding the Core, hunting needs FEED_HUNTERS above 0. From seeding on, it needs
        // the thrall hunt setting. Before development, nothing is hunted here.
        if (!(forTheCore ? feedHunters() > 0 : huntForThralls() && everythingTheyCanCarry(core)))
            return false;
        // Enemies are not hunted here; they are tied when a carrier kills them.
        if (!isCarrier(unit) || target instanceof Enemy || !takeable(target)
                || letGoLately(target))
            return false;
        if (target instanceof WaterAnimal || target.isVehicle() || target.isPassenger()
                || target.isInvulnerable())
            return false;
        // A unit already on this target keeps it; otherwise only an idle, empty-handed unit off duty starts.
        if (unit.getTarget() != target && (!isIdle(unit) || !unit.getPassengers().isEmpty()
                || ColonySubCores.isGuard(unit) || onDuty(core, unit)))
            return false;
        int others = chasedBesides(HUNTS, core, unit, target);
        // While feeding, the cap is the count of other targets. For thralls, ColonyThralls decides
        // from that count.
        if (forTheCore ? others >= feedHunters() : !ColonyThralls.underCap(level, core, others))
            return false;
        // The recorded hunt lets tiesUp tie this non-enemy when this unit kills it.
        HUNTS.put(unit, target);
        return true;
    }

    /**
     * Whether the unit is in a fire squad, has a fire to tend or is sent to a breach.
     */
    static boolean onDuty(CoreBlockEntity core, Mob unit) {
        return core.fires().inSquad(unit) || core.fires().fireFor(unit) != null
                || core.breaches().sentTo(unit) != null;
    }

    private static final Map<Mob, LivingEntity> HUNTS = new WeakHashMap<>();

    /**
     * How many different targets other hunters of this Core are chasing or carrying, besides this
     * unit and this target. Hunts that are over are removed on the way.
     */
    static int chasedBesides(Map<Mob, LivingEntity> hunts, CoreBlockEntity core, Mob unit, LivingEntity target) {
        List<LivingEntity> chased = null;
        // Stale hunts are removed through the iterator while counting. Distinct quarries are
        // counted, so two hunters on one mob count once.
        for (var it = hunts.entrySet().iterator(); it.hasNext(); ) {
            var hunt = it.next();
            Mob hunter = hunt.getKey();
            LivingEntity quarry = hunt.getValue();
            boolean on = hunter.isAlive() && quarry.isAlive()
                    && !ColonyThralls.is(quarry)          // a thrall is no longer prey
                    && (hunter.getTarget() == quarry || quarry.getVehicle() == hunter);
            if (!on) it.remove();
            else if (hunter != unit && quarry != target && hunter instanceof CoreLinked linked
                    && core.coreId().equals(linked.obriRo$getCoreId())) {
                if (chased == null) chased = new ArrayList<>(2);
                if (!chased.contains(quarry)) chased.add(quarry);
            }
        }
        return chased == null ? 0 : chased.size();
    }

    /**
     * How many bodies of ours catch mobs for the Guardians: {@link ColonyConfig#GUARDIAN_CATCHERS}.
     */
    public static int guardianCatchers() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_CATCHERS);
    }

    private static final Map<Mob, LivingEntity> FOR_GUARDIAN = new WeakHashMap<>();

    /**
     * Whether the unit may catch the target for a Guardian: up to the lesser of the configured
     * catchers and the mobs the Guardians want.
     */
    static boolean catchesForGuardian(ServerLevel level, CoreBlockEntity core, Mob unit, LivingEntity target) {
        int cap = guardianCatchers();
        if (cap <= 0 || !isCarrier(unit) || ColonySubCores.isGuard(unit)
                || !(target instanceof Mob) || !takeable(target) || !CoreGuardianEntity.edible(target))
            return false;
        if (letGoLately(target) || target instanceof WaterAnimal || target.isVehicle()
                || target.isPassenger() || target.isInvulnerable())
            return false;
        if (unit.getTarget() != target
                && (!isIdle(unit) || !unit.getPassengers().isEmpty() || onDuty(core, unit)))
            return false;
        // With 3 catchers allowed but 1 mob wanted, no unit starts while another target is already
        // being caught.
        if (Math.min(cap, CoreGuardianEntity.mobsWanted(level, core)) <= chasedBesides(FOR_GUARDIAN, core, unit, target))
            return false;
        FOR_GUARDIAN.put(unit, target);
        return true;
    }

    /**
     * Whether the unit is carrying a tied mob or actively chasing one it hunts.
     */
    public static boolean hunting(Mob unit) {
        if (carried(unit) != null) return true;
        // Both hunts for the Core and catches for Guardians count.
        for (var hunts : List.of(HUNTS, FOR_GUARDIAN)) {
            LivingEntity quarry = hunts.get(unit);
            if (quarry != null && unit.isAlive() && quarry.isAlive()
                    && (unit.getTarget() == quarry || quarry.getVehicle() == unit))
                return true;
        }
        return false;
    }

    public static void notIdleForTests(Mob unit) {
        IDLE.remove(unit);
    }
}
