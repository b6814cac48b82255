/*
 * Calls TotemTextureBaker.bake directly into the client's resource-pack folder with a default
 * GifotemConfig, then reads the texture and its .mcmeta back through Game. One test checks that a
 * GIF becomes frames stacked vertically, with equal neighbouring frames merged and their delays
 * added, and that a still image gives one frame with no .mcmeta. The other checks the scaling of
 * an image wider than 512.
 */
package com.altetra.gifotem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TotemTextureBakerTest {
    private static Game game;
    private static Path packs;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("bake");
        packs = game.client().getResourcePackDirectory();
    }

    private BufferedImage texture() throws Exception {
        return ImageIO.read(game.texture().toFile());
    }

    @Test
    void gifBecomesASheetWithMergedFrameTimesAndAStillImageOneFrame() throws Exception {
        TotemTextureBaker.bake(packs, Game.resource("red_red_blue.gif").toFile(), new GifotemConfig());
        BufferedImage sheet = texture();
        // Two 4×4 frames stacked give a 4×8 sheet, and row 4 is the first row of the blue frame.
        assertEquals(List.of(4, 8, Color.RED.getRGB(), Color.BLUE.getRGB()),
                List.of(sheet.getWidth(), sheet.getHeight(), sheet.getRGB(0, 0), sheet.getRGB(0, 4)));
        // Delays of 10, 10 and 15 hundredths: the two red frames merge into 4 ticks, blue is 3.
        assertEquals("""
                {
                  "animation": {
                    "interpolate": false,
                    "frames": [
                      { "index": 0, "time": 4 },
                      { "index": 1, "time": 3 }
                    ]
                  }
                }
                """, Files.readString(game.mcmeta()));

        TotemTextureBaker.bake(packs, Game.png(game.dir.resolve("still.png"), 6, 6, Color.RED).toFile(), new GifotemConfig());
        assertEquals(List.of(6, 6), List.of(texture().getWidth(), texture().getHeight()));
        // The GIF bake above left an .mcmeta, so its absence here shows that baking a still image
        // removes it.
        assertFalse(Files.exists(game.mcmeta()));
    }

    @Test
    void imageOver512IsScaledIntoA512Tile() throws Exception {
        TotemTextureBaker.bake(packs, Game.png(game.dir.resolve("wide.png"), 600, 300, Color.RED).toFile(), new GifotemConfig());
        BufferedImage tile = texture();
        // 600×300 scales by 512/600 to 512×256 and is centred vertically, so rows 128 to 383 are
        // red while row 0 stays fully transparent.
        assertEquals(List.of(512, 512, 0, Color.RED.getRGB()),
                List.of(tile.getWidth(), tile.getHeight(), tile.getRGB(0, 0), tile.getRGB(0, 256)));
    }
}
