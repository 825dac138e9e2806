// Stand-in for Jade's API's snownee.jade.api.IServerDataProvider: only what the mod calls.
package snownee.jade.api;

public interface IServerDataProvider<T> {
}
