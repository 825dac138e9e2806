package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Ascended Tree Stage: a colony at Phase 7 or later with enough carcasses
 * and biomass reaches it once, and the mark is saved.
 *
 * While active it:
 *  - multiplies the Core Heart's total health by the configured factor;
 *  - grows every standing SubCore into a tree of the configured height;
 *  - surrounds the Core and every standing SubCore with a mist, shown as
 *    particle packets sent to nearby players, that collects the breathing
 *    bodies inside it.
 */
public final class ColonyTreeStage {

    /**
     * One fixed id, so every reapply hits the same modifier.
     */
    private static final ResourceLocation HEART_ID = ObriRoMod.id("tree_stage_health");

    /** Mist specks tried per player per puff, and their horizontal spread around the player. */
    static final int SPECKS = 30;
    /**
     * Also widens the player proximity test in puff().
     */
    static final int AROUND = 14;

    /** Radius of the seed bursts at a tree. */
    public static final double PLUME = 5.0;

    /** Test overrides for the entry bar; -1 follows the config. */
    private int needCarcasses = -1;
    /**
     * In tenths, like core.biomass().tenths().
     */
    private long needBiomass = -1;

    /** Test hook: sets both overrides. */
    public void needForTests(int carcasses, long biomassTenths) {
        // Negative values go back to the config.
        needCarcasses = carcasses;
        needBiomass = biomassTenths;
    }

    private int carcassesNow() {
        return needCarcasses >= 0 ? needCarcasses : carcassesNeeded();
    }

    private long biomassNow() {
        return needBiomass >= 0 ? needBiomass : biomassNeeded();
    }

    public static int carcassesNeeded() {
        return ColonyConfig.get(ColonyConfig.TREE_STAGE_CARCASSES);
    }

    public static long biomassNeeded() {
        return ColonyConfig.tenths(ColonyConfig.TREE_STAGE_BIOMASS);
    }

    public static double heartFactor() {
        return ColonyConfig.get(ColonyConfig.TREE_STAGE_HEART_FACTOR);
    }

    public static float treeHeight() {
        return (float) ColonyConfig.get(ColonyConfig.SUBCORE_TREE_HEIGHT);
    }

    public static int mistRadius() {
        return ColonyConfig.get(ColonyConfig.TREE_MIST_RADIUS);
    }

    public static int mistEdge() {
        // At least 1, so the fade in thickness() never divides by zero.
        return Math.max(1, ColonyConfig.get(ColonyConfig.TREE_MIST_EDGE));
    }

    private boolean reached;

    public boolean reached() {
        return reached;
    }

    /** The stage runs: reached, and the colony at the Seeding phase or later. */
    public boolean active(CoreBlockEntity core) {
        // reached persists, but the stage only runs at Seeding or later; dropping below switches
        // it off without clearing the mark.
        return reached && core.phase().number() >= ColonyPhase.SEEDING.number();
    }

