/*
 * Draws the Infested Chest through vanilla chest rendering, swapping in the mod's materials. The
 * three materials sit on the chest texture sheet under the mod's entity/chest path. getMaterial
 * picks one by chest type, and ChestRenderer draws the body and lid from it.
 */
package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.InfestedChestBlockEntity;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.world.level.block.state.properties.ChestType;

/** The Infested Chest: a chest, single or double, with its lid, in its own overgrown materials. */
public final class InfestedChestRenderer extends ChestRenderer<InfestedChestBlockEntity> {

    static final Material SINGLE = material("infested");
    static final Material LEFT = material("infested_left");
    static final Material RIGHT = material("infested_right");

    public InfestedChestRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    private static Material material(String name) {
        // For example, "infested_left" becomes entity/chest/infested_left in the mod's namespace
        // on Sheets.CHEST_SHEET.
        return new Material(Sheets.CHEST_SHEET, ObriRoMod.id("entity/chest/" + name));
    }

    @Override
    protected Material getMaterial(InfestedChestBlockEntity chest, ChestType type) {
        // A double chest draws each half with its own material, so LEFT and RIGHT pick the
        // matching halves.
        return switch (type) {
            case LEFT -> LEFT;
            case RIGHT -> RIGHT;
            // SINGLE, and any type not named above, uses the single-chest material.
            default -> SINGLE;
        };
    }
}
