package dev.obriro.colony;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Rules for living alongside the Spore mod: clearing its growth blocks, deciding
 * deaths that carry both Spore's infection and the colony's mark, the infection's
 * touch on workers, joining Spore's config lists, and whipping away its tendrils.
 */
public final class SporeRules {
    // Spore's config paths this class reads. The target path can be pointed
    // elsewhere by tests.
    static final String ALWAYS_TARGETED = "Targeting Tasks.Mobs ALWAYS Targeted";
    static final String ATTACK_ANIMALS = "Targeting Tasks.Should attack Animals?";
    static final String IMMUNE = "Effects.Mobs that are immune to the mycelium infection";
    private static String alwaysTargetedPath = ALWAYS_TARGETED;

    /** Tests point the targeting path at another key; null puts it back on
     *  Spore's own key. */
    public static void alwaysTargetedPathForTests(@Nullable String path) {
        alwaysTargetedPath = path == null ? ALWAYS_TARGETED : path;
    }

    private SporeRules() {}

    // The resolved blocks, rebuilt whenever the configured id list changes.
    private static Set<Block> growths = Set.of();
    private static Set<Block> reclaim = Set.of();

    private static Set<Block> blocks(List<? extends String> ids) {
        var out = new ReferenceOpenHashSet<Block>();
        for (String id : ids) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // Unparseable or unregistered ids are skipped. Air is kept out because overgrow turns
            // matches into air, so air in the set would "clear" air on every pass and inflate the
            // count.
            if (rl != null) BuiltInRegistries.BLOCK.getOptional(rl)
                    .filter(b -> b != Blocks.AIR)
                    .ifPresent(out::add);
        }
        return out;
    }

    // The id lists the sets above were last resolved from.
    private static List<?> seenGrowths;
    private static List<?> seenReclaim;

    private static Set<Block> growths() {
        var ids = ColonyConfig.strings(ColonyConfig.SPORE_GROWTH_BLOCKS);
        // The identity test is the cheap check. The equals fallback avoids rebuilding when the
        // config hands back an equal list. On the first call seenGrowths is null, so the set is
        // always built once.
        if (ids != seenGrowths && !ids.equals(seenGrowths)) {
            growths = blocks(ids);
            seenGrowths = ids;
        }
        return growths;
    }

    /** Is this block Spore's growth (what the colony overgrows)? */
    public static boolean growth(BlockState state) {
        Set<Block> g = growths();
        return !g.isEmpty() && g.contains(state.getBlock());
    }

    /** Is this block one of the configured reclaim blocks? */
    public static boolean reclaims(BlockState state) {
        var ids = ColonyConfig.strings(ColonyConfig.SPORE_RECLAIM_BLOCKS);
        if (ids != seenReclaim && !ids.equals(seenReclaim)) {
            reclaim = blocks(ids);
            seenReclaim = ids;
        }
        return !reclaim.isEmpty() && reclaim.contains(state.getBlock());
    }

    /**
     * A growth block at pos becomes air through the dome, with a puff of
     * particles. True if it cleared one.
     */
    public static boolean overgrow(ServerLevel level, BlockPos pos) {
        // An unloaded position is skipped rather than read, so the pass does not pull chunks in.
        if (!level.hasChunkAt(pos) || !growth(level.getBlockState(pos))) return false;
        ColonyDome.put(level, pos, Blocks.AIR.defaultBlockState());
        Vec3 at = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.02);
        return true;
    }

    /**
     * The quiet pass. The veins are walked round-robin, a configured number a
     * second, clearing growth on each side of them; then the box around the seat
     * and every sub-core standing spot is cleared too.
     *
     * Returns the cursor, so the budget continues instead of walking the same
     * veins every second.
     */
    public static int overgrowPass(CoreBlockEntity core, ServerLevel level, long[] veins, int cursor) {
        int per = ColonyConfig.get(ColonyConfig.SPORE_OVERGROW_PER_SECOND);
        // A disabled or idle pass hands the cursor back unchanged, so the round-robin resumes
        // where it stopped.
        if (per <= 0 || growths().isEmpty() || core.colonyOver()) return cursor;
        int cleared = 0;

        var at = new BlockPos.MutableBlockPos();
        if (veins.length > 0) {
            // The count is capped at the number of veins so no vein is visited twice in one pass.
            // For example, per 5 with 3 veins visits all 3, and the cursor comes back to where it
            // was.
            int count = Math.min(per, veins.length);
            for (int i = 0; i < count; i++) {
                // round-robin over the whole dome
                BlockPos vein = BlockPos.of(veins[Math.floorMod(cursor + i, veins.length)]);
                for (Direction d : Direction.values()) {
                    if (overgrow(level, at.setWithOffset(vein, d))) cleared++;
                }
            }
            // With 10 veins, cursor 8 and per 4, this pass visits 8, 9, 0 and 1, and the next
            // cursor is 2.
            cursor = Math.floorMod(cursor + count, veins.length);
        }

        // This is a copy, so adding the seat leaves the collection standingSpots returns
        // untouched.
        List<BlockPos> rooted = new ArrayList<>(core.subCores().standingSpots());
        rooted.add(core.seat());
        for (BlockPos base : rooted) {
            // The box is 3 by 4 by 3, which is 36 positions per base. It reaches two blocks up and
            // one down.
            for (BlockPos p : BlockPos.betweenClosed(base.offset(-1, -1, -1), base.offset(1, 2, 1))) {
                if (overgrow(level, p)) cleared++;
            }
        }
        if (cleared > 0) {
            ObriRoMod.LOGGER.info("Core at {}: its veins overgrew {} Spore growth{}",
                    core.seat().toShortString(), cleared, cleared == 1 ? "" : "s");
            core.setChanged();
        }
        return cursor;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Spore's infection belongs to the colony that got there first.
    // ═════════════════════════════════════════════════════════════════════

    /** NBT key: game time when the body took Spore's infection. */
    public static final String SPORE_SINCE = "core_colony:spore_mark_since";

    /** NBT key: game time when the body took the colony's mark. */
    public static final String CORE_SINCE = "core_colony:core_mark_since";

    /** Bodies whose death is left to Spore (weak: a dead body takes this set
     *  entry with it). */
    private static final Set<LivingEntity> SPORES =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Spore's infection taken off a dying body the colony claims, held so it can
     * be put back if the death does not go through. The {@code since} is Spore's
     * clock, restored with the effect.
     */
    private record Held(MobEffectInstance effect, long since) {
    }

    private static final Map<LivingEntity, Held> HELD = new WeakHashMap<>();
    /** While a held infection is put back: {@code effectAdded} then leaves the
     *  mark's clock alone. */
    private static boolean restoring;

    /**
     * Records when a mark was first taken: Spore's infection, or one of the
     * colony's effects on a body that bore no colony mark yet.
     */
    public static void effectAdded(LivingEntity body, MobEffectInstance added, @Nullable MobEffectInstance old) {
        // A non-null old means an existing effect was changed, not first taken, so the first time
        // stands. While afterDeath restores a held infection, this returns early so the restore is
        // not recorded as a fresh infection at the current time.
        if (old != null || restoring) return;
        var infection = SporeCompat.infection();
        if (infection == null) return;
        // A colony effect records its time only when the body bore no other colony mark, so the
        // earliest mark keeps its time.
        if (added.is(infection)) body.getPersistentData().putLong(SPORE_SINCE, body.level().getGameTime());
        else if (colonys(added.getEffect()) && !bearsColonyMark(body, added.getEffect()))
            body.getPersistentData().putLong(CORE_SINCE, body.level().getGameTime());
    }

    /** A body turned thrall: the turning counts as taking the colony's mark,
     *  unless it already bore one with its time recorded. */
    public static void becameThrall(LivingEntity body) {
        if (SporeCompat.infection() == null) return;
        if (!bearsColonyMark(body, null) || !body.getPersistentData().contains(CORE_SINCE))
            body.getPersistentData().putLong(CORE_SINCE, body.level().getGameTime());
    }

    private static boolean colonys(Holder<MobEffect> e) {
        return e.is(CoreMustGrow.EFFECT) || e.is(CoreMustGrow.HIDDEN)
                || e.is(CoreInfection.EFFECT) || e.is(ColonyInsanity.EFFECT);
    }

    /** Is the body a thrall, or under one of the colony's effects other than
     *  {@code besides}? */
    private static boolean bearsColonyMark(LivingEntity body, @Nullable Holder<MobEffect> besides) {
        if (ColonyThralls.is(body)) return true;
        for (Holder<MobEffect> h : body.getActiveEffectsMap().keySet()) {
            // Skipping besides keeps the effect being added from counting as a mark the body
            // already bore.
            if (besides != null && h.equals(besides)) continue;
            if (colonys(h)) return true;
        }
        return false;
    }

    /** Called at the head of a body's death. A body with Spore's infection and
     *  the colony's mark or blow goes to whichever mark came first: if the
     *  colony's did and one of its rules takes the body, Spore's infection is
     *  taken off and held for {@link #afterDeath}; otherwise the body is left to
     *  Spore. */
    public static void claimDeath(LivingEntity body, DamageSource source) {
        // Leftovers from an earlier death of the same body, for example a cancelled one, are
        // dropped before deciding afresh. This also holds when the rule is switched off below.
        SPORES.remove(body);
        HELD.remove(body);
        if (!ColonyConfig.get(ColonyConfig.SPORE_FIRST_MARK)) return;
        // Bodies linked to a core are never arbitrated here.
        if (body instanceof CoreLinked) return;
        if (!(body.level() instanceof ServerLevel level)) return;
        var infection = SporeCompat.infection();
        MobEffectInstance spores = infection == null ? null : body.getEffect(infection);
        if (spores == null) return; // no infection, nothing to arbitrate

        boolean colonys = bearsColonyMark(body, null)
                || source.is(CoreInfection.DAMAGE) || source.is(CoreMustGrow.DAMAGE);
        Entity by = source.getEntity();
        // A blow is a kill whose attacker is a carrier or a thrall mob.
        boolean blow = by instanceof Mob m && (ColonyCarry.isCarrier(m) || ColonyThralls.is(m));
        if (!colonys && !blow) return;

        var data = body.getPersistentData();
        // A missing time reads as Long.MIN_VALUE. An unrecorded Spore time can then never be later
        // than the colony's, so the body goes to Spore. A colony mark with no recorded time counts
        // as the earliest possible.
        long sporeSince = data.contains(SPORE_SINCE) ? data.getLong(SPORE_SINCE) : Long.MIN_VALUE;
        // A blow marks the body at the moment of the kill.
        long colonySince = !colonys ? level.getGameTime()
                : data.contains(CORE_SINCE) ? data.getLong(CORE_SINCE) : Long.MIN_VALUE;
        String who = body.getType().toShortString() + " at " + body.blockPosition().toShortString();
        // Ties go to Spore, because the test is strictly less. For example, colony 1000 and Spore
        // 1200 means the colony came first. The rules are only consulted when the colony came
        // first.
        if (colonySince < sporeSince && colonyTakes(body, source)) {
            // A copy is held before the effect is removed, because removal ends the live instance.
            // Spore's time is kept with it so afterDeath can write it back.
            HELD.put(body, new Held(new MobEffectInstance(spores), sporeSince));
            body.removeEffect(infection);
            ObriRoMod.LOGGER.info("A {} dies with Spore's infection and the colony's mark: the colony's came first, Spore's rule passes it by", who);
        } else if (colonySince < sporeSince) {
            SPORES.add(body);
            ObriRoMod.LOGGER.info("A {} dies with Spore's infection and the colony's {}: the colony's came first, but none of its rules takes the body: left to Spore", who, colonys ? "mark" : "blow");
        } else {
            SPORES.add(body);
            ObriRoMod.LOGGER.info("A {} dies with Spore's infection and the colony's {}: Spore's came first, the colony stands aside", who, colonys ? "mark" : "blow");
        }
    }

    /**
     * Will any of the colony's rules take the body when it comes down?
     */
    static boolean colonyTakes(LivingEntity body, DamageSource source) {
        // Any one rule is enough, and the first that matches ends the check.
        if (ColonyCarry.tyingUnit(body, source) != null) return true;
        if (ColonyThralls.turnsWhenKilled(body, source)) return true;
        if (CoreMustGrow.takes(body, source)) return true;
        if (ColonyThralls.takesKilled(body, source)) return true;
        if (source.is(CoreInfection.DAMAGE)) return true;
        if (body instanceof Player p
                && (CoreInfection.infected(p) || CoreMustGrow.diesOfIt(p, source)))
            return true;
        return false;
    }

    /** Was this body's death left to Spore? */
    public static boolean sporesDeath(LivingEntity body) {
        return SPORES.contains(body);
    }

    /** End of a Spore arbitration: put Spore's infection back if we took it but
     *  the death did not go through, together with its mark's clock. */
    public static void afterDeath(LivingEntity body, boolean cancelled) {
        Held held = HELD.remove(body);
        // The held copy is already out of the map. It is put back only when the death was
        // cancelled and the body still lives; otherwise it is dropped.
        if (held == null || !cancelled || !body.isAlive()) return;
        // The flag is cleared in finally, so a failing addEffect cannot leave it set. A stuck flag
        // would stop every later mark time from being recorded.
        restoring = true;
        try {
            body.addEffect(held.effect());
        } finally {
            restoring = false;
        }
        // Long.MIN_VALUE means no Spore time was recorded, so none is written back.
        if (held.since() != Long.MIN_VALUE) body.getPersistentData().putLong(SPORE_SINCE, held.since());
    }

    // ═════════════════════════════════════════════════════════════════════
    // The struggle against a carrier, and the infection's touch on workers.
    // ═════════════════════════════════════════════════════════════════════

    /** The game time each unit was first seen grabbed. Weak: a dead body
     *  clears itself. */
    private static final Map<Mob, Long> GRABBED = new WeakHashMap<>();

    /** The unit's tick: struggle against whatever creature carries it, and a
     *  worker under Spore's infection takes its damage. */
    public static void tickUnit(Mob unit) {
        if (!(unit.level() instanceof ServerLevel level) || !unit.isAlive()) return;
        struggle(unit, level.getGameTime());
        if (unit instanceof CoreWorkerEntity) infectWorker(unit, level);
    }

    /**
     * A unit ridden off by a creature breaks free after the configured seconds.
     * Returns true when it broke free.
     */
    public static boolean struggle(Mob unit, long now) {
        Entity carrier = unit.getVehicle();
        // struggle only against a creature grabbing it
        if (carrier != null && RivalInfections.creature(carrier)) {
            double seconds = ColonyConfig.get(ColonyConfig.SPORE_STRUGGLE_SECONDS);
            // A non-positive setting turns struggling off. The timer is then neither started nor
            // reset.
            if (seconds <= 0) return false;
            // putIfAbsent keeps the first tick seen. For example, 3 seconds is 60 ticks, so a unit
            // grabbed at tick 1000 breaks free from tick 1060 on.
            Long since = GRABBED.putIfAbsent(unit, now);
            if (since == null || now - since < seconds * 20) {
                UnitMind.think(unit, "Grabbed by " + carrier.getName().getString()
                        + ": struggling", carrier.blockPosition());
                return false;
            }
            unit.stopRiding();
            GRABBED.remove(unit);
            UnitMind.think(unit, "Struggled free of " + carrier.getName().getString(), null);
            ObriRoMod.LOGGER.info("A {} at {} struggled free of a {}", ColonyLens.shortName(unit),
                    unit.blockPosition().toShortString(), carrier.getType().toShortString());
            return true;
        }
        // When the unit is not held by a creature, its timer is reset so the next grab starts
        // counting from zero.
        GRABBED.remove(unit);
        return false;
    }

    /**
     * A worker under Spore's infection takes a point of infection damage every
     * 80 >> amplifier ticks of the effect's duration, unless Spore's settings say
     * animals are attacked or list the worker's type as immune.
     *
     * Returns true if it bit. */
    static boolean infectWorker(Mob worker, ServerLevel level) {
        var infection = SporeCompat.infection();
        MobEffectInstance e = infection == null ? null : worker.getEffect(infection);
        if (e == null) return false;
        // Java uses only the low five bits of an int shift count, so an uncapped amplifier of 32
        // would shift by 0 and give 80 again. Capping at 31 keeps high amplifiers at 0. Amplifier
        // 0 gives 80 ticks, 1 gives 40, 2 gives 20, 6 gives 1, and 7 or more gives 0.
        int every = 80 >> Math.min(e.getAmplifier(), 31);
        // An interval of 0 skips the modulo (which would divide by zero) and bites on every tick.
        // Otherwise it bites only when the remaining duration is a multiple of the interval.
        if (every > 0 && e.getDuration() % every != 0) return false;
        var inimical = dev.obriro.colony.SporeRules.sporeSetting(dev.obriro.colony.SporeRules.ATTACK_ANIMALS);
        // When Spore's settings say animals are attacked, the worker is spared this damage.
        if (inimical != null && Boolean.TRUE.equals(inimical.get())) return false;
        String kind = BuiltInRegistries.ENTITY_TYPE.getKey(worker.getType()).toString();
        var immune = dev.obriro.colony.SporeRules.sporeSetting(dev.obriro.colony.SporeRules.IMMUNE);
        // The immune list is matched against the worker's type id as a string.
        if (immune != null && immune.get() instanceof java.util.List<?> l && l.contains(kind)) return false;
        // The hit keeps the worker's motion.
        net.minecraft.world.phys.Vec3 cv = worker.getDeltaMovement();
        worker.hurt(infectionDamage(level), 1f);
        worker.setDeltaMovement(cv);
        return true;
    }

    /** The configured damage type. A value that will not parse or resolve
     *  bites as magic rather than not at all. */
    private static DamageSource infectionDamage(ServerLevel level) {
        ResourceLocation id = ResourceLocation.tryParse(ColonyConfig.string(ColonyConfig.SPORE_INFECTION_DAMAGE));
        if (id == null) return level.damageSources().magic();
        var key = ResourceKey.create(Registries.DAMAGE_TYPE, id);
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolder(key)
                .map(h -> new DamageSource(h))
                .orElseGet(() -> level.damageSources().magic());
    }

    // ═════════════════════════════════════════════════════════════════════
    // Joining Spore's config lists.
    // ═════════════════════════════════════════════════════════════════════

    /** Adds the configured ids to Spore's always-targeted list, in memory only.
     *  Returns the ids that were added. */
    public static List<String> joinSporesTargets() {
        // Cached lookups are dropped so the paths resolve against the configs loaded now.
        SETTINGS.clear();
        List<String> added = new ArrayList<>();
        var settings = dev.obriro.colony.SporeRules.sporeSetting(alwaysTargetedPath);
        if (!(settings != null && settings.get() instanceof List<?> list)) {
            // No editable list: nothing to join.
            return added;
        }
        // A new list is built and set, rather than the list the setting returned being changed.
        List<Object> grown = new ArrayList<>(list);
        for (String id : ColonyConfig.strings(ColonyConfig.SPORE_ALWAYS_TARGETED_ADD))
            if (!grown.contains(id)) { grown.add(id); added.add(id); }
        if (added.isEmpty()) return added;
        @SuppressWarnings("unchecked")
        var editable = (net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<Object>) settings;
        editable.set(grown);
        ObriRoMod.LOGGER.info("Spore: {} added to its '{}' setting (in memory; its file is not written), so it targets them like the colony's other units", added, alwaysTargetedPath);
        return added;
    }

    /** Adds our gas mask to the first of Spore's settings with the configured
     *  name that holds a list, in memory only. True if it was added. */
    public static boolean joinSporesGasMasks() {
        String key = ColonyConfig.string(ColonyConfig.SPORE_GAS_MASKS_SETTING);
        String modId = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        if (key.isBlank() || !ModList.get().isLoaded(modId)) return false;
        String ours = ObriRoMod.id("gas_mask").toString();
        for (ModConfig config : ModConfigs.getModConfigs(modId)) {
            if (!(config.getSpec() instanceof ModConfigSpec spec) || !spec.isLoaded()) continue;
            var setting = named(spec.getValues(), key);
            if (setting == null || !(setting.get() instanceof List<?> list)) continue;
            // Stops at the first list found. If our mask is already there, no other config is
            // tried.
            if (list.contains(ours)) return false;
            List<Object> grown = new ArrayList<>(list);
            grown.add(ours);
            @SuppressWarnings("unchecked")
            var editable = (net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<Object>) setting;
            editable.set(grown);
            ObriRoMod.LOGGER.info("Spore: {} added to its '{}' setting (in memory; its file is not written)", ours, key);
            return true;
        }
        return false;
    }

    /** The first setting named {@code key} anywhere in the config tree. */
    @Nullable
    private static ModConfigSpec.ConfigValue<?> named(UnmodifiableConfig values, String key) {
        for (var e : values.valueMap().entrySet()) {
            // The match is on an entry's own name at any depth, not on a full path. A value at
            // this level is checked before descending into a subsection.
            if (e.getValue() instanceof ModConfigSpec.ConfigValue<?> v && e.getKey().equals(key)) return v;
            if (e.getValue() instanceof UnmodifiableConfig sub) {
                ModConfigSpec.ConfigValue<?> v = named(sub, key);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The resolved settings, keyed "mod|path". */
    private static final Map<String, ModConfigSpec.ConfigValue<?>> SETTINGS = new HashMap<>();

    /** A setting of the Spore mod by its dotted path, or null if the mod or the
     *  setting is absent. */
    @Nullable
    static ModConfigSpec.ConfigValue<?> sporeSetting(String path) {
        String modId = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        if (path.isBlank() || !ModList.get().isLoaded(modId)) return null;
        String key = modId + "|" + path;
        // Only hits are cached. A missing setting returns null and is searched again on the next
        // call.
        if (SETTINGS.containsKey(key)) return SETTINGS.get(key);
        // The dot is escaped because split takes a regex. "Targeting Tasks.Mobs ALWAYS Targeted"
        // becomes two parts.
        List<String> parts = List.of(path.split("\\."));
        for (ModConfig config : ModConfigs.getModConfigs(modId)) {
            if (!(config.getSpec() instanceof ModConfigSpec spec) || !spec.isLoaded()) continue;
            if (spec.getValues().get(parts) instanceof ModConfigSpec.ConfigValue<?> value) {
                SETTINGS.put(key, value);
                return value;
            }
        }
        return null;
    }

    /** Forgets the resolved settings. */
    public static void forgetSettingsForTests() { SETTINGS.clear(); }

    // ═════════════════════════════════════════════════════════════════════
    // Spore tendrils that come near the colony's storage.
    // ═════════════════════════════════════════════════════════════════════

    /** Entities of a tendril type seen joining the world.
     *  Weak: a dead body clears itself. */
    private static final Set<Entity> TENDRILS =
            Collections.newSetFromMap(new WeakHashMap<>());
    // The whip's dust colours: the rope, and sap along it.
    private static final Vector3f TENDRIL = new Vector3f(0.18f, 0.08f, 0.24f);
    private static final Vector3f SAP = new Vector3f(0.588f, 0.643f, 0.235f);

    public static void joined(Entity entity) {
        if (tendril(entity)) TENDRILS.add(entity);
    }

    private static Set<EntityType<?>> tendrilTypes = Set.of();
    private static List<?> seenTendrilIds;

    /** Is this entity one of the configured tendril types? */
    static boolean tendril(Entity entity) {
        var ids = ColonyConfig.strings(ColonyConfig.SPORE_TENDRIL_MOBS);
        if (ids != seenTendrilIds && !ids.equals(seenTendrilIds)) {
            var out = new ReferenceOpenHashSet<EntityType<?>>();
            for (String id : ids) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl != null) BuiltInRegistries.ENTITY_TYPE.getOptional(rl).ifPresent(out::add);
            }
            tendrilTypes = out;
            seenTendrilIds = ids;
        }
        return !tendrilTypes.isEmpty() && tendrilTypes.contains(entity.getType());
    }

    /**
     * Whip away each tendril that has come within reach of the seat or the
     * colony's storage; near the seat, infested chests around it count too.
     *
     * @return how many tendrils the core struck down this pass
     */
    public static int whipTendrils(CoreBlockEntity core, ServerLevel level) {
        if (TENDRILS.isEmpty()) return 0;
        double reach = ColonyConfig.get(ColonyConfig.SPORE_WHIP_REACH);
        if (reach <= 0 || core.colonyOver()) return 0;
        BlockPos home = core.seat();
        // Beyond reach plus 9 blocks from the seat, the infested-chest scan is not used. For
        // example, reach 4 gives a ring of 13, compared squared against 169.
        double ring = reach + 9.0;
        int whipped = 0;
        List<BlockPos> near = null;
        boolean nearFor = false;
        // The loop walks a snapshot because entries are removed from the set inside it.
        for (Entity tendril : List.copyOf(TENDRILS)) {
            // Removed entities, and types no longer configured as tendrils, are dropped from
            // tracking.
            if (tendril.isRemoved() || !tendril(tendril)) { TENDRILS.remove(tendril); continue; }
            // Tendrils in other levels are skipped but stay tracked for their own level's cores.
            if (tendril.level() != level) continue;
            boolean close = tendril.distanceToSqr(Vec3.atCenterOf(home)) <= ring * ring;
            // the ring scan is only read once a tendril is close to the seat
            if (near == null || (close && !nearFor)) { near = guarded(core, level, close); nearFor = close; }
            for (BlockPos chest : near) {
                if (tendril.distanceToSqr(Vec3.atCenterOf(chest)) <= reach * reach) {
                    whip(core, level, tendril, chest);
                    // Each tendril is whipped at most once, at the first guarded position in
                    // reach.
                    TENDRILS.remove(tendril);
                    whipped++;
                    break;
                }
            }
        }
        return whipped;
    }

    /** The positions a whip guards: the colony's storage and the seat, and with
     *  {@code homeScan} every infested chest within 8 blocks (3 vertically) of
     *  the seat. */
    private static List<BlockPos> guarded(CoreBlockEntity core, ServerLevel level, boolean homeScan) {
        List<BlockPos> out = new ArrayList<>(core.colonyStoragePositions());
        BlockPos seat = core.seat();
        out.add(seat);
        if (homeScan) {
            for (BlockPos p : BlockPos.betweenClosed(seat.offset(-8, -3, -8), seat.offset(8, 3, 8))) {
                // betweenClosed reuses one mutable position, so each kept position must be an
                // immutable copy. The scan reads 17 by 7 by 17 blocks, which is 2023 positions.
                if (level.getBlockState(p).is(ModBlocks.INFESTED_CHEST)) out.add(p.immutable());
            }
        }
        return out;
    }

    /** Draw the strike as dust along the line from the seat to the tendril,
     *  play its sounds, and discard the tendril. */
    private static void whip(CoreBlockEntity core, ServerLevel level, Entity tendril, BlockPos struck) {
        Vec3 from = Vec3.atCenterOf(core.seat()).add(0, 0.6, 0);
        Vec3 to = tendril.getBoundingBox().getCenter();
        // The rope has three dust points per block, clamped to between 4 and 96. A 10-block whip
        // gives 30 points, a 1-block whip gives 4, and a 40-block whip gives 96.
        int steps = Math.max(4, Math.min(96, (int) (from.distanceTo(to) * 3)));
        for (int i = 1; i <= steps; i++) {
            // Counting from 1 leaves the seat itself bare and ends exactly on the tendril.
            Vec3 p = from.lerp(to, i / (double) steps);
            level.sendParticles(new DustParticleOptions(TENDRIL, 1.1f),
                    p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
            if (i % 3 == 0)
                level.sendParticles(new DustParticleOptions(SAP, 0.7f),
                        p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
        }
        level.playSound(null, core.seat(),
                SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.BLOCKS, 1.0f, 0.5f);
        level.playSound(null, tendril.getX(), tendril.getY(), tendril.getZ(),
                SoundEvents.SCULK_BLOCK_BREAK,
                SoundSource.BLOCKS, 0.8f, 1.3f);
        dev.obriro.ObriRoMod.LOGGER.info("Core at {}: whipped a Spore tendril away at {} (it came within reach of {})", core.seat().toShortString(), tendril.blockPosition().toShortString(), struck.toShortString());
        tendril.discard();
    }
}
