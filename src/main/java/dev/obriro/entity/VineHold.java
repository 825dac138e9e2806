/*
 * Pure static helpers for a body held by a vine. target picks a spot beside the hold where the
 * body's box fits, and pull turns the gap to that spot into a capped motion. angle, turnToward and
 * guideLook keep the view near the direction given by away, which supplies the unit vector the
 * others expect. unweigh and weigh switch gravity off and back on, and they share state only
 * through an entity tag, so a body that was already floating before the hold still floats after
 * release.
 */
package dev.obriro.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** How a vine holds a body: where it hangs, how it is drawn there, and where its view may turn. */
public final class VineHold {
    /**
     * The tag marks only bodies whose gravity this class switched off, so weigh never gives weight
     * to one that floated on its own.
     */
    private static final String UNWEIGHED = "core_colony_unweighed";
    /**
     * For example, a still body 2 blocks from its target gets a half-gap step of 1.0, which is cut
     * to 0.8. At 1 block off the step is 0.5 and is kept as it is.
     */
    private static final double MAX_PULL = 0.8;    // blocks per tick

    private VineHold() {
    }

    /**
     * Where a held body of this width goes: the hold spot, swaying slowly with the game time,
     * moved out from the vine and then up until its box clears the blocks.
     */
    public static Vec3 target(Level level, Vec3 holdSpot, Vec3 away, float bodyWidth, long time) {
        // The sway is at most 0.04 blocks, with a period of about 52 ticks (2π / 0.12). (-away.z,
        // away.x) is away turned a quarter about the vertical, so the spot swings across the away
        // direction, not toward or from the vine.
        double sway = Math.sin(time * 0.12) * 0.04;
        Vec3 spot = holdSpot.add(-away.z * sway, 0.0, away.x * sway);
        double half = bodyWidth / 2.0;
        // The search tries heights 0, 0.5 and 1, lowest first, and for each one five outward steps
        // from 0 to 1 block, nearest first. The first free box is therefore the lowest and closest
        // one. Each box is at least 0.5 tall even for a thin body. If all 15 boxes are blocked,
        // the swayed spot is used anyway.
        for (double up = 0.0; up <= 1.0; up += 0.5) {
            for (double out = 0.0; out <= 1.0; out += 0.25) {
                Vec3 at = spot.add(away.scale(out)).add(0.0, up, 0.0);
                AABB box = new AABB(at.x - half, at.y, at.z - half, at.x + half, at.y + Math.max(bodyWidth, 0.5), at.z + half);
                if (level.noCollision(box)) return at;
            }
        }
        return spot;
    }

    /** The horizontal unit direction pointing away from the vine; east when there is none. */
    public static Vec3 away(Vec3 fromVine) {
        Vec3 flat = new Vec3(fromVine.x, 0.0, fromVine.z);
        // A near-vertical input, with squared horizontal length under 1e-6, cannot be normalized
        // reliably, so east is used instead.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    /** The motion that draws a body at {@code position} toward {@code target}, half the gap a tick. */
    public static Vec3 pull(Vec3 position, Vec3 motion, Vec3 target) {
        // A tenth of the current motion is kept, so some momentum carries over into the pull.
        Vec3 step = target.subtract(position).scale(0.5).add(motion.scale(0.1));
        return step.length() > MAX_PULL ? step.normalize().scale(MAX_PULL) : step;
    }

    /** Degrees between the view of this yaw and pitch and {@code away}. */
    public static double angle(float yRot, float xRot, Vec3 away) {
        // directionFromRotation takes pitch first, then yaw. With away normalized the dot is a
        // cosine, and the clamp keeps acos from giving NaN when rounding pushes it past ±1.
        double dot = Vec3.directionFromRotation(xRot, yRot).dot(away.normalize());
        return Math.toDegrees(Math.acos(Mth.clamp(dot, -1.0, 1.0)));
    }

    /** The view turned {@code degrees} toward {@code away}, as {yaw, pitch}. */
    public static float[] turnToward(float yRot, float xRot, Vec3 away, double degrees) {
        double angle = angle(yRot, xRot, away);
        // share is the fraction of the gap to cover. For example, 90° off with degrees 30 gives a
        // third. Under 0.001° it snaps the whole way instead of dividing by almost zero.
        float share = angle <= 1.0E-3 ? 1.0F : (float) Mth.clamp(degrees / angle, 0.0, 1.0);
        // atan2(-x, z) gives yaw 0 facing +z. wrapDegrees takes the short way round, so going from
        // 170 to -170 turns 20°, not 340°. Yaw and pitch are interpolated separately, so the angle
        // actually turned only roughly equals degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
        float pitch = (float) Math.toDegrees(Math.atan2(-away.y, away.horizontalDistance()));
        return new float[] {yRot + Mth.wrapDegrees(yaw - yRot) * share, xRot + (pitch - xRot) * share};
    }

    /**
     * The view kept within {@code halfCone} degrees of {@code away}: {@code rate} of the overshoot
     * is turned back, at most {@code maxStep} degrees ({@code NaN} for no limit). Returns {yaw, pitch}.
     */
    public static float[] guideLook(float yRot, float xRot, Vec3 away, double halfCone, double rate, double maxStep) {
        // For example, 50° off with halfCone 30 and rate 0.25 gives an overshoot of 20 and a turn
        // of 5. With maxStep 3 it turns 3. Inside the cone the view is returned unchanged.
        double over = angle(yRot, xRot, away) - halfCone;
        if (over <= 0.0) return new float[] {yRot, xRot};
        double turn = over * rate;
        return turnToward(yRot, xRot, away, Double.isNaN(maxStep) ? turn : Math.min(turn, maxStep));
    }

    /** Takes the held body's weight off; a body that already floats is left as it is. */
    public static void unweigh(LivingEntity body) {
        if (!body.isNoGravity()) {
            body.setNoGravity(true);
            body.addTag(UNWEIGHED);
        }
    }

    /** Gives a released body its weight back, if a hold took it. */
    public static void weigh(LivingEntity body) {
        // removeTag reports whether the tag was present, so gravity is restored only once and only
        // on bodies that unweigh tagged.
        if (body.removeTag(UNWEIGHED)) {
            body.setNoGravity(false);
        }
    }
}
