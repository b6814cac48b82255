/*
 * Client entry point that ties the mod together around one shared config object. It registers the
 * /gifotem command tree, adds a settings button to the title and pause menus, and re-applies the
 * saved texture and sound once the client starts. A file chosen through the picker or the history
 * list goes to TotemPackManager.applyAsync. Only its success callback records the file in the
 * config and saves it. Clearing and frame-time changes also update the config and save it right
 * away.
 */
package com.altetra.gifotem.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.altetra.gifotem.Gifotem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public class GifotemClient implements ClientModInitializer {
    /**
     * Loaded once when the class initialises. The same instance is handed to GifotemScreen and
     * TotemPackManager, so edits made anywhere are seen by all of them.
     */
    private static final GifotemConfig config = GifotemConfig.load();

    public static GifotemConfig getConfig() {
        return config;
    }

    @Override
    public void onInitializeClient() {
        // Each branch returns 1 to report success to Brigadier. Bad arguments are rejected by the
        // argument types before any handler runs.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
                dispatcher.register(ClientCommands.literal("gifotem")
                        .executes(ctx -> {
                            printHelp(ctx.getSource());
                            return 1;
                        })
                        .then(ClientCommands.literal("gui")
                                .executes(ctx -> {
                                    Minecraft client = ctx.getSource().getClient();
                                    // Opening is deferred to the client thread. The screen open
                                    // when that task runs, which may be null, becomes the parent
                                    // of the settings screen.
                                    client.execute(() -> ClientScreens.setScreen(client, new GifotemScreen(ClientScreens.getScreen(client), config)));
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("pick")
                                .executes(ctx -> {
                                    pick(ctx.getSource());
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("clear")
                                .executes(ctx -> {
                                    clear(ctx.getSource());
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("status")
                                .executes(ctx -> {
                                    status(ctx.getSource());
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("recent")
                                .executes(ctx -> {
                                    listRecent(ctx.getSource());
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("use")
                                .then(ClientCommands.argument("index", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            useRecent(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "index"));
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommands.literal("frametime")
                                .then(ClientCommands.argument("ticks", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> {
                                            setFrameTime(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "ticks"));
                                            return 1;
                                        })
                                )
                        )
                )
        );

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Runs after every screen init, but adds the button only to the title and pause
            // screens.
            if (screen instanceof TitleScreen || screen instanceof PauseScreen) {
                addMenuButton(client, screen, scaledWidth, scaledHeight);
            }
        });

        // Re-apply the last chosen image/GIF and custom sound on every launch
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            try {
                // A metadata failure is only logged, so the saved texture and sound are still
                // re-applied below.
                TotemTextureBaker.ensurePackMetadata(client.getResourcePackDirectory());
            } catch (Exception e) {
                Gifotem.LOGGER.warn("Could not refresh Custom Totem pack metadata", e);
            }

            // Runs only when the feature is enabled and the saved file still exists. A missing
            // file is skipped silently and the config is left unchanged.
            if (config.enabled && config.imagePath != null) {
                File file = new File(config.imagePath);
                if (file.isFile()) {
                    TotemPackManager.applyAsync(
                            file,
                            config,
                            () -> Gifotem.LOGGER.info("Re-applied saved Custom Totem texture from {}", config.imagePath),
                            e -> Gifotem.LOGGER.error("Failed to re-apply saved Custom Totem texture", e)
                    );
                }
            }

            // The sound is handled the same way, independently of whether the image is enabled.
            if (config.customSoundEnabled && config.customSoundPath != null) {
                File soundFile = new File(config.customSoundPath);
                if (soundFile.isFile()) {
                    TotemPackManager.applySoundAsync(
                            soundFile,
                            () -> Gifotem.LOGGER.info("Re-applied saved Custom Totem sound from {}", config.customSoundPath),
                            e -> Gifotem.LOGGER.error("Failed to re-apply saved Custom Totem sound", e)
                    );
                }
            }
        });
    }

    private static void addMenuButton(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);

        // Only widgets at least 40 wide are counted, which skips small icon buttons. The lowest
        // bottom edge among them marks the last full-width row.
        int maxBottom = Integer.MIN_VALUE;
        for (AbstractWidget widget : widgets) {
            if (widget.getWidth() < 40) continue;
            maxBottom = Math.max(maxBottom, widget.getY() + widget.getHeight());
        }

        int x;
        int width;
        int y;
        // With no qualifying widgets, a 200-wide button is centred just below the middle. For
        // example, a scaled width of 427 gives x = 213 - 100 = 113.
        if (maxBottom == Integer.MIN_VALUE) {
            width = 200;
            x = (scaledWidth / 2) - (width / 2);
            y = (scaledHeight / 2) + 4;
        } else {
            // The button spans every qualifying widget whose bottom edge lies on that last row.
            // For example, buttons at x=100 and x=202, each 98 wide with bottom 150, give x=100,
            // width 200 and y=154.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            for (AbstractWidget widget : widgets) {
                if (widget.getWidth() < 40) continue;
                if (widget.getY() + widget.getHeight() != maxBottom) continue;
                minX = Math.min(minX, widget.getX());
                maxX = Math.max(maxX, widget.getX() + widget.getWidth());
            }
            x = minX;
            width = maxX - minX;
            y = maxBottom + 4;
        }

        Button button = Button.builder(
                        Component.translatable("gifotem.menu.button"),
                        b -> ClientScreens.setScreen(client, new GifotemScreen(screen, config))
                )
                .bounds(x, y, width, 20)
                .build();
        // Fabric's widget list for a screen is live, so adding to it places the button on the
        // screen. Clicking it opens the settings screen with this menu as its parent.
        widgets.add(button);
    }

    private static void printHelp(FabricClientCommandSource source) {
        // § codes are Minecraft formatting codes: §6 is gold, §e is yellow and §r resets.
        source.sendFeedback(Component.literal("§6Custom Totem§r - custom Totem of Undying texture"));
        source.sendFeedback(Component.literal("§e/gifotem gui§r - open the settings screen (also on the title/pause menu)"));
        source.sendFeedback(Component.literal("§e/gifotem pick§r - choose a new image or GIF from your computer"));
        source.sendFeedback(Component.literal("§e/gifotem recent§r - list previously used images/GIFs"));
        source.sendFeedback(Component.literal("§e/gifotem use <number>§r - instantly re-apply one from that list"));
        source.sendFeedback(Component.literal("§e/gifotem clear§r - restore the vanilla totem texture"));
        source.sendFeedback(Component.literal("§e/gifotem status§r - show the current settings"));
        source.sendFeedback(Component.literal("§e/gifotem frametime <ticks>§r - fallback GIF frame speed"));
    }

    private static void pick(FabricClientCommandSource source) {
        Minecraft client = source.getClient();
        // This message is sent first because the dialog opens as a separate window that may appear
        // behind the game.
        source.sendFeedback(Component.literal("§bCustom Totem:§r opening file picker, check your taskbar..."));
        // The picker calls back on its own thread, so both outcomes are sent to the client thread
        // with client.execute.
        FilePicker.pickImage(
                selected -> client.execute(() -> applyAndReport(source, selected)),
                () -> client.execute(() -> source.sendFeedback(Component.literal("§bCustom Totem:§r selection cancelled")))
        );
    }

    private static void applyAndReport(FabricClientCommandSource source, File file) {
        TotemPackManager.applyAsync(
                file,
                config,
                () -> {
                    config.enabled = true;
                    config.imagePath = file.getAbsolutePath();
                    config.remember(config.imagePath);
                    config.save();
                    source.sendFeedback(Component.literal("§aCustom Totem:§r applied \"" + file.getName() + "\" as your Totem of Undying texture!"));
                },
                e -> {
                    Gifotem.LOGGER.error("Failed to bake Custom Totem texture", e);
                    source.sendError(Component.literal("§cCustom Totem:§r failed to process that file: " + e.getMessage()));
                }
        );
    }

    private static void clear(FabricClientCommandSource source) {
        try {
            // The config is reset only if clearing the pack succeeds. The history and the sound
            // settings are left as they were.
            TotemPackManager.clear();
            config.enabled = false;
            config.imagePath = null;
            config.save();
            source.sendFeedback(Component.literal("§aCustom Totem:§r restored the vanilla totem of undying texture"));
        } catch (IOException e) {
            Gifotem.LOGGER.error("Failed to clear Custom Totem texture", e);
            source.sendError(Component.literal("§cCustom Totem:§r failed to reset: " + e.getMessage()));
        }
    }

    private static void status(FabricClientCommandSource source) {
        source.sendFeedback(Component.literal("§6Custom Totem status§r"));
        source.sendFeedback(Component.literal("Enabled: " + config.enabled));
        source.sendFeedback(Component.literal("Image: " + (config.imagePath == null ? "(none)" : config.imagePath)));
        // The history is checked for null because it may be null here.
        source.sendFeedback(Component.literal("Saved images/GIFs: " + (config.history == null ? 0 : config.history.size())));
        source.sendFeedback(Component.literal("Fallback frame time: " + config.fallbackFrameTimeTicks + " ticks"));
        source.sendFeedback(Component.literal("Custom sound: " + (config.customSoundEnabled ? config.customSoundPath : "(none, using vanilla)")));
    }

    private static void listRecent(FabricClientCommandSource source) {
        if (config.history == null || config.history.isEmpty()) {
            source.sendFeedback(Component.literal("§bCustom Totem:§r no saved images/GIFs yet - use /gifotem pick first"));
            return;
        }
        source.sendFeedback(Component.literal("§6Custom Totem — saved images/GIFs§r"));
        // Entries are numbered from 1 so the numbers match /gifotem use. Only file names are
        // shown, not full paths.
        for (int i = 0; i < config.history.size(); i++) {
            String name = new File(config.history.get(i)).getName();
            source.sendFeedback(Component.literal("§e" + (i + 1) + ".§r " + name));
        }
        source.sendFeedback(Component.literal("Use §e/gifotem use <number>§r to re-apply one instantly"));
    }

    private static void useRecent(FabricClientCommandSource source, int number) {
        if (config.history == null || number < 1 || number > config.history.size()) {
            source.sendError(Component.literal("§cCustom Totem:§r no such entry - check /gifotem recent"));
            return;
        }
        // The number is converted to a zero-based index, so entry 1 is history.get(0), the most
        // recent file.
        String path = config.history.get(number - 1);
        File file = new File(path);
        if (!file.isFile()) {
            // The missing path is removed and the config saved, which shifts the numbers of every
            // later entry.
            config.forget(path);
            config.save();
            source.sendError(Component.literal("§cCustom Totem:§r that file no longer exists on disk, removed from the list"));
            return;
        }
        // On success, applyAndReport remembers the file again, which moves it to the front of the
        // list.
        applyAndReport(source, file);
    }

    private static void setFrameTime(FabricClientCommandSource source, int ticks) {
        // Only the stored value changes. The current texture is not re-baked, as the message tells
        // the player.
        config.fallbackFrameTimeTicks = ticks;
        config.save();
        source.sendFeedback(Component.literal("§bCustom Totem:§r fallback frame time set to " + ticks + " ticks (use /gifotem pick to re-apply)"));
    }
}
