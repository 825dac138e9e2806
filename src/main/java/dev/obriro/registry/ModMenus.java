/*
 * Creates the message capsule's menu type and registers it under the mod's id when the menu
 * registry's event fires. It keeps the type in a public static field for later use.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.MessageCapsuleMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Holds the menu types. The field stays null until register has run. */
public final class ModMenus {
    public static MenuType<MessageCapsuleMenu> MESSAGE_CAPSULE;

    private ModMenus() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.MENU, helper -> {
            // Built inside the callback, so MESSAGE_CAPSULE reads null before menu registration;
            // the default feature flags leave it available in every default world.
            MESSAGE_CAPSULE = new MenuType<>(MessageCapsuleMenu::new, FeatureFlags.DEFAULT_FLAGS);
            helper.register(ObriRoMod.id("message_capsule"), MESSAGE_CAPSULE);
        });
    }
}
