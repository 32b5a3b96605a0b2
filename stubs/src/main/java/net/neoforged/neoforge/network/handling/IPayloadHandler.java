// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.network.handling;
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
