// Stand-in for NeoForge's net.neoforged.fml.ModContainer: only what the mod calls.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        ModConfigs.add(new ModConfig(type, spec, this));
    }

    // No mod list screen runs here to ask for an extension, so none is kept.
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
    }
}
