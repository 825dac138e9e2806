package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.FlowerHeadEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The flower head. An octagonal base disc with a hexagonal eye plate on top, two rows of eight
 * petals around it and a ring of spikes round the eye. The neck is a tapered bezier stem.
 * Every piece is built point by point in code; nothing comes from a model file.
 *
 * <p>The texture sheet is 128x256; each {@code int[]} region below is {u, v, width, height}.
 */
public final class FlowerHeadRenderer extends EntityRenderer<FlowerHeadEntity> {

    static final ResourceLocation TEXTURE =
            ObriRoMod.id("textures/entity/flower_head.png");
    static final ResourceLocation GREY =
            ObriRoMod.id("textures/entity/flower_head_grey.png");

    static final float SHEET_W = 128.0F;
    static final float SHEET_H = 256.0F;

    /**
     * Regions are in sheet pixels; u() and v() divide by SHEET_W and SHEET_H. For example, PETAL
     * spans u 0..32/128 = 0..0.25.
     */
    static final int[] PETAL       = {0,   0, 32, 64};
    static final int[] PETAL_BACK  = {32,  0, 32, 64};
    static final int[] DISC        = {64,  0, 64, 64};
    static final int[] RIM         = {0,  64, 64, 16};
    static final int[] NECK        = {0,  80, 32, 32};
    static final int[] UNDER       = {32, 80, 32, 32};
    static final int[] PUPIL       = {0, 112, 16, 16};
    static final int[] EYE         = {64, 64, 40, 40};
    static final int[] EYE_SHUT    = {64, 104, 40, 40};
    static final int[] PETAL_IN      = {0, 144, 40, 64};
    static final int[] PETAL_IN_BACK = {40, 144, 40, 64};
    static final int[] SPIKE         = {80, 144, 16, 32};

    static final float BASE_RADIUS  = 4.4F;
    static final float DISC_THICK   = 1.0F;
    static final float EYE_RADIUS   = 3.3F;

    static final int PETAL_STEPS   = 7;   // length divisions of a petal
    static final int NECK_STEPS    = 8;
    static final int NECK_SIDES    = 6;
    static final int SPIKE_STEPS   = 4;

    // front petal row
    static final float FRONT_LENGTH   = 11.25F;
    static final float FRONT_WIDTH    = 5.0F;    // full petal width
    static final float FRONT_BASE     = 3.98F;   // radius where the petals root
    static final float FRONT_SINK     = 0.02F;   // how far below the disc top they root
    static final float FRONT_CLOSED_ANGLE = -6.0F;
    static final float FRONT_CLOSED_CURL  = -24.0F;
    static final float FRONT_OPEN_ANGLE   = 41.0F;
    static final float FRONT_OPEN_CURL    = -14.0F;

    // back petal row
    static final float BACK_SHORT   = 9.5F;     // length of the odd back petals
    static final float BACK_BASE    = 4.15F;   // radius where the petals root
    static final float BACK_SINK    = 0.04F;   // how far below the disc top they root
    static final float BACK_CLOSED_ANGLE = 4.0F;
    static final float BACK_CLOSED_CURL  = -24.0F;
    static final float BACK_OPEN_ANGLE   = 66.0F;
    static final float BACK_OPEN_CURL    = 18.0F;
    static final float BACK_DROOP   = 16.0F;   // extra tip droop of the back row when open

    static final float DROOP_FROM = 0.55F;      // droop starts past the middle
    static final float STACK_STEEPER = 10.0F;   // odd back petals shift angle and droop by this when open
    static final float STACK_LIFT = 0.12F;      // and root this much higher
    static final float BACK_FOLD = 0.50F;       // width fraction of a closed back petal

    static final float FRONT_FOLD = 0.80F;      // width fraction of a closed front petal
    // back petal cross-section multipliers (base -> tip)
    static final float[] BACK_SHAPE = {0.35F, 0.68F, 0.92F, 1.0F, 1.0F, 0.8F, 0.5F, 0.2F};

    // spikes: sixteen short ones just outside the eye edge and eight long ones further out,
    // leaning out as the flower opens
    static final float SPIKE_LEAN         = 45.0F;   // lean when open
    static final float SPIKE_CLOSED_LEAN  = -4.0F;   // lean when closed
    static final float SPIKE_BEND     = 14.0F;   // bend along the length
    static final float SPIKE_LONG     = 3.0F;
    static final float SPIKE_SHORT    = 1.5F;
    static final float SPIKE_HALF     = 0.30F;
    static final float SPIKE_SHORT_HALF = 0.22F;
    static final float SPIKE_LONG_OUT = 3.7F;    // root radius of the even long spikes
    static final float SPIKE_LONG_OUT_HIGH = 3.5F; // root radius of the odd long spikes
    static final float SPIKE_SHORT_GAP = 0.35F;  // how far outside the eye edge the short spikes root

