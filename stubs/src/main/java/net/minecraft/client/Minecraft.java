// Stand-in for the game (Minecraft 26.3 client): the one game instance, made by the host on a game
// folder. It is the main-thread executor: work handed to execute() waits until the host runs it.
package net.minecraft.client;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;

import org.slf4j.Logger;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long IDLE_TIMEOUT_NANOS = 30_000_000_000L;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final LevelRenderer levelExtractor = new LevelRenderer();
    /** Run after every screen init; the active loader adds its screen-init event here. */
    public final List<Consumer<Screen>> screenInitHooks = new CopyOnWriteArrayList<>();
    private final PackRepository resourcePackRepository;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Scans the packs and selects those the saved options name, as the game does at start. */
    public Minecraft(File gameDirectory, List<Pack> builtInPacks) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.resourcePackRepository = new PackRepository(gameDirectory.toPath().resolve("resourcepacks"), builtInPacks);
        this.resourcePackRepository.reload();
        this.resourcePackRepository.setSelected(options.resourcePacks);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** For the host: runs main-thread work until none is queued and no background task is left. */
    public void runTasksUntilIdle() {
        long deadline = System.nanoTime() + IDLE_TIMEOUT_NANOS;
        while (true) {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                task.run();
            }
            if (Util.pendingBackgroundTasks() == 0 && tasks.isEmpty()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Background work did not finish");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Falls back to the required packs alone and saves that selection. */
    public void clearResourcePacksOnError(Throwable error, Component message, Object gameLoadCookie) {
        LOGGER.warn("Resource reload failed, resetting the selected packs", error);
        resourcePackRepository.setSelected(List.of());
        options.resourcePacks = new ArrayList<>(resourcePackRepository.getSelectedIds());
        options.incompatibleResourcePacks = new ArrayList<>();
        options.save();
    }
}
