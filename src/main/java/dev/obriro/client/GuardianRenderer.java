package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGuardianEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Draws a guardian with procedurally planted legs, the limb geometry driven by
 * {@link GuardianSpecies}.
 *
 * Each foot holds a foothold in world space and stays planted while the body moves. Legs
 * step in two alternating sets, a foot re-planting once the body has moved too far from it
 * or the leg is overstretched. On walls and webs the same footholds are carried onto the
 * climbed face.
 */
public final class GuardianRenderer extends EntityRenderer<CoreGuardianEntity> {

    // The number of legs drawn.
    static final int LEGS = 8;
    /** Knee limit as a fraction of leg length; kept at a margin so bending never locks. */
    static final double OVERREACH = 0.97;
    static final double STEP_DISTANCE = 1.05;
    static final double STEP_LIFT = 0.55;
    static final double SNAP_DISTANCE = 4.5;
    /** Ticks a foot spends in the air. */
    static final float STEP_TICKS = 4;
    static final int GROUND_UP = 2;
    /** Blocks below the resting height searched for ground. */
    static final int GROUND_DOWN = 4;
    /** Farthest a foot walks back toward the hip looking for a higher ledge, in blocks. */
    static final double STEP_BACK = 1.4;
    /** Step inward for the walk-back, in blocks. */
    static final double STEP_SAMPLE = 0.2;
    /** A foot that has not moved this far is left where it is. */
    static final double STAY = 0.3;
    // Ticks of body velocity the rest spot leads the body by.
    static final double LEAD_TICKS = 5;

    /** Legs around the body, degrees from forward. */
    static final double[] BEARING = { 38, 72, 108, 142, -38, -72, -108, -142 };

    /** Alternation sets: a leg only steps while no leg of the other set is in the air. */
    static final int[] SET = { 0, 1, 0, 1, 1, 0, 1, 0 };

    /** The transparency of an invisible guardian. */
    static final float HIDDEN_ALPHA = 0.13f;
    static final float GLOW_STRENGTH = 0.6f;

    /** How high the body lies while fallen, as a fraction of drawn size. */
    static final double FALLEN_BODY_Y = 0.6;
    /** Slack-leg curl inward, upward, and along the body, as fractions of drawn size. */
    static final double CURL_IN = -0.3;
    static final double CURL_UP = 0.08;
    static final double CURL_ALONG = 0.35;
    /** Twitch cadence: one slot every TWITCH_EVERY ticks, two slots in three twitch, and each
     *  twitch runs TWITCH_TICKS. */
    static final int TWITCH_EVERY = 40;
    static final int TWITCH_TICKS = 8;
    // Twitch kick, as fractions of drawn size.
    static final double TWITCH_OUT = 0.9;
    static final double TWITCH_UP = 0.3;
    static final double REACH_ABOVE_HIP = 1.0;
    /** Ticks the body takes to tilt onto a wall or back off it. */
    static final double TILT_TICKS = 4.0;
    // Wall probe: how far out of and into the wall a foot searches, and how far down.
    static final double WALL_PROBE_OUT = 0.6;
    static final double WALL_PROBE_IN = 1.6;
    static final double WALL_DROP = 2.0;
    /** A wall foot this far above its hip re-plants. */
    static final double HIGH_STEP = 0.25;
    static final int COCOON_BANDS = 4;
    static final double WEB_BODY = 0.3, WEB_REACH = 0.9, CROUCH_BODY = 0.4;

    /** Per-guardian foothold state. */
    static final class Legs {
        /** Planted foothold, world space, one per leg. */
        final double[] fx = new double[LEGS], fy = new double[LEGS], fz = new double[LEGS];
        /** World-space takeoff and target of a step. */
        final double[] ax = new double[LEGS], ay = new double[LEGS], az = new double[LEGS];
        final double[] bx = new double[LEGS], by = new double[LEGS], bz = new double[LEGS];
        /** Step start time, or NaN when the foot is planted. */
        final double[] stepAt = new double[LEGS];
        /** Direction a foot lifts along mid-step. */
        final double[] lx = new double[LEGS], ly = new double[LEGS], lz = new double[LEGS];
        boolean placed;
        /** Climbing tilt and its last evaluation time. */
        double tilt; // 0 on the floor, 1 on the wall
        double tiltAt = Double.NaN;
        /** Horizontal wall direction the body tilts toward. */
        double nx, nz = 1;
        /** The web the guardian is hanging on, or radius < 0 on plain walls. */
        double webX, webY, webZ, webR = -1;
        /** Height a foot lifts mid-step. */
        double lift = STEP_LIFT;

        Legs() {
            Arrays.fill(stepAt, Double.NaN);
            Arrays.fill(ly, 1);
        }
    }

    /**
     * Foothold state lives per guardian and is dropped once the entity is no longer held
     * elsewhere. All other fields are rewritten for whichever guardian is being drawn.
     */
    private final Map<CoreGuardianEntity, Legs> legs = new WeakHashMap<>();
    /**
     * Shared by every block lookup; each lookup overwrites it.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    private final GuardianModel[] models = new GuardianModel[5]; // indexed by level
    private GuardianModel model;
    private GuardianSpecies species = GuardianSpecies.ORB_WEAVER;
    /** Drawn scale for the entity being drawn, set at the top of render. */
    private double size = 1;

    // Profile geometry scaled to the drawn body, in blocks.
    private double hipUp;
    private double bodyHeight;
    private double stepDistance, snapDistance, stay, stepBack;
    private double reachAboveHip, highStep, climbMiddle, halfWidth;
    private final double[] femur = new double[LEGS], tibia = new double[LEGS],
            rest = new double[LEGS], overreach = new double[LEGS];
    private final double[] hipForward = new double[LEGS], hipLeft = new double[LEGS];
    private final float[] legWidth = new float[LEGS];

    // Reused to keep drawing allocation-free.
    private final Matrix3f basis = new Matrix3f();
    private final Quaternionf rotation = new Quaternionf();

    // Results of the last footing call.
    private double hitX, hitY, hitZ;

    /**
     * Each toWall call overwrites these, so callers copy them out before the next call.
     */
    private double tx, ty, tz; // last toWall result

    public GuardianRenderer(EntityRendererProvider.Context context) {
        super(context);
        for (GuardianSpecies s : GuardianSpecies.all()) {
            models[s.level] = new GuardianModel(context.bakeLayer(s.layer), s);
        }
        models[0] = models[1]; // level 0 shares level 1's model
        model = models[1];
        this.shadowRadius = 1.2f;
    }