    static final float PUPIL_HALF_W = 1.08F;
    static final float PUPIL_HALF_H = 1.56F;
    static final float SLIT_HALF    = 0.10F;
    static final float PUPIL_SLIDE_X = 1.80F;  // how far the pupil can slide
    static final float PUPIL_SLIDE_Z = 1.44F;
    static final float PUPIL_MARGIN  = 0.5F;   // kept clear of the eye edge
    static final float SHUT_BELOW    = 0.5F;   // below this lid value the shut eye texture is used

    // the darting eye: it jumps to one spot, holds, and snaps to the next. Each hold is a fixed
    // window of ticks; the snap at its start settles early in the window, and the eye rests
    // still for the rest of it.
    static final int DART_SEGMENT = 11;
    /**
     * Dart looks are multiplied by this and pupilAt divides it back out, so for darting it
     * cancels. It only sets how far the fixed gaze drift of ±1.2 reaches: 1.2 / 38 × 1.8 ≈ 0.057
     * sideways.
     */
    static final float DART_REACH = 38.0F;
    static final float PUPIL_REST = 0.45F;   // resting pupil size

    /**
     * The ratio of a regular hexagon's apothem to its corner radius.
     */
    private static final float COS30 = (float) Math.cos(Math.PI / 6.0D);
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /** A tier of petals: the shape of one ring. */
    private record Row(double offset, double baseR, double baseY, double length, double shortLength,
                       double half, double cupDepth, float closedAngle, float closedCurl,
                       float openAngle, float openCurl, double droop, double phase,
                       boolean back, int[] inside, int[] outside) { }

    /** The front row, turned half a petal against the back row. */
    private static final Row FRONT = new Row(22.5D,
            FRONT_BASE, DISC_THICK / 2.0D - FRONT_SINK, FRONT_LENGTH, FRONT_LENGTH,
            FRONT_WIDTH / 2.0D, 0.3125D,
            FRONT_CLOSED_ANGLE, FRONT_CLOSED_CURL, FRONT_OPEN_ANGLE, FRONT_OPEN_CURL,
            0.0D, 0.0D, false, PETAL, PETAL_BACK);

    /** The back row: wider, drooping at the tips, every odd petal shorter. */
    private static final Row BACK = new Row(0.0D,
            BACK_BASE, DISC_THICK / 2.0D - BACK_SINK, 11.0D, BACK_SHORT,
            4.5D, 0.3D,
            BACK_CLOSED_ANGLE, BACK_CLOSED_CURL, BACK_OPEN_ANGLE, BACK_OPEN_CURL,
            BACK_DROOP, 0.9D, true, PETAL_IN, PETAL_IN_BACK);

    public FlowerHeadRenderer(final EntityRendererProvider.Context context) {
        super(context);
        // Zero radius: no shadow is drawn.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(final FlowerHeadEntity head) {
        return head.dead() ? GREY : TEXTURE;
    }

    @Override
    public void render(final FlowerHeadEntity head, final float entityYaw, final float partialTicks,
                       final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        final float rise = Mth.lerp(partialTicks, head.riseO, head.rise());
        final float open = Mth.lerp(partialTicks, head.openO, head.open());
        final float lid  = Mth.lerp(partialTicks, head.lidO, head.lid());
        // Wrapping the difference keeps the turn short across ±180. For example, yawO 170 and yaw
        // -170 step by +20, not -340.
        float yaw  = head.yawO + Mth.wrapDegrees(head.yaw() - head.yawO) * partialTicks;
        float tilt = Mth.lerp(partialTicks, head.tiltO, head.tilt());

        // a slow idle sway, stronger when open; the tilt never goes below zero
        final float age = head.tickCount + partialTicks;
        // The sway amplitude runs from 0.3 when closed to 1.0 when open.
        final float alive = 0.3F + 0.7F * open;
        tilt = Math.max(0.0F, tilt + 1.6F * Mth.sin(age * 0.031F) * alive);
        yaw += 2.2F * Mth.sin(age * 0.023F + 1.1F) * alive;

        // The render type follows getTextureLocation, so the grey sheet replaces the whole head at
        // once. Both sheets must share one layout.
        final VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(getTextureLocation(head)));
        final Vec3 face = FlowerHeadEntity.faceVector(yaw, tilt);
        final double neck = FlowerHeadEntity.neck(rise);

        // The neck is drawn in the entity's own frame before the head transform is pushed, so it
        // stays rooted below the body while the head turns.
        drawNeck(pose, out, face, neck, packedLight);

