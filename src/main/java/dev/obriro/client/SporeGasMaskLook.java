/*
 * A reload listener that, after every resource reload, checks whether the gas-mask armour texture
 * exists under the mod id read from config. It passes that texture's location to
 * GasMaskItem.sporeLook, or null when no pack supplies it.
 */
package dev.obriro.client;

import dev.obriro.config.ColonyConfig;
import dev.obriro.item.GasMaskItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * After each resource reload, looks for the Spore mod's gas mask texture: when it is there the
 * Gas Mask wears it, otherwise its own look.
 */
public final class SporeGasMaskLook implements ResourceManagerReloadListener {

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        // Only the namespace comes from config; the path inside it is fixed.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                ColonyConfig.string(ColonyConfig.SPORE_MOD_ID), "textures/models/armor/gas_mask_layer_1.png");
        // Because this runs on every reload, adding or removing a pack that holds the texture
        // switches the look the next time resources reload.
        GasMaskItem.sporeLook(resources.getResource(texture).isPresent() ? texture : null);
    }
}
