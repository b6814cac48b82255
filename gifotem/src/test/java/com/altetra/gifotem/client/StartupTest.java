/*
 * Writes a config that enables a red 8×8 PNG before the game starts, then checks the pack's
 * pack.mcmeta format range, its pack.png, its selection and the baked texture. It then fires the
 * client-started event again with the config pointing at a missing file, and checks that no
 * texture appears and that the config keeps both its enabled flag and its path.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

class StartupTest {
    @Test
    void startWritesThePackAndReappliesTheSavedImageButNotAGoneOne() throws Exception {
        Path dir = Game.folder("startup");
        Path image = Game.png(dir.resolve("saved.png"), 8, 8, Color.RED);
        Files.writeString(dir.resolve("config/gifotem.json"),
                new Gson().toJson(Map.of("enabled", true, "imagePath", image.toString())));

        Game game = Game.start(dir);

        String mcmeta = Files.readString(game.pack().resolve("pack.mcmeta"));
        assertTrue(mcmeta.contains("\"min_format\": [84, 0]") && mcmeta.contains("\"max_format\": [104, 0]"), mcmeta);
        assertTrue(Files.isRegularFile(game.pack().resolve("pack.png")));
        game.await(() -> game.selected().contains("file/Gifotem_Totem"));
        assertTrue(Files.isRegularFile(game.texture()));

        // The next start finds the saved image gone: nothing is baked and the config stays.
        game.run("/gifotem clear");
        GifotemConfig config = GifotemClient.getConfig();
        config.enabled = true;
        config.imagePath = dir.resolve("gone.png").toString();
        // Calling the event's invoker runs every registered start listener again on the client
        // thread, just as a real start would.
        game.onClient(() -> ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(game.client()));
        // A fixed wait is used because there is nothing to await when the expected result is that
        // no file appears.
        game.run("wait 0.3");
        assertFalse(Files.exists(game.texture()));
        assertTrue(config.enabled);
        assertEquals(dir.resolve("gone.png").toString(), config.imagePath);
    }
}