        pose.pushPose();
        pose.translate(face.x * neck, face.y * neck, face.z * neck);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(tilt));

        drawBase(pose, out, packedLight);
        drawEye(pose, out, lid, packedLight);

        // Only petals and spikes use the eased value. The lid and the pupil use raw values. At
        // open = 0.25 this gives 0.156, and at 0.5 it stays 0.5.
        final float opened = open * open * (3.0F - 2.0F * open); // smoothstep
        for (int i = 0; i < 8; i++) {
            drawPetal(pose, out, FRONT, i, opened, age, packedLight);
            drawPetal(pose, out, BACK, i, opened, age, packedLight);
        }
        drawSpikes(pose, out, opened, packedLight);
        drawPupil(pose, out, head, lid, age, packedLight);

        pose.popPose();
    }

    /**
     * The neck: a tapered hexagonal tube along a cubic bezier, rising straight up from below the
     * body and arriving at the head along the face direction.
     */
    private static void drawNeck(final PoseStack pose, final VertexConsumer out, final Vec3 face,
                                 final double neck, final int packedLight) {
        final Vec3 start = new Vec3(0.0D, -0.8D, 0.0D);
        // The stem ends 0.5 short of the head centre so its top tucks under the base. For a neck
        // of 0.5 or less it ends at the origin.
        final Vec3 end = face.scale(Math.max(0.0D, neck - 0.5D));
        final double rise = neck + 0.8D;
        // The first control point sits straight above the start, so the stem leaves the body
        // vertically.
        final Vec3 control1 = start.add(0.0D, rise * 0.55D, 0.0D);
        // the second control runs back along the face so the stem arrives along the face direction
        final Vec3 control2 = end.subtract(face.scale(rise * 0.45D));

        final Vec3[][] ring = new Vec3[NECK_STEPS + 1][];
        final Vec3[][] along = new Vec3[NECK_STEPS + 1][];
        for (int level = 0; level <= NECK_STEPS; level++) {
            final double t = level / (double) NECK_STEPS;
            final Vec3 center = bezier(start, control1, control2, end, t);
            Vec3 tangent = bezierTangent(start, control1, control2, end, t);
            // The tangent can vanish where control points coincide; straight up is used instead.
            tangent = tangent.lengthSqr() < 1.0E-8D ? new Vec3(0, 1, 0) : tangent.normalize();
            Vec3 side = new Vec3(1.0D, 0.0D, 0.0D);
            // Projects the x axis onto the plane across the tangent. Near an x-directed tangent, z
            // is projected instead so the frame never collapses.
            side = side.subtract(tangent.scale(side.dot(tangent)));
            if (side.lengthSqr() < 1.0E-6D) {
                side = new Vec3(0.0D, 0.0D, 1.0D).subtract(tangent.scale(tangent.z));
            }
            side = side.normalize();
            final Vec3 bulge = tangent.cross(side);
            final double radius = Mth.lerp(t, 1.7D, 1.25D);
            // One more point than sides: the last repeats the first at a full turn, so the quads
            // close the tube without wrapping the index.
            ring[level] = new Vec3[NECK_SIDES + 1];
            along[level] = new Vec3[NECK_SIDES];
            for (int p = 0; p <= NECK_SIDES; p++) {
                final double a = p * Math.PI * 2.0D / NECK_SIDES;
                final Vec3 pt = center.add(side.scale(Math.cos(a) * radius))
                        .add(bulge.scale(Math.sin(a) * radius));
                ring[level][p] = pt;
                // face normals point at the middle of each side
                final double am = a + Math.PI / NECK_SIDES;
                if (p < NECK_SIDES) {
                    along[level][p] = side.scale(Math.cos(am)).add(bulge.scale(Math.sin(am)));
                }
            }
        }

        final PoseStack.Pose at = pose.last();
        for (int level = 0; level < NECK_STEPS; level++) {
            for (int p = 0; p < NECK_SIDES; p++) {
                final float u0 = u(NECK, p / (float) NECK_SIDES);
                final float u1 = u(NECK, (p + 1) / (float) NECK_SIDES);
                final float v0 = v(NECK, level / (float) NECK_STEPS);
                final float v1 = v(NECK, (level + 1) / (float) NECK_STEPS);
                vertex(at, out, ring[level][p], u0, v0, along[level][p], packedLight);
                vertex(at, out, ring[level][p + 1], u1, v0, along[level][p], packedLight);
                vertex(at, out, ring[level + 1][p + 1], u1, v1, along[level + 1][p], packedLight);
                vertex(at, out, ring[level + 1][p], u0, v1, along[level + 1][p], packedLight);
            }
        }
    }

    static Vec3 bezier(final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3, final double t) {
        final double inv = 1.0D - t;
        return p0.scale(inv * inv * inv)
                .add(p1.scale(3.0D * inv * inv * t))
                .add(p2.scale(3.0D * inv * t * t))
                .add(p3.scale(t * t * t));
    }

    static Vec3 bezierTangent(final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3, final double t) {
        final double inv = 1.0D - t;
        return p1.subtract(p0).scale(3.0D * inv * inv)
                .add(p2.subtract(p1).scale(6.0D * inv * t))
                .add(p3.subtract(p2).scale(3.0D * t * t));
    }

    /** A corner of a horizontal regular polygon of the given radius and height. */
    static Vec3 corner(final int sides, final double radius, final int at, final double y) {
        final double a = at * Math.PI * 2.0D / sides;
        return new Vec3(Math.cos(a) * radius, y, Math.sin(a) * radius);
    }

    /** The base: an octagonal slab with a top, a rim and an underside, every facet with its own normal. */
    private static void drawBase(final PoseStack pose, final VertexConsumer out, final int packedLight) {
        final PoseStack.Pose at = pose.last();
        final int S = 8;
        final double r = BASE_RADIUS;
        final double h = DISC_THICK / 2.0D;
        final Vec3 topC = new Vec3(0.0D, h, 0.0D);
        final Vec3 botC = new Vec3(0.0D, -h, 0.0D);
        for (int p = 0; p < S; p++) {
            final Vec3 t0 = corner(S, r, p, h);
            final Vec3 t1 = corner(S, r, p + 1, h);
            final Vec3 b0 = corner(S, r, p, -h);
            final Vec3 b1 = corner(S, r, p + 1, -h);

            // top flat
            quad(at, out, DISC, UP, packedLight,
                    new Vec3[] {topC, t1, t0, topC},
                    new float[] {flatU(topC, r), flatU(t1, r), flatU(t0, r), flatU(topC, r)},
                    new float[] {flatV(topC, r), flatV(t1, r), flatV(t0, r), flatV(topC, r)});

            // rim facet - even and odd facets sample different parts of the rim strip
            final double a = Math.toRadians(p * 45.0D + 22.5D);
            // Even facets sample 0..0.375 of the rim strip and odd facets 0.5..0.875.
            final float u0 = (p % 2) * 0.5F;
            final float u1 = u0 + 0.375F;
            quad(at, out, RIM, new Vec3(Math.cos(a), 0.0D, Math.sin(a)), packedLight,
                    new Vec3[] {t0, t1, b1, b0},
                    new float[] {u0, u1, u1, u0}, new float[] {0.0F, 0.0F, 1.0F, 1.0F});

            // bottom flat - same thing, mirrored facing
            quad(at, out, UNDER, DOWN, packedLight,
                    new Vec3[] {botC, b0, b1, botC},
                    new float[] {flatU(botC, r), flatU(b0, r), flatU(b1, r), flatU(botC, r)},
                    new float[] {flatV(botC, r), flatV(b0, r), flatV(b1, r), flatV(botC, r)});
        }
    }

    /** The eye: a flat hexagonal plate just above the top of the base, open or shut by the lid. */
    private static void drawEye(final PoseStack pose, final VertexConsumer out,
                                final float lid, final int packedLight) {
        final PoseStack.Pose at = pose.last();
        final int S = 6;
        // 0.04 above the disc top (DISC_THICK / 2 = 0.5) so the plates don't share a plane; the
        // pupil at 0.58 is another 0.04 up.
        final double y = 0.54D;
        final double r = EYE_RADIUS;
        // Below a lid value of 0.5 the shut texture replaces the open one.
        final int[] tex = lid < SHUT_BELOW ? EYE_SHUT : EYE;

        final Vec3 center = new Vec3(0.0D, y, 0.0D);
        for (int p = 0; p < S; p++) {
            final Vec3 e0 = corner(S, r, p, y);
            final Vec3 e1 = corner(S, r, p + 1, y);
            quad(at, out, tex, UP, packedLight,
                    new Vec3[] {center, e1, e0, center},
                    new float[] {flatU(center, r), flatU(e1, r), flatU(e0, r), flatU(center, r)},
                    new float[] {flatV(center, r), flatV(e1, r), flatV(e0, r), flatV(center, r)});
        }
    }

    /** Planar top-down texture mapping over a disc of radius r. */
    private static float flatU(final Vec3 p, final double r) {
        // Maps -r..r onto 0..1 across the region; x = r gives 1.
        return (float) (0.5D + p.x / (2.0D * r));
    }

    private static float flatV(final Vec3 p, final double r) {
        return (float) (0.5D + p.z / (2.0D * r));
    }

    /** Distance from the centre to the edge of the hexagonal eye plate at the given angle. */
    static double eyeEdge(final double degrees) {
        // Hexagon corners sit at multiples of 60 degrees and flat edges halfway between them. At
        // 30 degrees this gives the apothem, 3.3 × 0.866 ≈ 2.86. At 0 degrees it gives the full
        // corner radius of 3.3.
        return EYE_RADIUS * COS30 / Math.cos(Math.toRadians(
                Mth.positiveModulo(degrees, 60.0D) - 30.0D));
    }

    /**
     * One petal, built point by point along its length: {@link #PETAL_STEPS} + 1 rows of three
     * points (left edge, middle, right edge). The edges are pushed along the inward normal by
     * {@link Row#cupDepth()}, so the cross-section cups. Each row is drawn as two slivers, on
     * the inside and, double-sided, on the outside.
     */
    private static void drawPetal(final PoseStack pose, final VertexConsumer out, final Row row,
                                  final int index, final float open, final float time,
                                  final int packedLight) {
        final PoseStack.Pose at = pose.last();
        final boolean odd = row.back() && (index & 1) == 1;
        // The front row's offset of 22.5 puts each front petal between two back petals, which sit
        // every 45 degrees.
        final double phi = Math.toRadians(index * 360.0D / 8.0D + row.offset());
        final Vec3 outward = new Vec3(Math.cos(phi), 0.0D, Math.sin(phi));
        final Vec3 across = new Vec3(-Math.sin(phi), 0.0D, Math.cos(phi));

        double angle = Mth.lerp(open, row.closedAngle(), row.openAngle())
                + 3.0D * Math.sin(time * 0.05D + index * 1.7D + row.phase()) * open;
        double curl = Mth.lerp(open, row.closedCurl(), row.openCurl());
        double droop = row.droop() * open;   // only the back row droops
        // odd back petals are shorter, set higher and posed apart from their neighbours
        double lift = 0.0D;
        double length = row.length();
        if (odd) {
            angle -= STACK_STEEPER * open;
            droop += STACK_STEEPER * open;
            lift = STACK_LIFT;
            length = row.shortLength();
        }
        // Closed back petals are half width and closed front petals 80% wide; both reach full
        // width when open.
        final double fold = row.back()
                ? BACK_FOLD + (double) (1.0F - BACK_FOLD) * open * open
                : FRONT_FOLD + (double) (1.0F - FRONT_FOLD) * open * open;

        final int steps = PETAL_STEPS;
        final double step = length / steps;
        final double half = row.half();
        // The cup runs from 40% of its depth when closed to 100% when open.
        final double cup = row.cupDepth() * (0.4D + 0.6D * open);
        final Vec3[] pointsL = new Vec3[steps + 1];
        final Vec3[] pointsM = new Vec3[steps + 1];
        final Vec3[] pointsR = new Vec3[steps + 1];
        final Vec3[] normals = new Vec3[steps + 1];

        // each step advances along the direction at the middle of the segment, so the curl
        // and the droop bend the petal along its length
        Vec3 p = outward.scale(row.baseR()).add(0.0D, row.baseY() + lift, 0.0D);
        for (int i = 0; i <= steps; i++) {
            final double s = i / (double) steps;
            // θ is measured from straight up and tilts outward. At θ = 0 the petal grows
            // vertically; the open front angle of 41 leans it 41 degrees out, and the closed front
            // angle of -6 tips it slightly in.
            double theta = Math.toRadians(angle + curl * s + droop * tipDroop(s));
            // Despite the name, this is perpendicular to the growth direction (sin θ, cos θ) used
            // below. Their dot product is -cos·sin + sin·cos = 0. It is the petal's inward surface
            // normal: it is used as the lighting normal, and the edges are pushed along it to cup.
            final Vec3 tangent = outward.scale(-Math.cos(theta)).add(UP.scale(Math.sin(theta)));

            // cross-section: the back row follows its petal outline; the front row is a
            // plain taper
            final double share = (row.back()
                    ? BACK_SHAPE[i]
                    : 0.55D + 0.45D * Math.sin(Math.PI * Math.min(1.0D, s * 1.15D))) * fold;
            final double w = half * share;
            final double c = cup * share;

            pointsL[i] = p.subtract(across.scale(w)).add(tangent.scale(c));
            pointsM[i] = p;
            pointsR[i] = p.add(across.scale(w)).add(tangent.scale(c));
            normals[i] = tangent;

            if (i < steps) {
                final double sn = (i + 0.5D) / steps;
                double nextTheta = Math.toRadians(angle + curl * sn + droop * tipDroop(sn));
                // Uses θ at the segment's middle, not its start. This keeps the curve from
                // drifting when PETAL_STEPS changes.
                p = p.add(outward.scale(Math.sin(nextTheta) * step)).add(UP.scale(Math.cos(nextTheta) * step));
            }
        }

        final int[] front = row.inside();
        final int[] back = row.outside();
        for (int i = 0; i < steps; i++) {
            final float v0 = v(front, i / (float) steps);
            final float v1 = v(front, (i + 1) / (float) steps);
            final float bv0 = v(back, i / (float) steps);
            final float bv1 = v(back, (i + 1) / (float) steps);
            final Vec3 n0 = normals[i];
            final Vec3 n1 = normals[i + 1];

            // inside - two slivers
            vertex(at, out, pointsL[i], u(front, 0.0F), v0, n0, packedLight);
            vertex(at, out, pointsM[i], u(front, 0.5F), v0, n0, packedLight);
            vertex(at, out, pointsM[i + 1], u(front, 0.5F), v1, n1, packedLight);
            vertex(at, out, pointsL[i + 1], u(front, 0.0F), v1, n1, packedLight);

            vertex(at, out, pointsM[i], u(front, 0.5F), v0, n0, packedLight);
            vertex(at, out, pointsR[i], u(front, 1.0F), v0, n0, packedLight);
            vertex(at, out, pointsR[i + 1], u(front, 1.0F), v1, n1, packedLight);
            vertex(at, out, pointsM[i + 1], u(front, 0.5F), v1, n1, packedLight);

            // outside - same slivers, reversed, with the outer texture
            final Vec3 b0 = n0.scale(-1.0D);
            final Vec3 b1 = n1.scale(-1.0D);
            vertex(at, out, pointsL[i + 1], u(back, 0.0F), bv1, b1, packedLight);
            vertex(at, out, pointsM[i + 1], u(back, 0.5F), bv1, b1, packedLight);
            vertex(at, out, pointsM[i], u(back, 0.5F), bv0, b0, packedLight);
            vertex(at, out, pointsL[i], u(back, 0.0F), bv0, b0, packedLight);

            vertex(at, out, pointsM[i + 1], u(back, 0.5F), bv1, b1, packedLight);
            vertex(at, out, pointsR[i + 1], u(back, 1.0F), bv1, b1, packedLight);
            vertex(at, out, pointsR[i], u(back, 1.0F), bv0, b0, packedLight);
            vertex(at, out, pointsM[i], u(back, 0.5F), bv0, b0, packedLight);
        }
    }

    /** How much of the down-bend has built at stem position s - zero until {@link #DROOP_FROM},
     * then eased to full at the tip. */
    static double tipDroop(final double s) {
        if (s <= DROOP_FROM) {
            return 0.0D;
        }
        // s = 0.775 gives k = 0.5 and a droop share of 0.25; s = 1 gives 1.
        final double k = (s - DROOP_FROM) / (1.0F - DROOP_FROM);
        return k * k;
    }

    /** The spikes: sixteen short ones just outside the eye edge and eight long ones further out,
     * all leaning by the same amount, which follows the opening. */
    private static void drawSpikes(final PoseStack pose, final VertexConsumer out,
                                   final float open, final int packedLight) {
        final PoseStack.Pose at = pose.last();
        final double lean = Mth.lerp(open, SPIKE_CLOSED_LEAN, SPIKE_LEAN);
        for (int j = 0; j < 16; j++) {
            final double phi = 11.25D + 22.5D * j;
            // The short spikes follow the hexagon outline, 0.35 outside its edge at every angle.
            // 11.25 + 22.5 × j never lands on a corner.
            final double r = eyeEdge(phi) + SPIKE_SHORT_GAP;
            spike(at, out, new Vec3(Math.cos(Math.toRadians(phi)) * r, 0.0D,
                    Math.sin(Math.toRadians(phi)) * r), lean, SPIKE_SHORT, SPIKE_SHORT_HALF, packedLight);
        }
        for (int s = 0; s < 8; s++) {
            final double rRoot = (s & 1) == 1 ? SPIKE_LONG_OUT_HIGH : SPIKE_LONG_OUT;
            spike(at, out, corner(8, rRoot, s, 0.0D), lean, SPIKE_LONG, SPIKE_HALF, packedLight);
        }
    }

    /**
     * One spike: two crossed, tapering, double-sided blades following a spine that leans
     * outward and bends along its length.
     */
    private static void spike(final PoseStack.Pose at, final VertexConsumer out, final Vec3 root,
                              final double lean, final double length, final double half, final int packedLight) {
        // Every root used here lies off the centre, so this direction is always defined.
        final Vec3 outward = new Vec3(root.x, 0.0D, root.z).normalize();
        final Vec3 across = new Vec3(-outward.z, 0.0D, outward.x);
        final int segs = SPIKE_STEPS;
        final double step = length / segs;

        final Vec3[] stem = new Vec3[segs + 1];
        final Vec3[] bend = new Vec3[segs + 1];
        final double[] width = new double[segs + 1];
        // The spine starts at 0.45, just under the disc top, so the roots are hidden.
        Vec3 p = new Vec3(root.x, 0.45D, root.z);
        for (int i = 0; i <= segs; i++) {
            final double s = i / (double) segs;
            // The angle is measured from vertical, like the petals. With the open lean of 45 the
            // root leaves at 52 degrees and the tip finishes at 38, so the spike curls back
            // upward.
            final double ang = Math.toRadians(lean + SPIKE_BEND * (0.5D - s));
            stem[i] = p;
            // Perpendicular to the spine direction within the outward-up plane.
            bend[i] = outward.scale(Math.cos(ang)).subtract(UP.scale(Math.sin(ang)));
            // The width tapers to zero at the tip, so the last segment of each blade is a
            // triangle.
            width[i] = half * (1.0D - s);
            if (i < segs) {
                final double sn = (i + 0.5D) / segs;
                final double next = Math.toRadians(lean + SPIKE_BEND * (0.5D - sn));
                p = p.add(outward.scale(Math.sin(next) * step)).add(UP.scale(Math.cos(next) * step));
            }
        }

        for (int i = 0; i < segs; i++) {
            final float t0 = i / (float) segs;
            final float t1 = (i + 1) / (float) segs;
            final float[] su = {0.0F, 1.0F, 1.0F, 0.0F};
            final float[] sv = {t0, t0, t1, t1};
            for (int blade = 0; blade < 2; blade++) {
                // one blade spreads sideways, the other along the bend direction
                final Vec3 a0 = blade == 0 ? across.scale(width[i]) : bend[i].scale(width[i]);
                final Vec3 a1 = blade == 0 ? across.scale(width[i + 1]) : bend[i + 1].scale(width[i + 1]);
                final Vec3[] q = {stem[i].subtract(a0), stem[i].add(a0),
                        stem[i + 1].add(a1), stem[i + 1].subtract(a1)};
                final Vec3 n = blade == 0 ? bend[i] : across;
                quad(at, out, SPIKE, n, packedLight, q, su, sv);
                // Each blade is emitted twice with opposite normals. quad winds each copy to face
                // its own normal, so both sides show.
                quad(at, out, SPIKE, n.scale(-1.0D), packedLight, q, su, sv);
            }
        }
    }

    /** The look for the head's eye mode as (x, z, pupil size): darting, settling back from the
     * last dart, a slow drifting gaze, or centred at rest. */
    static float[] eyeLook(final FlowerHeadEntity head, final float time) {
        final FlowerHeadEntity.Eye eye = head.eye();
        if (eye == FlowerHeadEntity.Eye.DART) {
            return dart(time);
        }
        if (eye == FlowerHeadEntity.Eye.SETTLE) {
            // ease from the look at the moment the mode changed back to the centre
            final float held = Math.max(0.0F, time - head.eyeSince);
            float ease = Mth.clamp(held / 40.0F, 0.0F, 1.0F);
            ease = ease * ease * (3.0F - 2.0F * ease);
            // The settle starts from the dart look at eyeSince, which is measured on the same
            // tickCount + partialTicks clock as time. Over 40 ticks it eases to the centre and the
            // resting size.
            final float[] from = dart(head.eyeSince);
            return new float[] {from[0] * (1.0F - ease), from[1] * (1.0F - ease),
                    Mth.lerp(ease, from[2], PUPIL_REST)};
        }
        if (eye == FlowerHeadEntity.Eye.GAZE) {
            // a slow drift, the pupil size breathing gently with it
            return new float[] {1.2F * Mth.sin(time * 0.13F), 1.2F * Mth.sin(time * 0.11F + 2.0F),
                    PUPIL_REST + 0.03F * Mth.sin(time * 0.05F)};
        }
        return new float[] {0.0F, 0.0F, PUPIL_REST};
    }

    /** The darting look: every {@link #DART_SEGMENT} ticks the eye snaps from the previous hashed
     * spot to the next one, then holds; the pupil size pulses. */
    static float[] dart(final float time) {
        // floor, not a cast, so negative times still land in the right bin.
        final int bin = (int) Math.floor(time / DART_SEGMENT);
        final float frac = (time - bin * DART_SEGMENT) / (float) DART_SEGMENT;
        // The snap finishes after 27% of the window, about 3 of the 11 ticks; the pupil holds
        // still for the rest.
        final float t = Mth.clamp(frac / 0.27F, 0.0F, 1.0F);
        final float snap = t * t * (3.0F - 2.0F * t); // smoothstep
        // Each window starts from the previous bin's spot, so the pupil leaves from where it
        // rested and never jumps at a window boundary.
        final float ax = Mth.lerp(snap, spot(bin - 1, 1), spot(bin, 1)) * DART_REACH;
        final float az = Mth.lerp(snap, spot(bin - 1, 2), spot(bin, 2)) * DART_REACH;
        final float pupil = 0.2F + 0.6F * (0.5F + 0.5F * Mth.sin(time * 0.37F + spot(bin, 3) * 3.0F));
        return new float[] {ax, az, pupil};
    }

    /** A hashed coordinate in [-1,1] for a look bin - pure and deterministic. */
    private static float spot(final int bin, final int channel) {
        long h = bin * 0x9E3779B97F4A7C15L + channel * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // 16 bits give 0..65535; dividing by 32767.5 and subtracting 1 maps them onto exactly
        // -1..1. The same bin and channel always give the same value, so no per-entity state is
        // needed.
        return ((h >>> 11) & 0xFFFFL) / 32767.5F - 1.0F;
    }

    /** The pupil's offset, [x, z], for one look and one set of half-sizes, clamped so the whole
     * pupil stays inside the hexagonal eye plate. */
    static float[] pupilAt(final float[] look, final float hw, final float hh) {
        // The look axes are swapped: look x drives z, and look z drives negative x. A full reach
        // of ±38 becomes ±1.8 in x and ±1.44 in z.
        final float tx = -look[1] / DART_REACH * PUPIL_SLIDE_X;
        final float tz = look[0] / DART_REACH * PUPIL_SLIDE_Z;
        // the usable apothem of the eye plate
        final float arc = EYE_RADIUS * COS30 - PUPIL_MARGIN;
        final float margin = Math.max(0.0F, arc - hh);
        // room left against the slanted sides of the hexagon
        final float slantWidth = Math.max(0.0F, arc - hw * COS30 - hh * 0.5F);
        final float slide = Math.min(margin, slantWidth * 2.0F);
        final float z = Mth.clamp(tz, -slide, slide);
        // the sideways room shrinks as the pupil moves towards a slanted side
        final float xMax = Math.max(0.0F, (slantWidth - Math.abs(z) * 0.5F) / COS30);
        return new float[] {Mth.clamp(tx, -xMax, xMax), z};
    }

    /** The pupil: a quad above the eye plate, sized by the look and flattened as the lid closes. */
    private static void drawPupil(final PoseStack pose, final VertexConsumer out, final FlowerHeadEntity head,
                                  final float lid, final float time, final int packedLight) {
        final float[] look = eyeLook(head, time);
        final float openness = Mth.clamp(lid, 0.0F, 1.0F);
        // The size is clamped to 0.15..0.85 whatever the look asks for.
        final float share = Mth.clamp(look[2], 0.15F, 0.85F);
        // As the lid closes, the pupil widens up to 1.5 times and its height shrinks to a slit of
        // at least 0.1.
        final float hw = PUPIL_HALF_W * share * (1.5F - 0.5F * openness);
        final float hh = Math.max(0.1F, PUPIL_HALF_H * share * openness);
        final float[] at = pupilAt(look, hw, hh);
        final double y = 0.58D;
        final double x0 = at[0] - hw;
        final double x1 = at[0] + hw;
        final double z0 = at[1] - hh;
        final double z1 = at[1] + hh;
        quad(pose.last(), out, PUPIL, UP, packedLight,
                new Vec3[] {new Vec3(x0, y, z0), new Vec3(x1, y, z0), new Vec3(x1, y, z1), new Vec3(x0, y, z1)},
                new float[] {0.0F, 1.0F, 1.0F, 0.0F},
                new float[] {0.0F, 0.0F, 1.0F, 1.0F});
    }

    /** One quad, wound the way its normal demands, with texture coordinates inside the given region. */
    private static void quad(final PoseStack.Pose at, final VertexConsumer out, final int[] region,
                             final Vec3 normal, final int packedLight, final Vec3[] p,
                             final float[] su, final float[] sv) {
        // The cross product of the two diagonals gives the quad's facing however the corners were
        // listed. If it points against the requested normal, the corners are emitted in reverse
        // order so the winding matches the normal. Callers may therefore list corners either way
        // round.
        final Vec3 cross = p[2].subtract(p[0]).cross(p[3].subtract(p[1]));
        final boolean flip = cross.dot(normal) < 0.0D;
        for (int n = 0; n < 4; n++) {
            // Reversal walks the same index through p, su and sv, so each texture coordinate stays
            // on its own corner.
            final int i = flip ? 3 - n : n;
            vertex(at, out, p[i], u(region, su[i]), v(region, sv[i]), normal, packedLight);
        }
    }

    private static float u(final int[] region, final float p) {
        return (region[0] + p * region[2]) / SHEET_W;
    }

    /**
     * p runs 0..1 across the region's height. For example, NECK at p = 1 gives (80 + 32) / 256 =
     * 0.4375.
     */
    private static float v(final int[] region, final float p) {
        return (region[1] + p * region[3]) / SHEET_H;
    }

    private static void vertex(final PoseStack.Pose pose, final VertexConsumer out, final Vec3 p,
                               final float u, final float v, final Vec3 normal, final int packedLight) {
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
