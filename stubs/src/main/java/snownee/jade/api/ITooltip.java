// Stand-in for Jade's API's snownee.jade.api.ITooltip: only what the mod calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The lines of a tooltip box; tagged elements can be replaced or removed. */
public interface ITooltip {
    void add(Component line);

    void replace(ResourceLocation tag, Component line);

    void remove(ResourceLocation tag);
}
