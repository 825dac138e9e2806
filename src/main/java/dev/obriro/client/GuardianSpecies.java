/*
 * Defines the four guardian spider species as fixed instances, each bundling a model layer, three
 * texture locations and the leg and body numbers that same-package code reads straight from its
 * package-private fields. The constructor builds the resource locations from the sheet name and
 * precomputes per-leg hip offsets in blocks from the coxa geometry and the eight bearings in
 * GuardianRenderer. Callers pick a species with of, which clamps any level into the table, or
 * iterate all.
 */
package dev.obriro.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * The guardian spider species, all sharing {@link GuardianModel}'s one articulated skeleton but
 * each with its own layer, textures and leg geometry:
 * <ul>
 *   <li>levels 0-1 — {@link #ORB_WEAVER}</li>
 *   <li>level 2    — {@link #TRAPDOOR}</li>
 *   <li>level 3    — {@link #WOLF}</li>
 *   <li>level 4    — {@link #TARANTULA}</li>
 * </ul>
 * The hip offsets are worked out from the coxa placement rather than passed in.
 */
@SuppressWarnings("unused")
public final class GuardianSpecies {

    /**
     * The arguments run in constructor order: level, texture sheet, layer name, then model-pixel
     * geometry, leg lengths and widths, pitches and belly.
     */
    public static final GuardianSpecies ORB_WEAVER = new GuardianSpecies(
            1, "guardian", "guardian",
            5.5F, -1.0F, 4.0F, new float[] {-8.5F, -6.0F, -3.5F, -1.0F},
            1.75, 2.15, new double[] {1.15, 1.05, 0.80, 0.95},
            3.0, 1.00,
            0.85F, 0.70F, 0.50F, 0.85F, new float[] {1.00F, 1.00F, 1.00F, 1.00F},
            0.12F, -0.35F, 0.30F, 3.0 / 16.0);

    public static final GuardianSpecies TRAPDOOR = new GuardianSpecies(
            2, "guardian_2", "trapdoor",
            7.0F, 0.0F, 3.0F, new float[] {-8.0F, -5.0F, -2.0F, 0.5F},
            1.25, 1.45, new double[] {1.00, 0.90, 0.85, 1.00},
            2.15, 0.72,
            1.35F, 1.15F, 0.85F, 1.00F, new float[] {1.45F, 1.15F, 1.00F, 1.00F},
            0.04F, -0.95F, 0.08F, 2.5 / 16.0);

    public static final GuardianSpecies WOLF = new GuardianSpecies(
            3, "guardian_3", "wolf",
            6.0F, -0.5F, 4.0F, new float[] {-10.5F, -7.0F, -3.5F, 0.0F},
            1.75, 2.10, new double[] {0.95, 0.90, 0.95, 1.10},
            3.0, 1.00,
            1.00F, 0.85F, 0.60F, 1.00F, new float[] {1.00F, 1.00F, 1.00F, 1.00F},
            -0.06F, -0.30F, 0.12F, 3.0 / 16.0);

    public static final GuardianSpecies TARANTULA = new GuardianSpecies(
            4, "guardian_4", "tarantula",
            7.0F, 0.0F, 4.0F, new float[] {-9.0F, -5.5F, -2.0F, 1.0F},
            1.30, 1.55, new double[] {1.00, 0.95, 0.90, 1.00},
            2.30, 0.85,
            1.40F, 1.25F, 1.00F, 0.95F, new float[] {1.05F, 1.00F, 1.00F, 1.00F},
            0.08F, -0.60F, 0.15F, 3.5 / 16.0);

    /**
     * Indexed directly by level, so levels 0 and 1 share one instance; it must stay after the four
     * constants, since static fields initialise in textual order and an earlier table would hold
     * nulls.
     */
    private static final GuardianSpecies[] BY_LEVEL = {
            ORB_WEAVER, ORB_WEAVER, TRAPDOOR, WOLF, TARANTULA
    };

    /**
     * Only level 1 takes the layer name main; the others use their own name under the shared
     * core_colony:guardian model id.
     */
    public final int level;
    public final ModelLayerLocation layer;
    public final ResourceLocation skin, glow, grey;

    // --- geometry: the numbers the model actually consumes -------------------
    final float thoraxHalf;
    final float coxaY;
    final float coxaLength;
    /**
     * Indexed as i % 4 in the constructor, so it needs at least four entries, one per leg pair,
     * shared by both sides.
     */
    final float[] coxaZ;
    final double femur, tibia;
    final double[] reach;
    final double rest;
    final double bodyHeight;
    final float femurWidth, tibiaWidth, tarsusWidth;
    final float kneeScale;
    final float[] pairWidth;
    final float headPitch, cheliceraPitch, abdomenPitch;
    final double belly;

    // --- precomputed, derived from the fields above, never hand-tuned --------
    final double[] hipForward = new double[8];
    final double[] hipLeft = new double[8];
    /**
     * For ORB_WEAVER coxaY is -1.0, giving 1/16 = 0.0625 blocks; for TRAPDOOR it is 0.
     */
    final double hipUp;

    private GuardianSpecies(
            int level, String sheet, String layerName,
            float thoraxHalf, float coxaY, float coxaLength, float[] coxaZ,
            double femur, double tibia, double[] reach,
            double rest, double bodyHeight,
            float femurWidth, float tibiaWidth, float tarsusWidth, float kneeScale,
            float[] pairWidth,
            float headPitch, float cheliceraPitch, float abdomenPitch, double belly) {

        this.level = level;
        // Every species shares the core_colony:guardian model id and differs only in the layer
        // name.
        this.layer = new ModelLayerLocation(
                ResourceLocation.fromNamespaceAndPath("core_colony", "guardian"),
                level == 1 ? "main" : layerName);
        // Each texture path is the sheet name plus a suffix, e.g. guardian_2 gives
        // textures/entity/guardian_2_glow.png.
        this.skin = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/" + sheet + ".png");
        this.glow = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/" + sheet + "_glow.png");
        this.grey = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/" + sheet + "_grey.png");

        this.thoraxHalf = thoraxHalf;
        this.coxaY = coxaY;
        this.coxaLength = coxaLength;
        this.coxaZ = coxaZ;
        this.femur = femur;
        this.tibia = tibia;
        this.reach = reach;
        this.rest = rest;
        this.bodyHeight = bodyHeight;
        this.femurWidth = femurWidth;
        this.tibiaWidth = tibiaWidth;
        this.tarsusWidth = tarsusWidth;
        this.kneeScale = kneeScale;
        this.pairWidth = pairWidth;
        this.headPitch = headPitch;
        this.cheliceraPitch = cheliceraPitch;
        this.abdomenPitch = abdomenPitch;
        this.belly = belly;

        // Where each coxa ends in the model, horizontally, measured off the bearings used in
        // GuardianRenderer, converted from model pixels to blocks.
        for (int i = 0; i < 8; i++) {
            double b = Math.toRadians(dev.obriro.client.GuardianRenderer.BEARING[i]);
            // A bearing of exactly zero gives side 0, so that leg's hip starts at the body centre
            // line without the thoraxHalf offset.
            double side = Math.signum(b);
            // For ORB_WEAVER at a 90 degree bearing: x = 5.5 + 4.0 = 9.5 pixels, so hipLeft =
            // 0.59375 blocks; cos is then about zero, so pair 0 gives z = -8.5 and hipForward =
            // 0.53125.
            double x = side * thoraxHalf + coxaLength * Math.sin(b);
            double z = coxaZ[i % 4] - coxaLength * Math.cos(b);
            hipForward[i] = -z / 16.0;
            hipLeft[i] = x / 16.0;
        }
        this.hipUp = -coxaY / 16.0;
    }

    public static GuardianSpecies of(int level) {
        // Out-of-range levels clamp to an end: -3 gives ORB_WEAVER and 9 gives TARANTULA.
        return BY_LEVEL[Math.max(0, Math.min(4, level))];
    }

    public static GuardianSpecies[] all() {
        // A new array each call, listing each species once, whereas BY_LEVEL lists ORB_WEAVER
        // twice.
        return new GuardianSpecies[] {ORB_WEAVER, TRAPDOOR, WOLF, TARANTULA};
    }
}
