/* Stand-in for Minecraft's chat component (stubs/, written from the mod's callers): plain text. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
