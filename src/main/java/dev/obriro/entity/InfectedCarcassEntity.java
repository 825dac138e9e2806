package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A dead mob's carcass overgrown by a colony: the Ascended Tree. It does not
 * move, grows in over {@link #DEVELOP_TICKS}, breaks the breakable blocks in
 * its box while growing, and is fitted under blocks that cannot be broken.
 * While not grey it keeps its chunk loaded through {@link ColonyChunkTickets}.
 */
public final class InfectedCarcassEntity extends Entity {
    /** Body side used when no mob type is known. */
    public static final float PLAIN_SIZE = 0.9F;

    /** Ticks the tree takes to grow in. */
    public static final int DEVELOP_TICKS = 200;

    /** Full health. */
    public static final float HEALTH = 40.0F;

    /**
     * Body sides are clamped into these ranges by setTree.
     */
    public static final float MIN_SIDE = 0.3F, MAX_BODY_WIDTH = 3.0F, MAX_BODY_HEIGHT = 4.0F;

    /** Range the tree height is clamped to. */
    public static final float MIN_TREE = 0.5F, MAX_TREE = 8.0F;

    /** Hurt-shake ticks set on each hit. */
    static final int HURT_TICKS = 10;

    /**
     * Dust colour for hit and death particles, as RGB fractions.
     */
    private static final Vector3f FLESH = new Vector3f(0.38F, 0.16F, 0.29F);

    /** The body's size, clamped into range. */
    private static final EntityDataAccessor<Float> DATA_BODY_WIDTH =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_BODY_HEIGHT =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Clamped to MIN_TREE..MAX_TREE and capped by room.
     */
    private static final EntityDataAccessor<Float> DATA_TREE_HEIGHT =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Clamped to 0..2.
     */
    private static final EntityDataAccessor<Integer> DATA_SIZE =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.INT);

    /** Whether the body lies along Z. */
    private static final EntityDataAccessor<Boolean> DATA_ALONG_Z =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The harvested mob's registry id, empty when unknown. Synced, so the
     * client knows what to draw.
     */
    private static final EntityDataAccessor<String> DATA_BODY =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.STRING);

    /** The game time the tree was born: development is derived, never counted. */
    private static final EntityDataAccessor<Long> DATA_BORN =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.LONG);

    /** Set when the colony has withered. */
    private static final EntityDataAccessor<Boolean> DATA_GREY =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.BOOLEAN);

    /** Hurt-shake ticks remaining, synced for the client. */
    private static final EntityDataAccessor<Integer> DATA_HURT =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.INT);

    /**
     * The dead player's profile, synced as NBT -- empty when the tree is
     * not for a player.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PROFILE =
            SynchedEntityData.defineId(InfectedCarcassEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Kept only on the server and not synced.
     */
    private float health = HEALTH;

    /** The colony this carcass belongs to, or null. */
    @Nullable
    private UUID coreId;

    /** The victim's profile on the server; synced through {@link #DATA_PROFILE}. */
    @Nullable
    private ResolvableProfile profile;

    /** The client's own parse cache, keyed by the synced tag instance it was parsed from. */
    @Nullable
    private CompoundTag parsedFrom;
    /**
     * While set, setGrey and the periodic withering check leave the grey state alone.
     */
    private boolean greyHeld;

    /** The tree shape, built once per dimensions. */
    @Nullable
    private CarcassTree tree;

    /**
     * The tallest the tree may stand under blocks that cannot be broken.
     * Set by {@link #fitRoom} and saved; max-value means no limit.
     */
    private float room = Float.MAX_VALUE;

    /** Layers of the box already cleared while growing in. */
    private int cleared;

    public InfectedCarcassEntity(EntityType<? extends InfectedCarcassEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // Uses the synced defaults until make or loading sets the real sizes.
        refreshDimensions();
    }

    /**
     * A tree for a dead creature, born now. Its size comes from
     * {@link ColonyCarcasses#sizeOf}; a player or a named mob is remembered
     * by name.
     */
    public static InfectedCarcassEntity of(ServerLevel level, BlockPos cell, LivingEntity body, @Nullable UUID coreId) {
        boolean alongZ = body.getDirection().getAxis() == Direction.Axis.Z;
        InfectedCarcassEntity carcass = make(level, cell,
                body.getBbWidth(), body.getBbHeight(), !alongZ,
                BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).toString(),
                coreId, level.getGameTime());
        if (body instanceof Player player) {
            carcass.remember(player.getGameProfile().getName(),
                    new ResolvableProfile(player.getGameProfile()));
        } else if (body.hasCustomName() && body.getCustomName() != null) {
            carcass.remember(body.getCustomName().getString(), null);
        }
        return carcass;
    }

    /** Names the carcass and stores the victim's profile; a blank name is ignored. */
    public void remember(@Nullable String name, @Nullable ResolvableProfile victim) {
        // A blank name also leaves the profile unset.
        if (name == null || name.isBlank()) {
            return;
        }
        setCustomName(Component.literal(name).withStyle(ChatFormatting.GRAY));
        setCustomNameVisible(true);
        setProfile(victim);
    }

    /**
     * Sets and syncs the victim's profile. Null -- or a codec refusal --
     * syncs the empty tag.
     */
    private void setProfile(@Nullable ResolvableProfile victim) {
        profile = victim;
        CompoundTag tag = new CompoundTag();
        if (victim != null) {
            Optional<Tag> encoded = ResolvableProfile.CODEC.encodeStart(NbtOps.INSTANCE, victim).result();
            // The encoded profile is used only when it is a compound tag; anything else syncs the
            // empty tag.
            if (encoded.isPresent() && encoded.get() instanceof CompoundTag made) {
                tag = made;
            }
        }
        entityData.set(DATA_PROFILE, tag);
    }

    /** The victim's name, or empty. */
    public String victimName() {
        return hasCustomName() && getCustomName() != null ? getCustomName().getString() : "";
    }

    /** The tree's display name, with the victim's name when there is one. */
    public String treeName() {
        String name = victimName();
        return name.isEmpty() ? "Ascended Tree" : "the Ascended Tree of " + name;
    }

    /**
     * The dead player's profile; on the client it is parsed from the synced
     * tag. Empty when the tree is not for a player.
     */
    public Optional<ResolvableProfile> victimProfile() {
        if (!level().isClientSide) {
            return Optional.ofNullable(profile);
        }
        // Parse once per synced tag instance, not once per frame.
        CompoundTag tag = entityData.get(DATA_PROFILE);
        // Compared by identity, not by content: any newly synced tag instance is parsed again,
        // even an equal one.
        if (tag != parsedFrom) {
            parsedFrom = tag;
            // An empty tag skips the codec. A tag the codec refuses also yields empty.
            parsed = tag.isEmpty() ? Optional.empty()
                    : ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, tag).result();
        }
        return parsed;
    }

    // Client-side only.
    private Optional<ResolvableProfile> parsed = Optional.empty();

    /** A tree for an entity type, born now. */
    public static InfectedCarcassEntity ofKind(ServerLevel level, BlockPos cell, EntityType<?> kind,
                                               boolean alongZ, @Nullable UUID coreId) {
        return make(level, cell, kind.getWidth(), kind.getHeight(), alongZ,
                BuiltInRegistries.ENTITY_TYPE.getKey(kind).toString(), coreId, level.getGameTime());
    }

    /** Converts an old carcass block into a tree, born the whole grow-in ago. */
    public static InfectedCarcassEntity ofOldBlock(ServerLevel level, BlockPos cell, String kind, @Nullable UUID coreId) {
        // An empty or unknown kind gives PLAIN_SIZE sides and an empty body.
        Optional<EntityType<?>> type = kind.isEmpty() ? Optional.empty() : EntityType.byString(kind);
        return make(level, cell,
                type.map(EntityType::getWidth).orElse(PLAIN_SIZE),
                type.map(EntityType::getHeight).orElse(PLAIN_SIZE),
                false,
                type.map(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString()).orElse(""),
                coreId, level.getGameTime() - DEVELOP_TICKS);
    }

    private static InfectedCarcassEntity make(ServerLevel level, BlockPos cell,
                                              float bodyW, float bodyH, boolean alongZ,
                                              String kind, @Nullable UUID coreId, long born) {
        InfectedCarcassEntity carcass = new InfectedCarcassEntity(ModEntities.INFECTED_CARCASS, level);
        int size = ColonyCarcasses.sizeOf(bodyW, bodyH);
        carcass.setTree(bodyW, bodyH, size, ColonyCarcasses.treeHeight(size));
        carcass.entityData.set(DATA_ALONG_Z, alongZ);
        carcass.entityData.set(DATA_BODY, kind);
        carcass.entityData.set(DATA_BORN, born);
        carcass.coreId = coreId;
        carcass.moveTo(cell.getX() + 0.5, floorOf(level, cell), cell.getZ() + 0.5,
                alongZ ? 0.0F : 90.0F, 0.0F);
        // Only a tree that still grows in is fitted under unbreakable blocks.
        if (born > level.getGameTime() - DEVELOP_TICKS) {
            // fitRoom reads the position and the synced tree height, so it must follow setTree and
            // moveTo above.
            carcass.fitRoom(level);
        }
        return carcass;
    }

    /** The floor's height in the cell, including partial blocks such as slabs. */
    private static double floorOf(Level level, BlockPos cell) {
        double below = level.getBlockFloorHeight(cell);
        // Only a finite offset strictly between -1 and 1 is used; anything else puts the carcass
        // at the cell's bottom. Example: a lower slab giving 0.5 places it at y + 0.5.
        return cell.getY() + (Double.isFinite(below) && below > -1.0 && below < 1.0 ? below : 0.0);
    }

    /** Moves the carcass onto the floor of {@code cell}, keeping its rotation. */
    public void settleAt(BlockPos cell) {
        moveTo(cell.getX() + 0.5, floorOf(level(), cell), cell.getZ() + 0.5,
                getYRot(), getXRot());
    }

    private void setTree(float bodyW, float bodyH, int size, float treeHeight) {
        entityData.set(DATA_BODY_WIDTH, Mth.clamp(bodyW, MIN_SIDE, MAX_BODY_WIDTH));
        entityData.set(DATA_BODY_HEIGHT, Mth.clamp(bodyH, MIN_SIDE, MAX_BODY_HEIGHT));
        // Size is kept within 0..2.
        entityData.set(DATA_SIZE, Mth.clamp(size, 0, 2));
        // The stored height is capped by the fitted room.
        entityData.set(DATA_TREE_HEIGHT, Mth.clamp(Math.min(treeHeight, room), MIN_TREE, MAX_TREE));
        // Dropping the cached shape has to come before refreshDimensions, which rebuilds it
        // through getDimensions; otherwise the box would keep the old shape.
        tree = null;
        refreshDimensions();
    }

    public float bodyWidth() {
        return entityData.get(DATA_BODY_WIDTH);
    }

    public float bodyHeight() {
        return entityData.get(DATA_BODY_HEIGHT);
    }

    public float treeHeight() {
        return entityData.get(DATA_TREE_HEIGHT);
    }

    public int size() {
        return entityData.get(DATA_SIZE);
    }

    public CarcassTree tree() {
        // Built lazily; getDimensions reaches here before any other caller.
        CarcassTree built = tree;
        if (built == null) {
            tree = built = CarcassTree.of(bodyWidth(), bodyHeight(), treeHeight());
        }
        return built;
    }

    public boolean alongZ() {
        return entityData.get(DATA_ALONG_Z);
    }

    public String body() {
        return entityData.get(DATA_BODY);
    }

    public boolean grey() {
        return entityData.get(DATA_GREY);
    }

    public int hurtTicks() {
        return entityData.get(DATA_HURT);
    }

    public float health() {
        return health;
    }

    /** Heals up to full health; not when grey or removed. */
    public boolean mend(float amount) {
        // Non-positive amounts and trees at full health are refused.
        if (amount <= 0.0F || health >= HEALTH || grey() || isRemoved()) {
            return false;
        }
        health = Math.min(HEALTH, health + amount);
        return true;
    }

    @Nullable
    public UUID coreId() {
        return coreId;
    }

    /** Growth fraction: 0 just born, 1 fully grown. */
    public float developed(float partialTick) {
        long now = level().getGameTime();
        // partialTick lets the client draw growth between ticks. Example: 100 ticks after birth
        // with partialTick 0.5 gives 100.5 / 200 = 0.5025.
        return Mth.clamp((now - entityData.get(DATA_BORN) + partialTick) / (float) DEVELOP_TICKS, 0.0F, 1.0F);
    }

    /** Ticks since birth, capped at {@link #DEVELOP_TICKS}. */
    public int age() {
        long now = level().getGameTime();
        // Clamped so a birth time in the future reads as 0, and a saved Age never exceeds
        // DEVELOP_TICKS.
        return (int) Mth.clamp(now - entityData.get(DATA_BORN), 0L, DEVELOP_TICKS);
    }

    /**
     * Assigns the colony. A carcass without a body type takes the given
     * one; a body that already knows stays.
     */
    public void joinColony(UUID id, String identity) {
        coreId = id;
        // coreId is always replaced. Only an empty body takes the identity, and an unknown
        // identity changes nothing.
        if (body().isEmpty() && !identity.isEmpty()) {
            EntityType.byString(identity).ifPresent(type -> {
                int size = ColonyCarcasses.sizeOf(type.getWidth(), type.getHeight());
                setTree(type.getWidth(), type.getHeight(), size, ColonyCarcasses.treeHeight(size));
                entityData.set(DATA_BODY, BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            });
        }
    }

    /** Sets the grey state unless it is held for a showcase. */
    public void setGrey(boolean grey) {
        if (!greyHeld) {
            entityData.set(DATA_GREY, grey);
        }
    }

    /** Keeps the tree grey for as long as it stands. */
    public void holdGreyForShowcase() {
        this.greyHeld = true;
        entityData.set(DATA_GREY, true);
    }

    /** Moves the birth time back by the given ticks. */
    public void bornTicksAgoForShowcase(int ticks) {
        entityData.set(DATA_BORN, level().getGameTime() - ticks);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BODY_WIDTH, PLAIN_SIZE);
        builder.define(DATA_BODY_HEIGHT, PLAIN_SIZE);
        // Placeholder height until make or loading sets the real one.
        builder.define(DATA_TREE_HEIGHT, 2.25F);
        builder.define(DATA_SIZE, 1);
        builder.define(DATA_ALONG_Z, false);
        builder.define(DATA_BODY, "");
        builder.define(DATA_BORN, 0L);
        builder.define(DATA_GREY, false);
        builder.define(DATA_HURT, 0);
        builder.define(DATA_PROFILE, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Lets the client rebuild its shape and box when the sizes arrive.
        if (DATA_BODY_WIDTH.equals(key) || DATA_BODY_HEIGHT.equals(key) || DATA_TREE_HEIGHT.equals(key)) {
            tree = null;
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        CarcassTree made = tree();
        // The name tag rides the tree's top.
        return EntityDimensions.fixed(made.boxWidth(), made.height())
                .withAttachments(EntityAttachments.builder()
                        .attach(EntityAttachment.NAME_TAG, 0.0F, made.top(), 0.0F));
    }

    /**
     * The canopy reaches wider than the box: inflate by the reach beyond half
     * the box width and raise the top, so branch tips are not culled.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        CarcassTree made = tree();
        // Example: reach 2.0 and a 1.5 box width inflate by 1.25 on each side. A tree 4.0 high
        // gains 1.1 on top.
        double inflate = made.reach() - made.boxWidth() / 2.0;
        return getBoundingBox().inflate(inflate, 0.0, inflate)
                .expandTowards(0.0, made.height() * 0.15F + 0.5, 0.0);
    }

    /** The tree's whole box. */
    public AABB room() {
        return roomOf(tree());
    }

    /** The box of a given tree shape at this position. */
    private AABB roomOf(CarcassTree made) {
        double half = made.boxWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + made.top(), getZ() + half);
    }

    /**
     * Fits the tree under blocks that cannot be broken: lowers its height in
     * steps of 0.25 until its box clears them, down to {@link #MIN_TREE}.
     */
    private void fitRoom(Level level) {
        float grown = treeHeight();
        AABB hull = room();
        // Collect the shapes of unbreakable blocks inside the full box.
        List<AABB> obstacles = null;
        // The 0.0001 nudge keeps a box that ends exactly on a block boundary out of the next cell.
        // Example: maxY 67.0 scans up to layer 66, not 67.
        for (BlockPos cell : cells(hull, Mth.floor(hull.minY + 0.0001),
                Mth.floor(hull.maxY - 0.0001))) {
            BlockState state = level.getBlockState(cell);
            // Negative destroy speed marks a block that cannot be broken. The negated >= also
            // counts a NaN speed as refusing.
            boolean refuses = !state.isAir() && !(state.getDestroySpeed(level, cell) >= 0.0F);
            if (refuses) {
                var shape = state.getShape(level, cell);
                for (AABB part : shape.toAabbs()) {
                    if (obstacles == null) {
                        obstacles = new ArrayList<>();
                    }
                    obstacles.add(part.move(cell));
                }
            }
        }
        // Nothing unbreakable was found, so room is left unchanged.
        if (obstacles == null) {
            return;
        }
        float fit = MIN_TREE;
        // Tries the full height first, then 0.25 lower each step. Example: grown 3.0 tries 3.0,
        // 2.75, ... 0.75. If none clears, fit stays at MIN_TREE even though it may still touch an
        // obstacle.
        for (float above = grown; above > MIN_TREE; above -= 0.25F) {
            AABB probe = roomOf(CarcassTree.of(bodyWidth(), bodyHeight(), above));
            boolean rises = true;
            for (AABB panel : obstacles) {
                rises &= !panel.intersects(probe);
            }
            if (rises) {
                fit = above;
                break;
            }
        }
        if (fit < grown) {
            // Room is stored first and the grown height is passed on, so setTree's cap brings the
            // height down to the fit.
            room = fit;
            setTree(bodyWidth(), bodyHeight(), size(), grown);
            ObriRoMod.LOGGER.debug("An Ascended Tree at {} fits under what nothing can break: {} tall, not {}",
                    blockPosition().toShortString(), fit, grown);
        }
    }

    private static Iterable<BlockPos> cells(AABB bounds, int yLo, int yHi) {
        return BlockPos.betweenClosed(
                Mth.floor(bounds.minX + 0.0001), yLo, Mth.floor(bounds.minZ + 0.0001),
                Mth.floor(bounds.maxX - 0.0001), yHi, Mth.floor(bounds.maxZ - 0.0001));
    }

    /**
     * Breaks the blocks in the tree's box layer by layer, as far up as the
     * grow-in has reached. Unloaded cells are skipped.
     */
    private void growInto(ServerLevel level) {
        CarcassTree made = tree();
        AABB hull = roomOf(made);
        int floor = Mth.floor(hull.minY + 0.0001);
        int roof = Mth.floor(hull.maxY - 0.0001);
        // The highest layer the grown part of the tree has reached, never above the box. Example:
        // minY 64.0 and a grown top at 65.5 give target 65, so layers 64 and 65 are cleared.
        int target = Math.min(roof, Mth.ceil(hull.minY + made.top() * CarcassTree.grown(developed(0.0F))) - 1);
        while (floor + cleared <= target) {
            // A layer counts as cleared once visited, so a cell skipped here is not visited again.
            int leaf = floor + cleared++;
            for (BlockPos cell : cells(hull, leaf, leaf)) {
                if (!level.isLoaded(cell)) {
                    continue;
                }
                BlockState block = level.getBlockState(cell);
                if (clears(level, cell, block, hull)) {
                    // Only blocks with a block entity drop their items; other blocks are broken
                    // without drops.
                    level.destroyBlock(cell, block.hasBlockEntity());
                }
            }
        }
    }

    /**
     * Whether growth breaks this block: not air or liquid, breakable, not one
     * of this mod's blocks, and touching the box.
     */
    public static boolean clears(Level level, BlockPos cell, BlockState block, AABB hull) {
        if (block.isAir() || block.getBlock() instanceof LiquidBlock
                || block.getDestroySpeed(level, cell) < 0.0F) {
            return false;
        }
        // Blocks registered under the core_colony namespace are never broken by growth.
        if ("core_colony".equals(BuiltInRegistries.BLOCK.getKey(block.getBlock()).getNamespace())) {
            return false;
        }
        // A block whose shape does not touch the box stays.
        for (AABB part : block.getShape(level, cell).toAabbs()) {
            // Shapes are block-local, so they are moved to the cell before testing. A block with
            // an empty shape never clears.
            if (part.move(cell).intersects(hull)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        // super.tick() is not called, so the below-world check is done here.
        checkBelowWorld();
        Level level = level();
        if (level instanceof ServerLevel serverLevel) {
            int hurt = entityData.get(DATA_HURT);
            if (hurt > 0) {
                entityData.set(DATA_HURT, hurt - 1);
            }
            if (age() < DEVELOP_TICKS) {
                growInto(serverLevel);
            }
            // Re-check the colony's withering once every 20 ticks.
            if (!greyHeld && coreId != null && Math.floorMod(tickCount + getId(), 20) == 0) {
                boolean withered = ColonyWithering.get(serverLevel).witheredBy(coreId, serverLevel.getGameTime());
                if (withered != grey()) {
                    entityData.set(DATA_GREY, withered);
                }
            }
            // Keep the chunk loaded while the tree is not grey.
            if (!grey()) {
                // Runs every tick while not grey. coreId may be null here.
                ColonyChunkTickets.keep(this, coreId);
            }
        }
    }

    /** Only explosions and players hurt the carcass. */
    public static boolean hurtsIt(DamageSource source) {
        // getEntity is the responsible entity, so a player's projectile also counts.
        return source.is(DamageTypeTags.IS_EXPLOSION) || source.getEntity() instanceof Player;
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        if (isRemoved()) {
            return false;
        }
        Level level = level();
        if (!(level instanceof ServerLevel server)) {
            // On the client the hit is accepted without touching health, which lives only on the
            // server.
            return true;
        }
        if (isInvulnerableTo(source) || !hurtsIt(source) || damage <= 0.0F) {
            return false;
        }
        // A grey tree dies from any single hit that gets this far.
        health = grey() ? 0.0F : Math.max(0.0F, health - damage);
        entityData.set(DATA_HURT, HURT_TICKS);
        this.gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());

        AABB box = getBoundingBox();
        if (health <= 0.0F) {
            // The particle count grows with the footprint and is clamped to 16..60. Example: a 1.5
            // by 1.5 box gives 16 + 45 = 61, so 60.
            server.sendParticles(new DustParticleOptions(FLESH, 1.4F), getX(), box.minY + box.getYsize() * 0.5, getZ(),
                    Mth.clamp((int) (16.0 + 20.0 * box.getXsize() * box.getZsize()), 16, 60),
                    box.getXsize() * 0.4, box.getYsize() * 0.4, box.getZsize() * 0.4, 0.0);
            server.sendParticles(ParticleTypes.SCULK_SOUL, getX(), box.maxY, getZ(),
                    4, box.getXsize() * 0.3, 0.1, box.getZsize() * 0.3, 0.02);
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_DEATH, SoundSource.NEUTRAL, 1.0F, 0.6F);
            ObriRoMod.LOGGER.info("An Infected Carcass ({}) at {} was destroyed by {}",
                    body().isEmpty() ? "?" : body(), blockPosition().toShortString(),
                    source.getEntity() != null ? source.getEntity().getName().getString() : source.getMsgId());
            remove(Entity.RemovalReason.KILLED);
            gameEvent(GameEvent.ENTITY_DIE);
        } else {
            server.sendParticles(new DustParticleOptions(FLESH, 1.0F), getX(), box.minY + box.getYsize() * 0.6, getZ(),
                    5, box.getXsize() * 0.3, box.getYsize() * 0.3, box.getZsize() * 0.3, 0.0);
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH, SoundSource.NEUTRAL, 0.9F, 0.7F);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // Pistons neither push nor break it.
        return PushReaction.IGNORE;
    }

    /**
     * A no-op, so nothing moves the carcass; settleAt and make place it through moveTo instead.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
    }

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

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("BodyWidth", bodyWidth());
        tag.putFloat("BodyHeight", bodyHeight());
        tag.putFloat("TreeHeight", treeHeight());
        tag.putInt("Size", size());
        tag.putBoolean("AlongZ", alongZ());
        tag.putString("Body", body());
        // Age is saved rather than the birth time, so growth resumes relative to the game time at
        // load.
        tag.putInt("Age", age());
        tag.putFloat("Health", health);
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        tag.putBoolean("Grey", grey());
        tag.putInt("Cleared", cleared);
        // Saved only when limited; a missing key loads as no limit.
        if (room < Float.MAX_VALUE) {
            tag.putFloat("Room", room);
        }
        if (this.profile != null) {
            ResolvableProfile.CODEC.encodeStart(NbtOps.INSTANCE, this.profile)
                    .result().ifPresent(value -> tag.put("Profile", value));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Older saves stored Width with Height or, when lying, Length.
        float bodyW, bodyH;
        if (tag.contains("BodyWidth")) {
            bodyW = tag.getFloat("BodyWidth");
            bodyH = tag.getFloat("BodyHeight");
        } else {
            boolean lying = tag.getBoolean("Lying");
            // Any legacy key that is missing falls back to PLAIN_SIZE.
            bodyW = tag.contains("Width") ? tag.getFloat("Width") : PLAIN_SIZE;
            bodyH = lying
                    ? (tag.contains("Length") ? tag.getFloat("Length") : PLAIN_SIZE)
                    : (tag.contains("Height") ? tag.getFloat("Height") : PLAIN_SIZE);
        }
        // A NaN or non-positive saved size falls back to the plain size.
        if (!Float.isFinite(bodyW) || bodyW <= 0.0F) bodyW = PLAIN_SIZE;
        if (!Float.isFinite(bodyH) || bodyH <= 0.0F) bodyH = PLAIN_SIZE;
        // A saved Size outside 0..2 is clamped below.
        int size = tag.contains("Size") ? tag.getInt("Size") : ColonyCarcasses.sizeOf(bodyW, bodyH);
        // The fit is saved, so a reload does not re-test the walls; without
        // the key the tree has no limit.
        room = tag.contains("Room") && Float.isFinite(tag.getFloat("Room"))
                ? Math.max(MIN_TREE, tag.getFloat("Room")) : Float.MAX_VALUE;
        // A negative saved count loads as 0.
        cleared = Math.max(0, tag.getInt("Cleared"));
        // Room must be restored before this call, because setTree caps the tree height by it;
        // swapping the two would load an uncapped tree.
        setTree(bodyW, bodyH, Mth.clamp(size, 0, 2), ColonyCarcasses.treeHeight(Mth.clamp(size, 0, 2)));
        entityData.set(DATA_ALONG_Z, tag.getBoolean("AlongZ"));
        entityData.set(DATA_BODY, tag.getString("Body"));
        // Restored as a birth offset, clamped to the grow-in; a missing Age
        // means fully grown.
        entityData.set(DATA_BORN, level().getGameTime()
                - (tag.contains("Age") ? Mth.clamp(tag.getInt("Age"), 0, DEVELOP_TICKS) : DEVELOP_TICKS));
        // Saved health loads within 0.5..HEALTH, so a saved 0 does not load a dead tree.
        health = tag.contains("Health") ? Mth.clamp(tag.getFloat("Health"), 0.5F, HEALTH) : HEALTH;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // Set directly, so greyHeld does not affect loading.
        entityData.set(DATA_GREY, tag.getBoolean("Grey"));
        // Also re-syncs the profile to clients.
        setProfile(tag.contains("Profile")
                ? ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, tag.get("Profile"))
                    .result().orElse(null) : null);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModEntities.INFECTED_CARCASS_SPAWN_EGG);
    }
}
