import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The data files: every level of the table loads, and a sheet of each format draws. */
public class DataTest extends Harness {
    /** The tokens of a resource, comments left out. */
    static List<String> tokens(String name) throws Exception {
        InputStream in = DataTest.class.getResourceAsStream("/" + name);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Reads byte by byte until read returns -1 at the end.
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        // ISO-8859-1 maps every byte to one char, so no byte of the file fails to decode.
        String text = bytes.toString("ISO-8859-1");
        List<String> out = new ArrayList<String>();
        for (String line : text.split("\n")) {
            // Anything from # to the end of the line is a comment.
            int hash = line.indexOf('#');
            // A blank or comment-only line splits into one empty token, which the length test
            // drops.
            for (String t : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
                if (t.length() > 0) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    @Test
    public void everyLevelOfTheTableLoadsWithThePlayerWhereItsFilePutsIt() throws Exception {
        int loaded = 0;
        for (int i = 0; i < Game.levelNames.length; i++) {
            // Slots without a name are skipped and not counted toward the 16.
            if (Game.levelNames[i] == null) {
                continue;
            }
            List<String> t = tokens(Game.levelNames[i]);
            // The fourth token is the tile count; each tile takes three tokens.
            int tiles = Integer.parseInt(t.get(3));
            // After the header, the tiles and the type count: the player count, then its x and y.
            int at = 4 + tiles * 3 + 2;
            Harness.play(i);
            // Play (14), or a message over it (15) when a level opens with a tip.
            assertTrue(Game.gameState == 14 || Game.gameState == 15);
            assertEquals(Game.levelModes[i], Game.level.mode);
            PlayerCharacter p = Game.level.player;
            assertEquals(Integer.parseInt(t.get(at)), p.spawnX);
            assertEquals(Integer.parseInt(t.get(at + 1)), p.spawnY);
            assertEquals(tiles, Game.level.tileCount);
            loaded++;
        }
        assertEquals(16, loaded);
    }

    @Test
    public void aSheetOfEachFormatDraws() throws Exception {
        Harness.menu();
        // Gives the game loop time to settle in the menu before drawing into the shared buffers.
        Thread.sleep(100);
        // Run-length tiles and byte-per-pixel decals draw palette indices into the strip buffer.
        Graphics2 g = new Graphics2(64, 64);
        java.util.Arrays.fill(Renderer.screenBuffer, 0);
        Game.renderers[0].drawFrameBehind(2, 0, 0, 0, g, 0);
        // The expected value is the colour packed 5-5-5: 0x6b >> 3 = 13, 0x4a >> 3 = 9, 0x2a >> 3
        // = 5, so 13 << 10 | 9 << 5 | 5.
        assertEquals(0x6b4a2a >> 19 << 10 | (0x4a >> 3) << 5 | 0x2a >> 3, Game.colorLut[Renderer.screenBuffer[15 * 64 + 15]]);
        assertEquals(0, Renderer.screenBuffer[16]);
        Game.renderers[1].drawFrameClipped(2, 30, 30, 0, g, 0);
        // Only the low 16 bits of the buffer entry index the colour table.
        assertEquals(0x2f4f6f >> 19 << 10 | (0x4f >> 3) << 5 | 0x6f >> 3, Game.colorLut[Renderer.screenBuffer[30 * 64 + 30] & 0xFFFF]);
        // The glow sheet is baked into 30 cells of its first frame, in the five shade colours.
        Renderer glow = Game.renderers[2];
        // 30 cells of 8 pixels each.
        assertEquals(8 * 30, glow.images[0].getWidth());
        int[] argb = new int[1];
        // x 96 is cell 12; with 30 cells in five colours, six each, cell 12 starts colour 2.
        glow.images[0].getRGB(argb, 0, 1, 6 * 8 * 2, 0, 1, 1);
        assertEquals(Game.shadeRows[2], argb[0] & 0xFFFFFF);
        // An image frame mirrored and cut at the left edge shows its first columns: red, green, blue.
        Renderer mirrored = new Renderer();
        mirrored.images = new javax.microedition.lcdui.Image[] {javax.microedition.lcdui.Image.createRGBImage(
            new int[] {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF}, 4, 1, false)};
        mirrored.widths = new short[] {4};
        mirrored.heights = new short[] {1};
        mirrored.frameCount = 1;
        int c = 0;
        // The game loop clears the screen now and then, so a draw may be lost.
        for (int i = 0; i < 3 && c != 0xFF0000; i++) {
            mirrored.drawFrameClipped(0, -1, 0, 1, g, 0);
            c = Harness.pixel(0, 0);
        }
        assertEquals(0xFF0000, c);
        assertEquals(0x0000FF, Harness.pixel(2, 0));
        // Atlases come from PNGs: the minimap frame of sheet 9 is drawn at (200, 1) in play.
        assertEquals(28, Game.renderers[9].frameCount);
        Harness.play(0);
        Harness.closeMessages();
        assertEquals(0xC8C8C8, Harness.pixel(200, 1));
    }
}
