/*
 * Adds a settings button to any screen that looks like a mod list, checking on each client tick.
 * tick does nothing while a button it injected is still among the current screen's children;
 * otherwise it tests the class name and title and injects the button by reflection. Injection
 * reads the screen size from fields and calls addRenderableWidget, both found by walking up the
 * class hierarchy. Injected buttons are tracked weakly so buttons from discarded screens are not
 * kept reachable.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetI18n;
import com.torrato.minenet.client.core.MineNetServices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModListConfigButtonController {
    /**
     * Weak keys let buttons from closed screens be collected; the set is only used to test whether
     * an injected button is still present.
     */
    private final Set<Button> injectedButtons = Collections.newSetFromMap(new WeakHashMap<>());

    public void tick(Minecraft client, MineNetServices services) {
        if (client == null || ChestNetCompat.screen(client) == null) return;
        Screen screen = ChestNetCompat.screen(client);
        // A screen that re-inits (e.g. on resize) clears its widgets, so the button is looked for among them.
        if (screen.children().stream().anyMatch(injectedButtons::contains)) return;
        if (!looksLikeModsScreen(screen)) return;
        injectButton(screen, services);
    }

    private boolean looksLikeModsScreen(Screen screen) {
        String cls = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        String title = "";
        // If reading the title fails, it stays empty, so only the class name decides.
        try { title = screen.getTitle().getString().toLowerCase(Locale.ROOT); } catch (Throwable ignored) {}
        // Matches class names such as modscreen, modsscreen or modslistscreen, titles with a whole
        // word "mod" or "mods", or titles containing the Cyrillic substring "мод".
        return cls.matches("mods?(list)?screen") || title.matches(".*\\bmods?\\b.*") || title.contains("мод");
    }

    private boolean injectButton(Screen screen, MineNetServices services) {
        try {
            int width = intField(screen, "width", 320);
            int height = intField(screen, "height", 240);
            int buttonW = 150;
            int buttonH = 20;
            // Anchors the button near the bottom-right corner; with the fallback size of 320x240
            // it lands at x 158, y 188, and the minimum of 4 keeps it on screen.
            int x = Math.max(4, width - buttonW - 12);
            int y = Math.max(4, height - 52);
            Button button = Button.builder(Component.literal(MineNetI18n.t(services.config(), "settings.config")),
                            b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new MineNetConfigScreen(screen, services)))
                    .bounds(x, y, buttonW, buttonH)
                    .build();
            // Found by reflection because Screen's addRenderableWidget is not public; the nearest
            // one-argument declaration up the hierarchy is used.
            Method add = findAddRenderableWidget(screen.getClass());
            if (add == null) return false;
            add.setAccessible(true);
            add.invoke(screen, button);
            // Recorded only after a successful add, so a failed attempt is retried on the next
            // tick.
            injectedButtons.add(button);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method findAddRenderableWidget(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("addRenderableWidget") && m.getParameterCount() == 1) return m;
            }
        }
        return null;
    }

    /**
     * Walks up from the runtime class, returning the first declared field with this name; the
     * fallback is used when no class in the chain declares it or it cannot be read.
     */
    private static int intField(Object target, String name, int fallback) {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getInt(target);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return fallback;
    }
}
