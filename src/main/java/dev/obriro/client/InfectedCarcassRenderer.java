/*
 * Draws an Ascended Tree: a real entity of the victim's kind laid in the box, then a chrysalis,
 * trunk, branches and crown, each a scaled unit block. Bodies are created on demand per
 * entity-type id and cached in a static map shared by all trees until forgetBodies clears it.
 * drawTree sizes every piece from the tree's CarcassTree and growth, and piece does the scaling.
 * showcaseBodiesOnly leaves only the body.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CarcassTree;
import dev.obriro.entity.InfectedCarcassEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * An Ascended Tree: the victim's body lying in its chrysalis, a trunk rising from it, branches and
 * a crown, all growing in as the tree develops. Grey when its colony has withered.
 */
public final class InfectedCarcassRenderer extends EntityRenderer<InfectedCarcassEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/infected_carcass.png");
    static final int GREY = 0xFF8C8C8C;
    /**
     * The number of branches; each one is placed by hash01 with k from 0 to BRANCHES - 1.
     */
    static final int BRANCHES = 3;

    /** While set, every tree is drawn as its body alone. */
    public static boolean showcaseBodiesOnly;

    /** One stand-in body per kind, shown by every tree of that kind; they belong to the level they were made in. */
    private static final Map<String, Entity> BODIES = new HashMap<>();

    /** A block-sized unit standing on y 0, scaled to each piece. */
    private final ModelPart block;

    public InfectedCarcassRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        // A 16-pixel cube is one block, so scaling by a piece's size in blocks draws it that size.
        mesh.getRoot().addOrReplaceChild("block", CubeListBuilder.create()
                .addBox(-8.0F, 0.0F, -8.0F, 16.0F, 16.0F, 16.0F), PartPose.ZERO);
        this.block = LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    /** Drops the stand-in bodies, on leaving a world. */
    static void forgetBodies() {
        BODIES.clear();
    }

    /** A fixed number in [0, 1) for an id, an index and a salt, the same on every frame. */
    static double hash01(int id, int k, int salt) {
        // Each input is multiplied by its own constant and the three products are xored. The two
        // xor-shift-multiply steps then spread every bit across the word.
        long h = id * 0x9E3779B97F4A7C15L ^ k * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        // Shifting right by 11 keeps the top 53 bits, and 2^-53 scales them into [0, 1). Equal
        // inputs always give the same value, and a different salt gives an unrelated value.
        return ((h ^ h >>> 29) >>> 11) * 0x1.0p-53;
    }

    @Override
    public ResourceLocation getTextureLocation(InfectedCarcassEntity carcass) {
        return TEXTURE;
    }

    @Override
    public void render(InfectedCarcassEntity carcass, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // computeIfAbsent stores nothing when the function returns null. An unknown id, or a type
        // that creates no entity, is therefore retried every frame, and the body is skipped.
        Entity body = BODIES.computeIfAbsent(carcass.body(),
                id -> EntityType.byString(id).map(type -> type.create(carcass.level())).orElse(null));
        if (body != null) {
            // Laid on its back along its axis, centred in the box and resting on the floor.
            pose.pushPose();
            // When the tree is not along Z, the body is turned 90 degrees about Y so it lies along
            // X.
            if (!carcass.alongZ()) pose.mulPose(Axis.YP.rotationDegrees(90.0F));
            // After the -90 degree tip about X, feet-to-head points to -Z and the body's front
            // faces up. Raising it half its width rests its back on the floor. Moving it half its
            // height along +Z centres it, so a body 1.8 tall spans z +0.9 to -0.9.
            pose.translate(0.0F, body.getBbWidth() / 2.0F, body.getBbHeight() / 2.0F);
            pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
            // The body goes through the dispatcher at the carcass's origin, drawn by its own
            // renderer with this light.
            entityRenderDispatcher.render(body, 0.0, 0.0, 0.0, 0.0F, partialTick, pose, buffers, light);
            pose.popPose();
        }
        if (!showcaseBodiesOnly) {
            drawTree(carcass, partialTick, pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light);
        }
        super.render(carcass, yaw, partialTick, pose, buffers, light);
    }

    private void drawTree(InfectedCarcassEntity carcass, float partialTick, PoseStack pose, VertexConsumer out,
                          int light) {
        CarcassTree tree = carcass.tree();
        // grown scales the trunk, the branches and the crown together.
        float grown = CarcassTree.grown(carcass.developed(partialTick));
        // The chrysalis is as tall as the body's smaller side, and the trunk starts at its top.
        float thick = Math.min(carcass.bodyWidth(), carcass.bodyHeight());
        // thick plus trunk reaches tree.height when grown is 1, and collapses to thick when grown
        // is 0.
        float trunk = (tree.height() - thick) * grown;
        int color = carcass.grey() ? GREY : -1;
        // The chrysalis round the body, then the trunk rising from it.
        piece(pose, out, light, color, tree.boxWidth(), 0.0F, thick, tree.boxWidth());
        piece(pose, out, light, color, tree.boxWidth() * 0.3F, thick, trunk, tree.boxWidth() * 0.3F);
        // Branches out of the upper trunk, each its own way, then the crown over them.
        for (int k = 0; k < BRANCHES; k++) {
            int id = carcass.getId();
            pose.pushPose();
            // Each branch starts between 60 and 90 percent up the trunk, at a yaw anywhere in 360
            // degrees, tilted 60 degrees from upright. It is 0.15 thick and reach × grown long.
            pose.translate(0.0F, thick + trunk * (0.6F + 0.3F * (float) hash01(id, k, 0x41)), 0.0F);
            pose.mulPose(Axis.YP.rotationDegrees((float) (360.0 * hash01(id, k, 0x42))));
            pose.mulPose(Axis.XP.rotationDegrees(60.0F));
            piece(pose, out, light, color, 0.15F, 0.0F, tree.reach() * grown, 0.15F);
            pose.popPose();
        }
        // The crown is centred on the trunk's top, so half of it hangs below. For example, with
        // top 0.5 above height and grown 1, the crown is 2 tall, 2 × reach wide, and spans from a
        // block below the trunk top to a block above it.
        float crown = (tree.top() - tree.height()) * 4.0F * grown;
        piece(pose, out, light, color, tree.reach() * 2.0F * grown, thick + trunk - crown / 2.0F, crown,
                tree.reach() * 2.0F * grown);
    }

    /** The unit block drawn {@code width} × {@code height} × {@code depth}, from {@code y} up. */
    private void piece(PoseStack pose, VertexConsumer out, int light, int color, float width, float y, float height,
                       float depth) {
        // Nothing yet, and no zero scale for the normals.
        if (width <= 0.0F || height <= 0.0F) return;
        pose.pushPose();
        pose.translate(0.0F, y, 0.0F);
        pose.scale(width, height, depth);
        block.render(pose, out, light, OverlayTexture.NO_OVERLAY, color);
        pose.popPose();
    }
}
