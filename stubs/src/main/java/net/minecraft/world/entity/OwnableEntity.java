// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
