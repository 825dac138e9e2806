package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The first Core does not appear — it comes down: a burning mass that flies in
 * from over the horizon and falls onto the spot it was called to.
 */
public final class MeteorEntity extends Entity {
    /** The flight's length in ticks — four seconds of fall. */
    public static final int FLIGHT_TICKS = 80;

    /** How far above the sky over the spot it appears; it falls the rest. */
    public static final int START_HEIGHT = 70;

    /** How far out to the side it appears; it crosses the rest. */
    public static final int SIDE_OFFSET = 35;

    /**
     * Tried farthest first. 0 means straight above.
     */
    private static final int[] SIDES = {SIDE_OFFSET, 24, 12, 0};

    public static final ResourceKey<DamageType> DAMAGE_TYPE
        = ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("meteor"));
    public static final ResourceKey<DamageType> STRUCK_TYPE
        = ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("meteor_struck"));

    /** The damage of a direct strike. */
    public static final float IMPACT_DAMAGE = (float) (Math.sqrt(2000.0) - 10.0);

    public static final double FULL_DAMAGE_RADIUS = 2.0;
    public static final double DAMAGE_RADIUS = 8.0;

    public static final int SCORCH_RADIUS = 4;

    /** How long the impact glows after landing. */
    public static final int AFTERGLOW_TICKS = 100;

    /** How long after impact the sizzle plays, and how often. */
    public static final int SIZZLE_TICKS = 80;
    public static final int SIZZLE_EVERY = 10;

    public static final double SHAKE_RANGE = 350.0;
    /** Nearer than this and the ground shakes at the full intensity. */
    public static final double SHAKE_CENTRE = 12.0;
    /** Every this many blocks past {@link #SHAKE_CENTRE}, the strength halves. */
    public static final double SHAKE_HALVING = 80.0;
    public static final double SHAKE_INTENSITY = 5.0;
    /** The weakest shake sent; the falloff never goes below it inside the range. */
    public static final float SHAKE_FLOOR = 0.12F;
    /** Shake length: {@link #SHAKE_TICKS} at the weakest, {@link #SHAKE_TICKS_CENTRE} at the centre. */
    public static final int SHAKE_TICKS = 30;
    public static final int SHAKE_TICKS_CENTRE = 80;

    /** The blast front's speed in blocks per tick. */
    public static final double WAVE_SPEED = 3.0;
    public static final double WAVE_RANGE = 48.0;
    public static final double WAVE_PUSH = 2.5;
    public static final double WAVE_LIFT = 0.8;
    /** A thrown entity is checked for wall hits for this long. */
    public static final int THROWN_TICKS = 40;
    public static final boolean DENT = true;

    private static final double LEAF_SMASH_REACH = 0.5;
    private static final double TRAIL_RANGE = 256.0;
    private static final double GLOW_RANGE = 128.0;
    private static final long SHARD_SALT = 0x5EED_C0DEL;

    private static final Vector3f MAGENTA_RGB = new Vector3f(0.83137256f, 0.23529412f, 0.9607843f);
    private static final DustParticleOptions MAGENTA = new DustParticleOptions(MAGENTA_RGB, 2.0f);
    private static final DustParticleOptions RING = new DustParticleOptions(MAGENTA_RGB, 1.4f);
    private static final DustParticleOptions PINK_HOT = new DustParticleOptions(new Vector3f(1.0f, 0.5411765f, 0.972549f), 1.2f);

    private static final EntityDataAccessor<BlockPos> DATA_TARGET
        = SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3f> DATA_START_OFFSET
        = SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> DATA_FLIGHT_AGE
        = SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.INT);

    /** A client this far behind the server's flight age jumps straight to it. */
    private static final int CLIENT_SNAP_TICKS = 6;
    /** How many ticks a client may advance per tick while catching up. */
    private static final int CLIENT_LEAD_TICKS = 2;

    private @Nullable BlockPos target;
    /** Where the flight physically ends, when the mass crashes down below it to the target. */
    private @Nullable BlockPos contact;
    private @Nullable Vec3 start;
    private int flightAge;
    /**
     * Ticks spent waiting for the next point's chunk; reset once the flight moves on.
     */
    private int holdTicks;
    private boolean landed;

    private boolean afterglow;
    private int afterglowAge;
    /**
     * Set only on the afterglow entity.
     */
    private @Nullable Wave wave;
    private @Nullable BlockPos corePos;

    private boolean cancelled;

    /**
     * Used only for the landing message; null means nobody is told.
     */
    private @Nullable UUID caller;
    private @Nullable BlockPos told;

    /** Set for a natural arrival; {@code NaturalArrival} is told once it lands. */
    private boolean arrival;

    /** Game time the warning sound was last played, or {@link #NEVER_SOUNDED}. */
    private long soundedAt = Long.MIN_VALUE;

    /** The flight age the client is showing, or -1 before it has shown any. */
    private int clientAge = -1;

    /** How long the appearing sound lasts. */
    public static final int APPEARING_TICKS = 120;

    /** A sentinel {@code soundedAt} for a meteor that has never been heard. */
    public static final long NEVER_SOUNDED = Long.MIN_VALUE;

    /** How far out from the centre the landing footprint reaches: a 7x7. */
    static final int LAND_REACH = 3;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        // No physics, so the flight passes through blocks and is steered only by the path.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** What calling down produced: where the Core stands, and the flight if one is in the air. */
    public record Landing(BlockPos spot, @Nullable MeteorEntity meteor, boolean crashesThrough) {}

    /**
     * Sends a meteor for the Core at {@code aim}. With no ticking sky near the
     * spot to fall from, the Core is set there directly.
     */
    public static Landing callDown(ServerLevel level, BlockPos aim) {
        var now = aim.immutable();
        var from = chooseStart(level, now);
        if (from != null) {
            var contact = contactSpot(level, from, now);
            // Without smashing, this only measures where the crash would stop. The blocks are
            // broken when the meteor lands and crashThrough runs again with smash set.
            var spot = crashThrough(level, contact, false);
            var meteor = new MeteorEntity(ModEntities.METEOR, level);
            meteor.target = spot;
            meteor.contact = contact.equals(spot) ? null : contact;
            meteor.start = from;
            // Synced before addFreshEntity, so the spawn already carries the flight to clients.
            meteor.syncFlight();
            var offset = Vec3.atBottomCenterOf(contact).subtract(from);
            meteor.moveTo(from.x, from.y, from.z,
                (float) (Mth.atan2(offset.x, offset.z) * Mth.RAD_TO_DEG),
                (float) (Mth.atan2(offset.y, offset.horizontalDistance()) * Mth.RAD_TO_DEG));
            // The first step as motion, so a client that has not yet received the synced flight
            // still moves it along the path.
            meteor.setDeltaMovement(meteor.flightPoint(1).subtract(from));
            if (level.addFreshEntity(meteor)) {
                meteor.appear(level);
                signal(level, contact);
                return new Landing(spot, meteor, !contact.equals(spot));
            }
        }
        var ground = Vec3.atBottomCenterOf(now);
        var aloft = new Vec3(ground.x, skyOver(level, now, ground.y) + START_HEIGHT, ground.z);
        var contact = contactSpot(level, aloft, now);
        // No flight follows, so the blocks are crashed through now.
        var spot = crashThrough(level, contact, true);
        ObriRoMod.LOGGER.info(
            "No ticking sky over {} for a meteor to come down from; the Core is set at {} at once",
            now.toShortString(), spot.toShortString());
        placeCore(level, spot);
        return new Landing(spot, null, !contact.equals(spot));
    }

    /** Remembers who asked and the spot named, so the landing can say where the Core really fell. */
    public void reportTo(@Nullable ServerPlayer player, BlockPos named) {
        this.caller = player == null ? null : player.getUUID();
        this.told = named.immutable();
    }

    /** Whether two positions are at most one block apart on every axis. */
    public static boolean withinABlock(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) <= 1
            && Math.abs(a.getY() - b.getY()) <= 1
            && Math.abs(a.getZ() - b.getZ()) <= 1;
    }

    /** Whether the flight may come to rest in this block. */
    public static boolean canRestIn(BlockState state) {
        return freeForCore(state);
    }

    public @Nullable BlockPos target() { return this.target; }

    /** Where the flight ends — the contact point if it has one, else the target. */
    public @Nullable BlockPos flightEnd() { return this.contact != null ? this.contact : this.target; }
    public boolean hasLanded() { return this.landed; }
    public @Nullable BlockPos corePos() { return this.corePos; }

    /** The ticks flown so far. */
    public int flightAge() { return this.flightAge; }

    /** Where the flight began, or null before it did. */
    public @Nullable Vec3 startPoint() { return this.start; }

    /** Marks this as a natural arrival; {@code NaturalArrival} hears of it when it lands. */
    public void markArrival() {
        this.arrival = true;
    }

    public boolean isArrival() {
        return this.arrival;
    }

    /** Lands the meteor at once, without finishing the flight. */
    public void landNow() {
        if (this.landed || this.cancelled || this.target == null) return;
        if (this.level() instanceof ServerLevel level) {
            land(level, false);
        }
    }

    @Override
    public void tick() {
        this.baseTick();
        if (this.isRemoved()) return;

        if (this.level() instanceof ServerLevel level) {
            // A meteor with no target has nowhere to go: it is dropped.
            if (this.cancelled || this.target == null) {
                this.cancelled = true;
                this.discard();
            } else if (this.afterglow) {
                // Tested before landed: an afterglow is spawned with landed already set, so
                // testing landed first would discard it on its first tick.
                glow(level);
            } else if (this.landed) {
                this.discard();
            } else {
                fly(level);
            }
        } else {
            flyOnClient();
        }
    }

    private void fly(ServerLevel level) {
        if (this.start == null) {
            // No recorded start: the flight begins from where it is now.
            this.start = position();
            this.flightAge = 0;
            syncFlight();
        }
        // Catches a meteor loaded already at the end of its flight.
        if (this.flightAge >= FLIGHT_TICKS) {
            land(level, false);
            return;
        }
        var next = flightPoint(this.flightAge + 1);
        // The next point is not in a ticking chunk: wait in place, and give up
        // and land after a while.
        if (!level.isPositionEntityTicking(BlockPos.containing(next))) {
            setDeltaMovement(Vec3.ZERO);
            this.hasImpulse = true;
            // 600 ticks is thirty seconds. It then lands with the full impact, not quietly.
            if (++this.holdTicks >= MAX_HOLD_TICKS) {
                land(level, false);
            }
            return;
        }
        this.holdTicks = 0;
        var from = position();
        BlockHitResult way = firstInTheWay(level, from, next);
        // null when nothing is in the way. A hit that rests at the flight's own end lets the
        // flight carry on.
        var met = way == null ? null : restingSpot(level, besideHit(level, way));
        // Something stands in the flight's way, away from where it was aimed:
        // the meteor lands there instead.
        if (met != null && !met.equals(flightEnd())) {
            var insteadOf = this.target;
            this.target = crashThrough(level, met, false);
            this.contact = met.equals(this.target) ? null : met;
            ObriRoMod.LOGGER.info(
                "The meteor for {} met a block in its way at {}; it lands at {}",
                insteadOf.toShortString(), way.getBlockPos().toShortString(), this.target.toShortString());
            land(level, false);
            return;
        }

        // Leaves it sweeps past are smashed.
        var reach = getBoundingBox().minmax(getBoundingBox().move(next.subtract(from))).inflate(LEAF_SMASH_REACH);
        // Only loaded chunks are scanned, so the sweep never loads any.
        smash(level, BlockPos.betweenClosedStream(reach)
            .filter(p -> level.hasChunkAt(p) && level.getBlockState(p).is(BlockTags.LEAVES))
            .map(BlockPos::immutable).toList(),
            true);

        setDeltaMovement(next.subtract(from));
        this.hasImpulse = true;
        setPos(next.x, next.y, next.z);

        this.flightAge++;
        this.entityData.set(DATA_FLIGHT_AGE, this.flightAge);

        trail(level, from, next);
        if (soundsAgain(this.soundedAt, level.getGameTime(), this.flightAge)) {
            appear(level);
        }
        // Lands on the same tick the last point is reached, not one tick later.
        if (this.flightAge >= FLIGHT_TICKS) {
            land(level, false);
        }
    }

    /** Where the flight is at {@code age} of {@link #FLIGHT_TICKS}. */
    private Vec3 flightPoint(int age) {
        return pathPoint(this.start, flightEnd(), age);
    }

    /** The flight path from {@code start} to {@code target}; server and client both use it. */
    private static Vec3 pathPoint(Vec3 start, BlockPos target, int age) {
        // The eased fraction is p × (0.6 + 0.4p): 0.4 at halfway, 1 at the end. Speed runs from
        // 0.6 to 1.4 times the average.
        double p = Mth.clamp(age / (double) FLIGHT_TICKS, 0.0, 1.0);
        // Eased so the fall speeds up toward the ground.
        return start.lerp(Vec3.atBottomCenterOf(target), p * (0.6 + 0.4 * p));
    }

    /** Publishes the flight's end, its start as an offset from it, and the age to clients. */
    private void syncFlight() {
        var target = flightEnd();
        if (target == null || this.start == null) return;
        // Sent relative to the end, so the float vector stays small and keeps its precision
        // however far the spot is from the world origin.
        var offset = this.start.subtract(Vec3.atBottomCenterOf(target));
        this.entityData.set(DATA_TARGET, target);
        this.entityData.set(DATA_START_OFFSET, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
        this.entityData.set(DATA_FLIGHT_AGE, this.flightAge);
    }

    private void flyOnClient() {
        var offset = this.entityData.get(DATA_START_OFFSET);
        if (!knowsFlight(offset)) {
            // The flight has not arrived yet: follow the motion instead.
            var velocity = getDeltaMovement();
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
            return;
        }
        // Follow the server's flight age smoothly: catch up a little faster
        // when behind, wait when ahead, and jump when far off.
        var heard = this.entityData.get(DATA_FLIGHT_AGE);
        // For example, with clientAge 10: heard 13 steps by 2; heard 11 or 10 steps by 1, so the
        // client may run one tick ahead; heard 8 or less waits. Only 6 or more behind, or a first
        // sync (clientAge -1), jumps.
        var behind = heard - this.clientAge;
        if (this.clientAge >= 0 && behind < CLIENT_SNAP_TICKS) {
            if (behind >= CLIENT_LEAD_TICKS) {
                this.clientAge += CLIENT_LEAD_TICKS;
            } else if (behind > -CLIENT_LEAD_TICKS) {
                this.clientAge++;
            }
        } else {
            // Joining, or too far off: catch up in one step.
            this.clientAge = heard;
        }
        // Never past the end of the flight, even when the server has landed.
        this.clientAge = Math.min(this.clientAge, FLIGHT_TICKS);

        var target = this.entityData.get(DATA_TARGET);
        var end = Vec3.atBottomCenterOf(target);
        var path = pathPoint(end.add(offset.x, offset.y, offset.z), target, this.clientAge);
        setPos(path.x, path.y, path.z);
    }

    /** Whether the flight has been synced yet; the default offset is zero. */
    private static boolean knowsFlight(Vector3f offset) {
        // The synced default is a zero vector. Any offset of a block or less is taken as not yet
        // synced, since a real start lies START_HEIGHT or more above the sky.
        return offset.lengthSquared() > 1.0f;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // A client that knows the flight draws its own position; only the rotation is taken.
        if (this.level().isClientSide && knowsFlight(this.entityData.get(DATA_START_OFFSET))) {
            // The server's position updates are ignored; only its rotation is taken.
            this.setRot(yRot, xRot);
            return;
        }
        super.lerpTo(x, y, z, yRot, xRot, steps);
    }

    private void trail(ServerLevel level, Vec3 from, Vec3 to) {
        double centre = getBbHeight() * 0.5;
        for (var point : new Vec3[] {from.lerp(to, 0.5), to}) {
            send(level, ParticleTypes.FLAME, point.x, point.y + centre, point.z, 4, 0.25, 0.02, TRAIL_RANGE);
            send(level, MAGENTA, point.x, point.y + centre, point.z, 3, 0.35, 0.0, TRAIL_RANGE);
            send(level, ParticleTypes.LARGE_SMOKE, point.x, point.y + centre, point.z, 2, 0.3, 0.01, TRAIL_RANGE);
        }
        send(level, ParticleTypes.END_ROD, to.x, to.y + centre, to.z, 2, 0.2, 0.05, TRAIL_RANGE);
        // And a spark of molten rock at the head — the meteor is burning.
        send(level, ParticleTypes.LAVA, to.x, to.y + centre, to.z, 1, 0.2, 0.0, TRAIL_RANGE);
    }

    /** Plays the appearing sound and stamps when it was played. */
    private void appear(ServerLevel level) {
        this.soundedAt = level.getGameTime();
        level.playSound(null, this, ModSounds.METEOR_APPEARING, SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Whether the appearing sound should play again: when it never has, or when
     * the rest of the flight outlasts the sound last played.
     */
    public static boolean soundsAgain(long soundedAt, long gameTime, int flightAge) {
        if (soundedAt == NEVER_SOUNDED) return true;
        // sky is the game time the flight will end. For example, sounded at 1000, now 1050 with
        // age 30: 1100 is not past 1120, so no replay.
        long sky = gameTime + (FLIGHT_TICKS - flightAge);
        return sky > soundedAt + APPEARING_TICKS;
    }

    /** How long a meteor waits at the edge of the ticking world before landing anyway. */
    private static final int MAX_HOLD_TICKS = 600;

    private void land(ServerLevel level, boolean quietly) {
        if (this.landed) return;
        // Set before anything else. discard() below reaches remove(), which would otherwise call
        // land() again and set a second Core quietly.
        this.landed = true;
        // The speed the flight had, measured before the meteor is stopped.
        double flightSpeed = getDeltaMovement().length();
        setDeltaMovement(Vec3.ZERO);

        // A Core already stands at the target: nothing lands.
        if (level.getBlockState(this.target).is(ModBlocks.CORE)) {
            ObriRoMod.LOGGER.info("A meteor came down on the Core already at {}; it lands nothing",
                this.target.toShortString());
            // A quiet landing is already running inside remove(), so it must not discard a second
            // time.
            if (!quietly) discard();
            return;
        }

        var landAt = crashThrough(level, restingSpot(level, flightEnd()), true);
        this.corePos = landAt;

        tellCaller(level, landAt);

        // A quiet landing sets the Core with none of the impact effects.
        if (quietly) {
            placeCore(level, landAt);
            arrived(level, landAt, false);
            return;
        }

        var impact = impactPoint(landAt);
        boom(level, impact);
        ColonyAdvancements.meteorFell(level, impact);
        shake(level, impact);
        var reach = new HashMap<LivingEntity, Float>();
        var struck = new HashSet<LivingEntity>();
        strike(level, landAt, reach, flightSpeed, struck);
        // Measured after strike, so the directly struck are already in struck and skipped.
        // Measured before scorch and placeCore, so the new blocks do not shade the exposure rays.
        // reach is shared with strike, so each entity's exposure is cast at most once.
        var wave = Wave.measure(level, landAt, reach, struck);
        scorch(level, landAt);
        var core = placeCore(level, landAt);
        if (core != null) {
            scatterShards(level, core);
            puffUnits(level, core);
        }
        startAfterglow(level, landAt, wave);
        arrived(level, landAt, true);
        discard();
    }

    /** Tells {@code NaturalArrival} of the landing, for a natural arrival. */
    private void arrived(ServerLevel level, BlockPos landAt, boolean impactSounded) {
        if (this.arrival) {
            NaturalArrival.landed(level, landAt, impactSounded);
        }
    }

    /** Where the impact is centred for a Core at {@code landAt}. */
    public static Vec3 impactPoint(BlockPos landAt) {
        return Vec3.atBottomCenterOf(landAt);
    }

    private static BlockPos restingSpot(ServerLevel level, BlockPos spot) {
        var at = spot;
        // Climbs out of whatever the Core cannot be set in, stopping two blocks below the build
        // limit.
        while (!freeForCore(level.getBlockState(at)) && at.getY() < level.getMaxBuildHeight() - 2) {
            at = at.above();
        }
        return at;
    }

    /**
     * What the Core may be set in: a replaceable block, a plant, or leaves —
     * never anything holding a fluid.
     */
    private static boolean freeForCore(BlockState state) {
        return state.getFluidState().isEmpty()
            && (state.canBeReplaced() || plant(state) || state.is(BlockTags.LEAVES));
    }

    /**
     * Silent when there is no caller, or when the Core is within one block on every axis of the
     * spot named.
     */
    private void tellCaller(ServerLevel level, BlockPos actual) {
        // Silent when the Core came down within a block of the spot named.
        if (this.caller == null || this.told == null || withinABlock(actual, this.told)) return;
        var player = level.getServer().getPlayerList().getPlayer(this.caller);
        if (player != null) {
            player.sendSystemMessage(Component.literal(
                "The meteor met a block in its way and came down at " + actual.toShortString()));
        }
    }

    @Nullable
    private static CoreBlockEntity placeCore(ServerLevel level, BlockPos at) {
        level.setBlockAndUpdate(at, ModBlocks.CORE.defaultBlockState());
        // With no CoreBlockEntity there, returns null and the shards and puffs are skipped.
        if (level.getBlockEntity(at) instanceof CoreBlockEntity core) {
            core.initializeColony();
            core.markCrashSite();
            return core;
        }
        return null;
    }

    private static void boom(ServerLevel level, Vec3 at) {
        double x = at.x, y = at.y, z = at.z;

        level.playSound(null, x, y, z, ModSounds.METEOR_IMPACT,
            SoundSource.BLOCKS, 1.0f, 1.0f);

        send(level, ParticleTypes.EXPLOSION_EMITTER, x, y + 0.5, z, 1, 0.0, 1.0, TRAIL_RANGE);
        send(level, ParticleTypes.FLASH, x, y + 1.0, z, 2, 0.3, 0.0, TRAIL_RANGE);
        // Fire and molten rock thrown wide.
        send(level, ParticleTypes.FLAME, x, y + 0.5, z, 40, 1.0, 0.12, TRAIL_RANGE);
        send(level, ParticleTypes.LAVA, x, y + 0.5, z, 24, 1.2, 0.0, TRAIL_RANGE);
        send(level, MAGENTA, x, y + 0.8, z, 60, 2.0, 0.0, TRAIL_RANGE);
        send(level, PINK_HOT, x, y + 0.8, z, 20, 0.8, 0.0, TRAIL_RANGE);
        send(level, ParticleTypes.END_ROD, x, y + 0.8, z, 30, 0.4, 0.35, TRAIL_RANGE);
        send(level, ParticleTypes.LARGE_SMOKE, x, y + 0.8, z, 30, 1.6, 0.05, TRAIL_RANGE);

        // A ring of puffs blown outward along the ground.
        int ring = 40;
        for (int i = 0; i < ring; i++) {
            double angle = (Math.PI * 2 * i) / ring;
            double cos = Math.cos(angle), sin = Math.sin(angle);
            // Forty puffs, nine degrees apart at radius 1, each moving outward.
            sendMoving(level, ParticleTypes.POOF, x + cos, y + 0.2, z + sin, cos, 0.02, sin, 0.7);
        }
    }

    private static void shake(ServerLevel level, Vec3 at) {
        double range = shakeRange();
        double intensity = shakeIntensity();
        for (var player : level.players()) {
            float strength = shakeStrength(player.position().distanceTo(at), range, intensity);
            if (strength > 0.0F) {
                ColonyNetwork.send(player, new ColonyNetwork.ScreenShake(
                    BlockPos.containing(at), strength, shakeTicks(strength, intensity)));
            }
        }
    }

    /** Past this, the ground no longer shakes. Zero or below: no shake at all. */
    public static double shakeRange() {
        return ColonyConfig.get(ColonyConfig.SHAKE_RANGE);
    }

    /** The strength felt near the strike. */
    public static double shakeIntensity() {
        return ColonyConfig.get(ColonyConfig.SHAKE_INTENSITY);
    }

    /**
     * How hard the ground shakes for a player {@code distance} blocks from the
     * strike: flat near the centre, then halving every {@link #SHAKE_HALVING}
     * blocks, never below {@link #SHAKE_FLOOR} inside the range.
     */
    public static float shakeStrength(double distance) {
        return shakeStrength(distance, shakeRange(), shakeIntensity());
    }

    /** {@link #shakeStrength(double)} against values handed in. */
    public static float shakeStrength(double distance, double range, double intensity) {
        // A zero or negative configured range gives every player zero, so none are sent a shake.
        if (range <= 0.0 || distance >= range) return 0.0F;
        if (distance <= SHAKE_CENTRE) {
            return (float) intensity;
        }
        // For example, intensity 5 at 92 blocks: 5 × 0.5^(80/80) = 2.5.
        double decayed = intensity * Math.pow(0.5, (distance - SHAKE_CENTRE) / SHAKE_HALVING);
        return (float) Math.max(SHAKE_FLOOR, decayed);
    }

    /**
     * How long the shake lasts: from {@link #SHAKE_TICKS} at the weakest to
     * {@link #SHAKE_TICKS_CENTRE} at full intensity.
     */
    public static int shakeTicks(float strength, double intensity) {
        double span = intensity - SHAKE_FLOOR;
        // For example, intensity 5 and strength 2.5: nearness (2.5 − 0.12) / 4.88 ≈ 0.488, giving
        // 54 ticks. An intensity at or under the floor always gives SHAKE_TICKS_CENTRE.
        double nearness = intensity <= SHAKE_FLOOR ? 1.0 : Mth.clamp((strength - SHAKE_FLOOR) / span, 0.0, 1.0);
        // A strength at the floor lands at SHAKE_TICKS exactly.
        return (int) Math.round(Mth.lerp(nearness, (double) SHAKE_TICKS, (double) SHAKE_TICKS_CENTRE));
    }

    private static void strike(ServerLevel level, BlockPos at, Map<LivingEntity, Float> reach,
                               double flightSpeed, Set<LivingEntity> struck) {
        var core = Vec3.atBottomCenterOf(at);
        Registry<DamageType> types = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        DamageSource danger = new DamageSource(types.getHolderOrThrow(DAMAGE_TYPE), core);
        DamageSource crushed = new DamageSource(types.getHolderOrThrow(STRUCK_TYPE), core);
        double size = DAMAGE_RADIUS * 2.0;
        // The box has a side of twice DAMAGE_RADIUS. impactDamage then trims it to a sphere by
        // distance.
        for (var target : level.getEntitiesOfClass(LivingEntity.class,
            AABB.ofSize(core, size, size, size),
            e -> e.isAlive() && !e.isSpectator())) {
            double range = target.position().distanceTo(core);
            boolean underIt = isStruck(range);
            // Added before the armour-stand and CoreLinked skip, so the wave leaves those alone as
            // well.
            if (underIt) struck.add(target);
            // Armour stands and entities bound to a Core take no damage.
            if (target instanceof ArmorStand || target instanceof CoreLinked) continue;

            // Directly under the mass: a full strike, with no exposure check.
            if (underIt) {
                target.hurt(crushed, struckDamage(flightSpeed));
                continue;
            }

            // Farther out, the damage falls off and is scaled by exposure.
            float damage = impactDamage(range);
            if (damage > 0.0F) damage *= reaches(reach, at, target);
            if (damage > 0.0F) target.hurt(danger, damage);
        }
    }

    /** Whether an entity this far from the impact is directly struck. */
    public static boolean isStruck(double range) {
        return range <= FULL_DAMAGE_RADIUS;
    }

    /** Damage from the speed lost; nothing below a small threshold. */
    public static float kineticDamage(double keptSpeed) {
        var fall = (float) (keptSpeed * 10.0 - 3.0);
        // For example, speed 1.0 gives 7. Anything at or under about 0.301 gives nothing.
        return fall > 0.01F ? fall : 0.0F;
    }

    /** The damage of a direct strike: the impact damage, or the kinetic damage if greater. */
    public static float struckDamage(double keptSpeed) {
        // Kinetic damage only wins above a speed of about 3.77.
        return Math.max(IMPACT_DAMAGE, kineticDamage(keptSpeed));
    }

    /** The point the blast is measured from — the centre of the Core's block. */
    public static Vec3 blastCentre(BlockPos app) {
        return Vec3.atCenterOf(app);
    }

    /** How exposed the target is to the blast, by the vanilla explosion ray count. */
    public static float exposure(BlockPos app, Entity target) {
        return Explosion.getSeenPercent(blastCentre(app), target);
    }

    private static float reaches(Map<LivingEntity, Float> reach, BlockPos app, LivingEntity target) {
        return reach.computeIfAbsent(target, t -> exposure(app, t));
    }

    /**
     * The impact damage at a distance: full within {@link #FULL_DAMAGE_RADIUS},
     * then falling linearly to nothing at {@link #DAMAGE_RADIUS}.
     */
    public static float impactDamage(double range) {
        if (range >= DAMAGE_RADIUS) return 0.0F;
        // IMPACT_DAMAGE is √2000 − 10 ≈ 34.72. At range 5 the damage is 34.72 × 3 / 6 ≈ 17.36.
        if (range <= FULL_DAMAGE_RADIUS) return IMPACT_DAMAGE;
        return (float) (IMPACT_DAMAGE * (DAMAGE_RADIUS - range) / (DAMAGE_RADIUS - FULL_DAMAGE_RADIUS));
    }

    /** Past this, the wave is felt no more. Zero or below: no wave. */
    public static double waveRange() {
        return ColonyConfig.get(ColonyConfig.WAVE_RANGE);
    }

    /** The wave's strength at {@code range}: squared falloff to nothing at {@code reach}. */
    public static double waveFalloff(double range, double reach) {
        if (reach <= 0.0 || range >= reach) return 0.0;
        var fall = 1.0 - range / reach;
        // For example, 12 blocks into a 48 reach gives 0.75² = 0.5625.
        return fall * fall;
    }

    /** How many ticks the afterglow's shockwave ring expands. */
    private static final int SHOCKWAVE_TICKS = 6;

    /**
     * The blast wave after landing: it rolls outward over several ticks,
     * shoving what it reaches and hurting what is thrown into walls.
     */
    static final class Wave {
        private final Vec3 impact;
        private final BlockPos app;
        private final double range;
        private final Map<LivingEntity, Float> reach;
        /** Entities directly struck; the wave leaves them be. */
        private final Set<LivingEntity> struck;
        private final Set<LivingEntity> passed = new HashSet<>();
        /** Entities the wave has thrown, watched for hitting walls. */
        private final Map<LivingEntity, Thrown> thrown = new HashMap<>();
        private int age;

        /** The distance flown before a wall hit counts in full. */
        private static final double RUN_UP = 0.5;

        /** Where a thrown entity started and how fast it was last going. */
        private static final class Thrown {
            final Vec3 from;
            double speed;
            int ticks;

            Thrown(Vec3 from, double speed) {
                this.from = from;
                this.speed = speed;
            }
        }

        private Wave(BlockPos app, double range, Map<LivingEntity, Float> reach,
                     Set<LivingEntity> struck) {
            this.app = app;
            this.impact = MeteorEntity.impactPoint(app);
            this.range = range;
            this.reach = reach;
            this.struck = struck;
        }

        /**
         * Measures the exposure of everyone within {@link #waveRange()} up
         * front. Returns null when the wave is turned off.
         */
        @Nullable
        static Wave measure(ServerLevel level, BlockPos app, Map<LivingEntity, Float> reach,
                            Set<LivingEntity> struck) {
            double range = waveRange();
            if (range <= 0.0) return null;
            var wave = new Wave(app, range, reach, struck);
            double span = range * 2.0;
            for (var target : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(wave.impact, span, span, span),
                e -> e.isAlive() && !e.isSpectator() && !struck.contains(e))) {
                if (target.position().distanceTo(wave.impact) <= range) {
                    reaches(reach, app, target);
                }
            }
            return wave;
        }

        /** Runs the next tick; true while the front or anything it threw is still moving. */
        boolean tick(ServerLevel level) {
            // Entities thrown this tick are checked for walls from the next.
            var throwThisTick = new HashSet<LivingEntity>();
            // The front covers 3 blocks a tick: inner age*3, outer (age+1)*3, capped at the range.
            // A 48-block range takes 16 ticks.
            if (this.age * WAVE_SPEED < this.range) {
                double inner = this.age * (double) SHOCKWAVE_TICKS / 2.0;
                double outer = Math.min(this.range, (this.age + 1) * (double) SHOCKWAVE_TICKS / 2.0);
                throwAll(level, inner, outer, throwThisTick);
                ring(level, inner, outer);
            }
            this.age++;
            hitWalls(level, throwThisTick);
            return this.age * WAVE_SPEED < this.range || !this.thrown.isEmpty();
        }

        /** Shoves everything the front has reached this tick. */
        private void throwAll(ServerLevel level, double inner, double outer, Set<LivingEntity> throwThisTick) {
            double span = outer * 2.0 + 2.0;
            for (var target : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(this.impact, span, span, span),
                e -> e.isAlive() && !e.isSpectator() && !this.struck.contains(e) && !this.passed.contains(e))) {
                double range = target.position().distanceTo(this.impact);
                // At age 0 the inner bound is ignored, so entities right at the centre are reached
                // too.
                if (range > outer || (this.age > 0 && range <= inner)) continue;
                // The colony's own entities of this Core are not thrown.
                if (target instanceof CoreLinked linked
                    && this.app.equals(linked.obriRo$getCorePos())) continue;
                this.passed.add(target);
                Float measured = this.reach.get(target);
                // Entities that entered range after measure get their exposure cast from one block
                // above the blast centre.
                float seen = measured != null ? measured
                    : Explosion.getSeenPercent(MeteorEntity.blastCentre(this.app).add(0.0, 1.0, 0.0), target);

                double shove = MeteorEntity.waveFalloff(range, this.range) * seen;
                if (target.getAttributes().hasAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) {
                    // Full resistance or more gives no shove, never a negative one.
                    shove *= Math.max(0.0,
                        1.0 - target.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE));
                }
                if (shove <= 0.0) continue;

                double fromX = target.getX() - this.impact.x;
                double fromZ = target.getZ() - this.impact.z;
                double distance = Math.sqrt(fromX * fromX + fromZ * fromZ);
                if (distance < 1.0E-4) {
                    // Directly atop the centre there is no direction: pick one at random.
                    double yaw = level.random.nextDouble() * Math.PI * 2.0;
                    fromX = Math.cos(yaw);
                    fromZ = Math.sin(yaw);
                    distance = 1.0;
                }

                // Away from the blast's centre, a little upward.
                double along = WAVE_PUSH * shove;
                target.setDeltaMovement(target.getDeltaMovement().add(
                    fromX / distance * along,
                    WAVE_LIFT * shove,
                    fromZ / distance * along));
                target.hasImpulse = true;
                target.hurtMarked = true;
                this.thrown.put(target, new Thrown(target.position(), target.getDeltaMovement().horizontalDistance()));
                throwThisTick.add(target);
            }
        }

        /** Hurts thrown entities that hit a wall by the speed they lost, and stops watching landed ones. */
        private void hitWalls(ServerLevel level, Set<LivingEntity> throwThisTick) {
            var it = this.thrown.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var target = entry.getKey();
                var record = entry.getValue();
                // Thrown this very tick: its collision flag still describes the tick before the
                // push.
                if (throwThisTick.contains(target)) continue;
                if (!target.isAlive() || target.isRemoved() || target.level() != level
                    || ++record.ticks > THROWN_TICKS) {
                    it.remove();
                    continue;
                }
                double carried = target.getDeltaMovement().horizontalDistance();
                if (target.horizontalCollision) {
                    double reach = Math.hypot(
                        target.getX() - record.from.x, target.getZ() - record.from.z);
                    // A wall hit right after the throw counts for less.
                    double ramp = Math.min(1.0, Math.sqrt(reach / RUN_UP));
                    // Damage is by speed lost, not speed held. For example, with a last speed of
                    // 1.2, a full ramp and 0.1 carried, kineticDamage(1.1) = 8, which plays the
                    // big fall sound.
                    float wall = MeteorEntity.kineticDamage(record.speed * ramp - carried);
                    if (wall > 0.0F) {
                        var fallSounds = target.getFallSounds();
                        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                            wall > 4.0F ? fallSounds.big() : fallSounds.small(),
                            target.getSoundSource(), 1.0f, 1.0f);
                        // Cleared so the wall hit is not swallowed by invulnerability left over
                        // from the impact damage.
                        target.invulnerableTime = 0;
                        target.hurt(level.damageSources().flyIntoWall(), wall);
                        it.remove();
                        continue;
                    }
                }
                // On the ground and nearly still: it will hit no wall now.
                if (target.onGround() && carried < 0.05) {
                    it.remove();
                    continue;
                }
                record.speed = carried;
            }
        }

        /** Gusts and dust plumes across the annulus between {@code fromR} and {@code toR}. */
        private void ring(ServerLevel level, double fromR, double toR) {
            // Thinner toward the edge of the wave's range.
            double density = 0.6 * (1.0 - 0.75 * toR / this.range);
            // For example, with a 48 range: toR 24 gives density 0.375 and 56 puffs, clamped to
            // 40; toR 3 gives about 10.
            int puffs = Mth.clamp((int) (2.0 * Math.PI * toR * density), 10, 40);
            for (int i = 0; i < puffs; i++) {
                double yaw = level.random.nextDouble() * Math.PI * 2.0;
                double cos = Math.cos(yaw), sin = Math.sin(yaw);
                double along = Mth.lerp(level.random.nextDouble(), Math.max(0.5, fromR), toR);
                double x = this.impact.x + cos * along;
                double z = this.impact.z + sin * along;
                double y = this.impact.y;
                // Follow the ground where it is near the impact's height.
                int gx = Mth.floor(x);
                int gz = Mth.floor(z);
                if (level.hasChunkAt(new BlockPos(gx, Mth.floor(y), gz))) {
                    int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                    // Snapped to the surface only within 6 blocks of the impact's height, so
                    // cliffs and pits keep the impact's height.
                    if (Math.abs(surface - y) <= 6.0) y = surface;
                }
                // Gusts on every puff within 16 blocks, on every other one beyond.
                if (along <= 16.0 || i % 2 == 0) {
                    MeteorEntity.sendMoving(level, ParticleTypes.GUST, x, y + 0.6, z, 0.0, 0.0, 0.0, 0.0);
                }
                MeteorEntity.sendMoving(level, ParticleTypes.DUST_PLUME, x, y + 0.1, z, cos, 0.15, sin, 0.45);
            }
        }
    }

    /**
     * Burns the ground around the landing to basalt and blackstone, in a
     * ragged circle, denting a ring of it a block down.
     */
    private static void scorch(ServerLevel level, BlockPos landAt) {
        for (int dx = -SCORCH_RADIUS; dx <= SCORCH_RADIUS; dx++) {
            for (int dz = -SCORCH_RADIUS; dz <= SCORCH_RADIUS; dz++) {
                int sq = dx * dx + dz * dz;
                long col = Mth.getSeed(landAt.getX() + dx, landAt.getY(), landAt.getZ() + dz);
                // A ragged edge: each column gets its own radius.
                double edge = 3.2 + ((col >>> 4) & 0xF) / 15.0 * 1.2;
                // Each column's edge radius runs from 3.2 (bits 0) to 4.4 (bits 15), from four
                // bits of its seed, so the same spot always burns the same shape.
                if (sq > edge * edge) continue;
                // Within sq 6 every column burns. Farther out, a column whose three seed bits are
                // all zero is left unburnt, about one in eight.
                if (sq <= 6 || (col >>> 9 & 7L) != 0) {
                    var ground = surface(level, landAt.offset(dx, 0, dz), 4, 5);
                    if (ground == null) continue;
                    clearPlantsAbove(level, ground);
                    // Only the ring at sq 4 or 5, such as (2,0) or (2,1), is dented, and only
                    // where the ground is exactly one below the landing.
                    if (sq >= 4 && sq <= 5 && ground.getY() == landAt.getY() - 1 && dentable(level, ground)) {
                        level.setBlock(ground, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        ground = ground.below();
                    }
                    level.setBlock(ground, scorched(col, sq), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** Basalt or blackstone, with more basalt toward the centre. */
    private static BlockState scorched(long col, int sq) {
        int r = (int) ((col >>> 13) & 7);
        // r is 0–7, so basalt is 5 in 8 within sq 2, 3 in 8 up to sq 8, and 1 in 8 beyond.
        int pBasalt = sq <= 2 ? 5 : (sq <= 8 ? 3 : 1);
        return r < pBasalt ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
    }

    /** Whether the ground may be dented: natural sturdy ground below, and no fluid beside it. */
    private static boolean dentable(ServerLevel level, BlockPos surface) {
        BlockPos under = surface.below();
        BlockState ground = level.getBlockState(under);
        if (!naturalGround(ground) || !ground.isFaceSturdy(level, under, Direction.UP)) return false;
        for (var side : Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(surface.relative(side)).isEmpty()) return false;
        }
        return true;
    }

    /**
     * The first solid block scanning down the column from {@code above} to
     * {@code below} blocks around {@code desired}, skipping air and plants; null
     * when it is not natural ground, is at the top of the scan, or a fluid comes first.
     */
    @Nullable
    private static BlockPos surface(ServerLevel level, BlockPos desired, int above, int below) {
        if (!level.hasChunkAt(desired)) return null;
        var probe = desired.mutable();
        for (int dy = above; dy >= -below; dy--) {
            probe.setY(desired.getY() + dy);
            var state = level.getBlockState(probe);
            if (!state.getFluidState().isEmpty()) return null;
            if (state.isAir() || plant(state)) continue;
            // A solid block at the very top of the scan means the column is buried, not open
            // ground, so it yields null.
            return dy < above && naturalGround(state) ? probe.immutable() : null;
        }
        return null;
    }

    private static boolean naturalGround(BlockState state) {
        return (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
            || state.is(Blocks.GRAVEL) || state.is(BlockTags.BASE_STONE_OVERWORLD))
            && !state.hasBlockEntity() && state.getFluidState().isEmpty();
    }

    /** Grass, flowers, snow and the like — not leaves, nothing with a block entity or a fluid. */
    private static boolean plant(BlockState state) {
        return !state.hasBlockEntity() && state.getFluidState().isEmpty()
            && ((state.is(BlockTags.REPLACEABLE_BY_TREES) && !state.is(BlockTags.LEAVES))
            || state.is(BlockTags.SMALL_FLOWERS) || state.is(BlockTags.TALL_FLOWERS)
            || state.is(Blocks.SNOW)
            || state.is(Blocks.PINK_PETALS));
    }

    /** Removes plants in the two blocks above the ground. */
    private static void clearPlantsAbove(ServerLevel level, BlockPos ground) {
        for (int dy = 2; dy >= 1; dy--) {
            var cover = ground.above(dy);
            if (plant(level.getBlockState(cover))) {
                level.setBlock(cover, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * Scatters crying-obsidian shards on the ground around the Core, placed
     * deterministically from where it stands.
     */
    private static void scatterShards(ServerLevel level, CoreBlockEntity core) {
        var at = core.seat();
        // Seeded from the seat, so the same Core always scatters the same shards.
        var rng = RandomSource.create(Mth.getSeed(at) ^ SHARD_SALT);
        int count = 3 + rng.nextInt(3);
        double base = rng.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            double yaw = base + (Math.PI * 2 * i) / count + (rng.nextDouble() - 0.5) * 0.6;
            // 13 to 15 blocks out, then up to 6 more while no spot fits, so at most 21.
            int reach = SCORCH_RADIUS + 9 + rng.nextInt(3);
            // Try a few blocks farther out along the bearing until a spot fits.
            for (int t = 0; t <= 6; t++) {
                int dx = Mth.floor(Math.cos(yaw) * (reach + t) + 0.5);
                int dz = Mth.floor(Math.sin(yaw) * (reach + t) + 0.5);
                // Skips anything within 10 blocks on either axis. For example, 13 blocks out at 45
                // degrees rounds to (9,9) and is skipped for a farther try.
                if (Math.max(Math.abs(dx), Math.abs(dz)) <= 10) continue;
                var ground = surface(level, at.offset(dx, 0, dz), 6, 8);
                if (ground == null) continue;
                var spot = ground.above();
                if (!CoreWayfinder.outsideSite(core, spot)
                    || !level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                    || !level.getEntitiesOfClass(LivingEntity.class, new AABB(spot)).isEmpty()) continue;
                clearPlantsAbove(level, ground);
                level.setBlock(spot, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                send(level, ParticleTypes.LARGE_SMOKE, spot.getX() + 0.5, spot.getY() + 0.7, spot.getZ() + 0.5, 6, 0.3, 0.02, GLOW_RANGE);
                send(level, MAGENTA, spot.getX() + 0.5, spot.getY() + 0.7, spot.getZ() + 0.5, 6, 0.4, 0.0, GLOW_RANGE);
                break;
            }
        }
    }

    /** A puff of smoke and magenta around each of the Core's own units nearby. */
    private static void puffUnits(ServerLevel level, CoreBlockEntity core) {
        var at = core.seat();
        // Only mobs the Core owns within 8 blocks of the seat.
        var threats = level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(8.0), core::ownsUnit);
        for (var unit : threats) {
            double y = unit.getY() + unit.getBbHeight() * 0.5;
            send(level, ParticleTypes.POOF, unit.getX(), y, unit.getZ(), 12, 0.3, 0.02, GLOW_RANGE);
            send(level, MAGENTA, unit.getX(), y, unit.getZ(), 6, 0.4, 0.0, GLOW_RANGE);
        }
    }

    private void startAfterglow(ServerLevel level, BlockPos landAt, @Nullable Wave wave) {
        // A new entity is spawned, since this one is discarded right after.
        var glow = new MeteorEntity(ModEntities.METEOR, level);
        glow.afterglow = true;
        glow.wave = wave;
        glow.landed = true;
        glow.target = this.target;
        glow.start = this.start;
        glow.corePos = landAt;
        var at = Vec3.atBottomCenterOf(landAt);
        glow.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        level.addFreshEntity(glow);
    }

    private void glow(ServerLevel level) {
        // The wave is ticked first, even after the glow itself is spent, and the entity stays
        // until the wave reports it has stopped.
        if (this.wave != null && !this.wave.tick(level)) this.wave = null;
        if (this.corePos == null || this.afterglowAge >= AFTERGLOW_TICKS
            || !level.getBlockState(corePos).is(ModBlocks.CORE)) {
            // The glow is over, or the Core is gone; stay while the wave still runs.
            if (this.wave == null) this.discard();
            return;
        }

        int age = this.afterglowAge++;
        double x = corePos.getX() + 0.5, y = corePos.getY(), z = corePos.getZ() + 0.5;

        // The shockwave rings outward from the Core over the first ticks.
        if (age < SHOCKWAVE_TICKS) {
            // Ring radii for ages 0 to 5 are 1.5, 2.8, 4.1, 5.4, 6.7 and 8.0.
            ring(level, x, y + 0.15, z, 1.5 + age * 1.3);
        }

        // Smoke that thins as the blast cools.
        float spent = age / (float) AFTERGLOW_TICKS;
        if (random.nextFloat() < 1.0F - spent) {
            send(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1.05, z, 1, 0.2, 0.01, GLOW_RANGE);
        }
        if (age % 2 == 0 && random.nextFloat() < 1.0F - spent) {
            send(level, ParticleTypes.LARGE_SMOKE, x, y + 1.0, z, 2, 0.35, 0.02, GLOW_RANGE);
        }
        if (age % 2 == 1) {
            send(level, MAGENTA, x, y + 0.5, z, 3, 0.6, 0.0, GLOW_RANGE);
        }
        if (age % 5 == 0) {
            send(level, ParticleTypes.END_ROD, x, y + 1.1, z, 1, 0.3, 0.03, GLOW_RANGE);
        }
        // A few embers while it is hot.
        if (age < 40 && age % 8 == 0) {
            send(level, ParticleTypes.LAVA, x, y + 1.0, z, 1, 0.3, 0.0, GLOW_RANGE);
        }

        // Plays at ages 0, 10, … 70: eight sizzles.
        if (age < SIZZLE_TICKS && age % SIZZLE_EVERY == 0) {
            level.playSound(null, x, y + 0.5, z, ModSounds.METEOR_SIZZLE,
                SoundSource.BLOCKS, sizzleVolume(age), 1.0F);
        }
        // Lava pops at ages 5, 20, 35 and 50.
        if (age < 60 && age % 15 == 5) {
            level.playSound(null, x, y + 0.5, z, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 0.8f, 0.6f);
        }
    }

    /** The sizzle's loudness at {@code age}: loudest at impact, falling linearly over {@link #SIZZLE_TICKS}. */
    public static float sizzleVolume(int age) {
        // For example, 2.0 at age 0 and 0.6875 at age 70.
        return 0.5F + 1.5F * (1.0F - (float) age / SIZZLE_TICKS);
    }

    private static void ring(ServerLevel level, double x, double y, double z, double radius) {
        // At least 12 points; for example, radius 8 gives 40.
        int count = Math.max(12, (int) (radius * 5));
        for (int i = 0; i < count; i++) {
            double a = (Math.PI * 2 * i) / count;
            double px = x + Math.cos(a) * radius;
            double pz = z + Math.sin(a) * radius;
            send(level, RING, px, y, pz, 1, 0.05, 0.0, GLOW_RANGE);
            // Sparse puffs to soften the ring.
            if (i % 2 == 0) {
                send(level, ParticleTypes.POOF, px, y, pz, 1, 0.05, 0.01, GLOW_RANGE);
            }
        }
    }

    /**
     * Picks where the flight starts: the farthest side offset, over a ticking
     * column, with a clear line to the target; straight above as a last try.
     */
    @Nullable
    private static Vec3 chooseStart(ServerLevel level, BlockPos target) {
        Vec3 core = Vec3.atBottomCenterOf(target);
        Vec3 caller = Vec3.atCenterOf(target);
        // The low 10 bits of the position seed give one of 1024 bearings, so the same spot always
        // starts on the same side.
        double bearing = ((Mth.getSeed(target) & 1023L) / 1024.0) * Math.PI * 2.0;
        for (int side : SIDES) {
            // Eight tries 45 degrees apart at each offset. Straight above has only one place to
            // try.
            int tries = side == 0 ? 1 : 8;
            for (int i = 0; i < tries; i++) {
                double yaw = bearing + (i * Math.PI / 4.0);
                double x = core.x + Math.cos(yaw) * side;
                double z = core.z + Math.sin(yaw) * side;
                var under = BlockPos.containing(x, core.y, z);
                if (level.isPositionEntityTicking(under)) {
                    var from = new Vec3(x, skyOver(level, under, core.y) + START_HEIGHT, z);
                    // Straight above skips the line check, so any ticking column over the spot
                    // yields a start.
                    if (side == 0 || firstInTheWay(level, from, caller) == null) {
                        return from;
                    }
                }
            }
        }
        return null;
    }

    /** The height of the column's top, or {@code fallback} if higher. */
    private static double skyOver(ServerLevel level, BlockPos column, double fallback) {
        // Never below fallback, so the start is always at least START_HEIGHT above the spot's own
        // height.
        return Math.max(fallback, level.getHeight(Heightmap.Types.MOTION_BLOCKING,
            column.getX(), column.getZ()));
    }

    /** Where a flight from {@code core} toward {@code near} would set the Core. */
    public static BlockPos impactSpot(ServerLevel level, Vec3 core, BlockPos near) {
        return crashThrough(level, contactSpot(level, core, near), false);
    }

    private static BlockPos contactSpot(ServerLevel level, Vec3 core, BlockPos target) {
        var toTarget = Vec3.atBottomCenterOf(target).subtract(core);
        // Cast the ray on past the target, down to the bottom of the world.
        double climb = (core.y - level.getMinBuildHeight()) / Math.max(1.0, -toTarget.y);
        // The ray is stretched so its end reaches the world's bottom. For example, with core.y
        // 150, a bottom of -64 and toTarget.y -80, climb = 214 / 80 = 2.675 and the end sits at y
        // -64. The max(1, ...) guards a level or rising ray and never shortens it past the target.
        var hit = firstInTheWay(level, core, core.add(toTarget.scale(Math.max(1.0, climb))));
        // With no hit, the target itself is lifted out of anything the Core cannot stand in.
        return restingSpot(level, hit == null ? target : besideHit(level, hit));
    }

    /** What the layer under a spot is: flat ground, something that stops the crash, or something to crash through. */
    private enum Layer {FLAT, STOPS, CRASH}

    /**
     * Walks down from {@code top} until the 7x7 layer below is flat or stops
     * the crash. With {@code smash}, the blocks crashed through are broken.
     */
    private static BlockPos crashThrough(ServerLevel level, BlockPos top, boolean smash) {
        var at = top;
        var crashed = new ArrayList<BlockPos>();
        // Moves down one block per round. It always ends, because layerUnder answers STOPS below
        // the bottom of the world or at an unloaded chunk.
        while (layerUnder(level, at) == Layer.CRASH) {
            if (crashed.isEmpty()) {
                // The first layer also takes the replaceable blocks at its own level.
                for (int dx = -LAND_REACH; dx <= LAND_REACH; dx++) {
                    for (int dz = -LAND_REACH; dz <= LAND_REACH; dz++) {
                        var beside = at.offset(dx, 0, dz);
                        var state = level.getBlockState(beside);
                        if (!state.isAir() && freeForCore(state)) crashed.add(beside);
                    }
                }
            }
            for (int dx = -LAND_REACH; dx <= LAND_REACH; dx++) {
                for (int dz = -LAND_REACH; dz <= LAND_REACH; dz++) {
                    // Queues the whole 7x7 layer below, air included; smash skips air.
                    crashed.add(at.offset(dx, -1, dz));
                }
            }
            at = at.below();
        }
        if (smash && !crashed.isEmpty()) {
            ObriRoMod.LOGGER.info("The meteor met no flat 7x7 at {}; it crashed down {} blocks to {}",
                top.toShortString(), top.getY() - at.getY(), at.toShortString());
            smash(level, crashed, false);
        }
        return at;
    }

    private static Layer layerUnder(ServerLevel level, BlockPos top) {
        boolean flat = true;
        var probe = new BlockPos.MutableBlockPos();
        for (int dx = -LAND_REACH; dx <= LAND_REACH; dx++) {
            for (int dz = -LAND_REACH; dz <= LAND_REACH; dz++) {
                probe.set(top.getX() + dx, top.getY() - 1, top.getZ() + dz);
                if (probe.getY() < level.getMinBuildHeight() || !level.hasChunkAt(probe)) {
                    return Layer.STOPS;
                }
                var under = level.getBlockState(probe);
                // Fluids and unbreakable blocks (negative destroy speed) stop the crash outright.
                if (!under.getFluidState().isEmpty() || under.getDestroySpeed(level, probe) < 0.0F) {
                    return Layer.STOPS;
                }
                // A Core below is never crashed through.
                if (under.is(ModBlocks.CORE)) return Layer.STOPS;
                // Leaves never count as flat, so a canopy is always crashed through.
                if (under.is(BlockTags.LEAVES)) {
                    flat = false;
                } else if (!under.isFaceSturdy(level, probe, Direction.UP)) {
                    flat = false;
                }
            }
        }
        return flat ? Layer.FLAT : Layer.CRASH;
    }

    private static void smash(ServerLevel level, List<BlockPos> zigs, boolean withLeaves) {
        var holesTouched = new ArrayList<BlockPos>();
        for (var zig : zigs) {
            var state = level.getBlockState(zig);
            if (state.isAir()) continue;
            if (withLeaves) {
                level.levelEvent(2001, zig, Block.getId(state));
            } else {
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                    zig.getX() + 0.5, zig.getY() + 0.5, zig.getZ() + 0.5, 8, 0.3, 0.05, TRAIL_RANGE);
            }
            // Set without neighbour updates, so blocks beside the ones still queued do not react
            // while the list is being cleared.
            level.setBlock(zig, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            holesTouched.add(zig);
        }
        // Neighbours are updated only once everything is broken.
        for (var hole : holesTouched) {
            level.blockUpdated(hole, Blocks.AIR);
            Blocks.AIR.defaultBlockState().updateNeighbourShapes(level, hole, Block.UPDATE_ALL);
        }
    }

    /**
     * The first block between the two points that the Core could not be set
     * in, hit on its collision shape or its fluid, whichever is nearer.
     */
    @Nullable
    private static BlockHitResult firstInTheWay(ServerLevel level, Vec3 core, Vec3 target) {
        return BlockGetter.traverseBlocks(core, target, level, (world, at) -> {
            // Unloaded chunks are passed through rather than treated as a hit.
            if (!world.hasChunkAt(at)) return null;
            var state = world.getBlockState(at);
            if (freeForCore(state)) return null;
            var among = state.getCollisionShape(world, at);
            var solid = among.clip(core, target, at);
            var splash = state.getFluidState().getShape(world, at).clip(core, target, at);
            // On equal distances the solid hit wins; the fluid hit is taken only when it is
            // strictly nearer or there is no solid hit.
            var into = splash != null && (solid == null
                || !(core.distanceToSqr(solid.getLocation()) <= core.distanceToSqr(splash.getLocation())))
                ? splash : solid;
            return into == null ? null
                : new BlockHitResult(into.getLocation(), into.getDirection(), at.immutable(), into.isInside());
        }, world -> null);
    }

    /**
     * The spot beside what was hit: on top for a hit from above, otherwise
     * dropped down through air and leaves to what lies below.
     */
    private static BlockPos besideHit(ServerLevel level, BlockHitResult hit) {
        var beside = hit.getBlockPos().relative(hit.getDirection());
        if (hit.getDirection() == Direction.UP) return beside;
        var at = beside.mutable();
        // Settles at most MAX_SETTLE blocks. It stops above a solid non-leaf block, a fluid, an
        // unloaded chunk or the world's bottom.
        for (int i = 0; i < MAX_SETTLE && at.getY() > level.getMinBuildHeight(); i++) {
            var under = at.below();
            if (!level.hasChunkAt(under)) break;
            var foot = level.getBlockState(under);
            if (!foot.getCollisionShape(level, under).isEmpty() && !foot.is(BlockTags.LEAVES)
                || !foot.getFluidState().isEmpty()) break;
            at.move(Direction.DOWN);
        }
        return at.immutable();
    }

    private static final int MAX_SETTLE = 64;

    /** Marks the spot the meteor is coming down on: a sound and rising light. */
    private static void signal(ServerLevel level, BlockPos at) {
        double x = at.getX() + 0.5, y = at.getY() + 0.2, z = at.getZ() + 0.5;
        level.playSound(null, x, y, z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 0.5f);
        for (int i = 0; i < 8; i++) {
            // Eight rods rising at speeds 0.4 to 1.24.
            sendMoving(level, ParticleTypes.END_ROD, x, y, z, 0.0, 1.0, 0.0, 0.4 + i * 0.12);
        }
        send(level, MAGENTA, x, y + 0.5, z, 12, 0.25, 0.0, GLOW_RANGE);
    }

    /** Sends a particle burst, forced, to players within {@code range} of the point. */
    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             int count, double spread, double speed, double range) {
        double range2 = range * range;
        for (var player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= range2) {
                // Forced, so the particles show at long range; players beyond range are never sent
                // them.
                level.sendParticles(player, particle, true, x, y, z, count, spread, spread, spread, speed);
            }
        }
    }

    /**
     * Sends one particle moving in the given direction, forced, to players
     * within {@link #TRAIL_RANGE}; a count of zero makes the offsets a velocity.
     */
    private static void sendMoving(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                   double dx, double dy, double dz, double speed) {
        double range2 = TRAIL_RANGE * TRAIL_RANGE;
        for (var player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= range2) {
                // A count of zero makes the offsets a direction scaled by speed.
                level.sendParticles(player, particle, true, x, y, z, 0, dx, dy, dz, speed);
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // A meteor destroyed mid-flight still lands its Core, quietly.
        if (reason.shouldDestroy() && !this.landed && !this.cancelled && this.target != null
            && this.level() instanceof ServerLevel landingLevel) {
            // Only destroying removals land the Core. Unloading or changing dimension leaves it in
            // the air. A discard from inside land() finds landed already set.
            land(landingLevel, true);
        }
        super.remove(reason);
    }

    // The afterglow is server-side only; clients see just its particles.
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Never sent to clients, so the afterglow has no client entity at all.
        return !this.afterglow;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These zero defaults are what knowsFlight reads as not yet synced.
        builder.define(DATA_TARGET, BlockPos.ZERO);
        builder.define(DATA_START_OFFSET, new Vector3f());
        builder.define(DATA_FLIGHT_AGE, 0);
    }

    private static final String TARGET_TAG = "Target";
    private static final String START_X_TAG = "StartX";
    private static final String START_Y_TAG = "StartY";
    private static final String START_Z_TAG = "StartZ";
    private static final String AGE_TAG = "FlightAge";
    private static final String HOLD_TAG = "HoldTicks";
    private static final String LANDED_TAG = "Landed";
    private static final String AFTERGLOW_TAG = "Afterglow";
    private static final String AFTERGLOW_AGE_TAG = "AfterglowAge";
    private static final String CORE_TAG = "CorePos";
    private static final String CONTACT_TAG = "Contact";
    private static final String ARRIVAL_TAG = "NaturalArrival";

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.target = tag.contains(TARGET_TAG, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(TARGET_TAG)) : null;
        // The start is read whole when StartX is present; Y and Z are always written with it.
        this.start = tag.contains(START_X_TAG, Tag.TAG_DOUBLE)
            ? new Vec3(tag.getDouble(START_X_TAG), tag.getDouble(START_Y_TAG), tag.getDouble(START_Z_TAG))
            : null;
        this.flightAge = tag.getInt(AGE_TAG);
        this.holdTicks = tag.getInt(HOLD_TAG);
        this.landed = tag.getBoolean(LANDED_TAG);
        this.afterglow = tag.getBoolean(AFTERGLOW_TAG);
        this.afterglowAge = tag.getInt(AFTERGLOW_AGE_TAG);
        this.corePos = tag.contains(CORE_TAG, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(CORE_TAG)) : null;
        this.contact = tag.contains(CONTACT_TAG, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(CONTACT_TAG)) : null;
        this.arrival = tag.getBoolean(ARRIVAL_TAG);
        // Republished after loading, so clients that start tracking get the flight.
        syncFlight();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The caller, the named spot, the sound stamp and any running wave are not saved. After a
        // reload no message is sent and the appearing sound plays again at once.
        if (this.target != null) tag.putLong(TARGET_TAG, this.target.asLong());
        if (this.start != null) {
            tag.putDouble(START_X_TAG, this.start.x);
            tag.putDouble(START_Y_TAG, this.start.y);
            tag.putDouble(START_Z_TAG, this.start.z);
        }
        tag.putInt(AGE_TAG, this.flightAge);
        tag.putInt(HOLD_TAG, this.holdTicks);
        tag.putBoolean(LANDED_TAG, this.landed);
        tag.putBoolean(AFTERGLOW_TAG, this.afterglow);
        tag.putInt(AFTERGLOW_AGE_TAG, this.afterglowAge);
        if (this.corePos != null) tag.putLong(CORE_TAG, this.corePos.asLong());
        if (this.contact != null) tag.putLong(CONTACT_TAG, this.contact.asLong());
        if (this.arrival) tag.putBoolean(ARRIVAL_TAG, true);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    /** Fluids must not push the meteor. */
    @Override
    public boolean isPushedByFluid(FluidType fluidType) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean requiresUseEffects) {
        return false;
    }

    /** A meteor never changes dimension. */
    @Override
    public boolean canChangeDimensions(Level level, Level destination) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered out to 256 blocks.
        return distance < 256.0 * 256.0;
    }
}
