// Stand-in for Jade's API's snownee.jade.api.ITooltip: only what the mod calls.
package snownee.jade.api;

public class ITooltip {
}
