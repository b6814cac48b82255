/*
 * Stand-in for Minecraft's client object (net.minecraft.client.Minecraft): not the game, only the
 * members the mod calls and the launcher needs. One "Render thread" runs every client task.
 */
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    /** The scaled window size every screen is laid out for. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;

    private final Path gameDir;
    private final PackRepository packRepository;
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        return thread;
    });

    public Minecraft(Path gameDir) {
        this.gameDir = gameDir;
        this.packRepository = new PackRepository(getResourcePackDirectory());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task on the client thread. A task that throws is logged, as the thread goes on. */
    public void execute(Runnable task) {
        renderThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Queues a task on the client thread; the future completes when it has run. */
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, renderThread);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, WIDTH, HEIGHT);
        }
    }

    public Path getResourcePackDirectory() {
        Path directory = gameDir.resolve("resourcepacks");
        try {
            return Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PackRepository getResourcePackRepository() {
        return packRepository;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        System.out.println("[Resources] reloaded: " + String.join(", ", packRepository.getSelectedIds()));
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the tasks already queued, then ends the client thread. */
    public void stop() throws InterruptedException {
        renderThread.shutdown();
        renderThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
