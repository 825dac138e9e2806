package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Lets arrows pass through entities they should not hit: colony creatures' arrows through what
 * their owner would not attack, and any arrow through things that take no arrows.
 */
@EventBusSubscriber(modid = "core_colony")
public final class ColonyArrows {
    private ColonyArrows() {}

    /** The entity ids each arrow has already met, kept separately on server and client. */
    private static final java.util.Map<net.minecraft.world.entity.projectile.AbstractArrow, java.util.Set<Integer>> GLANCED_SERVER =
        new java.util.WeakHashMap<>();
    private static final java.util.Map<net.minecraft.world.entity.projectile.AbstractArrow, java.util.Set<Integer>> GLANCED_CLIENT =
        new java.util.WeakHashMap<>();

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        // Only arrows are handled; other projectiles always hit normally.
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        // Only entity hits; block hits are left alone.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!fliesThrough(arrow, hit.getEntity())) return;

        // A cancelled impact is ignored, so the arrow keeps flying through the entity.
        event.setCanceled(true);
        // On the server, mark the arrow so its motion is synced to clients.
        if (!arrow.level().isClientSide()) arrow.hasImpulse = true;
    }

    /** Whether the entity takes no arrows: an arrow-proof turret, a withering entity, a flower head, or a carcass the arrow cannot hurt. */
    static boolean takesNoArrow(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity target) {
        if (target instanceof dev.obriro.entity.CoreTurretEntity turret && turret.takesNoArrows()) return true;
        if (ColonyWithering.withering(target)) return true;
        if (target instanceof dev.obriro.entity.FlowerHeadEntity) return true;
        if (target instanceof dev.obriro.entity.InfectedCarcassEntity) {
            Entity owner = arrow.getOwner();
            // Without an owner, the arrow itself counts as the attacker.
            return !dev.obriro.entity.InfectedCarcassEntity.hurtsIt(
                arrow.damageSources().arrow(arrow, owner != null ? owner : arrow));
        }
        return false;
    }

    /** Whether the arrow should pass through the entity instead of hitting it. */
    public static boolean fliesThrough(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity target) {
        // A part stands for the entity it belongs to.
        Entity body = target instanceof PartEntity<?> part ? part.getParent() : target;

        // The spared test uses the parent, so any part of a spared entity is spared too.
        boolean ours = spared(arrow, body);
        // With the config on, a spared target is passed through on every contact, including the
        // first.
        if (ours && ColonyConfig.get(ColonyConfig.OWN_ARROWS_FLY_THROUGH)) return true;
        // A target that is neither spared nor arrow-proof is a normal hit every time.
        if (!ours && !takesNoArrow(arrow, body)) return false;
        // Otherwise the first contact with an entity is a hit and later contacts pass through.
        java.util.Map<net.minecraft.world.entity.projectile.AbstractArrow, java.util.Set<Integer>> glanced =
            arrow.level().isClientSide() ? GLANCED_CLIENT : GLANCED_SERVER;
        // The set is keyed by the parent's id, so contacts with two parts of one entity count as
        // one. add returns false for an id already met, and that contact passes through.
        return !glanced.computeIfAbsent(arrow, a -> new java.util.HashSet<>()).add(body.getId());
    }

    /**
     * Whether the arrow was shot by a colony-linked mob at a living thing it would not attack; the
     * client, which cannot ask the targeting rules, treats every colony-linked target as spared.
     */
    static boolean spared(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity target) {
        Entity shooter = arrow.getOwner();
        // An arrow with no owner, or one shot by a non-mob, is never spared.
        if (!(shooter instanceof net.minecraft.world.entity.Mob mob)) return false;
        if (!(mob instanceof dev.obriro.colony.CoreLinked) || !(target instanceof LivingEntity)) return false;
        return arrow.level().isClientSide()
            ? target instanceof dev.obriro.colony.CoreLinked
            : !dev.obriro.colony.CoreTargeting.shouldAttack(mob, (LivingEntity) target);
    }
}