    @Override public ResourceLocation getTextureLocation(CoreGuardianEntity entity) {
        GuardianSpecies s = GuardianSpecies.of(entity.guardianLevel());
        // Withering swaps the skin for its grey texture.
        return ColonyWithering.withering(entity) ? s.grey : s.skin;
    }

    /** Sizes every limb from the species profile and the body's drawn scale. */
    private void sizeUp(CoreGuardianEntity entity) {
        species = GuardianSpecies.of(entity.guardianLevel());
        model = models[species.level];
        size = entity.drawScale();
        for (int i = 0; i < LEGS; i++) {
            // Index i % 4 pairs each leg with its mirror: BEARING gives legs i and i + 4 opposite
            // angles.
            double s = species.reach[i % 4] * size;
            femur[i] = species.femur * s;
            tibia[i] = species.tibia * s;
            rest[i]  = species.rest * s;
            // With femur 1 and tibia 1.2 the limit is 2.134 blocks.
            overreach[i] = (femur[i] + tibia[i]) * OVERREACH;
            hipForward[i] = species.hipForward[i] * size;
            hipLeft[i] = species.hipLeft[i] * size;
            legWidth[i] = (float) (species.pairWidth[i % 4] * size);
        }
        hipUp = species.hipUp * size;
        bodyHeight = species.bodyHeight * size;
        stepDistance = STEP_DISTANCE * size;
        snapDistance = SNAP_DISTANCE * size;
        stay = STAY * size;
        stepBack = STEP_BACK * size;
        reachAboveHip = REACH_ABOVE_HIP * size;
        highStep = HIGH_STEP * size;
        // Half the bounding box height: the body's middle when pressed to a wall.
        climbMiddle = entity.getBbHeight() * 0.5;
        halfWidth = entity.getBbWidth() * 0.5;
    }

