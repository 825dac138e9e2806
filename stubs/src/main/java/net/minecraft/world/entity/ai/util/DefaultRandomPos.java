// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos: only what the mod calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    // A random spot up to horizontal blocks away and vertical blocks up or down, on the far side from avoid.
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 away = mob.position().subtract(avoid);
        for (int tries = 0; tries < 10; tries++) {
            double dx = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            double dz = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
            if (dx * away.x + dz * away.z < 0) continue;
            double dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
            // Ground, water and home limits are never checked here; Minecraft keeps only walkable,
            // unrestricted spots.
            return new Vec3(mob.getX() + dx, mob.getY() + dy, mob.getZ() + dz);
        }
        return null;
    }
}
