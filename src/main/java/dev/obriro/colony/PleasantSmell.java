/*
 * Gives living entities near carcass zones a beneficial smell effect once the colony core reaches
 * the guardians phase. Smelled players are periodically fed, and smelled animals are led toward
 * the nearest zone center. tick refreshes the effect and stamps each body in SEEN; sweep, called
 * separately, strips the effect from bodies not stamped recently. Animals walk either by a direct
 * step each tick or through an added SmellWalkGoal; both paths check wants and read their target
 * from AIMS.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PleasantSmell {
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("pleasant_smell"));
    public static final int COLOR = 0xB5A642;
    public static final class Smell extends MobEffect { Smell() { super(MobEffectCategory.BENEFICIAL, COLOR); } }
    public static final Smell SMELL = new Smell();

    /**
     * The effect lasts far longer than GONE_TICKS, so it is sweep that ends it 30 ticks after a
     * body leaves every zone.
     */
    static final int EFFECT_TICKS = 300, GONE_TICKS = 30, AGAIN_TICKS = 10, PRIORITY = 4;
    static final double NEAR = 3.0;

    // Per player: [0] = tick last smelled, [1] = tick of the next feeding
    private static final Map<UUID, long[]> FED = new HashMap<>();
    /**
     * Weak keys let unloaded entities drop out; sweep still locks explicitly because iterating a
     * synchronized map requires it.
     */
    private static final Map<LivingEntity, Long> SEEN = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Animal, Vec3> AIMS = Collections.synchronizedMap(new WeakHashMap<>());

    private PleasantSmell() {}

    public static boolean on()   { return ColonyConfig.get(ColonyConfig.PLEASANT_SMELL); }
    public static int reach()    { return ColonyConfig.get(ColonyConfig.PLEASANT_SMELL_REACH); }
    public static int food()     { return ColonyConfig.get(ColonyConfig.PLEASANT_SMELL_FOOD); }
    /**
     * Seconds are clamped to at least one, so a config of 0 gives 20 ticks and 5 gives 100.
     */
    public static int everyTicks() { return Math.max(1, ColonyConfig.get(ColonyConfig.PLEASANT_SMELL_SECONDS)) * 20; }

    public static Holder<MobEffect> effect() { return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT); }
    public static boolean has(LivingEntity body) { return body.hasEffect(effect()); }

    /**
     * r is the zone reach plus the configured reach, e.g. 4 + 6 = 10; the box is 20 wide and the
     * sphere filter trims its corners. The seen set makes a body in overlapping zones get smelled
     * only once per call.
     */
    static void tick(CoreBlockEntity core, ServerLevel level, List<ColonyCarcasses.Zone> zones) {
        if (zones.isEmpty() || !on() || core.phase().number() < ColonyPhase.GUARDIANS.number()) return;
        long now = level.getGameTime();
        HashSet<LivingEntity> seen = new HashSet<>();
        ColonyWeather weather = core.weather();
        for (ColonyCarcasses.Zone zone : zones) {
            double r = zone.reach() + reach();
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(zone.center(), r * 2, r * 2, r * 2),
                    b -> b.isAlive() && !b.isSpectator() && !(b instanceof ArmorStand)
                            && b.position().distanceToSqr(zone.center()) <= r * r
                            && weather.reaches(b)))
                if (seen.add(body)) smell(body, zones, now);
        }
        // Past 64 entries, records of players not smelled for over 1200 ticks are dropped.
        if (FED.size() > 64) FED.values().removeIf(fed -> now - fed[0] > 1_200);
    }

    public static void sweep() {
        if (SEEN.isEmpty()) return;
        synchronized (SEEN) {
            SEEN.entrySet().removeIf(seen -> {
                LivingEntity body = seen.getKey();
                if (body.isRemoved()) return true;
                // Bodies stamped within the last 30 ticks keep their entry. Older ones lose the
                // effect and the entry, while removed bodies are dropped without touching the
                // effect.
                if (body.level().getGameTime() - seen.getValue() <= GONE_TICKS) return false;
                body.removeEffect(effect());
                return true;
            });
        }
    }

    private static void smell(LivingEntity body, List<ColonyCarcasses.Zone> zones, long now) {
        if (CoreMustGrow.has(body) || ColonyThralls.is(body) || colonyOwn(body)) return;
        boolean had = has(body);
        body.addEffect(new MobEffectInstance(effect(), EFFECT_TICKS, 0, true, true, true));
        SEEN.put(body, now);
        if (body instanceof Player player) {
            long[] fed = FED.get(player.getUUID());
            // A second call in the same game tick must not move the feeding clock.
            if (fed != null && fed[0] == now) return;
            // A fresh record has its next feeding set to now, so a player arriving or returning
            // after the effect lapsed is fed at once.
            if (fed == null || !had) FED.put(player.getUUID(), fed = new long[]{ now, now });
            fed[0] = now;
            if (now >= fed[1]) {
                FoodData food = player.getFoodData();
                // Hunger is capped at 20, e.g. level 17 plus 5 food gives 20, not 22.
                food.setFoodLevel(Math.min(20, food.getFoodLevel() + food()));
                fed[1] = now + everyTicks();
            }
        } else if (body instanceof Animal animal) {
            // The aim is the zone center with the smallest squared distance, starting from the
            // first zone.
            Vec3 aim = null;
            for (ColonyCarcasses.Zone zone : zones)
                if (aim == null || zone.center().distanceToSqr(animal.position()) < aim.distanceToSqr(animal.position()))
                    aim = zone.center();
            AIMS.put(animal, aim);
            // Brain-driven animals are stepped directly on every smell call. Goal-driven ones get
            // a single SmellWalkGoal, and the noneMatch check stops duplicates piling up on each
            // call.
            if (ColonyPlayerSeek.brainWalks(animal)) {
                if (wants(animal)) ColonyPlayerSeek.stepTo(animal, aim, 1.0);
            } else if (animal.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof SmellWalkGoal))
                animal.goalSelector.addGoal(PRIORITY, new SmellWalkGoal(animal));
        }
    }

    static boolean colonyOwn(Entity body) {
        // Entities whose type is registered under the core_colony namespace are never smelled.
        return "core_colony".equals(BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).getNamespace());
    }

    /**
     * True only with a stored aim, an active effect and the animal free of any restraint,
     * breeding, combat or hazard. The walk ends within 3 blocks horizontally, e.g. dx 2 and dz 2
     * give 8, not above 9.
     */
    static boolean wants(Animal animal) {
        Vec3 aim = AIMS.get(animal);
        if (aim == null || !has(animal)) return false;
        if (!animal.isAlive() || animal.isNoAi() || animal.isLeashed()
                || animal.isPassenger() || animal.isVehicle()
                || ColonyCarry.isTied(animal) || AcidicSap.stuck(animal))
            return false;
        if (animal.isInLove() || animal.getTarget() != null || animal.getLastHurtByMob() != null
                || animal.isOnFire() || animal.isFreezing())
            return false;
        if (animal instanceof TamableAnimal pet && pet.isOrderedToSit()) return false;
        double dx = aim.x - animal.getX(), dz = aim.z - animal.getZ();
        return dx * dx + dz * dz > NEAR * NEAR;
    }

    static final class SmellWalkGoal extends Goal {
        private final Animal animal;
        private int wait;
        SmellWalkGoal(Animal animal) { this.animal = animal; setFlags(EnumSet.of(Flag.MOVE)); }
        @Override public boolean canUse() { return wants(animal); }
        @Override public boolean canContinueToUse() { return wants(animal); }
        @Override public void start() { wait = 0; }
        @Override public void stop() { animal.getNavigation().stop(); }
        @Override public void tick() {
            // wait keeps counting below zero while the path runs. A new path starts when
            // navigation finishes or after about 60 further ticks, and then waits AGAIN_TICKS
            // before the next check.
            if (--wait > 0) return;
            // Re-path once the last path is done, or after waiting too long anyway
            if (animal.getNavigation().isDone() || wait <= -adjustedTickDelay(60)) {
                wait = adjustedTickDelay(AGAIN_TICKS);
                Vec3 aim = AIMS.get(animal);
                if (aim != null) ColonyPlayerSeek.stepTo(animal, aim, 1.0);
            }
        }
    }
}