    /**
     * Enters the stage once the bar is met, then corrects the heart boost and
     * the tree heights.
     */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        if (!reached && core.phase().number() >= ColonyPhase.SEEDING.number()
                && core.carcasses().count() >= carcassesNow()
                && core.biomass().tenths() >= biomassNow()) {
            enter(core, level);
        }
        // Re-applied on every plan so reloads and drifted state get corrected.
        boostHeart(core);
        growTrees(core, level);
    }

    public void enter(CoreBlockEntity core, ServerLevel level) {
        // Idempotent: the sound, log and setChanged() happen only on the first entry.
        if (reached) return;
        reached = true;
        // Marks the block entity dirty so the flag is saved.
        core.setChanged();
        BlockPos at = core.seat();
        level.playSound(null, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 3.0F, 0.6F);
        ObriRoMod.LOGGER.info("Core at {}: the Tree Stage ({} carcasses, {} biomass): its heart's"
                        + " health x{}, its SubCores grow into trees, the mist spreads {} blocks",
                at.toShortString(), core.carcasses().count(), core.biomass().tenths() / 10.0,
                heartFactor(), mistRadius());
        boostHeart(core);
        growTrees(core, level);
    }

    /** Debug force, both directions: entering grows the trees now; leaving lays them
        back down and clears the heart's multiplier. */
    public void setForDebug(CoreBlockEntity core, ServerLevel level, boolean on) {
        if (on) {
            enter(core, level);
        } else {
            // With reached cleared, active() is false, so the two calls below remove the
            // multiplier and lay the trees down.
            reached = false;
            core.setChanged();
            boostHeart(core);
            growTrees(core, level);
        }
    }

    /** Sets (or clears) the heart's total-health multiplier. */
    public void boostHeart(CoreBlockEntity core) {
        CoreHeartEntity heart = core.heart();
        if (heart == null) return;
        // ADD_MULTIPLIED_TOTAL adds factor - 1: a factor of 3 adds 2, giving three times the
        // total; inactive adds 0, so the multiplier has no effect.
        heart.healthModifier(HEART_ID, active(core) ? heartFactor() - 1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Grows (or un-grows) every standing SubCore's tree when its grown state differs
        from the target; growing plays a seed burst and a sound. */
    void growTrees(CoreBlockEntity core, ServerLevel level) {
        float target = active(core) ? treeHeight() : 0.0F;
        for (ColonySubCores.View view : core.subCores().views()) {
            if (view.state() != ColonySubCores.State.STOOD
                    || !(level.getEntity(view.id()) instanceof CoreSubCoreEntity sub) || !sub.isAlive()) continue;
            boolean grown = sub.treeHeight() > 0;
            // Acts only on a grown/ungrown change; a tree that is already grown keeps its height
            // when the configured height changes.
            if (grown == target > 0) continue;
            sub.setTreeHeight(target);
            if (target > 0) {
                // The burst sits at 60% of the tree's height.
                ColonyCarcasses.seeds(level, new Vec3(sub.getX(), sub.getY() + target * 0.6, sub.getZ()),
                        PLUME);
                level.playSound(null, sub.blockPosition(), SoundEvents.CHORUS_FLOWER_GROW,
                        SoundSource.HOSTILE, 2.0F, 0.6F);
                ObriRoMod.LOGGER.info("Core at {}: its SubCore {} grows into a tree {} blocks tall",
                        core.seat().toShortString(), sub.sideName(), target);
            }
        }
    }

    /** The mist sources: the Core's seat and every standing SubCore spot. */
    List<Vec3> middles(CoreBlockEntity core) {
        ArrayList<Vec3> out = new ArrayList<>();
        out.add(Vec3.atBottomCenterOf(core.seat()));
        for (BlockPos spot : core.subCores().standingSpots()) {
            out.add(Vec3.atBottomCenterOf(spot));
        }
        return out;
    }

    /**
     * Mist density at a point, 0 to 1: the strongest of all sources, each a
     * flat cylinder of the mist radius and half that height each way, full
     * inside and fading over the edge width.
     */
    public double thickness(CoreBlockEntity core, Vec3 at) {
        int radius = mistRadius();
        if (!active(core) || radius <= 0) return 0.0;
        // The edge never exceeds the radius. With radius 10 and edge 3, mist is full within 7
        // blocks; at 8.5 blocks k = (10 - 8.5) / 3 = 0.5.
        double edge = Math.min(mistEdge(), radius);
        double best = 0.0;
        for (Vec3 middle : middles(core)) {
            if (Math.abs(at.y - middle.y) > radius * 0.5) continue; // oblate, not a pillar
            double dx = at.x - middle.x;
            double dz = at.z - middle.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance >= radius) continue;
            // Full inside the belt, then a smooth-stepped fade across the edge.
            double k = distance <= radius - edge ? 1.0 : smooth((radius - distance) / edge);
            if (k > best) best = k;
        }
        return best;
    }

    /** Smoothstep of k clamped to [0, 1]. */
    private static double smooth(double k) {
        double c = Mth.clamp(k, 0.0, 1.0);
        // 3c² - 2c³: 0.5 gives 0.5, 0.25 gives 0.15625.
        return c * c * (3.0 - 2.0 * c);
    }

    /** Whether the block centre has any mist. */
    public boolean inMist(CoreBlockEntity core, BlockPos pos) {
        return thickness(core, Vec3.atCenterOf(pos)) > 0.0;
    }

    /** Adds every breathing body whose middle is in the mist. */
    void collect(CoreBlockEntity core, ServerLevel level, Map<UUID, LivingEntity> inside) {
        int radius = mistRadius();
        if (!active(core) || radius <= 0) return;
        for (Vec3 middle : middles(core)) {
            // The box bounds one source's cylinder; thickness at each body's mid-height decides
            // membership.
            AABB box = new AABB(middle.x - radius, middle.y - radius * 0.5, middle.z - radius,
                    middle.x + radius, middle.y + radius * 0.5, middle.z + radius);
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, box, CoreMustGrow::breathes)) {
                // putIfAbsent keeps a body covered by several sources only once.
                if (thickness(core, body.position().add(0, body.getBbHeight() * 0.5, 0)) > 0.0) inside.putIfAbsent(body.getUUID(), body);
            }
        }
    }

    /**
     * Blows the visible mist: seed bursts at every standing SubCore tree's
     * crown, and mist specks around every player near a source.
     */
    void puff(CoreBlockEntity core, ServerLevel level) {
        int radius = mistRadius();
        if (!active(core) || radius <= 0) return;
        float height = treeHeight();
        for (BlockPos spot : core.subCores().standingSpots()) {
            // Only loaded chunks get a burst.
            if (level.hasChunkAt(spot)) {
                ColonyCarcasses.seeds(level, new Vec3(spot.getX() + 0.5,
                        spot.getY() + height * 0.85, spot.getZ() + 0.5), PLUME, core.weather().condensed());
            }
        }
        List<Vec3> middles = middles(core);
        for (ServerPlayer player : level.players()) {
            boolean near = false;
            for (Vec3 middle : middles) {
                double dx = player.getX() - middle.x;
                double dz = player.getZ() - middle.z;
                // Widened by AROUND because specks land up to 14 blocks from the player, so a
                // player just outside the mist still sees it.
                double reach = radius + AROUND;
                if (dx * dx + dz * dz <= reach * reach && Math.abs(player.getY() - middle.y) <= radius * 0.5 + AROUND) { near = true; break; }
            }
            if (near) mistAround(level, player, at -> thickness(core, at), core.weather().condensed());
        }
    }

    /** Sends mist specks to one player around them, kept by the given density. */
    public static void mistAround(ServerLevel level, ServerPlayer player,
            ToDoubleFunction<Vec3> thickness) {
        mistAround(level, player, thickness, 0.0F);
    }

    /** As above; condensation ([0,1]) adds specks and drops some of them onto the ground. */
    public static void mistAround(ServerLevel level, ServerPlayer player,
            ToDoubleFunction<Vec3> thickness, float condensed) {
        SimpleParticleType seed = ModParticles.MIASMA_SEED;
        float c = Math.max(0f, Math.min(1f, condensed));
        // From 30 tries when dry up to 90 when fully condensed; 0.5 gives 60.
        int tries = (int) Math.round(SPECKS * (1.0 + 2 * c));
        for (int i = 0; i < tries; i++) {
            double x = player.getX() + (level.random.nextDouble() * 2 - 1) * AROUND;
            double z = player.getZ() + (level.random.nextDouble() * 2 - 1) * AROUND;
            // Heights from 2 below the player's feet to 7 above.
            double y = player.getY() - 2 + level.random.nextDouble() * 9;
            double k = thickness.applyAsDouble(new Vec3(x, y, z));
            // Each speck is kept with probability equal to the density; no mist, no speck.
            if (k <= 0 || level.random.nextDouble() >= k) continue;
            // Condensed specks settle just above the ground below, when there is one.
            if (c > 0f && level.random.nextFloat() < c) {
                double ground = ColonyWeather.groundTop(level, x, y, z, 16);
                // NEGATIVE_INFINITY means groundTop() found no ground, and the speck stays in the
                // air.
                if (ground != Double.NEGATIVE_INFINITY) {
                    // Sent only to this player.
                    level.sendParticles(player, seed, false, x, ground + 0.45, z, 1, 0.8, 0.2, 0.8, 0.0);
                    continue;
                }
            }
            level.sendParticles(player, seed, false, x, y, z, 1, 0.8, 0.5, 0.8, 0.0);
        }
    }

    public String status(CoreBlockEntity core) {
        if (!reached) {
            // Integer division drops the tenths: 125 tenths shows as 12.
            return "the Tree Stage at " + carcassesNow() + " " + ColonyNames.plural("Ascended Tree")
                    + " (" + core.carcasses().count() + " now) and " + biomassNow() / 10 + " biomass";
        }
        if (!active(core)) return "the Tree Stage (off below Phase 7)";
        return "the Tree Stage: the heart's health x" + heartFactor() + ", "
                + core.subCores().standing() + " SubCore Tree(s) grown tall, mist "
                + mistRadius() + " blocks round the Core Tree and each tree";
    }

    public void save(CompoundTag tag) {
        // Written only when reached; getBoolean on a missing key reads false, so an unreached
        // colony loads unreached.
        if (reached) tag.putBoolean("treeStage", true);
    }

    public void load(CompoundTag tag) {
        reached = tag.getBoolean("treeStage");
    }
}
