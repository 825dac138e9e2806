/*
 * Builds and animates a spider model whose body differs by species. createBodyLayer picks one of
 * four body builders from the species level. Every species then gets the same loose leg segments,
 * knee, silk ball and chrysalis, all on one 128x128 texture. The constructor looks up the baked
 * parts by the names those builders give them. setupAnim sets the abdomen, head and chelicera
 * transforms again on every frame from the species' rest pitches. The package-level accessors hand
 * out the loose parts and the dead-eye switch to other client code.
 */
package dev.obriro.client;

import dev.obriro.entity.CoreGuardianEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Programmatic model for the guardian spider. The body shape is picked by
 * the species level (orb weaver, trapdoor, wolf, tarantula).
 *
 *  Rig: body > abdomen, head > dead_eyes, chelicera_left/right (> fang);
 *       body > coxa_0..7. The leg segments (femur, tibia, tarsus, knee),
 *       the silk ball and the chrysalis are separate root parts.
 *       dead_eyes starts hidden and is toggled by eyesDark().
 */
public final class GuardianModel extends HierarchicalModel<CoreGuardianEntity> {
    /**
     * Texture width and height in pixels, passed to LayerDefinition.create; every texOffs below
     * must fit inside this square.
     */
    static final int TEXTURE_SIZE = 128;

    /**
     * Segment lengths in model pixels. Each leg box starts at y = 0 and runs down this far, so its
     * pivot sits at the upper joint.
     */
    static final float FEMUR_PX = 23f;
    static final float TIBIA_PX = 17f;
    static final float TARSUS_PX = 11f;

    /** Dead-eye patches inflate just past the eye cubes. */
    static final CubeDeformation DEAD_EYE = new CubeDeformation(0.06f);

    /** Inflation of the hairy overlay on femur and tibia. */
    static final CubeDeformation HAIR = new CubeDeformation(0.55f);

    /**
     * Kept so that setupAnim can add its idle offsets to this species' rest pitches instead of to
     * whatever the previous frame left.
     */
    private final GuardianSpecies species;
    private final ModelPart root;
    private final ModelPart body, head, abdomen, chelicerLeft, chelicerRight;
    private final ModelPart chrysalis;
    private final ModelPart femur, tibia, tarsus, knee, silk;
    private final ModelPart deadEyes;

    /**
     * The root must be baked from createBodyLayer with the same species, because each name looked
     * up here has to exist under that exact parent. The tarantula's palps are not looked up, so
     * they keep their built pose.
     */
    public GuardianModel(ModelPart root, GuardianSpecies species) {
        this.root = root;
        this.species = species;
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.abdomen = this.body.getChild("abdomen");
        this.chelicerLeft = this.head.getChild("chelicera_left");
        this.chelicerRight = this.head.getChild("chelicera_right");
        this.deadEyes = this.head.getChild("dead_eyes");
        // Dead eyes start hidden and appear only after eyesDark(true).
        this.deadEyes.visible = false;
        this.chrysalis = root.getChild("chrysalis");
        this.femur = root.getChild("femur");
        this.tibia = root.getChild("tibia");
        this.tarsus = root.getChild("tarsus");
        this.knee = root.getChild("knee");
        this.silk = root.getChild("silk");
    }

