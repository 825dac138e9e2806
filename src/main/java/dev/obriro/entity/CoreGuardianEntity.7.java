package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A living guardian that keeps a large web, ambushes what touches it, then drags, pins and cocoons
 * the catch. It changes only on the server, through State.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    /** Damage type of a death in a guardian's cocoon. */
    public static final ResourceKey<DamageType> COCOONED =
            ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("cocooned"));

    public enum State {
        FEEDING,
        CHRYSALIS,
        /** At home, by its large web. */
        HOME,
        /** An arced leap at its prey. */
        POUNCE,
        /** Dragging a catch to its large web. */
        DRAG,
        /** Fighting a foe. */
        FIGHT,
        /** Down rather than dead (guardian level above zero). */
        DOWNED,
        REVIVING,
        FORAGE,
        SPIN,
        /** Hunting a quarry. */
        HUNT,
        DIG
    }
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PINNED = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_PIN_AT = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DATA_HIDDEN = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced copies of the first eight items in {@link #stuck}, for the
     * renderer.
     */
    private static final EntityDataAccessor<ItemStack>[] DATA_STUCK = new EntityDataAccessor[8];
    /** The large web it defends. */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_WEB_HUB;
    /** Loaded guardians, searched when a large web is touched. */
    private static final Set<CoreGuardianEntity> LOADED;
    /** Bodies pinned on a large web, by the guardian that pinned them. */
    private static final Map<LivingEntity, CoreGuardianEntity> PINNED;

    private int stateTicks;
    /** Where it lives. */
    @Nullable
    private BlockPos home;
    /** The blocks of its large web, by packed position. */
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();
    /**
     * Items stuck to it. Server truth; the first eight are synced in
     * {@link #DATA_STUCK}.
     */
    private final List<ItemStack> stuck = new ArrayList<>();
    /** A leap's mark. */
    @Nullable
    private LivingEntity prey;
    /** What it drags. */
    @Nullable
    private LivingEntity held;
    /** What it has pinned on its large web to cocoon. */
    @Nullable
    private LivingEntity pinned;
    /** What it fights. */
    @Nullable
    private LivingEntity target;
    @Nullable
    private Entity meal;
    // Ids to find the bodies again when the references are lost.
    @Nullable
    private UUID heldId;
    @Nullable
    private UUID pinnedId;
    @Nullable
    private UUID targetId;
    /** The body it let go of while dragging. */
    @Nullable
    private UUID letGoOf;
    /** Damage taken while dragging: past {@code letGoDamage()} it lets go and shrieks. */
    private float dragDamage;
    /** Ticks the pinned body has hung on the web. */
    private int pinTicks;
    /** Ticks the pinned body has been unresolvable. */
    private int pinLost;
    private int biteCooldown;
    /** Ticks since its last bite: no bite for thirty seconds and it gives up. */
    private int fightIdle;
    /** Set once it dies for good; lethal damage can arrive through multiple paths. */
    private boolean forGood;
    /** A showcase body: takes no damage and springs no webs. */
    private boolean heldForShowcase;
    /** Where the leap started. */
    @Nullable
    private Vec3 leapFrom;
    /** Where it spins, and its slot there. */
    @Nullable
    private BlockPos spinAt;
    /**
     * −1 means no slot.
     */
    private int spinSlot = -1;
    // The mob it hunts, and the web for it.
    @Nullable
    private LivingEntity quarry;
    @Nullable
    private BlockPos quarryWeb;
    // How many times it has leapt and shrieked.
    private int leaps;
    private int shrieks;
    // Digs in progress: a lair plan and a pit.
    @Nullable
    private GuardianLair.Plan dig;
    @Nullable
    private GuardianPit.Pit pitDig;
    /** Overrides the cocoon time when not negative; for tests. */
    private int cocoonForTests = -1;

    /** Hidden at home, ready to ambush. */
    public boolean lyingInWait() {
        // Hidden at home with a web free of a pinned body.
        return state() == State.HOME && entityData.get(DATA_HIDDEN) && ambushes() && !cocooning();
    }

    /**
     * A large web has been touched: its guardian shows it, and pounces if it
     * lies in wait for prey not already pinned.
     */
    public static void largeWebTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        long key = pos.asLong();
        for (CoreGuardianEntity guardian : LOADED) {
            // LOADED spans all levels, so a guardian in another level with the same packed
            // position is skipped.
            if (guardian.level() != level || !guardian.isAlive() || guardian.isRemoved()
                    || !guardian.largeWebSet.contains(key)) continue;
            guardian.webTouchedShow(level);
            if (guardian.lyingInWait() && !guardian.heldForShowcase
                    && guardian.preyable(body) && !PINNED.containsKey(body)) {
                guardian.pounce(body, "stepped onto its large web");
            }
            // Only the first guardian whose web holds the block reacts, even when it does not
            // pounce.
            return;
        }
    }

    private void pounce(LivingEntity body, String why) {
        prey = body;
        leapFrom = position();
        setHidden(false);
        stop();
        resetProgress();
        noPhysics = true;
        setNoGravity(true);
        setState(State.POUNCE);
        leaps++;
        playSound(SoundEvents.SPIDER_AMBIENT, 2, 0.4f);
        UnitMind.think(this, body.getName().getString() + " " + why + ": it leaps", body.blockPosition());
    }

    /** POUNCE: an arced leap at the prey. */
    private void pounceStep(ServerLevel level) {
        LivingEntity body = prey;
        if (body == null || !body.isAlive() || body.level() != level
                || !preyable(body) || leapFrom == null) {
            UnitMind.think(this, "Its leap's mark "
                    + (body == null || body.level() != level ? "is gone"
                    : !body.isAlive() ? "died"
                    : !preyable(body) ? "is no longer prey" : "is lost") + ": home", home);
            endLeap();
            setState(State.HOME);
            return;
        }
        // Ten ticks of flight, with noPhysics so terrain does not stop it.
        double t = Math.min(1.0, stateTicks / 10.0);
        Vec3 to = body.position();
        // Land just short of the prey, arcing up by leapHeight() at the middle.
        Vec3 dir = to.subtract(leapFrom);
        double flatLength = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Gap kept between the two bodies when it lands: half of each width plus 0.2. For example,
        // widths 1.0 and 0.6 give 0.5 + 0.3 + 0.2 = 1.0.
        double stopShort = getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + 0.2;
        // When the prey is already within that gap, the end point is the start, so the leap only
        // rises and falls in place.
        Vec3 end = flatLength > stopShort
                ? to.subtract(dir.x / flatLength * stopShort, 0, dir.z / flatLength * stopShort)
                : leapFrom;
        // Rises by 4·t·(1 − t) times leapHeight(): zero at take-off and landing, the full height
        // at t = 0.5 (4 × 0.5 × 0.5 = 1), and three quarters of it at t = 0.25.
        Vec3 at = leapFrom.lerp(end, t).add(0, leapHeight() * 4 * t * (1 - t), 0);
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        // Converts radians to degrees and subtracts 90 to match the entity yaw convention. The
        // guard skips the turn when the prey is straight above or below, where the angle has no
        // meaning.
        if (flatLength > 0.001) face((float) (Mth.atan2(dir.z, dir.x) * 57.295776F) - 90);
        if (t < 1.0) return;
        endLeap();
        if (distanceTo(body) <= catchReach() + body.getBbWidth()) {
            if (GuardianHeartwood.is(this)) GuardianHeartwood.bite(this, body);
            grab(body);
        } else {
            // Missed: back home.
            UnitMind.think(this, body.getName().getString() + " got away: home", body.blockPosition());
            resetProgress();
            setState(State.HOME);
        }
    }

    private void endLeap() {
        noPhysics = false;
        setNoGravity(false);
        leapFrom = null;
        prey = null;
        // Step it out of any block the leap ended in.
        unstick();
    }

    private void unstick() {
        // Lifts it at most three whole blocks, one at a time, until its box collides with nothing.
        for (int up = 0; up < 3 && !level().noCollision(this, getBoundingBox()); up++) {
            setPos(getX(), Math.floor(getY()) + 1, getZ());
        }
    }

    /** Seize a body and drag it to the large web. */
    private void grab(LivingEntity body) {
        held = body;
        heldId = body.getUUID();
        dragDamage = 0;
        prey = null;
        entityData.set(DATA_HELD, body.getId());
        resetProgress();
        setState(State.DRAG);
        UnitMind.think(this, "Seized " + body.getName().getString() + ": dragging it to its large web", home);
    }

    private void dragStep(ServerLevel level) {
        LivingEntity body = held;
        // Finds the catch again by its id after the reference is lost.
        if (body == null && heldId != null && level.getEntity(heldId) instanceof LivingEntity found) {
            body = found;
            held = found;
        }
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level
                || !preyable(body) || home == null) {
            UnitMind.think(this, "Let go of " + (body == null ? "its catch" : body.getName().getString()) + " on the way home: "
                    + (body == null || body.isRemoved() || body.level() != level
                    ? "gone" : !body.isAlive() ? "dead" : !preyable(body) ? "no longer prey" : "it has no home"), home);
            releaseHeld();
            resetProgress();
            setState(State.HOME);
            return;
        }
        // Walk to the pin spot with the catch held in front.
        double left = goTo(pinSpot(), 0.9);
        putInFront(body);
        // Keeps walking until within 1.6 blocks of the pin spot.
        if (left > 1.6) return;
        releaseHeld();
        // Only one body is cocooned at a time; with one already pinned, it fights the catch.
        if (cocooning()) {
            fight(body, "Its web is taken (a body pinned on it already): fighting " + body.getName().getString());
        } else {
            pin(level, body);
            unstick();
            resetProgress();
            setState(State.HOME);
        }
    }

    /** Hold the catch just in front of it. */
    private void putInFront(LivingEntity body) {
        // Forward from the yaw is (−sin, cos). The catch sits half of each width plus 0.25 ahead
        // and 0.25 up.
        double yaw = Math.toRadians(getYRot());
        double out = getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + 0.25;
        put(body, new Vec3(getX() - Math.sin(yaw) * out,
                getY() + 0.25, getZ() + Math.cos(yaw) * out), 0.4);
    }

    /**
     * Move a body to a spot and stop it. A player is teleported only when
     * further than {@code slack} from the spot.
     */
    private static void put(LivingEntity body, Vec3 spot, double slack) {
        // Being carried builds up no fall damage.
        body.fallDistance = 0;
        if (body instanceof ServerPlayer player) {
            // A player's position is driven by its client, so it is moved through the connection.
            // This happens only past slack, compared squared, so it is not teleported every tick
            // for tiny drifts.
            if (player.position().distanceToSqr(spot) > slack * slack) {
                player.connection.teleport(spot.x, spot.y, spot.z,
                        player.getYRot(), player.getXRot());
            }
            player.setDeltaMovement(Vec3.ZERO);
            return;
        }
        body.setPos(spot.x, spot.y, spot.z);
        body.setDeltaMovement(Vec3.ZERO);
        // Stops the mob's path so it does not walk away from the spot.
        if (body instanceof Mob mob) mob.getNavigation().stop();
    }

    private void releaseHeld() {
        held = null;
        heldId = null;
        dragDamage = 0;
        entityData.set(DATA_HELD, -1);
    }

    /** Hit too hard while dragging: drop the catch, shriek and fight it. */
    private void letGo() {
        LivingEntity body = held;
        float dealt = dragDamage;
        // releaseHeld() clears held and dragDamage, so both are read before it.
        releaseHeld();
        shrieks++;
        playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 2f, 1.4f);
        if (body != null && preyable(body)) {
            UnitMind.think(this, "Hit for " + Math.round(dealt) + " while dragging: let go of "
                    + body.getName().getString() + ", shrieked, attacking", body.blockPosition());
            // Remembered so a Heartwood can tell, in seizesAfterBite, whether this foe was the
            // catch it dropped.
            letGoOf = body.getUUID();
            fight(body, null);
        } else {
            resetProgress();
            setState(State.HOME);
        }
    }

    /** How long a pinned body hangs before the cocoon kills it. */
    public int cocoonTicks() {
        // A value of zero or more overrides the configured time.
        return cocoonForTests >= 0 ? cocoonForTests
                : ColonyConfig.ticks(ColonyConfig.GUARDIAN_COCOON_SECONDS);
    }

    /** Pin a body on its large web to cocoon it. */
    private void pin(ServerLevel level, LivingEntity body) {
        pinned = body;
        pinnedId = body.getUUID();
        pinTicks = 0;
        pinLost = 0;
        PINNED.put(body, this);
        entityData.set(DATA_PINNED, body.getId());
        entityData.set(DATA_PIN_AT, level.getGameTime());
        put(body, pinSpot(), 0.1);
        playSound(SoundEvents.SLIME_SQUISH, 1.5f, 0.5f);
        UnitMind.think(this, "Pinned " + body.getName().getString() + " on its large web: cocooning it", BlockPos.containing(pinSpot()));
    }

    private void pinStep(ServerLevel level) {
        LivingEntity body = pinned;
        if (body == null) {
            // Find the body again by its id; give up after 40 ticks without it.
            if (pinnedId == null || !(level.getEntity(pinnedId) instanceof LivingEntity found)) {
                if (++pinLost > 40) unpin();
                return;
            }
            pinned = found;
            body = found;
            // Registers the found body again, since the new reference is a different key in
            // PINNED.
            PINNED.put(found, this);
            entityData.set(DATA_PINNED, found.getId());
        }
        if (!body.isAlive() || body.isRemoved() || body.level() != level
                || body instanceof Player player && (player.isCreative() || player.isSpectator())) {
            unpin();
            return;
        }
        put(body, pinSpot(), 0.1);
        // With cocoonTicks() at 200, the first lethal blow comes on the 200th tick the body hangs.
        if (++pinTicks < cocoonTicks()) return;
        // Float.MAX_VALUE is given as the amount so any body that can be killed dies in one hit.
        // It is dealt every tick from cocoonTicks() on until the body dies.
        body.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(COCOONED), this), Float.MAX_VALUE);
        // A body that survives the blow is let go 20 ticks past the cocoon time, so it is never
        // held forever.
        if (!body.isAlive() || pinTicks > cocoonTicks() + 20) unpin();
    }

    private void unpin() {
        // Removed from PINNED before the reference is cleared; otherwise the map keeps the body.
        if (pinned != null) PINNED.remove(pinned);
        pinned = null;
        pinnedId = null;
        pinTicks = 0;
        pinLost = 0;
        entityData.set(DATA_PINNED, -1);
    }

    @Nullable
    public static CoreGuardianEntity pinnedBy(LivingEntity body) { return PINNED.get(body); }

    /**
     * A pinned body uses the item in its hand: with a guardian that does not
     * ambush it drops at the pin spot, otherwise it sticks to the guardian.
     * Returns whether the body is pinned.
     */
    public static boolean stickToWeb(LivingEntity body, InteractionHand hand) {
        CoreGuardianEntity guardian = PINNED.get(body);
        if (guardian == null) return false;
        ItemStack stack = body.getItemInHand(hand);
        // The item sticks to the guardian when the guardian ambushes or the level is not a server
        // level. An empty hand changes nothing, yet still counts as pinned.
        if (stack.isEmpty() || guardian.ambushes() || !(body.level() instanceof ServerLevel level)) {
            if (!stack.isEmpty()) {
                // At most 64 items are kept; only the first eight are ever shown.
                if (guardian.stuck.size() < 64) guardian.stuck.add(stack.copy());
                body.setItemInHand(hand, ItemStack.EMPTY);
                guardian.syncStuck();
            }
            return true;
        }
        Vec3 at = guardian.pinSpot();
        ItemEntity item = new ItemEntity(level, at.x, at.y + 0.2, at.z, stack.copy());
        // The dropped item gets the default pickup delay before anything can pick it up.
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        body.setItemInHand(hand, ItemStack.EMPTY);
        return true;
    }

    /**
     * Mirror the stuck list into the fixed synced slots. A slot is written
     * only when its item actually differs.
     */
    private void syncStuck() {
        for (int i = 0; i < 8; i++) {
            ItemStack want = i < stuck.size() ? stuck.get(i) : ItemStack.EMPTY;
            ItemStack now = entityData.get(DATA_STUCK[i]);
            // Writes only changed slots, so unchanged items are not sent again. It writes a copy
            // so that later edits to stuck do not alter the synced value.
            if (!ItemStack.matches(want, now)) {
                entityData.set(DATA_STUCK[i], want.copy());
            }
        }
    }

    /** The synced stuck items the body shows. */
    public List<ItemStack> stuckShown() {
        List<ItemStack> shown = new ArrayList<>();
        for (EntityDataAccessor<ItemStack> slot : DATA_STUCK) {
            ItemStack stack = entityData.get(slot);
            if (!stack.isEmpty()) shown.add(stack);
        }
        return shown;
    }

    /** The large web it defends, if any. */
    public Optional<BlockPos> webHub() {
        return entityData.get(DATA_WEB_HUB);
    }

    /** Showcase-only hook: stick an item on the body. */
    public void stickForShowcase(ItemStack stack) {
        if (stuck.size() < 64) stuck.add(stack.copy());
        syncStuck();
    }

    private void fight(LivingEntity body, @Nullable String why) {
        if (why != null) UnitMind.think(this, why, body.blockPosition());
        target = body;
        targetId = body.getUUID();
        fightIdle = 0;
        setHidden(false);
        resetProgress();
        setState(State.FIGHT);
    }

    private void fightStep(ServerLevel level) {
        LivingEntity body = target;
        if (body == null && targetId != null && level.getEntity(targetId) instanceof LivingEntity found) {
            body = found;
            target = found;
        }
        Vec3 web = homeSpot();
        // Gives up when the foe is gone, dead or no longer prey, after 600 ticks without a bite
        // (30 s at 20 ticks a second), or when the foe is past fightRange() from home in flat
        // distance, compared squared.
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level
                || !preyable(body) || ++fightIdle > 600
                || flatDistanceSqr(body.position(), web) > (double) fightRange() * fightRange()) {
            String foe = body == null ? "its foe" : body.getName().getString();
            // The reasons are checked in the same order as the conditions above, so the message
            // names the first one that held.
            UnitMind.think(this, body == null || body.isRemoved() || body.level() != level
                    ? "Lost " + foe + ": home"
                    : !body.isAlive() ? "Killed " + foe + ": home"
                    : !preyable(body) ? foe + " is no longer prey: home"
                    : fightIdle > 600 ? "No bite on " + foe + " for 30 s: gave up, home"
                    : foe + " got " + fightRange() + " blocks from its web: gave up, home", home);
            target = null;
            targetId = null;
            letGoOf = null;
            resetProgress();
            setState(State.HOME);
            return;
        }
        // Closes in at speed 1.3 until within 1.0 of the foe.
        if (!close(body, 1.0)) {
            walkTo(body.position(), 1.3);
            return;
        }
        stop();
        // Face the foe before the bite.
        face((float) (Mth.atan2(body.getZ() - getZ(), body.getX() - getX()) * 57.295776F) - 90);
        if (biteCooldown == 0) {
            // A bite at most every 20 ticks; only a bite resets fightIdle.
            biteCooldown = 20;
            fightIdle = 0;
            swing(InteractionHand.MAIN_HAND);
            boolean stunned = bite(body);
            playSound(SoundEvents.SPIDER_HURT, 1f, 0.5f);
            // A Heartwood may seize a foe its bite stunned.
            if (GuardianHeartwood.seizesAfterBite(this, body, stunned, letGoOf)) {
                target = null;
                targetId = null;
                UnitMind.think(this, "Stunned " + body.getName().getString()
                        + " with its bite: seizing it", body.blockPosition());
                grab(body);
            }
        }
    }

    /**
     * One bite. Returns whether it stunned, which only a Heartwood's bite can;
     * the plain bite doses acidic sap when it lands.
     */
    private boolean bite(LivingEntity body) {
        // The first matching variant decides the bite; only the plain bite doses acidic sap, and
        // only when the hit lands.
        if (GuardianBrute.is(this)) {
            GuardianBrute.bite(this, body);
        } else if (GuardianWarden.is(this)) {
            body.hurt(damageSources().mobAttack(this), (float) biteDamage());
        } else if (GuardianHeartwood.is(this)) {
            return GuardianHeartwood.bite(this, body);
        } else if (body.hurt(damageSources().mobAttack(this), (float) biteDamage())) {
            AcidicSap.dose(body);
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // It never suffocates in walls.
        return source.is(DamageTypes.IN_WALL) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client and a showcase body never take damage here.
        if (level().isClientSide || heldForShowcase) return false;
        State was = state();
        // Downed: only damage that bypasses invulnerability gets through, and
        // it kills for good.
        if (was == State.DOWNED) {
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) dieForGood(source);
            return false;
        }
        // Whether it was hidden when hit decides how it answers at home.
        boolean hiding = entityData.get(DATA_HIDDEN);
        // Health before the hit; dealt is the drop, clamped at zero, not the raw amount.
        float before = getHealth();
        if (!super.hurt(source, amount)) return false;
        // A hit that killed or downed it gets no answer.
        if (!isAlive() || state() == State.DOWNED) return true;
        float dealt = Math.max(0, before - getHealth());
        Entity by = source.getEntity();
        // Only a preyable living striker is answered; other damage changes nothing.
        LivingEntity attacker = by instanceof LivingEntity living && preyable(living) ? living : null;
        switch (was) {
            case FORAGE, SPIN, HUNT, DIG -> {
                // Busy: drop the job and fight the striker.
                if (attacker != null) {
                    meal = null;
                    spinAt = null;
                    spinSlot = -1;
                    quarry = null;
                    quarryWeb = null;
                    dig = null;
                    pitDig = null;
                    fight(attacker, attacker.getName().getString() + " hit it: dropped what it was doing to fight back");
                }
            }
            case HOME -> {
                // At home: pounce from hiding or fight back.
                if (attacker == null) break;
                struck(attacker, hiding);
            }
            case DRAG -> {
                // Damage from a source with an entity adds up; past the
                // threshold it lets go and shrieks.
                if (by != null) {
                    // For example, with letGoDamage() at 10, hits of 4, 4 and 3 make it let go on
                    // the third.
                    dragDamage += dealt;
                    if (dragDamage >= letGoDamage()) letGo();
                }
            }
            default -> {}
        }
        return true;
    }

    private void struck(LivingEntity attacker, boolean hiding) {
        // Hidden, ambushing and with the striker in reach and sight, it
        // pounces; otherwise it fights back.
        if (hiding && ambushes() && !cocooning()
                && distanceTo(attacker) <= leapReach()
                && hasLineOfSight(attacker)
                && GuardianHeartwood.inReach(this, attacker)) {
            pounce(attacker, "hit it");
        } else {
            fight(attacker, attacker.getName().getString() + " hit it at home: fighting back");
        }
    }

    @Override
    public void die(DamageSource source) {
        // On the client, or once dying for good, the vanilla death runs.
        if (level().isClientSide || forGood || !(level() instanceof ServerLevel level)) {
            super.die(source);
            return;
        }
        // One that can fall goes down instead of dying; otherwise it dies for good.
        if (canFall()) {
            goDown(level, source);
            return;
        }
        // Set before clean-up and the vanilla death, so a second lethal path does not down it
        // again.
        forGood = true;
        cleanUpForGood(level);
        super.die(source);
    }

    /**
     * Whether a lethal blow downs it rather than killing it: only with a
     * guardian level above zero, and not while feeding, in a chrysalis,
     * downed or reviving.
     */
    private boolean canFall() {
        // With guardian level zero, every lethal blow kills it for good. The switch covers every
        // state, so a new state must be added here.
        return guardianLevel() > 0 && switch (state()) {
            case HOME, POUNCE, DRAG, FIGHT, FORAGE, SPIN, HUNT, DIG -> true;
            case FEEDING, CHRYSALIS, DOWNED, REVIVING -> false;
        };
    }

}
