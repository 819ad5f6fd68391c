/* Stand-in for Minecraft's EditBox (stubs/): a text value, a hint shown while empty, and a responder. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint = Component.literal("");
    private Consumer<String> responder;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /**
     * The game's EditBox also filters the value and cuts it to its maximum length; this stub does
     * neither.
     */
    public void setValue(String value) {
        boolean changed = !this.value.equals(value);
        this.value = value;
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void onClick() {
        focused = true;
    }

    @Override
    protected String shownText() {
        return value.isEmpty() ? hint.getString() : value;
    }
}
