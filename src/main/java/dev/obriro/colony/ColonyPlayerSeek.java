/*
 * Lets a mob pick a nearby huntable player to follow, with the decision kept on the mob as a saved
 * Seek attachment. seeks returns a hunt that still holds, or else rolls once for a newly noticed
 * player: a yes stores the player's id, a no stores a game time until which players are ignored.
 * hunted checks the stored id again on each call, dropHuntIfGone clears a stale one, keepOn moves
 * the mob toward the player, and sick runs these in order for a sick mob's once-a-second turn.
 */
package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jetbrains.annotations.Nullable;

/**
 * Thralls and sick mobs seeking out survival and adventure players: when one is noticed the mob
 * rolls its chance, and a yes keeps it on that player's trail while a no makes it ignore players
 * for a while. The hunt and the pause are kept on the mob ({@link #SEEK}).
 */
public final class ColonyPlayerSeek {
    /** The player hunted, if any, and the game time until which players are ignored. */
    record Seek(Optional<UUID> hunted, long ignoreUntil) {
        /**
         * hunted is saved as an optional field, left out when empty, and ignoreUntil as a required
         * long.
         */
        static final Codec<Seek> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.optionalFieldOf("hunted").forGetter(Seek::hunted),
                Codec.LONG.fieldOf("ignoreUntil").forGetter(Seek::ignoreUntil)
        ).apply(instance, Seek::new));
    }

    /**
     * The default has no hunt and ignoreUntil 0, which is never ahead of the game time, so nothing
     * is ignored.
     */
    public static final AttachmentType<Seek> SEEK = AttachmentType.builder(() -> new Seek(Optional.empty(), 0L))
            .serialize(Seek.CODEC)
            .build();

    /** A thrall's chance to seek a noticed player, and a sick mob's. */
    static final double THRALL_CHANCE = 0.5;
    static final double SICK_CHANCE = 0.25;
    /** Thirty seconds of ignoring players after a no. */
    static final int RETRY_TICKS = 600;

    private ColonyPlayerSeek() {
    }

    /** A player that can be hunted: alive, in survival or adventure. */
    public static boolean huntable(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /** Drops a hunt whose player is gone, no longer huntable or too far; true when one was dropped. */
    public static boolean dropHuntIfGone(Mob mob) {
        // hasData lets a mob with no attachment skip the check without being given one.
        if (!mob.hasData(SEEK)) return false;
        Seek seek = mob.getData(SEEK);
        // Nothing to drop when no one is hunted, or when hunted still finds the player valid.
        if (seek.hunted().isEmpty() || hunted(mob) != null) return false;
        // Only the hunt is cleared; any pause already set is kept.
        mob.setData(SEEK, new Seek(Optional.empty(), seek.ignoreUntil()));
        return true;
    }

    /** The player to follow: the one hunted, or a newly noticed one that wins the roll. */
    public static @Nullable Player seeks(Mob mob) {
        Player hunted = hunted(mob);
        if (hunted != null) return hunted;
        // While the pause runs, and for a mob that cannot walk a path, no new player is rolled
        // for.
        if (ignoringTicks(mob) > 0 || !(mob instanceof PathfinderMob)) return null;
        Player near = nearest(mob);
        if (near == null) return null;
        // A thrall's chance is 0.5, so about half its rolls are a yes; a sick mob's is 0.25.
        boolean yes = mob.getRandom().nextDouble() < chance(mob);
        // A yes clears any pause; a no sets game time plus 600 ticks, so a mob that rolls no at
        // tick 1000 ignores players until tick 1600.
        mob.setData(SEEK, new Seek(yes ? Optional.of(near.getUUID()) : Optional.empty(),
                yes ? 0L : mob.level().getGameTime() + retryTicks()));
        return yes ? near : null;
    }

    /** Walks on toward the player. */
    public static void keepOn(Mob mob, Player player) {
        mob.getLookControl().setLookAt(player, 30.0F, 30.0F);
        // A mob that cannot walk a path only turns to look.
        if (mob instanceof PathfinderMob walker) stepTo(walker, player.position(), 1.0);
    }

    /** Each second of a mob sick with The Core Must Grow: it seeks players too. */
    public static void sick(Mob mob) {
        // The result is not needed here: seeks checks the hunt again through hunted.
        dropHuntIfGone(mob);
        Player player = seeks(mob);
        if (player != null) keepOn(mob, player);
    }

    public static @Nullable Player hunted(Mob mob) {
        if (!mob.hasData(SEEK)) return null;
        UUID id = mob.getData(SEEK).hunted().orElse(null);
        // getPlayerByUUID searches only the mob's own level, so a player in another dimension
        // counts as gone.
        Player player = id == null ? null : mob.level().getPlayerByUUID(id);
        // Example: a range of 32 keeps a hunt out to 48 blocks; the squared distance is compared
        // with 48 squared, 2304.
        double far = range() * 1.5;
        return player != null && huntable(player) && player.distanceToSqr(mob) <= far * far ? player : null;
    }

    /** The pause left after a failed roll, in ticks. */
    public static long ignoringTicks(Mob mob) {
        // Clamped at zero, so an ignoreUntil already passed reads as no pause.
        return mob.hasData(SEEK) ? Math.max(0L, mob.getData(SEEK).ignoreUntil() - mob.level().getGameTime()) : 0L;
    }

    /** How far a player is noticed, in blocks; a hunt is dropped past half again as far. */
    public static int range() {
        return ColonyConfig.get(ColonyConfig.THRALL_SEEK_PLAYER_RANGE);
    }

    /** The nearest huntable player in range. */
    public static @Nullable Player nearest(Mob mob) {
        // A range of 0 or less turns noticing off entirely.
        return range() <= 0 ? null : mob.level().getNearestPlayer(mob.getX(), mob.getY(), mob.getZ(), (double) range(),
                entity -> entity instanceof Player player && huntable(player));
    }

    /** The chance, as a fraction, that the mob seeks a player it notices. */
    public static double chance(Mob mob) {
        return ColonyThralls.is(mob) ? THRALL_CHANCE : SICK_CHANCE;
    }

    public static int retryTicks() {
        return RETRY_TICKS;
    }

    /** Whether the animal walks by its brain rather than by goals. */
    public static boolean brainWalks(Animal animal) {
        // An animal with no goals registered is taken to walk by its brain.
        return animal.goalSelector.getAvailableGoals().isEmpty();
    }

    /** A step toward the aim: a brain's walk target, or a path. */
    public static void stepTo(PathfinderMob mob, Vec3 aim, double speed) {
        if (mob instanceof Animal animal && brainWalks(animal)) {
            // Brain walkers get a WALK_TARGET memory that counts as reached within 1 block; other
            // mobs are sent along their navigation path.
            mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(aim, (float) speed, 1));
        } else {
            mob.getNavigation().moveTo(aim.x, aim.y, aim.z, speed);
        }
    }
}
