/*
 * Draws the items a guardian has caught onto its web, once per frame after block entities render,
 * for every guardian within 64 blocks of the camera. A guardian is drawn only if it has a web hub,
 * a non-empty list of shown items and a LargeWebBlockEntity at that hub. The items are spread over
 * the web's anchor spots, with position and spin seeded from each item's spot and index. All
 * drawing goes through one shared buffer, which is flushed once at the end of the frame.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.entity.CoreGuardianEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the items a guardian has snared, each where it is caught in its web. The entity supplies
 * the visible queue and the web supplies stable anchor points.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class StuckItemsClient {
    /**
     * Half-width of the search box around the camera, so guardians are looked for in a 128-block
     * cube.
     */
    private static final double RANGE = 64.0D;
    /**
     * One immediate buffer is shared by every item drawn in a frame; it is flushed only by
     * endBatch in draw.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    private StuckItemsClient() {
    }

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        // The event fires for every render stage, so without this check the items would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        List<CoreGuardianEntity> guardians = level.getEntitiesOfClass(CoreGuardianEntity.class,
                new AABB(camera, camera).inflate(RANGE));
        if (guardians.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        boolean drew = false;
        for (CoreGuardianEntity guardian : guardians) {
            BlockPos hub = guardian.webHub().orElse(null);
            if (hub == null) {
                continue;
            }
            List<ItemStack> items = guardian.stuckShown();
            if (items.isEmpty()) {
                continue;
            }
            if (!(level.getBlockEntity(hub) instanceof LargeWebBlockEntity web)) {
                continue;
            }
            // Spots are flat xyz triples offset from the hub; integer division drops any leftover
            // floats.
            float[] spots = web.spots();
            int count = spots.length / 3;
            if (count == 0) {
                continue;
            }
            // Orb webs stand upright, so their items face along the web plane; other kinds lie
            // flat.
            boolean upright = web.kind() == LargeWebBlockEntity.Kind.ORB;
            // Yaw of the web's horizontal direction; for example alongX 0 and alongZ 1 gives 90
            // degrees.
            float planeYaw = (float) Math.toDegrees(Math.atan2(web.alongZ(), web.alongX()));
            for (int i = 0; i < items.size(); i++) {
                // Items wrap around the spots: with 4 spots, item 5 lands on spot 1 in round 1,
                // turned a further 47 degrees so it does not exactly cover item 1.
                int spot = i % count;
                int round = i / count;
                double x = (double) hub.getX() + spots[spot * 3];
                double y = (double) hub.getY() + spots[spot * 3 + 1];
                double z = (double) hub.getZ() + spots[spot * 3 + 2];
                // The seed depends only on the spot's block and the item's index, so each item
                // keeps the same offset and spin from frame to frame; it is also passed to the
                // item renderer.
                long mix = BlockPos.containing(x, y, z).asLong() * 31L + i * 0x9E3779B97F4A7C15L;
                float turn = Math.floorMod(mix >>> 7, 360L) + round * 47.0F;
                // floorMod gives 0 to 20; subtracting 10 and dividing by 50 gives a nudge from
                // -0.2 to 0.2 blocks.
                double nudgeA = (Math.floorMod(mix >>> 17, 21L) - 10L) / 50.0D;
                double nudgeB = (Math.floorMod(mix >>> 29, 21L) - 10L) / 50.0D;
                pose.pushPose();
                if (upright) {
                    double ax = web.alongX();
                    double az = web.alongZ();
                    // The pose stack is camera-relative, so the camera position is subtracted;
                    // nudgeA slides along the web plane and nudgeB moves the item vertically.
                    pose.translate(x + ax * nudgeA - camera.x, y + nudgeB - camera.y,
                            z + az * nudgeA - camera.z);
                    pose.mulPose(Axis.YP.rotationDegrees(-planeYaw));
                    pose.mulPose(Axis.ZP.rotationDegrees(turn));
                } else {
                    // Flat items are nudged on x and z, and each wrap round is raised 0.02 so
                    // stacked items do not z-fight.
                    pose.translate(x + nudgeA - camera.x, y + round * 0.02D - camera.y,
                            z + nudgeB - camera.z);
                    pose.mulPose(Axis.YP.rotationDegrees(turn));
                    // A 90 degree turn about X lays the item flat on the web.
                    pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                }
                pose.scale(0.55F, 0.55F, 0.55F);
                // The light is sampled at the block holding the anchor point, not at the hub.
                minecraft.getItemRenderer().renderStatic(items.get(i), ItemDisplayContext.FIXED,
                        LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z)),
                        OverlayTexture.NO_OVERLAY, pose, BUFFERS, level, (int) mix);
                pose.popPose();
                drew = true;
            }
        }
        // Nothing was queued if no guardian qualified, so the flush is skipped.
        if (drew) {
            BUFFERS.endBatch();
        }
    }
}
