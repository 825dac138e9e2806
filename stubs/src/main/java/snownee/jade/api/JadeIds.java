// Stand-in for Jade's API's snownee.jade.api.JadeIds: only what the mod calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** Tags of the elements Jade itself puts in a tooltip. */
public final class JadeIds {
    public static final ResourceLocation CORE_OBJECT_NAME = ResourceLocation.fromNamespaceAndPath("jade", "object_name");
    public static final ResourceLocation CORE_ROOT_ICON = ResourceLocation.fromNamespaceAndPath("jade", "root_icon");

    private JadeIds() {
    }
}
