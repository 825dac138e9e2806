// Stand-in for Jade's API's snownee.jade.api.config.IPluginConfig: only what the mod calls.
package snownee.jade.api.config;

/** The player's Jade settings. */
public interface IPluginConfig {
}
