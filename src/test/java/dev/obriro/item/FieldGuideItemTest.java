/*
 * Tests the field guide item. Using it fills the held stack's written book content, and a
 * chapter's key appears in that content only after the matching advancement is awarded. A second
 * test checks that the guide is listed in the mod's main creative tab. The helper text flattens
 * every page's raw text into one string so that keys can be searched.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyAdvancements;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class FieldGuideItemTest {
    @Test
    void theGuideOpensTheChaptersOfEarnedAdvancements() {
        try (TestServer game = new TestServer()) {
            // The item is looked up by registry id, so the test also proves it is registered as
            // core_colony:field_guide.
            var guide = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("core_colony", "field_guide"));
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(guide));
            // Pages are read from the held stack after each use, so use must write its content
            // into that stack; that is why the guide is used again after the award.
            guide.use(game.level(), game.player(), InteractionHand.MAIN_HAND);
            assertFalse(text(game).contains(FieldGuideItem.KEY + "escape_pod.1"));
            // Awarding POD_FOUND is what must open the escape pod chapter on the next use.
            ColonyAdvancements.award(game.player(), ColonyAdvancements.POD_FOUND);
            guide.use(game.level(), game.player(), InteractionHand.MAIN_HAND);
            assertTrue(text(game).contains(FieldGuideItem.KEY + "escape_pod.1"), "the escape pod chapter stays shut");
        }
    }

    @Test
    void theGuideIsInTheModsCreativeTab() {
        try (TestServer game = new TestServer()) {
            var guide = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("core_colony", "field_guide"));
            // Creative tabs are held in a registry, looked up here through the server's registry
            // access by the id core_colony:main.
            var tab = game.server.registryAccess().registryOrThrow(Registries.CREATIVE_MODE_TAB)
                    .get(ResourceLocation.fromNamespaceAndPath("core_colony", "main"));
            assertTrue(tab.getDisplayItems().stream().anyMatch(stack -> stack.is(guide)), "the field guide is in no tab");
        }
    }

    /**
     * The held stack must carry WRITTEN_BOOK_CONTENT: ItemStack.get returns null for an absent
     * component, and this line would then throw.
     */
    private static String text(TestServer game) {
        return game.player().getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT).pages().stream()
                .map(page -> page.raw().getString()).toList().toString();
    }
}