    @Override
    public void render(CoreGuardianEntity mob, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        sizeUp(mob);
        boolean withered = ColonyWithering.withering(mob);
        boolean hidden = mob.isInvisible();
        float tick = ColonyWithering.drawTick(mob, partialTick);
        // Game time plus partial tick keeps step timing continuous between ticks.
        double t = (double) mob.level().getGameTime() + partialTick;

        double px = Mth.lerp(partialTick, mob.xo, mob.getX());
        double py = Mth.lerp(partialTick, mob.yo, mob.getY());
        double pz = Mth.lerp(partialTick, mob.zo, mob.getZ());
        float bodyYaw = Mth.rotLerp(partialTick, mob.yBodyRotO, mob.yBodyRot);
        double rad = Math.toRadians(bodyYaw);
        // Yaw 0 faces +Z; yaw 90 faces -X.
        double fx = -Math.sin(rad), fz = Math.cos(rad); // body forward, horizontal
        // Forward turned a quarter turn; at yaw 0 the side is +X.
        double sx = fz, sz = -fx;          // body side

        int overlay = LivingEntityRenderer.getOverlayCoords(mob, 0f);
        // An opaque white tint, or white at alpha 0.13 when invisible.
        int tint = hidden ? FastColor.ARGB32.colorFromFloat(HIDDEN_ALPHA, 1, 1, 1) : 0xFFFFFFFF;
        ResourceLocation skinTex = withered ? species.grey : species.skin;
        // An invisible guardian draws translucent.
        VertexConsumer skin = buffers.getBuffer(hidden
                ? RenderType.entityTranslucent(skinTex)
                : RenderType.entityCutoutNoCull(skinTex));
        // The glow layer is skipped while withered or invisible.
        boolean gaze = !withered && !hidden;
        int fullBright = FastColor.ARGB32.colorFromFloat(1, GLOW_STRENGTH, GLOW_STRENGTH, GLOW_STRENGTH);
        RenderType glowing = RenderType.eyes(species.glow);
        model.setupAnim(mob, 0, 0, tick, 0, 0);
        shadowRadius = hidden ? 0 : (float) (1.2 * size);

        var state = mob.state();
        double held = mob.poseHold();
        // DOWNED with a held pose below 1 still lies fallen, but can twitch.
        boolean corpse = mob.deathTime > 0 || !mob.isAlive()
                || (state == CoreGuardianEntity.State.DOWNED && held >= 1);
        // A dead or downed guardian lies on the ground and steps nothing.
        if (corpse || state == CoreGuardianEntity.State.DOWNED) {
            shadowRadius = (float) size;
            // -1 twitches nothing: a corpse or a withered body lies quiet.
            int[] torn = { -1 };
            double twitch = -1;
            if (!corpse && !withered) {
                // A held pose drives the twitch of leg 1 directly; otherwise it follows the clock.
                if (held >= 0) {
                    twitch = held;
                    torn[0] = 1;
                } else {
                    twitch = peckTime(mob, t, torn);
                }
            }
            drawFallen(poseStack, skin, packedLight, overlay, tint, bodyYaw, fx, fz, sx, sz,
                    deathTilt(mob, partialTick, held), torn[0], twitch);
            super.render(mob, yaw, partialTick, poseStack, buffers, packedLight);
            return;
        }
        // A chrysalis stands still and pulses.
        if (state == CoreGuardianEntity.State.CHRYSALIS
                || state == CoreGuardianEntity.State.REVIVING) {
            // A 4% pulse; the id offsets the phase so neighbours pulse apart.
            float grow = withered ? 1f : 1f + 0.04f * Mth.sin(tick * 0.15f + mob.getId());
            drawChrysalis(poseStack, skin, packedLight, overlay, tint, bodyYaw, grow);
            drawCocoon(mob, partialTick, t, poseStack,
                    silk(buffers, skin, hidden, skinTex, mob), packedLight, px, py, pz);
            if (gaze) drawChrysalis(poseStack, buffers.getBuffer(glowing),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, fullBright, bodyYaw, grow);
            super.render(mob, yaw, partialTick, poseStack, buffers, packedLight);
            return;
        }
        // Created only here, after the fallen and chrysalis returns, so those states never
        // allocate foothold state.
        Legs set = legs.computeIfAbsent(mob, m -> new Legs());
        // A pouncing guardian ignores any wall and keeps its legs in the body frame.
        boolean pounce = state == CoreGuardianEntity.State.POUNCE;
        Direction face = pounce ? null : mob.climbingFace();
        // Runs even with no face so the tilt eases back to 0 after leaving a wall.
        double tilt = climbTilt(set, face, t);
        // Hanging on a web rather than stuck to a wall: the web sets the facing and bounds the feet.
        float hub = mob.webFacing();
        boolean hanging = face != null && !Float.isNaN(hub);
        if (hanging) {
            // The web facing is an angle in radians and replaces the direction climbTilt just set
            // from the face.
            set.nx = Math.cos(hub);
            set.nz = Math.sin(hub);
            // Reset each frame, so a missing or changed web block leaves the feet unbounded.
            set.webR = -1;
            Optional<BlockPos> centre = mob.webHub();
            if (centre.isPresent() && mob.level().getBlockEntity(centre.get())
                    instanceof LargeWebBlockEntity web) {
                BlockPos pos = centre.get();
                set.webX = pos.getX() + web.centreX();
                set.webY = pos.getY() + web.centreY();
                set.webZ = pos.getZ() + web.centreZ();
                set.webR = web.radius();
            }
        }
        // A withered guardian keeps its feet where they are.
        if (!pounce && !withered) {
            if (face != null) stepLegsOnWall(mob, set, t, px, py, pz, fx, fz, sx, sz, hanging);
            else stepLegs(mob, set, t, px, py, pz, fx, fz, sx, sz);
        }

        // Rock with the floor only while walking it.
        double rockLift = 0;
        // Average foot height relative to the body, used only on the floor with feet placed.
        if (set.placed && !pounce && tilt <= 0) {
            for (int i = 0; i < LEGS; i++) rockLift += footY(set, i, t);
            rockLift = rockLift / LEGS - py;
        }
        // The gap below the body; a guardian hanging on a web rides lower.
        double lift = tilt > 0 ? (hanging ? bodyHeight * WEB_BODY : bodyHeight)
                : bodyHeight + Mth.clamp(rockLift * 0.5, -0.4 * size, 0.4 * size);
        if (mob.crouching() && tilt <= 0) lift *= CROUCH_BODY;
        drawBodyOn(set, poseStack, skin, packedLight, overlay, tint, bodyYaw, lift);

        for (int i = 0; i < LEGS; i++) {
            double rad2 = Math.toRadians(BEARING[i]);
            double ox = fx * Math.cos(rad2) + sx * Math.sin(rad2);
            double oz = fz * Math.cos(rad2) + sz * Math.sin(rad2);
            // Hip socket relative to the entity position.
            double hx = fx * hipForward[i] + sx * hipLeft[i];
            double hy = lift + hipUp;
            double hz = fz * hipForward[i] + sz * hipLeft[i];
            // Pole leaning the knee outward and up.
            double ax2 = ox * 0.35, ay2 = 1, az2 = oz * 0.35;

            double tfx, tfy, tfz;
            boolean bodyFrame = pounce || !set.placed;
            if (bodyFrame) {
                // No footholds: legs reach forward and back from the body.
                double reach = rest[i] * (i % 4 < 2 ? 1.05 : 0.85);
                double lead = (i % 4 < 2 ? 0.9 : -0.3) * size;
                tfx = ox * reach + fx * lead;
                tfy = lift - 0.6 * size;
                tfz = oz * reach + fz * lead;
            } else {
                // Each leg draws where its foot stands this instant.
                tfx = footX(set, i, t) - px;
                tfy = footY(set, i, t) - py;
                tfz = footZ(set, i, t) - pz;
            }

            if (tilt > 0) {
                // Carry the hip, and a body-frame foot, onto the wall; the pole follows the wall's up.
                toWall(set, tilt, hx, hy, hz, true);
                hx = tx; hy = ty; hz = tz;
                if (bodyFrame) {
                    toWall(set, tilt, tfx, tfy, tfz, true);
                    tfx = tx; tfy = ty; tfz = tz;
                }
                // A direction, so no shift toward the wall's middle.
                toWall(set, tilt, 0, 1, 0, false);
                double upx = tx, upy = ty, upz = tz;
                double dx = tfx - hx, dy = tfy - hy, dz = tfz - hz;
                // Removes the wall-up part of the hip-to-foot line, leaving the sideways reach.
                double k = dx * upx + dy * upy + dz * upz;
                dx -= k * upx; dy -= k * upy; dz -= k * upz;
                double magnitude = Math.max(1e-4, Math.sqrt(dx * dx + dy * dy + dz * dz));
                // The pole is wall-up plus 0.35 of the sideways direction, so knees rise off the
                // wall and lean outward.
                ax2 = upx + dx / magnitude * 0.35;
                ay2 = upy + dy / magnitude * 0.35;
                az2 = upz + dz / magnitude * 0.35;
            }
            leg(poseStack, skin, packedLight, overlay, tint, i,
                    hx, hy, hz, tfx, tfy, tfz, ax2, ay2, az2);
        }

        drawCocoon(mob, partialTick, t, poseStack, silk(buffers, skin, hidden, skinTex, mob), packedLight, px, py, pz);
        if (gaze) {
            drawBodyOn(set, poseStack, buffers.getBuffer(glowing), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, fullBright, bodyYaw, lift);
        }
        super.render(mob, yaw, partialTick, poseStack, buffers, packedLight);
    }

    // --- placement --------------------------------------------------------

