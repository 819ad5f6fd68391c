/* Stand-in for ModMenu's ConfigScreenFactory (stubs/): makes a mod's settings screen over ModMenu's list. */
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
