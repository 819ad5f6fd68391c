/* Stand-in for ModMenu's ModMenuApi (stubs/): the "modmenu" entrypoint. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
