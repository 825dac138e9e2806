// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    // Read through the mod's accessor mixin.
    private PotionContents potionContents = new PotionContents(List.of());
    private float radius = 3.0F;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    /** One more effect the cloud carries, as a lingering potion's cloud is given its potion's effects. */
    public void addEffect(MobEffectInstance effect) {
        List<MobEffectInstance> effects = new ArrayList<>(potionContents.customEffects());
        effects.add(effect);
        potionContents = new PotionContents(List.copyOf(effects));
    }

    public float getRadius() {
        return radius;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the radius is saved in this stub, while Minecraft's cloud also saves its age,
        // duration, owner and potion contents.
        tag.putFloat("Radius", radius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        radius = tag.getFloat("Radius");
    }
}
