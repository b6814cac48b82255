/*
 * Checks the /gifotem chat commands against one game started in its own folder, sending each
 * command through Game.run and comparing the printed chat lines. The config object from
 * GifotemClient is shared by all tests and its fields are set directly before a command reads
 * them. Frame time is checked twice: in the saved config file, and in the frame times written to
 * the generated texture metadata after a GIF without delays is applied.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandsTest {
    private static Game game;
    private static GifotemConfig config;

    @BeforeAll
    static void start() throws Exception {
        // Game.start deletes and recreates target/game/commands, so no config or pack from an
        // earlier run is loaded.
        game = Game.start("commands");
        config = GifotemClient.getConfig();
    }

    @Test
    void helpAndStatus() throws Exception {
        List<String> help = game.run("/gifotem").lines().toList();
        // The help text is eight lines, and the frametime usage is the last of them, at index 7.
        assertEquals(8, help.size());
        assertTrue(help.get(7).contains("/gifotem frametime <ticks>"), help.toString());

        // These fields are set directly rather than through commands, so status has to print them
        // as given: a null imagePath shows as "(none)" and the two history entries give "Saved
        // images/GIFs: 2".
        config.enabled = false;
        config.imagePath = null;
        config.fallbackFrameTimeTicks = 7;
        config.history = new ArrayList<>(List.of("/a.png", "/b.gif"));
        config.customSoundEnabled = true;
        config.customSoundPath = "/sound.mp3";
        assertEquals(List.of(
                "[Chat] §6Custom Totem status§r",
                "[Chat] Enabled: false",
                "[Chat] Image: (none)",
                "[Chat] Saved images/GIFs: 2",
                "[Chat] Fallback frame time: 7 ticks",
                "[Chat] Custom sound: /sound.mp3"), game.run("/gifotem status").lines().toList());
    }

    @Test
    void pickWithoutADisplayReportsTheSelectionCancelled() throws Exception {
        assertTrue(game.run("/gifotem pick").contains("opening file picker"));
        // Only the "opening file picker" line comes back from run; the cancellation is printed
        // later, so the test polls for it.
        game.await(() -> game.output().contains("selection cancelled"));
    }

    @Test
    void frameTimeIsSavedWithinOneToHundredAndTimesGifFramesWithoutDelay() throws Exception {
        game.run("/gifotem frametime 5");
        assertTrue(game.savedConfig().contains("\"fallbackFrameTimeTicks\": 5"));
        // Because this GIF has no delays, both frames should get the fallback of 5 ticks; the
        // index 1 line has no trailing comma because it is the last entry.
        config.history = new ArrayList<>(List.of(Game.resource("red_blue_no_delay.gif").toString()));
        game.run("/gifotem use 1");
        game.await(() -> game.output().contains("applied \"red_blue_no_delay.gif\""));
        String mcmeta = Files.readString(game.mcmeta());
        assertTrue(mcmeta.contains("{ \"index\": 0, \"time\": 5 },\n") && mcmeta.contains("{ \"index\": 1, \"time\": 5 }\n"), mcmeta);

        // Values outside 1..100 are rejected by the argument parser with its own error, and the
        // stored value stays at 5.
        assertEquals("[Chat] [error] Integer must not be less than 1, found 0\n", game.run("/gifotem frametime 0"));
        assertEquals("[Chat] [error] Integer must not be more than 100, found 101\n", game.run("/gifotem frametime 101"));
        assertEquals(5, config.fallbackFrameTimeTicks);
    }
}
