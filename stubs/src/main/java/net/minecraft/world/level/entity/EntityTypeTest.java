// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what the mod calls.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    @Nullable
    T tryCast(B entity);
}
