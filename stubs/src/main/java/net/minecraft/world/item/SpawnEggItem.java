// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;

    /**
     * Both colors are dropped here, where Minecraft keeps them to tint the egg.
     */
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
    }

    protected EntityType<?> getDefaultType() {
        return defaultType;
    }

    // Used on a block, the egg spawns its type in the clicked block when nothing solid is there, else beside the
    // clicked face; one egg is used up outside creative.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Unlike Minecraft, a spawner clicked with the egg is not set to this type; the entity
        // spawns beside it as with any solid block.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        Entity entity = getDefaultType().create(level);
        if (entity == null) return InteractionResult.CONSUME;
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.SPAWN_EGG, null);
        Player player = context.getPlayer();
        if (level.addFreshEntity(entity) && (player == null || !player.getAbilities().instabuild)) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
