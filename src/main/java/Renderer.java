import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    public short[] widths = null;
    public short[] heights = null;
    public short[] xOffsets;
    public short[] yOffsets;
    public short[][] minX;
    public short[][] maxX;
    public int[] rowOffsets;
    private boolean[] useAlpha;
    public byte[] pixels;
    public short paletteOffset;
    public int rows;
    public int cols;
    public Image image;
    public Image[] images;
    public int frameCount = 0;
    /**
     * Maps a flip value to a drawRegion transform in the image paths, so a flip value passed to
     * them must be below 12.
     */
    public static int[] flipModes = new int[] { 0, 2, 1, 3, 5, 4, 7, 7, 6, 5, 7, 5 };
    /**
     * Each entry packs a palette index in the low 16 bits and an additive 15-bit colour in the
     * high 16 bits. A zero low half means empty. Draws index it as x + y * viewWidth, so viewWidth
     * * viewHeight must not exceed 9600.
     */
    public static int[] screenBuffer = new int[9600];
    public static int[] spareBuffer = null;
    /**
     * ORed into every pixel the software paths write.
     */
    public static int colorTint;
    public int maxWidth;
    public int maxHeight;
    {
        this.pixels = null;
        this.minX = null;
        this.maxX = null;
    }

    /**
     * Frame data is stored back to back, and rowOffsets holds each frame's start. Example: byte
     * lengths 40, 24 and 16 give offsets 0, 40 and 64 and an 80-byte pixel array.
     */
    public final void loadSheet(final String s) {
        int n = 0;
        Game.openData(s);
        this.cols = Game.readByte();
        this.rows = Game.readInt();
        if (this.rows != 0) {
            this.paletteOffset = Game.paletteBase;
            Game.skip(this.cols * this.rows);
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.rowOffsets = new int[this.frameCount];
        this.useAlpha = new boolean[this.frameCount];
        this.maxWidth = 0;
        this.maxHeight = 0;
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = (short) Game.readShort();
            this.heights[i] = (short) Game.readShort();
            if (this.maxWidth < this.widths[i]) {
                this.maxWidth = this.widths[i];
            }
            if (this.maxHeight < this.heights[i]) {
                this.maxHeight = this.heights[i];
            }
            this.rowOffsets[i] = n;
            n += Game.readInt();
            final byte byte1 = Game.readByte();
            this.useAlpha[i] = (byte1 == 1);
            Game.readByte();
            Game.readByte();
        }
        this.pixels = new byte[n];
        Game.readInto(this.pixels);
        Game.closeData();
        System.gc();
    }

    /**
     * Reuses widths, heights, rowOffsets and useAlpha from an earlier load without reallocating
     * them, so those arrays must already hold at least frameCount entries.
     */
    public final void loadSheetCompact(final String s) {
        int n = 0;
        Game.openData(s);
        this.cols = Game.readByte();
        this.rows = Game.readInt();
        if (this.rows != 0) {
            // Game.paletteBase is zeroed only for the skip and restored afterwards; this sheet's
            // paletteOffset is 0.
            final short paletteBase = Game.paletteBase;
            this.paletteOffset = 0;
            Game.paletteBase = 0;
            Game.skip(this.cols * this.rows);
            Game.paletteBase = paletteBase;
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.maxWidth = 0;
        this.maxHeight = 0;
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = (short) Game.readShort();
            this.heights[i] = (short) Game.readShort();
            if (this.maxWidth < this.widths[i]) {
                this.maxWidth = this.widths[i];
            }
            if (this.maxHeight < this.heights[i]) {
                this.maxHeight = this.heights[i];
            }
            this.rowOffsets[i] = n;
            n += Game.readInt();
            final byte byte1 = Game.readByte();
            this.useAlpha[i] = (byte1 == 1);
            Game.readByte();
            Game.readByte();
        }
        this.pixels = new byte[n];
        Game.readInto(this.pixels);
        Game.closeData();
        System.gc();
    }

    /**
     * One byte per pixel; frame i spans widths[i] * heights[i] bytes from rowOffsets[i]. When b is
     * true, only frame sizes and offsets are kept. When b2 is true, the data is read through
     * openInternal instead of openData.
     */
    private void loadSheetInternal(final String s, final boolean b, final boolean b2) {
        int n = 0;
        if (b2) {
            Game.openInternal(s);
        } else {
            Game.openData(s);
        }
        this.cols = Game.readByte();
        this.rows = Game.readInt();
        if (this.rows != 0) {
            this.paletteOffset = Game.paletteBase;
            Game.skip(this.cols * this.rows);
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.rowOffsets = new int[this.frameCount];
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = (short) Game.readShort();
            this.heights[i] = (short) Game.readShort();
            Game.skipHeader();
            this.xOffsets[i] = (short) Game.readShort();
            this.yOffsets[i] = (short) Game.readShort();
            this.rowOffsets[i] = n;
            n += this.widths[i] * this.heights[i];
        }
        this.pixels = new byte[n];
        Game.readInto(this.pixels);
        // font images: this colour index is treated as transparent
        int n2 = -1;
        if (s.equals("font.img")) {
            n2 = 3;
        } else if (s.equals("font_spell.img")) {
            n2 = 2;
        }
        if (n2 != -1) {
            // 0 is the value the draw loops skip.
            for (int j = 0; j < n; ++j) {
                if (this.pixels[j] == n2) {
                    this.pixels[j] = 0;
                }
            }
        }
        if (b) {
            this.pixels = null;
        }
        Game.closeData();
        System.gc();
    }

    /**
     * Pixels here take two bytes each, so rowOffsets are byte positions at twice the pixel count.
     * Example: frames of 8x8 and 6x6 give offsets 0 and 128 and a 200-byte array. Both frames are
     * then baked into strip images and the raw pixels are dropped.
     */
    public final void loadFontSheet(final String s) {
        Game.openData(s);
        this.cols = Game.readByte();
        this.rows = Game.readInt();
        for (int n3 = this.cols * this.rows, i = 0; i < n3; ++i) { Game.readInt(); }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.rowOffsets = new int[this.frameCount];
        int numPixels = 0;
        for (int j = 0; j < this.frameCount; ++j) {
            this.widths[j] = (short) Game.readShort();
            this.heights[j] = (short) Game.readShort();
            Game.skipHeader();
            this.xOffsets[j] = (short) Game.readShort();
            this.yOffsets[j] = (short) Game.readShort();
            this.rowOffsets[j] = numPixels << 1;
            numPixels += this.widths[j] * this.heights[j];
        }
        this.pixels = new byte[numPixels << 1];
        Game.readInto(this.pixels);
        this.images = new Image[this.frameCount];
        // Frame 0 becomes a strip of 30 cells side by side. For each of the 5 shadeRows colours it
        // holds levels 4, 6, 8, 10, 12, then 15.
        int n5 = this.widths[0] * 5 * 6;
        int n6 = 0;
        final int[] array = new int[n5 * this.heights[0]];
        for (int k = 0; k < 5; ++k) {
            for (int l = 0; l < 6; ++l) {
                if (l == 5) {
                    this.renderFont(0, 15, n6, 0, Game.shadeRows[k], array, n5);
                } else if (l == 0) {
                    this.renderFont(0, 4, n6, 0, Game.shadeRows[k], array, n5);
                } else {
                    this.renderFont(0, l + 2 << 1, n6, 0, Game.shadeRows[k], array, n5);
                }
                n6 += this.widths[0];
            }
        }
        this.images[0] = Image.createRGBImage(array, n5, this.heights[0], true);
        System.gc();
        // Frame 1 gets 7 cells per colour, at levels 2, 4, 6, 8, 10, 12, then 15, for 35 cells.
        int n8 = this.widths[1] * 5 * 7;
        int n9 = 0;
        final int[] array2 = new int[n8 * this.heights[1]];
        for (int n10 = 0; n10 < 5; ++n10) {
            for (int n11 = 0; n11 < 7; ++n11) {
                if (n11 == 6) {
                    this.renderFont(1, 15, n9, 0, Game.shadeRows[n10], array2, n8);
                } else {
                    this.renderFont(1, n11 + 1 << 1, n9, 0, Game.shadeRows[n10], array2, n8);
                }
                n9 += this.widths[1];
            }
        }
        this.images[1] = Image.createRGBImage(array2, n8, this.heights[1], true);
        System.gc();
        this.pixels = null;
        Game.closeData();
        System.gc();
    }

    public final void loadFromBytes(final byte[] array, final String s) {
        // Byte 4 is the frame count, from 0 to 255. Each frame then takes 8 bytes from offset 5:
        // little-endian x, y, width and height, so frame j starts at 5 + 8 * j.
        this.frameCount = (array[4] & 0xFF);
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.rowOffsets = null;
        int i = 5;
        for (int j = 0; j < this.frameCount; ++j) {
            this.xOffsets[j] = (short) (array[i] & 0xFF | (array[i + 1] & 0xFF) << 8);
            i += 2;
            this.yOffsets[j] = (short) (array[i] & 0xFF | (array[i + 1] & 0xFF) << 8);
            i += 2;
            this.widths[j] = (short) (array[i] & 0xFF | (array[i + 1] & 0xFF) << 8);
            i += 2;
            this.heights[j] = (short) (array[i] & 0xFF | (array[i + 1] & 0xFF) << 8);
            i += 2;
        }
        // A missing or unreadable image leaves image null instead of throwing. With pixels and
        // images null, drawFrameClipped falls back to drawFrame on this image.
        try {
            if (s != null) {
                this.image = Image.createImage("/" + s);
            }
        } catch (Exception ex2) {
            this.image = null;
        }
        this.pixels = null;
    }

    public final void loadImageFile(final String s) {
        try {
            this.image = Image.createImage("/" + s);
        } catch (Exception ex) {
            this.image = null;
        }
        this.pixels = null;
    }

    /**
     * Zeroes every other pixel so those become fully transparent, keeping the first pixel. With an
     * even width, the extra toggle per row shifts each row by one pixel, giving a checkerboard.
     * Any failure leaves image null.
     */
    public final void applyCheckerboard() {
        try {
            final int width = this.image.getWidth();
            int n = this.image.getHeight();
            final int[] rgb = new int[width * n];
            this.image.getRGB(rgb, 0, width, 0, 0, width, n);
            boolean b = true;
            int n2 = 0;
            while (n > 0) {
                --n;
                for (int n3 = width; n3 > 0; ) {
                    try {
                        --n3;
                        if (!b) {
                            rgb[n2] = 0;
                        }
                        b = !b;
                        ++n2;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                b = !b;
            }
            final int width2 = this.image.getWidth();
            final int height = this.image.getHeight();
            // The old image is released before the new one is built, so both are never held at the
            // same time.
            this.image = null;
            System.gc();
            this.image = Image.createRGBImage(rgb, width2, height, true);
            System.gc();
        } catch (Exception ex2) {
            this.image = null;
        }
        this.pixels = null;
        this.images = null;
    }

    /**
     * Records the first and last non-zero column of each frame row for drawFrameAdditive. A row
     * with no non-zero pixel ends with both set to width - 1.
     */
    public final void loadWithBounds(final String s) {
        loadSheetInternal(s, false, false);
        this.minX = new short[this.frameCount][];
        this.maxX = new short[this.frameCount][];
        for (int i = 0; i < this.frameCount; ++i) {
            this.minX[i] = new short[this.heights[i]];
            this.maxX[i] = new short[this.heights[i]];
            for (int j = 0; j < this.heights[i]; ++j) {
                int n = 0;
                int n2 = this.widths[i] - 1;
                while (n < n2 && this.pixels[this.rowOffsets[i] + n + j * this.widths[i]] == 0) {
                    ++n;
                }
                while (n < n2 && this.pixels[this.rowOffsets[i] + n2 + j * this.widths[i]] == 0) {
                    --n2;
                }
                this.minX[i][j] = (short) n;
                this.maxX[i][j] = (short) n2;
            }
        }
        // Values above 1 are scaled by 7 modulo 256, so 40 becomes 24. Bytes of 128 or more read
        // as negative and stay unchanged.
        for (int n3 = 0; n3 < this.pixels.length; ++n3) {
            if (this.pixels[n3] > 1) {
                this.pixels[n3] = (byte) (this.pixels[n3] * 7 & 0xFF);
            }
        }
    }

    /**
     * n4 goes straight to drawRegion as its transform; anchor 20 is TOP | LEFT.
     */
    public final void drawFrame(final int n, final int n2, final int n3, final int n4) {
        Game.backBuffer.drawRegion(this.image, this.xOffsets[n], this.yOffsets[n], this.widths[n], this.heights[n], n4, n2, n3, 20);
    }

    /**
     * Position is in world coordinates and is drawn relative to the view. In the byte path, bit 0
     * of n4 mirrors horizontally and bit 1 mirrors vertically; n5 picks a colour variant.
     */
    public final void drawFrameClipped(final int n, int n2, int n3, final int n4, final Graphics2 graphics2, final int n5) {
        n2 -= graphics2.viewX;
        n3 -= graphics2.viewY;
        if (this.pixels == null && this.images == null) {
            this.drawFrame(n, n2, n3, n4);
            return;
        }
        int n6 = this.widths[n];
        int n7 = this.heights[n];
        int n8 = 0;
        int n9 = 0;
        // Clipping the left or top edge moves the source start n8 or n9 into the frame instead of
        // writing outside the buffer.
        if (n2 < 0) {
            n8 = -n2;
            n6 += n2;
            n2 = 0;
            if (n6 <= 0) {
                return;
            }
        }
        if (n3 < 0) {
            n9 = -n3;
            n7 += n3;
            n3 = 0;
            if (n7 <= 0) {
                return;
            }
        }
        if (n2 + n6 > graphics2.viewWidth && (n6 = graphics2.viewWidth - n2) <= 0) {
            return;
        }
        if (n3 + n7 > graphics2.viewHeight && (n7 = graphics2.viewHeight - n3) <= 0) {
            return;
        }
        if (this.images != null && this.pixels == null && this.images[n] != null) {
            // The region is taken before the transform, so a flip reflects the clipped offset.
            if ((n4 & 0x1) != 0x0) {
                n8 = this.widths[n] - n8 - n6;
            }
            if ((n4 & 0x2) != 0x0) {
                n9 = this.heights[n] - n9 - n7;
            }
            // Variant images are stored frameCount apart, so variant n5 of frame n is at n + n5 *
            // frameCount.
            Game.backBuffer.drawRegion(this.images[n + n5 * this.frameCount], n8, n9, n6, n7, Renderer.flipModes[n4], n2, n3, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int n10 = 1;
        int n11 = this.widths[n];
        if ((n4 & 0x1) != 0x0) {
            // Mirroring starts from the far column and steps backwards. Clipping was computed
            // before the flip, so the clipped offset is reflected.
            n8 = this.widths[n] - 1 - n8;
            n10 = -1;
        }
        if ((n4 & 0x2) != 0x0) {
            n9 = this.heights[n] - 1 - n9;
            n11 = -n11;
        }
        int n12 = this.paletteOffset;
        if (n5 != 0) {
            // Each colour variant lies rows entries further on from paletteOffset.
            n12 += this.rows * n5;
        }
        int n13 = n8 + n9 * this.widths[n] + this.rowOffsets[n];
        int n14 = n2 + n3 * graphics2.viewWidth;
        for (int n15 = n6; n7 != 0; --n7) {
            for (int l = n15; l != 0; --l) {
                int n16;
                // Value 0 is transparent and leaves the buffer untouched.
                if ((n16 = (this.pixels[n13] & 0xFF)) != 0) {
                    screenBuffer[n14] = (colorTint | (n16 + n12 & 0xFFFF));
                }
                n13 += n10;
                ++n14;
            }
            // Brings the source index to the same column of the next row. Example with width 10
            // and 6 visible: unflipped, it takes 6 steps then adds 4. Mirrored, it takes 6 steps
            // back then adds 16. Either way the net move is +10.
            n13 += n11 - n15 * n10;
            n14 += graphics2.viewWidth - n15;
        }
    }

    /**
     * Frames are run-length rows: a start column byte, an end column byte, then end - start pixel
     * bytes. Pixels land only where the buffer is still 0, so this draws behind whatever is
     * already there.
     */
    public final void drawFrameBehind(final int n, final int n2, final int n3, final int n4, final Graphics2 graphics2, final int n5) {
        int n6 = n2 - graphics2.viewX;
        int n7 = n6 + this.widths[n];
        int n8 = n3 - graphics2.viewY;
        int n9 = n8 + this.heights[n];
        int n10 = 0;
        int n11 = 0;
        int n12 = this.widths[n];
        int n13 = this.heights[n];
        if (n6 < 0) {
            n10 = -n6;
            n6 = 0;
            if (n10 >= n12) {
                return;
            }
        }
        if (n8 < 0) {
            n11 = -n8;
            n8 = 0;
            if (n11 >= n13) {
                return;
            }
        }
        if (n7 > graphics2.viewWidth) {
            n12 -= n7 - graphics2.viewWidth;
            n7 = graphics2.viewWidth;
            if (n10 >= n12) {
                return;
            }
        }
        if (n9 > graphics2.viewHeight) {
            n13 -= n9 - graphics2.viewHeight;
            n9 = graphics2.viewHeight;
            if (n11 >= n13) {
                return;
            }
        }
        int n14 = this.paletteOffset;
        if (n5 != 0) {
            n14 += this.rows * n5;
        }
        int n15 = 1;
        int n16 = 1;
        int n17 = n9 - n8;
        int n18 = n7 - n6;
        int n19 = n6 + n8 * graphics2.viewWidth;
        int n20 = this.rowOffsets[n];
        // Under a horizontal flip, the columns cut at the screen's left are the source's right
        // columns, so the visible source range is mirrored. Example: width 20 with 3 cut on the
        // left turns range 3..20 into 0..17. Drawing starts at the rightmost screen column.
        if ((n4 & 0x1) != 0x0) {
            final int n21 = n10;
            n10 = this.widths[n] - n12;
            n12 = this.widths[n] - n21;
            n16 = -1;
            n19 = n19 + n18 - 1;
        }
        if ((n4 & 0x2) != 0x0) {
            // Under a vertical flip, the rows cut at the screen bottom are the source's top rows,
            // so those are the rows skipped. Drawing starts at the bottom row and moves up.
            n11 = this.heights[n] - n13;
            n15 = -1;
            n19 = n19 + (n17 - 1) * graphics2.viewWidth;
        }
        // Each row moves the pointer n18 pixels along. n23 alone undoes that when both axes step
        // the same way; n24 adds a 2 * n18 correction when only one axis is flipped. Example:
        // viewWidth 160, n18 10, mirrored only: -10 + 150 + 20 = 160.
        final int n22 = graphics2.viewWidth * n15;
        final int n23 = (graphics2.viewWidth - n18) * n15;
        final int n24 = n18 * n15 << 1;
        final int n25 = (n15 * n16 >= 0) ? 0 : 1;
        // skip the run-length rows above the visible area
        for (int i = 0; i < n11; ++i) {
            int n26 = pixels[n20++] & 0xFF;
            int n27 = (pixels[n20++] & 0xFF) - n26;
            n20 += n27;
        }
        // With useAlpha, zero pixels inside a run stay transparent. Otherwise every run pixel is
        // written, zeros included.
        if (this.useAlpha[n]) {
            for (int l = n8; l < n9; ++l) {
                int n28 = pixels[n20++] & 0xFF;
                int n29 = pixels[n20++] & 0xFF;
                // Only the part of the run inside source columns n10 to n12 is drawn. Gaps before
                // or after it move the screen pointer, and clipped bytes move the source pointer.
                if (n28 <= n12 && n29 >= n10) {
                    if (n28 > n10) {
                        n19 += (n28 - n10) * n16;
                    } else {
                        n20 += n10 - n28;
                        n28 = n10;
                    }
                    while (n28 < n29 && n28 < n12) {
                        int n30;
                        if (Renderer.screenBuffer[n19] == 0 && (n30 = (pixels[n20] & 0xFF)) != 0) {
                            Renderer.screenBuffer[n19] = (colorTint | n30 + n14);
                        }
                        ++n20;
                        n19 += n16;
                        ++n28;
                    }
                    if (n29 > n12) {
                        n20 += n29 - n12;
                    } else {
                        n19 += (n12 - n29) * n16;
                    }
                    n19 += n23;
                    if (n25 != 0) {
                        n19 += n24;
                    }
                } else {
                    // A run outside the window still has its bytes skipped, keeping the stream
                    // aligned for the next row.
                    n19 += n22;
                    n20 += n29 - n28;
                }
            }
        } else {
            for (int n31 = n8; n31 < n9; ++n31) {
                int n32 = pixels[n20++] & 0xFF;
                int n33 = pixels[n20++] & 0xFF;
                if (n32 <= n12 && n33 >= n10) {
                    if (n32 > n10) {
                        n19 += (n32 - n10) * n16;
                    } else {
                        n20 += n10 - n32;
                        n32 = n10;
                    }
                    while (n32 < n33 && n32 < n12) {
                        if (Renderer.screenBuffer[n19] == 0) {
                            final int n34 = pixels[n20] & 0xFF;
                            Renderer.screenBuffer[n19] = (colorTint | n34 + n14);
                        }
                        ++n20;
                        n19 += n16;
                        ++n32;
                    }
                    if (n33 > n12) {
                        n20 += n33 - n12;
                    } else {
                        n19 += (n12 - n33) * n16;
                    }
                    n19 += n23;
                    if (n25 != 0) {
                        n19 += n24;
                    }
                } else {
                    n19 += n22;
                    n20 += n33 - n32;
                }
            }
        }
    }

    /**
     * n2 picks the level cell and n5 the colour group. For frame 0 the cell is n2 / 2 - 2 + n5 *
     * 6, so n2 from 4 to 14 covers levels 4 to 15. Frame 1 uses n2 / 2 - 1 + n5 * 7. A smaller n2
     * would give a negative cell, so the method returns.
     */
    public final void drawFrameBorder(final int n, final int n2, final int n3, final int n4, final int n5, final Graphics2 graphics2) {
        final int n6 = n3 - graphics2.viewX;
        final int n7 = n4 - graphics2.viewY;
        if (n == 0) {
            if (n2 < 4) {
                return;
            }
            final int n8 = ((n2 >> 1) - 2 + n5 * 6) * this.widths[n];
            // The cell is one quarter of the shape. It is drawn as is, mirrored, flipped
            // vertically and rotated 180 degrees to fill the four quadrants.
            Game.backBuffer.drawRegion(this.images[n], n8, 0, this.widths[n], this.heights[n], 0, n6, n7, Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[n], n8, 0, this.widths[n], this.heights[n], 2, n6 + this.widths[n], n7, Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[n], n8, 0, this.widths[n], this.heights[n], 1, n6, n7 + this.heights[n], Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[n], n8, 0, this.widths[n], this.heights[n], 3, n6 + this.widths[n], n7 + this.heights[n], Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (n2 < 2) {
            return;
        }
        final int n9 = (n2 >> 1) - 1 + n5 * 7;
        final int n10 = n9 * this.widths[n];
        // Here the quadrants overlap by one pixel, so the centre row and column are shared.
        Game.backBuffer.drawRegion(this.images[n], n10, 0, this.widths[n], this.heights[n], 0, n6, n7, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[n], n10, 0, this.widths[n], this.heights[n], 2, n6 + this.widths[n] - 1, n7, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[n], n10, 0, this.widths[n], this.heights[n], 1, n6, n7 + this.heights[n] - 1, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[n], n10, 0, this.widths[n], this.heights[n], 3, n6 + this.widths[n] - 1, n7 + this.heights[n] - 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Needs minX and maxX from loadWithBounds. An n3 of 0 draws nothing. Otherwise a pixel counts
     * only when its value exceeds 255 - n3 by at least 2, and that excess indexes row n2 of
     * blendTable, which has 256 entries per row. The low half of the buffer is kept.
     */
    public final void drawFrameAdditive(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics2 graphics2) {
        if (n3 == 0) {
            return;
        }
        int n7 = n4 - graphics2.viewX;
        int n8 = n5 - graphics2.viewY;
        int n9 = this.widths[n];
        int n10 = this.heights[n];
        final int n11 = n9;
        final int n12 = n10;
        int n13 = 0;
        int n14 = 0;
        if (n7 < 0) {
            n13 = -n7;
            n9 += n7;
            n7 = 0;
            if (n9 <= 0) {
                return;
            }
        }
        if (n8 < 0) {
            n14 = -n8;
            n10 += n8;
            n8 = 0;
            if (n10 <= 0) {
                return;
            }
        }
        if (n7 + n9 > graphics2.viewWidth && (n9 = graphics2.viewWidth - n7) <= 0) {
            return;
        }
        if (n8 + n10 > graphics2.viewHeight && (n10 = graphics2.viewHeight - n8) <= 0) {
            return;
        }
        int n15 = 1;
        int n16 = 1;
        if ((n6 & 0x1) != 0x0) {
            n15 = -1;
        }
        if ((n6 & 0x2) != 0x0) {
            n14 = n12 - 1 - n14;
            n16 = -1;
        }
        final int n17 = n16 * n11;
        int n18 = n14 * n11 + this.rowOffsets[n];
        int n19 = n7 + n8 * graphics2.viewWidth;
        final int n20 = 255 - n3;
        final int n21 = n2 << 8;
        final short[] array = this.maxX[n];
        final short[] array2 = this.minX[n];
        while (n10 != 0) {
            int n22;
            int n23;
            if (n15 < 0) {
                // Mirrored spans come from the opposite bound: first is width - 1 - max, and last
                // is width - 1 - min.
                n22 = n11 - 1 - array[n14];
                n23 = n11 - 1 - array2[n14];
            } else {
                n22 = array2[n14];
                n23 = array[n14];
            }
            // Limits the span to the visible columns n13 through n13 + n9 - 1.
            if (n22 < n13) {
                n22 = n13;
            }
            if (n23 >= n13 + n9) {
                n23 = n13 + n9 - 1;
            }
            int n24 = n18 + n22;
            if (n15 < 0) {
                n24 = n18 + n11 - 1 - n22;
            }
            int n25 = n19 + n22 - n13;
            for (int l = n22; l <= n23; ++l) {
                final int n26;
                final int n27;
                if ((n27 = (n26 = (pixels[n24] & 0xFF)) - n20) <= 1) {
                    n24 += n15;
                    ++n25;
                } else {
                    // add the blend colour to the high half (15-bit RGB), clamping each channel
                    final int n28;
                    final int n29 = (n28 = Renderer.screenBuffer[n25]) >> 16;
                    final short n33 = Game.blendTable[n27 + n21];
                    int n30;
                    // Each 5-bit channel is clamped separately. Example: 0x4000 + 0x4000 = 0x8000
                    // exceeds 0x7C00 and becomes 0x7C00, while the other channels keep their sums.
                    if ((n30 = (n33 & 0x7C00) + (n29 & 0x7C00)) > 31744) {
                        n30 = 31744;
                    }
                    int n31;
                    if ((n31 = (n33 & 0x3E0) + (n29 & 0x3E0)) > 992) {
                        n31 = 992;
                    }
                    int n32;
                    if ((n32 = (n33 & 0x1F) + (n29 & 0x1F)) > 31) {
                        n32 = 31;
                    }
                    Renderer.screenBuffer[n25] = ((n30 | n31 | n32) << 16 | (n28 & 0xFFFF));
                    n24 += n15;
                    ++n25;
                }
            }
            n18 += n17;
            n19 += graphics2.viewWidth;
            --n10;
            n14 += n16;
        }
    }

    /**
     * When screenSpace is set, the position is already relative to the view.
     */
    public final void drawFrameImage(final int n, int n2, int n3, final int n4, final Graphics2 graphics2, final boolean screenSpace, final int n5) {
        if (!screenSpace) {
            n2 -= graphics2.viewX;
            n3 -= graphics2.viewY;
        }
        if (this.pixels == null && this.images == null) {
            this.drawFrame(n, n2, n3, n4);
            return;
        }
        Game.backBuffer.drawRegion(this.images[n + n5 * this.frameCount], 0, 0, this.widths[n], this.heights[n], Renderer.flipModes[n4], n2, n3, Graphics.LEFT | Graphics.TOP);
    }

    // converts palette index + additive colour in the buffer to final RGB
    public static void convertBuffer(final int n, int n2) {
        // Walks n * n2 entries from the start of the buffer, n per row. A zero low half becomes 0.
        // Otherwise colorLut gives the 15-bit base colour, and each 5-bit channel pair indexes
        // shades as base * 32 + add; base 10 with add 3 reads shades[323].
        for (int i = 0; n2 > 0; --n2) {
            for (int n4 = n; n4 > 0; --n4, ++i) {
                int n5;
                if ((n5 = (Renderer.screenBuffer[i] & 0xFFFF)) == 0) {
                    Renderer.screenBuffer[i] = 0;
                } else {
                    final int n6 = Renderer.screenBuffer[i] >> 16;
                    final short n7 = Game.colorLut[n5];
                    Renderer.screenBuffer[i] = (Game.shades[((n7 >> 10 & 0x1F) << 5) + (n6 >> 10 & 0x1F)] << 19 | Game.shades[((n7 >> 5 & 0x1F) << 5) + (n6 >> 5 & 0x1F)] << 11 | Game.shades[((n7 & 0x1F) << 5) + (n6 & 0x1F)] << 3);
                }
            }
        }
    }

    /**
     * Bakes one frame at level n2, from 0 to 15, into array at column n3, row n4, with row stride
     * n6. Each pixel is two big-endian bytes whose low 4 bits are an intensity; the visible amount
     * is intensity - (15 - n2).
     */
    private void renderFont(final int n, final int n2, final int n3, final int n4, final int n5, final int[] array, final int n6) {
        final short n7 = this.widths[n];
        final short n8 = this.heights[n];
        int i = 0;
        boolean b = true;
        // With fewer than 3 alpha levels, pixels are either opaque, when the amount is above 8, or
        // given alpha 0.
        if (HarryMidlet.display.numAlphaLevels() < 3) {
            b = false;
        }
        final int n9 = 15 - n2;
        int n10 = n4 * n6 + n3;
        for (int j = 0; j < n8; ++j) {
            for (int k = 0; k < n7; ++k) {
                final int n11 = (this.pixels[i + this.rowOffsets[n]] & 0xFF) << 8 | (this.pixels[i + this.rowOffsets[n] + 1] & 0xFF);
                i += 2;
                int n12;
                // Example: level 4 with intensity 15 gives 4, so alpha is 4 * 16 + 20 = 84. An
                // amount of 12 or more turns the pixel white.
                final int n13 = (n12 = (n11 & 0xF)) - n9;
                int n14 = n5;
                if (n13 <= 0) {
                    array[n10] = 0;
                } else {
                    if (n13 >= 12) {
                        n14 = 16777215;
                    }
                    if (b) {
                        int n15 = n13 << 4;
                        n15 += 20;
                        if (n15 > 255) {
                            n15 = 255;
                        }
                        array[n10] = (n15 << 24 | n14);
                    } else if (n13 > 8) {
                        array[n10] = 0xFF000000 | n14;
                    } else {
                        array[n10] = 0 | n14;
                    }
                }
                ++n10;
            }
            n10 += n6 - n7;
        }
    }
}
