/*
 * Drives one world through the settings screen and the Phone with the game language set to German,
 * clicking the language button twice and checking the drawn labels after each step.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J19: labels follow the chosen language, or the game's with "auto"; missing words fall back to English. */
class LanguagesTest {
    @Test
    void labelsFollowTheLanguage() {
        Game.newWorld();
        // With the game in German and the mod's language on Auto, the settings come up in German,
        // while the Mod: ON button stays as it is.
        MC.getLanguageManager().setSelected("de_de");
        Game.keyDown(KeyEvent.VK_SHIFT);
        Game.press(KeyEvent.VK_M);
        Game.keyUp(KeyEvent.VK_SHIFT);
        assertTrue(Game.texts().containsAll(List.of("ChestNet Phone Einstellungen", "Sprache: Auto → Deutsch", "Fertig", "Mod: ON")),
                Game.texts().toString());

        // Each language click moves the setting one step: Auto to English US, then English US to
        // Chinese.
        Game.click("Sprache");
        assertTrue(Game.texts().containsAll(List.of("ChestNet Phone Settings", "Language: English US", "Done")), Game.texts().toString());
        Game.click("Language");
        assertTrue(Game.texts().containsAll(List.of("语言: 中文", "完成")), Game.texts().toString());
        Game.click("完成");
        Game.press(KeyEvent.VK_M);
        assertTrue(Game.texts().containsAll(List.of("仓库存储浏览器", "1) Open a chest or barrel")), Game.texts().toString());
    }
}
