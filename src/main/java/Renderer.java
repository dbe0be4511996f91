/*
 * Loads sprite sheets through Game's stream helpers and draws their frames either as platform
 * Images on Game.backBuffer or as palette indices in the shared screenBuffer, which convertBuffer
 * later turns into RGB. Frames come in several forms: one byte per pixel, run-length rows, rows
 * with per-row bounds for additive glow, and font strips baked into RGB images. Each screenBuffer
 * entry keeps a palette index in its low 16 bits and an additive 15-bit colour in its high 16
 * bits. Buffer draws subtract the Graphics2 view origin and clip to viewWidth and viewHeight. Each
 * draw method reads fields that only certain loaders fill, so a sheet must be loaded the matching
 * way first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    public short[] widths = null;
    public short[] heights = null;
    /**
     * drawFrame uses xOffsets and yOffsets as the frame's source corner inside image.
     */
    public short[] xOffsets;
    public short[] yOffsets;
    /**
     * For each frame and row, the first and last columns found by loadWithBounds;
     * drawFrameAdditive reads only those spans.
     */
    public short[][] minX;
    public short[][] maxX;
    /**
     * Start of each frame within pixels, counted in bytes.
     */
    public int[] frameOffsets;
    /**
     * Set when a frame's alpha-mode byte is 1; drawFrameBehind then leaves zero bytes inside runs
     * unwritten.
     */
    private boolean[] useAlpha;
    public byte[] pixels;
    /**
     * Added to every pixel value so this sheet's indices land on its own colours in Game's
     * palette.
     */
    public short paletteOffset;
    /**
     * paletteLength colours per variant and paletteCount variants; variant n starts paletteLength
     * * n entries after paletteOffset.
     */
    public int paletteLength;
    public int paletteCount;
    public Image image;
    /**
     * Indexed as frame + variant * frameCount by drawFrameClipped and drawFrameImage;
     * loadFontSheet stores one strip per frame here.
     */
    public Image[] images;
    public int frameCount = 0;
    /**
     * Indexed by a flip code; each entry is handed to drawRegion as its transform.
     */
    public static int[] flipModes = new int[] { 0, 2, 1, 3, 5, 4, 7, 7, 6, 5, 7, 5 };
    /**
     * Buffer draws index it as x + y * viewWidth, so viewWidth * viewHeight must fit within its
     * length.
     */
    public static int[] screenBuffer = new int[9600];
    public static int[] spareBuffer = null;
    /**
     * ORed into every entry that drawFrameClipped and drawFrameBehind write, so any bits it has in
     * the high half set additive colour.
     */
    public static int colorTint;
    /**
     * Largest frame width and height, updated only by loadSheet and loadSheetCompact.
     */
    public int maxWidth;
    public int maxHeight;
    {
        // With pixels and images both null, drawFrameClipped and drawFrameImage fall back to
        // drawFrame on image.
        this.pixels = null;
        this.minX = null;
        this.maxX = null;
    }

    /**
     * Frame data is stored back to back, and frameOffsets holds each frame's start. Example: byte
     * lengths 40, 24 and 16 give offsets 0, 40 and 64 and an 80-byte pixel array.
     */
    public final void loadSheet(final String fileName) {
        int dataSize = 0;
        Game.openData(fileName);
        this.paletteCount = Game.readByte();
        this.paletteLength = Game.readInt();
        // A zero paletteLength loads no colours and leaves paletteOffset at its earlier value.
        if (this.paletteLength != 0) {
            // paletteOffset takes Game.paletteBase as it stands before loadPalette reads
            // paletteCount * paletteLength entries.
            this.paletteOffset = Game.paletteBase;
            Game.loadPalette(this.paletteCount * this.paletteLength);
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.frameOffsets = new int[this.frameCount];
        this.useAlpha = new boolean[this.frameCount];
        this.maxWidth = 0;
        this.maxHeight = 0;
        // Each record holds width, height, data length in bytes, an alpha-mode byte and two bytes
        // that are read and dropped.
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = Game.readShort();
            this.heights[i] = Game.readShort();
            if (this.maxWidth < this.widths[i]) {
                this.maxWidth = this.widths[i];
            }
            if (this.maxHeight < this.heights[i]) {
                this.maxHeight = this.heights[i];
            }
            this.frameOffsets[i] = dataSize;
            // The length is read, not worked out from width * height, because this data is the
            // run-length rows that drawFrameBehind decodes.
            dataSize += Game.readInt();
            final byte alphaMode = Game.readByte();
            this.useAlpha[i] = (alphaMode == 1);
            Game.readByte();
            Game.readByte();
        }
        // All frame data follows the records as one block and is read in a single call.
        this.pixels = new byte[dataSize];
        Game.readInto(this.pixels);
        Game.closeData();
        System.gc();
    }

    /**
     * Reuses widths, heights, frameOffsets and useAlpha from an earlier load without reallocating
     * them, so those arrays must already hold at least frameCount entries.
     */
    public final void loadSheetCompact(final String fileName) {
        int dataSize = 0;
        Game.openData(fileName);
        this.paletteCount = Game.readByte();
        this.paletteLength = Game.readInt();
        if (this.paletteLength != 0) {
            // Game.paletteBase is zeroed only for loadPalette and restored afterwards; this sheet's
            // paletteOffset is 0.
            final short paletteBase = Game.paletteBase;
            this.paletteOffset = 0;
            Game.paletteBase = 0;
            Game.loadPalette(this.paletteCount * this.paletteLength);
            Game.paletteBase = paletteBase;
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.maxWidth = 0;
        this.maxHeight = 0;
        // Same record layout as loadSheet; images is left as it was.
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = Game.readShort();
            this.heights[i] = Game.readShort();
            if (this.maxWidth < this.widths[i]) {
                this.maxWidth = this.widths[i];
            }
            if (this.maxHeight < this.heights[i]) {
                this.maxHeight = this.heights[i];
            }
            this.frameOffsets[i] = dataSize;
            dataSize += Game.readInt();
            final byte alphaMode = Game.readByte();
            this.useAlpha[i] = (alphaMode == 1);
            Game.readByte();
            Game.readByte();
        }
        this.pixels = new byte[dataSize];
        Game.readInto(this.pixels);
        Game.closeData();
        System.gc();
    }

    /**
     * One byte per pixel; frame i spans widths[i] * heights[i] bytes from frameOffsets[i]. When
     * sizesOnly is true, only frame sizes and offsets are kept. When fromInternal is true, the data
     * is read through openInternal instead of openData.
     */
    private void loadSheetInternal(final String fileName, final boolean sizesOnly, final boolean fromInternal) {
        int pixelCount = 0;
        if (fromInternal) {
            Game.openInternal(fileName);
        } else {
            Game.openData(fileName);
        }
        this.paletteCount = Game.readByte();
        this.paletteLength = Game.readInt();
        if (this.paletteLength != 0) {
            this.paletteOffset = Game.paletteBase;
            Game.loadPalette(this.paletteCount * this.paletteLength);
        }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.frameOffsets = new int[this.frameCount];
        // Each record is width, height, a section passed over by Game.skipHeader, then the x and y
        // offsets.
        for (int i = 0; i < this.frameCount; ++i) {
            this.widths[i] = Game.readShort();
            this.heights[i] = Game.readShort();
            Game.skipHeader();
            this.xOffsets[i] = Game.readShort();
            this.yOffsets[i] = Game.readShort();
            this.frameOffsets[i] = pixelCount;
            // Example: frames of 4x3 and 2x2 give offsets 0 and 12 and a 16-byte array.
            pixelCount += this.widths[i] * this.heights[i];
        }
        this.pixels = new byte[pixelCount];
        Game.readInto(this.pixels);
        // font images: this colour index is treated as transparent
        int transparentIndex = -1;
        if (fileName.equals("font.img")) {
            transparentIndex = 3;
        } else if (fileName.equals("font_spell.img")) {
            transparentIndex = 2;
        }
        // Zero is the value drawFrameClipped skips and loadWithBounds trims, so remapping makes
        // the background index empty.
        if (transparentIndex != -1) {
            for (int j = 0; j < pixelCount; ++j) {
                if (this.pixels[j] == transparentIndex) {
                    this.pixels[j] = 0;
                }
            }
        }
        // The data has already been read in full; only the array is released.
        if (sizesOnly) {
            this.pixels = null;
        }
        Game.closeData();
        System.gc();
    }

    /**
     * Pixels here take two bytes each, so frameOffsets are byte positions at twice the pixel count.
     * Example: frames of 8x8 and 6x6 give offsets 0 and 128 and a 200-byte array. Both frames are
     * then baked into strip images and the raw pixels are dropped.
     */
    public final void loadFontSheet(final String fileName) {
        Game.openData(fileName);
        this.paletteCount = Game.readByte();
        this.paletteLength = Game.readInt();
        // Palette entries are read and dropped; the colours come from Game.shadeRows instead.
        for (int paletteSize = this.paletteCount * this.paletteLength, i = 0; i < paletteSize; ++i) { Game.readInt(); }
        Game.skipHeader();
        this.frameCount = Game.readInt();
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.frameOffsets = new int[this.frameCount];
        int numPixels = 0;
        for (int j = 0; j < this.frameCount; ++j) {
            this.widths[j] = Game.readShort();
            this.heights[j] = Game.readShort();
            Game.skipHeader();
            this.xOffsets[j] = Game.readShort();
            this.yOffsets[j] = Game.readShort();
            this.frameOffsets[j] = numPixels << 1;
            numPixels += this.widths[j] * this.heights[j];
        }
        this.pixels = new byte[numPixels << 1];
        Game.readInto(this.pixels);
        this.images = new Image[this.frameCount];
        // The strip has 5 colour rows of 6 cells side by side, each widths[0] wide, so a width of
        // 8 gives a 240-pixel strip.
        int stripWidth0 = this.widths[0] * 5 * 6;
        int cellX0 = 0;
        final int[] strip0 = new int[stripWidth0 * this.heights[0]];
        for (int k = 0; k < 5; ++k) {
            for (int l = 0; l < 6; ++l) {
                // Cell k * 6 + l gets level 4 for l 0, levels 6, 8, 10 and 12 for l 1 to 4 ((l +
                // 2) << 1) and level 15 for l 5; drawFrameBorder's cell formula maps these levels
                // back to the same cells.
                if (l == 5) {
                    this.renderFont(0, 15, cellX0, 0, Game.shadeRows[k], strip0, stripWidth0);
                } else if (l == 0) {
                    this.renderFont(0, 4, cellX0, 0, Game.shadeRows[k], strip0, stripWidth0);
                } else {
                    this.renderFont(0, l + 2 << 1, cellX0, 0, Game.shadeRows[k], strip0, stripWidth0);
                }
                cellX0 += this.widths[0];
            }
        }
        // processAlpha is true, so the alpha bytes that renderFont builds are kept.
        this.images[0] = Image.createRGBImage(strip0, stripWidth0, this.heights[0], true);
        System.gc();
        // Frame 1 uses 7 cells per colour: levels 2, 4, 6, 8, 10 and 12 ((l + 1) << 1) for l 0 to
        // 5, and 15 for l 6.
        int stripWidth1 = this.widths[1] * 5 * 7;
        int cellX1 = 0;
        final int[] strip1 = new int[stripWidth1 * this.heights[1]];
        for (int k = 0; k < 5; ++k) {
            for (int l = 0; l < 7; ++l) {
                if (l == 6) {
                    this.renderFont(1, 15, cellX1, 0, Game.shadeRows[k], strip1, stripWidth1);
                } else {
                    this.renderFont(1, l + 1 << 1, cellX1, 0, Game.shadeRows[k], strip1, stripWidth1);
                }
                cellX1 += this.widths[1];
            }
        }
        this.images[1] = Image.createRGBImage(strip1, stripWidth1, this.heights[1], true);
        System.gc();
        // With pixels null and images set, drawFrameClipped takes its image path for this sheet.
        this.pixels = null;
        Game.closeData();
        System.gc();
    }

    /**
     * Reads a frame count from byte 4, then 8 bytes per frame: x, y, width and height, each an
     * unsigned little-endian 16-bit value cast to short; bytes 0x10 and 0x01 give 272. The frames
     * describe regions of one image loaded from the resource root, and a failed load leaves image
     * null. pixels, images and frameOffsets end up null, so draw calls go through drawFrame.
     */
    public final void loadFromBytes(final byte[] data, final String imageName) {
        this.frameCount = (data[4] & 0xFF);
        this.images = null;
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.xOffsets = new short[this.frameCount];
        this.yOffsets = new short[this.frameCount];
        this.frameOffsets = null;
        // Records begin at byte 5, right after the count.
        int i = 5;
        for (int j = 0; j < this.frameCount; ++j) {
            this.xOffsets[j] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;
            this.yOffsets[j] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;
            this.widths[j] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;
            this.heights[j] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;
        }
        try {
            if (imageName != null) {
                this.image = Image.createImage("/" + imageName);
            }
        } catch (Exception ex2) {
            this.image = null;
        }
        this.pixels = null;
    }

    /**
     * Loads one image from the resource root, leaving image null on failure. pixels is cleared;
     * images is left as it was.
     */
    public final void loadImageFile(final String fileName) {
        try {
            this.image = Image.createImage("/" + fileName);
        } catch (Exception ex) {
            this.image = null;
        }
        this.pixels = null;
    }

    /**
     * Clears every other pixel to 0, which is fully transparent once the image is rebuilt with
     * alpha. keep flips after each pixel and once more at each row end; with an even width the
     * rows alternate phase, so width 4 keeps columns 0 and 2 in row 0 and columns 1 and 3 in row
     * 1.
     */
    public final void applyCheckerboard() {
        try {
            final int width = this.image.getWidth();
            int rowsLeft = this.image.getHeight();
            final int[] rgb = new int[width * rowsLeft];
            this.image.getRGB(rgb, 0, width, 0, 0, width, rowsLeft);
            boolean keep = true;
            int pos = 0;
            while (rowsLeft > 0) {
                --rowsLeft;
                for (int colsLeft = width; colsLeft > 0; ) {
                    try {
                        --colsLeft;
                        if (!keep) {
                            rgb[pos] = 0;
                        }
                        keep = !keep;
                        ++pos;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                keep = !keep;
            }
            final int imageWidth = this.image.getWidth();
            final int height = this.image.getHeight();
            // The old image is released and collected before the new one is built, so both need
            // not be held at once.
            this.image = null;
            System.gc();
            this.image = Image.createRGBImage(rgb, imageWidth, height, true);
            System.gc();
        } catch (Exception ex2) {
            this.image = null;
        }
        // pixels and images both end null, so later draws use drawFrame on the new image.
        this.pixels = null;
        this.images = null;
    }

    /**
     * Loads one byte per pixel, then records for each row the first and last nonzero column.
     * Example: a row 0 0 5 7 0 gives first 2 and last 3. An all-zero row stops both scans at width
     * - 1, giving a one-column span.
     */
    public final void loadWithBounds(final String fileName) {
        loadSheetInternal(fileName, false, false);
        this.minX = new short[this.frameCount][];
        this.maxX = new short[this.frameCount][];
        for (int i = 0; i < this.frameCount; ++i) {
            this.minX[i] = new short[this.heights[i]];
            this.maxX[i] = new short[this.heights[i]];
            for (int j = 0; j < this.heights[i]; ++j) {
                int first = 0;
                int last = this.widths[i] - 1;
                while (first < last && this.pixels[this.frameOffsets[i] + first + j * this.widths[i]] == 0) {
                    ++first;
                }
                while (first < last && this.pixels[this.frameOffsets[i] + last + j * this.widths[i]] == 0) {
                    --last;
                }
                this.minX[i][j] = (short) first;
                this.maxX[i][j] = (short) last;
            }
        }
        // Values above 1 are multiplied by 7 and keep only their low byte: 20 becomes 140, which
        // reads as 140 through & 0xFF. Values 0 and 1 stay as they are, and so do stored bytes of
        // 128 and up, since they are negative as signed bytes.
        for (int i = 0; i < this.pixels.length; ++i) {
            if (this.pixels[i] > 1) {
                this.pixels[i] = (byte) (this.pixels[i] * 7 & 0xFF);
            }
        }
    }

    /**
     * flip goes straight to drawRegion as its transform.
     */
    public final void drawFrame(final int frame, final int x, final int y, final int flip) {
        Game.backBuffer.drawRegion(this.image, this.xOffsets[frame], this.yOffsets[frame], this.widths[frame], this.heights[frame], flip, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Position is in world coordinates and is drawn relative to the view. In the byte path, bit 0
     * of flip mirrors horizontally and bit 1 mirrors vertically; variant picks a colour variant.
     */
    public final void drawFrameClipped(final int frame, int x, int y, final int flip, final Graphics2 graphics2, final int variant) {
        x -= graphics2.viewX;
        y -= graphics2.viewY;
        // Sheets with neither array, such as those from loadFromBytes or applyCheckerboard, draw a
        // region of image; flip then goes to drawRegion unmapped and the view-relative position is
        // used.
        if (this.pixels == null && this.images == null) {
            this.drawFrame(frame, x, y, flip);
            return;
        }
        int drawWidth = this.widths[frame];
        int drawHeight = this.heights[frame];
        int srcX = 0;
        int srcY = 0;
        // Clipping the left or top edge moves the source start srcX or srcY into the frame instead
        // of writing outside the buffer.
        if (x < 0) {
            srcX = -x;
            drawWidth += x;
            x = 0;
            if (drawWidth <= 0) {
                return;
            }
        }
        if (y < 0) {
            srcY = -y;
            drawHeight += y;
            y = 0;
            if (drawHeight <= 0) {
                return;
            }
        }
        // The assignment inside the condition trims the width: viewWidth 160, x 150 and width 20
        // give drawWidth 10.
        if (x + drawWidth > graphics2.viewWidth && (drawWidth = graphics2.viewWidth - x) <= 0) {
            return;
        }
        if (y + drawHeight > graphics2.viewHeight && (drawHeight = graphics2.viewHeight - y) <= 0) {
            return;
        }
        // The image path needs pixels null; a sheet with both arrays set is drawn from its bytes.
        if (this.images != null && this.pixels == null && this.images[frame] != null) {
            // The region is taken before the transform, so a flip reflects the clipped offset.
            if ((flip & 1) != 0) {
                srcX = this.widths[frame] - srcX - drawWidth;
            }
            if ((flip & 2) != 0) {
                srcY = this.heights[frame] - srcY - drawHeight;
            }
            // Variant images are stored frameCount apart, so the variant of the frame is at frame +
            // variant * frameCount.
            Game.backBuffer.drawRegion(this.images[frame + variant * this.frameCount], srcX, srcY, drawWidth, drawHeight, Renderer.flipModes[flip], x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int xStep = 1;
        int rowStep = this.widths[frame];
        // A horizontal flip starts from the mirrored column and walks left: width 16 with srcX 3
        // starts at column 12.
        if ((flip & 1) != 0) {
            srcX = this.widths[frame] - 1 - srcX;
            xStep = -1;
        }
        // A vertical flip starts at the mirrored row and makes each row step negative, so rows are
        // read bottom to top.
        if ((flip & 2) != 0) {
            srcY = this.heights[frame] - 1 - srcY;
            rowStep = -rowStep;
        }
        int palette = this.paletteOffset;
        if (variant != 0) {
            // Each colour variant lies paletteLength entries further on from paletteOffset.
            palette += this.paletteLength * variant;
        }
        // Byte index of the first visible source pixel; dst is its place in the view-sized buffer.
        int src = srcX + srcY * this.widths[frame] + this.frameOffsets[frame];
        int dst = x + y * graphics2.viewWidth;
        for (int span = drawWidth; drawHeight != 0; --drawHeight) {
            for (int l = span; l != 0; --l) {
                int value;
                // Zero bytes are transparent. A write replaces the whole entry: value 5 with
                // palette 32 puts 37 in the low half, and the high half takes colorTint's high
                // bits, replacing any additive colour there.
                if ((value = (this.pixels[src] & 0xFF)) != 0) {
                    screenBuffer[dst] = (colorTint | (value + palette & 0xFFFF));
                }
                src += xStep;
                ++dst;
            }
            // Undoes the span's column steps and moves to the next source row; dst moves to the
            // start of the next screen row.
            src += rowStep - span * xStep;
            dst += graphics2.viewWidth - span;
        }
    }

    /**
     * Draws a run-length frame only into entries that are still 0, so it shows behind what is
     * already in screenBuffer. Each source row is a start column, an end column and end - start
     * pixel bytes. Needs frameOffsets and useAlpha from loadSheet or loadSheetCompact. srcLeft to
     * srcRight and srcTop to srcBottom are half-open source windows: left -3 with width 10 gives
     * columns 3 to 10.
     */
    public final void drawFrameBehind(final int frame, final int x, final int y, final int flip, final Graphics2 graphics2, final int variant) {
        int left = x - graphics2.viewX;
        int right = left + this.widths[frame];
        int top = y - graphics2.viewY;
        int bottom = top + this.heights[frame];
        int srcLeft = 0;
        int srcTop = 0;
        int srcRight = this.widths[frame];
        int srcBottom = this.heights[frame];
        if (left < 0) {
            srcLeft = -left;
            left = 0;
            if (srcLeft >= srcRight) {
                return;
            }
        }
        if (top < 0) {
            srcTop = -top;
            top = 0;
            if (srcTop >= srcBottom) {
                return;
            }
        }
        if (right > graphics2.viewWidth) {
            srcRight -= right - graphics2.viewWidth;
            right = graphics2.viewWidth;
            if (srcLeft >= srcRight) {
                return;
            }
        }
        if (bottom > graphics2.viewHeight) {
            srcBottom -= bottom - graphics2.viewHeight;
            bottom = graphics2.viewHeight;
            if (srcTop >= srcBottom) {
                return;
            }
        }
        int palette = this.paletteOffset;
        if (variant != 0) {
            palette += this.paletteLength * variant;
        }
        int yStep = 1;
        int xStep = 1;
        int drawHeight = bottom - top;
        int drawWidth = right - left;
        int dst = left + top * graphics2.viewWidth;
        int src = this.frameOffsets[frame];
        // Mirrors the column window and starts dst at the right end of the span, stepping left.
        // Width 10 with window 3 to 10 becomes 0 to 7.
        if ((flip & 1) != 0) {
            final int oldSrcLeft = srcLeft;
            srcLeft = this.widths[frame] - srcRight;
            srcRight = this.widths[frame] - oldSrcLeft;
            xStep = -1;
            dst = dst + drawWidth - 1;
        }
        // Rows are still decoded top to bottom, so srcTop counts the rows that land below the view
        // and are skipped; dst starts on the bottom visible row and moves up. Height 12 with four
        // rows clipped at the bottom gives srcTop 4.
        if ((flip & 2) != 0) {
            srcTop = this.heights[frame] - srcBottom;
            yStep = -1;
            dst = dst + (drawHeight - 1) * graphics2.viewWidth;
        }
        // Each row moves the pointer drawWidth pixels along. nextRowStep alone undoes that when
        // both axes step the same way; flipCorrection adds a 2 * drawWidth correction when only one
        // axis is flipped. Example: viewWidth 160, drawWidth 10, mirrored only: -10 + 150 + 20 =
        // 160.
        final int rowStep = graphics2.viewWidth * yStep;
        final int nextRowStep = (graphics2.viewWidth - drawWidth) * yStep;
        final int flipCorrection = drawWidth * yStep << 1;
        final int oneAxisFlipped = (yStep * xStep >= 0) ? 0 : 1;
        // skip the run-length rows above the visible area
        for (int i = 0; i < srcTop; ++i) {
            int runStart = pixels[src++] & 0xFF;
            int runLength = (pixels[src++] & 0xFF) - runStart;
            src += runLength;
        }
        // In this branch zero bytes inside a run leave the entry unwritten; the other branch
        // writes them too.
        if (this.useAlpha[frame]) {
            for (int l = top; l < bottom; ++l) {
                int col = pixels[src++] & 0xFF;
                int runEnd = pixels[src++] & 0xFF;
                // Only the part of the run inside source columns srcLeft to srcRight is drawn. Gaps
                // before or after it move the screen pointer, and clipped bytes move the source
                // pointer.
                if (col <= srcRight && runEnd >= srcLeft) {
                    if (col > srcLeft) {
                        dst += (col - srcLeft) * xStep;
                    } else {
                        src += srcLeft - col;
                        col = srcLeft;
                    }
                    // Each row's dst moves (col - srcLeft) + drawn + (srcRight - runEnd) steps,
                    // which is always drawWidth; the row step that follows relies on that.
                    while (col < runEnd && col < srcRight) {
                        int value;
                        if (Renderer.screenBuffer[dst] == 0 && (value = (pixels[src] & 0xFF)) != 0) {
                            Renderer.screenBuffer[dst] = (colorTint | value + palette);
                        }
                        ++src;
                        dst += xStep;
                        ++col;
                    }
                    if (runEnd > srcRight) {
                        src += runEnd - srcRight;
                    } else {
                        dst += (srcRight - runEnd) * xStep;
                    }
                    dst += nextRowStep;
                    if (oneAxisFlipped != 0) {
                        dst += flipCorrection;
                    }
                } else {
                    // A run wholly outside the visible columns moves dst straight to the next row
                    // and skips its runEnd - col data bytes.
                    dst += rowStep;
                    src += runEnd - col;
                }
            }
        } else {
            for (int l = top; l < bottom; ++l) {
                int col = pixels[src++] & 0xFF;
                int runEnd = pixels[src++] & 0xFF;
                if (col <= srcRight && runEnd >= srcLeft) {
                    if (col > srcLeft) {
                        dst += (col - srcLeft) * xStep;
                    } else {
                        src += srcLeft - col;
                        col = srcLeft;
                    }
                    while (col < runEnd && col < srcRight) {
                        // A zero byte here still fills an empty entry with colorTint | palette.
                        if (Renderer.screenBuffer[dst] == 0) {
                            final int value = pixels[src] & 0xFF;
                            Renderer.screenBuffer[dst] = (colorTint | value + palette);
                        }
                        ++src;
                        dst += xStep;
                        ++col;
                    }
                    if (runEnd > srcRight) {
                        src += runEnd - srcRight;
                    } else {
                        dst += (srcRight - runEnd) * xStep;
                    }
                    dst += nextRowStep;
                    if (oneAxisFlipped != 0) {
                        dst += flipCorrection;
                    }
                } else {
                    dst += rowStep;
                    src += runEnd - col;
                }
            }
        }
    }

    /**
     * level picks the level cell and colorGroup the colour group. For frame 0 the cell is level /
     * 2 - 2 + colorGroup * 6, so level from 4 to 14 covers levels 4 to 15. Frame 1 uses level / 2 -
     * 1 + colorGroup * 7. A smaller level would give a negative cell, so the method returns.
     */
    public final void drawFrameBorder(final int frame, final int level, final int x, final int y, final int colorGroup, final Graphics2 graphics2) {
        final int screenX = x - graphics2.viewX;
        final int screenY = y - graphics2.viewY;
        if (frame == 0) {
            if (level < 4) {
                return;
            }
            final int cellX = ((level >> 1) - 2 + colorGroup * 6) * this.widths[frame];
            // The same cell is drawn four times into a 2x2 block with Sprite transforms none,
            // mirror, mirror-rotate-180 and rotate-180, so one corner tile forms the whole block.
            // Example: level 10, colorGroup 1 gives cell 5 - 2 + 6 = 9.
            Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 0, screenX, screenY, Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 2, screenX + this.widths[frame], screenY, Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 1, screenX, screenY + this.heights[frame], Graphics.LEFT | Graphics.TOP);
            Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 3, screenX + this.widths[frame], screenY + this.heights[frame], Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (level < 2) {
            return;
        }
        final int cell = (level >> 1) - 1 + colorGroup * 7;
        final int cellX = cell * this.widths[frame];
        // Frame 1's copies overlap by one pixel, so the mirrored tiles share their centre row and
        // column.
        Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 0, screenX, screenY, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 2, screenX + this.widths[frame] - 1, screenY, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 1, screenX, screenY + this.heights[frame] - 1, Graphics.LEFT | Graphics.TOP);
        Game.backBuffer.drawRegion(this.images[frame], cellX, 0, this.widths[frame], this.heights[frame], 3, screenX + this.widths[frame] - 1, screenY + this.heights[frame] - 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Needs minX and maxX from loadWithBounds. A strength of 0 draws nothing. Otherwise a pixel
     * counts only when its value exceeds 255 - strength by at least 2, and that excess indexes row
     * blendRow of blendTable, which has 256 entries per row. The low half of the buffer is kept.
     */
    public final void drawFrameAdditive(final int frame, final int blendRow, final int strength, final int x, final int y, final int flip, final Graphics2 graphics2) {
        if (strength == 0) {
            return;
        }
        // Clipping matches drawFrameClipped: srcX and srcY count the columns and rows cut off at
        // the left and top.
        int drawX = x - graphics2.viewX;
        int drawY = y - graphics2.viewY;
        int drawWidth = this.widths[frame];
        int drawHeight = this.heights[frame];
        final int frameWidth = drawWidth;
        final int frameHeight = drawHeight;
        int srcX = 0;
        int srcY = 0;
        if (drawX < 0) {
            srcX = -drawX;
            drawWidth += drawX;
            drawX = 0;
            if (drawWidth <= 0) {
                return;
            }
        }
        if (drawY < 0) {
            srcY = -drawY;
            drawHeight += drawY;
            drawY = 0;
            if (drawHeight <= 0) {
                return;
            }
        }
        if (drawX + drawWidth > graphics2.viewWidth && (drawWidth = graphics2.viewWidth - drawX) <= 0) {
            return;
        }
        if (drawY + drawHeight > graphics2.viewHeight && (drawHeight = graphics2.viewHeight - drawY) <= 0) {
            return;
        }
        int xStep = 1;
        int yStep = 1;
        // A horizontal flip leaves srcX unmirrored; instead the row bounds are mirrored and each
        // row's source is read right to left.
        if ((flip & 1) != 0) {
            xStep = -1;
        }
        // srcY also indexes minX and maxX, so under a vertical flip it starts at the mirrored row
        // and counts down.
        if ((flip & 2) != 0) {
            srcY = frameHeight - 1 - srcY;
            yStep = -1;
        }
        final int rowStep = yStep * frameWidth;
        int rowStart = srcY * frameWidth + this.frameOffsets[frame];
        int dstRow = drawX + drawY * graphics2.viewWidth;
        final int threshold = 255 - strength;
        final int blendBase = blendRow << 8;
        final short[] frameMaxX = this.maxX[frame];
        final short[] frameMinX = this.minX[frame];
        while (drawHeight != 0) {
            int first;
            int last;
            if (xStep < 0) {
                // Mirrored bounds: width 16 with minX 2 and maxX 9 give columns 6 to 13.
                first = frameWidth - 1 - frameMaxX[srcY];
                last = frameWidth - 1 - frameMinX[srcY];
            } else {
                first = frameMinX[srcY];
                last = frameMaxX[srcY];
            }
            // Limits the span to the visible columns srcX through srcX + drawWidth - 1.
            if (first < srcX) {
                first = srcX;
            }
            if (last >= srcX + drawWidth) {
                last = srcX + drawWidth - 1;
            }
            // Under a flip, screen column first reads source column frameWidth - 1 - first; first
            // 6 in width 16 reads column 9.
            int src = rowStart + first;
            if (xStep < 0) {
                src = rowStart + frameWidth - 1 - first;
            }
            // Screen column first lands first - srcX past the clipped left edge.
            int dst = dstRow + first - srcX;
            for (int l = first; l <= last; ++l) {
                final int value;
                final int excess;
                // Example: strength 100 gives threshold 155; pixel 160 has excess 5 and adds
                // blendTable[blendRow * 256 + 5], while pixel 156, with excess 1, is skipped.
                if ((excess = (value = (pixels[src] & 0xFF)) - threshold) <= 1) {
                    src += xStep;
                    ++dst;
                } else {
                    // add the blend colour to the high half (15-bit RGB), clamping each channel
                    final int old;
                    final int oldAdd = (old = Renderer.screenBuffer[dst]) >> 16;
                    final short add = Game.blendTable[excess + blendBase];
                    int red;
                    // Each channel is summed in place and capped: red 0x6000 + 0x3000 = 0x9000 is
                    // over 0x7C00, so it stays 0x7C00.
                    if ((red = (add & 0x7C00) + (oldAdd & 0x7C00)) > 0x7C00) {
                        red = 0x7C00;
                    }
                    int green;
                    if ((green = (add & 0x3E0) + (oldAdd & 0x3E0)) > 0x3E0) {
                        green = 0x3E0;
                    }
                    int blue;
                    if ((blue = (add & 0x1F) + (oldAdd & 0x1F)) > 31) {
                        blue = 31;
                    }
                    // The low half keeps the palette index drawn earlier.
                    Renderer.screenBuffer[dst] = ((red | green | blue) << 16 | (old & 0xFFFF));
                    src += xStep;
                    ++dst;
                }
            }
            rowStart += rowStep;
            dstRow += graphics2.viewWidth;
            --drawHeight;
            srcY += yStep;
        }
    }

    /**
     * Draws a whole frame image with no clipping, using the variant image at frame + variant *
     * frameCount. screenSpace true takes x and y as screen positions rather than world positions.
     */
    public final void drawFrameImage(final int frame, int x, int y, final int flip, final Graphics2 graphics2, final boolean screenSpace, final int variant) {
        if (!screenSpace) {
            x -= graphics2.viewX;
            y -= graphics2.viewY;
        }
        if (this.pixels == null && this.images == null) {
            this.drawFrame(frame, x, y, flip);
            return;
        }
        Game.backBuffer.drawRegion(this.images[frame + variant * this.frameCount], 0, 0, this.widths[frame], this.heights[frame], Renderer.flipModes[flip], x, y, Graphics.LEFT | Graphics.TOP);
    }

    // converts palette index + additive colour in the buffer to final RGB
    public static void convertBuffer(final int width, int height) {
        // Walks width * height entries from the start of the buffer, width per row. A zero low half
        // becomes 0. Otherwise colorLut gives the 15-bit base colour, and each 5-bit channel pair
        // indexes shades as base * 32 + add; base 10 with add 3 reads shades[323].
        for (int i = 0; height > 0; --height) {
            for (int colsLeft = width; colsLeft > 0; --colsLeft, ++i) {
                int index;
                // Index 0 gives black even when additive colour was written into the high half.
                if ((index = (Renderer.screenBuffer[i] & 0xFFFF)) == 0) {
                    Renderer.screenBuffer[i] = 0;
                } else {
                    final int add = Renderer.screenBuffer[i] >> 16;
                    final short base = Game.colorLut[index];
                    // Shifts of 19, 11 and 3 put a 5-bit value in the top five bits of the red,
                    // green and blue bytes of 0xRRGGBB. Entries are replaced in place, so the
                    // buffer holds RGB until the next frame is drawn.
                    Renderer.screenBuffer[i] = (Game.shades[((base >> 10 & 0x1F) << 5) + (add >> 10 & 0x1F)] << 19 | Game.shades[((base >> 5 & 0x1F) << 5) + (add >> 5 & 0x1F)] << 11 | Game.shades[((base & 0x1F) << 5) + (add & 0x1F)] << 3);
                }
            }
        }
    }

    /**
     * Bakes one frame at the given level, from 0 to 15, into out at column x, row y, with row
     * stride stride. Each pixel is two big-endian bytes whose low 4 bits are an intensity; the visible
     * amount is intensity - (15 - level).
     */
    private void renderFont(final int frame, final int level, final int x, final int y, final int color, final int[] out, final int stride) {
        final short frameWidth = this.widths[frame];
        final short frameHeight = this.heights[frame];
        int i = 0;
        boolean fineAlpha = true;
        // With fewer than 3 alpha levels the output has two states: an amount above 8 is opaque,
        // any other visible amount gets alpha 0, which processAlpha draws as transparent.
        if (HarryMidlet.display.numAlphaLevels() < 3) {
            fineAlpha = false;
        }
        // Level 15 gives cutoff 0; level 4 gives cutoff 11, so intensity 13 leaves amount 2.
        final int cutoff = 15 - level;
        int dst = y * stride + x;
        for (int j = 0; j < frameHeight; ++j) {
            for (int k = 0; k < frameWidth; ++k) {
                // i counts bytes, two per pixel, from the frame's start.
                final int value = (this.pixels[i + this.frameOffsets[frame]] & 0xFF) << 8 | (this.pixels[i + this.frameOffsets[frame] + 1] & 0xFF);
                i += 2;
                int intensity;
                final int amount = (intensity = (value & 0xF)) - cutoff;
                int pixelColor = color;
                if (amount <= 0) {
                    out[dst] = 0;
                } else {
                    // Amounts of 12 or more are drawn white in place of the row colour.
                    if (amount >= 12) {
                        pixelColor = 0xFFFFFF;
                    }
                    if (fineAlpha) {
                        // Alpha is amount * 16 + 20, capped at 255: amount 5 gives 100, amount 15
                        // gives 260, capped to 255.
                        int alpha = amount << 4;
                        alpha += 20;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        out[dst] = (alpha << 24 | pixelColor);
                    } else if (amount > 8) {
                        out[dst] = 0xFF000000 | pixelColor;
                    } else {
                        out[dst] = pixelColor;
                    }
                }
                ++dst;
            }
            // Jumps to the same column in the next row of out, past the other cells of the strip.
            dst += stride - frameWidth;
        }
    }
}
