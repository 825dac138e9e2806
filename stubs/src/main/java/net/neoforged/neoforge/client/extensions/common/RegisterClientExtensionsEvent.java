// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects;
    private final Map<Item, IClientItemExtensions> items;

    public RegisterClientExtensionsEvent(Map<MobEffect, IClientMobEffectExtensions> mobEffects,
                                         Map<Item, IClientItemExtensions> items) {
        this.mobEffects = mobEffects;
        this.items = items;
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... effects) {
        // A second registration for the same effect replaces the first here, where NeoForge
        // throws.
        for (MobEffect effect : effects) mobEffects.put(effect, extensions);
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) this.items.put(item, extensions);
    }
}
