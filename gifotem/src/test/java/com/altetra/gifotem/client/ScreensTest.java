/*
 * Drives a running game client through the mod's menu button and settings screens, checking both
 * the placement and labels of widgets and what the presses do to the shared config, the pack
 * folder and the saved config file. All tests share one game, started once in start(), and one
 * config object from GifotemClient, so each test that depends on history, enabled or imagePath
 * sets those fields itself instead of relying on test order. history() writes green 4×4 PNGs and
 * stores their paths in the config, and label() reads a widget's text by index.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

class ScreensTest {
    private static Game game;
    private static GifotemConfig config;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("screens");
        // Later assertions read this same object after button presses, so the tests treat it as
        // the config the mod itself changes.
        config = GifotemClient.getConfig();
    }

    private List<Path> history(String... names) throws Exception {
        List<Path> images = new ArrayList<>();
        for (String name : names) {
            images.add(Game.png(game.dir.resolve(name), 4, 4, Color.GREEN));
        }
        // Stream.toList() gives an unmodifiable list, so it is copied into an ArrayList; the
        // forget test needs the mod to remove entries from it.
        config.history = new ArrayList<>(images.stream().map(Path::toString).toList());
        return images;
    }

    /**
     * Index 4 is where the settings test finds the history entry label; the tests treat 0 from
     * widget() as no such widget and anything above 0 as found.
     */
    private String label(int number) {
        return game.widgetAt(number).getMessage().getString();
    }

    @Test
    void guiCommandOpensTheSettingsOverTheOpenScreenAndDoneReturnsToIt() throws Exception {
        game.run("pause");
        Screen pause = game.client().screen;
        game.run("/gifotem gui");
        assertInstanceOf(GifotemScreen.class, game.client().screen);
        game.press("Done");
        assertSame(pause, game.client().screen);
    }

    @Test
    void titleAndPauseMenusGetTheButtonUnderTheirLowestWideRow() throws Exception {
        game.onClient(() -> game.client().setScreen(new TitleScreen()));
        AbstractWidget options = game.widgetAt(game.widget("Options..."));
        AbstractWidget button = game.widgetAt(game.widget("Custom Totem"));
        // On the title screen the button sits 24 below Options at the same x, with a fixed 200×20
        // size.
        assertEquals(List.of(options.getX(), options.getY() + 24, 200, 20),
                List.of(button.getX(), button.getY(), button.getWidth(), button.getHeight()));

        game.run("pause");
        options = game.widgetAt(game.widget("Options..."));
        AbstractWidget disconnect = game.widgetAt(game.widget("Disconnect"));
        button = game.widgetAt(game.widget("Custom Totem"));
        // In the pause menu the width instead runs from the left edge of Options to the right edge
        // of Disconnect.
        assertEquals(List.of(options.getX(), options.getY() + 24, disconnect.getX() + disconnect.getWidth() - options.getX()),
                List.of(button.getX(), button.getY(), button.getWidth()));

        game.press("Custom Totem");
        assertInstanceOf(GifotemScreen.class, game.client().screen);
        // Once the settings screen is open, no Custom Totem button is on it.
        assertEquals(0, game.widget("Custom Totem"));
    }

    @Test
    void settingsScreenNavigatesHistoryAppliesAndResets() throws Exception {
        List<Path> images = history("a.png", "b.png", "c.png");
        config.enabled = false;
        config.imagePath = null;
        game.run("/gifotem gui");
        // With the mod disabled and no image path, the in-hand editor button starts inactive.
        assertFalse(game.widgetAt(game.widget("Edit in-hand view")).active);
        assertEquals("1/3: a.png", label(4));
        // Navigation wraps: "<" from 1/3 goes to 3/3, then two ">" presses go 3 to 1 to 2.
        game.press("<");
        assertEquals("3/3: c.png", label(4));
        game.press(">");
        game.press(">");
        assertEquals("2/3: b.png", label(4));

        game.press("Use selected");
        // Applying runs in the background, so the test waits for the status label instead of
        // checking at once.
        game.await(() -> game.widget("Now: b.png, vanilla sound") > 0);
        assertTrue(Files.isRegularFile(game.texture()));
        assertEquals(images.get(1).toString(), config.imagePath);
        // The applied entry moves to the front of the history, so b.png becomes 1/3 while the
        // count stays 3.
        assertEquals("1/3: b.png", label(4));
        assertTrue(game.widgetAt(game.widget("Edit in-hand view")).active);

        // Reset deletes the pack and disables the mod but keeps all three history entries.
        game.press("Reset totem");
        assertFalse(Files.exists(game.pack()));
        assertFalse(config.enabled);
        assertEquals(3, config.history.size());
        assertTrue(game.widget("Now: vanilla totem, vanilla sound") > 0);
    }

    @Test
    void forgettingTheActiveEntryClearsThePack() throws Exception {
        List<Path> images = history("x.png", "y.png");
        config.enabled = true;
        config.imagePath = images.get(1).toString();
        game.run("/gifotem gui");
        game.press("Use selected");
        game.await(() -> game.widget("Now: y.png, vanilla sound") > 0);

        // Pressing X on the applied entry removes it from the history and also turns the mod off,
        // deselects the pack and saves the config without it.
        game.press("X");
        assertEquals(List.of(images.get(0).toString()), config.history);
        assertFalse(config.enabled);
        assertNull(config.imagePath);
        assertFalse(Files.exists(game.pack()));
        assertFalse(game.selected().contains("file/Gifotem_Totem"));
        assertTrue(game.savedConfig().contains("x.png") && !game.savedConfig().contains("y.png"));
    }

    @Test
    void transformEditorRewritesTheModelAndResetRestoresIt() throws Exception {
        history("held.png");
        config.enabled = true;
        config.imagePath = config.history.get(0);
        game.run("/gifotem gui");
        game.press("Use selected");
        game.await(() -> game.widget("Now: held.png, vanilla sound") > 0);
        game.press("Edit in-hand view");
        assertInstanceOf(GifotemTransformScreen.class, game.client().screen);

        Path model = game.pack().resolve("assets/minecraft/models/item/totem_of_undying.json");
        // The right-arrow key is sent to the widget found by its "Offset X: 0.00" label.
        game.run("key " + game.widget("Offset X: 0.00") + " right");
        // One key step is 1/192 of the 16-wide range.
        assertEquals(16.0 / 192, config.handOffsetX, 1e-9);
        // 1.13 + 16/192 ≈ 1.2133 is written to the model with three decimals as 1.213, while the
        // saved config keeps 0.083 and the label shows 0.08.
        assertTrue(Files.readString(model).contains("\"translation\": [1.213, 3.2, 1.13]"));
        assertTrue(game.savedConfig().contains("\"handOffsetX\": 0.083"));
        assertTrue(game.widget("Offset X: 0.08") > 0);

        game.press("Reset");
        assertEquals(0.0, config.handOffsetX);
        assertTrue(Files.readString(model).contains("\"translation\": [1.13, 3.2, 1.13]"));
        assertTrue(game.widget("Offset X: 0.00") > 0);
    }
}
