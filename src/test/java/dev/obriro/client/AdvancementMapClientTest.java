/*
 * Builds the vanilla advancement widget and tab classes around advancements loaded by a
 * client-side TestServer. It draws them into GuiGraphics subclasses that record only the sprite or
 * texture ids passed to one blit overload, then compares the recorded ids. The same advancement
 * value is also wrapped under a vanilla id, so any change in drawing can only come from the id's
 * namespace. That is how the tests tell the mod's tab from another mod's.
 */
package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dev.obriro.ObriRoMod;
import dev.obriro.TestServer;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The client mixins on the advancement window's widgets and tab contents draw the mod's tab through AdvancementMapClient. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class AdvancementMapClientTest {
    /**
     * Only the five-int blitSprite overload is recorded. The empty list expected for the
     * vanilla-id copy therefore means the vanilla path makes no call to this overload.
     */
    private static List<ResourceLocation> drawn(AdvancementHolder holder) {
        List<ResourceLocation> sprites = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
                sprites.add(sprite);
            }
        };
        // A node with a null parent stands as the root of its own tab.
        AdvancementNode node = new AdvancementNode(holder, null);
        AdvancementTab tab = new AdvancementTab(new AdvancementsScreen(new ClientAdvancements()), node);
        // The display is required here; orElseThrow fails the test if the advancement has none.
        new AdvancementWidget(tab, Minecraft.getInstance(), node, holder.value().display().orElseThrow(), new FormattedCharSequence(),
                List.of(), 120, 10, 20).draw(graphics, 0, 0);
        return sprites;
    }

    /** An unearned advancement of the mod is drawn as a locked map frame with the lock; another mod's keeps vanilla drawing. */
    @Test
    void theModsUnearnedAdvancementIsALockedMapFrame() {
        try (TestServer game = new TestServer(true)) {
            AdvancementHolder capsule = game.server.getAdvancements().get(ObriRoMod.id("capsule"));
            // Order matters: the locked frame must be drawn before the lock sprite on top of it.
            assertEquals(List.of(ObriRoMod.id("advancements/task_frame_locked"), AdvancementMapClient.LOCK), drawn(capsule));
            // Same value, vanilla namespace: the mod's drawing must not apply.
            assertEquals(List.of(), drawn(new AdvancementHolder(ResourceLocation.withDefaultNamespace("story/root"), capsule.value())));
        }
    }

    /** The textures a tab tiles its map with, drawing its contents. */
    private static Set<ResourceLocation> tiles(AdvancementHolder root) {
        // A set is used because a tiled map blits the same texture many times, and only which
        // textures appear is compared.
        Set<ResourceLocation> textures = new HashSet<>();
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
                textures.add(texture);
            }
        };
        new AdvancementTab(new AdvancementsScreen(new ClientAdvancements()), new AdvancementNode(root, null)).drawContents(graphics, 0, 0);
        return textures;
    }

    /** The mod's tab tiles its backdrop across the map in place of its background; another tab keeps its background's tiles. */
    @Test
    void theModsTabDrawsItsBackdrop() {
        try (TestServer game = new TestServer(true)) {
            AdvancementHolder root = game.server.getAdvancements().get(ObriRoMod.id("new_infestation"));
            // Only the backdrop is tiled, so the advancement's own background must not be drawn at
            // all.
            assertEquals(Set.of(AdvancementMapClient.BACKDROP), tiles(root));
            // The mod's root does carry a background; the vanilla-id copy must tile exactly that
            // one.
            ResourceLocation background = root.value().display().orElseThrow().getBackground().orElseThrow();
            assertEquals(Set.of(background), tiles(new AdvancementHolder(ResourceLocation.withDefaultNamespace("story/root"), root.value())));
        }
    }
}
