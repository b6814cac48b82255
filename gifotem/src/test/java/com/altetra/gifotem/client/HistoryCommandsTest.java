/*
 * Tests /gifotem recent, use and clear against one shared game. Before each test, two 4×4 solid
 * PNGs are rewritten and set as the whole history. use and clear write files in the background, so
 * each use is followed by waiting for its "applied" message; only then are the selected packs, the
 * texture, the history order and the saved config checked. The last test runs several commands
 * inside a single client task, so they see one bake still in progress and are refused.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HistoryCommandsTest {
    private static Game game;
    private static GifotemConfig config;
    private Path first;
    private Path second;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("history");
        config = GifotemClient.getConfig();
    }

    @BeforeEach
    void twoImages() throws Exception {
        // The images and the history are reset before each test because use and the missing-file
        // case reorder or shrink the history.
        first = Game.png(game.dir.resolve("first.png"), 4, 4, Color.RED);
        second = Game.png(game.dir.resolve("second.png"), 4, 4, Color.BLUE);
        config.history = new ArrayList<>(List.of(first.toString(), second.toString()));
    }

    private void use(int number, Path image) throws Exception {
        game.run("/gifotem use " + number);
        // Waits until the bake reports success, naming the file that was applied.
        game.await(() -> game.output().contains("applied \"" + image.getFileName() + "\""));
    }

    @Test
    void recentListsTheHistoryAndUseAppliesAnEntry() throws Exception {
        config.history.clear();
        // With an empty history, recent prints a placeholder; twoImages is then called directly to
        // restore the two entries.
        assertTrue(game.run("/gifotem recent").contains("no saved images/GIFs yet"));
        twoImages();
        String recent = game.run("/gifotem recent");
        assertTrue(recent.contains("1.§r first.png\n") && recent.contains("2.§r second.png\n"), recent);

        // Another pack selected above ours: applying moves ours back to the top.
        Path other = Files.createDirectories(game.dir.resolve("resourcepacks/Other"));
        // A second pack is created and the repository reloaded so it can be selected after ours,
        // which puts ours below it.
        Files.writeString(other.resolve("pack.mcmeta"), "{}");
        game.onClient(() -> {
            game.client().getResourcePackRepository().reload();
            game.client().getResourcePackRepository().setSelected(List.of("vanilla", "file/Gifotem_Totem", "file/Other"));
        });
        use(2, second);
        // After use, our pack is moved to the end of the selected list, after Other.
        assertEquals(List.of("vanilla", "file/Other", "file/Gifotem_Totem"), List.copyOf(game.selected()));
        assertTrue(Files.isRegularFile(game.texture()));
        // The applied entry moves to the front of the history.
        assertEquals(List.of(second.toString(), first.toString()), config.history);
        assertTrue(config.enabled);
        assertEquals(second.toString(), config.imagePath);
        assertTrue(game.savedConfig().contains("second.png"));

        // With two entries, number 3 is out of range.
        assertTrue(game.run("/gifotem use 3").contains("[error] §cCustom Totem:§r no such entry"));

        // first.png is now entry 2; because its file is gone, use reports it and drops it from the
        // history and the saved config.
        Files.delete(first);
        assertTrue(game.run("/gifotem use 2").contains("no longer exists on disk"));
        assertEquals(List.of(second.toString()), config.history);
        assertFalse(game.savedConfig().contains("first.png"));
    }

    @Test
    void clearDropsThePackButKeepsHistoryAndSound() throws Exception {
        use(1, first);
        config.customSoundPath = "/sound.mp3";
        // clear has to deselect the pack, delete its folder and disable the feature, while the
        // history and the custom sound path stay in the saved config.
        assertTrue(game.run("/gifotem clear").contains("restored the vanilla"));
        assertFalse(game.selected().contains("file/Gifotem_Totem"));
        assertFalse(Files.exists(game.pack()));
        assertFalse(config.enabled);
        assertNull(config.imagePath);
        assertEquals(2, config.history.size());
        assertTrue(game.savedConfig().contains("\"enabled\": false") && game.savedConfig().contains("/sound.mp3"));
    }

    @Test
    void aSecondApplyAndClearAreRefusedWhileOneBakes() throws Exception {
        // Presetting imagePath to second.png lets the test see that the refused clear left it
        // unchanged.
        config.enabled = true;
        config.imagePath = second.toString();
        String[] imageAfterClear = new String[1];
        game.mark();
        // All three commands run inside one client task, so the first bake cannot finish before
        // the second use and the clear are tried.
        game.onClient(() -> {
            game.main.execute("/gifotem use 1");
            game.main.execute("/gifotem use 2");
            game.main.execute("/gifotem clear");
            imageAfterClear[0] = config.imagePath;
        });
        assertTrue(game.output().contains("failed to process that file: Already applying an image"));
        assertTrue(game.output().contains("failed to reset: Still applying a previous image"));
        // Read in the same task, before the bake posts its result, so the value is still the one
        // set before the commands.
        assertEquals(second.toString(), imageAfterClear[0]);
        game.await(() -> game.output().contains("applied \"first.png\""));
        // Once the first bake finishes, imagePath points to first.png.
        assertEquals(first.toString(), config.imagePath);
    }
}
