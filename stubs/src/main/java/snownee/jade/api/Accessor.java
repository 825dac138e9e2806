// Stand-in for Jade's API's snownee.jade.api.Accessor: only what the mod calls.
package snownee.jade.api;

public class Accessor<T> {
}
