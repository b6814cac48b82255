package com.altetra.gifotem.client;

import com.altetra.gifotem.Gifotem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Resource-pack manager: bakes the totem texture and the custom-sound override as files inside a
 * generated pack under the resourcepacks folder and selects it, so it shows up in-game in the
 * Resource Packs menu where you can toggle it like any other pack.
 */
public final class TotemPackManager {
    /** "A bake is in flight" lock for image converts. */
    private static final AtomicBoolean BAKING = new AtomicBoolean(false);
    /** Same single-flight lock for sound converts. */
    private static final AtomicBoolean SOUND_BAKING = new AtomicBoolean(false);

    private TotemPackManager() {
    }

    /**
     * Rewrites the generated totem pack for the given image off the render thread, then switches
     * back to the client thread to reload resources ({@code onSuccess}) or report a failure
     * ({@code onError}).
     */
    public static void applyAsync(File sourceImage, GifotemConfig config, Runnable onSuccess, Consumer<Exception> onError) {
        // compareAndSet takes the single-flight lock atomically. A loser gets onError at once, on
        // the caller's thread, and nothing is baked.
        if (!BAKING.compareAndSet(false, true)) {
            onError.accept(new IllegalStateException("Already applying an image - please wait for it to finish"));
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Thread worker = new Thread(() -> {
            try {
                Path resourcePacksDir = client.getResourcePackDirectory();
                TotemTextureBaker.bake(resourcePacksDir, sourceImage, config);
                // Pack selection and the success callback must run on the client thread.
                client.execute(() -> {
                    try {
                        enableGeneratedPack(client);
                        onSuccess.run();
                    } catch (Exception e) {
                        Gifotem.LOGGER.error("Failed to enable Gifotem's generated pack", e);
                        onError.accept(e);
                    } finally {
                        // The lock is held until the pack is enabled and onSuccess has run, so
                        // clear() keeps refusing until then.
                        BAKING.set(false);
                    }
                });
            } catch (Exception e) {
                // Released before the error is posted, so the onError handler can start a new
                // apply.
                BAKING.set(false);
                client.execute(() -> onError.accept(e));
            }
        }, "Gifotem-Bake");
        // A daemon thread won't keep the JVM alive if the game exits mid-bake.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Rewrites only the generated pack's model with the current hand transform (used by the live
     * "Edit in-hand view" screen) and reloads resources so the change shows immediately. Must be
     * called on the client thread.
     */
    public static void updateHandTransform(GifotemConfig config) throws IOException {
        Minecraft client = Minecraft.getInstance();
        Path resourcePacksDir = client.getResourcePackDirectory();
        TotemTextureBaker.updateModel(resourcePacksDir, config);
        client.reloadResourcePacks();
    }

    /** Removes Gifotem's totem texture from the active resources. Must be called on the client thread. */
    public static void clear() throws IOException {
        // Only checks the lock; it doesn't take it.
        if (BAKING.get()) {
            throw new IOException("Still applying a previous image - please wait for it to finish first");
        }
        Minecraft client = Minecraft.getInstance();
        Path resourcePacksDir = client.getResourcePackDirectory();
        // Deselect first: the id lookup rescans the resourcepacks folder, so it must run while the
        // pack folder still exists.
        disableGeneratedPack(client);
        TotemTextureBaker.deletePack(resourcePacksDir);
    }

    /**
     * Converts the mp3 off the render thread ({@link TotemSoundBaker}), then enables the
     * generated pack ({@code onSuccess}) or reports a failure ({@code onError}). Re-selecting the
     * pack forces a full resource reload, and the newly added {@code sounds.json} is picked up along
     * with it - no extra reload call needed.
     */
    public static void applySoundAsync(File sourceMp3, Runnable onSuccess, Consumer<Exception> onError) {
        if (!SOUND_BAKING.compareAndSet(false, true)) {
            onError.accept(new IllegalStateException("Звук уже конвертируется — подожди окончания"));
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Thread worker = new Thread(() -> {
            try {
                Path resourcePacksDir = client.getResourcePackDirectory();
                TotemSoundBaker.bake(resourcePacksDir, sourceMp3);
                client.execute(() -> {
                    try {
                        enableGeneratedPack(client);
                        onSuccess.run();
                    } catch (Exception e) {
                        Gifotem.LOGGER.error("Failed to enable Custom Totem's generated pack", e);
                        onError.accept(e);
                    } finally {
                        SOUND_BAKING.set(false);
                    }
                });
            } catch (Exception e) {
                SOUND_BAKING.set(false);
                client.execute(() -> onError.accept(e));
            }
        }, "Gifotem-SoundBake");
        worker.setDaemon(true);
        worker.start();
    }

    /** Clears the custom sound override (other custom textures keep working). Must be called on the client thread. */
    public static void clearSound() throws IOException {
        if (SOUND_BAKING.get()) {
            throw new IOException("Предыдущий звук ещё конвертируется — подожди окончания");
        }
        Minecraft client = Minecraft.getInstance();
        Path resourcePacksDir = client.getResourcePackDirectory();
        TotemSoundBaker.clear(resourcePacksDir);
        // No pack was disabled, but sounds.json is gone - one reload drops the override so the
        // next totem proc plays the stock vanilla sound without needing a full game restart.
        client.reloadResourcePacks();
    }

    private static void enableGeneratedPack(Minecraft client) {
        PackRepository repository = client.getResourcePackRepository();
        // The pack was just written to disk; force the repository to rescan before looking it up.
        repository.reload();
        String packId = findGeneratedPackId(repository);
        // Only warns and returns without throwing, so the caller's onSuccess still runs.
        if (packId == null) {
            Gifotem.LOGGER.warn("Gifotem generated pack was written to disk but could not be found by the resource pack repository");
            return;
        }

        // Move the pack to the end of the selection so it takes top priority and its overrides
        // win - even if it was already enabled.
        Set<String> selected = new LinkedHashSet<>(repository.getSelectedIds());
        // Re-adding an existing element doesn't move it in a LinkedHashSet; removing first moves
        // it to the end.
        selected.remove(packId);
        selected.add(packId);
        repository.setSelected(selected);
        // Reloads even if the pack was already selected, so the freshly written files are picked
        // up.
        client.reloadResourcePacks();
    }

    private static void disableGeneratedPack(Minecraft client) {
        PackRepository repository = client.getResourcePackRepository();
        repository.reload();
        String packId = findGeneratedPackId(repository);
        if (packId == null) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(repository.getSelectedIds());
        // Reloads only when the pack was actually selected.
        if (selected.remove(packId)) {
            repository.setSelected(selected);
            client.reloadResourcePacks();
        }
    }

    /** Finds the generated pack by the first repository id that contains its folder name. */
    private static String findGeneratedPackId(PackRepository repository) {
        String folderName = TotemTextureBaker.packFolderName();
        for (String id : repository.getAvailableIds()) {
            // Substring match; the first matching id in the repository's order is returned.
            if (id.contains(folderName)) {
                return id;
            }
        }
        return null;
    }
}
