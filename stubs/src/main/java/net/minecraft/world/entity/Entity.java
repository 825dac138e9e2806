// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    @Nullable
    private Collection<ItemEntity> capturedDrops;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int airSupply = 300;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean noCulling;
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public float fallDistance;
    public int invulnerableTime;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = type.getDimensions();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public void tick() {
        baseTick();
        // This stub seats passengers from the vehicle's own tick, whereas Minecraft's Entity.tick
        // only runs baseTick and the level positions riders.
        positionPassengers();
    }

    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) {
            // Water or fire immunity puts the fire out at once in this stub. Minecraft burns a
            // fire-immune body down by 4 a tick and deals no fire damage while in lava.
            if (isInWater() || getType().fireImmune()) remainingFireTicks = 0;
            else if (remainingFireTicks-- % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1.0F);
        }
        if (invulnerableTime > 0) invulnerableTime--;
        checkBelowWorld();
    }

    protected void checkBelowWorld() {
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    // A part of a multi-part entity answers for its parent too.
    public boolean is(Entity entity) {
        return this == entity;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        bb = makeBoundingBox();
    }

    public final void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(Vec3 pos, float yRot, float xRot) {
        moveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public void teleportTo(double x, double y, double z) {
        // This stub moves the entity on either side and leaves its passengers behind, while
        // Minecraft moves it only on the server and carries its passengers along.
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public int getBlockX() {
        return Mth.floor(getX());
    }

    public int getBlockY() {
        return Mth.floor(getY());
    }

    public int getBlockZ() {
        return Mth.floor(getZ());
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(getX(), getY() - 0.2, getZ());
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored in this stub, which uses the current rotation, where Minecraft
        // interpolates from the previous tick.
        float pitch = getXRot() * Mth.DEG_TO_RAD;
        float yaw = -getYRot() * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public Pose getPose() {
        // Always standing in this stub, while Minecraft reads the pose from synced data.
        return Pose.STANDING;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public float maxUpStep() {
        return 0.6F;
    }

    public double lerpTargetX() {
        return getX();
    }

    public double lerpTargetY() {
        return getY();
    }

    public double lerpTargetZ() {
        return getZ();
    }

    public float lerpTargetXRot() {
        return getXRot();
    }

    public float lerpTargetYRot() {
        return getYRot();
    }

    public static double getViewScale() {
        return 1.0;
    }

    protected AABB makeBoundingBox() {
        float w = dimensions.width() / 2;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + dimensions.height(), getZ() + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        EntityDimensions old = dimensions;
        dimensions = getDimensions(getPose());
        bb = makeBoundingBox();
        fudgePositionAfterSizeChange(old);
    }

    public boolean fudgePositionAfterSizeChange(EntityDimensions oldDimensions) {
        return false;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    // Moves as far as the blocks allow, stepping up ledges no higher than maxUpStep while on the ground.
    public void move(MoverType type, Vec3 movement) {
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            movement = movement.multiply(stuckSpeedMultiplier.x, stuckSpeedMultiplier.y, stuckSpeedMultiplier.z);
            stuckSpeedMultiplier = Vec3.ZERO;
            deltaMovement = Vec3.ZERO;
        }
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        // Solid bodies (canBeCollidedWith) block like blocks, except for the body's own vehicle or passengers.
        List<AABB> bodies = new ArrayList<>();
        for (Entity other : level.getEntities(this, bb.expandTowards(movement).inflate(maxUpStep()),
                e -> e.canBeCollidedWith() && e != vehicle && e.vehicle != this)) {
            bodies.add(other.getBoundingBox());
        }
        Vec3 allowed = collide(movement, bb, bodies);
        if (onGround && (allowed.x != movement.x || allowed.z != movement.z)) {
            Vec3 up = collide(new Vec3(movement.x, maxUpStep(), movement.z), bb, bodies);
            Vec3 down = collide(new Vec3(0.0, -up.y, 0.0), bb.move(up), bodies);
            Vec3 stepped = up.add(down);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) allowed = stepped;
        }
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        horizontalCollision = allowed.x != movement.x || allowed.z != movement.z;
        verticalCollision = allowed.y != movement.y;
        onGround = verticalCollision && movement.y < 0;
        if (onGround) {
            // This stub calls causeFallDamage directly, while Minecraft lands through the block's
            // fallOn, so hay bales or slime can change the damage.
            if (fallDistance > 0 && !level.isClientSide) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0;
        } else if (allowed.y < 0) {
            fallDistance -= (float) allowed.y;
        }
        Vec3 motion = deltaMovement;
        deltaMovement = new Vec3(allowed.x != movement.x ? 0 : motion.x, verticalCollision ? 0 : motion.y,
                allowed.z != movement.z ? 0 : motion.z);
        if (onGround && !level.isClientSide) {
            BlockPos under = BlockPos.containing(getX(), getY() - 0.2, getZ());
            level.getBlockState(under).getBlock().stepOn(level, under, level.getBlockState(under), this);
        }
        checkInsideBlocks();
    }

    // Each block the box overlaps (shrunk a little) hears that this entity is inside it, after a move.
    protected void checkInsideBlocks() {
        AABB box = bb.deflate(1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved()) return;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos.immutable(), this);
        }
    }

    private Vec3 collide(Vec3 movement, AABB box, List<AABB> bodies) {
        return clipAll(movement, box, withBlocks(this, movement, box, level, bodies));
    }

    private static List<AABB> withBlocks(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<AABB> boxes) {
        List<AABB> all = new ArrayList<>(boxes);
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) all.addAll(shape.toAabbs());
        return all;
    }

    // Clips the movement of a box against the block collision shapes and the given ones.
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        return clipAll(movement, box, withBlocks(entity, movement, box, level, boxes));
    }

    // Axis by axis: y, then x, then z.
    private static Vec3 clipAll(Vec3 movement, AABB box, List<AABB> boxes) {
        // Minecraft takes z before x when the z movement is the larger, so a diagonal move into a
        // corner can end differently in this stub.
        double dy = movement.y;
        for (AABB b : boxes) dy = clip(dy, box.minY, box.maxY, b.minY, b.maxY, overlaps(box.minX, box.maxX, b.minX, b.maxX) && overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ));
        box = box.move(0, dy, 0);
        double dx = movement.x;
        for (AABB b : boxes) dx = clip(dx, box.minX, box.maxX, b.minX, b.maxX, overlaps(box.minY, box.maxY, b.minY, b.maxY) && overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ));
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB b : boxes) dz = clip(dz, box.minZ, box.maxZ, b.minZ, b.maxZ, overlaps(box.minX, box.maxX, b.minX, b.maxX) && overlaps(box.minY, box.maxY, b.minY, b.maxY));
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double min, double max, double otherMin, double otherMax) {
        return min < otherMax - 1.0E-7 && max > otherMin + 1.0E-7;
    }

    private static double clip(double d, double min, double max, double otherMin, double otherMax, boolean facing) {
        if (!facing) return d;
        if (d > 0 && otherMin >= max - 1.0E-7) return Math.min(d, otherMin - max);
        if (d < 0 && otherMax <= min + 1.0E-7) return Math.max(d, otherMax - min);
        return d;
    }

    /**
     * Does nothing in this stub, while Minecraft pushes two overlapping entities apart unless one
     * rides the other or either has noPhysics.
     */
    public void push(Entity entity) {
    }

    public void push(double x, double y, double z) {
        // hasImpulse stays unset in this stub, while Minecraft sets it with every push.
        setDeltaMovement(deltaMovement.x + x, deltaMovement.y + y, deltaMovement.z + z);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** The client's sneak key, as the host hears of it pressed and let go. */
    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isFreezing() {
        return false;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !getType().fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isInWater() {
        return getFluidHeight(FluidTags.WATER) > 0;
    }

    public boolean isInLava() {
        return getFluidHeight(FluidTags.LAVA) > 0;
    }

    public boolean isInWaterOrBubble() {
        // Bubble columns do not count in this stub, unlike Minecraft.
        return isInWater();
    }

    // How high the fluid stands above the feet, over the blocks the body spans.
    public double getFluidHeight(TagKey<Fluid> fluid) {
        // This stub samples only the column at the feet's x and z. Minecraft looks over every
        // block the box spans and reads heights stored during the tick.
        double top = 0;
        BlockPos feet = blockPosition();
        for (int y = feet.getY(); y <= Mth.floor(bb.maxY); y++) {
            BlockPos at = new BlockPos(feet.getX(), y, feet.getZ());
            FluidState state = level.getFluidState(at);
            if (state.is(fluid)) top = Math.max(top, y + state.getHeight(level, at) - getY());
        }
        return top;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidState state = level.getFluidState(eye);
        return state.is(fluid) && getEyeY() < eye.getY() + state.getHeight(level, eye);
    }

    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    public boolean isInWall() {
        float w = getBbWidth() * 0.8F;
        // Any collision at the eyes counts in this stub, while Minecraft counts only blocks whose
        // state suffocates, such as stone but not glass.
        return !noPhysics && !level.noCollision(this, AABB.ofSize(getEyePosition(), w, 1.0E-6, w));
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return getType().getDescription();
    }

    public Component getDisplayName() {
        // The plain name in this stub, while Minecraft formats it for the team and adds a hover
        // event and insertion.
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public void sendSystemMessage(Component message) {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getName().getString(), position(), (ServerLevel) level, 0, getServer(), this, false);
    }

    /**
     * Plays nothing in this stub, while Minecraft plays the sound at the entity unless it is
     * silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    // The stand-in has no vibration listeners.
    public void gameEvent(GameEvent event, @Nullable Entity cause) {
    }

    public void gameEvent(GameEvent event) {
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // A block holding the body (a web): its next move is scaled by the multiplier, and its motion stops.
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        resetFallDistance();
        stuckSpeedMultiplier = motionMultiplier;
    }

    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Minecraft's Entity hands the fall on to each passenger before returning false; this stub
        // does not.
        return false;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    // While set, drops go to this collection instead of the level.
    @Nullable
    public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> drops) {
        Collection<ItemEntity> old = capturedDrops;
        capturedDrops = drops;
        return old;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) {
        return spawnAtLocation(new ItemStack(item.asItem()));
    }

    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), 5.0F);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean isPushedByFluid(FluidType fluidType) {
        return isPushedByFluid();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        // hurtMarked is left alone in this stub, while Minecraft's Entity marks the entity hurt
        // unless it is invulnerable to the source, though both return false.
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // This stub leaves out Minecraft's other exemptions: creative players, fire against
        // fire-immune types, and falls against types immune to fall damage.
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public void remove(RemovalReason reason) {
        // A later call replaces the reason in this stub, while Minecraft keeps the first reason
        // the entity was removed with.
        removalReason = reason;
        if (reason.shouldDestroy()) {
            stopRiding();
            ejectPassengers();
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean shouldShowName() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    public boolean canUsePortal(boolean requiresUseEffects) {
        return true;
    }

    public boolean canChangeDimensions(Level level, Level destination) {
        return true;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public ItemStack getPickResult() {
        return null;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            passenger.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Refuses when the entity is already riding, while Minecraft dismounts it first. Minecraft
        // also refuses a vehicle that is the current one or that rides this entity.
        if (this.vehicle != null || !force && !vehicle.canAddPassenger(this)) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // This stub seats every passenger straight above at full height, while Minecraft reads the
        // type's passenger attachment per seat and turns it by the vehicle's yaw.
        return new Vec3(0, dimensions.height(), 0);
    }

    // Seats each passenger where this vehicle carries it; vehicles call this at the end of their tick.
    protected void positionPassengers() {
        for (Entity passenger : passengers) {
            Vec3 seat = position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F))
                    .subtract(passenger.getVehicleAttachmentPoint(this));
            passenger.setPos(seat);
        }
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean save(CompoundTag tag) {
        // This stub saves a rider like any other entity and nests no passengers, while Minecraft
        // skips riders here and saves them in their vehicle's "Passengers" list.
        if (!shouldBeSaved()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // This stub stores position, motion and rotation under separate keys, while Minecraft
        // writes the "Pos", "Motion" and "Rotation" lists, so tags do not carry over between them.
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("Silent", silent);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        tag.putFloat("FallDistance", fallDistance);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        saveAttachments(tag);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        yRot = tag.getFloat("YRot");
        xRot = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        noGravity = tag.getBoolean("NoGravity");
        invulnerable = tag.getBoolean("Invulnerable");
        silent = tag.getBoolean("Silent");
        remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        fallDistance = tag.getFloat("FallDistance");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        loadAttachments(tag);
        readAdditionalSaveData(tag);
        refreshDimensions();
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
