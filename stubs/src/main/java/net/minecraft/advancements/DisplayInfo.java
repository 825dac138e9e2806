// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: only what the mod calls.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Optional<ResourceLocation> background;
    private final AdvancementType type;
    private final boolean hidden;
    private float x;
    private float y;

    /**
     * Unlike Minecraft's DisplayInfo, this stub keeps no title, description, toast or
     * chat-announce flags.
     */
    public DisplayInfo(ItemStack icon, Optional<ResourceLocation> background, AdvancementType type, boolean hidden) {
        this.icon = icon;
        this.background = background;
        this.type = type;
        this.hidden = hidden;
    }

    public ItemStack getIcon() {
        return icon;
    }

    /** The texture a tree's root tiles its tab with. */
    public Optional<ResourceLocation> getBackground() {
        return background;
    }

    public AdvancementType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
