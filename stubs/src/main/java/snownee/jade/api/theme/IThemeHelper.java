// Stand-in for Jade's API's snownee.jade.api.theme.IThemeHelper: only what the mod calls.
package snownee.jade.api.theme;

import net.minecraft.network.chat.Component;

/** Styles tooltip text; the stand-in leaves it plain. */
public interface IThemeHelper {
    static IThemeHelper get() {
        // Titles come back as bare literals, without the colour or style Jade's theme applies.
        return Component::literal;
    }

    Component title(String text);
}
