package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBirthGround;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A growth pod: a colony unit's saved data enclosed in a small living pod that
 * swells for {@link #GROW_TICKS} and then bursts, releasing the unit when there
 * is room for it.
 *
 * <p>The pod does not move on its own and cannot be pushed. It is immune to
 * suffocation in walls, drowning and cramming, but other damage can kill it. A
 * non-turret, non-sub-core pod that loses the ground under it, or whose ground
 * is no longer Core land, breaks.
 */
public final class CoreGrowthEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    /** Ticks from planted to full: one minute. */
    public static final int GROW_TICKS = 1200;
    /** One pulse every 2 s. */
    public static final int BEAT_TICKS = 40;
    /** A heartbeat thump every third beat. */
    private static final int THUMP_CYCLE = 120;
    /**
     * Six health, three hearts. Enclose and load both force max health to this value.
     */
    public static final float HEALTH = 6.0f;
    public static final int TENDRIL_RISE_TICKS = 30;
    public static final int POD_FORM_TICKS = 40;
    public static final int TENDRIL_CLOSE_TICKS = 70;
    public static final int OPENING_TICKS = 160;

    /**
     * The kinds of unit that grow from a pod, keyed by the unborn entity's id.
     *
     * <p>{@code width} and {@code height} scale the design size at full growth;
     * {@code pitch} is the sound pitch; {@code tall} picks the tall design size.
     */
    public enum Kind {
        WORKER("Worker", "core_colony:worker", 0.75f, 0.85f, 1.2f, false),
        BRUTE("Brute", "core_colony:brute", 1.1f, 1.12f, 0.8f, true),
        BARGE("Barge", "core_colony:barge", 0.9f, 1.05f, 1.0f, true),
        TURRET("Turret", "core_colony:turret", 1.0f, 1.0f, 1.0f, false),
        SUB_CORE("SubCore", "core_colony:sub_core", 1.6f, 1.0f, 0.6f, true);

        /** In-world name for the kind. */
        public String displayName() { return switch (this) {
            case WORKER -> "Gardener";
            case BRUTE -> "Brute Guard";
            case BARGE -> "Scout Guard";
            case TURRET -> "Seedpod Launcher";
            case SUB_CORE -> "SubCore Tree";
        }; }

        /** Name used in log lines. */
        public final String label;
        final String id;
        public final float width, height;
        final float pitch;
        public final boolean tall;

        Kind(String label, String id, float width, float height, float pitch, boolean tall) {
            this.label = label;
            this.id = id;
            this.width = width;
            this.height = height;
            this.pitch = pitch;
            this.tall = tall;
        }

        public float designWidth() {
            return tall ? 0.75f : 0.875f;
        }

        public float designHeight() {
            return tall ? 1.8125f : 1.0f;
        }

        /**
         * Unknown ids map to WORKER.
         */
        static Kind of(String id) {
            for (Kind kind : values()) if (kind.id.equals(id)) return kind;
            return WORKER;
        }
    }

    /**
     * Holds the Kind ordinal for syncing only. It is never saved; load re-derives it from the
     * unborn id, so reordering Kind does not change saved pods.
     */
    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_PROGRESS = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HELD = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(CoreGrowthEntity.class, EntityDataSerializers.BOOLEAN);

    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    @Override
    public ColonyWithering.Clock obriRo$wither() { return wither; }

    @Override
    public boolean obriRo$withersInEveryStage() { return true; }

    /** Bioluminescent magenta, the colony's accent. */
    private static final Vector3f MAGENTA = new Vector3f(0.831f, 0.235f, 0.961f);
    /** The burst's colors: a purple-red fading to a red-purple. */
    public static final Vector3f BURST_PURPLE_RED = new Vector3f(0.69f, 0.11f, 0.451f);
    public static final Vector3f BURST_RED_PURPLE = new Vector3f(0.8f, 0.129f, 0.302f);

    /** The unborn unit's saved NBT; it is only spawned when the pod bursts. */
    private CompoundTag unborn = new CompoundTag();
    /** Server growth progress in ticks, 0..GROW_TICKS. */
    private int progress;
    /**
     * Ticks past full growth, cycling through THUMP_CYCLE, server only and not
     * saved. The synced clock and the beat run on {@code progress + ripeTicks}
     * so a ripe pod keeps beating.
     */
    private int ripeTicks;
    /** Client-side animation clock, resynced from DATA_PROGRESS. */
    private int clientProgress;
    /** Set once the tendrils have burst up out of the ground. */
    private boolean tendrilsRose;
    /** The colony's heart. Persisted explicitly. */
    private BlockPos corePos;
    /** Colony identity alongside corePos; null for strays. */
    private java.util.UUID coreId;
    static final int ROOT_LOOK_TICKS = 20;

    public CoreGrowthEntity(EntityType<? extends CoreGrowthEntity> type, Level level) {
        super(type, level);
        // Without gravity the pod only moves if something drives it.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                // Pods are never knocked about, by hits or by explosions.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Creates a growth pod at the unit's spot, carrying the unit's full saved
     * data. Returns null if the pod cannot be created or the unit cannot be
     * saved. The caller adds the pod to the level.
     */
    @Nullable
    public static CoreGrowthEntity enclose(ServerLevel level, Entity unit, @Nullable BlockPos corePos) {
        CoreGrowthEntity growth = ModEntities.GROWTH.create(level);
        CompoundTag saved = new CompoundTag();
        // A unit that refuses to save yields no pod.
        if (growth == null || !unit.save(saved)) return null;
        // Drop tags the unit should not carry into its pod.
        saved.remove("PhaseOneReplacement");
        saved.remove("Grows");
        growth.unborn = saved;
        // Unknown unit ids fall back to WORKER.
        growth.entityData.set(DATA_KIND, (byte) Kind.of(saved.getString("id")).ordinal());
        // The base max health is set before the health, so setHealth is not capped by an older
        // maximum.
        growth.getAttribute(Attributes.MAX_HEALTH).setBaseValue(HEALTH);
        growth.setHealth(HEALTH);
        float yaw = level.random.nextFloat() * 360f;
        growth.moveTo(unit.getX(), unit.getY(), unit.getZ(), yaw, 0f);
        // Setting the old and current rotations together keeps the first frames from turning in
        // from zero.
        growth.yHeadRotO = growth.yHeadRot = growth.yBodyRotO = growth.yBodyRot = yaw;
        growth.obriRo$setCorePos(corePos);
        growth.refreshDimensions();
        return growth;
    }

    public Kind kind() {
        Kind[] kinds = Kind.values();
        // The clamp keeps a bad synced byte from indexing outside the enum.
        return kinds[Mth.clamp(entityData.get(DATA_KIND), 0, kinds.length - 1)];
    }

    public int progress() { return progress; }

    /** Whole seconds until the unit is ready to come out. */
    public int secondsLeft() { return Math.max(0, (GROW_TICKS - progress + 19) / 20); }

    @Nullable
    public EntityType<?> unbornType() { return EntityType.by(unborn).orElse(null); }

    /** The unborn unit's UUID, if it has one. */
    @Nullable
    public UUID unbornId() { return unborn.hasUUID("UUID") ? unborn.getUUID("UUID") : null; }

    /** One status line for the pod. */
    public String lensLine() {
        String kind = kind().displayName();
        // Precedence: withering, then held, then ripe, then the countdown.
        return wither.on() ? kind + ", withering: its colony is over"
                : held() ? kind + ", held for the showcase"
                        : progress >= GROW_TICKS ? kind + ", ready, waiting for room to come out"
                                : kind + ", " + secondsLeft() + " s left";
    }

    /** Detail lines shown only to creative-mode viewers. */
    public List<Component> brewing(@Nullable Player viewer) {
        if (viewer == null || !viewer.isCreative()) return List.of();
        // The client reads its own animated clock, and the server reads its true progress.
        int ticks = level().isClientSide ? clientProgress : progress;
        // Ripeness is reported before held, so a held ripe pod reads as ripe.
        String state = wither.on() ? "Withering: its colony is over"
                : ticks >= GROW_TICKS ? "Ripe: it bursts as soon as there is room"
                        : "Bursts in " + Math.max(0, (GROW_TICKS - ticks + 19) / 20) + " s"
                                + (held() ? " (held)" : "");
        return List.of(Component.literal("Brewing: " + kind().displayName()), Component.literal(state));
    }

    /** Parks the pod at a given progress, optionally held. Server only. */
    public void hold(int ticks, boolean held) {
        // Out-of-range ticks are clamped, and the ripe cycle restarts from 0.
        progress = Mth.clamp(ticks, 0, GROW_TICKS);
        ripeTicks = 0;
        entityData.set(DATA_HELD, held);
        syncProgress();
    }

    /** A held pod is frozen: its growth clock stops, the beat goes on. */
    public boolean held() { return entityData.get(DATA_HELD); }

    /** Sets the pod to ripen in {@code ticksLeft} ticks and raises its tendrils. */
    public void hurry(ServerLevel server, int ticksLeft) {
        // A ticksLeft of zero or less counts as 1, and progress is never set below 1. For example,
        // ticksLeft 200 gives progress 1000. Because progress is at least 1, tick() does not raise
        // the tendrils a second time, since it does that only at progress 0.
        progress = Mth.clamp(GROW_TICKS - Math.max(1, ticksLeft), 1, GROW_TICKS);
        ripeTicks = 0;
        tendrilsBurstUp(server);
        syncProgress();
    }

    /** How grown, 0..1, on the client clock interpolated by the partial tick. */
    public float getProgress(float partialTick) {
        // Held and withering pods freeze the visual clock
        float clock = held() || wither.on() ? clientProgress
                : Math.min((float) GROW_TICKS, clientProgress + partialTick);
        return Mth.clamp(clock / GROW_TICKS, 0f, 1f);
    }

    /** A per-pod phase from the UUID, so pods do not all beat at once. */
    public int beatOffset() { return Math.floorMod(getUUID().getLeastSignificantBits(), BEAT_TICKS); }

    /**
     * The beat clock: growth progress, or tickCount while held. While withering
     * it ignores the partial tick.
     */
    public float beatTicks(float partialTick) {
        // Without the partial tick the withering beat does not interpolate between ticks.
        if (wither.on()) return (level().isClientSide ? clientProgress : progress + ripeTicks) + beatOffset();
        // A held pod beats on tickCount, because its growth clock is frozen.
        int clock = held() ? tickCount
                : (level().isClientSide ? clientProgress : progress + ripeTicks);
        return clock + partialTick + beatOffset();
    }

    /** Is this tick a beat start? */
    public boolean beatsNow() { return (int) beatTicks(0f) % BEAT_TICKS == 0; }

    /** Is this tick a heartbeat thump? */
    public boolean thumpsNow() { return (int) beatTicks(0f) % THUMP_CYCLE == 0; }

    /** Growth curve from progress to scale: 0.25 when planted, 1 when full. */
    public static float swell(float p) { return 0.25f + 0.75f * p * (1.5f - 0.5f * p); }

    /** Size follows the synced progress through {@link #swell}. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Called from the super constructor before entityData exists.
        if (entityData == null) return super.getDefaultDimensions(pose);
        Kind kind = kind();
        // The synced clock can exceed GROW_TICKS when ripe, hence the clamp.
        float p = Mth.clamp(entityData.get(DATA_PROGRESS) / (float) GROW_TICKS, 0f, 1f);
        float s = swell(p);
        // Width stays within 0.4..1.0. A worker starts at 0.875 × 0.75 × 0.25 ≈ 0.16, raised to
        // 0.4, and ends at about 0.66. A sub-core's 1.2 at full growth is capped at 1.0.
        float width = Math.min(1.0f, Math.max(0.4f, kind.designWidth() * kind.width * s));
        // Height has a floor of 0.3 and also grows by the factor 0.7..1.0. A worker ends at 1.0 ×
        // 0.85 = 0.85.
        float height = Math.max(0.3f, kind.designHeight() * kind.height * s * (0.7f + 0.3f * p));
        return EntityDimensions.fixed(width, height);
    }

    /** The pod stays where it stands when it resizes. */
    @Override
    public boolean fudgePositionAfterSizeChange(EntityDimensions oldDimensions) {
        // Returning false stops the entity from being shifted when its box grows.
        return false;
    }

    /** Writes the growth clock to its sync field and resizes. */
    private void syncProgress() {
        // The synced value is the full clock, not progress, so a ripe pod sends values up to 1319.
        // Readers clamp it to GROW_TICKS where they need a fraction.
        entityData.set(DATA_PROGRESS, progress + ripeTicks);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KIND, (byte) 0);
        builder.define(DATA_PROGRESS, 0);
        builder.define(DATA_HELD, false);
        builder.define(DATA_WITHERING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Java runs field initializers after the super constructor, so wither is still null for
        // any sync callback made while the entity is being built.
        if (wither != null) wither.synced(key);
        if (DATA_PROGRESS.equals(key) || DATA_KIND.equals(key)) {
            // Each sync snaps the client's local clock back to the server's value.
            if (level().isClientSide) clientProgress = entityData.get(DATA_PROGRESS);
            refreshDimensions();
        }
    }

    @Override
    public void tick() {
        // When the wither clock's tick returns true, everything after it, including super.tick(),
        // is skipped.
        if (wither.tick()) return;
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        // A growth never turns: head and body stay on its yaw.
        float yRot = getYRot();
        // This runs after super.tick(), which could turn the body, and puts every rotation back on
        // the yaw.
        yHeadRotO = yHeadRot = yBodyRotO = yBodyRot = yRot;
        if (level().isClientSide) {
            // Animate locally between syncs; a held pod stays frozen.
            if (held()) return;
            // Once ripe, the client clock wraps from 1320 back to 1200, so it cycles through
            // 1200..1319. That keeps the beat running at the same 120-tick cycle as the server's
            // progress + ripeTicks.
            if (++clientProgress >= GROW_TICKS * 11 / 10) {
                // Past full growth only the heartbeat cycle continues.
                clientProgress -= THUMP_CYCLE;
            }
            return;
        }
        // Dead pods skip growth and bursting while their death is handled.
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        // A pod whose unborn data names no entity type, for example an empty tag, is removed at
        // once.
        if (unbornType() == null) {
            discard();
            return;
        }
        // Once a second, check the pod still stands on its colony's ground.
        if (tickCount % ROOT_LOOK_TICKS == 0) {
            String how = uprooted(server);
            if (how != null) {
                ObriRoMod.LOGGER.info("Core at {}: a {}'s growth at {} broke: {}",
                        corePos == null ? "?" : corePos.toShortString(), kind().label,
                        blockPosition().toShortString(), how);
                kill();
                return;
            }
        }
        // Held pods freeze the clock but keep the beat.
        if (!held()) {
            // Raises the tendrils once, as the clock leaves 0. A pod reloaded at progress 0 raises
            // them again.
            if (progress == 0) tendrilsBurstUp(server);
            if (progress < GROW_TICKS) progress++;
            else ripeTicks = (ripeTicks + 1) % THUMP_CYCLE;
            int clock = progress + ripeTicks;
            // After ripening, the synced clock runs 1200..1319, so this syncs at 1200, 1220, ...
            // 1300 and the client is corrected several times per heartbeat cycle.
            if (clock % 20 == 0 || clock == GROW_TICKS) syncProgress();
        }
        ambience(server);
        // A ripe pod tries to burst every 10 ticks until there is room.
        if (progress >= GROW_TICKS && !held() && tickCount % 10 == 0) burst(server);
    }

    /**
     * Null while the pod still stands on its ground, else the break reason. A
     * probe 1/16 below the bottom face must find blocks, and the ground must be
     * Core land. Turret and sub-core pods, held pods and pods without a loaded
     * Core are exempt.
     */
    @Nullable
    public String uprooted(ServerLevel server) {
        Kind kind = kind();
        // These kinds and held pods never break for lack of ground.
        if (kind == Kind.TURRET || kind == Kind.SUB_CORE || held()) return null;
        var selfOpt = obriRo$getCore(server);
        // With no loaded Core, ground cannot be judged, so the pod stays.
        if (selfOpt.isEmpty()) return null;
        CoreBlockEntity self = selfOpt.get();
        AABB box = getBoundingBox();
        // A slab 1/16 block thick just under the pod's bottom face. Any collision box inside it
        // counts as support.
        AABB probe = new AABB(box.minX, box.minY - 0.0625, box.minZ, box.maxX, box.minY, box.maxZ);
        if (!server.getBlockCollisions(this, probe).iterator().hasNext()) return "it floats (nothing under it)";
        // Core land is judged at the single block 0.05 under the pod's centre.
        BlockPos ground = BlockPos.containing(getX(), box.minY - 0.05, getZ());
        if (!ColonyBirthGround.coreLand(self, server, blockPosition(), ground)) {
            return "no Core land under it (" + server.getBlockState(ground).getBlock().getName().getString() + ")";
        }
        return null;
    }

    /** Tendrils break up through the ground as growth starts: debris and sound. */
    private void tendrilsBurstUp(ServerLevel server) {
        tendrilsRose = true;
        Kind kind = kind();
        // Invisible or missing ground sprays dirt instead.
        BlockState ground = server.getBlockState(blockPosition().below());
        if (ground.isAir() || ground.getRenderShape() == RenderShape.INVISIBLE) {
            ground = Blocks.DIRT.defaultBlockState();
        }
        double spread = 0.3 * kind.width;
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.1, getZ(),
                (int) (10 * kind.width) + 4, spread, 0.05, spread, 0.12);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SCULK.defaultBlockState()),
                getX(), getY() + 0.15, getZ(), 6, spread, 0.1, spread, 0.1);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.SCULK_BLOCK_SPREAD,
                getSoundSource(), 0.7f, kind.pitch);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.ROOTED_DIRT_BREAK,
                getSoundSource(), 0.4f, 0.8f);
    }

    public boolean tendrilsRose() { return tendrilsRose; }

    /** On each beat: magenta motes, more likely as the pod grows, and the heartbeat thump. */
    private void ambience(ServerLevel server) {
        if (!beatsNow()) return;
        float p = (float) progress / GROW_TICKS;
        Kind kind = kind();
        // The mote chance is 15% up to p 0.15, then equals p, reaching 100% when full.
        if (random.nextFloat() < Math.max(0.15f, p)) {
            AABB box = getBoundingBox();
            server.sendParticles(new DustParticleOptions(MAGENTA, 0.6f),
                    getX(), box.minY + box.getYsize() * 0.75, getZ(),
                    1 + random.nextInt(2), box.getXsize() * 0.3, box.getYsize() * 0.2, box.getZsize() * 0.3, 0.01);
        }
        // The thump's volume rises from 0.25 when planted to 0.6 when full.
        if (thumpsNow()) playSound(SoundEvents.WARDEN_HEARTBEAT, 0.25f + 0.35f * p, kind.pitch);
    }

    /**
     * Releases the unborn unit. If it cannot come out yet, the pod stays and
     * tries again; if the unit already lives elsewhere or is not a unit, the pod
     * just goes.
     */
    private void burst(ServerLevel server) {
        UUID uuid = unbornId();
        // A unit with this UUID already in the level means a duplicate would be spawned, so the
        // pod vanishes without burst effects.
        if (uuid != null && server.getEntity(uuid) != null) {
            // The unit already exists in the world; the pod's job is over.
            discard();
            return;
        }
        // Loads from a copy so that a failed attempt leaves unborn intact for the next try.
        Entity loaded = EntityType.loadEntityRecursive(unborn.copy(), server, e -> e);
        if (loaded instanceof CoreSubCoreEntity sub) {
            sub.moveTo(getX(), getY(), getZ(), getYRot(), 0f);
            // If the level refuses the sub-core, the pod stays and tries again 10 ticks later.
            if (!server.addFreshEntity(sub)) return;
            sub.obriRo$getCore(server).ifPresent(core -> core.subCores().stood(core, sub));
            burstOpen(server);
            return;
        }
        // Anything that is neither a sub-core nor a Mob, including a failed load, ends the pod
        // quietly.
        if (!(loaded instanceof Mob unit)) {
            discard();
            return;
        }
        unit.moveTo(getX(), getY(), getZ(), getYRot(), 0f);
        unit.setBaby(false);
        BlockPos spot = ColonyPopulation.findSpot(server, unit, blockPosition(), this);
        if (spot == null) return; // no room right now; the unit waits
        unit.moveTo(Vec3.atBottomCenterOf(spot));
        unit.setYHeadRot(getYRot());
        unit.setYBodyRot(getYRot());
        // A refused spawn leaves the pod in place to retry. Turret slot and advancement are only
        // touched after the unit is really in the world.
        if (!server.addFreshEntity(unit)) return;
        if (unit instanceof CoreTurretEntity turret) turret.takeSlot();
        ColonyAdvancements.growthBurst(server, position(), getBoundingBox().getCenter());
        burstOpen(server);
    }

    /** The pod tears open: goop, shell debris, spray, sounds, then the pod goes. */
    private void burstOpen(ServerLevel server) {
        Kind kind = kind();
        AABB box = getBoundingBox();
        double spread = box.getXsize() * 0.5;
        double h = box.getYsize() * 0.5;
        goop(server, new Vec3(getX(), box.minY + h, getZ()));
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                getX(), box.minY + h, getZ(),
                (int) (30 + 20 * kind.width), spread, h, spread, 0.15);
        burstSpray(server, box);
        server.sendParticles(new DustParticleOptions(MAGENTA, 1.2f),
                getX(), box.minY + h, getZ(), 12, spread * 1.3, h, spread * 1.3, 0.05);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), box.minY + h, getZ(),
                8, spread, h, spread, 0.05);
        float tone = kind == Kind.BRUTE ? 0.9f : kind == Kind.WORKER ? 1.1f : 1.0f;
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.SNIFFER_EGG_HATCH,
                getSoundSource(), 1.0f, tone);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.SCULK_BLOCK_BREAK,
                getSoundSource(), 0.8f, 0.8f);
        discard();
    }

    /** The burst spray: a purple-red cloud around the pod and rings widening above it. */
    private void burstSpray(ServerLevel server, AABB box) {
        double spread = box.getXsize() * 0.5;
        double h = box.getYsize() * 0.5;
        server.sendParticles(
                new DustColorTransitionOptions(BURST_PURPLE_RED, BURST_RED_PURPLE, 1.6f),
                getX(), box.minY + h, getZ(), 36, spread * 1.4, h, spread * 1.4, 0.08);
        // Four rings at maxY + 0, 0.3, 0.6 and 0.9, spreading 0.3, 0.55, 0.8 and 1.05 × half the
        // width, in alternating colors.
        for (int step = 0; step < 4; step++) {
            double up = box.maxY + step * 0.3;
            double wide = spread * (0.3 + 0.25 * step);
            server.sendParticles(new DustParticleOptions(step % 2 == 0 ? BURST_PURPLE_RED : BURST_RED_PURPLE, 1.1f),
                    getX(), up, getZ(), 6, wide, 0.12, wide, 0.04);
        }
    }

    /** Players caught by the burst spray get nausea: 15 s at amplifier 255. */
    public static final double GOOP_REACH = 3.0;
    public static final int GOOP_TICKS = 300;
    public static final int GOOP_AMPLIFIER = 255;

    private static void goop(ServerLevel server, Vec3 middle) {
        // Every non-spectator player in this level is tested, whatever their distance.
        for (ServerPlayer player : server.players()) {
            if (!player.isSpectator() && hitBySpray(middle, player.getBoundingBox())) {
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, GOOP_TICKS, GOOP_AMPLIFIER));
                ColonyAdvancements.award(player, "goop");
            }
        }
    }

    /** True if the nearest point of the body is within GOOP_REACH of the spray's middle. */
    public static boolean hitBySpray(Vec3 middle, AABB body) {
        // Clamping the middle into the box finds the box's nearest point. A middle inside the body
        // counts as distance 0 and always hits.
        double dx = Mth.clamp(middle.x, body.minX, body.maxX);
        double dy = Mth.clamp(middle.y, body.minY, body.maxY);
        double dz = Mth.clamp(middle.z, body.minZ, body.maxZ);
        return middle.distanceToSqr(dx, dy, dz) <= GOOP_REACH * GOOP_REACH;
    }

    /** On the server the pod breaks into shell debris at once instead of the death animation. */
    @Override
    protected void tickDeath() {
        // The isRemoved check keeps the debris from being sent twice. Only the client counts up
        // deathTime.
        if (level() instanceof ServerLevel server && !isRemoved()) {
            AABB box = getBoundingBox();
            double h = box.getYsize() * 0.5;
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                    getX(), box.minY + h, getZ(),
                    30, box.getXsize() * 0.5, h, box.getZsize() * 0.5, 0.1);
            remove(Entity.RemovalReason.KILLED);
            return;
        }
        deathTime++;
    }

    /** A pod drops nothing. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The Core is told of the attack before super.hurt runs, so it hears of it even when the
        // damage is then rejected, for example by isInvulnerableTo.
        if (!level().isClientSide && source.getEntity() instanceof Player attacker
                && level() instanceof ServerLevel hurtLevel) {
            obriRo$getCore(hurtLevel).ifPresent(core -> core.onUnitAttacked(attacker));
        }
        return super.hurt(source, amount);
    }

    // Blocks and crowds around a growing pod do not kill it. Everything else still can.
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.CRAMMING)
                || super.isInvulnerableTo(source);
    }

    // Only downward movement passes; horizontal and upward motion is dropped.
    @Override
    public void move(MoverType type, Vec3 movement) {
        // Only downward y survives. With no gravity, the pod falls only when something gives it a
        // negative y motion.
        super.move(type, new Vec3(0.0, Math.min(0.0, movement.y), 0.0));
    }

    // The pod cannot be pushed and pushes nothing.
    @Override
    public boolean isPushable() { return false; }

    @Override
    public void push(Entity entity) {}

    @Override
    public void push(double x, double y, double z) {}

    @Override
    public void knockback(double horizontalStrength, double x, double z) {}

    @Override
    public boolean isPushedByFluid() { return false; }

    @Override
    protected void pushEntities() {}

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.TURTLE_EGG_CRACK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.TURTLE_EGG_BREAK;
    }

    @Override
    public float getVoicePitch() {
        // The voice pitch falls between 0.7 and 0.8.
        return 0.7f + random.nextFloat() * 0.1f;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // An immutable copy, so a mutable position passed in cannot change the stored one later.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public UUID obriRo$getCoreId() { return coreId; }

    @Override
    public void obriRo$setCoreId(UUID id) { coreId = id; }

    /** Whether a live pod within 128 blocks of the Core carries the unit with this UUID. */
    public static boolean carrying(ServerLevel level, BlockPos corePos, UUID unbornId) {
        // The search area is a box reaching 128 blocks out from the Core block on every side, not
        // a sphere.
        return carryingNear(level, corePos, 128.0, unbornId);
    }

    public static boolean carryingNear(ServerLevel level, BlockPos near, double within, UUID unbornId) {
        return !level.getEntitiesOfClass(CoreGrowthEntity.class, new AABB(near).inflate(within),
                pod -> pod.isAlive() && unbornId.equals(pod.unbornId())).isEmpty();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Unborn", unborn.copy());
        // Only progress is saved, not ripeTicks. A ripe pod therefore reloads with its clock at
        // exactly 1200 and restarts its heartbeat cycle.
        tag.putInt("Progress", progress);
        // Held is written only when true, and a missing tag reads back as false.
        if (held()) tag.putBoolean("Held", true);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Pods saved with another max health are reset to HEALTH.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        // The base value is reset to HEALTH, and health is capped to match.
        if (maxHealth != null && maxHealth.getBaseValue() != HEALTH) {
            maxHealth.setBaseValue(HEALTH);
            setHealth(Math.min(getHealth(), HEALTH));
        }
        unborn = tag.getCompound("Unborn").copy();
        // A missing or non-long CorePos loads as null.
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // The kind always follows the unborn entity's id. An unknown id yields WORKER.
        entityData.set(DATA_KIND, (byte) Kind.of(unborn.getString("id")).ordinal());
        // A held pod reloads held.
        entityData.set(DATA_HELD, tag.getBoolean("Held"));
        // A saved progress outside 0..1200 is clamped, and the sync also resizes the pod.
        progress = Mth.clamp(tag.getInt("Progress"), 0, GROW_TICKS);
        syncProgress();
        wither.load(tag);
    }

    @Override
    public ItemStack getPickResult() {
        // Middle-click gives the generic growth spawn egg.
        return new ItemStack(ModEntities.GROWTH_SPAWN_EGG);
    }

}
