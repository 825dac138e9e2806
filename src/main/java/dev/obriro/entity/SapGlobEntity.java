/*
 * Flies a projectile along a precomputed parabola instead of real physics. spit checks that the
 * arc is clear, fixes its rise and length, and spawns the glob. Each tick then moves it to the arc
 * point for its age. Once it strikes a block or reaches the end, it either hands over to
 * GuardianWarden.landed or reports a miss to the owner's warden, and then removes itself. The
 * target, amount, tree, relight flag and core position are only carried through to landed.
 */
package dev.obriro.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A warden's glob of healing sap: it flies a fixed arc from the warden's mouth to its patient,
 * rising 1.2 plus 0.12 per block of distance, and lands through {@link GuardianWarden#landed}. A glob
 * that strikes a block, or whose patient is gone or has moved off, falls short and tells the warden.
 * Not kept over a reload.
 */
public final class SapGlobEntity extends Projectile implements ItemSupplier {
    /**
     * The same slime ball stack is returned as the look of every glob.
     */
    private static final ItemStack LOOK = new ItemStack(Items.SLIME_BALL);
    /** How far the patient may move off the arc's end and still be hit. */
    private static final double CATCH = 1.5;

    /**
     * The ends of the arc are fixed at the throw, and aim is the patient's middle at that moment,
     * so the arc never follows a moving patient.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    /**
     * Null on any glob not made through spit; such a glob discards itself on its first tick.
     */
    @Nullable private Entity target;
    private float amount;
    @Nullable private BlockPos tree;
    private boolean relight;
    @Nullable private BlockPos corePos;
    /**
     * Starts at 1, so age divided by flight never divides by zero.
     */
    private int flight = 1;
    private double rise;
    private int age;
    private boolean held;

    public SapGlobEntity(EntityType<? extends SapGlobEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    /** Throws a glob from the owner's mouth at the target; null when the arc is blocked. */
    @Nullable
    public static SapGlobEntity spit(ServerLevel level, CoreGuardianEntity owner, Entity target, float amount,
            @Nullable BlockPos tree, boolean relight, BlockPos corePos) {
        // The mouth is one block from the owner toward the aim on the flat and 0.9 up. An aim
        // almost straight above or below gives no sideways offset.
        Vec3 aim = aimOf(target);
        Vec3 flat = new Vec3(aim.x - owner.getX(), 0.0, aim.z - owner.getZ());
        Vec3 mouth = owner.position().add(flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize()).add(0.0, 0.9, 0.0);
        SapGlobEntity glob = dev.obriro.registry.ModEntities.SAP_GLOB.create(level);
        if (glob == null) return null;
        glob.setOwner(owner);
        glob.start = mouth;
        glob.aim = aim;
        glob.target = target;
        glob.amount = amount;
        glob.tree = tree;
        glob.relight = relight;
        glob.corePos = corePos;
        double distance = mouth.distanceTo(aim);
        // For example, 10 blocks gives a rise of 2.4 and a flight of round(15) + 6 = 21 ticks;
        // flight is kept between 8 and 40.
        glob.rise = 1.2 + 0.12 * distance;
        glob.flight = Mth.clamp((int) Math.round(distance * 1.5) + 6, 8, 40);
        // Eight chords of the arc must be open, or there is no throw.
        Vec3 from = mouth;
        for (int i = 1; i <= 8; i++) {
            Vec3 to = glob.arc(i / 8.0);
            // A blocked arc returns before addFreshEntity, so the created glob is never added to
            // the level.
            if (glob.blocked(from, to)) return null;
            from = to;
        }
        glob.moveTo(mouth.x, mouth.y, mouth.z, 0.0F, 0.0F);
        level.addFreshEntity(glob);
        return glob;
    }

    /** The point a glob aims at and lands on: the middle of the body. */
    public static Vec3 aimOf(Entity target) {
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    /** How many ticks the glob takes from the mouth to the patient. */
    public int flightTicks() {
        return flight;
    }

    /** Keeps the glob hanging at {@code at}, for display. */
    public void holdForShowcase(Vec3 at) {
        held = true;
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public ItemStack getItem() {
        return LOOK;
    }

    /** The arc at fraction {@code t}: the straight line lifted by rise * 4t(1 - t). */
    private Vec3 arc(double t) {
        // The lift is 0 at both ends and equals rise at t 0.5, so the arc starts at the mouth,
        // peaks midway and ends exactly on aim.
        return start.lerp(aim, t).add(0.0, rise * 4.0 * t * (1.0 - t), 0.0);
    }

    private boolean blocked(Vec3 from, Vec3 to) {
        // Only block collision shapes stop it; fluids are passed through.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() != HitResult.Type.MISS;
    }

    @Override
    public void tick() {
        super.tick();
        // A held glob does nothing at all, and client copies never run the flight.
        if (held || !(level() instanceof ServerLevel level)) return;
        if (target == null) {
            discard();
            return;
        }
        age++;
        // The arc ends where the patient was when thrown; one that moved off is missed.
        Vec3 next = arc(Math.min(1.0, age / (double) flight));
        // Checks the step about to be taken, from the current position to the next arc point, so a
        // block the throw-time samples missed still ends the flight.
        boolean struck = blocked(position(), next);
        setDeltaMovement(next.subtract(position()));
        setPos(next);
        // Still in flight and clear, so it keeps flying.
        if (!struck && age < flight) return;
        // owner is null when the owner is gone or is not a guardian; landed then receives null.
        CoreGuardianEntity owner = getOwner() instanceof CoreGuardianEntity guardian ? guardian : null;
        // It lands only when the step was clear and the target is alive, not removed, in the same
        // level and within CATCH (1.5) of its current middle.
        if (!struck && target.isAlive() && !target.isRemoved() && target.level() == level
                && position().distanceTo(aimOf(target)) <= CATCH) {
            GuardianWarden.landed(level, owner, target, amount, tree, relight, corePos);
        } else if (owner != null) {
            // A miss with no guardian owner is reported to nobody.
            owner.warden().missed(level, target);
        }
        // Every ending, hit or miss, removes the glob.
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean shouldBeSaved() {
        // The glob is never written to disk, so none of its flight state needs saving.
        return false;
    }
}
