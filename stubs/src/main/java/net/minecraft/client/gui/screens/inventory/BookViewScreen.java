// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/** Shows a book one page at a time. */
public class BookViewScreen extends Screen {
    private final BookAccess book;
    private int page;

    public BookViewScreen(BookAccess book) {
        super(Component.empty());
        this.book = book;
    }

    /** Turns to the page if the book has it. */
    public boolean setPage(int page) {
        // Out-of-range pages are refused, where Minecraft's clamps them into range and returns
        // false only when the page stays the same.
        if (page < 0 || page >= book.pages().size()) return false;
        this.page = page;
        return true;
    }

    public record BookAccess(List<Component> pages) {
        /** The pages of a written book, or null for any other stack. */
        public static BookAccess fromItem(ItemStack stack) {
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            return content == null ? null : new BookAccess(content.pages().stream().map(Filterable::raw).toList());
        }
    }
}
