package net.minecraft.client.resources.language;

/** Stand-in for Minecraft's LanguageManager (stubs/): the game language chosen in the options. */
public final class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
