/*
 * Registers five block entity types, each tied to one block from ModBlocks, and stores them in
 * public static fields for the rest of the mod to read. The lambda passed to the event runs only
 * when the event reaches the block entity type registry, so every field stays null until then.
 * Each type is built first and then registered under its id.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.block.entity.MessageCapsuleBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModBlockEntities {
    /**
     * Assigned once inside register's lambda and null before the block entity registry event
     * fires.
     */
    public static BlockEntityType<CoreBlockEntity> CORE;
    public static BlockEntityType<CoreCrafterBlockEntity> CORE_CRAFTER;
    public static BlockEntityType<InfestedChestBlockEntity> INFESTED_CHEST;
    public static BlockEntityType<MessageCapsuleBlockEntity> MESSAGE_CAPSULE;
    public static BlockEntityType<LargeWebBlockEntity> LARGE_WEB;

    private ModBlockEntities() {
    }

    public static void register(RegisterEvent event) {
        // The ModBlocks fields read here must already hold their blocks when this lambda runs, so
        // the block registry has to be filled before this one.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            CORE = BlockEntityType.Builder.of(CoreBlockEntity::new, new Block[]{ModBlocks.CORE}).build(null);
            CORE_CRAFTER = BlockEntityType.Builder.of(CoreCrafterBlockEntity::new, new Block[]{ModBlocks.CORE_CRAFTER}).build(null);
            helper.register(ObriRoMod.id("core"), CORE);
            helper.register(ObriRoMod.id("core_crafter"), CORE_CRAFTER);

            INFESTED_CHEST = BlockEntityType.Builder.of(InfestedChestBlockEntity::new, new Block[]{ModBlocks.INFESTED_CHEST}).build(null);
            helper.register(ObriRoMod.id("infested_chest"), INFESTED_CHEST);

            MESSAGE_CAPSULE = BlockEntityType.Builder.of(MessageCapsuleBlockEntity::new, new Block[]{ModBlocks.MESSAGE_CAPSULE}).build(null);
            helper.register(ObriRoMod.id("message_capsule"), MESSAGE_CAPSULE);

            // This type is bound to the large sap web hub block, not to a block of the same name,
            // so only that block can carry it.
            LARGE_WEB = BlockEntityType.Builder.of(LargeWebBlockEntity::new, new Block[]{ModBlocks.LARGE_SAP_WEB_HUB}).build(null);
            helper.register(ObriRoMod.id("large_web"), LARGE_WEB);
        });
    }
}