    /**
     * Every level other than 2, 3 or 4 falls to the orb weaver, so level 1, 0 or any unknown value
     * gives the same mesh.
     */
    public static LayerDefinition createBodyLayer(GuardianSpecies species) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        switch (species.level) {
            case 2 -> trapdoor(root, species);
            case 3 -> wolf(root, species);
            case 4 -> tarantula(root, species);
            default -> orbWeaver(root, species);
        }
        // Only level 4 gets hairy legs. The legs and chrysalis are added after the body, as
        // separate root parts beside it.
        legs(root, species.level == 4);
        chrysalis(root);
        return LayerDefinition.create(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    // ---- bodies: the eight coxae pivot at the prosoma rim (half-width) plus
    //      the species' coxaY/coxaZ and are yawed by their renderer bearing.

    private static void orbWeaver(PartDefinition root, GuardianSpecies sp) {
        // The prosoma spans z -10 to 1 around the body origin. The head pivot sits on its front
        // face at z = -10, and the pedicel stump runs back from z = 1 toward the abdomen.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // prosoma: 11x7x11
                        .texOffs(0, 0)
                        .addBox(-5.5f, -4f, -10f, 11f, 7f, 11f)
                        // pedicel stump toward the abdomen
                        .texOffs(100, 0)
                        .addBox(-2f, -2f, 1f, 4f, 3f, 3f),
                PartPose.ZERO);

        // Eye table of {x, y, z, size}. The orb weaver has only sizes 2 and 1, so eyes() never
        // reaches its big-eye texture branch for this species.
        float[][] e = {
                {-2.5f, -2.5f, -6f, 2f}, {0.5f, -2.5f, -6f, 2f},
                {-3.5f, -3.0f, -5.8f, 1f}, {2.5f, -3.0f, -5.8f, 1f},
                {-2f, -4f, -4f, 1f}, {1f, -4f, -4f, 1f},
                {-4.9f, -2f, -3.5f, 1f}, {3.9f, -2f, -3.5f, 1f},
        };

        // Size-2 eyes take the mid texture at (90, 0) and size-1 eyes the small one at (96, 0).
        // The -1 big-eye offset is never read because no eye here is size 3.
        PartDefinition head = body.addOrReplaceChild("head",
                eyes(CubeListBuilder.create().texOffs(44, 0)
                                .addBox(-4f, -3f, -5f, 8f, 6f, 5f),
                        e, 90, 0, 96, 0, -1, -1, false),
                PartPose.offsetAndRotation(0f, -0.5f, -10f,
                        sp.headPitch, 0f, 0f));
        // The same eye table is used again with the dead flag, so each dead patch sits on a live
        // eye and, inflated by 0.06, covers it once shown.
        head.addOrReplaceChild("dead_eyes",
                eyes(CubeListBuilder.create(), e, 31, 49, 31, 49, 31, 49, true),
                PartPose.ZERO);
        // The chelicerae hang 1.8 px either side of the head centre, 2 px below the head pivot and
        // 3.8 px forward, as 3x5x3 boxes with 0.7 rad fangs.
        chelicerae(head, sp, 70, 0, 82, 0, 1.8f, 2f, -3.8f, 3f, 5f, 3f, 0.7f);
        // The coxae are 3 px square here, smaller than the 4 px of the trapdoor and tarantula.
        coxae(body, sp, 70, 8, 3f);

        // The abdomen box starts at its pivot (z = 0) and extends backward 14 px. Pitching it by
        // abdomenPitch therefore swings the whole opisthosoma about its joint with the pedicel.
        body.addOrReplaceChild("abdomen",
                CubeListBuilder.create()
                        // opisthosoma: 14x12x14
                        .texOffs(0, 18)
                        .addBox(-7f, -6f, 0f, 14f, 12f, 14f)
                        // dorsal slab
                        .texOffs(56, 18)
                        .addBox(-5f, -8f, 2f, 10f, 2f, 10f)
                        // rear plate
                        .texOffs(84, 6)
                        .addBox(-5f, -4f, 14f, 10f, 8f, 2f)
                        // side plates
                        .texOffs(104, 16)
                        .addBox(7f, -4f, 2f, 2f, 8f, 10f)
                        .texOffs(104, 16)
                        .addBox(-9f, -4f, 2f, 2f, 8f, 10f)
                        // dorsal front humps
                        .texOffs(114, 0)
                        .addBox(-6.5f, -10f, 1f, 3f, 4f, 3f)
                        .texOffs(114, 0)
                        .addBox(3.5f, -10f, 1f, 3f, 4f, 3f),
                PartPose.offsetAndRotation(0f, -1.5f, 3.5f,
                        sp.abdomenPitch, 0f, 0f));
    }

