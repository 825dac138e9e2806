// Stand-in for Jade's API's snownee.jade.api.IBlockComponentProvider: only what the mod calls.
package snownee.jade.api;

public interface IBlockComponentProvider {
}
