package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's ServerData (stubs/): the multiplayer server the client is connected to. */
public final class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
