package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModEntities;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Places colony creatures the way their creative eggs do: each one joins the
 * nearest fitting Core Tree if one stands in reach, else stands alone.
 */
public final class ColonyCreativeEggs {
    /** How far an egg looks for a Core Tree - 12 chunks. */
    public static final int REACH = 192;

    private ColonyCreativeEggs() {
    }

    /** The nearest Core Tree passing the given test within the eggs' reach. */
    public static Optional<CoreBlockEntity> nearest(ServerLevel level, BlockPos at, Predicate<CoreBlockEntity> fits) {
        // Colonies that are over never count. Distance is horizontal only and compared squared:
        // 192 * 192 = 36864. Ties in distance go to the lower coreId, so the pick does not depend
        // on index order.
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver() && fits.test(core)
                        && ColonySubCores.horizontalSqr(core.seat(), at) <= (double) REACH * REACH)
                .min(Comparator.<CoreBlockEntity>comparingDouble(core -> ColonySubCores.horizontalSqr(core.seat(), at))
                        .thenComparing(CoreBlockEntity::coreId));
    }

    /** A Core Tree worm - only in Stage 4+, and only of a colony with a Core Tree to serve. */
    public static boolean worm(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        // Stage is compared by phase number, so any phase numbered at or above REVELATION passes.
        Optional<CoreBlockEntity> core = nearest(level, at, found -> found.phase().number() >= ColonyPhase.REVELATION.number());
        if (core.isEmpty()) {
            tell(player, "A worm needs its Core Tree: no living Core Tree in Stage 4 or later within 12 chunks");
            return false;
        }
        // The worm goes one block below the clicked spot. Its heading is the facing's horizontal
        // index moved on by one, wrapping 3 to 0.
        CoreWormEntity worm = core.get().worms().adopt(core.get(), level, at.below(), (facing.get2DDataValue() + 1) % 4);
        // adopt gives null when it declines; the player then gets no message.
        if (worm == null) {
            return false;
        }
        tell(player, "A worm of the Core Tree at " + core.get().seat().toShortString());
        return true;
    }

    /** A mite, placed at the centre of the block. */
    public static boolean mite(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null) {
            return false;
        }
        // A mite is never tied to a Core Tree and is not tagged as alone.
        mite.moveTo(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, facing.toYRot(), 0);
        return level.addFreshEntity(mite);
    }

    public static boolean vine(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        // Vines and guardians are placed without the alone tag and without any Core Tree lookup.
        return summoned(level, ModEntities.WRAPPING_VINE.create(level), at, facing);
    }

    public static boolean guardian(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        return summoned(level, ModEntities.GUARDIAN.create(level), at, facing);
    }

    /** A SubCore Tree settles into the tree in range taking followers, else stands alone. */
    public static boolean subCore(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        Optional<CoreBlockEntity> taker = ColonySubCores.takerOf(level, at);
        if (taker.isPresent()) {
            // A null from adoptStanding means the tree refused the SubCore, so no fallback to a
            // lone one is tried.
            boolean stood = taker.get().subCores().adoptStanding(taker.get(), level, at) != null;
            if (stood) {
                tell(player, "A SubCore Tree of the Core Tree at " + taker.get().seat().toShortString());
            }
            return stood;
        }
        tell(player, "No hatched Core Tree within 12 to " + ColonySubCores.maxOut() + " blocks: a SubCore Tree of no colony");
        // Only reached when no taker exists. A refused adoption above never gets here.
        return alone(level, ModEntities.SUB_CORE.create(level), at, facing);
    }

    /** A heart always stands alone. */
    public static boolean heart(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        tell(player, "A heart of no colony (a colony's heart is in its hatched egg)");
        return alone(level, ModEntities.HEART.create(level), at, facing);
    }

    /** An Ascended Tree, formed from a throwaway zombie body - of the nearest
     *  hatched Core Tree if one is in reach, else of no colony. */
    public static boolean carcass(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        Zombie body =
                EntityType.ZOMBIE.create(level);
        if (body == null) {
            return false;
        }
        // The zombie is only a template for the Ascended Tree. It is never added to the level.
        body.moveTo(Vec3.atBottomCenterOf(at), facing.toYRot(), 0);
        Optional<CoreBlockEntity> core = nearest(level, at, CoreBlockEntity::hatched);
        // Both paths give the formed cell, or null when nothing was formed.
        BlockPos cell = core.isPresent()
                ? core.get().carcasses().form(core.get(), level, body)
                : ColonyCarcasses.layAlone(level, body);
        // The template body is discarded whether or not forming worked.
        body.discard();
        if (cell != null) {
            tell(player, core.map(found -> "An Ascended Tree of the Core Tree at " + found.seat().toShortString())
                    .orElse("An Ascended Tree of no colony (no hatched Core Tree within 12 chunks)"));
        }
        return cell != null;
    }

    /** A Growth enclosing a fresh worker, tied to the nearest Core Tree if one is in reach. */
    public static boolean growth(ServerLevel level, BlockPos at, Direction facing, @Nullable Player player) {
        CoreWorkerEntity worker =
                ModEntities.WORKER.create(level);
        if (worker == null) {
            return false;
        }
        worker.moveTo(Vec3.atBottomCenterOf(at), facing.toYRot(), 0);
        // Any living Core Tree in reach will do, whatever its stage or hatching. With none, the
        // worker keeps whatever core position it already had.
        nearest(level, at, found -> true).ifPresent(core -> worker.obriRo$setCorePos(core.seat()));
        CoreGrowthEntity growth =
                CoreGrowthEntity.enclose(level, worker, worker.obriRo$getCorePos());
        // Only the Growth is added to the level; the worker exists inside it.
        return growth != null && level.addFreshEntity(growth);
    }

    private static boolean summoned(ServerLevel level, @Nullable Entity body, BlockPos at, Direction facing) {
        if (body == null) {
            return false;
        }
        body.moveTo(Vec3.atBottomCenterOf(at), facing.toYRot(), 0);
        return level.addFreshEntity(body);
    }

    private static boolean alone(ServerLevel level, @Nullable Entity body, BlockPos at, Direction facing) {
        if (body == null) {
            return false;
        }
        body.moveTo(Vec3.atBottomCenterOf(at), facing.toYRot(), 0);
        // This tag is the only mark that the creature belongs to no colony.
        body.addTag("core_colony_alone");
        return level.addFreshEntity(body);
    }

    private static void tell(@Nullable Player player, String text) {
        if (player != null) {
            // The true flag shows the text in the action bar rather than in chat.
            player.displayClientMessage(Component.literal(text), true);
        }
    }
}
