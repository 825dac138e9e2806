// Stand-in for NeoForge's net.neoforged.fml.config.ModConfigs: only what the mod calls.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigs {
    private static final Map<String, List<ModConfig>> BY_MOD = new LinkedHashMap<>();

    private ModConfigs() {
    }

    public static void add(ModConfig config) {
        BY_MOD.computeIfAbsent(config.getModId(), k -> new ArrayList<>()).add(config);
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return BY_MOD.getOrDefault(modId, List.of());
    }
}
