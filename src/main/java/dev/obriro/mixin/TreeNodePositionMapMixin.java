package dev.obriro.mixin;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.TreeNodePosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla lays out an advancement tree, hands the root to
 * {@code ColonyAdvancementMap} for its own layout pass.
 */
@Mixin(TreeNodePosition.class)
public abstract class TreeNodePositionMapMixin {

    /**
     * Runs at TAIL so this pass sees vanilla's finished positions and can override them; it is
     * called for every tree root, not only colony ones.
     */
    @Inject(method = "run", at = @At("TAIL"))
    private static void obriRo$ourMap(AdvancementNode root, CallbackInfo ci) {
        dev.obriro.colony.ColonyAdvancementMap.layout(root);
    }
}
