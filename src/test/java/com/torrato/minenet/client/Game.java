package com.torrato.minenet.client;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;

import org.lwjgl.glfw.GLFW;

/**
 * Test harness: boots the stand-in client once per test JVM in a temporary game directory (loading the mod
 * through fabric.mod.json with its mixins applied) and plays it as a player would.
 */
final class Game {
    /**
     * Booted once when the class loads: every test in the JVM shares this client and game
     * directory, and only newWorld keeps their data apart.
     */
    static final Minecraft MC = boot();
    private static Robot robot;
    /**
     * Counter plus nanoTime give each world its own save folder name, and so its own storage file.
     */
    private static int worlds;
    private static int mouseX = -1;
    /**
     * -1 means no click or hover has placed the mouse yet.
     */
    private static int mouseY = -1;

    private Game() {
    }

    private static Minecraft boot() {
        try {
            // Must be set before FabricLoader is asked for the game directory just below.
            System.setProperty("fabric.gameDir", Files.createTempDirectory("chestnet-game").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
    }

    static Path gameDir() {
        return MC.gameDirectory.toPath();
    }

    /** Enters a new singleplayer world of its own, so each test starts empty. */
    static void newWorld() {
        MC.joinWorld("World " + ++worlds + " " + System.nanoTime(), null, new ClientLevel("minecraft:overworld"));
        MC.player.setPos(0.5, 64, 0.5);
        MC.tick();
    }

    static void tick(int times) {
        for (int i = 0; i < times; i++) {
            MC.tick();
        }
    }

    static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:" + id)), count);
    }

    static ItemStack named(ItemStack stack, String name) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /** Places a container block holding the stacks in its first slots. */
    static BaseContainerBlockEntity place(Block block, BlockPos pos, ItemStack... stacks) {
        BaseContainerBlockEntity container = new BaseContainerBlockEntity(pos);
        for (int i = 0; i < stacks.length; i++) {
            container.setItem(i, stacks[i]);
        }
        MC.level.setBlock(pos, block.defaultBlockState());
        MC.level.setBlockEntity(container);
        return container;
    }

    /** Places a chest, opens it, presses "ChestNet: link" and closes it again. */
    static BaseContainerBlockEntity link(BlockPos pos, ItemStack... stacks) {
        BaseContainerBlockEntity chest = place(Blocks.CHEST, pos, stacks);
        use(pos);
        click("ChestNet: link");
        closeScreen();
        return chest;
    }

    /** Turns two placed chests into one double chest facing north, left half first. */
    static void joinChests(BlockPos left, BlockPos right) {
        MC.level.setBlock(left, MC.level.getBlockState(left).setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.LEFT));
        MC.level.setBlock(right, MC.level.getBlockState(right).setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.RIGHT));
    }

    /** Right-clicks a block with the held item. */
    static void use(BlockPos pos) {
        MC.gameMode.useItemOn(MC.player, InteractionHand.MAIN_HAND, new BlockHitResult(pos));
        // The tick lets the opened screen appear before the caller looks at it.
        MC.tick();
    }

    static void hold(ItemStack stack) {
        MC.player.getInventory().setItem(0, stack);
    }

    /** Right-clicks the air with the held item. */
    static void useHeldItem() {
        MC.gameMode.useItem(MC.player, InteractionHand.MAIN_HAND);
        MC.tick();
    }

    static Screen screen() {
        return MC.gui.screen();
    }

    static void closeScreen() {
        screen().onClose();
        MC.tick();
    }

    static List<String> chat() {
        return MC.player.chatLog();
    }

    static String lastChat() {
        // Returns "" for an empty log, so assertions compare text and do not throw.
        return chat().isEmpty() ? "" : chat().get(chat().size() - 1);
    }

    /** Everything the open screen draws, with the mouse where the last click or hover left it. */
    static List<Drawn> drawn() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Renders with the stored mouse position, so hover-dependent output is drawn as well.
        screen().extractRenderState(g, mouseX, mouseY, 0f);
        return g.drawn();
    }

    static List<String> texts() {
        return drawn().stream().filter(d -> d.text() != null).map(Drawn::text).toList();
    }

    /** The rows of the drawn lists: each drawn count "xN" with the text drawn just before it. */
    static List<String> rows() {
        List<String> texts = texts();
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < texts.size(); i++) {
            // For example, ["Diamond", "x18"] gives "Diamond x18"; a count as the very first text
            // is skipped.
            if (texts.get(i).matches("x\\d+")) {
                rows.add(texts.get(i - 1) + " " + texts.get(i));
            }
        }
        return rows;
    }

    static List<String> itemIdsDrawn() {
        return drawn().stream().filter(d -> d.stack() != null)
                .map(d -> BuiltInRegistries.ITEM.getKey(d.stack().getItem()).path()).toList();
    }

    /** The first drawn text that starts with the label. */
    static Drawn find(String label) {
        return drawn().stream().filter(d -> d.text() != null && d.text().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("'" + label + "' is not drawn; drawn: " + texts()));
    }

    /** Clicks the middle of the first drawn text that starts with the label. */
    static void click(String label) {
        Drawn text = find(label);
        // Clicks at most 20 pixels in and 4 down. A 100-wide label is clicked at x + 20.
        clickAt(text.x() + Math.min(text.width() / 2, 20), text.y() + 4);
    }

    /** Clicks the last drawn text that starts with the label. */
    static void clickLast(String label) {
        Drawn text = drawn().stream().filter(d -> d.text() != null && d.text().startsWith(label)).reduce((a, b) -> b).orElseThrow();
        clickAt(text.x() + 4, text.y() + 4);
    }

    /** Clicks the text drawn on the same row as the text that starts with rowStart. */
    static void clickInRow(String rowStart, String label) {
        int y = find(rowStart).y();
        // "Same row" means within 2 pixels vertically of the row's first text.
        Drawn text = drawn().stream().filter(d -> label.equals(d.text()) && Math.abs(d.y() - y) <= 2).findFirst().orElseThrow();
        clickAt(text.x() + 2, text.y() + 2);
    }

    static void clickAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        // Button 0 is the left button. The stored position makes the next drawn() render hover at
        // the click point.
        screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
        MC.tick();
    }

    static void hover(int x, int y) {
        mouseX = x;
        mouseY = y;
        drawn();
    }

    static EditBox box(String message) {
        return screen().children().stream().filter(w -> w instanceof EditBox && w.getMessage().getString().equals(message))
                .map(EditBox.class::cast).findFirst().orElseThrow(() -> new AssertionError("no box " + message));
    }

    /** On an open chest's panel: adds the chest to the group, or takes it out. */
    static void toggleGroup(String group) {
        // Needs the chest's screen open, as the panel's edit box and button are looked up on it.
        type("ChestNet group", group);
        click("Add/toggle");
    }

    /** Types into the edit box whose message is given. */
    static void type(String message, String value) {
        box(message).setValue(value);
    }

    /** Presses a key on the real keyboard of the X display; the game sees it on its next event poll. */
    static void keyDown(int awtKey) {
        // Needs a real display for AWT Robot; the GLFW state is then polled until it matches.
        robot().keyPress(awtKey);
        waitForKey(awtKey, GLFW.GLFW_PRESS);
    }

    static void keyUp(int awtKey) {
        robot().keyRelease(awtKey);
        waitForKey(awtKey, GLFW.GLFW_RELEASE);
    }

    /** Presses and releases a key, with a game tick while it is down and one after. */
    static void press(int awtKey) {
        keyDown(awtKey);
        MC.tick();
        keyUp(awtKey);
        MC.tick();
    }

    private static void waitForKey(int awtKey, int state) {
        // Letters and digits share codes between AWT and GLFW. F-keys are shifted, e.g. VK_F8
        // becomes GLFW_KEY_F8, and Shift maps to the left Shift key.
        int glfwKey = awtKey == KeyEvent.VK_SHIFT ? GLFW.GLFW_KEY_LEFT_SHIFT
                : awtKey >= KeyEvent.VK_F1 && awtKey <= KeyEvent.VK_F12 ? GLFW.GLFW_KEY_F1 + awtKey - KeyEvent.VK_F1 : awtKey;
        // Waits up to 200 polls 10 ms apart, about two seconds, then goes on without failing.
        for (int i = 0; i < 200 && GLFW.glfwGetKey(MC.getWindow().handle(), glfwKey) != state; i++) {
            robot().delay(10);
            GLFW.glfwPollEvents();
        }
    }

    private static Robot robot() {
        try {
            // Created on first use, so tests that never press a key do not create one.
            if (robot == null) {
                robot = new Robot();
            }
            return robot;
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }
}
