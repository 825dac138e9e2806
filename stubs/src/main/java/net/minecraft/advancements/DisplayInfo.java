// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final AdvancementType type;
    private final boolean hidden;
    private float x;
    private float y;

    public DisplayInfo(ItemStack icon, AdvancementType type, boolean hidden) {
        this.icon = icon;
        this.type = type;
        this.hidden = hidden;
    }

    public ItemStack getIcon() {
        return icon;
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
