package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The heart of a colony: it sits on its core's seat, heals itself and the units its colony owns,
 * grows toward its stage limit, and lashes at nearby targets.
 *
 * <ul>
 *   <li><b>Stage 3</b> it hatches early and small, with a higher limit.</li>
 *   <li><b>Stage 4</b> it hatches early and small, and attacks anything in reach but its own
 *       colony.</li>
 *   <li><b>Otherwise</b> it hatches at the configured health.</li>
 * </ul>
 */
public final class CoreHeartEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers, HeartLike {
    /** The default max health attribute. */
    public static final float DEFAULT_HEALTH = 60.0F;
    /** Starting health when it hatches early in Stage Three. */
    public static final float EARLY_HEALTH_STAGE_THREE = 5.0F;
    /** Starting health when it hatches early in Stage Four (and for a reborn heart). */
    public static final float EARLY_HEALTH_STAGE_FOUR = 8.0F;
    /** Earlier stage 3/4 limits, used to judge growth for saves without a growing flag. */
    private static final float OLD_LIMIT_STAGE_THREE = 300.0F;
    private static final float OLD_LIMIT_STAGE_FOUR = 225.0F;
    /** The earlier heart health, used the same way. */
    private static final float OLD_HEALTH = 150.0F;

    /** Every thirty seconds it puts a little health on, toward its limit. */
    public static final int GROW_TICKS = 30 * 20;

    /** Every five seconds it heals itself by one. */
    public static final int HEAL_TICKS = 100;
    /** One lash: its damage, its reach, and the longer reach of an angry heart. */
    public static final float LASH_DAMAGE = 8.0F;
    public static final double LASH_REACH = 5.0;
    public static final double ANGRY_REACH = 8.0;
    /** Ticks between lashes. */
    public static final int LASH_COOLDOWN = 30;

    /** The radius about the heart within which it heals its colony's units. */
    public static final double UNIT_HEAL_RANGE = 16.0;
    /** Ticks between unit heals. */
    public static final int UNIT_HEAL_TICKS = 80;

    /** Ticks of its pulse cycle. */
    public static final int BEAT_TICKS = 40;
    /** How far above the seat block's base it sits. */
    public static final double SEAT = 0.5;
    /** The heart sits to the seat's side during a relocation, so the moving block does not swallow it. */
    public static final Vec3i BESIDE = new Vec3i(1, 0, 0);

    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(
        CoreHeartEntity.class, EntityDataSerializers.BOOLEAN);
    /** Bumped on each lash, so the client starts a swipe without a persistent flag. */
    private static final EntityDataAccessor<Integer> DATA_LASHES = SynchedEntityData.defineId(
        CoreHeartEntity.class, EntityDataSerializers.INT);
    /** The yaw of the most recent lash, frozen for the whole swipe so the arms do not turn with the heart. */
    private static final EntityDataAccessor<Float> DATA_LASH_YAW = SynchedEntityData.defineId(
        CoreHeartEntity.class, EntityDataSerializers.FLOAT);
    /** Set when held for a showcase, so it stops healing, growing and lashing. */
    private static final EntityDataAccessor<Boolean> DATA_HELD = SynchedEntityData.defineId(
        CoreHeartEntity.class, EntityDataSerializers.BOOLEAN);

    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** The sap glow colour. */
    private static final Vector3f SAP_GLOW = new Vector3f(0.588F, 0.643F, 0.235F);
    /** The drawn tendril's dark purple. */
    private static final Vector3f TENDRIL = new Vector3f(0.18F, 0.08F, 0.24F);

    private BlockPos corePos;
    private UUID coreId;

    /** The stage it hatched in: 3 or 4 is early (weaker, and for four it rages), anything else is stored as 5. */
    private int hatchedIn = 5;
    private int healClock;
    private int growClock;
    private int unitHealClock;
    private int lashCooldown;
    /** The client tick the current lash began on, or -1. */
    private int clientLashStart = -1;
    /** Whether this heart has not yet reached its limit, so it is still growing toward it. */
    private boolean growing;

