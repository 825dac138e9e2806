package dev.obriro.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a non-spectator player pressed against stalkbark climb it. Other mobs
 * are unaffected, and a climbable result from vanilla is left alone.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityClimbStalkMixin {

    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void obriRo$climbStalk(CallbackInfoReturnable<Boolean> cir) {
        // Vanilla already found the entity climbable, so that result stands and the stalkbark
        // check is skipped.
        if (cir.getReturnValueZ()) return;
        LivingEntity self = (LivingEntity) (Object) this;
        // Only players count, and spectators never climb stalkbark even when pressed against it.
        if (self instanceof Player player && !player.isSpectator()
                && dev.obriro.block.StalkBarkBlock.pressedAgainst(player)) {
            cir.setReturnValue(true);
        }
    }
}
