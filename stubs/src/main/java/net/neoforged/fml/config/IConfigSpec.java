// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: only what the mod calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

/** What a mod config is built from; the start hands it the config it loaded. */
public interface IConfigSpec {
    void acceptConfig(CommentedConfig config);
}
