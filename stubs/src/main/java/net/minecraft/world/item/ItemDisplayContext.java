// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: only what the mod calls.
package net.minecraft.world.item;

/**
 * Only FIXED and THIRD_PERSON_RIGHT_HAND exist here, where Minecraft's enum also has the other
 * hands, GUI, ground and head.
 */
public enum ItemDisplayContext {
    FIXED, THIRD_PERSON_RIGHT_HAND
}
