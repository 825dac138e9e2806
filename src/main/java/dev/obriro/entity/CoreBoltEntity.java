/*
 * Moves a bolt one fixed-length step each server tick, steering it toward the point aim() picks,
 * then testing that step against blocks and then bodies. The factories set either a target or a
 * breach block, and aim() reads these to choose where to head. While the target is out of clear
 * line, aim() keeps a CoreBoltNavigation route and plans it again at most every REPLAN_TICKS. A
 * body hit ends the bolt through strike(); a block hit ends it after shooting the block off if it
 * is breaching. Both end in spikeBurst. Held bolts and client copies skip all of this.
 */
package dev.obriro.entity;

import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.ai.CoreBoltNavigation;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A turret's bolt. A normal bolt homes on its target, flying round what stands in the way along a
 * {@link CoreBoltNavigation} route; a breaching bolt flies straight at a block and shoots it off.
 * Either bursts into thorns where it strikes. It passes through the colony's own bodies and is
 * not kept over a reload.
 */
public final class CoreBoltEntity extends Projectile {
    /**
     * fly() always rescales motion to this length, and aim() uses it as the distance at which a
     * waypoint counts as reached.
     */
    private static final double SPEED = 1.0;    // blocks per tick
    private static final float DAMAGE = 5.0F;
    /**
     * A bolt still flying after this many ticks is discarded, so one that never strikes lasts
     * about five seconds.
     */
    private static final int LIFE_TICKS = 100;
    /**
     * The number of ticks a planned route is kept before it is planned again, while the target
     * stays out of clear line.
     */
    private static final int REPLAN_TICKS = 10;
    /**
     * Only breachRange() reads this here.
     */
    private static final double BREACH_RANGE = 8.0;
    /** The hardest block a bolt may shoot off: logs, planks and cobblestone still give way. */
    private static final float CLEARABLE_HARDNESS = 3.0F;

    /**
     * Set only by create(); aim() steers toward it while it is alive and in the same level.
     */
    @Nullable private LivingEntity target;
    /**
     * Set only by createBreaching(); once set, aim() steers at its centre and never looks at
     * target.
     */
    @Nullable private BlockPos breach;
    /**
     * The waypoints still ahead, front first. aim() trims reached ones from the front and drops
     * the route whenever the target is in clear line.
     */
    @Nullable private List<Vec3> route;
    /**
     * The tickCount at which the route is planned again.
     */
    private int replanAt;
    /**
     * Lets a block hit shoot the block off. On a held showcase bolt it has no effect here, since
     * held bolts never reach the hit code.
     */
    private boolean breaching;
    /**
     * Stops tick() right after the base tick, so a showcase bolt never moves, ages out or strikes.
     */
    private boolean held;

    public CoreBoltEntity(EntityType<? extends CoreBoltEntity> type, Level level) {
        super(type, level);
        // Without gravity, the only motion is what fly() sets, so the bolt holds its straight or
        // steered line.
        setNoGravity(true);
    }

    /** A bolt at the turret's muzzle, leaving along its barrel, which the turret has turned onto its aim. */
    private static CoreBoltEntity make(ServerLevel level, CoreTurretEntity shooter) {
        CoreBoltEntity bolt = new CoreBoltEntity(ModEntities.BOLT, level);
        Vec3 from = launchPoint(shooter);
        bolt.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        bolt.setOwner(shooter);
        // directionFromRotation gives a unit vector, so the first step is one block a tick along
        // the barrel.
        bolt.fly(Vec3.directionFromRotation(shooter.turretPitch(), shooter.turretYaw()).scale(SPEED));
        return bolt;
    }

    /** A homing bolt from the turret's muzzle at {@code target}; the caller adds it. */
    public static CoreBoltEntity create(ServerLevel level, CoreTurretEntity shooter, LivingEntity target, @Nullable BlockPos corePos) {
        CoreBoltEntity bolt = make(level, shooter);
        bolt.target = target;
        return bolt;
    }