    /**
     * A wider, flatter prosoma than the orb weaver's (14 by 6 against 11 by 7), with 4 px coxae.
     */
    private static void trapdoor(PartDefinition root, GuardianSpecies sp) {
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // prosoma
                        .texOffs(0, 0)
                        .addBox(-7f, -3.5f, -10f, 14f, 6f, 12f)
                        // pedicel stump
                        .texOffs(104, 5)
                        .addBox(-2f, -1.5f, 2f, 4f, 3f, 3f),
                PartPose.ZERO);
        // All four eyes are size 1, so eyes() uses only the small texture at (112, 0) and never
        // reads the -1 mid and big offsets.
        float[][] e = {
                {-1.5f, -5.3f, -6.3f, 1f}, {0.5f, -5.3f, -6.3f, 1f},
                {-2.4f, -4.8f, -5f, 1f}, {1.4f, -4.8f, -5f, 1f},
        };
        // The carapace band sits one pixel above the head box and wider on every side, forming a
        // rim over it. The eye mound lies under the eye cubes.
        PartDefinition head = body.addOrReplaceChild("head",
                eyes(CubeListBuilder.create().texOffs(52, 0)
                                .addBox(-5.5f, -2.5f, -7f, 11f, 5f, 7f)
                                // carapace band
                                .texOffs(0, 18)
                                .addBox(-6f, -3.5f, -7.5f, 12f, 1f, 9f)
                                // eye mound
                                .texOffs(116, 0)
                                .addBox(-1.5f, -4.5f, -6.5f, 3f, 1f, 2f),
                        e, -1, -1, 112, 0, -1, -1, false),
                PartPose.offsetAndRotation(0f, -0.5f, -10f,
                        sp.headPitch, 0f, 0f));
        head.addOrReplaceChild("dead_eyes",
                eyes(CubeListBuilder.create(), e, 31, 49, 31, 49, 31, 49, true),
                PartPose.ZERO);
        // The fang pitch of 1.1 rad is the largest of the four species, so these fangs fold
        // furthest.
        chelicerae(head, sp, 88, 0, 104, 0, 2.3f, 1f, -6f, 4f, 6f, 4f, 1.1f);
        coxae(body, sp, 88, 10, 4f);

