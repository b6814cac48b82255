/*
 * Starts a game client on a given folder through Main.start and keeps everything it prints in a
 * byte buffer. Tests send console lines with run, which marks the buffer, hands the line to Main,
 * then waits on the client thread, so output returns only what that line printed. Work that
 * finishes later, such as a bake, is checked with await, which evaluates its condition on the
 * client thread every 50 ms. The remaining helpers locate widgets on the open screen and files in
 * the generated Gifotem_Totem pack, and build PNG fixtures.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;

/** The game started by the launcher on a clean folder under target/; one per test JVM. */
final class Game {
    final Path dir;
    final Main main;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Byte offset into out where output() starts reading; moved forward by mark().
     */
    private int mark;

    private Game(Path dir) {
        this.dir = dir;
        // The PrintStream flushes automatically, so each printed line reaches the buffer without
        // an explicit flush.
        this.main = Main.start(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** A clean game folder, to put a saved config in before the start. */
    static Path folder(String name) throws IOException {
        Path dir = Path.of("target", "game", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Paths are deleted in reverse sorted order so every file and subfolder goes
                // before the folder that holds it.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        // Creating the config subfolder also creates the game folder, and getParent returns the
        // game folder itself.
        return Files.createDirectories(dir.resolve("config")).getParent();
    }

    static Game start(Path dir) {
        return new Game(dir);
    }

    static Game start(String name) throws IOException {
        return new Game(folder(name));
    }

    Minecraft client() {
        return main.client();
    }

    /** From here on, output() shows what is printed. */
    void mark() {
        mark = out.size();
    }

    /** Handles a console line, lets the client tasks it queued run, and returns what it printed. */
    String run(String line) throws InterruptedException {
        mark();
        main.handle(line);
        onClient(() -> {});
        return output();
    }

    void onClient(Runnable task) {
        // join blocks the test thread until the client thread has run the task.
        client().submit(task).join();
    }

    String output() {
        byte[] bytes = out.toByteArray();
        // Decoding starts at the marked byte, so text printed before the last mark is left out.
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    /** Waits for background work (a bake) to post its result. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 400 tries with 50 ms sleeps give the condition about 20 seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            boolean[] met = new boolean[1];
            // The condition runs on the client thread; its result comes back through a one-element
            // array because a lambda cannot assign a local variable.
            onClient(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out; output so far:\n" + output());
    }

    /** The 1-based number of the open screen's widget with this text, or 0. */
    int widget(String text) {
        List<AbstractWidget> widgets = client().screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).getMessage().getString().equals(text)) {
                // Numbers are 1-based so that 0 can mean no match; widgetAt and the "click" line
                // use the same numbering.
                return i + 1;
            }
        }
        return 0;
    }

    AbstractWidget widgetAt(int number) {
        return client().screen.widgets().get(number - 1);
    }

    void press(String text) throws InterruptedException {
        int number = widget(text);
        assertTrue(number > 0, "no widget \"" + text + "\" on " + client().screen.getTitle().getString());
        run("click " + number);
    }

    Path pack() {
        // The folder name matches the "file/Gifotem_Totem" pack id used in the tests.
        return dir.resolve("resourcepacks/Gifotem_Totem");
    }

    Path texture() {
        return pack().resolve("assets/minecraft/textures/item/totem_of_undying.png");
    }

    Path mcmeta() {
        return pack().resolve("assets/minecraft/textures/item/totem_of_undying.png.mcmeta");
    }

    Collection<String> selected() {
        return client().getResourcePackRepository().getSelectedIds();
    }

    String savedConfig() throws IOException {
        return Files.readString(dir.resolve("config/gifotem.json"));
    }

    static Path png(Path file, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Every pixel gets the same color, so the image is a solid fill.
                image.setRGB(x, y, color.getRGB());
            }
        }
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    static Path resource(String name) {
        // Resolved against the working directory, so tests must run from the module folder.
        return Path.of("src/test/resources", name).toAbsolutePath();
    }
}
