// Stand-in for Jade's API's snownee.jade.api.ui.IElement: only what the mod calls.
package snownee.jade.api.ui;

/** One drawable piece of a tooltip. */
public interface IElement {
}
