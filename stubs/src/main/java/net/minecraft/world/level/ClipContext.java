// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    public enum Block { COLLIDER }

    public enum Fluid { NONE, ANY }

    final Vec3 from;
    final Vec3 to;
    final Fluid fluid;
    final CollisionContext collision;

    /**
     * The block mode is not stored, unlike Minecraft, where it selects which block shape the clip
     * tests.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collision) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
        this.collision = collision;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.of(entity));
    }
}
