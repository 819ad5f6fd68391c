/* Stand-in for Minecraft's LanguageManager (stubs/): the game language chosen in the options. */
package net.minecraft.client.resources.language;

public final class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
