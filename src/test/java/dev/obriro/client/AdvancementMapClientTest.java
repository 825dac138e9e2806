package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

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

/** The client mixin on the advancement window's widgets draws the mod's tab through AdvancementMapClient. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class AdvancementMapClientTest {
    private static List<ResourceLocation> drawn(AdvancementHolder holder) {
        List<ResourceLocation> sprites = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
                sprites.add(sprite);
            }
        };
        AdvancementNode node = new AdvancementNode(holder, null);
        AdvancementTab tab = new AdvancementTab(new AdvancementsScreen(new ClientAdvancements()), node);
        new AdvancementWidget(tab, Minecraft.getInstance(), node, holder.value().display().orElseThrow(), new FormattedCharSequence(),
                List.of(), 120, 10, 20).draw(graphics, 0, 0);
        return sprites;
    }

    /** An unearned advancement of the mod is drawn as a locked map frame with the lock; another mod's keeps vanilla drawing. */
    @Test
    void theModsUnearnedAdvancementIsALockedMapFrame() {
        try (TestServer game = new TestServer(true)) {
            AdvancementHolder capsule = game.server.getAdvancements().get(ObriRoMod.id("capsule"));
            assertEquals(List.of(ObriRoMod.id("advancements/task_frame_locked"), AdvancementMapClient.LOCK), drawn(capsule));
            assertEquals(List.of(), drawn(new AdvancementHolder(ResourceLocation.withDefaultNamespace("story/root"), capsule.value())));
        }
    }
}