    /** Re-plants legs on the floor: steps any foot too far off its resting spot. */
    private void stepLegs(CoreGuardianEntity mob, Legs set, double t,
            double px, double py, double pz, double fx, double fz, double sx, double sz) {
        Level world = mob.level();
        // The rest spot leads the body by LEAD_TICKS ticks of its velocity.
        double vx = (mob.getX() - mob.xo) * LEAD_TICKS;
        double vz = (mob.getZ() - mob.zo) * LEAD_TICKS;
        set.lift = STEP_LIFT * size;
        // Landing first lets feet that just finished count as planted, and keeps the per-set air
        // counts current for this pass.
        int[] inAir = landSteps(set, t);

        for (int i = 0; i < LEGS; i++) {
            double rad = Math.toRadians(BEARING[i]);
            double ox = fx * Math.cos(rad) + sx * Math.sin(rad);
            double oz = fz * Math.cos(rad) + sz * Math.sin(rad);
            // The rest spot also sits 0.25 of drawn size ahead of the body.
            double tx = px + ox * rest[i] + fx * 0.25 * size + vx;
            double tz = pz + oz * rest[i] + fz * 0.25 * size + vz;
            double hx = px + fx * hipForward[i] + sx * hipLeft[i];
            double hz = pz + fz * hipForward[i] + sz * hipLeft[i];

            if (!set.placed) {
                // Probing from hip height lets footing stop the foot at a wall between hip and
                // rest spot.
                footing(world, hx, py + bodyHeight + hipUp, hz, tx, py, tz);
                set.fx[i] = hitX; set.fy[i] = hitY; set.fz[i] = hitZ;
                set.stepAt[i] = Double.NaN;
                continue;
            }
            if (!Double.isNaN(set.stepAt[i])) continue;

            double dx = tx - set.fx[i], dz = tz - set.fz[i];
            double dy = py - set.fy[i];
            // Height counts half as much as horizontal distance; a 2-block drop alone gives an
            // offset of 1.
            double offset = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
            // Past this the foot is placed at once, with no step animation.
            if (offset > snapDistance) {
                footing(world, hx, py + bodyHeight + hipUp, hz, tx, py, tz);
                set.fx[i] = hitX; set.fy[i] = hitY; set.fz[i] = hitZ;
                continue; // moved a long way at once: teleport, do not walk
            }

            // An overstretched leg steps even while the other set is in the air.
            double rx = set.fx[i] - hx, ry = set.fy[i] - (py + bodyHeight + hipUp), rz = set.fz[i] - hz;
            boolean stretched = rx * rx + ry * ry + rz * rz > overreach[i] * overreach[i];
            if (offset <= stepDistance && !stretched) continue;
            // A leg waits while any leg of the other set is airborne.
            if (!stretched && (SET[i] == 0 ? inAir[1] > 0 : inAir[0] > 0)) continue;

            footing(world, hx, py + bodyHeight + hipUp, hz, tx, py, tz);
            double moved = (hitX - set.fx[i]) * (hitX - set.fx[i])
                    + (hitY - set.fy[i]) * (hitY - set.fy[i])
                    + (hitZ - set.fz[i]) * (hitZ - set.fz[i]);
            // A footing that lands within stay of the current foot is skipped, so feet do not
            // shuffle in place.
            if (moved < stay * stay) continue;
            beginStep(set, i, t, 0, 1, 0);
            // Counted at once, so later legs in this same pass see this step.
            if (SET[i] == 0) inAir[0]++; else inAir[1]++;
        }
        // After the first pass every foot has a foothold; later passes animate steps.
        set.placed = true;
    }

    /**
     * Lands every step that has run its STEP_TICKS: the step's target becomes the planted
     * foothold. Returns the feet still in the air, per set.
     */
    private static int[] landSteps(Legs set, double t) {
        int[] inAir = new int[2];
        for (int i = 0; i < LEGS; i++) {
            // Before the first placement nothing is in the air.
            if (Double.isNaN(set.stepAt[i]) || !set.placed) continue;
            // A step started at t = 100 lands once t reaches 104.
            if ((t - set.stepAt[i]) / STEP_TICKS >= 1) {
                set.fx[i] = set.bx[i]; set.fy[i] = set.by[i]; set.fz[i] = set.bz[i];
                set.stepAt[i] = Double.NaN;
            } else inAir[SET[i]]++;
        }
        return inAir;
    }

    /** Starts a step from the planted foothold toward the last footing hit. */
    private void beginStep(Legs set, int i, double t, double lx, double ly, double lz) {
        set.ax[i] = set.fx[i]; set.ay[i] = set.fy[i]; set.az[i] = set.fz[i];
        set.bx[i] = hitX; set.by[i] = hitY; set.bz[i] = hitZ;
        set.lx[i] = lx; set.ly[i] = ly; set.lz[i] = lz;
        set.stepAt[i] = t;
    }

    /**
     * Eases the climb tilt toward 1 while on a wall and back toward 0 off it, over
     * TILT_TICKS ticks.
     */
    private static double climbTilt(Legs set, Direction face, double t) {
        // The wall direction is the opposite of the face's step.
        if (face != null) { set.nx = -face.getStepX(); set.nz = -face.getStepZ(); }
        // The first call has no elapsed time. The clamp ignores time running backwards, and a gap
        // longer than TILT_TICKS finishes the ease in one go.
        double dt = Double.isNaN(set.tiltAt) ? 0 : Mth.clamp(t - set.tiltAt, 0, TILT_TICKS);
        set.tiltAt = t;
        // With TILT_TICKS at 4, each tick of elapsed time moves the tilt by 0.25.
        set.tilt = face != null ? Math.min(1, set.tilt + dt / TILT_TICKS)
                : Math.max(0, set.tilt - dt / TILT_TICKS);
        return set.tilt;
    }

    /**
     * Carries a body-frame point or direction from the floor frame onto the wall: rotated by
     * the tilt about the horizontal axis across the wall direction, and for points also
     * shifted to the body's middle against the wall. The result lands in tx, ty, tz.
     */
    private void toWall(Legs set, double tilt, double x, double y, double z, boolean settled) {
        double turn = tilt * Math.PI * 0.5;
        double cosT = Math.cos(turn), sinT = Math.sin(turn);
        double ax = set.nz, az = -set.nx; // rotation axis: horizontal, across the wall direction
        double dot = ax * x + az * z;
        // Rodrigues rotation about the unit axis (ax, 0, az). It needs nx² + nz² = 1, which holds
        // for face steps, for the web's cos/sin and for the starting (0, 1).
        double rx = x * cosT - az * y * sinT + ax * dot * (1 - cosT);
        double ry = y * cosT + (az * x - ax * z) * sinT;
        double rz = z * cosT + ax * y * sinT + az * dot * (1 - cosT);
        // Points only: slides the body's middle against the wall, scaled by the tilt so a half
        // tilt moves halfway.
        if (settled) { rx -= set.nx * halfWidth * tilt; ry += climbMiddle * tilt; rz -= set.nz * halfWidth * tilt; }
        tx = rx; ty = ry; tz = rz;
    }

