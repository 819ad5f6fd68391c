/* Stand-in for Minecraft's LocalPlayer (stubs/): the player at the keyboard, with a readable chat log. */
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class LocalPlayer extends Player {
    private final List<String> chat = new ArrayList<>();

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    public void sendSystemMessage(Component message) {
        chat.add(message.getString());
    }

    public List<String> chatLog() {
        return chat;
    }
}
