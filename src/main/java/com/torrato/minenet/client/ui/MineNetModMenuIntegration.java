/*
 * Registers the settings screen with Mod Menu; the factory builds a fresh screen that returns to
 * the given parent and uses the shared services.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.core.MineNetServices;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class MineNetModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new MineNetConfigScreen(parent, MineNetServices.get());
    }
}
