// Stand-in for Jade's API's snownee.jade.api.theme.IThemeHelper: only what the mod calls.
package snownee.jade.api.theme;

public class IThemeHelper {
}
