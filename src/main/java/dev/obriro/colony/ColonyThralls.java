package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Thralls: mobs taken over by a colony's Core. For {@code thrall_seconds} a thrall
 * hunts whatever prey it can see, and runs away from its Core when it sees none.
 * When its time is up, or when it is killed before that, it becomes a carcass.
 */
public final class ColonyThralls {
    /**
     * Opaque 0xRRGGBB colours; mix() reads only the low 24 bits, so no alpha is carried here.
     */
    public static final int GREEN_RGB = 0x1E4A1C;
    public static final int PURPLE_RGB = 0x46185A;

    /** Share of purple in the mottle. */
    public static final float MIX_WEIGHT = 0.5F;

    /** The mottle tint: green and purple mixed. */
    public static final int TINT = mix(GREEN_RGB, PURPLE_RGB, MIX_WEIGHT);

    public static final int ALPHA = 150;

    public static final ResourceLocation MOTTLE_TEXTURE = ObriRoMod.id("textures/entity/thrall_mottle.png");

    /**
     * Blends each channel linearly from a to b: weight 0 gives a and weight 1 gives b. For TINT,
     * red is 30 + (70 - 30) * 0.5 = 50, green is 74 + (24 - 74) * 0.5 = 49 and blue is 28 + (90 -
     * 28) * 0.5 = 59, which makes 0x32313B.
     */
    static int mix(int a, int b, float weight) {
        int red = Math.round(((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * weight));
        int green = Math.round(((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * weight));
        int blue = Math.round(((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * weight));
        return red << 16 | green << 8 | blue;
    }

    /** @param turnsAt the game time it becomes a carcass; its pool, if it came from one. */
    public record Thrall(long turnsAt, Optional<BlockPos> core, Optional<UUID> coreId) {
        /**
         * The saved form keeps the colony; both core fields are optional, so thralls of no colony
         * load back with them empty.
         */
        static final Codec<Thrall> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.LONG.fieldOf("turnsAt").forGetter(Thrall::turnsAt),
                        BlockPos.CODEC.optionalFieldOf("core").forGetter(Thrall::core),
                        UUIDUtil.CODEC.optionalFieldOf("coreId").forGetter(Thrall::coreId)
                ).apply(instance, Thrall::new));
        /**
         * Only turnsAt goes to clients. A client copy always has an empty core and coreId, so
         * colony matching must stay on the server.
         */
        static final StreamCodec<ByteBuf, Thrall> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, Thrall::turnsAt,
                        t -> new Thrall(t, Optional.empty(), Optional.empty()));
    }

    /**
     * The default has turnsAt 0, which would turn at once. That is why of() checks hasData before
     * getData and never creates data on a mob that is not a thrall.
     */
    public static final AttachmentType<Thrall> THRALL = AttachmentType.builder(() -> new Thrall(0L, Optional.empty(), Optional.empty()))
            .serialize(Thrall.CODEC)
            .sync(Thrall.STREAM_CODEC)
            .build();

    private static final Vector3f GREEN = new Vector3f(0.20F, 0.42F, 0.16F);
    private static final Vector3f PURPLE = new Vector3f(0.40F, 0.14F, 0.50F);

    /** Ticks between blows. */
    static final int HIT_TICKS = 20;

    /** It re-finds its prey this often. */
    static final int LOOK_TICKS = 10;
    static final int WAY_TICKS = 20;
    /** Minimum ticks since the last chase before a finished path is set again. */
    static final int CHASE_AGAIN_TICKS = 5;

    /** How far it runs from its Core. */
    static final int RUN = 16;

    private ColonyThralls() {
    }

