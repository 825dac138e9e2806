package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

/**
 * A living guardian tied to one core by position and identity. The synched data carries its state,
 * size, held and pinned bodies, pose, wall and web facing to clients.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    /** What the guardian is doing. */
    public enum State { FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG }

    /** The synched state, by ordinal. */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_LEVEL = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);

    /** Entity id of the body it holds. */
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_PINNED = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Long> DATA_PIN_AT = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Float> DATA_POSE_HOLD = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Byte> DATA_WALL = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Float> DATA_WEB_FACING;

    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    private static final Set<CoreGuardianEntity> LOADED;

    /** The core it belongs to. */
    private BlockPos corePos;
    /** Identity of the core it belongs to. */
    private UUID coreId;

    /** Growth currency: how much it has eaten. */
    private int eaten;

    /** The level it is growing toward. */
    private int targetLevel = 1;

    private int stateTicks;
    /** Where it spins its web. */
    @Nullable
    private BlockPos home;

    /**
     * Positions of its small webs, stored as packed BlockPos longs.
     */
    private final LongOpenHashSet webs = new LongOpenHashSet();

    /**
     * Cells of its large web in order, as packed longs.
     */
    private final LongArrayList largeWeb = new LongArrayList();

    /**
     * Mirror of largeWeb for lookups.
     */
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();

    /** The plan of its large web. */
    @Nullable
    private GuardianWeb.Plan web;

    /**
     * Set on load when large web cells exist but the plan is missing or carries no version.
     */
    private boolean oldWeb;

    private boolean webShown;

    private long webShownUntil;

    /** Items stuck in it. */
    private final List<ItemStack> stuck = new ArrayList<>();

    /** What it has pinned, and for how long. */
    @Nullable
    private UUID pinnedId;
    private int pinTicks;

    private int healLeft;

    private int tendTicks;

    private int paidAt = -1;

    private float healPerTick;

    /** Frozen in place for display. */
    private boolean heldForShowcase;

    /** The wall it clings to, if any. */
    @Nullable
    private Direction wall;

    @Nullable
    private GuardianLair.Plan lair;

    @Nullable
    private GuardianPit.Pit pit;

    @Nullable
    private GuardianPit.Pit pitDig;

    /** When the pit lid was opened, or -1. */
    private long lidOpenAt = -1L;

    private final GuardianWarden warden = new GuardianWarden(this);

    /**
     * Hooks that reach grab and pin directly; pinning happens only on a server level.
     */
    public void grabForTests(LivingEntity victim) {
        grab(victim);
    }

    public void pinForTests(LivingEntity carried) {
        if (level() instanceof ServerLevel sl) pin(sl, carried);
    }

    @Nullable
    private Vec3 walkA;
    @Nullable
    private Vec3 walkB;
    private boolean walkToB = true;

    /** Freezes it in a given state, size and pose for display. */
    public void holdForShowcase(State shownState, int shownLevel, float pose, boolean inside) {
        heldForShowcase = true;
        entityData.set(DATA_LEVEL, (byte) shownLevel);
        entityData.set(DATA_STATE, (byte) shownState.ordinal());
        entityData.set(DATA_POSE_HOLD, pose);
        setHidden(inside);
        setNoGravity(true);
    }

    /** Spins its large web around the given home at once. */
    public void spinForShowcase(BlockPos at) {
        home = at.immutable();
        web = null;
        if (level() instanceof ServerLevel sl) spinLargeWeb(sl, null);
    }

    /** Shows or hides the web at once, for good. */
    public void webShownForShowcase(boolean appearing) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Long.MAX_VALUE is never reached and 0 has always passed, so the state set here holds.
        webShownUntil = appearing ? Long.MAX_VALUE : 0L;
        setWebShown(sl, appearing);
    }

    /** Seats it in its orb web, turned along the web's normal. */
    public boolean seatForShowcase() {
        if (!orb()) return false;
        Vec3 seat = seat();
        float yaw = yawToward(web.nx(), web.nz());
        moveTo(seat.x, seat.y, seat.z, yaw, 0);
        // The previous rotations are set equal to the new ones so the first frame does not turn
        // from the old facing.
        yHeadRotO = yHeadRot = yaw;
        yBodyRotO = yBodyRot = yaw;
        noPhysics = true;
        setNoGravity(true);
        // The wall is the horizontal direction nearest to the reverse of the web's normal. The web
        // facing is that normal's angle in radians.
        wall = Direction.getNearest((float) -web.nx(), 0, (float) -web.nz());
        entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
        entityData.set(DATA_WEB_FACING, (float) Math.atan2(web.nz(), web.nx()));
        return true;
    }

    /** Digs a pit at the given mouth and spins its web, for display. */
    public boolean pitForShowcase(BlockPos anyCell, Direction into) {
        if (!(level() instanceof ServerLevel sl)) return false;
        // If no pit can be planned, the reason is logged and nothing changes.
        GuardianPit.Planned planned = GuardianPit.atMouth(sl, null, anyCell, into);
        if (planned.pit() == null) { ObriRoMod.LOGGER.warn("Showcase: no pit at {}: {}", anyCell.toShortString(), planned.why()); return false; }
        // The lid and pit cells are cleared before spinning. Flag 3 notifies neighbours and sends
        // the change to clients.
        for (BlockPos cell : planned.pit().lid()) sl.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos cell : planned.pit().cells()) sl.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        pit = planned.pit();
        GuardianPit.spin(sl, pit, GuardianPit.rimGround(sl, pit));
        return true;
    }

    /** Shows the body pinned, the given fraction of the way through its cocoon. */
    public void pinForShowcase(LivingEntity body, float fraction) {
        entityData.set(DATA_PINNED, body.getId());
        // This backdates the pin start so the cocoon looks part done. With a fraction of 0.25 and
        // cocoonTicks() of 200, it starts 50 ticks ago.
        entityData.set(DATA_PIN_AT, level().getGameTime() - Math.round(fraction * cocoonTicks()));
    }

    /** Paces back and forth between two points. */
    public void walkForShowcase(Vec3 to, Vec3 fro) { walkForShowcase(to, fro, 1); }

    /** The same, at a chosen size. */
    public void walkForShowcase(Vec3 to, Vec3 fro, int shownLevel) {
        heldForShowcase = false;
        setNoGravity(false);
        entityData.set(DATA_POSE_HOLD, -1f);
        walkA = to;
        walkB = fro;
        // A walking display is clamped to sizes 1..4.
        entityData.set(DATA_LEVEL, (byte) Mth.clamp(shownLevel, 1, 4));
        setState(State.HOME);
    }

    /** Holds it clinging to a wall with the given face. */
    public void climbForShowcase(Direction out) {
        // This also clears hidden and turns gravity off before the wall is set.
        holdForShowcase(State.HOME, 1, -1f, false);
        face(out.toYRot());
        float yaw = out.toYRot();
        // The previous rotations are matched here for the same reason.
        yHeadRotO = yBodyRotO = yRotO = yaw;
        entityData.set(DATA_WALL, (byte) out.get3DDataValue());
    }

    private void showcaseWalk() {
        Vec3 to = walkToB ? walkB : walkA;
        // Within 0.6 of the target it turns round and heads for the other point.
        if (walkTo(to, 0.8D) < 0.6D) walkToB = !walkToB;
    }

    @Override
    public void makeStuckInBlock(BlockState block, Vec3 speed) {
        if (SapWebBlock.sapWeb(block) || block.is(Blocks.COBWEB)) return;   // webs never slow it
        super.makeStuckInBlock(block, speed);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Field initializers run only after the super constructor returns, and that constructor
        // can already report synched data. At that point wither is still null.
        if (wither != null) wither.synced(key);
        // A level change alters the size, so the box is rebuilt on whichever side receives the new
        // level.
        if (DATA_LEVEL.equals(key)) refreshDimensions();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        int lvl = guardianLevel();
        return EntityDimensions.scalable(widthFor(lvl), heightFor(lvl)).withEyeHeight(eyeHeightFor(lvl));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        double reach = drawScale(); // the model is drawn this much bigger than its box, so the cull must reach further
        return getBoundingBox().inflate(3.5 * reach, 1.5 * reach, 3.5 * reach);
    }

    @Override
    public void remove(RemovalReason reason) {
        // All of this cleanup is server side; the client only removes its copy.
        if (!level().isClientSide) {
            LOADED.remove(this);
            unpin();
            releaseTenders();
            // Webs are left and the core forgets it only when the removal destroys the entity. A
            // chunk unload only drops it from LOADED and lets go of what it holds.
            if (reason.shouldDestroy() && level() instanceof ServerLevel sl) {
                leaveWebs(sl);
                obriRo$getCore(sl).ifPresent(core -> core.phase8Creatures().forget(core, getUUID()));  // drop it from its core's records
            }
        }
        super.remove(reason);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        playSound(SoundEvents.SPIDER_STEP, 0.3f, 0.6f);
    }

    @Override
    public boolean canBeCollidedWith() { return isAlive(); }

    @Override
    public void push(Entity other) {
        if (!holds(other)) super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        // Whatever it holds or has pinned is never shoved, so the body stays where it is carried.
        if (holds(other)) return;
        super.doPush(other);
        // After the normal push it adds a shove along whichever axis overlaps least, capped at
        // 0.3. For example, with 0.2 of overlap on x and 0.5 on z, the other entity moves 0.2
        // along x, away from the guardian's centre.
        AABB guard = getBoundingBox();
        AABB them = other.getBoundingBox();
        if (!guard.intersects(them) || other.noPhysics || noPhysics) return;
        double ox = other.getX() >= getX() ? guard.maxX - them.minX : them.maxX - guard.minX;
        double oz = other.getZ() >= getZ() ? guard.maxZ - them.minZ : them.maxZ - guard.minZ;
        double sx = other.getX() >= getX() ? 1.0D : -1.0D;
        double sz = other.getZ() >= getZ() ? 1.0D : -1.0D;
        if (ox <= oz) other.push(sx * Math.min(0.3D, ox), 0.0D, 0.0D);
        else other.push(0.0D, 0.0D, sz * Math.min(0.3D, oz));
    }

    /**
     * This compares entity ids, not UUIDs, against the synched held and pinned ids.
     */
    private boolean holds(Entity other) {
        int eid = other.getId();
        return eid == entityData.get(DATA_HELD) || eid == entityData.get(DATA_PINNED);
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        // A brute ignores fluid flow, pushes and piston moves.
        return !GuardianBrute.is(this) && super.isPushedByFluid(type);
    }

    @Override
    public void push(double x, double y, double z) {
        if (!GuardianBrute.is(this)) super.push(x, y, z);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        if (type == MoverType.PISTON && GuardianBrute.is(this)) return;
        super.move(type, movement);
    }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SPIDER_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.SPIDER_DEATH; }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return List.of(); }
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { }
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override public BlockPos obriRo$getCorePos() { return corePos; }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // The position is copied to an immutable form before the core identity is rebound.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override public UUID obriRo$getCoreId() { return coreId; }
    @Override public void obriRo$setCoreId(UUID id) { coreId = id; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putString("State", state().name());
        tag.putInt("Level", guardianLevel());
        tag.putInt("Eaten", eaten);
        tag.putInt("Target", targetLevel);
        tag.putInt("StateTicks", stateTicks);
        if (home != null) tag.putLong("Home", home.asLong());
        tag.put("Webs", new LongArrayTag(webs.toLongArray()));
        tag.put("LargeWeb", new LongArrayTag(largeWeb.toLongArray()));
        // The web version is always written as 2. Loading checks only that the key exists.
        tag.putInt("WebV", 2);
        if (web != null) tag.put("WebPlan", saveWeb(web));
        if (!stuck.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : stuck) list.add(s.save(registryAccess()));
            tag.put("Stuck", list);
        }
        if (pinnedId != null) {
            tag.putUUID("Pinned", pinnedId);
            tag.putInt("PinTicks", pinTicks);
        }
        tag.putInt("TendTicks", tendTicks);
        tag.putInt("PaidAt", paidAt);
        tag.putInt("HealLeft", healLeft);
        tag.putFloat("HealPerTick", healPerTick);
        if (lair != null) {
            tag.putLong("LairChamber", lair.chamber().asLong());
            tag.putLong("LairHome", lair.home().asLong());
            tag.putLong("LairMouth", lair.mouth().asLong());
            tag.putInt("LairWay", lair.way().get2DDataValue());
        }
        if (pit != null) tag.put("Pit", pit.save());
        tag.putLong("LidOpenAt", lidOpenAt);
        warden.save(tag);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Tag type 4 is a long. A missing or mistyped CorePos leaves the guardian without a core
        // position.
        corePos = tag.contains("CorePos", 4) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        State state = State.FEEDING;
        // A missing or unknown state name falls back to FEEDING.
        try { state = State.valueOf(tag.getString("State")); } catch (IllegalArgumentException ignored) { }
        // Transient states are not resumed after a reload: it starts again at home
        if (state == State.POUNCE || state == State.DRAG || state == State.FIGHT
                || state == State.FORAGE || state == State.SPIN || state == State.HUNT || state == State.DIG) state = State.HOME;
        entityData.set(DATA_STATE, (byte) state.ordinal());
        // The saved level is clamped to 0..4 so that its byte and its dimensions stay in range.
        entityData.set(DATA_LEVEL, (byte) Mth.clamp(tag.getInt("Level"), 0, 4));
        eaten = Math.max(0, tag.getInt("Eaten"));
        // Without a Target, a Goal count is turned into a level by levelFor. Either way the result
        // is clamped to 1..4.
        targetLevel = Mth.clamp(tag.contains("Target") ? tag.getInt("Target") : tag.contains("Goal") ? levelFor(Math.max(1, tag.getInt("Goal"))) : 1, 1, 4);
        stateTicks = Math.max(0, tag.getInt("StateTicks"));
        home = tag.contains("Home", 4) ? BlockPos.of(tag.getLong("Home")) : null;
        webs.clear();
        for (long key : tag.getLongArray("Webs")) webs.add(key);
        largeWeb.clear();
        largeWebSet.clear();
        // The list keeps the web cells in order and the set mirrors it for lookups, so both must
        // be filled from the same keys.
        for (long key : tag.getLongArray("LargeWeb")) {
            largeWeb.add(key);
            largeWebSet.add(key);
        }
        // Must run after the LargeWeb loop above, because loadWeb takes the plan's cells from
        // largeWeb. Tag type 10 is a compound.
        web = tag.contains("WebPlan", 10) ? loadWeb(tag.getCompound("WebPlan")) : null;
        // A saved web without a readable plan, or saved before the web version, counts as old.
        oldWeb = !largeWeb.isEmpty() && (!tag.contains("WebV") || web == null);
        // After a load the web counts as shown, and the until-time already lies in the past.
        webShown = true;
        webShownUntil = 0;
        stuck.clear();
        for (Tag t : tag.getList("Stuck", 10)) ItemStack.parse(registryAccess(), t).ifPresent(stuck::add);
        // The stuck list is synched again only after it has been refilled.
        syncStuck();
        pinnedId = tag.hasUUID("Pinned") ? tag.getUUID("Pinned") : null;
        pinTicks = tag.getInt("PinTicks");
        tendTicks = tag.getInt("TendTicks");
        // When PaidAt is absent it falls back to the same -1 that a new guardian starts with.
        paidAt = tag.contains("PaidAt") ? tag.getInt("PaidAt") : -1;
        healLeft = Math.max(0, tag.getInt("HealLeft"));
        healPerTick = tag.getFloat("HealPerTick");
        lair = null;
        if (tag.contains("LairChamber", 4) && tag.contains("LairHome", 4) && tag.contains("LairMouth", 4)) {
            // Only the four saved fields are restored; the plan's list comes back empty.
            Direction way = Direction.from2DDataValue(tag.getInt("LairWay"));
            lair = new GuardianLair.Plan(BlockPos.of(tag.getLong("LairChamber")), BlockPos.of(tag.getLong("LairHome")),
                    BlockPos.of(tag.getLong("LairMouth")), way, List.of());
        }
        pit = tag.contains("Pit", 10) ? GuardianPit.Pit.load(tag.getCompound("Pit")) : null;
        pitDig = null;     // an unfinished dig is not resumed
        // When LidOpenAt is absent, -1 means the lid is not open.
        lidOpenAt = tag.contains("LidOpenAt", 4) ? tag.getLong("LidOpenAt") : -1;
        warden.load(tag);
        wither.load(tag);
    }

    // ─── Persistence ─────────────────────────────────────────────────────

    private static CompoundTag saveWeb(GuardianWeb.Plan plan) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", plan.kind().name());
        tag.putLong("Hub", plan.hub().asLong());
        tag.putDouble("X", plan.centre().x);
        tag.putDouble("Y", plan.centre().y);
        tag.putDouble("Z", plan.centre().z);
        tag.putDouble("UX", plan.ux());
        tag.putDouble("UZ", plan.uz());
        tag.putDouble("NX", plan.nx());
        tag.putDouble("NZ", plan.nz());
        tag.putDouble("Ground", plan.ground());
        tag.putDouble("Radius", plan.radius());
        if (plan.a() != null) tag.put("A", saveAnchor(plan.a()));
        if (plan.b() != null) tag.put("B", saveAnchor(plan.b()));
        return tag;
    }

    private static CompoundTag saveAnchor(GuardianWeb.Anchor a) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", a.kind().name());
        tag.putDouble("X", a.x());
        tag.putDouble("Z", a.z());
        tag.putDouble("R", a.r());
        tag.putDouble("Bottom", a.bottom());
        tag.putDouble("Top", a.top());
        return tag;
    }

    /** An unreadable plan is not restored. */
    @Nullable
    private GuardianWeb.Plan loadWeb(CompoundTag tag) {
        // valueOf throws IllegalArgumentException on a missing or unknown kind, including inside
        // loadAnchor. Any bad name drops the whole plan rather than half of it.
        try {
            LargeWebBlockEntity.Kind kind = LargeWebBlockEntity.Kind.valueOf(tag.getString("Kind"));
            List<BlockPos> cells = new ArrayList<>();
            for (long key : largeWeb) cells.add(BlockPos.of(key));
            return new GuardianWeb.Plan(kind, BlockPos.of(tag.getLong("Hub")), cells, List.of(), List.of(),
                    new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                    tag.getDouble("UX"), tag.getDouble("UZ"), tag.getDouble("NX"), tag.getDouble("NZ"),
                    tag.getDouble("Ground"), tag.getDouble("Radius"),
                    loadAnchor(tag, "A"), loadAnchor(tag, "B"));
        } catch (IllegalArgumentException broken) {
            return null;
        }
    }

    @Nullable
    private static GuardianWeb.Anchor loadAnchor(CompoundTag parent, String key) {
        // A plan may lack either anchor; a missing one is read back as null.
        if (!parent.contains(key, 10)) return null;
        CompoundTag tag = parent.getCompound(key);
        return new GuardianWeb.Anchor(GuardianWeb.AnchorKind.valueOf(tag.getString("Kind")),
                tag.getDouble("X"), tag.getDouble("Z"), tag.getDouble("R"),
                tag.getDouble("Bottom"), tag.getDouble("Top"));
    }

    @Override
    public ItemStack getPickResult() { return new ItemStack(ModEntities.GUARDIAN_SPAWN_EGG); }
}
