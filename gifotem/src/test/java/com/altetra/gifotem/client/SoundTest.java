/*
 * Starts a game whose saved config already enables a custom sound pointing at a six-second MP3,
 * and checks that the pack gets an Ogg file and a sounds.json entry for it. It walks the Ogg pages
 * to show that the last granule position equals exactly five seconds of samples. It then checks
 * that Reset sound, and later a file that is not an MP3, both leave neither file behind.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SoundTest {
    @Test
    void savedMp3IsCutToFiveSecondsOfOggAndResetOrABadFileLeavesNoSound() throws Exception {
        Path dir = Game.folder("sound");
        Path mp3 = Game.resource("six_seconds.mp3");
        Files.writeString(dir.resolve("config/gifotem.json"),
                new Gson().toJson(Map.of("customSoundEnabled", true, "customSoundPath", mp3.toString())));
        Game game = Game.start(dir);
        Path ogg = game.pack().resolve("assets/gifotem/sounds/totem_use_custom.ogg");
        Path soundsJson = game.pack().resolve("assets/minecraft/sounds.json");
        // The conversion finishes in the background, so the test waits until the pack is selected
        // before reading the files.
        game.await(() -> game.selected().contains("file/Gifotem_Totem"));

        assertTrue(Files.readString(soundsJson).contains("\"gifotem:totem_use_custom\""));
        ByteBuffer pages = ByteBuffer.wrap(Files.readAllBytes(ogg)).order(ByteOrder.LITTLE_ENDIAN);
        // The first page holds the identification header: "OggS", 27 + 1 header bytes, then
        // type 1, "vorbis", version, channels and the sample rate.
        int rate = pages.getInt(28 + 12);
        long lastGranule = 0;
        // Each page is 27 header bytes, then one lacing byte per segment, then a body whose length
        // is the sum of those bytes; the granule of the last page read is kept.
        for (int at = 0; at < pages.limit(); ) {
            assertEquals(0x5367674f, pages.getInt(at));
            int segments = pages.get(at + 26) & 0xff;
            int body = 0;
            for (int i = 0; i < segments; i++) {
                body += pages.get(at + 27 + i) & 0xff;
            }
            lastGranule = pages.getLong(at + 6);
            at += 27 + segments + body;
        }
        // At 48000 Hz, for example, the last granule would have to be 240000, so the sixth second
        // must have been cut.
        assertEquals(5L * rate, lastGranule);

        game.run("/gifotem gui");
        game.press("Reset sound");
        assertFalse(Files.exists(ogg) || Files.exists(soundsJson));
        assertFalse(GifotemClient.getConfig().customSoundEnabled);

        Path notMp3 = Files.writeString(dir.resolve("notes.mp3"), "not an mp3");
        // A one-element array lets the callbacks write back; success writes "none", which ends the
        // wait and then fails the .mp3 check.
        String[] error = new String[1];
        game.onClient(() -> TotemPackManager.applySoundAsync(notMp3.toFile(), () -> error[0] = "none",
                e -> error[0] = e.getMessage()));
        game.await(() -> error[0] != null);
        assertTrue(error[0].contains(".mp3"), error[0]);
        assertFalse(Files.exists(ogg) || Files.exists(soundsJson));
    }
}
