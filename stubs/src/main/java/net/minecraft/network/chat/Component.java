package net.minecraft.network.chat;

/** Stand-in for Minecraft's chat component (stubs/, written from the mod's callers): plain text. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
