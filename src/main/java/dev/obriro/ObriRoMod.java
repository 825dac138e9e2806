/*
 * Bootstraps the mod. The NeoForge constructor registers the server config, then hooks registry
 * and setup handlers onto the mod event bus, then installs the game-side rules, events and
 * commands. Config values are pushed into ColonyConfig on both first load and reload, so code that
 * reads ColonyConfig sees the current file. The id helper builds namespaced resource locations
 * under the mod id.
 */
package dev.obriro;

import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.command.CoreCommands;
import dev.obriro.config.ColonyConfig;
import dev.obriro.event.CoreEvents;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEffects;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModMenus;
import dev.obriro.registry.ModParticles;
import dev.obriro.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ObriRoMod.MOD_ID)
public final class ObriRoMod {
    /**
     * Namespace for id() and the logger name. Changing it changes every location that id() builds.
     */
    public static final String MOD_ID = "core_colony";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public ObriRoMod(IEventBus modBus, ModContainer container) {
        // As a SERVER config it is per-world and is loaded with the server, not at game start.
        container.registerConfig(ModConfig.Type.SERVER, ColonyConfig.SPEC);
        // Both listeners forward to ColonyConfig.loaded. Without the Reloading one, edits made to
        // the file while the game runs would not reach ColonyConfig.
        modBus.addListener((ModConfigEvent.Loading event) -> ColonyConfig.loaded(event.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading event) -> ColonyConfig.loaded(event.getConfig()));

        // These are only subscriptions. Each method runs when the mod bus fires the event type its
        // parameter declares.
        modBus.addListener(ModBlocks::register);
        modBus.addListener(ModEntities::register);
        modBus.addListener(ModBlockEntities::register);
        modBus.addListener(ModMenus::register);
        modBus.addListener(ModSounds::register);
        modBus.addListener(ModEffects::register);
        modBus.addListener(ModParticles::register);
        modBus.addListener(ChestOwnership::register);
        modBus.addListener(ColonyThralls::register);
        modBus.addListener(ColonyNetwork::register);
        modBus.addListener(ModEntities::registerAttributes);
        modBus.addListener(ModEntities::fillCreativeTabs);

        // Unlike the listeners above, these three calls run immediately inside the constructor.
        NaturalArrival.registerRule();
        CoreEvents.register();
        CoreCommands.register();
        LOGGER.info("Core Ecosystem (core_colony) initialized");
    }

    /**
     * For example, id("veins") yields core_colony:veins.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
