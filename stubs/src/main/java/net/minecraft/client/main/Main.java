/*
 * Stand-in for the game's launcher: a text console that plays Minecraft's part. It loads the mods
 * through the Fabric Loader stand-in, fires the client events, and takes chat commands and screen
 * verbs from standard input, one line at a time on the client thread.
 */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class Main {
    private static final String VERBS = "/command, screen, click N, slide N F, key N left|right, esc, pause, wait S, quit";

    private final Minecraft client;
    private final PrintStream out;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public Minecraft getClient() {
            return client;
        }

        @Override
        public void sendFeedback(Component message) {
            out.println("[Chat] " + message.getString());
        }

        @Override
        public void sendError(Component message) {
            out.println("[Chat] [error] " + message.getString());
        }
    };

    private Main(Minecraft client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Main game = start(gameDir, System.out);
        System.out.println("Type " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                game.handle(line.trim());
            } catch (RuntimeException e) {
                System.out.println("Could not handle that line: " + e);
            }
        }
        game.client.stop();
    }

    /** Starts the client on a game folder: mods loaded, commands registered, title menu open. */
    public static Main start(Path gameDir, PrintStream out) {
        // The game sets up its display before any mod runs. Asking AWT once here fixes its answer
        // for the session, so without a display a mod's file dialog fails on its own and image
        // work goes on.
        GraphicsEnvironment.isHeadless();
        Main game = new Main(new Minecraft(gameDir), out);
        game.client.submit(() -> {
            FabricLoader loader;
            try {
                loader = FabricLoader.load(gameDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
            // Commands are registered once, at start, before any world; Fabric API fires this
            // event each time the client joins a world and gets the server's command tree.
            ClientCommandRegistrationCallback.EVENT.invoker().register(game.dispatcher, new CommandBuildContext());
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(game.client);
            game.client.setScreen(new TitleScreen());
        }).join();
        return game;
    }

    public Minecraft client() {
        return client;
    }

    /** Handles one input line and waits for it; "wait S" sleeps here, off the client thread. */
    public void handle(String line) throws InterruptedException {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("wait ")) {
            Thread.sleep((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
            return;
        }
        client.submit(() -> execute(line)).join();
    }

    /** Handles one input line; must run on the client thread. */
    public void execute(String line) {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                source.sendError(Component.literal(e.getMessage()));
            }
            return;
        }
        String[] words = line.split(" +");
        Screen screen = client.screen;
        switch (words[0]) {
            case "screen" -> printScreen(screen);
            case "pause" -> client.setScreen(new PauseScreen());
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "click", "slide", "key" -> useWidget(screen, words);
            default -> out.println("Unknown input. Verbs: " + VERBS);
        }
    }

    private void printScreen(Screen screen) {
        if (screen == null) {
            out.println("No screen open (in game)");
            return;
        }
        out.println("Screen: " + screen.getTitle().getString());
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String kind = widget instanceof Button ? "button" : widget instanceof AbstractSliderButton ? "slider" : "label";
            out.println("  " + (i + 1) + ". " + kind + " \"" + widget.getMessage().getString() + "\""
                    + (widget.active ? "" : " (inactive)"));
        }
    }

    private void useWidget(Screen screen, String[] words) {
        AbstractWidget widget;
        try {
            widget = screen.widgets().get(Integer.parseInt(words[1]) - 1);
        } catch (RuntimeException e) {
            out.println("No such widget; type screen to list them");
            return;
        }
        double y = widget.getY() + widget.getHeight() / 2.0;
        switch (words[0]) {
            case "click" -> {
                if (widget.active) {
                    // A click calls onClick only, without onRelease, whereas in the game releasing
                    // the mouse button also reaches the focused widget's onRelease.
                    widget.onClick(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, y));
                }
            }
            case "slide" -> {
                if (widget.active && words.length > 2) {
                    double position = Double.parseDouble(words[2]);
                    // A slide is one click at the spot plus a release, with no drag steps between,
                    // whereas the game also sends onDrag while the mouse moves.
                    MouseButtonEvent event = new MouseButtonEvent(widget.getX() + 4 + position * (widget.getWidth() - 8), y);
                    widget.onClick(event);
                    widget.onRelease(event);
                }
            }
            default -> {
                if (words.length > 2) {
                    // Keys go straight to the chosen widget, with no focus, unlike the game, which
                    // sends them to the focused widget; any word but left counts as right.
                    widget.keyPressed(new KeyEvent(words[2].equals("left") ? KeyEvent.LEFT : KeyEvent.RIGHT));
                }
            }
        }
    }
}
