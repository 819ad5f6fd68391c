package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for ModMenu's ConfigScreenFactory (stubs/): makes a mod's settings screen over ModMenu's list. */
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
