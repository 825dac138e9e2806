// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

/** A baked part: its pose, its cubes and its children. Rendering visits them and sends each cube's faces. */
public final class ModelPart {
    // Each face: four corner indices (bit 0 = max x, bit 1 = max y, bit 2 = max z) and its normal.
    private static final int[][] FACES = {
            {0, 4, 6, 2, -1, 0, 0}, {5, 1, 3, 7, 1, 0, 0},
            {4, 5, 1, 0, 0, -1, 0}, {2, 3, 7, 6, 0, 1, 0},
            {1, 0, 2, 3, 0, 0, -1}, {4, 5, 7, 6, 0, 0, 1}};

    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = cubes;
        this.children = children;
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (Cube cube : cubes) cube.send(last, out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    /** An axis-aligned box in model pixels, already inflated. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        void send(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            for (int[] face : FACES) {
                for (int i = 0; i < 4; i++) {
                    int c = face[i];
                    // No texture coordinates are set; Minecraft's cubes also give each vertex a UV
                    // from the texture offset.
                    out.addVertex(pose, ((c & 1) != 0 ? maxX : minX) / 16.0F, ((c & 2) != 0 ? maxY : minY) / 16.0F,
                                    ((c & 4) != 0 ? maxZ : minZ) / 16.0F)
                            .setColor(color).setOverlay(overlay).setLight(light)
                            .setNormal(pose, face[4], face[5], face[6]);
                }
            }
        }
    }
}