    /** Re-plants legs on a wall or web, stepping feet too far off their resting spots. */
    private void stepLegsOnWall(CoreGuardianEntity mob, Legs set, double t,
            double px, double py, double pz, double fx, double fz, double sx, double sz, boolean hanging) {
        Level world = mob.level();
        double vx = (mob.getX() - mob.xo) * LEAD_TICKS,
                vy = (mob.getY() - mob.yo) * LEAD_TICKS,
                vz = (mob.getZ() - mob.zo) * LEAD_TICKS;
        set.lift = STEP_LIFT * size;
        int[] inAir = landSteps(set, t);

        for (int i = 0; i < LEGS; i++) {
            // Airborne feet keep their step; only planted feet are reconsidered.
            if (set.placed && !Double.isNaN(set.stepAt[i])) continue;
            double rad = Math.toRadians(BEARING[i]);
            double ox = fx * Math.cos(rad) + sx * Math.sin(rad);
            double oz = fz * Math.cos(rad) + sz * Math.sin(rad);
            // Hip socket carried onto the wall.
            toWall(set, 1, fx * hipForward[i] + sx * hipLeft[i], bodyHeight + hipUp, fz * hipForward[i] + sz * hipLeft[i], true);
            double hx = px + tx, hpy = py + ty, hpz = pz + tz;
            // Rest spot carried onto the wall, led by the body's velocity. On a plain wall it
            // stays no higher than the hip.
            toWall(set, 1, ox * rest[i] + fx * 0.25 * size, 0, oz * rest[i] + fz * 0.25 * size, true);
            double tfx = px + tx + vx, tfz = pz + tz + vz;
            // On a plain wall the rest spot is capped at hip height; on a web it may sit above.
            double tfy = hanging ? py + ty + vy : Math.min(py + ty + vy, hpy);

            double ddx = tfx - set.fx[i], ddy = tfy - set.fy[i], ddz = tfz - set.fz[i];
            double offset = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
            // Normal stepping applies only once placed and within snap distance; otherwise the
            // foot is planted directly.
            if (set.placed && !(offset > snapDistance)) {
                // Overstretched, or a foot left too far above its hip, steps regardless of the other set.
                double rx = set.fx[i] - hx, ry = set.fy[i] - hpy, rz = set.fz[i] - hpz;
                boolean stretched = rx * rx + ry * ry + rz * rz > overreach[i] * overreach[i]
                        || set.fy[i] > hpy + highStep;
                if (offset <= stepDistance && !stretched) continue;
                if (!stretched && (SET[i] == 0 ? inAir[1] > 0 : inAir[0] > 0)) continue;
                webOrWallFooting(world, set, hanging, hx, hpy, hpz, tfx, tfy, tfz, set.nx, set.nz);
            } else {
                // First placement or a long jump: plant directly.
                webOrWallFooting(world, set, hanging, hx, hpy, hpz, tfx, tfy, tfz, set.nx, set.nz);
                set.fx[i] = hitX; set.fy[i] = hitY; set.fz[i] = hitZ;
                set.stepAt[i] = Double.NaN;
                continue;
            }
            double moved = (hitX - set.fx[i]) * (hitX - set.fx[i])
                    + (hitY - set.fy[i]) * (hitY - set.fy[i])
                    + (hitZ - set.fz[i]) * (hitZ - set.fz[i]);
            if (moved < stay * stay) continue;
            // Mid-step the foot arcs along the wall direction instead of straight up.
            beginStep(set, i, t, set.nx, 0, set.nz);
            inAir[SET[i]]++;
        }
        set.placed = true;
    }

    /** Where a climbing foot goes: the wall footing on a plain wall; on a web, the rest spot
     *  pulled inside the web's reach. */
    private void webOrWallFooting(Level world, Legs set, boolean hanging, double hx, double hpy, double hpz,
            double tfx, double tfy, double tfz, double nx, double nz) {
        if (!hanging) {
            wallFooting(world, hx, hpy, hpz, tfx, tfy, tfz, nx, nz);
            return;
        }
        hitX = tfx; hitY = tfy; hitZ = tfz;
        // With no web found the rest spot is used unchanged.
        if (set.webR <= 0) return;
        double dx = hitX - set.webX, dy = hitY - set.webY, dz = hitZ - set.webZ;
        double reach = set.webR * WEB_REACH;
        double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Otherwise the foot is pulled to the sphere at 0.9 of the web radius. With radius 3 and a
        // foot 4 from the centre, it moves to 2.7 along the same line.
        if (magnitude <= reach) return;
        hitX = set.webX + dx / magnitude * reach;
        hitY = set.webY + dy / magnitude * reach;
        hitZ = set.webZ + dz / magnitude * reach;
    }

    /**
     * Finds a wall footing: scans from out of the wall into it, dropping down in half-block
     * steps, and stops at the first solid block. A hit in front of the wall plants on its
     * top; otherwise the foot sits just off the block's face. Falls back to the floor
     * footing, capped at the hip.
     */
    private void wallFooting(Level world, double hx, double hpy, double hpz,
            double tfx, double tfy, double tfz, double nx, double nz) {
        // Rows at drops 0, 0.5, 1, 1.5 and 2. The small tolerance keeps the last row despite
        // rounding.
        for (double drop = 0; drop <= WALL_DROP + 1e-6; drop += 0.5) {
            double y = tfy - drop;
            // Samples from 0.6 out of the wall to 1.6 into it, 0.125 apart: 18 per row.
            for (double off = -WALL_PROBE_OUT; off <= WALL_PROBE_IN + 1e-6; off += 0.125) {
                double cx = tfx - nx * off, cz = tfz - nz * off;
                probe.set(Mth.floor(cx), Mth.floor(y), Mth.floor(cz));
                double top = solidTop(world, probe);
                // Skips empty blocks and samples above the block's collision top, such as the
                // upper half of a slab.
                if (top <= 0 || y - probe.getY() >= top) continue;
                // A hit still in front of the wall means a ledge, so the foot stands on it, no
                // higher than the hip.
                if (off < 0) {
                    hitX = cx;
                    hitY = Math.min(probe.getY() + top, hpy);
                    hitZ = cz;
                } else {
                    // On each axis where the wall direction is cardinal, the foot is placed 0.02
                    // off the block face; other axes keep the sample.
                    hitX = nx > 0.5 ? probe.getX() + 1.02 : nx < -0.5 ? probe.getX() - 0.02 : cx;
                    hitY = y;
                    hitZ = nz > 0.5 ? probe.getZ() + 1.02 : nz < -0.5 ? probe.getZ() - 0.02 : cz;
                }
                return;
            }
        }
        // No solid block in any row: fall back to floor footing, capped at the hip.
        footing(world, hx, hpy, hpz, tfx, tfy, tfz);
        hitY = Math.min(hitY, hpy);
    }

