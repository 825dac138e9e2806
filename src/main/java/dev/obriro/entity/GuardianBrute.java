/*
 * Holds static helpers that the guardian calls, and they act only when it is level 2. applyBody
 * toggles two permanent attribute modifiers, bite deals the boosted attack, breakWeak clears soft
 * blocks the guardian bumps into, and shove nudges nearby bodies. Nothing is kept here; every call
 * reads what it needs from the guardian and level passed in, so the calls need no order between
 * them.
 */
package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The rules for the level-2 guardian, the brute, taken out of {@link CoreGuardianEntity}: its
 * heavier body, its heavy bite, the weak blocks it breaks in its way and the bodies it shoves aside.
 */
final class GuardianBrute {
    /** Blocks this soft or softer are broken when they stand in its way: leaves, glass, dirt, wool. */
    static final float WEAK = 0.8F;
    /** The heavy bite does this much more than the plain bite. */
    static final double HEAVY = 1.5;
    /** How hard a heavy bite and a shove throw a body. */
    static final double BITE_THROW = 0.8, SHOVE = 0.25;
    /**
     * The fixed ids let apply test for and remove the exact modifier it added, so repeated calls
     * never stack it.
     */
    private static final AttributeModifier ARMOR = new AttributeModifier(
            ObriRoMod.id("guardian_brute_armor"), 6.0, AttributeModifier.Operation.ADD_VALUE);
    private static final AttributeModifier STEADY = new AttributeModifier(
            ObriRoMod.id("guardian_brute_steady"), 0.2, AttributeModifier.Operation.ADD_VALUE);

    /**
     * Holds static rules only.
     */
    private GuardianBrute() {
    }

    /** True for the brute — the only body these rules apply to. */
    static boolean is(CoreGuardianEntity g) {
        return g.guardianLevel() == 2;
    }

    /** Gives a brute its armour and full footing, and takes them off any other level. Safe to repeat. */
    static void applyBody(CoreGuardianEntity g) {
        apply(g.getAttribute(Attributes.ARMOR), ARMOR, is(g));
        apply(g.getAttribute(Attributes.KNOCKBACK_RESISTANCE), STEADY, is(g));
    }

    private static void apply(@Nullable AttributeInstance attribute, AttributeModifier modifier, boolean on) {
        // Returns early when the attribute is absent or when the modifier's presence already
        // matches on. For example, a brute that already has the armour id adds nothing, which is
        // what makes applyBody safe to repeat.
        if (attribute == null || attribute.hasModifier(modifier.id()) == on) return;
        if (on) attribute.addPermanentModifier(modifier);
        else attribute.removeModifier(modifier.id());
    }

    /** The heavy bite: more damage than the plain bite, and the body is thrown back. */
    static void bite(CoreGuardianEntity g, LivingEntity target) {
        // If biteDamage were 4, HEAVY 1.5 makes the hit 6. The knockback runs only when hurt
        // returns true, so a blocked hit throws nothing; the direction given points at the brute,
        // which sends the target away from it.
        if (target.hurt(g.damageSources().mobAttack(g), (float) (CoreGuardianEntity.biteDamage() * HEAVY))) {
            target.knockback(BITE_THROW, g.getX() - target.getX(), g.getZ() - target.getZ());
        }
    }

    /**
     * Breaks the weak blocks it has walked into, every fifth tick. Blocks inside the dome, under the
     * tendrils, with a fluid or a block entity, or of the colony itself are left.
     */
    static void breakWeak(CoreGuardianEntity g, ServerLevel level, @Nullable CoreBlockEntity core) {
        // Works only when sideways movement was stopped this tick, and then only one tick in five,
        // which limits the block scans.
        if (!g.horizontalCollision || g.tickCount % 5 != 0) return;
        // Probes 0.6 blocks along its yaw with pitch ignored. expandTowards grows the box on that
        // side only, and deflate leaves out cells the box merely touches.
        Vec3 ahead = Vec3.directionFromRotation(0.0F, g.getYRot()).scale(0.6);
        AABB way = g.getBoundingBox().expandTowards(ahead.x, 0.0, ahead.z).deflate(0.01);
        // The floor under its feet is never part of the way.
        way = way.setMinY(way.minY + 0.5);
        // betweenClosed hands out a reused mutable position, so cell is only read inside this pass
        // and never stored.
        for (BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(way.minX, way.minY, way.minZ),
                BlockPos.containing(way.maxX, way.maxY, way.maxZ))) {
            BlockState state = level.getBlockState(cell);
            // Passing true drops the block's items, and the guardian is named as the breaker.
            if (weak(level, core, cell, state)) level.destroyBlock(cell, true, g);
        }
    }

    private static boolean weak(ServerLevel level, @Nullable CoreBlockEntity core, BlockPos cell, BlockState state) {
        // Air, blocks holding any fluid and blocks with a block entity are never broken.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        float speed = state.getDestroySpeed(level, cell);
        // A negative destroy speed marks an unbreakable block. A block with no collision shape
        // cannot be what stopped it, so such blocks are left.
        if (speed < 0.0F || speed > WEAK || state.getCollisionShape(level, cell).isEmpty()) return false;
        if (core != null && (ColonyCarcasses.insideTheDome(core.seat(), cell) || core.tendrilsKeepOff(cell))) return false;
        // Every block whose registry namespace is core_colony is kept, whatever its hardness.
        return !"core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** Shoves the bodies it stands against aside, away from its centre; what it holds stays put. */
    static void shove(CoreGuardianEntity g, ServerLevel level) {
        // Searches 0.2 past its own box. The held and pinned bodies are excluded by id, so it
        // never shoves what it carries or pins.
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, g.getBoundingBox().inflate(0.2),
                other -> other != g && other.isPushable()
                        && other.getId() != g.heldEntityId() && other.getId() != g.pinnedEntityId())) {
            Vec3 off = new Vec3(body.getX() - g.getX(), 0.0, body.getZ() - g.getZ());
            // A body closer than 0.01 to its centre (1.0E-4 squared) gives no usable direction, so
            // the brute's facing is used instead.
            Vec3 push = off.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, g.getYRot()) : off.normalize();
            // Adds 0.25 of horizontal motion for each call while the bodies are in contact;
            // vertical motion is untouched.
            body.push(push.x * SHOVE, 0.0, push.z * SHOVE);
        }
    }
}
