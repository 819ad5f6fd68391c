package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's ModMenuApi (stubs/): the "modmenu" entrypoint. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