    /** A bolt from the turret's muzzle that shoots the block at {@code breach} off; the caller adds it. */
    public static CoreBoltEntity createBreaching(ServerLevel level, CoreTurretEntity shooter, BlockPos breach, @Nullable BlockPos corePos) {
        CoreBoltEntity bolt = make(level, shooter);
        // Stored immutable, so later changes to a mutable position passed in cannot move the
        // breach.
        bolt.breach = breach.immutable();
        bolt.breaching = true;
        return bolt;
    }

    /** A bolt held still at {@code pos}, heading along {@code yaw}, for display; the caller adds it. */
    public static CoreBoltEntity forShowcase(ServerLevel level, Vec3 pos, float yaw, boolean breaching) {
        CoreBoltEntity bolt = new CoreBoltEntity(ModEntities.BOLT, level);
        bolt.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
        bolt.breaching = breaching;
        bolt.held = true;
        return bolt;
    }

    /** The muzzle: just out of the turret's head, on the side away from its attach face. */
    public static Vec3 launchPoint(CoreTurretEntity turret) {
        Vec3 out = Vec3.atLowerCornerOf(turret.getAttachFace().getOpposite().getNormal());
        // The opposite face's normal points away from the surface the turret is attached to. Going
        // 0.9 along it from half a block above the turret puts the muzzle just outside. For a
        // turret on the floor, with attach face DOWN, the muzzle is 1.4 blocks above its position.
        return turret.position().add(0.0, 0.5, 0.0).add(out.scale(0.9));
    }

    /** The unit heading a bolt leaves along: straight at the target, or along the first leg round to it. */
    public static Vec3 initialDirection(CoreTurretEntity turret, LivingEntity target) {
        Vec3 from = launchPoint(turret);
        Vec3 aim = target.getBoundingBox().getCenter();
        List<Vec3> legs = CoreBoltNavigation.route(turret, from, aim);
        // With no route, the bolt leaves straight at the target's centre; otherwise it leaves
        // toward the route's first waypoint.
        Vec3 way = (legs == null ? aim : legs.get(0)).subtract(from);
        // A heading shorter than 0.001 blocks cannot be normalized meaningfully, so the bolt then
        // leaves straight up.
        return way.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : way.normalize();
    }

    /** A block a bolt may shoot off: solid, soft enough, with no fluid or block entity, and not the colony's own. */
    public static boolean clearable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air, blocks with a block entity, blocks holding fluid and blocks with no collision shape
        // are never cleared.
        if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || state.getCollisionShape(level, pos).isEmpty()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block, so such blocks are refused. Blocks
        // registered under core_colony stay standing whatever their hardness.
        return hardness >= 0.0F && hardness <= CLEARABLE_HARDNESS
                && !"core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** How far from the muzzle a block in the line of fire may be shot off. */
    public static double breachRange() {
        return BREACH_RANGE;
    }

    /** The burst of thorns where a bolt strikes. */
    public static void spikeBurst(ServerLevel level, double x, double y, double z) {
        // Sixteen thorn particles are spread 0.1 blocks on each axis. The null player means the
        // thorns sound is played to every player nearby.
        level.sendParticles(ModParticles.THORN, x, y, z, 16, 0.1, 0.1, 0.1, 0.25);
        level.playSound(null, x, y, z, SoundEvents.THORNS_HIT, SoundSource.HOSTILE, 0.8F, 1.2F);
    }

