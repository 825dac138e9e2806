// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachments: only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public final class EntityAttachments {
    private final Map<EntityAttachment, Vec3> points;

    private EntityAttachments(Map<EntityAttachment, Vec3> points) {
        this.points = points;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<EntityAttachment, Vec3> points = new EnumMap<>(EntityAttachment.class);

        /**
         * A second attach for the same attachment replaces its point here, while Minecraft's
         * builder keeps a list of points for each attachment.
         */
        public Builder attach(EntityAttachment attachment, float x, float y, float z) {
            points.put(attachment, new Vec3(x, y, z));
            return this;
        }

        public EntityAttachments build() {
            return new EntityAttachments(points);
        }
    }
}
