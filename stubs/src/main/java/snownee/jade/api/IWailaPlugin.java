// Stand-in for Jade's API's snownee.jade.api.IWailaPlugin: only what the mod calls.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
