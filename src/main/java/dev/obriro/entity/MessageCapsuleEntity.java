/*
 * Drives a falling capsule along a scripted path with no physics. Each server tick it recomputes
 * its position from the spot and its age instead of integrating velocity, and it gives off smoke
 * and flame. When age reaches FALL_TICKS it calls MessageCapsule.crash and removes itself. launch
 * starts a real fall with a sound, while frozen places a capsule paused partway. The spot, age and
 * frozen flag are saved, so a capsule reloaded mid-fall picks up the same path.
 */
package dev.obriro.entity;

import dev.obriro.colony.MessageCapsule;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A message capsule coming down: it falls a fixed path from its spot's start to the landing cell
 * over {@link #FALL_TICKS}, trailing smoke and sparks, and on touchdown hands over to
 * {@link MessageCapsule#crash}.
 */
public final class MessageCapsuleEntity extends Entity {
    /** The fall's length in ticks. */
    public static final int FALL_TICKS = 60;

    /**
     * Null until place or a load sets it; a capsule that ticks without one discards itself.
     */
    @Nullable private MessageCapsule.Spot spot;
    /**
     * Ticks since the fall began; the position is derived from this count alone.
     */
    private int age;
    /** Held at its age for a showcase: it neither falls on nor lands. */
    private boolean frozen;

    public MessageCapsuleEntity(EntityType<? extends MessageCapsuleEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, the scripted path is the only thing that moves it.
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Starts a capsule's fall onto {@code spot}. */
    public static void launch(ServerLevel level, MessageCapsule.Spot spot) {
        // A null result means the entity could not be created, and then no sound plays.
        MessageCapsuleEntity capsule = place(level, spot, 0, false);
        if (capsule != null) {
            level.playSound(null, capsule, ModSounds.MESSAGE_CAPSULE_FALLING, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /** A capsule held {@code age} ticks into its fall onto {@code spot}, for display. */
    public static void frozen(ServerLevel level, MessageCapsule.Spot spot, int age) {
        place(level, spot, age, true);
    }

    @Nullable
    private static MessageCapsuleEntity place(ServerLevel level, MessageCapsule.Spot spot, int age, boolean frozen) {
        MessageCapsuleEntity capsule = ModEntities.MESSAGE_CAPSULE_FALL.create(level);
        if (capsule == null) return null;
        capsule.spot = spot;
        capsule.age = age;
        capsule.frozen = frozen;
        // Spawns at the point for its age, so a frozen capsule appears where it is held rather
        // than at the top.
        Vec3 at = pathPoint(spot.start(), spot.ground().above(), age);
        capsule.moveTo(at.x, at.y, at.z, spot.heading().toYRot(), 0.0F);
        level.addFreshEntity(capsule);
        return capsule;
    }

    /**
     * Where the fall is {@code age} ticks in, from {@code start} to the bottom centre of
     * {@code landingCell}: eased as p × (0.6 + 0.4p), so it speeds up toward the ground.
     */
    public static Vec3 pathPoint(Vec3 start, BlockPos landingCell, int age) {
        // Clamping keeps any age outside 0 to FALL_TICKS at the ends of the path.
        double p = Mth.clamp(age / (double) FALL_TICKS, 0.0, 1.0);
        // Worked example: at age 30, p is 0.5 and the fraction is 0.5 × 0.8 = 0.4; at 60 it is
        // 1.0, exactly the landing point.
        return start.lerp(Vec3.atBottomCenterOf(landingCell), p * (0.6 + 0.4 * p));
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies only run the base tick; all movement happens on the server.
        if (!(level() instanceof ServerLevel level)) return;
        if (spot == null) {
            discard();
            return;
        }
        if (!frozen) age++;
        Vec3 from = position();
        Vec3 at = pathPoint(spot.start(), spot.ground().above(), age);
        // Motion is set to the step just taken, so the velocity reported for the entity matches
        // its move.
        setDeltaMovement(at.subtract(from));
        setPos(at);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.4, at.z, 3, 0.15, 0.15, 0.15, 0.01);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.4, at.z, 2, 0.2, 0.2, 0.2, 0.02);
        // A frozen capsule never lands, even when held at or past FALL_TICKS.
        if (!frozen && age >= FALL_TICKS) {
            // crash receives the ground cell itself, not the landing cell above it that the path
            // ends on.
            MessageCapsule.crash(level, spot.ground(), spot.heading(), spot.streak(), random);
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (spot == null) return;
        tag.putLong("Ground", spot.ground().asLong());
        // The heading is stored as its horizontal index and read back with from2DDataValue.
        tag.putInt("Heading", spot.heading().get2DDataValue());
        tag.putInt("Streak", spot.streak());
        tag.putDouble("StartX", spot.start().x);
        tag.putDouble("StartY", spot.start().y);
        tag.putDouble("StartZ", spot.start().z);
        tag.putInt("Age", age);
        tag.putBoolean("Frozen", frozen);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without Ground, no spot is set, and the capsule removes itself on its first tick.
        if (!tag.contains("Ground")) return;
        spot = new MessageCapsule.Spot(BlockPos.of(tag.getLong("Ground")), Direction.from2DDataValue(tag.getInt("Heading")),
                tag.getInt("Streak"), new Vec3(tag.getDouble("StartX"), tag.getDouble("StartY"), tag.getDouble("StartZ")));
        age = tag.getInt("Age");
        frozen = tag.getBoolean("Frozen");
    }
}
