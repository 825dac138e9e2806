package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks how many living veins each player has broken or set on fire. Past the nearby threshold, the
 * colony's units near the vein turn on the player for a while; past the colony threshold, the whole
 * colony is angry at them. Counts fade over time.
 */
public final class ColonyVeinAnger {
    /** Vein count at which nearby units turn on the player; 0 = off. **/
    public static int nearbyAt() { return ColonyDifficulty.angerAt(ColonyConfig.get(ColonyConfig.VEIN_ANGER_NEARBY)); }

    public static int nearbyBlocks() { return ColonyConfig.get(ColonyConfig.VEIN_ANGER_NEARBY_BLOCKS); }

    /**
     * The log divides this by 20 to print seconds.
     */
    public static long nearbyTicks() { return ColonyConfig.ticks(ColonyConfig.VEIN_ANGER_NEARBY_SECONDS); }

    /** Vein count at which the whole colony turns on the player; 0 = off. **/
    public static int colonyAt() { return ColonyDifficulty.angerAt(ColonyConfig.get(ColonyConfig.VEIN_ANGER_COLONY)); }

    /** Ticks for one counted vein to fade; 0 = counts never fade. **/
    public static long fadeTicks() { return ColonyConfig.get(ColonyConfig.VEIN_ANGER_FADE_MINUTES) * 1200L; }

    /**
     * veins is the count as of game time at. One vein fades for every full fadeTicks since then.
     */
    private record Count(int veins, long at) {
        int now(final long time) {
            final long fade = ColonyVeinAnger.fadeTicks();
            // A fade of 0 or less means counts never fade. A time at or before the stamp also
            // returns the stored count.
            if (fade <= 0 || time <= at) return veins;
            // Example: 3 veins, fade 6000 and 13000 ticks elapsed give 3 - 13000/6000 = 3 - 2 = 1,
            // never below 0.
            return (int) Math.max(0, veins - (time - at) / fade);
        }
    }

    /** Nearby anger at one player: until when it lasts and which units take part. **/
    private static final class Nearby {
        long until;
        final java.util.Set<java.util.UUID> units = new java.util.HashSet<>();
    }

    private final Map<java.util.UUID, Count> counts = new HashMap<>();
    private final Map<java.util.UUID, Nearby> nearby = new HashMap<>();

    public int count(final Player player, final long now) {
        final Count count = counts.get(player.getUUID());
        return count == null ? 0 : count.now(now);
    }

    public boolean anyNearby() { return !nearby.isEmpty(); }

    /** Whether the unit is one of those turned on the player by nearby anger that has not run out yet. **/
    public boolean angersUnit(final Player player, final net.minecraft.world.entity.Mob unit) {
        if (nearby.isEmpty() || player.isCreative() || player.isSpectator()) return false;
        final Nearby anger = nearby.get(player.getUUID());
        if (anger == null) return false;
        // Expired anger is dropped here on lookup as well as in hurt.
        if (unit.level().getGameTime() > anger.until) { nearby.remove(player.getUUID()); return false; }
        return anger.units.contains(unit.getUUID());
    }

    /** Each player mapped to the game time their nearby anger runs out. **/
    public Map<java.util.UUID, Long> nearbyUntil() {
        final Map<java.util.UUID, Long> until = new HashMap<>();
        nearby.forEach((player, anger) -> until.put(player, anger.until));
        return until;
    }

    public void forgive(final Player player) { nearby.remove(player.getUUID()); }

    public void hurt(final CoreBlockEntity core, final ServerLevel level, final BlockPos pos, final Player player, final String how) {
        if (player.isCreative() || player.isSpectator() || core.colonyOver()) return;
        final long now = level.getGameTime();
        // Faded counts and expired nearby anger are pruned on every hurt, so the maps keep only
        // players who are still active.
        counts.values().removeIf(count -> count.now(now) <= 0);
        nearby.values().removeIf(anger -> now > anger.until);
        // The faded count plus one is stored with a fresh stamp, so fading restarts from now.
        // Example: 2 veins faded to 1 are stored as 2 at now.
        final int veins = count(player, now) + 1;
        counts.put(player.getUUID(), new Count(veins, now));
        final int near = nearbyAt();
        final int colony = colonyAt();
        // The colony threshold is checked first and also applies nearby anger. The nearby branch
        // runs only below the colony threshold or when it is off.
        if (colony > 0 && veins >= colony) {
            // Read before angerAtForVeins so the log line is written only the first time the
            // colony turns.
            final boolean already = core.isAngryAt(player);
            angerNearby(core, level, pos, player, now);
            core.angerAtForVeins(player);
            felt(player);
            if (!already) ObriRoMod.LOGGER.info("Core at {}: {} {} its veins {} times: the whole colony is angry at them",
                    core.seat().toShortString(), player.getName().getString(), how, veins);
        } else if (near > 0 && veins >= near) {
            // Read before angerNearby adds the entry, so only the start of a new nearby anger is
            // logged. Later hurts extend it silently.
            final boolean fresh = !nearby.containsKey(player.getUUID());
            final int units = angerNearby(core, level, pos, player, now);
            felt(player);
            if (fresh) ObriRoMod.LOGGER.info("Core at {}: {} {} its veins at {} ({} in a row): {} unit(s) within {} go for them for {} s",
                    core.seat().toShortString(), player.getName().getString(), how, pos.toShortString(),
                    veins, units, nearbyBlocks(), nearbyTicks() / 20);
        }
    }

