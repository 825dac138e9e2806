// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, EntityAttachments.builder().build(), false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, EntityAttachments.builder().build(), true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    public EntityDimensions withAttachments(EntityAttachments.Builder builder) {
        // Minecraft's builder is built with the width and height, which it uses to size fallback
        // points; this stub's build takes neither, so no points are added.
        return new EntityDimensions(width, height, eyeHeight, builder.build(), fixed);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        float w = width / 2;
        return new AABB(pos.x - w, pos.y, pos.z - w, pos.x + w, pos.y + height, pos.z + w);
    }
}
