// Stand-in for Jade's API's snownee.jade.api.ui.IBoxElement: only what the mod calls.
package snownee.jade.api.ui;

import snownee.jade.api.ITooltip;

/** A tooltip box: its icon and its lines. */
public interface IBoxElement {
    ITooltip getTooltip();

    void setIcon(IElement icon);
}
