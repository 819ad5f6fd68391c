/*
 * Stand-in for the Minecraft client (stubs/, written from the mod's callers, not Minecraft's code): a GLFW
 * window, the open screen, the world the player is in, and a tick. Starting it runs the mods' client
 * entrypoints, as Fabric Loader does.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public final class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    private final Window window = new Window(640, 360, "Minecraft");
    private final LanguageManager languageManager = new LanguageManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * Always queued until the next tick(), unlike Minecraft, which runs the task at once when
     * called on its own thread outside a task.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: queued tasks, window events, then the END_CLIENT_TICK listeners. */
    public void tick() {
        Gizmos.clear();
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        GLFW.glfwPollEvents();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host side: enters a singleplayer save folder, or a server when serverAddress is given, as a new player. */
    public void joinWorld(String saveFolder, String serverAddress, ClientLevel world) {
        gui.setScreen(null);
        singleplayerServer = saveFolder == null ? null : new IntegratedServer(gameDirectory.toPath().resolve("saves").resolve(saveFolder));
        currentServer = serverAddress == null ? null : new ServerData(serverAddress);
        level = world;
        player = new LocalPlayer(world);
        gameMode = new MultiPlayerGameMode(this);
    }

    /** Host side: leaves the world, back to the title screen. */
    public void disconnect() {
        gui.setScreen(null);
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
        currentServer = null;
    }
}
