// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * A plain field here; in Minecraft health is synched entity data, so clients see changes.
     */
    private float health;
    private float lastHurt;
    @Nullable
    private LivingEntity lastHurtByMob;
    protected boolean dead;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    @Nullable
    private InteractionHand usedHand;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /**
     * A shorter list than Minecraft's; getAttributeValue falls back to an attribute's default when
     * it is missing from the map.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, Attributes.MAX_HEALTH.getDefaultValue())
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(Attributes.MOVEMENT_SPEED, Attributes.MOVEMENT_SPEED.getDefaultValue())
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.STEP_HEIGHT, Attributes.STEP_HEIGHT.getDefaultValue())
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        tickHeadTurn(getYRot(), 0.0F);
        positionPassengers();
    }

    // Drowning, suffocation, the hurt and death timers and the effects, as vanilla's base tick has them.
    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (isAlive() && !level().isClientSide) {
            if (isInWall()) hurt(damageSources().inWall(), 1.0F);
            if (isEyeInFluid(FluidTags.WATER)) setAirSupply(Math.max(getAirSupply() - 1, -20));
            else setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurt(damageSources().drown(), 2.0F);
            }
        }
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    private void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (!effect.tick(this) && activeEffects.remove(effect.getEffect(), effect)) {
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect));
            }
        }
    }

    public void aiStep() {
        updateSwingTime();
        if (isImmobile()) {
            xxa = 0.0F;
            zza = 0.0F;
            jumping = false;
            return;
        }
        if (level() instanceof ServerLevel) serverAiStep();
        if (isPassenger()) {
            // The vehicle places its passengers.
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (jumping) {
            if (isInWater() || isInLava()) setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            else if (onGround()) jumpFromGround();
        }
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(0.42, motion.y), motion.z);
        hasImpulse = true;
    }

    protected void serverAiStep() {
    }

    // Walks by the input turned to the body's heading, then falls and slows as vanilla's ground friction does.
    public void travel(Vec3 input) {
        boolean fluid = isInWater() || isInLava();
        // Ground friction is fixed as for an ordinary block (0.6 × 0.91), so ice or slime don't
        // change it, and lava drags like water at 0.8, unlike Minecraft's 0.5.
        float friction = onGround() && !fluid ? 0.546F : fluid ? 0.8F : 0.91F;
        float amount = fluid ? 0.02F : onGround() ? speed * (0.21600002F / (friction * friction * friction)) : 0.02F;
        if (input.lengthSqr() > 1.0E-7) {
            Vec3 step = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(amount);
            float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
            float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
            setDeltaMovement(getDeltaMovement().add(step.x * cos - step.z * sin, step.y, step.z * cos + step.x * sin));
        }
        boolean climbing = !fluid && onClimbable();
        if (climbing) {
            // On a climbable: slow sideways, sink no faster than 0.15 a tick, and a fall ends there.
            Vec3 held = getDeltaMovement();
            resetFallDistance();
            setDeltaMovement(Mth.clamp(held.x, -0.15, 0.15), Math.max(held.y, -0.15), Mth.clamp(held.z, -0.15, 0.15));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Pushing into a climbable, or jumping on one, goes up it.
        if (climbing && (horizontalCollision || jumping)) setDeltaMovement(getDeltaMovement().x, 0.2, getDeltaMovement().z);
        Vec3 motion = getDeltaMovement();
        double y = isNoGravity() ? motion.y : motion.y - (fluid ? 0.02 : 0.08);
        setDeltaMovement(motion.x * friction, y * (fluid ? 0.8 : 0.98), motion.z * friction);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    /** How far through its swing the arm is, 0 to 1; 0 when not swinging. */
    public float getAttackAnim(float partialTick) {
        // Fixed at 6 ticks here; Minecraft lengthens or shortens the swing with haste and mining
        // fatigue.
        return swinging ? (swingTime + partialTick) / 6.0F : 0.0F;
    }

    protected void updateSwingTime() {
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
    }

    public void startUsingItem(InteractionHand hand) {
        // Only the hand is recorded: no use timer runs and the item is never finished, unlike
        // Minecraft.
        usedHand = hand;
    }

    @Nullable
    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public void stopUsingItem() {
        usedHand = null;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    public boolean isSleeping() {
        // Always false here; Minecraft reports true while a sleeping position is set.
        return false;
    }

    public void stopSleeping() {
    }

    public float getScale() {
        // Fixed at 1 here; Minecraft derives it from the scale attribute and baby size.
        return 1.0F;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public AABB getHitbox() {
        return getBoundingBox();
    }

    public boolean isHolding(Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public ItemStack getProjectile(ItemStack weapon) {
        return ItemStack.EMPTY;
    }

    // Pickup animations are drawn on clients only.
    public void take(Entity entity, int amount) {
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return from.distanceToSqr(to) <= 128.0 * 128.0
                && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // Without clients nobody raises a shield.
    public boolean isDamageSourceBlocked(DamageSource source) {
        return false;
    }

    public Fallsounds getFallSounds() {
        return new Fallsounds(SoundEvents.GENERIC_SMALL_FALL, SoundEvents.GENERIC_BIG_FALL);
    }

    public record Fallsounds(SoundEvent small, SoundEvent big) {
    }

    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && e.getVehicle() != this && getVehicle() != e)) {
            doPush(other);
        }
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    protected float tickHeadTurn(float yRot, float animStep) {
        yBodyRot += Mth.wrapDegrees(yRot - yBodyRot) * 0.3F;
        return animStep;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // A fixed 3-block safe distance, with no jump boost, safe-fall or fall-damage-multiplier
        // attributes and no fall event, unlike Minecraft; a 5-block fall at multiplier 1 gives
        // ceil(2) = 2.
        int damage = Mth.ceil((distance - 3.0F) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public boolean isPushable() {
        // Minecraft also refuses pushing while on a climbable; this stub doesn't.
        return isAlive() && !isSpectator();
    }

    // Pushes the two apart along the ground, a little each tick they overlap.
    @Override
    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double f = Math.min(1.0, 1.0 / d) * 0.05 / d;
        if (!isVehicle() && isPushable()) push(-dx * f, 0.0, -dz * f);
        if (!other.isVehicle() && other.isPushable()) other.push(dx * f, 0.0, dz * f);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted here, unlike NeoForge, so listeners can't change or cancel
        // healing.
        if (health > 0) setHealth(health + amount);
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || dead || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        // Within the half second after a hit only the part of a bigger hit that exceeds it lands.
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source));
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        Entity direct = source.getDirectEntity();
        if (direct != null) knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        // The full amount lands here: no armor, resistance or absorption reduces it, and no source
        // skips the cooldown above, unlike Minecraft.
        setHealth(health - dealt);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            if (source.getEntity() instanceof LivingEntity killer) killer.killedEntity(server, this);
            List<ItemEntity> drops = new ArrayList<>();
            captureDrops(drops);
            dropAllDeathLoot(server, source);
            captureDrops(null);
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
                drops.forEach(server::addFreshEntity);
            }
        }
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        return true;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only the equipment hook runs: no loot table or experience drops, unlike Minecraft.
        dropCustomDeathLoot(level, source, lastHurtByMob != null);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here, unlike NeoForge.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2 - push.x, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - push.z);
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.getInstance(attribute);
        return instance != null ? instance.getValue() : attribute.getDefaultValue();
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect)).getResult()
                != MobEffectEvent.Applicable.Result.DO_NOT_APPLY;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // The newer instance replaces the old one when stronger or longer; Minecraft merges them,
        // keeping a longer weaker one hidden underneath.
        if (old != null && effect.getAmplifier() <= old.getAmplifier() && effect.getDuration() <= old.getDuration()) return false;
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        if (instance == null) return false;
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance));
        activeEffects.remove(effect);
        return true;
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        // Always RIGHT here; Minecraft mobs can be left-handed.
        return HumanoidArm.RIGHT;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        // Null here; Minecraft's default is the generic hurt sound.
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        // Null here; Minecraft's default is the generic death sound.
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return 1.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag items = new CompoundTag();
        equipment.forEach((slot, stack) -> {
            if (!stack.isEmpty()) items.put(slot.name(), stack.save(registryAccess()));
        });
        tag.put("Equipment", items);
        ListTag effects = new ListTag();
        // Only id, duration and amplifier are written, so ambient and particle flags don't survive
        // a reload, unlike Minecraft.
        activeEffects.forEach((holder, effect) -> holder.unwrapKey().ifPresent(key -> {
            CompoundTag one = new CompoundTag();
            one.putString("id", key.location().toString());
            one.putInt("duration", effect.getDuration());
            one.putInt("amplifier", effect.getAmplifier());
            effects.add(one);
        }));
        tag.put("active_effects", effects);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        CompoundTag items = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (items.contains(slot.name())) equipment.put(slot, ItemStack.parseOptional(registryAccess(), items.getCompound(slot.name())));
        }
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag one = effects.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(one.getString("id"));
            if (id == null) continue;
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, id)).ifPresent(holder ->
                    activeEffects.put(holder, new MobEffectInstance(holder, one.getInt("duration"), one.getInt("amplifier"))));
        }
    }
}
