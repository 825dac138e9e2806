// Stand-in for Minecraft's net.minecraft.network.chat.Style: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

// Formats are kept in the order applied; nothing draws them.
public record Style(List<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(List.of(), null, null);

    public Style withColor(ChatFormatting format) {
        List<ChatFormatting> more = new ArrayList<>(formats);
        more.add(format);
        // Applying RED and then GOLD keeps both, in that order; Minecraft's Style keeps only the
        // last colour.
        return new Style(List.copyOf(more), clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) { return new Style(formats, event, hoverEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(formats, clickEvent, event); }
}
