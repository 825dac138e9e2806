/*
 * Checks the client-side registrations and drawing of the colony against a client TestServer. The
 * tests cover a renderer for every core_colony entity, the insanity tint layer through
 * ObriRoClient.insanityTint, the heartbeat timing, grey withering units, and the Worker's held
 * item and arm swing. Registration events are posted again on the mod's own event bus into fresh
 * maps, then read back: colours, menu screens, particle providers and client extensions. Drawing
 * is captured either through GuiGraphics subclasses that record fills or through the render
 * buffers' drawn map. Some client state, such as the madness sense, outlives a test's world, so a
 * test that sets it clears it before ending.
 */
package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import dev.obriro.TestServer;
import dev.obriro.block.entity.MessageCapsuleMenu;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.SapGlobEntity;
import dev.obriro.item.CoreSpawnEggItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The client's registrations, as the client start posts them: renderers, the madness tint layer, colours, screens, particles, extensions. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class ObriRoClientTest {
    /**
     * A frame timer that answers 0 to every query, so tint drawing does not vary with partial
     * ticks.
     */
    private static final DeltaTracker FRAME = runsNormally -> 0.0F;

    /** Every colony creature, each made as the game makes it, the web hub and the infested chest are drawn by their own renderers, without error. */
    @Test
    void everyColonyCreatureAndTheWebAreDrawn() {
        try (TestServer game = new TestServer(true)) {
            ServerLevel level = game.level();
            List<EntityType<?>> types = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // Only the mod's own namespace is checked; every other entity type is skipped.
                if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("core_colony")) continue;
                types.add(type);
                // Every mod entity type must have a renderer, including the three not spawned
                // directly below.
                assertNotNull(Minecraft.getInstance().getEntityRenderDispatcher().renderers.get(type), type.toString());
                // Meteor, capsule fall and sap glob are not made by plain create; the capsule and
                // the glob come from launch and spit below, and the check further down still
                // expects all three on the client.
                if (type == ModEntities.METEOR || type == ModEntities.MESSAGE_CAPSULE_FALL || type == ModEntities.SAP_GLOB) continue;
                // A Growth is made by enclosing a freshly created Brute, as the game makes it, not
                // as an empty shell.
                Entity entity = type == ModEntities.GROWTH ? CoreGrowthEntity.enclose(level, ModEntities.BRUTE.create(level), null)
                        : type.create(level);
                // Each entity gets its own z, 3 plus the count so far, at y 100, so none of them
                // overlap.
                entity.moveTo(3, 100, 3 + types.size(), 0, 0);
                level.addFreshEntity(entity);
            }
            game.run("execute as Dev run coreco spawn", "setblock -3 64 -3 core_colony:large_sap_web_hub",
                    "setblock -3 64 -6 core_colony:infested_chest");
            MessageCapsuleEntity.launch(level, new MessageCapsule.Spot(new BlockPos(3, 63, -8), Direction.NORTH, 10, new Vec3(3, 140, 30)));
            // The first Guardian in the box is taken; get(0) fails the test if none came from the
            // spawn.
            CoreGuardianEntity guardian = level.getEntitiesOfClass(CoreGuardianEntity.class, new AABB(-50, 0, -50, 50, 200, 50)).get(0);
            assertNotNull(SapGlobEntity.spit(level, guardian, game.player(), 1.0F, null, false, BlockPos.ZERO));
            // The tick is stepped by command so the server sends its entities to the client; the
            // command's reply is checked to make sure the step ran.
            List<String> said = game.run("tick step 1");
            assertTrue(said.contains("[to Server] Stepped 1 ticks"), said.toString());
            Set<EntityType<?>> shown = Minecraft.getInstance().level.entityList().stream().map(Entity::getType).collect(Collectors.toSet());
            // Missing types are listed by id, so a failure names exactly which creatures never
            // reached the client.
            assertEquals(List.of(), types.stream().filter(type -> !shown.contains(type)).map(BuiltInRegistries.ENTITY_TYPE::getKey).toList());
            assertEquals(ModBlockEntities.LARGE_WEB, level.getBlockEntity(new BlockPos(-3, 64, -3)).getType());
            assertEquals(ModBlockEntities.INFESTED_CHEST, level.getBlockEntity(new BlockPos(-3, 64, -6)).getType());
        }
    }

    /** GUI graphics that keep what {@code kept} takes of each fill's colour. */
    private static GuiGraphics fills(List<Integer> into, IntUnaryOperator kept) {
        return new GuiGraphics() {
            @Override
            public void fill(int minX, int minY, int maxX, int maxY, int color) {
                into.add(kept.applyAsInt(color));
            }
        };
    }

    /** The insanity tint layer: nothing while sane; the thralls' wash while mad; a red-black pulse while the Core hurts. */
    @Test
    void theMadnessTintIsDrawnOnlyWhileMadOrHurting() {
        try (TestServer game = new TestServer(true)) {
            List<Integer> fills = new ArrayList<>();
            // The alpha is masked off, so only the RGB of each fill is compared.
            GuiGraphics graphics = fills(fills, color -> color & 0xFFFFFF);
            game.tick(1);
            ObriRoClient.insanityTint(graphics, FRAME);
            // Sane and with no sense from a Core, the layer draws no fill at all.
            assertEquals(List.of(), fills);
            game.player().addEffect(new MobEffectInstance(ColonyInsanity.effect(), 200));
            game.tick(1);
            ObriRoClient.insanityTint(graphics, FRAME);
            // One fill, the thralls' tint, while the insanity effect lasts.
            assertEquals(List.of(ColonyThralls.TINT), fills);
            game.player().removeEffect(ColonyInsanity.effect());
            fills.clear();
            // The sense payload with its last flag true makes the layer pulse red-black.
            ColonyNetwork.send(game.player(), new ColonyNetwork.MadnessSense(10.0F, false, true));
            game.tick(1);
            ObriRoClient.insanityTint(graphics, FRAME);
            assertEquals(List.of(MadnessClient.RED_BLACK), fills);
        }
    }

    /** Heartbeats come evenly at a steady distance to the Core, and each no sooner than the interval in force after the last. */
    @Test
    void eachHeartbeatIsTimedFromTheLastOne() {
        try (TestServer game = new TestServer(true)) {
            List<Integer> alphas = new ArrayList<>();
            // The unsigned shift keeps only the top byte, the alpha, with no sign carried down.
            GuiGraphics graphics = fills(alphas, color -> color >>> 24);
            // Each beat's tick and the interval (the distance, in ticks) in force at it.
            List<int[]> beats = new ArrayList<>();
            int tick = 0;
            // Each distance is held for 70 ticks, and the sense is sent again every tick so the
            // client keeps hurting.
            for (int distance : new int[] {20, 13, 31, 9}) {
                for (int end = tick + 70; tick < end; tick++) {
                    ColonyNetwork.send(game.player(), new ColonyNetwork.MadnessSense(distance, false, true));
                    game.tick(1);
                    alphas.clear();
                    ObriRoClient.insanityTint(graphics, FRAME);
                    // A beat is a frame whose only fill has the hurt alpha.
                    if (alphas.equals(List.of(MadnessClient.HURT_ALPHA))) beats.add(new int[] {tick, distance});
                }
            }
            for (int i = 1; i < beats.size(); i++) {
                int gap = beats.get(i)[0] - beats.get(i - 1)[0], every = beats.get(i)[1];
                boolean steady = beats.get(i - 1)[1] == every;
                // At a steady distance the gap must equal it. After a change the gap must be at
                // least the new one: a beat at tick 60 under 20, then 13 from tick 70, puts the
                // next beat no earlier than tick 73.
                assertTrue(steady ? gap == every : gap >= every, "a beat " + gap + " ticks after the last at " + every);
            }
            // The sense outlives the world on the client for a while: the next test's world must not start hurting.
            ColonyNetwork.send(game.player(), new ColonyNetwork.MadnessSense(ColonyNetwork.MadnessSense.NO_CORE, false, false));
        }
    }

    /** A withering Brute, Barge and Worker are drawn grey, the Brute's backpack too; living, in their own colours. */
    @Test
    void witheringUnitsAreDrawnGrey() {
        try (TestServer game = new TestServer(true)) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(2);
            // The four textures are turned into the render types' strings, which are the drawn
            // map's keys.
            List<String> bodies = List.of(BruteRenderer.TEXTURE, BruteBackpackLayer.TEXTURE, BargeRenderer.TEXTURE, WorkerRenderer.TEXTURE)
                    .stream().map(texture -> RenderType.entityCutoutNoCull(texture).toString()).toList();
            // While the Core stands, every one of them is drawn in the single colour -1.
            assertEquals(Set.of(-1), drawnColours(bodies));
            // Removing the Core's block leaves its units withering, and one tick later all four
            // are drawn in the grey.
            game.run("setblock 5 64 5 minecraft:air");
            game.tick(1);
            assertEquals(Set.of(BruteRenderer.GREY), drawnColours(bodies));
        }
    }

    /** The colours the last frame drew in these render types, each of which it drew. */
    private static Set<Integer> drawnColours(List<String> types) {
        Map<String, List<Integer>> drawn = Minecraft.getInstance().renderBuffers().bufferSource().drawn;
        // Every type must have been drawn, so drawn.get below never returns null.
        assertTrue(drawn.keySet().containsAll(types), drawn.keySet().toString());
        return types.stream().flatMap(type -> drawn.get(type).stream()).collect(Collectors.toSet());
    }

    /** The Worker draws what it holds in its right hand; while it works, its arms rise and fall. */
    @Test
    void theWorkerDrawsWhatItCarriesAndSwingsItsArmsAtWork() {
        try (TestServer game = new TestServer(true)) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(1);
            List<CoreWorkerEntity> workers = game.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(-50, 0, -50, 50, 200, 50));
            CoreWorkerEntity worker = workers.get(0);
            // The renderer's model is shared by every Worker, so the others are removed to leave
            // the arm pose to this one alone.
            workers.stream().skip(1).forEach(Entity::discard);
            worker.inventory().addItem(new ItemStack(Items.OAK_LOG, 4));
            game.tick(1);
            // The oak log appears in the drawn map as a translucent item, so the carried stack is
            // rendered.
            assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn
                    .containsKey("item_entity_translucent_cull[minecraft:item/oak_log]"));
            ModelPart arm = ((WorkerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().renderers.get(ModEntities.WORKER))
                    .getModel().root().getChild("right_arm");
            // At rest the arm hangs at 0 within a millionth of a radian.
            assertEquals(0.0F, arm.xRot, 1.0E-6F);
            float highest = 0.0F;
            for (int tick = 0; tick < 10; tick++) {
                UnitMind.worked(worker);
                game.tick(1);
                // Raising the arm makes xRot negative, so the minimum tracks the highest point
                // reached in the ten worked ticks.
                highest = Math.min(highest, arm.xRot);
            }
            assertTrue(highest < -0.5F, "the arm rose to " + highest);
        }
    }

    /** Posts a registration event to the mod's bus, as the client start does. */
    private static <E extends Event> E post(E event) {
        // Fails if the core_colony mod is not loaded; the event is returned so callers can read
        // back what handlers put into it.
        ModList.get().getModContainerById("core_colony").orElseThrow().getEventBus().post(event);
        return event;
    }

    /** The colony eggs are tinted with their two colours, made opaque; the Silk Lid outside a world takes the default grass colour. */
    @Test
    void theEggsAndTheSilkLidAreTinted() {
        try (TestServer game = new TestServer(true)) {
            Map<Item, ItemColor> items = new HashMap<>();
            post(new RegisterColorHandlersEvent.Item(items));
            ItemStack worm = new ItemStack(ModEntities.WORM_SPAWN_EGG);
            // Layer 0 and layer 1 give the egg's two colours, each with a full alpha byte.
            assertEquals(0xFF1A1411, items.get(ModEntities.WORM_SPAWN_EGG).getColor(worm, 0));
            assertEquals(0xFF69752A, items.get(ModEntities.WORM_SPAWN_EGG).getColor(worm, 1));
            // Every egg listed by CoreSpawnEggItem.all is registered, not just the Worm's.
            assertTrue(items.keySet().containsAll(CoreSpawnEggItem.all()));
            Map<Block, BlockColor> blocks = new HashMap<>();
            post(new RegisterColorHandlersEvent.Block(blocks));
            // With no level and no position, the Silk Lid falls back to the default grass colour.
            assertEquals(GrassColor.getDefaultColor(), blocks.get(ModBlocks.SILK_LID).getColor(ModBlocks.SILK_LID.defaultBlockState(), null, null, 0));
        }
    }

    /** A landed capsule's menu opens in the Message Capsule screen. */
    @Test
    void theCapsuleMenuOpensItsScreen() {
        try (TestServer game = new TestServer(true)) {
            Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();
            post(new RegisterMenuScreensEvent(screens));
            @SuppressWarnings("unchecked")
            var screen = (MenuScreens.ScreenConstructor<MessageCapsuleMenu, ?>) screens.get(ModMenus.MESSAGE_CAPSULE);
            Inventory inventory = Minecraft.getInstance().player.getInventory();
            // Menu id 1 is opened on the client player's inventory.
            MessageCapsuleMenu menu = ModMenus.MESSAGE_CAPSULE.create(1, inventory);
            // The constructor must build a MessageCapsuleScreen that wraps the same menu it was
            // given.
            assertTrue(screen.create(menu, inventory, Component.literal("Message Capsule")) instanceof MessageCapsuleScreen shown
                    && shown.getMenu() == menu);
        }
    }

    /** Miasma seeds: a drifting seed lives 80 ticks or more; a coughed one (spawned with a velocity) is gone within 50. */
    @Test
    void aCoughedMiasmaSeedIsShortLived() {
        try (TestServer game = new TestServer(true)) {
            Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> providers = new HashMap<>();
            post(new RegisterParticleProvidersEvent(providers));
            assertNotNull(providers.get(ModParticles.THORN));
            @SuppressWarnings("unchecked")
            ParticleProvider<SimpleParticleType> seeds = ((ParticleEngine.SpriteParticleRegistration<SimpleParticleType>)
                    providers.get(ModParticles.MIASMA_SEED)).create(new SpriteSet() {});
            ClientLevel level = Minecraft.getInstance().level;
            Particle drifting = seeds.createParticle(ModParticles.MIASMA_SEED, level, 0, 70, 0, 0, 0, 0);
            // The only difference from the drifting seed is a starting x velocity of 0.1, which
            // marks the seed as coughed.
            Particle coughed = seeds.createParticle(ModParticles.MIASMA_SEED, level, 0, 70, 0, 0.1, 0, 0);
            // Both seeds tick 50 times: the drifting one, at 80 ticks or more, must survive, and
            // the coughed one must have died.
            for (int tick = 0; tick < 50; tick++) {
                drifting.tick();
                coughed.tick();
            }
            assertTrue(drifting.isAlive() && !coughed.isAlive());
        }
    }
    /** The client extensions, as the client start registers them. */
    private static RegisterClientExtensionsEvent extensions(Map<MobEffect, IClientMobEffectExtensions> effects, Map<Item, IClientItemExtensions> items) {
        // The handlers fill both maps; the event is returned in case a caller needs it.
        return post(new RegisterClientExtensionsEvent(effects, items));
    }

    /** The hidden growth effect shows neither in the inventory nor on the HUD. */
    @Test
    void theHiddenGrowthShowsNowhere() {
        try (TestServer game = new TestServer(true)) {
            Map<MobEffect, IClientMobEffectExtensions> effects = new HashMap<>();
            // Only effect extensions are read here; the item map is a throwaway.
            extensions(effects, new HashMap<>());
            MobEffectInstance hidden = new MobEffectInstance(CoreMustGrow.hidden(), 200);
            assertFalse(effects.get(CoreMustGrow.HIDDEN_EFFECT).isVisibleInInventory(hidden));
            assertFalse(effects.get(CoreMustGrow.HIDDEN_EFFECT).isVisibleInGui(hidden));
        }
    }

    /** The insanity effect's inventory entry: its own lines in place of the stock text, then its duration. */
    @Test
    void theInsanityEntryShowsItsLinesAndDuration() {
        try (TestServer game = new TestServer(true)) {
            Map<MobEffect, IClientMobEffectExtensions> effects = new HashMap<>();
            extensions(effects, new HashMap<>());
            List<String> drawn = new ArrayList<>();
            GuiGraphics graphics = new GuiGraphics() {
                @Override
                public void drawString(Font font, Component text, int x, int y, int color) {
                    drawn.add(text.getString());
                }
            };
            // 20 times 75 is 1500 ticks, 75 seconds at 20 ticks per second.
            MobEffectInstance mad = new MobEffectInstance(ColonyInsanity.effect(), 20 * 75);
            // A true result means the entry draws its own text in place of the stock name.
            assertTrue(effects.get(ColonyInsanity.INSANITY_EFFECT).renderInventoryText(mad, null, graphics, 0, 0, 0));
            // Two line keys, then the duration formatted as vanilla formats it at 20 ticks per
            // second.
            assertEquals(List.of(ColonyInsanity.LINE_KEYS[0], ColonyInsanity.LINE_KEYS[1],
                    MobEffectUtil.formatDuration(mad, 1.0F, 20.0F).getString()), drawn);
        }
    }

    /** A Gas Mask is worn as its own head model, the empty one without its filter; a Spore look keeps the stock model. */
    @Test
    void theGasMaskIsWornAsItsModel() {
        try (TestServer game = new TestServer(true)) {
            Map<Item, IClientItemExtensions> items = new HashMap<>();
            extensions(new HashMap<>(), items);
            // A freshly baked stock humanoid model, passed in to see whether the extension
            // replaces it.
            HumanoidModel<?> stock = new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot());
            HumanoidModel<?> mask = items.get(ModBlocks.GAS_MASK).getHumanoidArmorModel(game.player(), new ItemStack(ModBlocks.GAS_MASK), EquipmentSlot.HEAD, stock);
            HumanoidModel<?> empty = items.get(ModBlocks.EMPTY_GAS_MASK)
                    .getHumanoidArmorModel(game.player(), new ItemStack(ModBlocks.EMPTY_GAS_MASK), EquipmentSlot.HEAD, stock);
            // The filled and empty masks must each replace the stock model and differ from each
            // other.
            assertTrue(mask != stock && empty != stock && mask != empty);
            GasMaskItem.sporeLook(ResourceLocation.fromNamespaceAndPath("spore", "textures/models/armor/gas_mask.png"));
            try {
                // With a Spore look set, the same stock instance must come back unchanged.
                assertSame(stock, items.get(ModBlocks.GAS_MASK).getHumanoidArmorModel(game.player(), new ItemStack(ModBlocks.GAS_MASK), EquipmentSlot.HEAD, stock));
            } finally {
                // The Spore look is cleared even if the assertion fails, so later tests see the
                // mask's own model.
                GasMaskItem.sporeLook(null);
            }
        }
    }
}
