// Stand-in for Jade's API's snownee.jade.api.IWailaClientRegistration: only what the mod calls.
package snownee.jade.api;

public class IWailaClientRegistration {
}
