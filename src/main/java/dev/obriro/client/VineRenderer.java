/*
 * Draws a vine entity as a tube that is rebuilt every frame. render chooses a pose method, which
 * fills the shared centre arrays cx/cy/cz and the radius array rad. frames then turns those into a
 * frame and a ring of SIDES vertices per station, and tube, thorns and the glow pass all read
 * those vertex arrays. The field rings tells frames, tube and thorns how many ring intervals the
 * current pose uses, so a pose method must set it before frames runs; render resets it to RINGS at
 * the end. Because the arrays are instance fields, one pose is built and drawn at a time.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreVineEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the wrapping vine as a procedural tube: a centre curve of rings is posed per frame (idle stalk with a
 * curled tip, flat worm while travelling, pod and cocoon coil, whip/spin strikes, or a coil around a held
 * entity), then skinned with a bark tube, thorn blades and a glow pass.
 */
public final class VineRenderer extends EntityRenderer<CoreVineEntity> {

    /**
     * Base texture; the upgraded translucent passes also bind this texture.
     */
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/wrapping_vine.png");
    static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/wrapping_vine_glow.png");
    /**
     * Used for withered vines, both as the reported texture and for the cutout skin pass.
     */
    static final ResourceLocation GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/wrapping_vine_grey.png");
    /**
     * Glow pass that redraws the tube with the glow texture on top; render skips it for withered
     * vines.
     */
    private static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);
    // Translucent passes for the upgraded vine: culled for the tube, unculled for the thin thorn blades.
    private static final RenderType SEE_THROUGH_TYPE = RenderType.entityTranslucentCull(TEXTURE);
    private static final RenderType SEE_THROUGH_THORNS = RenderType.entityTranslucent(TEXTURE);

    // Upgraded shape: a lower stalk that reaches forward with a wider curl, drawn faint with a dimmer glow.
    static final double UPGRADED_LOW = 0.42;       // stalk height factor
    static final double UPGRADED_REACH = 1.5;      // forward reach of the stalk
    static final double UPGRADED_CURL = 1.1;       // curl radius factor
    /**
     * Alpha of the tint applied to every vertex of an upgraded vine.
     */
    static final float UPGRADED_ALPHA = 0.38F;
    /**
     * Multiplier on GLOW_STRENGTH, so an upgraded glow colour is 0.55 × 0.25 = 0.1375 per channel.
     */
    static final float UPGRADED_GLOW = 0.25F;

    // Cocoon: a thin tube spiralling around the pod.
    static final double COCOON_TURNS = 6.0;
    static final double COCOON_HEIGHT = 1.3;
    static final double COCOON_RADIUS = 0.30;
    static final double COCOON_TUBE = 0.085;
    /**
     * Ring counts per pose: the pod, the cocoon coil, and the shared count for the idle, strike,
     * coil and worm poses.
     */
    static final int POD_RINGS = 16;
    static final int COCOON_RINGS = 72;
    static final int RINGS = 28;
    static final int SIDES = 7;
    /**
     * Texture U repeats every four ring intervals, so interval k uses U from (k mod 4)/4 to (k mod
     * 4 + 1)/4.
     */
    static final int RINGS_PER_SKIN = 4;
    /**
     * The arrays are sized for the longest pose: max(28, 72) = 72, so each centre array holds 73
     * stations.
     */
    static final int MAX_RINGS = Math.max(RINGS, COCOON_RINGS);
    static final float GLOW_STRENGTH = 0.55F;

    // Idle pose: fraction of the length that is stalk, stalk height, and the curl at the tip.
    static final double STALK = 0.70;
    static final double STALK_HEIGHT = 1.75;
    /**
     * Total angle in radians that the tip curl sweeps as w goes from 0 to 1.
     */
    static final double CURL_TURN = 4.869468613064179;
    static final double CURL_RADIUS = 0.30;
    // Coil around a held entity.
    static final double COIL_LOOSEN = 0.12, COIL_LOOSEN_WIDTH = 0.30;
    /**
     * Slack scales these: loosening widens the coil, slide lowers its top and foot, unwind removes
     * turns, sag drops the far side of each band, and shiver wobbles the radius.
     */
    static final double COIL_SLIDE_TOP = 0.56, COIL_SLIDE_FOOT = 0.32;
    static final double COIL_UNWIND = 0.40, COIL_SAG = 0.20, COIL_SHIVER = 0.05;
    // Travelling worm.
    static final double WORM_LENGTH = 2.6, WORM_SWAY = 0.22, WORM_WAVE = 1.3;
    // Texture V bands for bark, thorns and worm skin.
    static final float BARK_V0 = 0f, BARK_V1 = 0.5f;
    /**
     * The bands split V into 0–0.5, 0.5–0.75 and 0.75–1; the pod pass passes the last band as
     * literals.
     */
    static final float THORN_V0 = 0.5f, THORN_V1 = 0.75f;
    static final float WORM_V0 = 0.75f, WORM_V1 = 1f;

    /**
     * Per-station centre point, unit tangent (t), side vector (s) and up vector (u = t × s), valid
     * for indices 0..rings.
     */
    private final double[] cx = new double[MAX_RINGS + 1], cy = new double[MAX_RINGS + 1],
            cz = new double[MAX_RINGS + 1];
    private final double[] tx = new double[MAX_RINGS + 1], ty = new double[MAX_RINGS + 1],
            tz = new double[MAX_RINGS + 1];
    private final double[] sx = new double[MAX_RINGS + 1], sy = new double[MAX_RINGS + 1],
            sz = new double[MAX_RINGS + 1];
    private final double[] ux = new double[MAX_RINGS + 1], uy = new double[MAX_RINGS + 1],
            uz = new double[MAX_RINGS + 1];
    /**
     * Tube radius at each station, set by the pose methods.
     */
    private final double[] rad = new double[MAX_RINGS + 1];
    /**
     * Per-vertex position and outward normal for station k and side j, stored at index k * SIDES +
     * j.
     */
    private final float[] px = new float[(MAX_RINGS + 1) * SIDES], py = new float[(MAX_RINGS + 1) * SIDES],
            pz = new float[(MAX_RINGS + 1) * SIDES];
    private final float[] nx = new float[(MAX_RINGS + 1) * SIDES], ny = new float[(MAX_RINGS + 1) * SIDES],
            nz = new float[(MAX_RINGS + 1) * SIDES];

    /**
     * Number of ring intervals in the current pose; rings + 1 stations are in use.
     */
    private int rings = RINGS;

    public VineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.30F;
    }

    @Override
    public ResourceLocation getTextureLocation(CoreVineEntity vine) {
        // Grey texture whenever ColonyWithering reports the vine as withering.
        return ColonyWithering.withering(vine) ? GREY : TEXTURE;
    }

    @Override
    public void render(CoreVineEntity vine, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (vine.isInvisible()) return;
        boolean withered = ColonyWithering.withering(vine);
        // Draw time in ticks, divided by 20 to give seconds, drives every sway and pulse phase.
        float tick = ColonyWithering.drawTick(vine, partialTick);
        double t = tick / 20.0;
        // Body yaw is interpolated between the previous and current tick, so the facing turns
        // smoothly between ticks.
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, vine.yBodyRotO, vine.yBodyRot));
        // Facing direction of the body; the side axis is derived from it in the pose methods.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Worm takes precedence over the cocoon; withering turns off both the upgraded look and
        // the cocoon.
        boolean worm = vine.mode() == CoreVineEntity.Mode.TRAVELING || vine.flat();
        boolean upgraded = vine.upgraded() && !withered;
        boolean cocooned = !worm && vine.cocooned() && !withered;
        // Hurt-flash overlay coordinates from the standard living-entity helper, with no white
        // flash.
        int overlay = LivingEntityRenderer.getOverlayCoords(vine, 0);
        PoseStack.Pose last = pose.last();
        // Upgraded vines use the culled translucent type; all others use cutout with no culling.
        VertexConsumer skin = buffers.getBuffer(upgraded
                ? SEE_THROUGH_TYPE : RenderType.entityCutoutNoCull(withered ? GREY : TEXTURE));
        // Upgraded vines draw with a uniform translucent tint.
        int color = upgraded ? FastColor.ARGB32.colorFromFloat(UPGRADED_ALPHA, 1f, 1f, 1f) : 0xFFFFFFFF;
        if (worm) {
            wormPose(t, fx, fz, withered);
        } else if (cocooned) {
            // The pod is drawn first; the cocoon coil then replaces the pose for the shared pass below.
            float through = vine.cocoonLength() <= 0 ? 0f
                    : Mth.clamp((vine.level().getGameTime() + partialTick - vine.cocoonAt())
                            / vine.cocoonLength(), 0f, 1f);
            // through is cocoon progress from elapsed game time since cocoonAt over cocoonLength,
            // clamped to 0..1. A non-positive length gives 0 and avoids the division. For example,
            // a length of 100 with 25 ticks elapsed gives 0.25.
            podPose(t, through);
            // Builds and draws the pod's vertices with the 0.75–1 band before cocoonPose
            // overwrites the shared arrays.
            frames(false);
            tube(last, skin, light, overlay, color, 0.75f, 1f);
            cocoonPose(t, through);
        } else {
            idlePose(t, fx, fz, withered, upgraded);
            // The strike pose blends from the idle points already in the arrays, so it has to run
            // after idlePose.
            if (!withered) actionPose(vine, partialTick, t);
        }
        // Rebuilds the vertex rings for whichever pose is now in the arrays.
        frames(worm);
        float v0 = worm ? WORM_V0 : BARK_V0;
        float v1 = worm ? WORM_V1 : BARK_V1;
        tube(last, skin, light, overlay, color, v0, v1);
        // The worm and the cocoon both get short, thin thorns; upgraded thorns go to the unculled
        // translucent buffer so both faces show.
        thorns(last, upgraded ? buffers.getBuffer(SEE_THROUGH_THORNS) : skin, vine.getId(),
                worm || cocooned, withered, light, overlay, color);
        // The glow uses the same tube and the same v band, with no overlay and a grey colour of
        // strength glow.
        float glow = upgraded ? GLOW_STRENGTH * UPGRADED_GLOW : GLOW_STRENGTH;
        // Withered vines get no glow pass.
        if (!withered) tube(last, buffers.getBuffer(GLOW_TYPE), 0xF000F0, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.colorFromFloat(1f, glow, glow, glow), v0, v1);
        // Restores the default count so a cocoon frame's 72 does not carry over.
        rings = RINGS;
        super.render(vine, entityYaw, partialTick, pose, buffers, light);
    }

    // Idle: a swaying stalk leaning forward, ending in a curl at the top (drooping down when withered).
    private void idlePose(double t, double fx, double fz, boolean withered, boolean upgraded) {
        rings = RINGS;
        // The side axis is the facing vector turned a quarter turn in the horizontal plane.
        double sxv = fz, szv = -fx;
        // For example, withered and not upgraded gives 1.75 × 0.8 = 1.4; upgraded gives 1.75 ×
        // 0.42 = 0.735.
        double height = (withered ? STALK_HEIGHT * 0.8 : STALK_HEIGHT) * (upgraded ? UPGRADED_LOW : 1.0);
        double lean = withered ? 0.38 : 0.16;
        double droop = withered ? -1.0 : 1.0;
        double reach = upgraded ? UPGRADED_REACH : 0.0;
        double curl = CURL_RADIUS * (upgraded ? UPGRADED_CURL : 1.0);
        // These equal the stalk's sway and nod at v = 1, so the curl's base follows the stalk top
        // and the two parts join without a gap.
        double swayTop = withered ? 0.0 : 0.07 * Math.sin(t * 1.3 + 2.2);
        double nodTop = withered ? 0.0 : 0.05 * Math.cos(t * 0.9 + 1.0);

        for (int k = 0; k <= RINGS; k++) {
            double u = k / (double) RINGS;
            // With 28 rings, rings 0..19 are stalk (19/28 ≈ 0.679) and rings 20..28 are curl.
            if (u <= STALK) {
                double v = u / STALK;
                double sway = withered ? 0.0 : 0.07 * v * Math.sin(t * 1.3 + v * 2.2);
                double nod = withered ? 0.0 : 0.05 * v * Math.cos(t * 0.9 + v);
                // A healthy stalk bulges forward and comes back, since sin πv is 0 at both ends; a
                // withered one leans out as v². Upgraded reach grows linearly, otherwise
                // quadratically.
                double forward = (withered ? lean * v * v : lean * Math.sin(Math.PI * v))
                        + reach * (upgraded ? v : v * v) + nod;
                double side = 0.08 * Math.sin(2 * Math.PI * v) + sway;
                cx[k] = fx * forward + sxv * side;
                // Upgraded height rises as 1 − (1 − v)², steep at the base and flat at the top;
                // otherwise it rises linearly.
                cy[k] = height * (upgraded ? 1.0 - (1.0 - v) * (1.0 - v) : v);
                cz[k] = fz * forward + szv * side;
            } else {
                // At w = 0 the angle is 0, so out and up are both 0 and the curl starts exactly at
                // the stalk top.
                double w = (u - STALK) / (1.0 - STALK);
                double ang = CURL_TURN * w;
                double radius = curl * (1.0 - 0.5 * w);
                double base = (withered ? lean : 0.0) + reach + nodTop;
                double bx = base * fx + swayTop * sxv;
                double bz = base * fz + swayTop * szv;
                // Points sweep a circle whose radius shrinks to half, centred forward of the base;
                // droop −1 flips the curl downward for withered vines.
                double out = curl - radius * Math.cos(ang);
                double up = radius * Math.sin(ang);
                cx[k] = bx + out * fx + 0.06 * w * sxv;
                cy[k] = height + droop * up;
                cz[k] = bz + out * fz + 0.06 * w * szv;
            }
            // The radius is 0.15 + 0.09 = 0.24 at the base, flaring only within the first 7%, then
            // thins along the length. The square-root factor brings it to 0 over the last 4%,
            // closing the tip.
            double tapered = 0.15 * (1.0 - 0.72 * u) + 0.09 * Math.max(0.0, 1.0 - u / 0.07);
            rad[k] = tapered * Math.sqrt(Math.min(1.0, (1.0 - u) / 0.04));
        }
    }

    // Blends the idle pose toward a whip or spin strike, or replaces it with a coil around a held entity.
    private void actionPose(CoreVineEntity vine, float partialTick, double t) {
        CoreVineEntity.Action action = vine.action();
        // Grapple or a held entity id overrides strikes. If the id does not resolve to a living
        // entity, the idle pose stays.
        if (action == CoreVineEntity.Action.GRAPPLE || vine.heldEntityId() >= 0) {
            Entity body = vine.heldEntityId() >= 0 ? vine.level().getEntity(vine.heldEntityId()) : null;
            if (body instanceof LivingEntity held) coil(vine, held, partialTick, t);
            return;
        }
        if (action != CoreVineEntity.Action.WHIP && action != CoreVineEntity.Action.SPIN) return;
        int ticks = action == CoreVineEntity.Action.WHIP ? CoreVineEntity.WHIP_TICKS : CoreVineEntity.SPIN_TICKS;
        // Progress comes from poseHold when it is non-negative, otherwise from elapsed ticks since
        // actionAt over the action's length; outside 0..1 nothing changes.
        double p = vine.poseHold() >= 0 ? vine.poseHold()
                : (double) (vine.level().getGameTime() + partialTick - vine.actionAt()) / ticks;
        if (p < 0.0 || p > 1.0) return;
        // Whip eases in and out as sin πp, peaking at p = 0.5. Spin is capped: 1.6 sin πp reaches
        // 1 once sin πp ≥ 0.625, so full strength holds through the middle.
        double blend = action == CoreVineEntity.Action.WHIP
                ? Math.sin(Math.PI * p) : Math.min(1.0, 1.6 * Math.sin(Math.PI * p));
        // Spin sweeps its aim one full turn over the action.
        double aim = vine.aim() + (action == CoreVineEntity.Action.SPIN ? 2.0 * Math.PI * p : 0.0);
        // Spin always reaches 2.4; whip uses the entity's reach clamped to 1.2..4.0.
        double reach = Mth.clamp(action == CoreVineEntity.Action.SPIN ? 2.4 : vine.reach(), 1.2, 4.0);
        // (qx, qz) is the horizontal perpendicular to the aim and carries the sideways crack wave.
        double dx = Math.cos(aim), dz = Math.sin(aim), qx = -dz, qz = dx;
        for (int k = 0; k <= RINGS; k++) {
            double v = k / (double) RINGS;
            double gx, gz, gy;
            // The first 30% rises to 1.15 with a small outward drift. The rest runs out to reach,
            // and the crack and arch both fade as p approaches 1.
            if (v <= 0.30) {
                double w = v / 0.30;
                double out = 0.12 * w;
                gx = dx * out; gz = dz * out;
                gy = 1.15 * w;
            } else {
                double w = (v - 0.30) / 0.70;
                double out = 0.12 + (reach - 0.12) * w;
                double crack = 0.15 * Math.sin(3.0 * Math.PI * w) * (1.0 - p);
                gx = dx * out + qx * crack; gz = dz * out + qz * crack;
                gy = 1.15 - 0.3 * w + 0.35 * Math.sin(Math.PI * w) * (1.0 - p);
            }
            // Linear blend from the idle point toward the strike point; a blend of 1 replaces the
            // idle pose.
            cx[k] += (gx - cx[k]) * blend;
            cy[k] += (gy - cy[k]) * blend;
            cz[k] += (gz - cz[k]) * blend;
        }
    }

    // Coil around a held entity: an arc from the base over to the body, then a descending helix around it.
    // Slack loosens, lowers and unwinds the coil; jolt shakes the bands.
    private void coil(CoreVineEntity vine, LivingEntity held, float partialTick, double t) {
        // Held entity's interpolated position relative to the vine, which is the origin of the
        // render space.
        double rx = Mth.lerp(partialTick, held.xo, held.getX()) - Mth.lerp(partialTick, vine.xo, vine.getX());
        double ry = Mth.lerp(partialTick, held.yo, held.getY()) - Mth.lerp(partialTick, vine.yo, vine.getY());
        double rz = Mth.lerp(partialTick, held.zo, held.getZ()) - Mth.lerp(partialTick, vine.zo, vine.getZ());
        double width = held.getBbWidth(), height = held.getBbHeight();
        double slack = vine.coilSlack(partialTick);
        double jolt = vine.coilJolt(partialTick);
        // For example, width 0.6 at slack 1 gives 0.3 + 0.08 + 0.12 + 0.18 = 0.68.
        double ring = width * 0.5 + 0.08
                + slack * (COIL_LOOSEN + COIL_LOOSEN_WIDTH * width);
        // A small wobble in the radius that fades out as slack approaches 1.
        ring *= 1.0 + COIL_SHIVER * (1.0 - slack) * Math.sin(t * 8.0);
        // Squaring slack means the coil only drops noticeably at high slack. At slack 1 the top
        // moves from 0.92 to 0.36 and the foot from 0.10 to −0.22 of body height, before jolt.
        double slide = slack * slack;
        double top = 0.92 - COIL_SLIDE_TOP * slide - 0.04 * jolt;
        double foot = 0.10 - COIL_SLIDE_FOOT * slide - 0.04 * jolt;
        // 2.6 turns when tight, 2.6 × 0.6 = 1.56 at full slack.
        double turns = 2.6 * (1.0 - COIL_UNWIND * slack);

        // The helix starts on the side of the body facing the vine.
        double start = Math.atan2(-rz, -rx), qx = rx + ring * Math.cos(start), qy = ry + height * top;
        double qz = rz + ring * Math.sin(start);
        // Height of the arch's control point: at least 1.6, and at least 0.6 above the helix
        // start.
        double over = Math.max(1.6, qy + 0.6);

        for (int k = 0; k <= RINGS; k++) {
            double u = k / (double) RINGS;
            if (u <= 0.42) {
                // Quadratic Bezier from the base over a raised control point to the helix start.
                double v = u / 0.42, a = (1 - v) * (1 - v), b = 2 * (1 - v) * v, c = v * v;
                // Rings 0..11 form the arc. It starts at the origin, so only the b and c terms
                // appear, and at v = 1 it lands exactly on (qx, qy, qz).
                cx[k] = c * qx;
                cy[k] = b * over + c * qy;
                cz[k] = c * qz;
            } else {
                double w = (u - 0.42) / 0.58;
                double ang = start + w * Math.PI * 2.0 * turns;
                // Sag is 0 at the start angle and largest half a turn away, pulling the far side
                // of each band down as slack grows.
                double sag = COIL_SAG * slack * height * 0.5 * (1.0 - Math.cos(ang - start));
                double shiver = COIL_SHIVER * jolt * Math.sin(ang * 3.0 + t * 40.0);
                cx[k] = rx + (ring + shiver) * Math.cos(ang);
                // At w = 0 the helix point equals the arc's end. Height then falls linearly from
                // the top fraction to the foot fraction of body height.
                cy[k] = ry + height * (top - (top - foot) * w) - sag;
                cz[k] = rz + (ring + shiver) * Math.sin(ang);
            }
        }
    }

    /** Pod radius along its height, scaled by the breathing factor. */
    private static double podRadius(double t, double breath) {
        // Here t is a position 0..1 along the pod, not time. swell maps it to 0.06..1, so the
        // radius is small but non-zero at the bottom and reaches zero at the top.
        double swell = 0.06 + 0.94 * Math.pow(t, 0.9);
        return COCOON_RADIUS * breath
                * Math.pow(Math.sin(Math.PI * swell), 0.65);
    }

    // A gentle breathing pulse that speeds up as the cocoon progresses.
    private static double breath(double t, float through) {
        // At through = 0 the pulse runs at 2 rad/s and at 1 it runs at 8 rad/s, always with a ±5%
        // amplitude.
        return 1.0 + 0.05 * Math.sin(t * (2.0 + 6.0 * through));
    }

    /** The pod: a straight vertical tube whose radius follows the pod profile. */
    private void podPose(double t, float through) {
        // A vertical tube from y = 0.02 to 1.32 whose radius follows the pod profile.
        rings = POD_RINGS;
        double breath = breath(t, through);
        for (int k = 0; k <= rings; k++) {
            double u = k / (double) rings;
            cx[k] = 0.0; cz[k] = 0.0;
            cy[k] = 0.02 + COCOON_HEIGHT * u;
            rad[k] = podRadius(u, breath);
        }
    }

    // A thin tube spiralling around the pod's surface, tapered at both ends.
    private void cocoonPose(double t, float through) {
        rings = COCOON_RINGS;
        double breath = breath(t, through);
        for (int k = 0; k <= rings; k++) {
            double u = k / (double) rings;
            double ang = u * Math.PI * 2.0 * COCOON_TURNS;
            // The coil sits just outside the pod surface; 6 turns over 72 rings gives 12 rings per
            // turn.
            double out = podRadius(u, breath) + 0.02975;
            cx[k] = Math.cos(ang) * out;
            cz[k] = Math.sin(ang) * out;
            cy[k] = 0.02 + COCOON_HEIGHT * u;
            // The first square-root factor closes the tube over the last 5%. The second starts it
            // at √0.4 ≈ 0.63 of full thickness and reaches full thickness by u = 0.018.
            rad[k] = COCOON_TUBE * breath
                    * Math.sqrt(Math.min(1.0, (1.0 - u) / 0.05))
                    * Math.sqrt(Math.min(1.0, 0.4 + u / 0.03));
        }
    }

    // A flat body trailing behind along the facing direction, swaying sideways and bobbing.
    private void wormPose(double t, double fx, double fz, boolean withered) {
        rings = RINGS;
        double sxv = fz, szv = -fx;
        for (int k = 0; k <= RINGS; k++) {
            double u = k / (double) RINGS;
            // s is the distance behind the head, 0..2.6; the head is at the entity origin and the
            // body trails backward.
            double s = u * WORM_LENGTH;
            // A sideways wave of wavelength WORM_WAVE that travels with time unless withered. It
            // is ramped in over the first 0.35 so the head stays centred.
            double sway = WORM_SWAY * Math.sin(2 * Math.PI * s / WORM_WAVE + (withered ? 0.0 : t * 9.0))
                    * Math.min(1.0, s / 0.35);
            cx[k] = -fx * s + sxv * sway;
            // A small vertical bob around 0.14, frozen when withered.
            cy[k] = 0.14 + 0.04 * Math.sin(s * 5.0 + (withered ? 0.0 : t * 12.0));
            cz[k] = -fz * s + szv * sway;
            // The radius grows from 0 over the first 8%, thins to 35% toward the tail and closes
            // over the last 5%.
            rad[k] = 0.120 * Math.sqrt(Math.min(1.0, u / 0.08)) * (1.0 - 0.65 * u)
                    * Math.sqrt(Math.min(1.0, (1.0 - u) / 0.05));
        }
    }

    // Ring stations' frames: finite-difference tangent, parallel-transported normal so skins never twist.
    private void frames(boolean worm) {
        for (int k = 0; k <= rings; k++) {
            // Central difference for inner stations, one-sided at the two ends.
            int a = Math.max(k - 1, 0), b = Math.min(k + 1, rings);
            double ox = cx[b] - cx[a], oy = cy[b] - cy[a], oz = cz[b] - cz[a];
            double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // Coincident neighbours fall back to an upward tangent so the normalisation never
            // divides by zero.
            if (len < 1e-5) { ox = 0; oy = 1; oz = 0; len = 1; }
            tx[k] = ox / len; ty[k] = oy / len; tz[k] = oz / len;
            // The first station seeds the side vector with +X if the tangent is nearly vertical,
            // otherwise +Y. Later stations reuse the previous side vector minus its tangent
            // component, which keeps neighbouring frames aligned.
            double px0 = k == 0 ? (Math.abs(ty[0]) > 0.9 ? 1 : 0) : sx[k - 1];
            double py0 = k == 0 ? (Math.abs(ty[0]) > 0.9 ? 0 : 1) : sy[k - 1];
            double pz0 = k == 0 ? 0 : sz[k - 1];
            double dot = px0 * tx[k] + py0 * ty[k] + pz0 * tz[k];
            double qx = px0 - dot * tx[k], qy = py0 - dot * ty[k], qz = pz0 - dot * tz[k];
            double ql = Math.sqrt(qx * qx + qy * qy + qz * qz);
            // If the projection vanishes, the side vector falls back to +X.
            if (ql < 1e-5) { qx = 1; qy = 0; qz = 0; ql = 1; }
            sx[k] = qx / ql; sy[k] = qy / ql; sz[k] = qz / ql;
            // u = t × s completes a right-handed frame with t and s.
            ux[k] = ty[k] * sz[k] - tz[k] * sy[k];
            uy[k] = tz[k] * sx[k] - tx[k] * sz[k];
            uz[k] = tx[k] * sy[k] - ty[k] * sx[k];
            for (int j = 0; j < SIDES; j++) {
                // Side j sits at angle 2πj/7 around the tangent; its unit direction serves as both
                // the normal and, scaled by rad, the vertex offset.
                double an = 2 * Math.PI * j / SIDES, c = Math.cos(an), si = Math.sin(an);
                double ex = sx[k] * c + ux[k] * si, ey = sy[k] * c + uy[k] * si, ez = sz[k] * c + uz[k] * si;
                int i = k * SIDES + j;
                nx[i] = (float) ex; ny[i] = (float) ey; nz[i] = (float) ez;
                px[i] = (float) (cx[k] + ex * rad[k]);
                py[i] = (float) (cy[k] + ey * rad[k]);
                pz[i] = (float) (cz[k] + ez * rad[k]);
            }
        }
    }

    /**
     * Emits one quad per ring interval and side from the arrays built by frames, so frames must
     * run after the latest pose. V spans v0..v1 once around the circumference, and side 6 wraps to
     * side 0 through the modulo.
     */
    private void tube(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color, float v0, float v1) {
        for (int k = 0; k < rings; k++) {
            int p = k % RINGS_PER_SKIN;
            float u0 = p / (float) RINGS_PER_SKIN, u1 = (p + 1) / (float) RINGS_PER_SKIN;
            for (int j = 0; j < SIDES; j++) {
                int j1 = (j + 1) % SIDES;
                float va = v0 + (v1 - v0) * j / SIDES, vb = v0 + (v1 - v0) * (j + 1) / SIDES;
                corner(pose, out, k * SIDES + j, u0, va, color, overlay, light);
                corner(pose, out, k * SIDES + j1, u0, vb, color, overlay, light);
                corner(pose, out, (k + 1) * SIDES + j1, u1, vb, color, overlay, light);
                corner(pose, out, (k + 1) * SIDES + j, u1, va, color, overlay, light);
            }
        }
    }

    /**
     * Writes prebuilt vertex i with its stored normal.
     */
    private void corner(PoseStack.Pose pose, VertexConsumer out, int i, float u, float v,
                        int color, int overlay, int light) {
        out.addVertex(pose, px[i], py[i], pz[i]).setColor(color).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(pose, nx[i], ny[i], nz[i]);
    }

    // Thorns at regular ring spacing, each angled back along the tube with a per-entity hashed twist and length.
    private void thorns(PoseStack.Pose pose, VertexConsumer out, int id, boolean worm, boolean withered,
                        int light, int overlay, int color) {
        // Stride is 6 on the 72-ring cocoon coil, 3 for worm-style thorns and 2 otherwise. For
        // example, idle uses rings 3, 5, …, 25, giving 12 thorns.
        int stride = rings > RINGS ? 6 : worm ? 3 : 2;
        for (int k = 3; k < rings - 1; k += stride) {
            double u = k / (double) rings;
            // The turn steps 2.4 rad per ring plus a hashed offset from the entity id and ring, so
            // thorns spiral around the tube and vary between vines.
            double turn = 2.4 * k + InfectedCarcassRenderer.hash01(id, k, 0x47) * 0.8;
            double c = Math.cos(turn), s = Math.sin(turn);
            double ex = sx[k] * c + ux[k] * s, ey = sy[k] * c + uy[k] * s, ez = sz[k] * c + uz[k] * s;
            // Length halves toward the tip and is scaled by a second hash term.
            double length = (worm ? 0.10 : 0.20) * (1.0 - 0.5 * u)
                    * (0.75 + 0.5 * InfectedCarcassRenderer.hash01(id, k, 0x48));
            // On a withered vine, thorns whose hash falls below 0.5 are cut to 40% length.
            if (withered && InfectedCarcassRenderer.hash01(id, k, 0x49) < 0.5) length *= 0.4;
            // The base sits at 90% of the radius, just inside the tube surface.
            double bx = cx[k] + ex * rad[k] * 0.9, by = cy[k] + ey * rad[k] * 0.9;
            double bz = cz[k] + ez * rad[k] * 0.9;
            // The tip leans outward and back along the tangent, toward ring 0.
            double tipX = bx + ex * length * 0.75 - tx[k] * length * 0.55;
            double tipY = by + ey * length * 0.75 - ty[k] * length * 0.55;
            double tipZ = bz + ez * length * 0.75 - tz[k] * length * 0.55;
            double half = worm ? 0.025 : 0.045;
            // Two crossed blades per thorn: one widened along the tangent, one across it.
            blade(pose, out, bx, by, bz, tipX, tipY, tipZ, tx[k] * half, ty[k] * half, tz[k] * half,
                    light, overlay, color);
            // w = e × t is perpendicular to both the outward direction and the tangent.
            double wx = ey * tz[k] - ez * ty[k], wy = ez * tx[k] - ex * tz[k], wz = ex * ty[k] - ey * tx[k];
            blade(pose, out, bx, by, bz, tipX, tipY, tipZ, wx * half, wy * half, wz * half,
                    light, overlay, color);
        }
    }

    /**
     * The face normal is the normalised cross product of the base-to-tip direction and the width
     * vector. A blade whose cross product is near zero, for example a zero width, is skipped
     * without emitting anything.
     */
    private static void blade(PoseStack.Pose pose, VertexConsumer out,
                              double ax, double ay, double az, double tipX, double tipY, double tipZ,
                              double wx, double wy, double wz, int light, int overlay, int color) {
        // A triangle from the widened base to the tip, emitted as a quad with the tip repeated.
        float rx, ry, rz;
        {
            double dx = tipX - ax, dy = tipY - ay, dz = tipZ - az;
            float cx2 = (float) (dy * wz - dz * wy), cy2 = (float) (dz * wx - dx * wz),
                    cz2 = (float) (dx * wy - dy * wx);
            float len = Mth.sqrt(cx2 * cx2 + cy2 * cy2 + cz2 * cz2);
            if (len < 1e-6f) return;
            rx = cx2 / len; ry = cy2 / len; rz = cz2 / len;
        }
        vertex(pose, out, ax - wx, ay - wy, az - wz, 0f, THORN_V0, light, overlay, rx, ry, rz, color);
        vertex(pose, out, ax + wx, ay + wy, az + wz, 0f, THORN_V1, light, overlay, rx, ry, rz, color);
        vertex(pose, out, tipX, tipY, tipZ, 1f, (THORN_V0 + THORN_V1) * 0.5f, light, overlay, rx, ry, rz, color);
        vertex(pose, out, tipX, tipY, tipZ, 1f, (THORN_V0 + THORN_V1) * 0.5f, light, overlay, rx, ry, rz, color);
    }

    /**
     * Like corner, but for positions computed on the fly instead of read from the arrays.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer out, double x, double y, double z,
                               float u, float v, int light, int overlay, float rx, float ry, float rz, int color) {
        out.addVertex(pose, (float) x, (float) y, (float) z).setColor(color)
                .setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, rx, ry, rz);
    }
}
