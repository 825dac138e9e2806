package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyLookup;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A short-lived tendril that takes a food offering from a unit and feeds it to its Core.
 */
public final class OfferingTendrilEntity extends Entity {
    /** Ticks spent reaching out to the unit. */
    public static final int REACH_TICKS = 16;

    /** Ticks spent pulling back to the Core. */
    public static final int RETRACT_TICKS = 16;

    /** Age at which the food is handed to the Core. */
    public static final int EATEN_AT = 32;

    /**
     * Network id of the unit, synced so the client can follow its live hands; -1 until set.
     */
    private static final EntityDataAccessor<Integer> DATA_UNIT = SynchedEntityData.defineId(
        OfferingTendrilEntity.class, EntityDataSerializers.INT);
    /**
     * The carried stack lives only in synced data, so add, eat and saving all read and write it
     * here.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FOOD = SynchedEntityData.defineId(
        OfferingTendrilEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Last known hands point, used once the unit is gone or dead so the tendril still has a
     * target.
     */
    private static final EntityDataAccessor<Vector3f> DATA_HANDS = SynchedEntityData.defineId(
        OfferingTendrilEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Pinned age for a showcase; -1 means not pinned, and any value of 0 or more stops eating.
     */
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(
        OfferingTendrilEntity.class, EntityDataSerializers.INT);

    /** Age in ticks, counted on each side. */
    private int age;

    /**
     * Unlike the network id, the UUID survives a save and is how the server finds the unit again.
     */
    @Nullable
    private UUID unitId;

    @Nullable
    private BlockPos corePos;

    /**
     * Checked against the Core found at corePos, so a different Core standing there is not fed;
     * null accepts any Core there.
     */
    @Nullable
    private UUID coreId;

    public OfferingTendrilEntity(EntityType<? extends OfferingTendrilEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** A tendril reaching from {@code from} toward {@code unit} to carry {@code food} to {@code core}. */
    public static OfferingTendrilEntity reachFor(ServerLevel level, CoreBlockEntity core, Vec3 from, Entity unit,
                                                 ItemStack food) {
        // Returns without adding the tendril to the level. The food is copied, so the caller's
        // stack is never changed through it.
        var tendril = new OfferingTendrilEntity(ModEntities.OFFERING_TENDRIL, level);
        tendril.moveTo(from.x, from.y, from.z, 0f, 0f);
        tendril.unitId = unit.getUUID();
        tendril.corePos = core.seat().immutable();
        tendril.coreId = core.coreId();
        tendril.entityData.set(DATA_UNIT, unit.getId());
        tendril.entityData.set(DATA_FOOD, food.copy());
        tendril.entityData.set(DATA_HANDS, ColonyOffering.hands(unit, 1f).toVector3f());
        return tendril;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_UNIT, -1);
        builder.define(DATA_FOOD, ItemStack.EMPTY);
        builder.define(DATA_HANDS, new Vector3f());
        builder.define(DATA_HELD, -1);
    }

    public int age() {
        return age;
    }

    public ItemStack food() {
        return entityData.get(DATA_FOOD);
    }

    /** Merges a matching stack into the carried food while the tendril is still reaching. False once it has started
     *  to retract or when the stack does not match. */
    public boolean add(ItemStack more) {
        ItemStack food = food();

        // Once age reaches REACH_TICKS the food is on its way back and nothing more is merged. An
        // empty carried stack matches no non-empty stack.
        if (age >= REACH_TICKS || !ItemStack.isSameItemSameComponents(food, more)) {
            return false;
        }

        entityData.set(DATA_FOOD, food.copyWithCount(food.getCount() + more.getCount()));
        return true;
    }

    /** True once the tendril has started to retract. */
    public boolean taken() {
        return age >= REACH_TICKS;
    }

    @Nullable
    public Entity unit() {
        return level().getEntity(entityData.get(DATA_UNIT));
    }

    /**
     * Where the food is held: the unit's live hands while it is alive, else the last synced point.
     */
    public Vec3 hands(float partialTick) {
        Entity unit = unit();

        if (unit != null && unit.isAlive()) {
            return ColonyOffering.hands(unit, partialTick);
        }

        return new Vec3(entityData.get(DATA_HANDS).x, entityData.get(DATA_HANDS).y, entityData.get(DATA_HANDS).z);
    }

    /** Reach fraction for {@code age} in ticks: eases out from 0 to 1 over the reach, then back to 0 over the
     *  retract. */
    public static float reach(float age) {
        if (age <= REACH_TICKS) {
            // Example: age 8 gives t 0.5 and reach 0.75; age 16 gives 1, where the retract branch
            // also starts, so the curve has no jump.
            float t = age / REACH_TICKS;
            return 1f - (1f - t) * (1f - t);
        }

        // Example: age 24 gives t 0.5 and reach 0.75; any age of 32 or more gives 0.
        float t = Math.min(1f, (age - REACH_TICKS) / RETRACT_TICKS);
        return 1f - t * t;
    }

    /** Pins the tendril's age at {@code at} ticks; a pinned tendril never eats. */
    public void holdForShowcase(int at) {
        entityData.set(DATA_HELD, at);
        // Sets the local age as well, so this tick already shows the pinned pose before tick()
        // reads DATA_HELD.
        age = at;
    }

    @Override
    public void tick() {
        super.tick();
        // A pinned age overrides the normal count.
        age = entityData.get(DATA_HELD) >= 0 ? entityData.get(DATA_HELD) : age + 1;

        if (level().isClientSide) {
            // Reported over 20 ticks, which covers the 16-tick reach and the first 4 ticks of the
            // retract.
            if (age <= 20) {
                ColonyOffering.seenHolding(entityData.get(DATA_UNIT), level().getGameTime());
            }

            return;
        }

        if (!(level() instanceof ServerLevel server)) {
            return;
        }

        // Follows the unit while reaching; a missing or dead unit leaves the last synced hands in place.
        Entity unit = unitId == null ? null : server.getEntity(unitId);

        if (unit != null && unit.isAlive()) {
            if (age <= REACH_TICKS) {
                // While reaching, the network id is refreshed from the UUID lookup and the hands
                // point is re-sampled. After the reach the point is frozen, so the retract starts
                // from where the food was taken.
                entityData.set(DATA_UNIT, unit.getId());
                entityData.set(DATA_HANDS, ColonyOffering.hands(unit, 1f).toVector3f());
            }
        }

        // Fires at age 32, the same as EATEN_AT. The food is handed over before discard so it is
        // never lost with the entity.
        if (age >= REACH_TICKS + RETRACT_TICKS && entityData.get(DATA_HELD) < 0) {
            eat(server);
            discard();
        }
    }

    /** Feeds the food to the addressed Core if it still stands, dropping it here otherwise. */
    private void eat(ServerLevel server) {
        ItemStack food = food();

        // Nothing to hand over; the caller still discards the tendril.
        if (food.isEmpty()) {
            return;
        }

        CoreBlockEntity core = corePos == null ? null : ColonyLookup.findCore(server, corePos)
            .filter(found -> coreId == null || coreId.equals(found.coreId()))
            .orElse(null);

        // A missing, mismatched or refusing Core gets nothing; the food drops at the tendril
        // instead.
        if (core == null || !core.feed(food)) {
            spawnAtLocation(food);
        }

        entityData.set(DATA_FOOD, ItemStack.EMPTY);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as 0, so a tendril saved without an age restarts its reach.
        age = tag.getInt("Age");
        unitId = tag.hasUUID("Unit") ? tag.getUUID("Unit") : null;
        corePos = tag.contains("CorePos") ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        entityData.set(DATA_FOOD, tag.contains("Food")
            ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Food")) : ItemStack.EMPTY);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);

        if (unitId != null) {
            tag.putUUID("Unit", unitId);
        }

        if (corePos != null) {
            tag.putLong("CorePos", corePos.asLong());
        }

        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }

        // An empty stack is not written; loading then falls back to ItemStack.EMPTY.
        if (!food().isEmpty()) {
            tag.put("Food", food().save(registryAccess()));
        }
    }
}
