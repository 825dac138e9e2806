package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Facet: Death Rush - when a colony's heart dies, its units rush back to the Core
 * and hold within {@link #radius} of it, fighting whatever they target.
 */
public final class ColonyDeathRush {
    private ColonyDeathRush() {
    }

    /** Facet: Death Rush is present (config read). */
    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.HEART_DEATH_RUSH);
    }

    /** The rush range around the core, in blocks (config read). */
    public static int radius() {
        return ColonyConfig.get(ColonyConfig.HEART_DEATH_RUSH_RADIUS);
    }

    /**
     * The core position this unit should rush to, or {@code null}. A unit that is
     * rebuilding a Core does not rush.
     */
    @Nullable
    public static BlockPos target(ServerLevel level, Mob unit, @Nullable CoreBlockEntity core) {
        BlockPos spot = heartDead(level, unit, core);
        // A unit rebuilding a Core gets null even when its heart died.
        return spot != null && !ColonyCoreRebuild.rebuilding(unit) ? spot : null;
    }

    /** The seat of the Core whose heart died for this unit - from the given Core if
     *  loaded, else from the colony's counting {@link ColonyWithering} death record.
     *  {@code null} when the facet is off, the unit is not linked to a Core, or it is
     *  withering. */
    @Nullable
    static BlockPos heartDead(ServerLevel level, Mob unit, @Nullable CoreBlockEntity core) {
        // Only units implementing CoreLinked can rush.
        if (!on() || !(unit instanceof CoreLinked linked) || ColonyWithering.withering(unit)) {
            return null;
        }
        if (core != null) {
            // A loaded Core answers directly: its seat once its colony is over, else null.
            return core.colonyOver() ? core.seat() : null;
        }
        UUID id = linked.obriRo$getCoreId();
        long now = level.getGameTime();
        // With no loaded Core, the record is looked up by the unit's core id. It counts only while
        // it is counting and not yet over at the current tick.
        return ColonyWithering.get(level).death(id)
                .filter(death -> death.counting() && !death.over(now))
                .map(ColonyWithering.Death::core)
                .orElse(null);
    }

    /**
     * True when a rushing unit may hit this entity: anything that is neither a
     * thrall nor an armor stand.
     */
    public static boolean fairGame(LivingEntity target) {
        // Armor stands and thralls are never hit; anything else living is.
        return !ColonyThralls.is(target) && !(target instanceof ArmorStand);
    }

    /**
     * The goal-side driver: a Core-less worker first tries its rebuild step; else
     * the unit keeps any fight it has, walks to {@link #target} while farther than
     * {@link #radius}, and stops navigating once within it. Returns false when the
     * unit has no rush target.
     */
    public static boolean step(Mob unit, ServerLevel level, Optional<CoreBlockEntity> core) {
        // A worker with no loaded Core tries its rebuild step first. When that step acts, the rush
        // is skipped for this tick.
        if (unit instanceof CoreWorkerEntity worker
                && core.isEmpty()
                && ColonyCoreRebuild.step(worker, level)) {
            return true;
        }
        BlockPos spot = target(level, unit, core.orElse(null));
        if (spot == null) {
            return false;
        }
        // A unit already fighting keeps its fight.
        LivingEntity fighting = unit.getTarget();
        if (fighting != null) {
            // The thought points at the enemy's position rather than at the Core.
            UnitMind.think(unit, "Its heart died: rushing to the Core, fighting " + fighting.getName().getString(), fighting.blockPosition());
            return true;
        }
        UnitMind.think(unit, "Its heart died: rushing to the Core", spot);
        double reach = radius();
        // Squared comparison to the Core's block centre. For example, a radius of 16 gives 256.
        if (unit.distanceToSqr(Vec3.atCenterOf(spot)) > reach * reach) {
            CoreMovement.moveToWorkPosition(unit, spot);
        } else if (!unit.getNavigation().isDone()) {
            unit.getNavigation().stop();
        }
        return true;
    }
}
