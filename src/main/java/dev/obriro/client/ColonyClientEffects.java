package dev.obriro.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import dev.obriro.entity.CoreVineEntity;
import dev.obriro.network.ColonyNetwork;

/**
 * Client-only reactions to colony events: the miasma's fog tint and distance, the camera shake,
 * the beam marking a located core, the roots over claimed chests, and a held player's struggle.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class ColonyClientEffects {
    private ColonyClientEffects() {}


    /** The sick colour the miasma tints the world toward. */
    static final float SICK_RED = 0.50f;
    /**
     * Together with SICK_RED and SICK_BLUE, this is the colour tint() pulls toward.
     */
    static final float SICK_GREEN = 0.62f;
    static final float SICK_BLUE = 0.30f;
    /** How far toward the sick colour a full shift goes. */
    static final float SICK_MIX = 0.60f;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        // The clock the received payloads are stamped with.
        ColonyNetwork.OnClient.clientTicks++;
        // The shake ends once its age reaches its length. shakeAge is never reset here.
        if (ColonyNetwork.OnClient.shakeTicks > 0 && ++ColonyNetwork.OnClient.shakeAge >= ColonyNetwork.OnClient.shakeTicks) {
            ColonyNetwork.OnClient.shakeTicks = 0;
        }
        // Counts down to zero and stops there.
        if (ColonyNetwork.OnClient.markerTicksLeft > 0) {
            ColonyNetwork.OnClient.markerTicksLeft--;
        }
        // The shift moves toward its target by at most 1/60 per tick, so a full swing from 0 to 1
        // takes 60 ticks.
        float step = 1 / 60f;
        ColonyNetwork.OnClient.miasmaShift += net.minecraft.util.Mth.clamp(ColonyNetwork.OnClient.miasmaTarget - ColonyNetwork.OnClient.miasmaShift, -step, step);
        MiasmaWeatherClient.tick(Minecraft.getInstance());
    }

    /**
     * The shift the eye is shown right now: less of it as the weather condenses, and less as a
     * bloom's hush fades in.
     */
    static float shownShift() {
        // Either factor reaching 1 hides the tint entirely, even while miasmaShift stays high.
        return ColonyNetwork.OnClient.miasmaShift * (1 - dev.obriro.client.MiasmaWeatherClient.condensed()) * (1 - dev.obriro.client.BloomClient.hushFade());
    }

    @SubscribeEvent
    public static void miasmaFog(ViewportEvent.ComputeFogColor event) {
        float shift = shownShift();
        // The tint is applied only when the camera is not in a fluid.
        if (shift <= 0 || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        float[] tinted = tint(event.getRed(), event.getGreen(), event.getBlue(), shift);
        event.setRed(tinted[0]);
        event.setGreen(tinted[1]);
        event.setBlue(tinted[2]);
    }

    /**
     * The world's colour drawn toward the sick colour by {@code shift}, keeping its own luminance so
     * the shading survives.
     */
    static float[] tint(float red, float green, float blue, float shift) {
        // Luminance of the sick colour.
        float sicknessLuminance = 0.54764f;
        // Dividing by the sick colour's luminance gives the target the input's own brightness. For
        // grey 0.5, light is 0.913 and the target is (0.457, 0.566, 0.274), whose luminance is
        // again 0.5.
        float light = (0.299f * red + 0.587f * green + 0.114f * blue) / sicknessLuminance;
        // mix is at most 0.6, so at least 40% of the world's colour remains. The final clamps are
        // needed because bright input can push the target past 1: light reaches 1.83, and 0.62 ×
        // 1.83 = 1.13.
        float mix = net.minecraft.util.Mth.clamp(shift, 0, 1) * SICK_MIX;
        return new float[] {
            net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.lerp(mix, red, SICK_RED * light), 0, 1),
            net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.lerp(mix, green, SICK_GREEN * light), 0, 1),
            net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.lerp(mix, blue, SICK_BLUE * light), 0, 1)
        };
    }

    @SubscribeEvent
    public static void miasmaFogDistance(ViewportEvent.RenderFog event) {
        float shift = shownShift();
        if (shift <= 0 || event.getType() != FogType.NONE) {
            return;
        }
        float far = dev.obriro.colony.ColonyMiasmaWarnings.fogFar(shift, event.getFarPlaneDistance());
        float near = dev.obriro.colony.ColonyMiasmaWarnings.fogNear(shift, event.getNearPlaneDistance());
        event.setFarPlaneDistance(far);
        // near is kept no greater than far so the fog range never inverts.
        event.setNearPlaneDistance(Math.min(near, far));
        // RenderFog changes take effect only when the event is cancelled.
        event.setCanceled(true);
    }

    /** Clears the haze on logging out, so the next world starts without it. */
    @SubscribeEvent
    public static void loggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        ColonyNetwork.OnClient.miasmaTarget = 0;
        ColonyNetwork.OnClient.miasmaShift = 0;
        dev.obriro.client.MiasmaWeatherClient.forget();
        InfectedCarcassRenderer.forgetBodies();
    }

    /** Degrees of shake at full strength, before the screen effect scale is applied. */
    private static final float MAX_DEGREES = 2.5f;

    @SubscribeEvent
    public static void shakeCamera(ViewportEvent.ComputeCameraAngles event) {
        if (ColonyNetwork.OnClient.shakeTicks <= 0) {
            return;
        }
        float age = ColonyNetwork.OnClient.shakeAge + (float) event.getPartialTick();
        // fade runs from 1 to 0 over the shake's length. Partial ticks keep it smooth between
        // ticks.
        float fade = net.minecraft.util.Mth.clamp(1 - age / ColonyNetwork.OnClient.shakeTicks, 0, 1);
        // Honour the screen effect scale option.
        float scale = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        // fade is squared so the shake dies off quickly: halfway through, it is at a quarter
        // strength. At full strength and scale it starts at 2.5 degrees.
        float amount = MAX_DEGREES * ColonyNetwork.OnClient.shakeStrength * fade * fade * scale;
        if (amount <= 0) {
            return;
        }
        // Each axis uses its own frequency and phase so the three do not move in step. Roll gets
        // half the amount.
        event.setYaw(event.getYaw() + amount * net.minecraft.util.Mth.sin(age * 2.7f));
        event.setPitch(event.getPitch() + amount * net.minecraft.util.Mth.sin(age * 3.3f + 1));
        event.setRoll(event.getRoll() + amount * 0.5f * net.minecraft.util.Mth.sin(age * 2.1f + 2));
    }

    /** Colour of the beam over a located core. */
    private static final int BEAM_COLOUR = 0xFFE040FF;

    @SubscribeEvent
    public static void drawMarker(RenderLevelStageEvent event) {
        // The event fires for every stage, so the beam is drawn only once, after block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
            || ColonyNetwork.OnClient.markerCore == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        Vec3 core = Vec3.atBottomCenterOf(ColonyNetwork.OnClient.markerCore);
        double distance = core.distanceTo(minecraft.player.position());
        // Whether the marker shows depends on its time left, the dimension, the held locator and the distance.
        if (!dev.obriro.colony.ColonyPing.markerShows(
            ColonyNetwork.OnClient.markerTicksLeft,
            minecraft.level.dimension().location().equals(ColonyNetwork.OnClient.markerDimension),
            dev.obriro.colony.ColonyPing.holdsLocator(
                dev.obriro.item.ColonyLensItem.holding(minecraft.player),
                dev.obriro.item.CoreDetectorItem.holding(minecraft.player)
            ),
            distance
        )) {
            return;
        }

        Vec3 toCore = core.subtract(camera);
        // Bring a far core in to within drawing range, keeping its direction.
        double far = Math.max(32, minecraft.gameRenderer.getRenderDistance() * 0.75);
        if (toCore.length() > far) {
            toCore = toCore.scale(far / toCore.length());
        }

        var pose = event.getPoseStack();
        pose.pushPose();
        // The beam is centred at half a block from its origin, so shifting back by 0.5 places it
        // on the core's centre.
        pose.translate(toCore.x - 0.5, toCore.y, toCore.z - 0.5);
        var buffers = minecraft.renderBuffers().bufferSource();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The beam starts at the core's bottom and runs 1024 blocks up.
        BeaconRenderer.renderBeaconBeam(
            pose, buffers, BeaconRenderer.BEAM_LOCATION, partialTick, 1,
            minecraft.level.getGameTime(), 0, 1024, BEAM_COLOUR, 0.2f, 0.25f
        );
        // Both beam layers are flushed here so the beam is drawn with this pose before it is
        // popped.
        buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, false));
        buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));
        pose.popPose();
    }

    /**
     * Roots over a claimed chest, in pixels of its block: up the middle of each side of the 14-pixel
     * chest, just outside it, and over the lid both ways to the sap node in its middle.
     */
    private static final ModelPart ROOTS = roots();

    private static ModelPart roots() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("roots", CubeListBuilder.create()
                .addBox(7.0F, 0.0F, 0.5F, 2.0F, 14.5F, 0.5F)
                .addBox(7.0F, 0.0F, 15.0F, 2.0F, 14.5F, 0.5F)
                .addBox(0.5F, 0.0F, 7.0F, 0.5F, 14.5F, 2.0F)
                .addBox(15.0F, 0.0F, 7.0F, 0.5F, 14.5F, 2.0F)
                .addBox(0.5F, 14.0F, 7.0F, 15.0F, 0.5F, 2.0F)
                .addBox(7.0F, 14.0F, 0.5F, 2.0F, 0.5F, 15.0F)
                .addBox(6.0F, 14.0F, 6.0F, 4.0F, 2.0F, 4.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    /** Roots over each chest the colony claimed, as claimed_chests last told of them, drawn after block entities. */
    @SubscribeEvent
    public static void drawClaimedRoots(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || minecraft.level == null
            || ColonyNetwork.OnClient.claimedChests.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        var buffers = minecraft.renderBuffers().bufferSource();
        // The root worms' skin.
        RenderType type = RenderType.entityCutoutNoCull(WormRenderer.TEXTURE);
        for (List<BlockPos> chests : ColonyNetwork.OnClient.claimedChests.values()) {
            for (BlockPos chest : chests) {
                pose.pushPose();
                pose.translate(chest.getX() - camera.x, chest.getY() - camera.y, chest.getZ() - camera.z);
                // Lit as the chest is, so the roots darken at night.
                ROOTS.render(pose, buffers.getBuffer(type), LevelRenderer.getLightColor(minecraft.level, chest),
                    OverlayTexture.NO_OVERLAY, -1);
                pose.popPose();
            }
        }
        buffers.endBatch(type);
    }

    /** Each press of attack by a player held inside a vine is a struggle against it, as a hit from inside is. */
    @SubscribeEvent
    public static void struggle(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!event.isAttack() || minecraft.level == null || minecraft.player == null) {
            return;
        }
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof CoreVineEntity vine && vine.heldEntityId() == minecraft.player.getId()) {
                PacketDistributor.sendToServer(ColonyNetwork.VineStruggle.INSTANCE);
                return;
            }
        }
    }
}
