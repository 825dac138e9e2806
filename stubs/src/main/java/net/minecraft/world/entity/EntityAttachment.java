// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachment: only what the mod calls.
package net.minecraft.world.entity;

/**
 * Minecraft's enum also has PASSENGER, VEHICLE and WARDEN_CHEST; this stub has only NAME_TAG.
 */
public enum EntityAttachment {
    NAME_TAG
}
