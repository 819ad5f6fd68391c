/* Stand-in for Fabric's ClientModInitializer (stubs/): the "client" entrypoint. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
