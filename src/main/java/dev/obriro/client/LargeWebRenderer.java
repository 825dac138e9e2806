package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.entity.LargeWebBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The Large Sap Web: its strands drawn as thin square tubes of silk from the block-entity's own
 * line list.
 *
 * <p>When the hub is shown, the strands are drawn white, nearly opaque and lit to at least a fixed
 * block light, and strands of type 2 carry dew beads. Otherwise they are drawn thinner, tinted and
 * faint.</p>
 */
public final class LargeWebRenderer implements BlockEntityRenderer<LargeWebBlockEntity> {

    static final ResourceLocation SILK = ObriRoMod.id("textures/entity/large_web/silk.png");
    /** The dew beads on the strands. */
    static final ResourceLocation DEW = ObriRoMod.id("textures/entity/large_web/dew.png");

    // Strand half-widths, shown and hidden; types 2 and 3 use the thin ones.
    static final float SHOWN_THICK = 0.024f, SHOWN_THIN = 0.015f;
    static final float HIDDEN_THICK = 0.013f, HIDDEN_THIN = 0.009f;
    static final float HIDDEN_R = 0.70f, HIDDEN_G = 0.74f, HIDDEN_B = 0.60f, HIDDEN_ALPHA = 0.22f;
    static final float SHOWN_ALPHA = 0.92f;

    /** Base spacing between dew beads along a strand. */
    static final float DEW_EVERY = 0.34f;
    static final float DEW_SIZE = 0.05f; // edge length of a dew bead

    /** The minimum block light of shown strands. */
    static final int GLOW_LIGHT = 7;

