/* Stand-in for Minecraft's ServerData (stubs/): the multiplayer server the client is connected to. */
package net.minecraft.client.multiplayer;

public final class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
