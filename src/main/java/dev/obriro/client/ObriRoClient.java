/*
 * Registers the mod's client-side pieces as the game's loader fires each client registration event
 * on the mod bus. Setup registers the config screen factory and queues item-model properties to
 * run on the main thread. The other handlers add the menu screen, a reload listener, tint colors,
 * entity and block-entity renderers, extra render layers, particle providers, the insanity GUI
 * layer and baked model layer definitions. Effect and item client extensions hide one effect,
 * custom-draw the insanity text and swap the gas mask armor model.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.item.CoreSpawnEggItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.GrassColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-only registrations: config screen, menu screens, colors, entity/block-entity renderers and
 *  their layers, particles, GUI overlays and model layer definitions. */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ObriRoClient {
    /**
     * All members are static event handlers, so the class is never instantiated.
     */
    private ObriRoClient() {}

    static final int INSANITY_ALPHA = 0x30;

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The id looked up here must match the modid in the annotation; if no container has it, no
        // config screen is registered and nothing fails.
        ModList.get().getModContainerById("core_colony").ifPresent(
                mod -> mod.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new));
        // Item property registration is deferred with enqueueWork because setup runs off the main
        // thread. The "dead" property is 1.0 when greyInfestedGround says the stack is grey and
        // 0.0 otherwise, so item model overrides can pick a variant.
        event.enqueueWork(() -> ItemProperties.register(ModBlocks.INFESTED_GROUND_ITEM,
                ObriRoMod.id("dead"), (stack, level, holder, seed) ->
                        ModBlocks.greyInfestedGround(stack) ? 1.0F : 0.0F));
        // Each vein item gets its own registration of the same "dead" property, driven by greyVein
        // instead of greyInfestedGround.
        event.enqueueWork(() -> ModBlocks.VEIN_KIND_ITEMS.forEach(item ->
                ItemProperties.register(item, ObriRoMod.id("dead"), (stack, level, holder, seed) ->
                        ModBlocks.greyVein(stack) ? 1.0F : 0.0F)));
        // The detector points with the stock compass needle at the stack's lodestone target, if any.
        event.enqueueWork(() -> ItemProperties.register(ModBlocks.CORE_DETECTOR,
                ResourceLocation.withDefaultNamespace("angle"),
                new CompassItemPropertyFunction((level, stack, entity) -> {
                    // With no tracker component, or an empty target, the function returns null,
                    // and the stock compass function then spins the needle as it does for a
                    // compass with no target.
                    LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
                    return tracker == null ? null : tracker.target().orElse(null);
                })));
    }

    @SubscribeEvent
    public static void menuScreens(RegisterMenuScreensEvent event) {
        // Opening a MESSAGE_CAPSULE menu shows a MessageCapsuleScreen built from it.
        event.register(ModMenus.MESSAGE_CAPSULE, MessageCapsuleScreen::new);
    }

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        // The listener's reload runs whenever client resources are reloaded, not only once at
        // startup.
        event.registerReloadListener(new SporeGasMaskLook());
    }

    @SubscribeEvent
    public static void blockColors(RegisterColorHandlersEvent.Block event) {
        // Level and pos are null when the block is tinted outside a world, so the default grass
        // color is used then; in a world the biome's averaged grass color is used.
        event.register((state, level, pos, tint) -> level != null && pos != null
                        ? BiomeColors.getAverageGrassColor(level, pos) : GrassColor.getDefaultColor(),
                ModBlocks.SILK_LID);
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        for (CoreSpawnEggItem egg : CoreSpawnEggItem.all()) {
            // Each lambda captures its own egg, so every egg is tinted by its own color(tint);
            // opaque forces full alpha on that value.
            event.register((stack, tint) -> FastColor.ARGB32.opaque(egg.color(tint)), egg);
        }
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BRUTE, BruteRenderer::new);
        event.registerEntityRenderer(ModEntities.BARGE, BargeRenderer::new);
        event.registerEntityRenderer(ModEntities.WORKER, WorkerRenderer::new);
        event.registerEntityRenderer(ModEntities.TURRET, TurretRenderer::new);
        event.registerEntityRenderer(ModEntities.BOLT, BoltRenderer::new);
        event.registerEntityRenderer(ModEntities.METEOR, MeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.MESSAGE_CAPSULE_FALL, MessageCapsuleRenderer::new);
        event.registerEntityRenderer(ModEntities.GROWTH, GrowthRenderer::new);
        event.registerEntityRenderer(ModEntities.HEART, HeartRenderer::new);
        // Sub-cores reuse the heart renderer, built with its boolean argument set to true.
        event.registerEntityRenderer(ModEntities.SUB_CORE, context -> new HeartRenderer<>(context, true));
        event.registerEntityRenderer(ModEntities.WORM, WormRenderer::new);
        event.registerEntityRenderer(ModEntities.OFFERING_TENDRIL, OfferingTendrilRenderer::new);
        event.registerEntityRenderer(ModEntities.MITE, MiteRenderer::new);
        event.registerEntityRenderer(ModEntities.WRAPPING_VINE, VineRenderer::new);
        event.registerEntityRenderer(ModEntities.GUARDIAN, GuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.INFECTED_CARCASS, InfectedCarcassRenderer::new);
        // Sap globs are drawn as a flat item sprite at 0.85 scale, not full-bright.
        event.registerEntityRenderer(ModEntities.SAP_GLOB,
                context -> new ThrownItemRenderer<>(context, 0.85F, false));
        event.registerEntityRenderer(ModEntities.FLOWER_HEAD, FlowerHeadRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.INFESTED_CHEST, InfestedChestRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.LARGE_WEB, LargeWebRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Both helpers get the event itself and attach their own layers to the renderers it
        // offers.
        ThrallLayer.addToAll(event);
        CapturedLook.addToAll(event);
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // Each provider gets the sprite set loaded for its particle type.
        event.registerSpriteSet(ModParticles.MIASMA_SEED, MiasmaSeedParticle.Provider::new);
        event.registerSpriteSet(ModParticles.THORN, ThornParticle.Provider::new);
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent event) {
        // Registered above the camera overlays, so the tint covers the world view and those
        // overlays but sits under layers drawn later in the GUI order.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, ObriRoMod.id("insanity_tint"),
                ObriRoClient::insanityTint);
    }

    /**
     * Same signature as a GUI layer's render method, so it can be passed as a method reference;
     * the drawing itself is in MadnessClient.overlay.
     */
    static void insanityTint(GuiGraphics graphics, DeltaTracker delta) {
        MadnessClient.overlay(graphics, delta);
    }

    /** Hides the hidden growth effect, draws custom text for the insanity effect and swaps in the
     *  gas mask armor model. */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // Both checks return false, so the hidden growth effect never shows an icon in the
        // inventory or on the HUD.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override public boolean isVisibleInInventory(MobEffectInstance instance) {
                return false;
            }

            @Override public boolean isVisibleInGui(MobEffectInstance instance) {
                return false;
            }
        }, CoreMustGrow.HIDDEN_EFFECT);
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override public boolean renderInventoryText(MobEffectInstance instance,
                    EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
                // Returning true from insanityText tells the screen the text is already drawn, so
                // the stock name and duration are skipped; false lets the stock text draw.
                return insanityText(instance, graphics, x, y);
            }
        }, ColonyInsanity.INSANITY_EFFECT);
        event.registerItem(new IClientItemExtensions() {
            @Override public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                                    EquipmentSlot slot, HumanoidModel<?> original) {
                // While a spore look is present the vanilla armor model is kept; otherwise a gas
                // mask model is used, its flag chosen by whether the stack is the empty mask.
                if (GasMaskItem.sporeLook() != null) return original;
                return GasMaskModel.model(stack.is(ModBlocks.EMPTY_GAS_MASK));
            }
        }, ModBlocks.GAS_MASK, ModBlocks.EMPTY_GAS_MASK);
    }

    /** Draws the insanity text lines at three-quarter scale, with the stock duration text below them
     *  in grey. */
    static boolean insanityText(MobEffectInstance instance, GuiGraphics graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no tick rate for the duration, so this returns false and the
        // stock text is drawn instead.
        if (minecraft.level == null) return false;
        Font font = minecraft.font;
        float scale = 0.75F;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x + 28.0F, y + 3.0F, 0.0F);
        pose.scale(scale, scale, 1.0F);
        String[] keys = ColonyInsanity.LINE_KEYS;
        for (int line = 0; line < keys.length; line++) {
            graphics.drawString(font, Component.translatable(keys[line]), 0, line * 10, 0xFFFFFF);
        }
        // The pose is popped before the duration so it draws at full size at plain screen
        // coordinates.
        pose.popPose();
        // The level's current tick rate is passed so the remaining time stays right when the tick
        // rate has been changed.
        graphics.drawString(font, MobEffectUtil.formatDuration(instance, 1.0F,
                        minecraft.level.tickRateManager().tickrate()),
                x + 28, y + 19, 0x7F7F7F);
        return true;
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // These keys must be the same layer locations the renderers bake their models from, or the
        // models are missing at render time.
        event.registerLayerDefinition(WorkerRenderer.WORKER_LAYER, WorkerModel::createBodyLayer);
        event.registerLayerDefinition(BruteBackpackLayer.BRUTE_BACKPACK_LAYER, BruteBackpackLayer::createBodyLayer);
        event.registerLayerDefinition(BoltRenderer.BOLT_LAYER, BoltRenderer::createLayer);
        for (GuardianSpecies species : GuardianSpecies.all()) {
            // The lambda captures this loop's species, so each layer key gets the body layer built
            // for its own species.
            event.registerLayerDefinition(species.layer, () -> GuardianModel.createBodyLayer(species));
        }
    }
}