    public LargeWebRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(LargeWebBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int blockLight, int overlay) {

        if (!be.hasStrands()) return;

        // A shown web raises the packed block light to at least GLOW_LIGHT, keeping the sky light.
        BlockState state = be.getBlockState();
        boolean shown = state.getBlock() instanceof LargeSapWebHubBlock
                && state.getValue(LargeSapWebHubBlock.SHOWN);
        // Packed light keeps block light as level << 4 in the low 16 bits and sky light in the
        // high 16. Block light 3 (48) is below 7 << 4 (112), so the low word becomes 112 and sky
        // light stays as it was.
        int light = shown ? (blockLight & 0xFFFF) >= (GLOW_LIGHT << 4)
                ? blockLight : (blockLight & ~0xFFFF) | (GLOW_LIGHT << 4) : blockLight;

        PoseStack.Pose last = pose.last();
        VertexConsumer silk = buffers.getBuffer(RenderType.entityTranslucent(SILK));

        float r = shown ? 1f : HIDDEN_R;
        float g = shown ? 1f : HIDDEN_G;
        float b = shown ? 1f : HIDDEN_B;
        float a = shown ? SHOWN_ALPHA : HIDDEN_ALPHA;

        for (int s = 0; s < be.strandCount(); s++) {
            int type = be.type(s);

            boolean thin = (type == LargeWebBlockEntity.SPIRAL) || (type == LargeWebBlockEntity.HUB);
            float half = shown ? (thin ? SHOWN_THIN : SHOWN_THICK) : (thin ? HIDDEN_THIN : HIDDEN_THICK);

            float[] line = be.line(s);

            // One tube per segment; the texture's v runs on along the whole strand.
            float v = 0f;
            // line holds flat x, y, z triples. n points make n - 1 segments, a strand with fewer
            // than two points draws nothing, and a trailing partial triple is ignored.
            for (int i = 0; i + 5 < line.length; i += 3) {
                v += segment(last, silk, line, i, half, v, r, g, b, a, light);
            }
        }

        // A hidden web gets no dew.
        if (!shown) return;

        // Dew beads, only on type 2 strands, spaced along the strand with a position-based jitter
        // that carries over from one segment to the next.
        VertexConsumer dew = buffers.getBuffer(RenderType.entityTranslucent(DEW));
        for (int s = 0; s < be.strandCount(); s++) {
            if (be.type(s) != LargeWebBlockEntity.SPIRAL) continue;

            float[] line = be.line(s);
            // The first bead sits half of DEW_EVERY (0.17) into the strand.
            float carry = DEW_EVERY / 2;

            for (int i = 0; i + 5 < line.length; i += 3) {
                float sx = line[i + 3] - line[i], sy = line[i + 4] - line[i + 1], sz = line[i + 5] - line[i + 2];
                float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);

                float t = carry;
                // A zero-length segment places no bead and leaves carry unchanged, so it never
                // divides by len.
                while (t < len) {
                    float q = t / len;
                    float px = line[i] + sx * q, py = line[i + 1] + sy * q, pz = line[i + 2] + sz * q;
                    bead(last, dew, px, py, pz, light);
                    // The gap to the next bead is between half and one and a half DEW_EVERY,
                    // picked by a hash of this bead's position.
                    t += DEW_EVERY * (0.5f + (Float.floatToIntBits(px * 31f + py * 17f + pz * 7f) * 0x9E3779B1 >>> 8 & 0xFF) / 255f);
                }
                // Leftover distance runs into the next segment: with t at 0.6 on a segment of
                // length 0.5, the next bead lands 0.1 into the following one.
                carry = t - len;
            }
        }
    }

    /** A dew bead: a small cube centred on the strand. */
    private static void bead(PoseStack.Pose pose, VertexConsumer out,
                             float px, float py, float pz, int light) {
        // A half-edge of 0.025 makes each bead a 0.05-block cube.
        float h = DEW_SIZE / 2;
        float x0 = px - h, x1 = px + h, y0 = py - h, y1 = py + h, z0 = pz - h, z1 = pz + h;
        quad(pose, out, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, light);
        quad(pose, out, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, light);
        quad(pose, out, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, light);
        quad(pose, out, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, light);
        quad(pose, out, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, light);
        quad(pose, out, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, light);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer out,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int light) {
        // Beads are always white at this fixed alpha and ignore the strand tint.
        float a = 0.95f;
        vertex(pose, out, ax, ay, az, 0, 1, 1, 1, 1, a, light, nx, ny, nz);
        vertex(pose, out, bx, by, bz, 0, 0, 1, 1, 1, a, light, nx, ny, nz);
        vertex(pose, out, cx, cy, cz, 1, 0, 1, 1, 1, a, light, nx, ny, nz);
        vertex(pose, out, dx, dy, dz, 1, 1, 1, 1, 1, a, light, nx, ny, nz);
    }

    /** One segment, four faces. Returns its length so the v texture coordinate can run on. */
    private static float segment(PoseStack.Pose pose, VertexConsumer out, float[] line, int i,
                                 float half, float v0, float r, float g, float b, float a, int light) {
        float ax = line[i], ay = line[i + 1], az = line[i + 2];
        float bx = line[i + 3], by = line[i + 4], bz = line[i + 5];

        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A degenerate segment draws nothing and returns 0, so v does not advance.
        if (len < 1.0E-4f) return 0f;
        dx /= len; dy /= len; dz /= len;

        // A basis perpendicular to the line.
        float px, py, pz;
        // p is d crossed with up, which shrinks to nothing as the strand turns vertical. Past 0.95
        // it is d crossed with the x axis instead, so the normalisation never divides by near
        // zero.
        if (Math.abs(dy) > 0.95f) { px = 0; py = dz; pz = -dy; }
        else { px = -dz; py = 0; pz = dx; }
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        px /= pl; py /= pl; pz /= pl;

        // q = d × p. It is a unit vector because d and p are unit and perpendicular, so p, q, -p
        // and -q are the four face normals.
        float qx = dy * pz - dz * py;
        float qy = dz * px - dx * pz;
        float qz = dx * py - dy * px;

        float v1 = v0 + len * 2f;
        float vs = v0 * 2f;

        // Each face's width direction is the next normal round, so the four faces close a square
        // tube with sides 2 * half. SHOWN_THICK gives 0.048. Each face takes a quarter of u.
        face(pose, out, ax, ay, az, bx, by, bz, px, py, pz, qx, qy, qz, half, vs, v1, r, g, b, a, light, 0f, 0.25f);
        face(pose, out, ax, ay, az, bx, by, bz, qx, qy, qz, -px, -py, -pz, half, vs, v1, r, g, b, a, light, 0.25f, 0.50f);
        face(pose, out, ax, ay, az, bx, by, bz, -px, -py, -pz, -qx, -qy, -qz, half, vs, v1, r, g, b, a, light, 0.50f, 0.75f);
        face(pose, out, ax, ay, az, bx, by, bz, -qx, -qy, -qz, px, py, pz, half, vs, v1, r, g, b, a, light, 0.75f, 1f);

        return len;
    }

    private static void face(PoseStack.Pose pose, VertexConsumer out,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float nx, float ny, float nz, float wx, float wy, float wz,
                             float half, float v0, float v1,
                             float r, float g, float b, float a, int light, float u0, float u1) {

        float ox = nx * half, oy = ny * half, oz = nz * half; // out along the face normal
        float sx = wx * half, sy = wy * half, sz = wz * half; // and across it

        vertex(pose, out, ax + ox - sx, ay + oy - sy, az + oz - sz, u0, v0, r, g, b, a, light, nx, ny, nz);
        vertex(pose, out, ax + ox + sx, ay + oy + sy, az + oz + sz, u1, v0, r, g, b, a, light, nx, ny, nz);
        vertex(pose, out, bx + ox + sx, by + oy + sy, bz + oz + sz, u1, v1, r, g, b, a, light, nx, ny, nz);
        vertex(pose, out, bx + ox - sx, by + oy - sy, bz + oz - sz, u0, v1, r, g, b, a, light, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out,
                               float x, float y, float z, float u, float v,
                               float r, float g, float b, float a, int light,
                               float nx, float ny, float nz) {
        out.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(LargeWebBlockEntity be) {
        // Strands reach well past the hub block, so culling by the block alone would cut them off.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(LargeWebBlockEntity be) {
        // bounds() is taken as block-relative and shifted to the block's world position.
        return be.bounds().move(be.getBlockPos());
    }
}