        // abdomen 12x10x13 with a rear plate
        body.addOrReplaceChild("abdomen",
                CubeListBuilder.create()
                        .texOffs(52, 18)
                        .addBox(-6f, -5f, 0f, 12f, 10f, 13f)
                        .texOffs(102, 18)
                        .addBox(-4f, -3.5f, 13f, 8f, 7f, 2f),
                PartPose.offsetAndRotation(0f, -0.5f, 4.5f,
                        sp.abdomenPitch, 0f, 0f));
    }

    /**
     * The longest prosoma (z -12 to 2). Its head pivot is moved to z = -12 to match.
     */
    private static void wolf(PartDefinition root, GuardianSpecies sp) {
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // prosoma: 12x7x14
                        .texOffs(0, 0)
                        .addBox(-6f, -4f, -12f, 12f, 7f, 14f)
                        // pedicel stump
                        .texOffs(80, 8)
                        .addBox(-2f, -2f, 2f, 4f, 3f, 3f),
                PartPose.ZERO);

        // eight eyes: two large front, a row of four small, two medium on top
        float[][] e = {
                {-3.5f, -4f, -7f, 3f}, {0.5f, -4f, -7f, 3f},
                {-3.5f, 0f, -6.8f, 1f}, {-1.5f, 0f, -6.8f, 1f},
                {0.5f, 0f, -6.8f, 1f}, {2.5f, 0f, -6.8f, 1f},
                {-3.5f, -5.5f, -3.5f, 2f}, {1.5f, -5.5f, -3.5f, 2f},
        };
        // The wolf uses all three eye textures: its two size-3 front eyes take the big offset
        // (100, 0), the size-2 top eyes the mid (108, 0), and the size-1 row the small (114, 0).
        PartDefinition head = body.addOrReplaceChild("head",
                eyes(CubeListBuilder.create().texOffs(52, 0)
                                .addBox(-4f, -4.5f, -6f, 8f, 8f, 6f),
                        e, 108, 0, 114, 0, 100, 0, false),
                PartPose.offsetAndRotation(0f, -1f, -12f,
                        sp.headPitch, 0f, 0f));
        head.addOrReplaceChild("dead_eyes",
                eyes(CubeListBuilder.create(), e, 31, 49, 31, 49, 31, 49, true),
                PartPose.ZERO);
        chelicerae(head, sp, 80, 0, 92, 0, 2f, 3f, -4.5f, 3f, 5f, 3f, 0.7f);
        // The coxa texture offset (94, 8) is separate from the chelicera region at (80, 0).
        coxae(body, sp, 94, 8, 3f);

        body.addOrReplaceChild("abdomen",
                CubeListBuilder.create()
                        // abdomen: 11x9x17
                        .texOffs(56, 15)
                        .addBox(-5.5f, -4.5f, 0f, 11f, 9f, 17f)
                        // spinneret block out the back
                        .texOffs(0, 21)
                        .addBox(-3.5f, -3f, 17f, 7f, 6f, 3f),
                PartPose.offsetAndRotation(0f, -1f, 4.5f,
                        sp.abdomenPitch, 0f, 0f));
    }

    /**
     * The carapace leaf is a one-pixel slab half a pixel wider than the prosoma on each side,
     * lying along its lower face at y = 2. The four tufts share one 1x3x1 texture patch.
     */
    private static void tarantula(PartDefinition root, GuardianSpecies sp) {
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // prosoma: 14x8x13 + flat carapace leaf
                        .texOffs(0, 0)
                        .addBox(-7f, -4.5f, -11f, 14f, 8f, 13f)
                        .texOffs(0, 21)
                        .addBox(-7.5f, 2f, -11.5f, 15f, 1f, 14f)
                        // hair tufts on the carapace
                        .texOffs(8, 36)
                        .addBox(-5f, -6.5f, -9f, 1f, 3f, 1f)
                        .texOffs(8, 36)
                        .addBox(4f, -6.5f, -9f, 1f, 3f, 1f)
                        .texOffs(8, 36)
                        .addBox(-6f, -6.5f, -3f, 1f, 3f, 1f)
                        .texOffs(8, 36)
                        .addBox(5f, -6.5f, -3f, 1f, 3f, 1f)
                        // pedicel stump
                        .texOffs(102, 5)
                        .addBox(-2f, -2f, 2f, 4f, 3f, 3f),
                PartPose.ZERO);
        // Same four-eye layout as the trapdoor, set 2 px further back. All are size 1 and use the
        // small texture at (110, 0).
        float[][] e = {
                {-1.5f, -5.3f, -4.3f, 1f}, {0.5f, -5.3f, -4.3f, 1f},
                {-2.4f, -4.8f, -3f, 1f}, {1.4f, -4.8f, -3f, 1f},
        };
        PartDefinition head = body.addOrReplaceChild("head",
                eyes(CubeListBuilder.create().texOffs(54, 0)
                                .addBox(-5f, -3.5f, -6f, 10f, 7f, 6f)
                                // eye mound
                                .texOffs(114, 0)
                                .addBox(-1.5f, -4.5f, -4.5f, 3f, 1f, 2f),
                        e, -1, -1, 110, 0, -1, -1, false),
                PartPose.offsetAndRotation(0f, -0.5f, -11f,
                        sp.headPitch, 0f, 0f));
        head.addOrReplaceChild("dead_eyes",
                eyes(CubeListBuilder.create(), e, 31, 49, 31, 49, 31, 49, true),
                PartPose.ZERO);
        // pedipalps reaching forward from the head
        for (int side = -1; side <= 1; side += 2) {
            // Side +1 gives palp_left at x = +4.2 and side -1 palp_right at x = -4.2. The yaw of
            // -side * 0.25 turns each palp toward the midline, the -0.45 pitch tilts it, and the
            // box runs 7 px forward along -z.
            head.addOrReplaceChild(side > 0 ? "palp_left" : "palp_right",
                    CubeListBuilder.create().texOffs(76, 52)
                            .addBox(-1f, -1f, -7f, 2f, 2f, 7f),
                    PartPose.offsetAndRotation(side * 4.2f, 2f, -5f,
                            -0.45f, -side * 0.25f, 0f));
        }
        // The chelicerae are added after the palps; both sit on the same head part.
        chelicerae(head, sp, 86, 0, 102, 0, 2.2f, 1.5f, -5f, 4f, 6f, 4f, 0.9f);
        coxae(body, sp, 86, 11, 4f);

        // hairy abdomen: 16x12x15 base with cube tufts and single hairs
        CubeListBuilder abdomen = CubeListBuilder.create()
                .texOffs(58, 19)
                .addBox(-8f, -6f, 0f, 16f, 12f, 15f);
        // Corner positions of 2x2x2 tufts in abdomen space. Those at y = -8 sit on the 12-px-tall
        // abdomen's top face (y = -6). The others stick out of the sides (x = 8 and x = -10) or
        // the rear (z = 15).
        float[][] tufts = {
                {-6f, -8f, 3f}, {3f, -8f, 5f}, {-2f, -8f, 9f},
                {5f, -8f, 11f}, {-6.5f, -7.5f, 12f},
                {8f, -2f, 6f}, {-10f, -1f, 9f}, {-1f, -3f, 15f},
        };
        // Every tuft uses the same texture patch (0, 36); only its position changes.
        for (float[] t : tufts) {
            abdomen.texOffs(0, 36).addBox(t[0], t[1], t[2], 2f, 2f, 2f);
        }
        // Single hairs are 1x3x1. Starting at y = -9 they reach down to y = -6, the top of the
        // abdomen box.
        float[][] hairs = {
                {1f, -9f, 2f}, {-4f, -9f, 7f},
                {2f, -9f, 12f}, {6.5f, -8.5f, 8f},
        };
        for (float[] h : hairs) {
            abdomen.texOffs(8, 36).addBox(h[0], h[1], h[2], 1f, 3f, 1f);
        }
        // Built as a local builder instead of inline because the tufts and hairs are added in
        // loops.
        body.addOrReplaceChild("abdomen", abdomen,
                PartPose.offsetAndRotation(0f, -1f, 4.5f,
                        sp.abdomenPitch, 0f, 0f));
    }

    /**
     * Lays an eye field. Each entry is {x, y, z, size}: size 3+ uses the big
     * texture, size 2 the mid one, smaller the small one. Dead eyes all use
     * one inflated patch.
     */
    private static CubeListBuilder eyes(CubeListBuilder b, float[][] e,
                                         int midU, int midV, int smallU, int smallV,
                                         int bigU, int bigV, boolean dead) {
        // Every eye is a square of its size with a depth of 1 px, placed at its listed corner.
        for (float[] eye : e) {
            // The size is truncated to int, so 2.9 would count as 2. The same truncated value sets
            // the cube's width and height.
            int size = (int) eye[3];
            // Dead patches ignore all six texture arguments and the size bands. Each one uses (31,
            // 49) and the DEAD_EYE inflation, whatever offsets the caller passes.
            if (dead) {
                b.texOffs(31, 49)
                        .addBox(eye[0], eye[1], eye[2], size, size, 1f, DEAD_EYE);
            } else if (size >= 3) {
                // Size 3 or larger reads the big offset, which is the last pair of parameters, not
                // the first.
                b.texOffs(bigU, bigV)
                        .addBox(eye[0], eye[1], eye[2], size, size, 1f);
            } else if (size == 2) {
                b.texOffs(midU, midV)
                        .addBox(eye[0], eye[1], eye[2], size, size, 1f);
            } else {
                // Size 1 and anything below it, including 0 or negative sizes after truncation,
                // take the small texture.
                b.texOffs(smallU, smallV)
                        .addBox(eye[0], eye[1], eye[2], size, size, 1f);
            }
        }
        return b;
    }

    // ---- shared segments -------------------------------------------------

    /**
     * Adds a mirrored pair of chelicerae to the head, each with a fang child
     * hanging from its lower end.
     */
    private static void chelicerae(PartDefinition head, GuardianSpecies sp,
                                    int cheliceraU, int cheliceraV,
                                    int fangU, int fangV,
                                    float x, float y, float z,
                                    float w, float h, float d, float fangPitch) {
        // The loop runs twice: side -1 creates chelicera_right at -x and side +1 creates
        // chelicera_left at +x, so the pair mirrors across the head's midline.
        for (int side = -1; side <= 1; side += 2) {
            // The box is centred on the pivot in x and z and hangs down h px from it. The
            // cheliceraPitch rotation therefore swings it about its top edge. The constructor
            // needs the exact names chelicera_left and chelicera_right.
            PartDefinition chelicera = head.addOrReplaceChild(
                    side > 0 ? "chelicera_left" : "chelicera_right",
                    CubeListBuilder.create()
                            .texOffs(cheliceraU, cheliceraV)
                            .addBox(-w * 0.5f, 0f, -d * 0.5f, w, h, d),
                    PartPose.offsetAndRotation(side * x, y, z,
                            sp.cheliceraPitch, 0f, 0f));
            // The fang pivot sits half a pixel above the chelicera's bottom and 0.3 px forward, so
            // the two overlap slightly. A roll of side * 0.4 tips each fang outward to its own
            // side, for example +0.4 rad on the left one.
            chelicera.addOrReplaceChild("fang",
                    CubeListBuilder.create()
                            .texOffs(fangU, fangV)
                            .addBox(-1f, 0f, -1f, 2f, 3f, 2f),
                    PartPose.offsetAndRotation(0f, h - 0.5f, -0.3f,
                            fangPitch, 0f, side * 0.4f));
        }
    }

    /**
     * Makes eight coxae named coxa_0 to coxa_7. Each is a square rod with a side of the given
     * width that runs coxaLength along its local +z.
     */
    private static void coxae(PartDefinition body, GuardianSpecies sp,
                              int coxaU, int coxaV, float side) {
        for (int i = 0; i < 8; i++) {
            // BEARING holds degrees and is indexed by i, so it needs at least eight entries.
            float yaw = (float) Math.toRadians(GuardianRenderer.BEARING[i]);
            // The sign of the bearing chooses the side: 90 degrees puts the pivot at +thoraxHalf
            // and -90 at -thoraxHalf, while a bearing of 0 leaves it on the centreline. Coxae i
            // and i + 4 share coxaZ[i % 4]. A yaw of PI minus the bearing turns the rod outward;
            // 90 degrees gives yRot = PI/2.
            body.addOrReplaceChild("coxa_" + i, CubeListBuilder.create()
                            .texOffs(coxaU, coxaV)
                            .addBox(-side * 0.5f, -side * 0.5f, 0f,
                                    side, side, sp.coxaLength),
                    PartPose.offsetAndRotation(Math.signum(yaw) * sp.thoraxHalf, sp.coxaY,
                            sp.coxaZ[i % 4], 0f, (float) Math.PI - yaw, 0f));
        }
    }

    /**
     * The shared leg segments, knee joint and silk ball. The tarantula adds
     * an inflated hair overlay on femur and tibia and a thicker tarsus tip.
     */
    private static void legs(PartDefinition root, boolean hairyLegs) {
        // The segments differ only in length and texture column. Each is 2x2 in cross-section and
        // hangs down from y = 0.
        CubeListBuilder femur = CubeListBuilder.create()
                .texOffs(0, 46)
                .addBox(-1f, 0f, -1f, 2f, FEMUR_PX, 2f);
        CubeListBuilder tibia = CubeListBuilder.create()
                .texOffs(12, 46)
                .addBox(-1f, 0f, -1f, 2f, TIBIA_PX, 2f);
        CubeListBuilder tarsus = CubeListBuilder.create()
                .texOffs(20, 46)
                .addBox(-1f, 0f, -1f, 2f, TARSUS_PX, 2f);
        // The hair overlay is the same box inflated by 0.55 and drawn on top with its own texture.
        // The thicker 3x3x3 tarsus tip runs from y = 8 to 11, so its bottom is flush with the end
        // of the tarsus.
        if (hairyLegs) {
            femur.texOffs(100, 46).addBox(-1f, 0f, -1f, 2f, FEMUR_PX, 2f, HAIR);
            tibia.texOffs(108, 46).addBox(-1f, 0f, -1f, 2f, TIBIA_PX, 2f, HAIR);
            tarsus.texOffs(116, 46).addBox(-1.5f, TARSUS_PX - 3f, -1.5f,
                    3f, 3f, 3f);
        }
        // The leg parts sit on the root at zero pose, apart from the body. They are reached
        // through the accessors, not through the body hierarchy.
        root.addOrReplaceChild("femur", femur, PartPose.ZERO);
        root.addOrReplaceChild("tibia", tibia, PartPose.ZERO);
        root.addOrReplaceChild("tarsus", tarsus, PartPose.ZERO);

        // The knee is a 3 px cube centred on its pivot.
        root.addOrReplaceChild("knee",
                CubeListBuilder.create()
                        .texOffs(28, 46)
                        .addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f),
                PartPose.ZERO);
        // The silk ball is centred on its pivot so that it can be placed by its middle.
        root.addOrReplaceChild("silk",
                CubeListBuilder.create()
                        .texOffs(44, 46)
                        .addBox(-4f, -4f, -4f, 8f, 8f, 8f),
                PartPose.ZERO);
    }

    /**
     * The chrysalis: a stacked case of cubes with leaning roots around it
     * and a ring of roots spreading over the ground.
     */
    private static void chrysalis(PartDefinition root) {
        // Model y grows downward, so the case boxes with negative y stack upward from the pivot.
        // The top bud reaches y = -37, and the side lumps stick out to x = +13 and x = -12.
        PartDefinition chrysalis = root.addOrReplaceChild("chrysalis",
                CubeListBuilder.create()
                        // lower case: 15x18x14
                        .texOffs(0, 72)
                        .addBox(-7.5f, -18f, -7f, 15f, 18f, 14f)
                        // upper case
                        .texOffs(58, 72)
                        .addBox(-6.5f, -29f, -5f, 12f, 13f, 11f)
                        // top bud and side lumps
                        .texOffs(0, 104)
                        .addBox(-3f, -37f, -4f, 8f, 8f, 8f)
                        .texOffs(32, 104)
                        .addBox(4f, -14f, -6f, 9f, 10f, 8f)
                        .texOffs(66, 96)
                        .addBox(-12f, -24f, -2f, 7f, 8f, 7f),
                PartPose.ZERO);

        // Each root box runs from y = -20 up to 0, so its pivot is at its foot. The roll or pitch
        // then leans the root about the ground point; here 0.55 rad of roll tilts it sideways from
        // x = -6 on the front face.
        chrysalis.addOrReplaceChild("root_front",
                CubeListBuilder.create()
                        .texOffs(104, 72)
                        .addBox(-1.5f, -20f, -1.5f, 3f, 20f, 3f),
                PartPose.offsetAndRotation(-6f, 0f, -7.6f, 0f, 0f, 0.55f));
        chrysalis.addOrReplaceChild("root_side",
                CubeListBuilder.create()
                        .texOffs(104, 72)
                        .addBox(-1.5f, -20f, -1.5f, 3f, 20f, 3f),
                PartPose.offsetAndRotation(-8f, 0f, 5f, 0.5f, 0f, 0f));
        // Placed at z = +7.6 while root_front sits at -7.6, so the two stand on opposite faces of
        // the 14-deep lower case and lean the opposite way (roll -0.6 against 0.55).
        chrysalis.addOrReplaceChild("root_back",
                CubeListBuilder.create()
                        .texOffs(104, 72)
                        .addBox(-1.5f, -20f, -1.5f, 3f, 20f, 3f),
                PartPose.offsetAndRotation(5f, 0f, 7.6f, 0f, 0f, -0.6f));
        // Shorter (14 px) and pivoted at y = -13.5 on the side lump near x = 11, so it leans over
        // the case instead of rising from the ground.
        chrysalis.addOrReplaceChild("root_over",
                CubeListBuilder.create()
                        .texOffs(116, 72)
                        .addBox(-1.5f, -14f, -1.5f, 3f, 14f, 3f),
                PartPose.offsetAndRotation(11f, -13.5f, -2f, 0f, 0f, -0.44f));

        // ground roots laid nearly flat, fanned out by yaw around the base
        float[] spread = {0.5f, 2.2f, 3.6f, 5.2f};
        // The angles are in radians and also serve as yaw. a = 0.5 puts the root at x = sin(0.5) *
        // 7, about 3.36, and z = cos(0.5) * 6.5, about 5.70, on an ellipse just outside the case
        // base.
        for (int i = 0; i < spread.length; i++) {
            float a = spread[i];
            // A pitch of about -1.69 rad is slightly more than a quarter turn, so the upward box
            // tips nearly flat just above the ground at y = -1, and the yaw a points it away from
            // the case.
            chrysalis.addOrReplaceChild("root_ground_" + i,
                    CubeListBuilder.create()
                            .texOffs(104, 96)
                            .addBox(-1f, -9f, -1f, 2f, 9f, 2f),
                    PartPose.offsetAndRotation(Mth.sin(a) * 7f, -1f, Mth.cos(a) * 6.5f,
                            -1.6907964f, a, 0f));
        }
    }

    // ---- model contract --------------------------------------------------

    @Override
    public ModelPart root() {
        return root;
    }

    // Idle motion: the abdomen breathes, the head bobs on its own sine clock
    // and the chelicerae work in opposed phase.
    @Override
    public void setupAnim(CoreGuardianEntity guardian, float limbSwing, float limbSwingAmount,
                           float ageInTicks, float netHeadYaw, float headPitch) {
        // The breath cycle is sin(age * 0.12), one cycle about every 52 ticks. It drives both the
        // abdomen's scale and its pitch, so they move in step.
        float breath = Mth.sin(ageInTicks * 0.12f);
        // The abdomen swells by up to 2% in width and depth and by 3.5% in height, and shrinks as
        // much on the other half of the cycle.
        abdomen.xScale = abdomen.zScale = 1.0f + 0.02f * breath;
        abdomen.yScale = 1.0f + 0.035f * breath;
        // Pitch is set from the species rest value plus the offset each frame, never added to the
        // last value, so the motion cannot drift.
        abdomen.xRot = species.abdomenPitch + 0.02f * breath;

        // The head bob runs on a slower clock (about 90 ticks per cycle) with 0.03 rad of swing,
        // so it does not stay in step with breathing.
        head.xRot = species.headPitch + 0.03f * Mth.sin(ageInTicks * 0.07f);

        // The left chelicera gets +work and the right -work, so they swing up to 0.08 rad in
        // opposite directions around the species' chelicera pitch.
        float work = 0.08f * Mth.sin(ageInTicks * 0.33f);
        chelicerLeft.xRot = species.cheliceraPitch + work;
        chelicerRight.xRot = species.cheliceraPitch - work;
    }

    // ---- accessors -------------------------------------------------------

    GuardianSpecies species() {
        return species;
    }

    ModelPart body() {
        return body;
    }

    /**
     * Showing the dead eyes draws the inflated patches over the live eye cubes. Visibility is a
     * flag on the shared model part, so it stays until set again.
     */
    void eyesDark(boolean dark) {
        deadEyes.visible = dark;
    }

    ModelPart chrysalis() {
        return chrysalis;
    }

    ModelPart femur() {
        return femur;
    }

    ModelPart tibia() {
        return tibia;
    }

    ModelPart tarsus() {
        return tarsus;
    }

    ModelPart knee() {
        return knee;
    }

    ModelPart silk() {
        return silk;
    }
}
