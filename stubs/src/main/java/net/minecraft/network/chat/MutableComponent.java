// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.withColor(f);
        return this;
    }

    @Override
    public String toString() { return getString(); }

    // Components are values: the same kind of contents saying the same, in the same style, with the same siblings.
    @Override
    public boolean equals(Object other) {
        // Translatable parts compare by their resolved text, so two keys that translate alike
        // count as equal; Minecraft compares the key and its arguments.
        return other instanceof MutableComponent that && contents.getClass() == that.contents.getClass()
            && contents.text().equals(that.contents.text()) && style.equals(that.style) && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(contents.text(), style, siblings); }
}
