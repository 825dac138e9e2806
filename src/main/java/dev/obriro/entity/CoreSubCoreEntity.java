/*
 * A rooted living entity that guards one side of a colony core and stays tied to that core by
 * position and id. make() builds and places it, and tick() runs the withering clock first, keeps
 * the core's chunk tickets, then does vanilla ticking plus server-only regeneration, heartbeat
 * sound and particles. A synced tree height drives the hitbox through onSyncedDataUpdated,
 * refreshDimensions and getDefaultDimensions. Player hits alert the core, death removes the entity
 * at once after a particle burst, and save and load carry the core link, side, tree height and
 * wither state.
 */
package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyChunkTickets;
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
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A sub-heart of the colony, guarding one of the {@linkplain #SIDES four sides}.
 *
 * <p>It is a rooted {@link LivingEntity}: gravity off, no movement, no pushing,
 * no knockback. Damaging it by a player alerts its core
 * ({@link CoreBlockEntity#onUnitAttacked}). It slowly regenerates +1 HP every
 * {@value #HEAL_TICKS} ticks while it is ticking.</p>
 */
public final class CoreSubCoreEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers, HeartLike {

    /**
     * Registered as the MAX_HEALTH attribute, so lensLine shows it as the right-hand figure, e.g.
     * 75.
     */
    public static final float HEALTH = 75.0F;
    /** Ticks per regrown health point. */
    public static final int HEAL_TICKS = 200;
    /** Length of one beat in ticks. */
    public static final int BEAT_TICKS = 40;
    /** The four sides, indexed by {@link #side()}. */
    public static final String[] SIDES = {"east", "west", "north", "south"};

    /**
     * Colour components for the dust motes sent on the beat and in the death burst.
     */
    private static final Vector3f SAP_GLOW = new Vector3f(0.588F, 0.643F, 0.235F);

    /**
     * Synced tree height; 0 means ungrown and keeps the default hitbox, anything above 0 gives the
     * tree-sized one.
     */
    private static final EntityDataAccessor<Float> DATA_TREE =
            SynchedEntityData.defineId(CoreSubCoreEntity.class, EntityDataSerializers.FLOAT);

    /** Sync slot for the {@link ColonyWithering} clock. */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING =
            SynchedEntityData.defineId(CoreSubCoreEntity.class, EntityDataSerializers.BOOLEAN);

    /** Hitbox width once the tree has grown. */
    public static final float TREE_WIDTH = 1.2F;

    /**
     * Set by make, obriRo$setCorePos or load, and stored as an immutable copy so later changes to
     * a mutable source position cannot move the link.
     */
    private BlockPos corePos;
    private UUID coreId;
    /**
     * Always within 0 to 3 because make and load both clamp it, so SIDES[side] cannot go out of
     * range.
     */
    private int side;
    /**
     * Counts server ticks while alive and wraps at HEAL_TICKS.
     */
    private int healClock;
    /**
     * Field initializers run after the super constructor, so this is still null during any
     * callbacks made from LivingEntity's constructor.
     */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    public CoreSubCoreEntity(EntityType<? extends CoreSubCoreEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, block collision is skipped as well as gravity.
        setNoGravity(true);
        this.noPhysics = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A knockback resistance of 1.0 cancels all normal and explosion knockback.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Plants a fresh, ungrown sub-heart in {@code side}. Returns null when the
     * entity cannot be created.
     */
    public static CoreSubCoreEntity make(ServerLevel level, CoreBlockEntity core, int side, BlockPos at) {
        CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
        // The entity type's create may yield null, and the caller must handle it.
        if (sub == null) return null;
        // Centres the entity on the block in x and z while its feet rest on the block's floor.
        sub.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        sub.corePos = core.seat().immutable();
        sub.coreId = core.coreId();
        // Out-of-range sides are clamped, e.g. 7 becomes 3 (south) and -1 becomes 0 (east).
        sub.side = Mth.clamp(side, 0, SIDES.length - 1);
        return sub;
    }

    public int side() {
        return side;
    }

    public float treeHeight() {
        return entityData.get(DATA_TREE);
    }

    public void setTreeHeight(float height) {
        // Negative heights are stored as 0, which reads as ungrown.
        entityData.set(DATA_TREE, Math.max(0.0F, height));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New entities start ungrown and not withering.
        builder.define(DATA_TREE, 0.0F);
        builder.define(DATA_WITHERING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // A tree height change recomputes the hitbox on whichever side receives the update, server
        // or client.
        if (DATA_TREE.equals(accessor)) {
            this.refreshDimensions();
        }
        // Null check needed because this can run before the wither field is initialised.
        if (wither != null) wither.synced(accessor);
    }

    // ---- withering ----

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    public boolean obriRo$withersInEveryStage() {
        // Withers at every tree height.
        return true;
    }

    // ---- body and dimensions ----

    @Override
    public AABB getBoundingBoxForCulling() {
        // A grown tree draws outside its hitbox, so the culling box is widened by 2.5 on each
        // horizontal side and 0.5 vertically.
        return treeHeight() > 0.0F
                ? this.getBoundingBox().inflate(2.5, 0.5, 2.5)
                : super.getBoundingBoxForCulling();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // entityData may still be null while the entity is being built, so size falls back to the
        // default. Otherwise a height of 5 gives a box 1.2 wide, 5 tall, with eyes at 3.0.
        float tree = entityData == null ? 0.0F : treeHeight();
        return tree > 0.0F
                ? EntityDimensions.scalable(TREE_WIDTH, tree).withEyeHeight(tree * 0.6F)
                : super.getDefaultDimensions(pose);
    }

    /** The name of this sub-heart's side. */
    public String sideName() {
        return SIDES[side];
    }

    /** The lens line: side and health, e.g. {@code east 68/75}. */
    public String lensLine() {
        // Health is rounded up and max health down, so 67.2 shows as "east 68/75" and only true
        // zero shows 0.
        return sideName() + " " + Mth.ceil(getHealth()) + "/" + Mth.floor(getMaxHealth());
    }

    // ---- HeartLike ----

    @Override
    public float beatTicks(float partialTickTime) {
        // floorMod keeps the UUID offset within 0 to 39 even for negative bits, so each sub-heart
        // beats out of step with the others.
        return ColonyWithering.bob(this, partialTickTime)
                + (int) Math.floorMod(this.getUUID().getLeastSignificantBits(), (long) BEAT_TICKS);
    }

    @Override
    public float lashProgress(float partialTickTime) {
        return -1.0F;
    }

    @Override
    public float lashYaw() {
        return this.getYRot();
    }

    // ---- tick ----

    @Override
    public void tick() {
        // When the withering clock's tick returns true, the rest of this tick is skipped,
        // including vanilla ticking and chunk tickets.
        if (wither.tick()) return;
        // Runs before super.tick so the chunk tickets are kept even if later steps return early.
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();

        // Pin head and body rotation to the entity's own yaw.
        float yaw = this.getYRot();
        // Set after super.tick so vanilla rotation updates are overwritten. The previous-tick
        // values are set too, which leaves nothing to interpolate between.
        this.yHeadRotO = yaw;
        this.yHeadRot = yaw;
        this.yBodyRotO = yaw;
        this.yBodyRot = yaw;

        // Everything below is server-only and stops once the entity is dead.
        if (!(this.level() instanceof ServerLevel serverLevel) || !this.isAlive()) return;

        // Velocity is cleared each tick so nothing builds up even though move does nothing.
        this.setDeltaMovement(Vec3.ZERO);

        // Slow regeneration in place of vanilla healing.
        if (++healClock >= HEAL_TICKS) {
            // One point per 200 ticks, so healing from 1 to 75 HP takes 74 × 200 = 14,800 ticks.
            healClock = 0;
            if (this.getHealth() < this.getMaxHealth()) this.heal(1.0F);
        }
        // A rare quiet heartbeat and, on the beat, a sap mote through the hull.
        if (this.tickCount % 80 == 0) {
            // Every 80 ticks, i.e. once every two beats.
            this.playSound(SoundEvents.WARDEN_HEARTBEAT, 0.5F, 0.8F);
        }
        // On each 40-tick beat there is a 50% chance of two motes at 70% of the box height, spread
        // over 30% of its width.
        if (this.tickCount % BEAT_TICKS == 0 && this.random.nextFloat() < 0.5F) {
            AABB box = this.getBoundingBox();
            serverLevel.sendParticles(new DustParticleOptions(SAP_GLOW, 0.7F),
                    this.getX(), box.minY + box.getYsize() * 0.7, this.getZ(),
                    2, box.getXsize() * 0.3, box.getYsize() * 0.2, box.getZsize() * 0.3, 0.01);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The core is alerted before super.hurt, so a player hit still alerts it even if the
        // damage is then rejected, for example by isInvulnerableTo.
        if (!this.level().isClientSide && source.getEntity() instanceof Player player
                && this.level() instanceof ServerLevel serverLevel) {
            obriRo$getCore(serverLevel).ifPresent(core -> core.onUnitAttacked(player));
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to suffocation, drowning, cramming and fall damage, which a rooted entity without
        // physics could otherwise take.
        return source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FALL)
                || super.isInvulnerableTo(source);
    }

    /** Bursts into particles and removes itself at once on the server. */
    @Override
    protected void tickDeath() {
        // On the client, or once removed, only deathTime advances; the server path below removes
        // the entity on its first death tick.
        if (!(this.level() instanceof ServerLevel serverLevel) || this.isRemoved()) {
            this.deathTime++;
            return;
        }
        AABB box = this.getBoundingBox();
        // The particles centre on the box midpoint and spread half its height up and down.
        double half = box.getYsize() * 0.5;
        double midY = box.minY + half;
        // Three bursts: 40 shell-block fragments, 40 colour-transition dust motes and 16 sap
        // motes.
        serverLevel.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                this.getX(), midY, this.getZ(), 40,
                box.getXsize() * 0.5, half, box.getZsize() * 0.5, 0.15);
        serverLevel.sendParticles(
                new DustColorTransitionOptions(
                        CoreGrowthEntity.BURST_PURPLE_RED,
                        CoreGrowthEntity.BURST_RED_PURPLE,
                        2.0F),
                this.getX(), midY, this.getZ(), 40,
                box.getXsize() * 0.6, half, box.getZsize() * 0.6, 0.08);
        serverLevel.sendParticles(new DustParticleOptions(SAP_GLOW, 1.4F),
                this.getX(), midY, this.getZ(), 16, 0.6, half, 0.6, 0.05);
        // Removing here skips the usual multi-tick death animation.
        this.remove(RemovalReason.KILLED);
    }

    /** Drops no loot. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    /** Rooted: never moves. */
    @Override
    public void move(MoverType type, Vec3 movement) {
    }

    /**
     * This override, together with the empty push, knockback and pushEntities methods, keeps other
     * entities and fluids from shifting it or being shifted by it.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void push(double xa, double ya, double za) {
    }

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
        // Pitch falls between 0.8 and 0.9.
        return 0.8F + this.random.nextFloat() * 0.1F;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        // Has no equipment: slot reads are always empty and writes are discarded.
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

    // ---- CoreLinked ----

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // A null position clears the link, and obriRo$bindIdentity is then called with the current
        // level.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(this.level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID value) {
        coreId = value;
    }

    // ---- persistence: core link, side, tree height and wither state ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The optional keys are written only when set. Tree height is left out while ungrown,
        // because load then reads the missing key as 0.
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putInt("Side", side);
        if (treeHeight() > 0.0F) tag.putFloat("TreeHeight", treeHeight());
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // A missing key reads as 0 (east), and out-of-range values are clamped as in make.
        side = Mth.clamp(tag.getInt("Side"), 0, SIDES.length - 1);
        // Stored heights are clamped to 0 to 16, and a missing key yields 0, i.e. ungrown.
        setTreeHeight(Mth.clamp(tag.getFloat("TreeHeight"), 0.0F, 16.0F));
        wither.load(tag);
    }

    @Override
    public ItemStack getPickResult() {
        // Pick-block gives the sub-core spawn egg.
        return new ItemStack(ModEntities.SUB_CORE_SPAWN_EGG);
    }
}