    public CoreHeartEntity(EntityType<? extends CoreHeartEntity> type, Level level) {
        super(type, level);
        // It is placed each tick and never moved: no gravity, no collision.
        this.setNoGravity(true);
        // The tick places it with setPos each time, so noPhysics keeps collisions from fighting
        // that placement.
        this.noPhysics = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback and explosions cannot move it.
        return LivingEntity.createLivingAttributes()
            .add(Attributes.MAX_HEALTH, DEFAULT_HEALTH)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Hatch the heart for this core, seated on the core's seat block.
     *
     * <p>At Stage Three or Four it hatches early and small; otherwise it hatches at the configured
     * health. Either way it is capped at its stage limit and grows toward it if below.
     */
    @Nullable
    public static CoreHeartEntity hatch(ServerLevel level, CoreBlockEntity core, int stage) {
        return hatch(level, core, stage, false);
    }

    /**
     * Hatch the heart, optionally as a reborn heart ({@code regrow}), which starts small and grows
     * toward its limit.
     */
    @Nullable
    public static CoreHeartEntity hatch(ServerLevel level, CoreBlockEntity core, int stage, boolean regrow) {
        CoreHeartEntity heart = ModEntities.HEART.create(level);
        if (heart == null) return null;
        // It sits on the core's seat, facing yaw zero.
        BlockPos seat = core.seat();
        heart.moveTo(seat.getX() + 0.5, seat.getY() + SEAT, seat.getZ() + 0.5, 0.0F, 0.0F);
        // Old and current rotations are set together so the client does not interpolate a turn on
        // its first frame.
        heart.yHeadRotO = heart.yHeadRot = 0.0F;
        heart.yBodyRotO = heart.yBodyRot = 0.0F;
        heart.corePos = seat.immutable();
        heart.coreId = core.coreId();
        // Any stage other than 3 or 4 is stored as 5, so hatchedIn only ever holds 3, 4 or 5.
        heart.hatchedIn = stage == 3 || stage == 4 ? stage : 5;
        // A reborn heart and an early hatch start small; otherwise it starts at the configured health.
        float health = regrow ? EARLY_HEALTH_STAGE_FOUR
            : heart.hatchedIn == 3 ? EARLY_HEALTH_STAGE_THREE
            : heart.hatchedIn == 4 ? EARLY_HEALTH_STAGE_FOUR
            : health();
        // For example, with a configured health of 100, a Stage Three hatch starts at 5 under a
        // limit of 200 and so grows. A configured health below 5 would be cut to the limit and not
        // grow.
        health = Math.min(health, limit(heart.hatchedIn));
        heart.growing = health < limit(heart.hatchedIn);
        // The base must be set before the health, because setHealth clamps to the current max
        // health and would otherwise cut the starting value.
        heart.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        heart.setHealth(health);
        // Returns null if the level refuses the entity. The burst below is only sent for a heart
        // that was actually added.
        if (!level.addFreshEntity(heart)) return null;
        ColonyDifficulty.scaleHeart(heart);
        // A shower of core chunks and coloured bursts around it.
        AABB box = heart.getBoundingBox();
        double chest = box.getYsize() * 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE.defaultBlockState()),
                heart.getX(), seat.getY() + 0.8, heart.getZ(), 60, 0.5, 0.4, 0.5, 0.2);
        level.sendParticles(new DustColorTransitionOptions(
                CoreGrowthEntity.BURST_PURPLE_RED,
                CoreGrowthEntity.BURST_RED_PURPLE, 2.0f),
            heart.getX(), box.minY + chest, heart.getZ(), 60, 1.0, chest, 1.0, 0.08);
        level.sendParticles(new DustParticleOptions(SAP_GLOW, 1.4f),
            heart.getX(), box.minY + chest, heart.getZ(), 24, 0.9, chest, 0.9, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
            heart.getX(), box.minY + chest, heart.getZ(), 20, 0.8, chest, 0.8, 0.05);
        return heart;
    }

    /** The stage it hatched in: 3 or 4 for an early hatch, 5 otherwise. */
    public int hatchedIn() {
        return this.hatchedIn;
    }

    /** Whether it hatched early, at Stage Three or Four. */
    public boolean early() {
        return this.hatchedIn == 3 || this.hatchedIn == 4;
    }

    /** Whether it hatched at Stage Four, so it rages at everything in its reach but its own. */
    public boolean angry() {
        return this.hatchedIn == 4;
    }

    // ---- growth ------------------------------------------------------------------------------

    /** The health multiplier for the stage it hatched in. */
    public static double bonus(int stage) {
        if (stage == 3) return 2.0;
        if (stage == 4) return 1.5;
        return 1.0;
    }

    /** The configured base heart health. */
    public static float health() {
        return (float) ColonyConfig.get(ColonyConfig.HEART_HEALTH);
    }

    /** Its health limit at a stage: the configured health times the stage bonus. */
    public static float limit(int stage) {
        return (float) (health() * bonus(stage));
    }

    /** Its own base max health, before modifiers. */
    public float baseMaxHealth() {
        return (float) this.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
    }

    /** Whether it is still growing toward its limit rather than already at it. */
    public boolean growing() {
        return this.growing;
    }

    /**
     * Apply a change to the heart-health cap under {@code id} (an add-or-replace modifier, so repeated
     * calls set it rather than stacking; zero removes it). The heart keeps its health fraction through
     * the change, so raising its cap does not heal it to full.
     */
    public void healthModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance attr = this.getAttribute(Attributes.MAX_HEALTH);
        AttributeModifier existing = attr.getModifier(id);
        // Skip when nothing would change, either the same modifier is already there or there is
        // none and none is wanted, so that keepingShare does not round or floor the health for no
        // reason.
        if (existing != null ? existing.amount() == amount && existing.operation() == operation
                : amount == 0.0) return;
        // Keep its health fraction through the re-cap.
        keepingShare(() -> {
            attr.removeModifier(id);
            if (amount != 0.0) attr.addPermanentModifier(new AttributeModifier(id, amount, operation));
        });
    }

    /** Set the heart's own health cap, keeping its fraction. */
    private void setOwnHealth(float value) {
        keepingShare(() -> this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(value));
    }

    /** Change the cap with {@code change}, then hold it at the fraction it had (floored at one). */
    private void keepingShare(Runnable change) {
        float max = getMaxHealth();
        // The share is taken before the change. It is capped at 1 in case health ever exceeds the
        // cap, and is 1 when the cap is zero so the division is never by zero.
        float share = max > 0.0F ? Math.min(1.0F, getHealth() / max) : 1.0F;
        // Only a living heart is re-set. Without this, the floor of one below would revive a dead
        // heart.
        boolean alive = getHealth() > 0.0F;
        change.run();
        // For example, 30/60 health with the cap raised to 90 becomes 45/90. At 0.4/60 with the
        // cap cut to 30 the share gives 0.2, which the floor lifts to 1.
        if (alive) this.setHealth(Math.max(1.0F, Math.min(getMaxHealth(), share * getMaxHealth())));
    }

    // ---- presence + instruments --------------------------------------------------------------

    /** How many lashes it has dealt; the client raises its arms for each new one. */
    public int lashes() {
        return this.entityData.get(DATA_LASHES);
    }

    /** The line the Heart Lens shows: its health against its cap, and the limit it grows toward. */
    public String lensLine() {
        String line = Mth.ceil(this.getHealth()) + "/" + Mth.floor(this.getMaxHealth()) + " health";
        // The health line is built first but is not part of the withering text.
        if (this.wither.on()) return "withering: its colony is over";
        // Its stage limit scaled by the modifiers on its cap.
        int limit = Mth.floor(this.baseMaxHealth() > 0f
            ? this.getMaxHealth() * limit(this.hatchedIn) / this.baseMaxHealth() + 0.001f
            : limit(this.hatchedIn));
        // Worked example of the limit computed above: base 100, cap 120 from a +20 modifier, and a
        // stage limit of 200 show as 240. The 0.001 keeps the floor from losing a point when the
        // float product lands just under a whole number. The "5 s" and "8 blocks" texts match
        // HEAL_TICKS and ANGRY_REACH, so they must change together.
        if (!early()) return line + ", heals 1 every 5 s" + (growing ? " (reborn, growing to " + limit + ")" : "");
        return line + ", out early in Stage " + this.hatchedIn
            + (growing ? " (growing to " + limit + ")" : "")
            + (angry() ? ", attacks anything within 8 blocks" : "");
    }

    /** Progress 0-1 of the client swipe over ten ticks, {@code -1} when inactive. */
    @Override
    public float lashProgress(float partialTick) {
        if (this.clientLashStart < 0) return -1f;
        // Ages outside 0 to 1, including negative ones when the start lies ahead of tickCount,
        // report no swipe.
        float age = (this.tickCount - this.clientLashStart + partialTick) / 10f;
        return age >= 0f && age <= 1f ? age : -1f;
    }

    /** The direction of the current swipe, frozen so the arms do not whirl as the heart turns. */
    @Override
    public float lashYaw() {
        return this.entityData.get(DATA_LASH_YAW);
    }

    /** A fractional tick offset for the model's slow, offset pulse bob. */
    @Override
    public float beatTicks(float partialTick) {
        // floorMod keeps the offset in 0 to 39 even for negative UUID bits, so each heart beats at
        // its own fixed phase.
        return ColonyWithering.bob(this, partialTick)
            + (int) Math.floorMod(this.getUUID().getLeastSignificantBits(), (long) BEAT_TICKS);
    }

    // ---- showcase ----------------------------------------------------------------------------

    /** Mark this heart held for a showcase, so it stops its upkeep. */
    public void holdForShowcase() {
        this.entityData.set(DATA_HELD, true);
    }

    /** Whether it is held for a showcase, so it only keeps its seat. */
    public boolean held() {
        return this.entityData.get(DATA_HELD);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_LASHES, 0);
        builder.define(DATA_LASH_YAW, 0f);
        builder.define(DATA_HELD, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The field is assigned only after the super constructor returns, and synced data can
        // already change during that constructor, so wither can still be null here.
        if (this.wither != null) this.wither.synced(key);
        // A new lash reached the client: start its swipe there too (the server's tickCount is its own).
        if (DATA_LASHES.equals(key) && this.level().isClientSide) this.clientLashStart = this.tickCount;
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return this.wither;
    }

    // The heart withers in every stage.
    @Override
    public boolean obriRo$withersInEveryStage() {
        return true;
    }

    // ---- behaviour ---------------------------------------------------------------------------

    @Override
    public void tick() {
        // A withering heart does nothing but count down.
        if (this.wither.tick()) return;

        // Keep its chunk ticket alive.
        ColonyChunkTickets.keep(this, this.obriRo$getCoreId());

        // A withering heart never reaches this, so it skips the whole entity tick, its rotation
        // sync and its upkeep.
        super.tick();
        // Head and body always follow its yaw.
        float facing = this.getYRot();
        this.yHeadRotO = this.yHeadRot = facing;
        this.yBodyRotO = this.yBodyRot = facing;

        // The client stops after syncing rotation. Positioning, healing, growth and lashing run
        // only on the server and only while alive.
        if (!(this.level() instanceof ServerLevel server) || !this.isAlive()) return;

        this.setDeltaMovement(Vec3.ZERO);
        // During a relocation the heart holds beside the core block rather than on its seat.
        CoreBlockEntity core = this.obriRo$getCore(server).orElse(null);
        // Without a loaded core it falls back to its stored seat, and with no seat at all it is
        // left where it is.
        BlockPos anchor = (core != null && core.movedFromSeat())
            ? core.getBlockPos().offset(BESIDE) : this.corePos;
        if (anchor != null) {
            // It holds at the centre of its anchor block.
            double wantX = anchor.getX() + 0.5;
            double wantY = anchor.getY() + SEAT;
            double wantZ = anchor.getZ() + 0.5;
            // Positions are set only when they differ, so a seated heart does not reposition every
            // tick.
            if (this.getX() != wantX || this.getY() != wantY || this.getZ() != wantZ) {
                this.setPos(wantX, wantY, wantZ);
            }
        }
        // A held heart rests: no healing, growth or lashing.
        if (held()) return;

        // Its slow mend.
        if (++this.healClock >= HEAL_TICKS) {
            this.healClock = 0;
            if (this.getHealth() < this.getMaxHealth()) this.heal(1f);
        }

        // It grows toward its stage limit, one point every thirty seconds; a base above the limit is
        // cut back to it.
        float cap = limit(this.hatchedIn);
        // Growth raises the base by one every GROW_TICKS. For example, from a base of 40 toward a
        // limit of 200 it takes 160 steps of thirty seconds, eighty minutes in all.
        if (this.growing) {
            if (this.baseMaxHealth() >= cap) {
                this.growing = false;
                // A base above the limit, for example after the configured health was lowered, is
                // cut back while keeping the health fraction.
                if (this.baseMaxHealth() > cap) this.setOwnHealth(cap);
            } else if (++this.growClock >= GROW_TICKS) {
                this.growClock = 0;
                // The base is raised directly, not through keepingShare, so current health stays
                // put and the new room is filled by the slow mend.
                this.getAttribute(Attributes.MAX_HEALTH)
                    .setBaseValue(Math.min(cap, this.baseMaxHealth() + 1f));
                if (this.baseMaxHealth() >= cap) this.growing = false;
            }
        } else if (this.tickCount % 20 == 0 && this.baseMaxHealth() != cap) {
            // Fully grown: hold its base health at the limit, keeping its health fraction.
            this.setOwnHealth(cap);
        }

        // The unit-heal clock only runs while the core is loaded, so a missing core pauses it
        // rather than resetting it.
        if (core != null && ++this.unitHealClock >= UNIT_HEAL_TICKS) {
            this.unitHealClock = 0;
            healUnits(server, core);
        }

        // The cooldown runs down even with no core, but a target is only sought once it reaches
        // zero and a core is present.
        if (this.lashCooldown > 0) {
            this.lashCooldown--;
        } else if (core != null) {
            LivingEntity cause = target(server, core);
            if (cause != null) lash(server, cause);
        }

        // A slow, deep heartbeat, and a little sap glow drifting up.
        if (this.tickCount % 80 == 0) {
            this.playSound(SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.6f);
        }
        if (this.tickCount % BEAT_TICKS == 0 && this.random.nextFloat() < 0.5f) {
            AABB box = this.getBoundingBox();
            server.sendParticles(new DustParticleOptions(SAP_GLOW, 0.8f), this.getX(),
                box.minY + box.getYsize() * 0.7, this.getZ(),
                2, box.getXsize() * 0.3, box.getYsize() * 0.2, box.getZsize() * 0.3, 0.01);
        }
    }

    /** Heal the colony's living units below their cap, sparing withering ones. */
    private void healUnits(ServerLevel server, CoreBlockEntity core) {
        // Each pulse heals by the stage bonus.
        float heal = (float) bonus(this.hatchedIn);
        // The box is inflated first for a cheap query, and the distance test then trims its
        // corners to a sphere of UNIT_HEAL_RANGE around the heart's position. Each pulse heals by
        // bonus(): 2 in Stage Three, 1.5 in Stage Four, 1 otherwise.
        for (Mob unit : server.getEntitiesOfClass(Mob.class,
                this.getBoundingBox().inflate(UNIT_HEAL_RANGE), mob -> mob.isAlive()
                && core.ownsUnit(mob)
                && !ColonyWithering.withering(mob)
                && mob.getHealth() < mob.getMaxHealth()
                && mob.distanceToSqr(this) <= UNIT_HEAL_RANGE * UNIT_HEAL_RANGE)) {
            unit.heal(heal);
        }
    }

    /** The nearest lashable entity in reach and in sight, or null. */
    @Nullable
    private LivingEntity target(ServerLevel server, CoreBlockEntity core) {
        // An angry heart reaches 8 blocks, any other 5, both measured surface to surface by gap().
        double reach = angry() ? ANGRY_REACH : LASH_REACH;
        AABB body = this.getBoundingBox();
        // The box query only narrows the search. The gap test gives the true surface distance, and
        // the line-of-sight raycast runs last because && stops at the first failing test.
        List<LivingEntity> matches = server.getEntitiesOfClass(LivingEntity.class,
            body.inflate(reach), other -> other != this
            && lashable(core, other)
            && gap(body, other.getBoundingBox()) <= reach
            && hasLineOfSight(other));
        // The nearest surface to hit, with the entity's id as a tiebreak, so two equally near targets
        // pick one consistently rather than by their order in the entity list.
        return matches.stream()
            .min(Comparator.comparingDouble((LivingEntity other) -> gap(body, other.getBoundingBox()))
                .thenComparing(Entity::getUUID))
            .orElse(null);
    }

    /**
     * Whether the heart may lash at {@code other}. An angry heart strikes anything living but its own
     * colony; otherwise it strikes only aggressors, players its core is angry at, and enemies not
     * linked to a colony.
     */
    public boolean lashable(CoreBlockEntity core, LivingEntity other) {
        // The order matters. The own-colony test comes before angry(), so even a raging heart
        // spares its colony. An entity of another colony is only lashed when the heart is angry or
        // the entity counts as an aggressor, because the Enemy clause excludes every CoreLinked
        // entity.
        if (!other.isAlive() || other instanceof ArmorStand || other.isInvulnerable()) return false;
        if (ColonyWithering.withering(other)) return false;     // do not waste a lash on the already done
        if (other instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Its own colony is never a target.
        if (other instanceof CoreLinked linked && core.coreId().equals(linked.obriRo$getCoreId())) {
            // A linked entity whose core id is null does not equal the core's id, so it is not
            // treated as its own.
            return false;
        }
        // An angry heart goes for everything but its own.
        if (angry()) return true;
        // Otherwise it answers aggressors and players its core is angry at.
        return core.isAggressor(other) || (other instanceof Player player && core.isAngryAt(player))
            // And enemies that belong to no colony.
            || (other instanceof Enemy && !(other instanceof CoreLinked));
    }

    /** The distance between the nearest surfaces of two boxes, so a big target is lashed at its edge. */
    static double gap(AABB a, AABB b) {
        // Each axis gap is zero when the boxes overlap on that axis. For example, boxes 1 apart in
        // x and 2 apart in z, overlapping in y, are sqrt(5), about 2.24, apart.
        double dx = Math.max(0.0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0.0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0.0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        // Touching or overlapping boxes give 0, so anything pressed against the heart is always
        // within reach.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** One lash: a tendril drawn to the target and felt, with the limbs to match on the client. */
    private void lash(ServerLevel server, LivingEntity target) {
        this.lashCooldown = LASH_COOLDOWN;
        Vec3 reach = new Vec3(this.getX(), this.getY() + this.getBbHeight() * 0.35, this.getZ());
        // The yaw below is atan2 of the z and x offsets converted from radians to degrees, less 90
        // to match entity yaw, where zero faces +Z.
        Vec3 tip = target.getBoundingBox().getCenter();

        // Freeze the swipe's direction for the whole animation, so the arms do not whirl as it turns.
        this.entityData.set(DATA_LASH_YAW,
            (float) (Mth.atan2(tip.z - reach.z, tip.x - reach.x) * 57.2957763671875) - 90.0F);
        // The count always changes on each lash, so the value re-syncs and the client starts a new
        // swipe even when the yaw is unchanged.
        this.entityData.set(DATA_LASHES, this.lashes() + 1);

        // A line of tendril dust from heart to target, with sap glow every third step.
        int along = Math.max(4, (int) (reach.distanceTo(tip) * 3.0));
        // Three steps per block with at least four. For example, a 5-block tendril has 15 steps,
        // with sap glow on steps 3, 6, 9, 12 and 15.
        for (int step = 1; step <= along; step++) {
            Vec3 point = reach.lerp(tip, (double) step / along);
            server.sendParticles(new DustParticleOptions(TENDRIL, 1.1f),
                point.x, point.y, point.z, 1, 0.03, 0.03, 0.03, 0.0);
            if (step % 3 == 0) {
                server.sendParticles(new DustParticleOptions(SAP_GLOW, 0.7f),
                    point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }

        server.playSound(null, this.getX(), this.getY() + 1.0, this.getZ(),
            SoundEvents.PLAYER_ATTACK_SWEEP, this.getSoundSource(), 1.0f, 0.5f);
        server.playSound(null, target.getX(), target.getY(), target.getZ(),
            SoundEvents.SCULK_BLOCK_BREAK, this.getSoundSource(), 0.8f, 1.3f);
        if (target.hurt(this.damageSources().mobAttack(this), LASH_DAMAGE)) {
            // Knockback is only applied when the hit landed. The offsets run from the target
            // toward the heart, which knockback turns into a push away from it.
            target.knockback(0.8, this.getX() - target.getX(), this.getZ() - target.getZ());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Striking the heart is striking its colony: its units answer, exactly as they do for the block.
        if (!this.level().isClientSide && source.getEntity() instanceof Player player
                && this.level() instanceof ServerLevel server) {
            // The colony answers every player strike, even one that super.hurt then refuses,
            // because this runs before the damage is applied.
            this.obriRo$getCore(server).ifPresent(core -> core.onUnitAttacked(player));
        }
        // The advancement is only awarded for damage that was actually taken.
        if (super.hurt(source, amount)) {
            if (source.getEntity() instanceof ServerPlayer player) {
                ColonyAdvancements.award(player, "heart_hurt");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Walls, water, crowding and falls cannot hurt it.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)
            || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.FALL)
            || super.isInvulnerableTo(source);
    }

    /** On death the heart bursts into shell fragments and smoke and is removed at once. */
    @Override
    protected void tickDeath() {
        // The heart is removed on the first server death tick instead of playing the usual death
        // animation, and the burst is sent only once because a removed entity skips this branch.
        if (this.level() instanceof ServerLevel server && !this.isRemoved()) {
            AABB box = this.getBoundingBox();
            double mid = box.getYsize() * 0.5;
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                this.getX(), box.minY + mid, this.getZ(), 80, box.getXsize() * 0.5, mid, box.getZsize() * 0.5, 0.15);
            server.sendParticles(ParticleTypes.SMOKE, this.getX(), box.minY + mid,
                this.getZ(), 20, box.getXsize() * 0.4, mid, box.getZsize() * 0.4, 0.02);
            this.remove(RemovalReason.KILLED);
        } else {
            // Only the client reaches here, where it just counts deathTime.
            this.deathTime++;
        }
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    // ---- movement: rooted to its seat, the heart never drifts -------------------------------

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Nothing moves it but the tick's own positioning: no collisions, no being shoved.
    }

    /**
     * Together with the empty move, push and knockback overrides, nothing but the tick's setPos
     * ever changes its position.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    /**
     * Empty, so even hits that bypass knockback resistance cannot shift it.
     */
    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SCULK_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SCULK_SHRIEKER_BREAK;
    }

    @Override
    public float getVoicePitch() {
        return 0.5f + this.random.nextFloat() * 0.1f;
    }

    // ---- it does not dress or wield ----------------------------------------------------------

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // ---- identity: the heart belongs to its core ---------------------------------------------

    @Override
    public BlockPos obriRo$getCorePos() {
        return this.corePos;
    }

    @Override
    public void obriRo$setCorePos(@Nullable BlockPos pos) {
        // The position is copied as immutable, so later changes to a caller's mutable position
        // cannot move the seat.
        this.corePos = pos == null ? null : pos.immutable();
        this.obriRo$bindIdentity(this.level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return this.coreId;
    }

    @Override
    public void obriRo$setCoreId(@Nullable UUID id) {
        this.coreId = id;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Position and id are written only when set, and a missing key reads back as null.
        if (this.corePos != null) tag.putLong("CorePos", this.corePos.asLong());
        if (this.coreId != null) tag.putUUID("CoreIdentity", this.coreId);
        tag.putInt("HatchedIn", this.hatchedIn);
        tag.putInt("GrowClock", this.growClock);
        tag.putBoolean("Growing", this.growing);
        if (held()) tag.putBoolean("Held", true);
        this.wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // 4 is the long tag type.
        this.corePos = tag.contains("CorePos", 4) ? BlockPos.of(tag.getLong("CorePos")) : null;
        this.coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // This must follow the super call, which restores the attributes that baseMaxHealth reads
        // when the Growing flag is absent below.
        int stage = tag.getInt("HatchedIn");
        // Unknown or missing values, where getInt gives 0, become 5, the same rule hatch uses.
        this.hatchedIn = stage == 3 || stage == 4 ? stage : 5;
        // Clamped so an out-of-range saved clock can neither go negative nor delay the next growth
        // step.
        this.growClock = Mth.clamp(tag.getInt("GrowClock"), 0, GROW_TICKS);
        // A save without the flag counts as growing while its base health is below the old limits.
        this.growing = tag.contains("Growing") ? tag.getBoolean("Growing")
            : this.baseMaxHealth() < (this.hatchedIn == 3 ? OLD_LIMIT_STAGE_THREE
                : this.hatchedIn == 4 ? OLD_LIMIT_STAGE_FOUR : OLD_HEALTH);
        // A missing Held key reads as false, so only a heart saved while held comes back held.
        this.entityData.set(DATA_HELD, tag.getBoolean("Held"));
        this.wither.load(tag);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModEntities.HEART_SPAWN_EGG);
    }
}