    /** Smoothstep: zero slope at takeoff and touchdown, full speed through the middle. */
    private static double ease(double t) {
        // ease(0.25) is 0.15625 and ease(0.5) is 0.5.
        return t * t * (3 - 2 * t);
    }

    /** A foot's step progress at an instant, or -1 when planted. */
    private static double stepT(Legs set, int i, double t) {
        return Double.isNaN(set.stepAt[i]) ? -1
                : Mth.clamp((t - set.stepAt[i]) / STEP_TICKS, 0, 1);
    }

    private static double footX(Legs set, int i, double t) {
        double u = stepT(set, i, t);
        if (u < 0) return set.fx[i];
        // The sine arc adds the full lift at u = 0.5 and nothing at either end.
        return Mth.lerp(ease(u), set.ax[i], set.bx[i])
                + Math.sin(Math.PI * u) * set.lift * set.lx[i];
    }

    private static double footY(Legs set, int i, double t) {
        double u = stepT(set, i, t);
        if (u < 0) return set.fy[i];
        double rise = set.by[i] - set.ay[i];
        // A step up rises early and a step down drops late, so the foot clears the edge.
        double vertical = rise > 0.1 ? ease(Math.min(1.0, u * 1.6))
                : rise < -0.1 ? ease(Math.max(0.0, u * 1.6 - 0.6)) : ease(u);
        return Mth.lerp(vertical, set.ay[i], set.by[i]) + Math.sin(Math.PI * u) * set.lift * set.ly[i];
    }

    private static double footZ(Legs set, int i, double t) {
        double u = stepT(set, i, t);
        if (u < 0) return set.fz[i];
        return Mth.lerp(ease(u), set.az[i], set.bz[i])
                + Math.sin(Math.PI * u) * set.lift * set.lz[i];
    }

    /**
     * Finds solid ground for the foot at its resting spot. A wall between hip and rest spot
     * stops the foot just before it; otherwise the foot stands on the ground at the rest
     * spot, or walks back toward the hip onto a ledge noticeably higher than that ground.
     * The foot is never placed more than reachAboveHip above the hip.
     */
    private void footing(Level world, double hx, double hy, double hz,
            double ex, double ey, double ez) {
        double dx = ex - hx, dz = ez - hz;
        double span = Math.sqrt(dx * dx + dz * dz);
        // One sample per 0.35 blocks; a span of 1.4 gives 4 samples.
        int steps = Math.max(1, (int) Math.ceil(span / 0.35));
        // Sampling 1.5 above the target height means a one-block rise is not treated as a wall.
        double carry = ey + 1.5; // height at which a full block counts as a wall
        for (int k = 1; k <= steps; k++) {
            double u = (double) k / steps;
            double sx = hx + dx * u, sz = hz + dz * u;
            probe.set(Mth.floor(sx), Mth.floor(carry), Mth.floor(sz));
            double top = solidTop(world, probe);
            if (top >= 0.99) {
                // Backs off a fixed 0.12 blocks toward the hip whatever the span.
                double back = 0.12 / Math.max(1e-3, span);
                hitX = sx - dx * back; hitY = Math.min(carry, hy); hitZ = sz - dz * back;
                return;
            }
        }
        double ground = groundTop(world, ex, ez, ey);
        // A pit with no ground in range puts the foot one block below the target height.
        hitX = ex; hitY = Double.isNaN(ground) ? ey - 1 : ground; hitZ = ez;
        // Walk-back samples go up to the smaller of stepBack and 0.7 of the span. With stepBack
        // 1.4 and span 1.0 that gives 0.2, 0.4 and 0.6.
        for (double back = STEP_SAMPLE; back <= Math.min(stepBack, span * 0.7)
                + 1e-6; back += STEP_SAMPLE) {
            double wu = 1 - back / span;
            double sx = hx + dx * wu, sz = hz + dz * wu;
            double top = groundTop(world, sx, sz, ey);
            // Only ground more than 0.4 above the first footing counts as a ledge.
            if (Double.isNaN(top) || top <= hitY + 0.4) continue;
            // Nudges the foot 0.1 blocks further toward the hip.
            double forward = 0.1 / span;
            // A ledge beyond reachAboveHip puts the foot at hip height.
            hitX = sx - dx * forward; hitY = top > hy + reachAboveHip ? hy : top; hitZ = sz - dz * forward;
            return;
        }
        if (hitY > hy + reachAboveHip) hitY = hy; // never reach far above the hip
    }

    /** Top of the highest solid block from one above to GROUND_DOWN below, or NaN for a pit. */
    private double groundTop(Level world, double x, double z, double py) {
        // With py 64.3, blocks 65 down to 60 are checked; the first solid one from the top is the
        // highest.
        int top = Mth.floor(py + 1), bottom = Mth.floor(py) - GROUND_DOWN;
        for (int y = top; y >= bottom; y--) {
            probe.set(Mth.floor(x), y, Mth.floor(z));
            double h = solidTop(world, probe);
            if (h > 0) return y + h;
        }
        return Double.NaN;
    }

