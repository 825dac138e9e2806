// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The loaded advancements by id; the start fills it from the mod's data files. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
