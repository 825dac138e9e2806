// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: only what the mod calls.
package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Shulker extends PathfinderMob implements Enemy {
    protected static final EntityDataAccessor<Byte> DATA_PEEK_ID = SynchedEntityData.defineId(Shulker.class, EntityDataSerializers.BYTE);

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 30.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PEEK_ID, (byte) 0);
    }

    // A shell is solid to walk against and stand on.
    @Override
    public boolean canBeCollidedWith() {
        return isAlive();
    }

    // The stand-in's shulkers always sit on the floor.
    public Direction getAttachFace() {
        return Direction.DOWN;
    }

    protected boolean teleportSomewhere() {
        // Never moves, unlike Minecraft's, which tries random nearby spots and reports whether it
        // teleported.
        return false;
    }

    @Nullable
    protected Direction findAttachableSurface(BlockPos pos) {
        // Every spot counts as attachable here; Minecraft returns null when no neighbouring face
        // fits.
        return Direction.DOWN;
    }
}