    /** Height of solid collision in the block, or 0 if there is none. */
    private static double solidTop(Level world, BlockPos.MutableBlockPos pos) {
        // Unloaded blocks count as empty, so nothing is read from them.
        if (!world.isLoaded(pos)) return 0; // unloaded chunks give no footing
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return 0;
        VoxelShape shape = state.getCollisionShape(world, pos);
        // The top of the collision shape: 1 for a full block, 0.5 for a bottom slab.
        return shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y);
    }

    // --- limb drawing -----------------------------------------------------

    /**
     * Draws one leg from its hip to its foot with two-bone inverse kinematics; the pole
     * direction picks the side the knee bends toward.
     */
    private void leg(PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int tint, int i, double hx, double hy, double hz, double ex, double ey, double ez,
            double px, double py, double pz) {
        double b1 = femur[i], b2 = tibia[i];
        double dx = ex - hx, dy = ey - hy, dz = ez - hz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Capped just under full length so the knee keeps a slight bend; a farther foot is pulled
        // in along the same line.
        double max = b1 + b2 - 1e-3;
        if (d > max) { double k = max / d; dx *= k; dy *= k; dz *= k; ex = hx + dx; ey = hy + dy; ez = hz + dz; d = max; }
        // Floor keeps the division below finite when the foot sits on the hip.
        d = Math.max(d, 0.05);

        // Knee on the side the pole asks for.
        double ux = dx / d, uy = dy / d, uz = dz / d;
        double p = px * ux + py * uy + pz * uz;
        px -= p * ux; py -= p * uy; pz -= p * uz;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        // The pole runs along the leg, so a horizontal perpendicular is used instead.
        if (pl < 1e-4) { px = -uz; py = 0; pz = ux; pl = Math.max(1e-4, Math.sqrt(px * px + pz * pz)); }
        px /= pl; py /= pl; pz /= pl;

        // Law of cosines: a is the distance from hip along hip-to-foot to the knee's foot point, h
        // the knee's offset toward the pole. With femur 1, tibia 1 and d 1.2, a is 0.6 and h is
        // 0.8.
        double a = (b1 * b1 - b2 * b2 + d * d) / (2 * d);
        // Clamped at 0 so rounding at full stretch never takes the root of a negative.
        double h = Math.sqrt(Math.max(0, b1 * b1 - a * a));
        double kx = hx + ux * a + px * h, ky = hy + uy * a + py * h, kz = hz + uz * a + pz * h;

        float w = legWidth[i];
        segment(pose, vertices, light, overlay, tint, model.femur(), 23f, species.femurWidth * w,
                hx, hy, hz, kx, ky, kz, px, py, pz);

        // Knee bead at the joint.
        pose.pushPose();
        pose.translate(kx, ky, kz);
        // Reuses the quaternion the femur's segment call just left in rotation, so the knee bead
        // turns with the femur. Moving this above that call would orient it by the previous leg.
        pose.mulPose(rotation);
        float k = species.kneeScale * w;
        pose.scale(k, k, k);
        model.knee().render(pose, vertices, light, overlay, tint);
        pose.popPose();

        // Tibia and tarsus split the knee-to-foot span by their authored 17:11 lengths.
        double sk = 0.6071428656578064;
        double ma = kx + (ex - kx) * sk, my = ky + (ey - ky) * sk, mz = kz + (ez - kz) * sk;
        segment(pose, vertices, light, overlay, tint, model.tibia(), 17f, species.tibiaWidth * w,
                kx, ky, kz, ma, my, mz, px, py, pz);
        segment(pose, vertices, light, overlay, tint, model.tarsus(), 11f, species.tarsusWidth * w,
                ma, my, mz, ex, ey, ez, px, py, pz);
    }

    /** Draws one bone from a joint to a joint, on a bone authored along +Y. */
    private void segment(PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int tint, ModelPart bone, float authored, float girth,
            double ax, double ay, double az, double bx, double by, double bz,
            double px, double py, double pz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1e-5) return;
        dx /= length; dy /= length; dz /= length;

        // Prefer the pole direction while keeping it orthogonal to the segment.
        double p = px * dx + py * dy + pz * dz;
        double ux = px - p * dx, uy = py - p * dy, uz = pz - p * dz;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-4) {
            // The pole is parallel to the segment.
            ux = -dz; uy = 0; uz = dx; ul = Math.sqrt(ux * ux + uz * uz);
            if (ul < 1e-4) { ux = 1; uz = 0; ul = 1; }
        }
        ux /= ul; uy /= ul; uz /= ul;

        // Columns: side = segment x up, segment, up.
        double sx = dy * uz - dz * uy, sy = dz * ux - dx * uz, sz = dx * uy - dy * ux;
        basis.set((float) sx, (float) sy, (float) sz, (float) dx, (float) dy, (float) dz,
                (float) ux, (float) uy, (float) uz);
        // The side is the cross product of two orthogonal unit vectors, so the basis is
        // orthonormal, as setFromNormalized requires.
        rotation.setFromNormalized(basis);

        pose.pushPose();
        pose.translate(ax, ay, az);
        pose.mulPose(rotation);
        // Model units are sixteenths of a block. A bone authored 23 units long drawn over 0.72
        // blocks scales by 0.72 * 16 / 23, about 0.5.
        pose.scale(girth, (float) (length * 16.0 / authored), girth);
        bone.render(pose, vertices, light, overlay, tint);
        pose.popPose();
    }

    /**
     * The fallen body's lean: driven by the held pose once it passes 1, otherwise easing
     * onto its side as the death animation runs.
     */
    private static double deathTilt(CoreGuardianEntity mob, float partialTick, double held) {
        // Held values from 1 to 2 map to a tilt of 0 to 1.
        if (held >= 1) return Mth.clamp(held - 1, 0, 1);
        if (mob.deathTime <= 0) return 0;
        float elapsed = mob.deathTime + partialTick - 1;
        // Square-root ease; the tilt reaches 1 after 12.5 ticks.
        return Math.min(1, Math.sqrt(Math.max(0, elapsed / 20f * 1.6f)));
    }

    /** The progress of a downed guardian's current twitch, or -1 outside one; the twitching
     *  leg is written to peck[0]. */
    private static double peckTime(CoreGuardianEntity mob, double t, int[] peck) {
        // The id offset keeps neighbouring guardians from twitching in step.
        double slot = t + mob.getId() * 13.0;
        long cycle = (long) Math.floor(slot / TWITCH_EVERY);
        // Hashes the cycle and the id together. Every frame of one cycle makes the same choice,
        // and each guardian differs.
        long mix = cycle * -7046029254386353131L + mob.getId() * -4417276706812531889L;
        mix ^= mix >>> 29;
        mix *= -4658895280553007687L;
        mix ^= mix >>> 32;
        // One cycle in three has no twitch.
        if (Math.floorMod(mix, 3) == 0) return -1;
        // Start is 0 to 31 and the twitch lasts 8 ticks, so it always ends by tick 39, inside its
        // 40-tick slot.
        double start = Math.floorMod(mix >>> 8, 32);
        double phase = (slot - cycle * TWITCH_EVERY - start) / TWITCH_TICKS;
        if (phase < 0 || phase > 1) return -1;
        // Takes the leg from different bits than the start time, so the two vary independently.
        peck[0] = Math.floorMod(mix >>> 20, LEGS);
        return phase;
    }

    private void drawFallen(PoseStack pose, VertexConsumer v, int light, int overlay, int tint,
            float bodyYaw, double fx, double fz, double sx, double sz, double tilt,
            int peckLeg, double peckPhase) {
        double lift = FALLEN_BODY_Y * size;
        pose.pushPose();
        if (tilt > 0) {
            pose.translate(0, lift, 0);
            // Rolls the body about its forward axis, pivoting at body height.
            pose.mulPose(new Quaternionf().rotateAxis((float) (tilt * Math.PI * 0.5), (float) fx, 0, (float) fz));
            pose.translate(0, -lift, 0);
        }

        pose.pushPose();
        pose.translate(0, lift, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.mulPose(Axis.ZP.rotationDegrees(180));
        pose.scale((float) -size, (float) -size, (float) size);
        // Reset right after, so later draws show normal eyes.
        model.eyesDark(true); // a fallen body draws with dark eyes
        model.body().render(pose, v, light, overlay, tint);
        model.eyesDark(false);
        pose.popPose();

        double bellyY = lift + species.belly * size;
        for (int i = 0; i < LEGS; i++) {
            double rad = Math.toRadians(BEARING[i]);
            double ox = fx * Math.cos(rad) + sx * Math.sin(rad);
            double oz = fz * Math.cos(rad) + sz * Math.sin(rad);
            double hx = fx * hipForward[i] + sx * hipLeft[i];
            double hy2 = lift - hipUp;
            double hzz = fz * hipForward[i] + sz * hipLeft[i];
            // Legs curl in toward the body, above the belly.
            double reach = hipForward[i] * CURL_ALONG;
            double ex = fx * reach + ox * CURL_IN * size;
            double ez = fz * reach + oz * CURL_IN * size;
            // Each leg rests at a small fixed variation around the same height.
            double ey = bellyY + (CURL_UP + 0.06 * ((i * 5) % 3 - 1)) * size;
            // Twitch: kick the leg up and out, then it settles back.
            if (i == peckLeg && peckPhase > 0) {
                double k = Math.sin(Math.PI * Math.min(1, peckPhase));
                ex += ox * TWITCH_OUT * size * k;
                ey += TWITCH_UP * size * k;
                ez += oz * TWITCH_OUT * size * k;
            }
            leg(pose, v, light, overlay, tint, i, hx, hy2, hzz, ex, ey, ez, 0, 1, 0);
        }
        pose.popPose();
    }

    // --- bodies -----------------------------------------------------------

    /** Draws the body at the given height and yaw. */
    private void drawBody(PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int tint, float bodyYaw, double bodyY) {
        pose.pushPose();
        pose.translate(0, bodyY, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.scale((float) -size, (float) -size, (float) size); // model is authored flipped
        model.body().render(pose, vertices, light, overlay, tint);
        pose.popPose();
    }

    /** Draws the body, shifted toward the wall and pitched onto it by the climb tilt. */
    private void drawBodyOn(Legs set, PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int tint, float bodyYaw, double bodyY) {
        if (set.tilt <= 0) {
            drawBody(pose, vertices, light, overlay, tint, bodyYaw, bodyY);
            return;
        }
        pose.pushPose();
        // Same transform toWall applies to points.
        pose.translate(-set.nx * halfWidth * set.tilt, climbMiddle * set.tilt, -set.nz * halfWidth * set.tilt);
        pose.mulPose(new Quaternionf().rotateAxis(
                (float) (set.tilt * Math.PI * 0.5), (float) set.nz, 0, (float) -set.nx));
        drawBody(pose, vertices, light, overlay, tint, bodyYaw, bodyY);
        pose.popPose();
    }

    /** Draws the chrysalis, widened by the pulse. */
    private void drawChrysalis(PoseStack pose, VertexConsumer vertices, int light, int overlay,
            int tint, float bodyYaw, float grow) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        // The pulse widens only X and Z; height stays fixed.
        pose.scale((float) (-grow * size), (float) -size, (float) (grow * size));
        model.chrysalis().render(pose, vertices, light, overlay, tint);
        pose.popPose();
    }

    /** The buffer the cocoon draws with: opaque for an invisible guardian holding a body,
     *  otherwise the skin buffer. */
    private static VertexConsumer silk(MultiBufferSource buffers, VertexConsumer skin, boolean hidden,
            ResourceLocation skinTex, CoreGuardianEntity mob) {
        return hidden && mob.pinnedEntityId() >= 0
                ? buffers.getBuffer(RenderType.entityCutoutNoCull(skinTex)) : skin;
    }

    // --- cocoon -----------------------------------------------------------

    /** A cocoon wrapping the pinned body: COCOON_BANDS stacked bands growing up the body over
     *  the cocoon time. */
    private void drawCocoon(CoreGuardianEntity mob, float partialTick, double t, PoseStack pose,
            VertexConsumer vertices, int light, double px, double py, double pz) {
        // Look the pinned body up by id; no body, no silk.
        int id = mob.pinnedEntityId();
        if (id < 0) return;
        Entity captive = mob.level().getEntity(id);
        if (captive == null) return;
        // Starts at 0.05 so the cocoon shows at once; the max guards against a zero cocoon time.
        double grow = Mth.clamp((t - mob.pinnedAt()) / Math.max(1, mob.cocoonTicks()), 0.05, 1);
        // Captive position relative to the guardian.
        double cx = Mth.lerp(partialTick, captive.xo, captive.getX()) - px;
        double cy = Mth.lerp(partialTick, captive.yo, captive.getY()) - py;
        double cz = Mth.lerp(partialTick, captive.zo, captive.getZ()) - pz;
        double height = captive.getBbHeight() * grow;
        double reach = (captive.getBbWidth() * 0.62 + 0.08) * 2.0;
        double segment = height / COCOON_BANDS;
        for (int i = 0; i < COCOON_BANDS; i++) {
            // End bands are narrower; each band varies its width slightly by id.
            double bulge = (i == 0 || i == COCOON_BANDS - 1) ? 0.86 : 1.0;
            // Bands vary by ±5% with the id.
            double half = reach * bulge * (1 + 0.05 * (((i * 7 + id) % 3) - 1));
            // Alternate bands turn opposite ways.
            float yaw = (i % 2 == 0 ? 1f : -1f) * (0.14f + 0.05f * ((i + id) % 2));
            pose.pushPose();
            pose.translate(cx, cy + segment * (i + 0.5), cz);
            pose.mulPose(rotation.rotationY(yaw));
            pose.scale((float) (half * 2), (float) (segment * 1.12 * 2), (float) (half * 2));
            model.silk().render(pose, vertices, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            pose.popPose();
        }
    }
}
