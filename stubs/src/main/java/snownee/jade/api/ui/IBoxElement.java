// Stand-in for Jade's API's snownee.jade.api.ui.IBoxElement: only what the mod calls.
package snownee.jade.api.ui;

public class IBoxElement {
}
