/*
 * Tests GifotemConfig directly, without commands: how remember bounds and orders the history, and
 * that load falls back to defaults when the file is truncated JSON. A game is started only so that
 * a config folder exists to write the broken file into.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GifotemConfigTest {
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("config");
    }

    @Test
    void rememberKeepsTheLatest25WithoutDuplicates() {
        GifotemConfig config = new GifotemConfig();
        for (int i = 1; i <= 30; i++) {
            config.remember("/image" + i + ".png");
        }
        // After 30 entries the history is image30 down to image6; remembering image10 again moves
        // it to the front instead of adding a copy, so the size stays 25 and image6 stays last.
        config.remember("/image10.png");
        assertEquals(25, config.history.size());
        assertEquals(List.of("/image10.png", "/image30.png", "/image29.png"), config.history.subList(0, 3));
        assertEquals("/image6.png", config.history.get(24));
        assertEquals(1, config.history.stream().filter("/image10.png"::equals).count());
    }

    @Test
    void malformedFileLoadsAsDefaults() throws Exception {
        // The history array is left open, so the JSON cannot be parsed.
        Files.writeString(game.dir.resolve("config/gifotem.json"), "{\"enabled\": true, \"history\": [");
        GifotemConfig config = GifotemConfig.load();
        // The defaults are disabled, a fallback of 2 ticks and an empty history.
        assertEquals(List.of(false, 2, List.of()), List.of(config.enabled, config.fallbackFrameTimeTicks, config.history));
        assertNull(config.imagePath);
    }
}