    /**
     * The seek attachment is registered here too, under the same mod namespace.
     */
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> {
            helper.register(ObriRoMod.id("thrall"), THRALL);
            helper.register(ObriRoMod.id("thrall_seek"), ColonyPlayerSeek.SEEK);
        });
    }

    public static int thrallTicks() {
        return ColonyConfig.ticks(ColonyConfig.THRALL_SECONDS);
    }

    public static double leastDamage() {
        return ColonyConfig.get(ColonyConfig.THRALL_LEAST_DAMAGE);
    }

    public static double sight() {
        return ColonyConfig.get(ColonyConfig.THRALL_SIGHT);
    }

    public static double speed() {
        return ColonyConfig.get(ColonyConfig.THRALL_SPEED);
    }

    public static int maxAlive() {
        return ColonyDifficulty.thrallsAlive(ColonyConfig.get(ColonyConfig.THRALL_MAX_ALIVE));
    }

    /** How many carcasses a colony may hold. */
    public static int carcassMax() {
        return ColonyConfig.get(ColonyConfig.THRALL_CARCASS_MAX);
    }

    /**
     * The colony's living thralls. Matched on the colony id; without one, on the
     * Core position among thralls that have no id either.
     */
    public static int aliveOf(ServerLevel level, @Nullable BlockPos core, @Nullable UUID coreId) {
        // Walks every entity in the level, so the cost grows with the level's population. underCap
        // caches this count for that reason.
        int count = 0;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            Thrall thrall = of(mob);
            if (thrall == null) {
                continue;
            }
            // With an id, only the id counts and the position is ignored. Without one, a thrall
            // that has an id never matches, even at the same Core position.
            if (coreId != null ? coreId.equals(thrall.coreId().orElse(null))
                    : (thrall.coreId().isEmpty() && Objects.equals(core, thrall.core().orElse(null)))) {
                count++;
            }
        }
        return count;
    }

    /** How long a cached headcount holds before it is recounted. */
    static final int COUNT_TICKS = 40;

    /** Colony id -> {recorded game time, recorded count}. */
    private static final Map<UUID, long[]> COUNTS = new HashMap<>();

    /** Whether {@code core} may have another thrall ({@code thrall_max_alive}; 0 = none). */
    public static boolean underCap(ServerLevel level, CoreBlockEntity core) {
        return underCap(level, core, 0);
    }

    /** Whether {@code core} may add {@code extra} more thralls to those already out. */
    public static boolean underCap(ServerLevel level, CoreBlockEntity core, int extra) {
        // A cap of zero or less allows no thralls at all, whatever the count.
        int max = maxAlive();
        if (max <= 0) {
            return false;
        }
        long now = level.getGameTime();
        long[] count = COUNTS.get(core.coreId());
        // The count is redone when there is none, when it is COUNT_TICKS or more old, or when game
        // time went backwards (now < recorded time).
        if (count == null || now - count[0] >= COUNT_TICKS || now < count[0]) {
            count = new long[]{now, aliveOf(level, core.seat(), core.coreId())};
            COUNTS.put(core.coreId(), count);
        }
        // Strictly under the cap. With max 5 and 3 alive, extra 1 gives 4 < 5 (yes) and extra 2
        // gives 5 < 5 (no).
        return count[1] + extra < max;
    }

    public static boolean is(Entity entity) {
        return entity.hasData(THRALL);
    }

    /** Whether the entity is a pet with an owner. */
    public static boolean pet(Entity entity) {
        return entity instanceof OwnableEntity pet && pet.getOwnerUUID() != null;
    }

    /** Whether a mob may become a thrall: no water animals and no rival infections' creatures. */
    public static boolean mayBecome(Mob mob) {
        return !(mob instanceof WaterAnimal)
                && !RivalInfections.creature(mob);
    }

    @Nullable
    public static Thrall of(Entity entity) {
        return entity.hasData(THRALL) ? entity.getData(THRALL) : null;
    }

    /** Turn {@code mob} into a thrall of the given colony. */
    public static void make(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId) {
        make(level, mob, core, coreId, "would have died with The Core Must Grow");
    }

    /**
     * Turn {@code mob} into a thrall: heal it, clear the infection, mark it with its
     * time and colony, take over its mind and get it off any mount.
     * {@code how} tells the log how it came to be.
     */
    public static void make(ServerLevel level, Mob mob, @Nullable BlockPos core, @Nullable UUID coreId, String how) {
        // Runs before the heal and before the effect and tag are cleared below.
        SporeRules.becameThrall(mob);
        // The colony's cached headcount is out of date now.
        if (coreId != null) {
            COUNTS.remove(coreId);
        }
        mob.setHealth(mob.getMaxHealth());
        mob.removeEffect(CoreMustGrow.effect());
        mob.clearFire();
        mob.getPersistentData().remove("core_colony_must_grow");
        mob.setData(THRALL, new Thrall(level.getGameTime() + thrallTicks(),
                Optional.ofNullable(core), Optional.ofNullable(coreId)));
        // Keeps it from despawning before it reaches turnsAt.
        mob.setPersistenceRequired();
        unmount(mob);
        takeOver(mob);
        // A sitting pet would stay put; this lets the thrall goal move it.
        if (mob instanceof TamableAnimal pet) {
            pet.setOrderedToSit(false);
            pet.setInSittingPose(false);
        }
        puff(level, mob);
        level.playSound(null, mob.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                SoundSource.HOSTILE, 0.8F, 0.6F);
        // The seconds use whole division, so 50 ticks logs as 2 s.
        ObriRoMod.LOGGER.info("A {} at {} {}: it is a thrall now (a carcass in {} s)",
                mob.getType().toShortString(), mob.blockPosition().toShortString(), how,
                thrallTicks() / 20);
    }

    /**
     * A thrall killed before its time turns into a carcass now.
     *
     * @return whether the death was taken, see {@link #turnsWhenKilled}.
     */
    public static boolean died(LivingEntity body, DamageSource source) {
        // When this is false the death goes ahead as usual. When it passes, the cast to Mob and
        // the non-null thrall below are sure.
        if (!turnsWhenKilled(body, source)) {
            return false;
        }
        ServerLevel level = (ServerLevel) body.level();
        Mob mob = (Mob) body;
        Thrall thrall = of(mob);
        ObriRoMod.LOGGER.info("A thrall ({}) at {} was killed before its time ({}): it turns now",
                mob.getType().toShortString(), mob.blockPosition().toShortString(), source.getMsgId());
        turn(level, mob, thrall);
        return true;
    }

    /** Whether {@link #died} would take this death: a thrall, not Core-linked, not fallen out of the world. */
    static boolean turnsWhenKilled(LivingEntity body, DamageSource source) {
        // A thrall that falls out of the world just dies and leaves no carcass.
        return body.level() instanceof ServerLevel
                && body instanceof Mob mob && !(body instanceof CoreLinked)
                && of(mob) != null
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    /** The thrall data of the thrall that killed {@code body}, if the slain mob may become a thrall. */
    @Nullable
    private static Thrall killingThrall(LivingEntity body, DamageSource source) {
        // The slain mob is left alone if it is Core-linked, tied, already a thrall, or killed by
        // damage that bypasses invulnerability.
        if (!(body.level() instanceof ServerLevel)
                || !(body instanceof Mob mob) || body instanceof CoreLinked
                || ColonyCarry.isTied(body) || is(body)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return null;
        }
        // A mob that killed itself is never its own thrall's source.
        if (source.getEntity() instanceof Mob killer && killer != body) {
            Thrall by = of(killer);
            return by != null && mayBecome(mob) ? by : null;
        }
        return null;
    }

    /**
     * Whether a death by a thrall will be taken: the colony has room for another
     * thrall or for another tree.
     */
    static boolean takesKilled(LivingEntity body, DamageSource source) {
        Thrall by = killingThrall(body, source);
        if (by == null) {
            return false;
        }
        ServerLevel level = (ServerLevel) body.level();
        // Reads the live count, not the underCap cache. The tree branch checks only the colony's
        // carcass count, not the space around the mob.
        return aliveOf(level, by.core().orElse(null), by.coreId().orElse(null)) < maxAlive()
                || treeRoom(level, by.core().orElse(null), by.coreId().orElse(null));
    }

    /**
     * A mob slain by a thrall. Under {@code thrall_max_alive} it becomes a thrall of
     * the same colony; at the cap it becomes a tree at once if it can, or simply dies.
     *
     * @return whether it was taken.
     */
    public static boolean killedByAThrall(LivingEntity body, DamageSource source) {
        Thrall by = killingThrall(body, source);
        if (by == null) {
            return false;
        }
        ServerLevel level = (ServerLevel) body.level();
        Mob mob = (Mob) body;
        BlockPos core = by.core().orElse(null);
        UUID coreId = by.coreId().orElse(null);
        int alive = aliveOf(level, core, coreId);
        // At the cap, false lets the mob die normally with no thrall and no tree.
        if (alive >= maxAlive()) {
            if (treeAtOnce(level, mob, core, coreId, "was killed by a thrall, its colony with "
                    + alive + " thralls already (thrall_max_alive)")) {
                return true;
            }
            ObriRoMod.LOGGER.info("A {} at {} was killed by a thrall: its colony has {} thralls"
                            + " already (thrall_max_alive) and no tree can be made for it (its trees"
                            + " at thrall_carcass_max, or no room), it simply dies",
                    mob.getType().toShortString(), mob.blockPosition().toShortString(), alive);
            return false;
        }
        // The new thrall takes the killer's colony, with a fresh thrall_seconds timer.
        make(level, mob, core, coreId, "was killed by a thrall");
        return true;
    }

    /** Whether the colony may have another tree ({@code thrall_carcass_max}); no colony means yes. */
    static boolean treeRoom(ServerLevel level, @Nullable BlockPos corePos, @Nullable UUID coreId) {
        CoreBlockEntity core = CoreMustGrow.coreOf(level, corePos, coreId);
        return core == null || core.carcasses().count() < carcassMax();
    }

    /** Turn the mob into a tree at once, if the colony is under its limit and there is room. */
    static boolean treeAtOnce(ServerLevel level, Mob mob, @Nullable BlockPos corePos,
                              @Nullable UUID coreId, String how) {
        CoreBlockEntity core = CoreMustGrow.coreOf(level, corePos, coreId);
        if (core != null && core.carcasses().count() >= carcassMax()) {
            return false;
        }
        // Space is checked before anything is formed, so a false return leaves the mob untouched.
        if (core != null ? !core.carcasses().roomFor(level, mob) : !ColonyCarcasses.roomAlone(level, mob)) {
            return false;
        }
        // Either call may return null (no room). The mob is still discarded and true is returned.
        BlockPos carcass = core != null ? core.carcasses().form(core, level, mob) : ColonyCarcasses.layAlone(level, mob);
        ObriRoMod.LOGGER.info("A {} at {} {}: it becomes a tree at once: {}",
                mob.getType().toShortString(), mob.blockPosition().toShortString(), how,
                carcass == null ? "no room, it is gone"
                        : (core == null ? "one of no colony at " : "its colony's at ") + carcass.toShortString());
        puff(level, mob);
        mob.discard();
        return true;
    }

    /** Get it off whatever it rides, and drop whatever rides it. */
    static void unmount(Mob mob) {
        if (mob.isPassenger()) {
            mob.stopRiding();
        }
        if (mob.isVehicle()) {
            mob.ejectPassengers();
        }
    }

    /** A thrall joining the level gets its thrall mind back. */
    public static void joined(Entity entity) {
        // Goals are not saved with the entity, so a thrall loaded or re-added to a level needs its
        // goal back.
        if (entity instanceof Mob mob && is(mob)) {
            takeOver(mob);
        }
    }

    /** Clear the mob's goals, targets and brain, and give it the thrall goal alone. */
    public static void takeOver(Mob mob) {
        mob.setNoAi(false);
        // Every goal, target and brain behaviour goes, so ThrallGoal is the only thing driving the
        // mob.
        mob.goalSelector.removeAllGoals(goal -> true);
        mob.targetSelector.removeAllGoals(goal -> true);
        mob.getBrain().removeAllBehaviors();
        mob.setTarget(null);
        mob.getNavigation().stop();
        // Lets it path through water instead of sinking.
        mob.getNavigation().setCanFloat(true);
        mob.goalSelector.addGoal(0, new ThrallGoal(mob));
    }

    /** A green and purple puff of dust around the mob. */
    private static void puff(ServerLevel level, Mob mob) {
        double middle = mob.getY() + mob.getBbHeight() * 0.5;
        level.sendParticles(new DustParticleOptions(GREEN, 1.2F),
                mob.getX(), middle, mob.getZ(), 14,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.0);
        level.sendParticles(new DustParticleOptions(PURPLE, 1.0F),
                mob.getX(), middle, mob.getZ(), 8,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.0);
    }

    /**
     * The thrall's whole mind: turn when the time is up, hunt the nearest visible
     * prey, and otherwise follow a sought player or run away from its Core.
     */
    static final class ThrallGoal extends Goal {
        private final Mob mob;
        @Nullable
        private LivingEntity prey;
        private int cooldown;

        /** The tick it last set a path to its prey. */
        private int chasedAt = Integer.MIN_VALUE / 2;

        ThrallGoal(Mob mob) {
            this.mob = mob;
            // No flags, so no other goal can lock it out.
            setFlags(EnumSet.noneOf(Goal.Flag.class));
        }

        @Override
        public boolean canUse() {
            return is(mob);
        }

        @Override
        public boolean canContinueToUse() {
            return is(mob);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }

        @Override
        public void tick() {
            if (!(mob.level() instanceof ServerLevel level)) {
                return;
            }
            Thrall thrall = of(mob);
            if (thrall == null) {
                return;
            }
            if (level.getGameTime() >= thrall.turnsAt()) {
                turn(level, mob, thrall);
                return;
            }
            // Done every tick, so nothing can ride it and it never stays mounted.
            unmount(mob);
            // Swim up out of deep water and out of lava.
            boolean deep = mob.isInWater()
                    && mob.getFluidHeight(FluidTags.WATER) > mob.getFluidJumpThreshold();
            if ((deep || mob.isInLava()) && mob.getRandom().nextFloat() < 0.8F) {
                mob.getJumpControl().jump();
            }
            // The entity id shifts each mob's tick phase, so thralls do not all search on the same
            // tick.
            int t = mob.tickCount + mob.getId();
            ColonyChunkTickets.keep(mob, thrall.coreId().orElse(null));
            if (cooldown > 0) {
                cooldown--;
            }
            // Drop prey that is gone, no longer prey, or well out of sight.
            if (prey != null && (!prey.isAlive() || prey.isRemoved() || !prey(mob, prey)
                    || mob.distanceToSqr(prey) > sight() * sight() * 1.5)) {
                prey = null;
                mob.getNavigation().stop();
            }
            if (mob.getTarget() instanceof Player targeted && !ColonyPlayerSeek.huntable(targeted)) {
                mob.setTarget(null);
            }
            boolean dropped = ColonyPlayerSeek.dropHuntIfGone(mob);
            if (dropped && prey == null) {
                mob.getNavigation().stop();
            }
            // On look ticks a nearer prey can replace the current one, or null can clear it.
            if (t % LOOK_TICKS == 0) {
                prey = look(level);
            }
            if (prey != null) {
                mob.getLookControl().setLookAt(prey, 30.0F, 30.0F);
                // && binds first: it re-paths on every look tick, or once the path is done and at
                // least CHASE_AGAIN_TICKS have passed since the last chase.
                if (t % LOOK_TICKS == 0 || mob.getNavigation().isDone()
                        && mob.tickCount - chasedAt >= CHASE_AGAIN_TICKS) {
                    mob.getNavigation().moveTo(prey, speed());
                    chasedAt = mob.tickCount;
                }
                if (cooldown <= 0 && mob.isWithinMeleeAttackRange(prey) && mob.hasLineOfSight(prey)) {
                    hit(prey);
                }
                // While it has prey it never seeks a player or runs away.
                return;
            }
            // Nothing in sight: follow a sought player, or run away from the Core.
            if (dropped || t % WAY_TICKS == 0 || mob.getNavigation().isDone() && t % LOOK_TICKS == 0) {
                // Only PathfinderMobs can follow a sought player.
                Player held = mob instanceof PathfinderMob
                        ? ColonyPlayerSeek.seeks(mob) : null;
                if (held != null) {
                    ColonyPlayerSeek.keepOn(mob, held);
                    return;
                }
                runAway(level, thrall);
            }
        }

        /** The nearest prey in sight range that it has a line of sight to, among the six nearest. */
        @Nullable
        private LivingEntity look(ServerLevel level) {
            double range = sight();
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(range),
                    body -> prey(mob, body) && body.distanceToSqr(mob) <= range * range);
            // Line-of-sight is checked on at most the six nearest candidates, which caps the ray
            // casts per search.
            near.sort(Comparator.comparingDouble(body -> body.distanceToSqr(mob)));
            for (int i = 0; i < Math.min(6, near.size()); i++) {
                if (mob.hasLineOfSight(near.get(i))) {
                    return near.get(i);
                }
            }
            return null;
        }

        private void hit(LivingEntity target) {
            AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            // Mobs with no attack attribute, or a weak one, still hit for at least
            // thrall_least_damage.
            float damage = (float) Math.max(
                    attack == null ? 0.0 : attack.getValue(), leastDamage());
            mob.swing(InteractionHand.MAIN_HAND);
            if (target.hurt(mob.damageSources().mobAttack(mob), damage)) {
                mob.setLastHurtMob(target);
            }
            // The cooldown restarts even when the blow is not taken.
            cooldown = HIT_TICKS;
        }

        /** Run away from its Core, or from the nearest loaded one if it has none. */
        private void runAway(ServerLevel level, Thrall thrall) {
            // With no Core of its own it uses the nearest loaded Core within 512. With none at all
            // it stays where it is.
            BlockPos from = thrall.core()
                    .orElseGet(() -> LoadedCoreIndex.nearest(level, mob.blockPosition(), 512)
                            .map(BlockEntity::getBlockPos).orElse(null));
            if (from == null) {
                return;
            }
            Vec3 core = Vec3.atCenterOf(from);
            Vec3 spot = mob instanceof PathfinderMob walker
                    ? DefaultRandomPos.getPosAway(walker, RUN, 7, core) : null;
            if (spot == null) {
                // No walkable spot found: head straight away from the Core.
                Vec3 away = new Vec3(mob.getX() - core.x, 0.0, mob.getZ() - core.z);
                // When it stands on the Core's column the direction has no length, so it heads
                // along +x instead.
                if (away.lengthSqr() < 1.0e-4) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                // This spot is RUN blocks away on the level plane, at its own height.
                spot = mob.position().add(away.normalize().scale(RUN));
            }
            mob.getNavigation().moveTo(spot.x, spot.y, spot.z, speed());
        }
    }

    /**
     * What a thrall may hunt: living mobs and players other than itself that are not
     * invulnerable, creative or spectating, Core-linked, thralls, or tied.
     */
    public static boolean prey(Mob thrall, LivingEntity body) {
        if (body == thrall || !body.isAlive() || body.isInvulnerable()
                || !(body instanceof Mob || body instanceof Player)) {
            return false;
        }
        if (body instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !(body instanceof CoreLinked) && !is(body) && !ColonyCarry.isTied(body);
    }

    /** The prey its thrall goal is after, if any. */
    @Nullable
    public static LivingEntity preyOf(Mob mob) {
        // Takes the first ThrallGoal found; null if the mob has none.
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof ThrallGoal goal) {
                return goal.prey;
            }
        }
        return null;
    }

    /**
     * The thrall becomes a carcass. If its colony already holds
     * {@code thrall_carcass_max} carcasses it withers away instead.
     */
    static void turn(ServerLevel level, Mob mob, Thrall thrall) {
        CoreBlockEntity core = CoreMustGrow.coreOf(level, thrall.core().orElse(null), thrall.coreId().orElse(null));
        // Over the carcass cap the thrall is removed with a puff and leaves no carcass.
        if (core != null && core.carcasses().count() >= carcassMax()) {
            ObriRoMod.LOGGER.info(
                    "A thrall ({}) at {} withers away: its colony has {} carcasses already"
                            + " (thrall_carcass_max {})",
                    mob.getType().toShortString(), mob.blockPosition().toShortString(),
                    core.carcasses().count(), carcassMax());
            puff(level, mob);
            mob.discard();
            return;
        }

        BlockPos carcass = core != null
                ? core.carcasses().form(core, level, mob)
                : ColonyCarcasses.layAlone(level, mob);
        ObriRoMod.LOGGER.info("A thrall ({}) at {} becomes a carcass: {}",
                mob.getType().toShortString(), mob.blockPosition().toShortString(),
                carcass == null ? "no room, it is gone"
                        : (core == null ? "one of no colony at " : "its colony's at ") + carcass.toShortString());
        // Removed even when no carcass could be laid.
        mob.discard();
    }

    /** Turn a thrall into its carcass right now, for tests. */
    public static void turnNowForTests(Mob mob) {
        Thrall thrall = of(mob);
        if (thrall != null && mob.level() instanceof ServerLevel level) {
            turn(level, mob, thrall);
        }
    }

    /** Set a thrall to turn {@code ticks} from now, for tests. */
    public static void turnInForTests(Mob mob, int ticks) {
        Thrall thrall = of(mob);
        if (thrall != null) {
            // Only the time changes; the thrall keeps its colony.
            mob.setData(THRALL, new Thrall(mob.level().getGameTime() + ticks,
                    thrall.core(), thrall.coreId()));
        }
    }
}
