// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values; answers from its block and that block's properties. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public boolean is(@Nullable Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    /** Its property values, in the order its block declares them. */
    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().get(changed);
    }

    public boolean isAir() { return owner.properties.isAir; }

    public boolean canBeReplaced() { return owner.properties.replaceable; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

    public boolean ignitedByLava() { return owner.properties.ignitedByLava; }

    public boolean blocksMotion() { return owner.properties.hasCollision && !owner.properties.isAir; }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return owner.getSoundType(this, level, pos, entity); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }

    /**
     * This uses the outline shape, while Minecraft's default visual shape is the collision shape.
     * The two differ for blocks built with noCollission, which have an empty collision shape but a
     * full outline.
     */
    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.getCollisionShape(this, level, pos, ctx);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return fullCube(getCollisionShape(level, pos)); }

    /** Sturdy when the collision shape covers the whole block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties.canOcclude && fullCube(getShape(level, pos)); }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return blocksMotion() && isCollisionShapeFullBlock(level, pos); }

    private static boolean fullCube(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        // Only the bounding box is checked, so a shape with gaps that still spans 0 to 1 on every
        // axis counts as full. A stair is one such shape. Minecraft instead compares the whole
        // shape against a cube, so a stair is not full there.
        AABB box = shape.bounds();
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }

    /** Experience a broken block gives; the stand-in's blocks give none. */
    public int getExpDrop(LevelReader level, BlockPos pos, @Nullable BlockEntity entity, @Nullable Entity breaker, ItemStack tool) { return 0; }

    /** Lets each neighbour reshape itself against this state, as placing it would. */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        // The sides are taken in Direction.values() order (down, up, north, south, west, east),
        // while Minecraft uses west, east, north, south, down, up.
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            BlockState there = level.getBlockState(next);
            BlockState shaped = there.updateShape(side.getOpposite(), this, level, next, pos);
            // The result is compared by identity, so only a different state object is written, and
            // the cleared UPDATE_NEIGHBORS bit keeps that write from notifying further. A
            // neighbour that turns to air is simply set, while Minecraft destroys it and lets it
            // drop.
            if (shaped != there) level.setBlock(next, shaped, flags & ~Block.UPDATE_NEIGHBORS);
        }
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public SoundType getSoundType() { return owner.getSoundType(this, null, null, null); }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }

    // The hooks the level calls

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(this, level, pos, old, moving); }

    public void onRemove(Level level, BlockPos pos, BlockState replacement, boolean moving) { owner.onRemove(this, level, pos, replacement, moving); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {
        owner.neighborChanged(this, level, pos, from, fromPos, moving);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            text.append('[');
            values.forEach((p, v) -> text.append(p.getName()).append('=').append(v).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }
}