    /** Sets the motion and turns the bolt to face along it. */
    private void fly(Vec3 motion) {
        setDeltaMovement(motion);
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal distance), both in
        // degrees; motion straight along +z gives yaw 0 and pitch 0.
        setYRot((float) (Mth.atan2(motion.x, motion.z) * Mth.RAD_TO_DEG));
        setXRot((float) (Mth.atan2(motion.y, motion.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    @Override
    public void tick() {
        super.tick();
        // Held bolts stop here, and so does every client copy: steering, expiry and hits are
        // worked out on the server only.
        if (held || !(level() instanceof ServerLevel level)) return;
        // This is checked before steering, so an expired bolt does nothing more.
        if (tickCount > LIFE_TICKS) {
            discard();
            return;
        }
        Vec3 aim = aim();
        if (aim != null) {
            Vec3 want = aim.subtract(position()).normalize();
            // The bolt turns halfway each tick: the current and wanted headings are blended, then
            // renormalized and rescaled to SPEED. From heading (1,0,0) toward (0,0,1), the blend
            // (0.5,0,0.5) normalizes to about (0.71,0,0.71), a 45-degree turn in one tick.
            fly(getDeltaMovement().normalize().lerp(want, 0.5).normalize().scale(SPEED));
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // This tick's step is clipped against block collision shapes, ignoring fluids.
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The step is cut short at the block hit, so a body behind the block cannot be struck.
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        // Bodies are searched in the bounding box stretched along the step and grown by one block,
        // filtered by canHitEntity. A body hit wins over a block hit on the same tick.
        EntityHitResult body = ProjectileUtil.getEntityHitResult(level, this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
        if (body != null) {
            strike(level, body.getEntity(), body.getLocation());
            return;
        }
        // The bolt moves to the end of the step, which is the block hit point when there is one.
        setPos(to);
        if (block.getType() != HitResult.Type.MISS) {
            BlockPos hit = block.getBlockPos();
            // Only a breaching bolt shoots the block off, dropping it and crediting the owner; any
            // other bolt just bursts against it.
            if (breaching && clearable(level, hit)) level.destroyBlock(hit, true, getOwner());
            spikeBurst(level, to.x, to.y, to.z);
            discard();
        }
    }

    /** Where to steer now: the breach, the target in sight, or the next leg round to it; null flies straight on. */
    @Nullable
    private Vec3 aim() {
        // A breach already gone leaves the bolt flying straight on.
        if (breach != null) return level().getBlockState(breach).isAir() ? null : Vec3.atCenterOf(breach);
        // With no target, a dead one, or one in another level, homing ends and the current heading
        // is kept.
        if (target == null || !target.isAlive() || target.level() != level()) return null;
        Vec3 at = target.getBoundingBox().getCenter();
        // With a clear line, the bolt steers straight at the target's centre and drops any route,
        // so a fresh route is planned if the line is lost again.
        if (CoreBoltNavigation.clear(this, position(), at)) {
            route = null;
            return at;
        }
        // A route is planned only when none is held or once REPLAN_TICKS have passed, not every
        // tick.
        if (route == null || tickCount >= replanAt) {
            route = CoreBoltNavigation.route(this, position(), at);
            replanAt = tickCount + REPLAN_TICKS;
        }
        // When no route is found, the bolt keeps its present heading.
        if (route == null) return null;
        while (route.size() > 1 && route.get(0).distanceToSqr(position()) < SPEED * SPEED) route = route.subList(1, route.size());
        return route.get(0);
    }

    /** Hurts what it struck; a living body is reported for the bolt advancements. */
    private void strike(ServerLevel level, Entity struck, Vec3 at) {
        // The damage is an explosion source caused by the bolt and credited to its owner.
        DamageSource source = damageSources().explosion(this, getOwner());
        if (struck instanceof LivingEntity body) {
            // Whether the body blocks this source is read before the hurt is applied; both that
            // and whether the hurt took are passed to ColonyAdvancements.boltHit.
            boolean onFront = body.isDamageSourceBlocked(source);
            boolean hurt = body.hurt(source, DAMAGE);
            ColonyAdvancements.boltHit(body, onFront, hurt);
        } else {
            // Other entities take the same damage but are not reported.
            struck.hurt(source, DAMAGE);
        }
        spikeBurst(level, at.x, at.y, at.z);
        discard();
    }

    /** The colony's own bodies, and their parts, are flown through. */
    @Override
    protected boolean canHitEntity(Entity entity) {
        // A part is judged by its parent, so the hitboxes of a CoreLinked body are flown through
        // just like the body itself.
        Entity body = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        return !(body instanceof CoreLinked) && super.canHitEntity(entity);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
