/*
 * Holds the mod's interface strings for each language code and looks them up when called. The
 * static initializer builds the full English table first. Every other language is made by copying
 * English and overwriting some keys, so each language has every English key. t() takes the active
 * language from the config, or from the game client in auto mode. It falls back to English and
 * then to the key itself, and fills numbered placeholders. languageLabel() uses the same
 * resolution to name the chosen language in settings.
 */
package com.torrato.minenet.client.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class MineNetI18n {
    private MineNetI18n() {}

    /**
     * Maps a language code to its key-to-text table. The static initializer below is the only code
     * that fills it; later code only reads it. normalize() counts a code as supported exactly when
     * it is a key here.
     */
    private static final Map<String, Map<String, String>> LANGS = new HashMap<>();

    static {
        // English must be registered first, because every other table is built by copying en_us
        // and t() falls back to it for any key a language lacks. Map.ofEntries rejects a repeated
        // key, so a duplicate key in this list makes class initialization fail.
        add("en_us", Map.ofEntries(
                e("settings.title", "ChestNet Phone Settings"),
                e("settings.done", "Done"),
                e("settings.back", "Back to terminal"),
                e("settings.mod", "Mod"),
                e("settings.on", "ON"),
                e("settings.off", "OFF"),
                e("settings.immersion", "Immersion"),
                e("settings.simpleHotkey", "Simple hotkey terminal"),
                e("settings.worldPinned", "World pinned item icons"),
                e("settings.highlights", "Chest highlights"),
                e("settings.emergency", "Emergency: switch to Simple"),
                e("settings.renderDistance", "Pinned item render distance"),
                e("settings.sideOffset", "Pinned item side offset"),
                e("settings.height", "Pinned item height"),
                e("settings.advanced", "Advanced extra settings"),
                e("settings.hotkey", "Terminal hotkey"),
                e("settings.hoverSearchHotkey", "Hover item search hotkey"),
                e("settings.cleanSlot", "Clean slot outline"),
                e("settings.language", "Language"),
                e("settings.hint", "Wheel scroll. Shift-click +/- for reverse."),
                e("settings.config", "Config"),
                e("lang.auto", "Auto"),
                e("mode.simple.help", "Simple: hotkey terminal, book not required."),
                e("mode.classic.help", "Classic: ChestNet book opens the terminal."),
                e("mode.advanced.help", "Advanced: deeper rendering and behavior settings."),
                e("phone.title", "ChestNet 1.0.1"),
                e("phone.subtitle", "Storage Browser"),
                e("phone.search", "Search items..."),
                e("phone.count", "Count"),
                e("phone.value", "Value"),
                e("phone.fav", "★ Fav"),
                e("phone.clear", "Clear"),
                e("phone.showGroup", "Show group"),
                e("phone.close", "Close"),
                e("phone.mode", "Mode"),
                e("phone.items", "Items"),
                e("phone.containers", "Containers"),
                e("phone.shulkers", "Shulkers"),
                e("phone.favorites", "Favorites"),
                e("phone.group", "Group"),
                e("phone.sort", "Sort"),
                e("phone.empty", "Database is empty"),
                e("phone.empty1", "1) Open a chest or barrel"),
                e("phone.empty2", "2) Press ChestNet: link"),
                e("phone.empty3", "3) The list will be saved for this world"),
                e("phone.noResults", "Nothing found"),
                e("group.all", "All"),
                e("group.none", "No group"),
                e("details.where", "Stored in:"),
                e("details.notFound", "No containers found"),
                e("details.highlightAll", "Highlight all"),
                e("details.back", "Back"),
                e("details.total", "Total"),
                e("details.locations", "Locations"),
                e("details.playerShulker", "Player shulker"),
                e("details.favoriteOn", "★ Favorite"),
                e("details.favoriteOff", "☆ Favorite"),
                e("chest.link", "ChestNet: link"),
                e("chest.update", "ChestNet: update"),
                e("chest.unlink", "ChestNet: unlink"),
                e("chest.group", "Group"),
                e("chest.setGroup", "Set group"),
                e("chest.color", "Color"),
                e("chest.tagHint", "tag: iron/food"),
                e("chest.addTag", "+ tag"),
                e("chest.clearTags", "Clear"),
                e("chest.show", "Show"),
                e("chest.controls", "ChestNet panel"),
                e("chest.notLinked", "Container is not linked"),
                e("chest.displayed", "Displayed item"),
                e("chest.clickItem", "Click an item below"),
                e("chest.items", "Items in chest"),
                e("chest.empty", "Empty"),
                e("chest.custom", "Custom"),
                e("chest.request", "Request"),
                e("chest.newGroup", "New group name"),
                e("msg.noTarget", "ChestNet: no selected container."),
                e("msg.noBlock", "ChestNet: I do not know which block is open. Close and reopen the chest."),
                e("msg.unavailable", "ChestNet: container is unavailable."),
                e("msg.saved", "ChestNet: container linked. Player refresh enabled. Items: {0}"),
                e("msg.unlinked", "ChestNet: container unlinked from the system."),
                e("msg.notLinked", "ChestNet: this container is not in the terminal yet."),
                e("msg.linkFirst", "ChestNet: link this container first."),
                e("msg.group", "ChestNet: chest group — {0}"),
                e("msg.tagAdded", "ChestNet: tag added — {0}"),
                e("msg.tagNotAdded", "ChestNet: tag is empty or already exists."),
                e("msg.tagsCleared", "ChestNet: tags cleared."),
                e("msg.noTags", "ChestNet: the container has no tags."),
                e("msg.favoriteAdd", "ChestNet: item added to favorites."),
                e("msg.favoriteRemove", "ChestNet: item removed from favorites."),
                e("msg.highlighted", "ChestNet: highlighted containers: {0}"),
                e("msg.hidden", "ChestNet: this chest highlight is hidden."),
                e("sort.name", "A-Z"), e("sort.count", "Count"), e("sort.value", "Value"), e("sort.favorites", "Favorites")
        ));

        // Russian reuses the English wording
        cloneWithOverrides("ru_ru", "en_us");
        // Both override pairs give the text English already has, so this table has the same
        // content as en_us.
        cloneWithOverrides("en_ca", "en_us", "settings.language", "Language", "phone.subtitle", "Storage Browser");
        // Each of these languages starts from a full English copy and overrides only the listed
        // keys, so keys not listed, such as the msg.* texts, stay in English.
        add("de_de", autoFrom("en_us", "settings.title", "ChestNet Phone Einstellungen", "settings.done", "Fertig", "settings.back", "Zurück zum Terminal", "settings.language", "Sprache", "settings.hotkey", "Terminal-Taste", "settings.config", "Konfiguration", "phone.subtitle", "Lagerbrowser", "phone.search", "Gegenstände suchen...", "phone.count", "Anzahl", "phone.value", "Wert", "phone.clear", "Leeren", "phone.showGroup", "Gruppe zeigen", "phone.close", "Schließen", "phone.items", "Gegenstände", "phone.containers", "Container", "phone.group", "Gruppe", "phone.sort", "Sortierung", "phone.empty", "Datenbank ist leer", "group.all", "Alle", "group.none", "Ohne Gruppe", "details.where", "Gelagert in:", "details.back", "Zurück", "chest.link", "ChestNet: verknüpfen", "chest.update", "ChestNet: aktualisieren", "chest.unlink", "ChestNet: trennen", "chest.group", "Gruppe", "chest.empty", "Leer"));
        add("zh_cn", autoFrom("en_us", "settings.title", "ChestNet Phone 设置", "settings.done", "完成", "settings.back", "返回终端", "settings.language", "语言", "settings.hotkey", "终端快捷键", "settings.config", "配置", "phone.subtitle", "仓库存储浏览器", "phone.search", "搜索物品...", "phone.count", "数量", "phone.value", "价值", "phone.clear", "清除", "phone.showGroup", "显示组", "phone.close", "关闭", "phone.items", "物品", "phone.containers", "容器", "phone.group", "组", "phone.sort", "排序", "phone.empty", "数据库为空", "group.all", "全部", "group.none", "无组", "details.where", "存放在：", "details.back", "返回", "chest.link", "ChestNet：绑定", "chest.update", "ChestNet：更新", "chest.unlink", "ChestNet：解绑", "chest.group", "组", "chest.empty", "空"));
        add("pt_br", autoFrom("en_us", "settings.title", "Configurações do ChestNet Phone", "settings.done", "Concluído", "settings.back", "Voltar ao terminal", "settings.language", "Idioma", "settings.hotkey", "Tecla do terminal", "settings.config", "Configuração", "phone.subtitle", "Navegador de Armazém", "phone.search", "Buscar itens...", "phone.count", "Quantidade", "phone.value", "Valor", "phone.clear", "Limpar", "phone.showGroup", "Mostrar grupo", "phone.close", "Fechar", "phone.items", "Itens", "phone.containers", "Contêineres", "phone.group", "Grupo", "phone.sort", "Ordenar", "phone.empty", "Banco de dados vazio", "group.all", "Todos", "group.none", "Sem grupo", "details.where", "Guardado em:", "details.back", "Voltar", "chest.link", "ChestNet: vincular", "chest.update", "ChestNet: atualizar", "chest.unlink", "ChestNet: desvincular", "chest.group", "Grupo", "chest.empty", "Vazio"));
        add("pl_pl", autoFrom("en_us", "settings.title", "Ustawienia ChestNet Phone", "settings.done", "Gotowe", "settings.back", "Wróć do terminala", "settings.language", "Język", "settings.hotkey", "Klawisz terminala", "settings.config", "Konfiguracja", "phone.subtitle", "Przeglądarka magazynu", "phone.search", "Szukaj przedmiotów...", "phone.count", "Ilość", "phone.value", "Wartość", "phone.clear", "Wyczyść", "phone.showGroup", "Pokaż grupę", "phone.close", "Zamknij", "phone.items", "Przedmioty", "phone.containers", "Kontenery", "phone.group", "Grupa", "phone.sort", "Sortuj", "phone.empty", "Baza jest pusta", "group.all", "Wszystkie", "group.none", "Bez grupy", "details.where", "Znajduje się w:", "details.back", "Wróć", "chest.link", "ChestNet: połącz", "chest.update", "ChestNet: odśwież", "chest.unlink", "ChestNet: odłącz", "chest.group", "Grupa", "chest.empty", "Pusto"));
    }

    /**
     * Shorthand for Map.entry, which throws on a null key or value, so no entry built this way
     * holds null.
     */
    private static Map.Entry<String, String> e(String k, String v) { return Map.entry(k, v); }
    /**
     * Stores a mutable copy rather than the given map, so autoFrom can later copy and extend it.
     */
    private static void add(String code, Map<String, String> values) { LANGS.put(code, new HashMap<>(values)); }
    /**
     * Copies the base table, then applies the key/value pairs in order, with later pairs winning.
     * The i + 1 < length bound ignores a trailing key that has no value; with 5 arguments, pairs
     * 0-1 and 2-3 are applied and the last is dropped. The base must already be registered, since
     * copying a missing table throws.
     */
    private static Map<String, String> autoFrom(String base, String... pairs) { Map<String, String> m = new HashMap<>(LANGS.get(base)); for (int i = 0; i + 1 < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]); return m; }
    /**
     * With no pairs this makes a plain copy of the base, as for ru_ru.
     */
    private static void cloneWithOverrides(String code, String base, String... pairs) { add(code, autoFrom(base, pairs)); }

    /**
     * Same lookup with an empty argument array, so any {n} in the text stays as it is.
     */
    public static String t(MineNetConfig config, String key) { return t(config, key, new Object[0]); }

    /**
     * Looks the key up in the active language, then in English, and finally returns the key
     * itself. A missing key therefore shows as its raw name instead of failing.
     */
    public static String t(MineNetConfig config, String key, Object... args) {
        String lang = activeLanguage(config);
        String value = null;
        Map<String, String> map = LANGS.get(lang);
        if (map != null) value = map.get(key);
        if (value == null) value = LANGS.get("en_us").getOrDefault(key, key);
        // Replaces {0}, {1}, ... with the arguments in order. For example, msg.saved with 12 gives
        // "ChestNet: container linked. Player refresh enabled. Items: 12". A placeholder with no
        // argument stays literal, and extra arguments are ignored. Replacement runs one argument
        // at a time, so a {1} inside the text of argument 0 is itself replaced by argument 1.
        for (int i = 0; i < args.length; i++) value = value.replace("{" + i + "}", String.valueOf(args[i]));
        return value;
    }

    /**
     * A null config, or a mode that is null or "auto" in any case, follows the game's language;
     * any other mode is used as given. Both routes go through normalize, so the result is always a
     * registered code.
     */
    public static String activeLanguage(MineNetConfig config) {
        String mode = config == null ? "auto" : config.languageMode();
        if (mode == null || mode.equalsIgnoreCase("auto")) return normalize(detectMinecraftLanguage());
        return normalize(mode);
    }

    /**
     * Turns a code into a registered table key: it trims, lower-cases with the root locale and
     * turns hyphens into underscores, so " PT-BR" becomes "pt_br". A null, blank or unregistered
     * code such as "fr_fr" gives "en_us".
     */
    public static String normalize(String code) {
        if (code == null || code.isBlank()) return "en_us";
        String c = code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (LANGS.containsKey(c)) return c;
        return "en_us";
    }

    /**
     * An explicit mode shows only the name of the resolved language. In auto mode the translated
     * "Auto" comes first, e.g. "Auto → Deutsch" when the game runs in German. An explicit
     * unsupported code resolves to en_us and is labelled "English US".
     */
    public static String languageLabel(MineNetConfig config) {
        String raw = config == null ? "auto" : config.languageMode();
        String code = activeLanguage(config);
        // The code comes from activeLanguage, so it is one of the seven registered tables, and
        // each has a case here. The default branch only matters for a table added without a case.
        String name = switch (code) {
            case "en_us" -> "English US";
            case "en_ca" -> "English CA";
            case "ru_ru" -> "English US";
            case "de_de" -> "Deutsch";
            case "zh_cn" -> "中文";
            case "pt_br" -> "Português BR";
            case "pl_pl" -> "Polski";
            default -> "English US";
        };
        if (raw != null && !raw.equalsIgnoreCase("auto")) return name;
        return t(config, "lang.auto") + " → " + name;
    }

    /**
     * Returns the game's current language code, or the JVM default locale tag when none can be
     * read. Each step is wrapped, so a missing method or a failing call moves on to the next
     * candidate instead of throwing.
     */
    public static String detectMinecraftLanguage() {
        try {
            Object mc = Minecraft.getInstance();
            // Looked up by reflection, trying several possible method names.
            Object lm = mc.getClass().getMethod("getLanguageManager").invoke(mc);
            // Tries each accessor name in turn. A String result is taken as the code; any other
            // non-null result has its code read through the second set of names. A null result or
            // a failing call moves on to the next accessor.
            for (String method : new String[]{"getSelected", "getSelectedLanguage", "getCurrentLanguage"}) {
                try {
                    Object selected = lm.getClass().getMethod(method).invoke(lm);
                    if (selected instanceof String s) return s;
                    if (selected != null) {
                        for (String codeMethod : new String[]{"getCode", "code", "getId"}) {
                            try {
                                Object code = selected.getClass().getMethod(codeMethod).invoke(selected);
                                if (code != null) return String.valueOf(code);
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // Fallback for when the client or its language manager cannot be reached. The tag uses
        // hyphens, e.g. "de-DE", which normalize turns into "de_de". A tag with no table, such as
        // "fr-FR", ends up as en_us.
        return Locale.getDefault().toLanguageTag();
    }
}
