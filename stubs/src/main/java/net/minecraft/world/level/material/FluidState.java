// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A still fluid: full sources only, none falling. */
public class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return source; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean hasProperty(Property<?> property) { return property == FlowingFluid.FALLING && type instanceof FlowingFluid; }

    /** FALLING is the only fluid property, and still fluids never fall. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("Cannot get property " + property + " of " + type);
        return (T) Boolean.FALSE;
    }

    /**
     * Always 8/9 for any non-empty fluid, while Minecraft gives 1.0 when the same fluid lies above
     * and less for lower flowing levels.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0.0F : 8.0F / 9.0F; }

    /**
     * Always zero here, while Minecraft computes the flow from the heights of the neighbouring
     * fluid.
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isEmpty() ? Shapes.empty() : Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(level, pos), 1.0);
    }
}