    private static void felt(final Player player) {
        if (player instanceof ServerPlayer server) ColonyAdvancements.award(server, "vein_anger");
    }

    /** Marks the colony's units within reach of the vein and sets the idle fighters among them on the player. **/
    private int angerNearby(final CoreBlockEntity core, final ServerLevel level, final BlockPos pos, final Player player, final long now) {
        // Every call pushes the end time to now plus nearbyTicks, and the unit set only grows
        // until the entry expires or the player is forgiven.
        final Nearby anger = nearby.computeIfAbsent(player.getUUID(), id -> new Nearby());
        anger.until = now + nearbyTicks();
        final double reach = nearbyBlocks();
        final Vec3 at = Vec3.atCenterOf(pos);
        // The box is inflated by reach, then the filter keeps only units within reach of the
        // vein's centre as a sphere.
        final List<net.minecraft.world.entity.Mob> found = level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                new AABB(pos).inflate(reach), candidate -> candidate.isAlive()
                        && core.ownsUnit(candidate) && candidate.distanceToSqr(at) <= reach * reach);
        // every unit found is marked before any target is set
        for (final net.minecraft.world.entity.Mob unit : found) anger.units.add(unit.getUUID());
        // Workers are marked but never given a target.
        for (final net.minecraft.world.entity.Mob unit : found) {
            if (unit instanceof dev.obriro.entity.CoreWorkerEntity) continue;
            if (unit.getTarget() != null) continue; // a unit already fighting keeps its target
            if (!CoreTargeting.shouldAttack(unit, player) || !ColonySight.mayChoose(unit, player)) continue;
            unit.setTarget(player);
        }
        return found.size();
    }

    public static boolean livingVein(final BlockState state) {
        return InfestedGroundBlock.living(state);
    }

    /** The nearest running core that knows the vein at this position. **/
    public static java.util.Optional<CoreBlockEntity> ownerOf(final ServerLevel level, final BlockPos pos) {
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver())
                .filter(core -> knows(core, pos))
                .min(java.util.Comparator.comparingDouble(core -> core.seat().distSqr(pos)));
    }

    /** Claimed, grown, laid or conduit ground, or within 16 blocks (x and z) of a sub-core standing spot or a joined carcass spot. **/
    static boolean knows(final CoreBlockEntity core, final BlockPos pos) {
        if (core.claims().claimed(pos) || core.tendrils().grew(pos) || core.laidGround(pos)
                || core.subCores().conduitAt(core, pos)) return true;
        // The check is on x and z only, so any height within 16 blocks sideways counts.
        final int around = 16;
        for (final BlockPos spot : core.subCores().standingSpots()) {
            if (Math.abs(spot.getX() - pos.getX()) <= around && Math.abs(spot.getZ() - pos.getZ()) <= around) return true;
        }
        for (final BlockPos spot : core.carcasses().joinedSpots()) {
            if (Math.abs(spot.getX() - pos.getX()) <= around && Math.abs(spot.getZ() - pos.getZ()) <= around) return true;
        }
        return false;
    }

    /** A player broke a block; counts if it was a living vein. **/
    public static void broken(final ServerLevel level, final BlockPos pos, final BlockState state, final Player player) {
        if (!livingVein(state) || player.isCreative() || player.isSpectator()) return;
        ownerOf(level, pos).ifPresent(core -> core.veinAnger().hurt(core, level, pos, player, "broke"));
    }

    /** A player lit a fire; the first owned living vein next to it counts. **/
    public static void lit(final ServerLevel level, final BlockPos fire, final Player player) {
        if (player.isCreative() || player.isSpectator()) return;
        // Only the first owned living vein around the fire counts, so one fire adds at most one
        // vein.
        for (final net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            final BlockPos cell = fire.relative(side);
            // Neighbours in unloaded chunks are skipped.
            if (!level.hasChunkAt(cell) || !livingVein(level.getBlockState(cell))) continue;
            final java.util.Optional<CoreBlockEntity> owner = ownerOf(level, cell);
            if (owner.isEmpty()) continue;
            owner.get().veinAnger().hurt(owner.get(), level, cell, player, "set fire to");
            return;
        }
    }
}
