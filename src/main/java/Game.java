import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game canvas and its loop: data readers, game states and screens around the level, text,
 * messages, fades, sound and the shared tables.
 */
public class Game extends Canvas implements Runnable {

    // -- Screen --

    public static int screenWidth = 240;
    /**
     * fadeRow's length is taken from screenWidth when the class initialises, so changing the size
     * later leaves it short.
     */
    public static int screenHeight = 320;
    /** The back buffer every screen is drawn into; paint copies it to the display. */
    public static Graphics backBuffer;
    public static Image backImage;
    public static Graphics2 mainViewport;
    /** Sheets by index, from sheets.txt. */
    public static Renderer[] renderers = new Renderer[28];
    public static LevelScene level;

    // -- Data reading: a resource read as white-space separated decimal tokens, # to line end is a comment --

    private static String data;
    private static int dataPos;

    /** Opens a resource of the jar for the read* calls. */
    public static void openData(String name) {
        data = readResource(name);
        dataPos = 0;
    }

    /** Same source as openData: every file is a resource of the jar. */
    public static void openInternal(String name) {
        openData(name);
    }

    public static void closeData() {
        data = null;
    }

    private static String readResource(String name) {
        try {
            // The leading slash makes the name relative to the jar root.
            InputStream in = Game.class.getResourceAsStream("/" + name);
            StringBuffer sb = new StringBuffer();
            byte[] buf = new byte[4096];
            int bytesRead;
            // read returns -1 at the end, and the > 0 test ends the loop on that.
            while ((bytesRead = in.read(buf)) > 0) {
                // Bytes are decoded with the platform default encoding.
                sb.append(new String(buf, 0, bytesRead));
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a resource that is not there (a null stream), becomes this
            // exception with the name.
            throw new RuntimeException("missing data file " + name);
        }
    }

    /** The next token of the open resource. */
    public static String readToken() {
        String text = data;
        int i = dataPos;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            // A comment ends before its newline; the newline is then skipped as white space.
            if (c == '#') {
                while (i < length && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c <= ' ') {
                i++;
            } else {
                break;
            }
        }
        int start = i;
        while (i < length && text.charAt(i) > ' ') {
            i++;
        }
        dataPos = i;
        // At the end of the data this is the empty string, so readInt there throws
        // NumberFormatException.
        return text.substring(start, i);
    }

    private static int parse(String token) {
        if (token.startsWith("0x")) {
            // Parsed as a long and cut to int, so 0xFFFFFFFF reads as -1, which Integer.parseInt
            // would reject.
            return (int) Long.parseLong(token.substring(2), 16);
        }
        return Integer.parseInt(token);
    }

    public static int readInt() {
        return parse(readToken());
    }

    public static short readShort() {
        // Keeps the low 16 bits: 70000 reads as 4464.
        return (short) readInt();
    }

    public static byte readByte() {
        // Keeps the low 8 bits: 200 reads as -56.
        return (byte) readInt();
    }

    public static boolean readBoolean() {
        return readInt() != 0;
    }

    /** Fills dst; a token n*v stands for n bytes of value v. */
    public static void readInto(byte[] dst) {
        int i = 0;
        while (i < dst.length) {
            String token = readToken();
            int star = token.indexOf('*');
            if (star < 0) {
                // "5*0" writes five zeros. A run that passes the end of dst throws
                // ArrayIndexOutOfBoundsException.
                dst[i++] = (byte) parse(token);
            } else {
                byte v = (byte) parse(token.substring(star + 1));
                for (int k = parse(token.substring(0, star)); k > 0; k--) {
                    dst[i++] = v;
                }
            }
        }
    }

    /** A block whose first token is its length; nothing in it is kept. */
    public static void skipHeader() {
        for (int remaining = readInt(); remaining > 0; remaining--) {
            readToken();
        }
    }

    // -- Colour tables --

    /** Palette entries of every loaded sheet as 15-bit colours. */
    public static short[] colorLut = new short[8192];
    /** Next free entry of colorLut. */
    public static short paletteBase = 0;
    /** Channel sum table: shades[base * 32 + add] = min(31, base + add). */
    public static byte[] shades = new byte[1024];
    /** The five colours glow sheets are baked in. */
    public static int[] shadeRows = { 0xFFE060, 0xFF8030, 0x60A0FF, 0xFF60FF, 0x60FF60 };
    /** Additive colours per intensity, 256 entries per row. */
    public static short[] blendTable = new short[256 * 4];

    /** Loads count palette entries (0xRRGGBB) into colorLut at paletteBase and moves it on. */
    public static void loadPalette(int count) {
        for (int i = 0; i < count; i++) {
            int rgb = readInt();
            // Keeps the top 5 bits of each channel: 0xFF8030 becomes r 31, g 16, b 6. More than
            // 8192 entries in total overflow colorLut.
            colorLut[paletteBase++] = (short) ((rgb >> 19 & 0x1F) << 10 | (rgb >> 11 & 0x1F) << 5 | (rgb >> 3 & 0x1F));
        }
    }

    // -- Records: text files N.txt read line by line --

    private static String[] recordLines;
    private static int recordLine;
    private static int recordPos;
    /** Tokens of the current record line. */
    public static String[] recordTokens;

    public static void seekRecord(int record) {
        // The whole file is split at '\n'; a trailing CR is removed later by trim.
        recordLines = split(readResource(record + ".txt"), '\n');
        recordLine = 0;
    }

    /** Moves to the next line of the record that is not empty or a comment. */
    public static void beginRecord() {
        String line;
        do {
            // There is no end check: asking past the last useful line throws.
            line = recordLines[recordLine++].trim();
        } while (line.length() == 0 || line.charAt(0) == '#');
        // Splitting on ' ' treats any white space as a separator and drops empty tokens.
        recordTokens = split(line, ' ');
        recordPos = 0;
    }

    /** Passes over one label token. */
    public static void readMarker() {
        recordPos++;
    }

    public static short readShortValue(String[] tokens) {
        // These readers use the shared cursor recordPos, so they must be given recordTokens and
        // called in token order.
        return (short) parse(tokens[recordPos++]);
    }

    public static int readUnsigned(String[] tokens) {
        // Keeps the low 16 bits: -1 reads as 65535.
        return parse(tokens[recordPos++]) & 0xFFFF;
    }

    public static int readIntToken(String[] tokens) {
        return parse(tokens[recordPos++]);
    }

    public static byte readByteToken(String[] tokens) {
        return (byte) parse(tokens[recordPos++]);
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // With ' ' any character up to space separates. With another separator empty pieces
            // are kept, so blank lines stay as entries.
            if (i == s.length() || s.charAt(i) == sep || sep == ' ' && s.charAt(i) <= ' ') {
                if (sep != ' ' || i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    // -- Packed points: x in the high 16 bits, y in the low 16 bits --

    public static int pack(short x, short y) {
        // y is masked so a negative y cannot fill the x bits: pack(1, -1) = 0x0001FFFF.
        return x << 16 | y & 0xFFFF;
    }

    public static short unpackX(int packed) {
        // The arithmetic shift keeps the sign of x; unpackY gets a negative y back through the
        // short cast.
        return (short) (packed >> 16);
    }

    public static short unpackY(int packed) {
        return (short) packed;
    }

    /** (64 cos a, -64 sin a) packed, a in degrees counter-clockwise with y pointing down. */
    public static int rotationVector(int angle, int offset) {
        double a = Math.toRadians(angle + offset);
        // Rounded half up. Angle 90 gives (0, -64), which is up on the screen.
        return pack((short) Math.floor(Math.cos(a) * 64 + 0.5), (short) Math.floor(-Math.sin(a) * 64 + 0.5));
    }

    // -- Tables loaded at start --

    /** The item table; attacks and shots index it. */
    public static ItemInfo[] attacks;
    private static Gauge[][] definitions = new Gauge[70][];
    private static String[] texts = new String[700];
    /** Level table: file, mode, offered by the menu, player variant, opponent variant. */
    public static String[] levelNames;
    public static int[] levelModes;
    public static boolean[] levelMenu;
    public static byte[] levelPlayer;
    public static byte[] levelOpponent;
    /** Cursor animation of the duel option menu. */
    public static Gauge introAnim;
    public static int markerCount = 3;

    public static ItemInfo getItemInfo(int id) {
        return attacks[id];
    }

    public static Gauge loadDefinition(byte group, byte variant) {
        // A negative variant, or a group that defs.txt never filled, throws.
        return definitions[group][variant];
    }

    /** Overlay animations are the definitions of group 15. */
    public static Gauge getAnimation(int id) {
        return definitions[15][id];
    }

    public static String getText(int id) {
        String s = texts[id];
        return s == null ? "" : s;
    }

    private static void loadTables() {
        for (int i = 0; i < 1024; i++) {
            // Row i >> 5 is the base and i & 31 the amount added: 20 + 15 gives 31 (35 capped).
            int v = (i >> 5) + (i & 31);
            shades[i] = (byte) (v > 31 ? 31 : v);
        }
        for (int i = 0; i < blendTable.length; i++) {
            // Every row is the same grey ramp: intensity 255 gives 31 on all three channels, 8
            // gives 1.
            int v = (i & 255) >> 3;
            blendTable[i] = (short) (v << 10 | v << 5 | v);
        }
        String[] lines = split(readResource("texts.txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int space = line.indexOf(' ');
            if (space > 0 && line.charAt(0) != '#') {
                // Format "id text": the id goes up to the first space. Lines without a space or
                // starting with # are skipped. Ids must be below 700.
                texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
        openData("sheets.txt");
        int sheets = readInt();
        sheetIndex = new int[sheets];
        sheetLoader = new int[sheets];
        sheetName = new String[sheets];
        for (int i = 0; i < sheets; i++) {
            sheetIndex[i] = readInt();
            sheetLoader[i] = readInt();
            sheetName[i] = readToken();
            // Only created here; the pixels load later in loadSheets, on the game thread.
            renderers[sheetIndex[i]] = new Renderer();
        }
        openData("items.txt");
        // A count, then six tokens per item in the order below.
        attacks = new ItemInfo[readInt()];
        for (int i = 0; i < attacks.length; i++) {
            ItemInfo item = attacks[i] = new ItemInfo();
            item.kind = readInt();
            item.effect = readInt();
            item.cost = readInt();
            item.delay = readShort();
            item.damage = readShort();
            item.speed = readShort();
        }
        openData("defs.txt");
        for (int remaining = readInt(); remaining > 0; remaining--) {
            readDefinition();
        }
        openData("levels.txt");
        int size = readInt();
        levelNames = new String[size];
        levelModes = new int[size];
        levelMenu = new boolean[size];
        levelPlayer = new byte[size];
        levelOpponent = new byte[size];
        // The table size comes first, then the number of entries. Indexes that are not listed stay
        // null, and prepareMenu skips them.
        for (int i = readInt(); i > 0; i--) {
            int index = readInt();
            levelNames[index] = readToken();
            levelModes[index] = readInt();
            levelMenu[index] = readBoolean();
            levelPlayer[index] = readByte();
            levelOpponent[index] = readByte();
        }
        closeData();
        // Needs defs.txt loaded: group 15, variant 0.
        introAnim = getAnimation(0);
    }

    private static int[] sheetIndex;
    private static int[] sheetLoader;
    private static String[] sheetName;

    /**
     * Loads the sheets listed in sheets.txt with their loaders: 0 run-length, 1 byte per pixel, 2
     * glow (baked for the display, so it runs once the display is set), 3 atlas (the frame table
     * as byte tokens, then a PNG of the same name), 4 atlas with every other pixel see-through.
     */
    private static void loadSheets() {
        for (int i = 0; i < sheetIndex.length; i++) {
            Renderer r = renderers[sheetIndex[i]];
            String name = sheetName[i];
            switch (sheetLoader[i]) {
                case 0:
                    r.loadSheet(name);
                    break;
                case 1:
                    r.loadWithBounds(name);
                    break;
                case 2:
                    r.loadFontSheet(name);
                    break;
                default:
                    openData(name + ".txt");
                    // The table length, then the bytes, where n*v runs are allowed.
                    byte[] table = new byte[readInt()];
                    readInto(table);
                    closeData();
                    r.loadFromBytes(table, name + ".png");
                    if (sheetLoader[i] == 4) {
                        r.applyCheckerboard();
                    }
                    break;
            }
        }
    }

    /** One definition of defs.txt; see the comments at its top for the order. */
    private static void readDefinition() {
        int group = readInt();
        int variant = readInt();
        Gauge d = new Gauge();
        // Groups are created when first seen, with room for 32 variants; variant 32 or above
        // throws.
        if (definitions[group] == null) {
            definitions[group] = new Gauge[32];
        }
        definitions[group][variant] = d;
        d.kind = readInt();
        d.maxHealth = readInt();
        int sheet = readInt();
        // A negative sheet leaves no renderer, and Actor.draw then draws nothing.
        d.renderer = sheet < 0 ? null : renderers[sheet];
        d.current = readInt();
        d.hitLeft = readShort();
        d.hitTop = readShort();
        d.hitRight = readShort();
        d.hitBottom = readShort();
        d.walkStart = readInt();
        d.attackStart = readInt();
        d.strikeStart = readInt();
        d.stunStart = readInt();
        d.fallStart = readInt();
        d.startFrame = readInt();
        d.walkFrame = readInt();
        d.hurtFrame = readInt();
        d.attackFrame = readInt();
        d.idleAnimation = readInt();
        d.aimAnimation = readInt();
        d.walkLimit = readInt();
        d.patrolPause = readInt();
        d.chaseDuration = readInt();
        d.searchDuration = readInt();
        d.attackDelay = readInt();
        d.aggroRange = readInt();
        d.sightRange = readInt();
        d.hurtDamage = readShort();
        d.chance = readInt();
        d.ignoresWalls = readBoolean();
        int outline = readInt();
        if (outline > 0) {
            d.outline = new Wall();
            d.outline.pointCount = outline;
            d.outline.points = new int[outline];
            for (int i = 0; i < outline; i++) {
                // Java evaluates arguments left to right, so the tokens are x then y.
                d.outline.points[i] = pack(readShort(), readShort());
            }
        }
        // animCount animation slots, filled by sets that each take repeat slots in turn.
        d.frameSets = new FrameSet[readInt()];
        // i moves forward only inside the repeat loop. The slots of one repeat share the same
        // FrameSet object, and repeats adding up to more than the slot count throw.
        for (int i = 0; i < d.frameSets.length; ) {
            int repeat = readInt();
            FrameSet set = new FrameSet();
            set.looping = readBoolean();
            int frames = readInt();
            set.frameData = new int[frames][];
            set.frameCounts = new int[frames];
            set.durations = new int[frames];
            for (int f = 0; f < frames; f++) {
                set.durations[f] = readInt();
                set.totalTime += set.durations[f];
                int parts = set.frameCounts[f] = readInt();
                set.frameData[f] = new int[parts];
                for (int p = 0; p < parts; p++) {
                    // Token order: sheet frame, x, y, flags. The fourth token is not masked, but
                    // only its low 8 bits stay after the shift. An x of -3 is stored as 0xFD and
                    // read back as -3 by Actor.draw.
                    set.frameData[f][p] = readInt() & 0xFF | (readInt() & 0xFF) << 8 | (readInt() & 0xFF) << 16 | readInt() << 24;
                }
            }
            for (; repeat > 0; repeat--) {
                d.frameSets[i++] = set;
            }
        }
    }

    // -- Text --

    private static Font[] fonts;
    private static Font font;
    private static int textColor = 0xFFFFFF;
    /** Width of the widest line of the last drawn string. */
    public static int cursorWidth;

    public static void setFont(byte f, int unused) {
        // The second argument is not read.
        font = fonts[f];
    }

    /** 0 is the normal and selected colour, 1 the colour of unselected options. */
    public static void setTextColor(int colorIndex) {
        textColor = colorIndex == 1 ? 0x909090 : 0xFFFFFF;
    }

    /**
     * Draws s on the back buffer. Anchor bit 4 centres it on x, bit 2 centres it on y, bit 8 puts
     * its bottom at y; otherwise x, y is its top-left. A width above 0 wraps it at word breaks.
     */
    public static void drawString(String s, int x, int y, byte anchor, Graphics2 g, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Words break at single spaces only, so two spaces give an empty word.
            if (i == s.length() || s.charAt(i) == ' ') {
                String word = s.substring(start, i);
                // The first word of a line is always placed, so a word wider than width still gets
                // a line of its own.
                if (line.length() > 0 && width > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                start = i + 1;
            }
        }
        lines.addElement(line);
        int h = font.getHeight() * lines.size();
        if ((anchor & 2) != 0) {
            // drawCountdown and centred pass 6 (4 | 2): centred on both axes.
            y -= h >> 1;
        }
        if ((anchor & 8) != 0) {
            y -= h;
        }
        backBuffer.setFont(font);
        backBuffer.setColor(textColor);
        cursorWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            String row = (String) lines.elementAt(i);
            int w = font.stringWidth(row);
            if (w > cursorWidth) {
                cursorWidth = w;
            }
            // Each line is centred on its own width.
            backBuffer.drawString(row, (anchor & 4) != 0 ? x - (w >> 1) : x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    public static void drawText(int textId, int x, int y, byte anchor, Graphics2 g, int width) {
        drawString(getText(textId), x, y, anchor, g, width);
    }

    /** The big 3-2-1 of a level start. */
    public static void drawCountdown(int seconds, int x, int y) {
        setFont((byte) 2, 0);
        setTextColor(0);
        drawString(String.valueOf(seconds), x, y, (byte) 6, mainViewport, 0);
    }

    public static String twoDigits(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    // -- Input: one bit per key --

    /** Keys held now. */
    public static int keys;
    /** Keys pressed since the last frame began. */
    private static int pressed;
    /** Presses of this frame not yet released by the game. */
    private static int framePressed;

    /**
     * 1 up (or 2), 2 down (or 8), 4 left (or 4), 8 right (or 6), 16 fire (or 5), 32 key 1, 512 right
     * soft key or #, 1024 left soft key or 0.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM0:
            case -6:
                return 1024;
            case KEY_POUND:
            case -7:
                return 512;
        }
        // Digit keys are matched first, so 2, 4, 6, 8 and 5 do not depend on the handset's
        // game-action mapping. An unknown key gives 0 and changes nothing.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // Key events arrive on the UI thread. The lock pairs this with update's read-and-clear, so
        // a press between those two steps is not lost.
        synchronized (Game.class) {
            keys |= bit;
            pressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        // Only the held bits are cleared, so a key pressed and released within one frame still
        // counts as pressed.
        keys &= ~keyBit(keyCode);
    }

    public static boolean isKeyPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    public static void releaseKey(int mask) {
        framePressed &= ~mask;
    }

    public static boolean isKeyDown(int mask) {
        return (keys & mask) != 0;
    }

    public static void resetInput() {
        // pressed is not cleared, so presses collected since the last frame still arrive next
        // frame.
        keys = 0;
        framePressed = 0;
    }

    /** The action button (fire) is held. */
    public static boolean buttonHeld() {
        return (keys & 16) != 0;
    }

    /** A press of mask, used up by this call. */
    private static boolean takeKey(int mask) {
        boolean wasPressed = isKeyPressed(mask);
        // The press is used up, so later checks in the same frame do not see it.
        releaseKey(mask);
        return wasPressed;
    }

    // -- Game flow --

    /**
     * 3 load the level, 8 menu, 14 play, 15 message, 16 pause, 17 dialog, 18 level failed, 21
     * results, 25 leaving.
     */
    public static int gameState;
    /** State a dialog returns to. */
    public static int nextState;
    /** How the next load starts: 3 normal, 8 continue from the checkpoint (menu or retry), 18 a new level (menu, or retry from the start). */
    public static int loadMode = 3;
    public static int levelIndex;
    /** Level number the moving entity reads: 17 and 18 take their opponent from specialEnemyType. */
    public static int levelId;
    public static int lastLevel = -1;
    public static int previousLevelId = -1;
    public static boolean suspended;
    public static int specialEnemyType;
    /** Mode of the loaded level. */
    public static int gameMode;
    /** Timed stages finished in this level. */
    public static int stage;
    /** Milliseconds since the last frame. */
    public static int frameTime;
    private static long lastTime;
    private static int stateTime;
    private static HarryMidlet midlet;
    private static boolean running;
    private static int[] menuEntries = new int[32];
    private static int menuCount;
    private static int menuIndex;

    public static void setState(int state) {
        stateTime = 0;
        if (state == 18) {
            // The player's own death tints red, a protected character's darkens; the whole view is redrawn.
            filterMode = level.player.health <= 0 ? 11 : 8;
            LevelScene.firstFrame = true;
        }
        gameState = state;
    }

    /** The per-level variant of the moving entity's definition. */
    public static byte opponentVariant() {
        return levelOpponent[levelIndex];
    }

    public static boolean isSpecialLevel() {
        return levelId == 17 || levelId == 18;
    }

    /** The duel opponent is beaten on a normal level. */
    public static void finishLevel() {
        level.advanceStage();
    }

    /** The player lost a duel round: both sides come back for the next one. */
    public static void finishRound() {
        level.restartLevel();
    }

    /** Lists the menu: continue, the unlocked levels, the other offered levels, exit. */
    public static void prepareMenu() {
        stopMusic();
        menuCount = 0;
        menuIndex = 0;
        if (SaveData.snapshotLevel >= 0) {
            // -2 is the continue entry and -1 is exit.
            menuEntries[menuCount++] = -2;
        }
        // The cursor starts on continue, else on the level after the last one finished.
        boolean pick = menuCount == 0;
        for (int i = 0; i < levelNames.length; i++) {
            // Offered levels from 8 up are always listed; those below 8 only once unlocked.
            if (levelNames[i] != null && levelMenu[i] && (i >= 8 || i < SaveData.unlockedLevels)) {
                // lastLevel + 1 always wins. lastLevel itself is taken only while nothing else has
                // been chosen yet, and with lastLevel -1 that is level 0.
                if (pick && (i == lastLevel + 1 || i == lastLevel && menuIndex == 0)) {
                    menuIndex = menuCount;
                }
                menuEntries[menuCount++] = i;
            }
        }
        // Exit is always last. menuEntries holds 32 entries.
        menuEntries[menuCount++] = -1;
    }

    /** The next frame's time step starts from now. */
    public static void refresh() {
        lastTime = System.currentTimeMillis();
    }

    /** Frame counters and the per-frame random value start again. */
    public static void resetFrame() {
        frameRandom = 0;
        refresh();
    }

    // -- Random --

    public static Random random = new Random();
    /** A random 0..1023, new every frame. */
    public static int frameRandom;

    /** Fixed per level, so random events repeat the same way on each restart. */
    public static long getSeed() {
        // The same level index always gives the same seed: level 2 gives 15855.
        return levelIndex * 7919L + 17;
    }

    /** From min to max, both included. */
    public static int randomInt(int min, int max) {
        // >>> 1 makes the value non-negative. max must be at least min, or the modulo is taken by
        // 0 or a negative number.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    // -- Messages, dialogs and popups --

    /** An open message box. */
    public static final class Message {
        public int textId;
    }

    public static Message currentMessage;
    /** The end-of-round message of a duel is up. */
    public static boolean dialogActive;
    private static int dialogText = -1;
    private static int dialogPortrait;
    private static int noticeText = -1;
    private static int noticePortrait;
    private static int noticeTime;
    private static int floatText = -1;
    private static int floatTime;
    private static int floatX;
    private static int floatY;

    /** Opens a message over the frozen world (state 15); fire closes it. */
    public static void showMessage(int textId) {
        currentMessage = new Message();
        currentMessage.textId = textId;
        // Only play and loading switch to state 15. In any other state the message is set, but the
        // state does not change.
        if (gameState == 14 || gameState == 3) {
            setState(15);
        }
    }

    public static boolean isMessageShowing() {
        return currentMessage != null;
    }

    public static void clearMessage() {
        currentMessage = null;
        // The state goes back to play only if it is still 15.
        if (gameState == 15) {
            setState(14);
        }
    }

    /**
     * Shows textId with frame portrait of sheet 22 (none when out of range). With mode == 1 it is a
     * notice that goes by itself after the given seconds; otherwise it is a dialog (state 17) that fire
     * closes, returning to nextState.
     */
    public static void showDialog(int portrait, int textId, int c, int seconds, int mode) {
        if (mode == 1) {
            noticeText = textId;
            noticePortrait = portrait;
            noticeTime = seconds * 1000;
            return;
        }
        dialogText = textId;
        dialogPortrait = portrait;
        // A dialog opened over a message returns to play, not to the message.
        nextState = gameState == 15 ? 14 : gameState;
        setState(17);
    }

    /** A text that floats up from a screen point for time ms. */
    public static void spawnText(int time, int textId, int screenX, int screenY, byte style) {
        floatText = textId;
        floatTime = time;
        floatX = screenX;
        floatY = screenY;
    }

    public static void drawMessages(Graphics2 g) {
        if (currentMessage != null) {
            drawBox(-1, currentMessage.textId, screenHeight - 90, 80);
        }
    }

    public static void drawPopups(Graphics2 g) {
        if (noticeText >= 0) {
            drawBox(noticePortrait, noticeText, 40, 50);
        }
        if (floatText >= 0) {
            setFont((byte) 0, 0);
            setTextColor(0);
            // Rises one pixel per 40 ms of the last 1000 ms: 25 px up at the end. A longer time
            // starts below the given point.
            drawText(floatText, floatX, floatY - (1000 - floatTime) / 40, (byte) 4, g, 0);
        }
        if (gameState == 17 && dialogText >= 0) {
            drawBox(dialogPortrait, dialogText, (screenHeight >> 1) - 50, 100);
        }
    }

    /** A framed box with an optional portrait from sheet 22 and wrapped text. */
    private static void drawBox(int portrait, int textId, int y, int h) {
        backBuffer.setColor(0, 0, 0);
        backBuffer.fillRect(4, y, screenWidth - 8, h);
        backBuffer.setColor(0xce, 0xb9, 0x9c);
        backBuffer.drawRect(4, y, screenWidth - 9, h - 1);
        int x = 10;
        Renderer icons = renderers[22];
        // A portrait out of range is not drawn, and the text then starts at x 10.
        if (portrait >= 0 && portrait < icons.frameCount) {
            icons.drawFrameImage(portrait, 8, y + 4, 0, mainViewport, true, 0);
            x += icons.widths[portrait];
        }
        setFont((byte) 0, 0);
        setTextColor(0);
        drawText(textId, x, y + 6, (byte) 0, mainViewport, screenWidth - x - 10);
    }

    // -- Effects --

    /** 11 keeps the red channel, 8 darkens; used in state 18. */
    public static int filterMode;
    /** Black over the screen, 0 (none) to 255 (black), and where it is going. */
    private static int fade;
    private static int fadeTarget;

    public static void fadeOut() {
        fadeTarget = 255;
    }

    public static void fadeIn() {
        fadeTarget = 0;
    }

    public static void updateEffects(int dt) {
        // A full fade takes 300 ms: a 40 ms frame moves it by 34. Frames under 2 ms do not move
        // it.
        int step = dt * 255 / 300;
        if (fade < fadeTarget) {
            fade = Math.min(fadeTarget, fade + step);
        } else if (fade > fadeTarget) {
            fade = Math.max(fadeTarget, fade - step);
        }
        // A notice given 0 seconds never times out and stays until it is replaced.
        if (noticeTime > 0 && (noticeTime -= dt) <= 0) {
            noticeText = -1;
        }
        if (floatTime > 0 && (floatTime -= dt) <= 0) {
            floatText = -1;
        }
        if (markerTime > 0) {
            markerTime -= dt;
        }
    }

    /** The shot marker, then the fade. */
    public static void drawEffects(Graphics2 g) {
        Marker m = level.marker;
        if (m != null && markerTime > 0) {
            m.draw(g);
        }
        if (fade > 0) {
            for (int i = 0; i < fadeRow.length; i++) {
                // The fade level goes in the alpha byte over black; drawRGB blends it because
                // processAlpha is true.
                fadeRow[i] = fade << 24;
            }
            for (int y = 0; y < screenHeight; y++) {
                // The same row is drawn once per screen line.
                backBuffer.drawRGB(fadeRow, 0, screenWidth, 0, y, screenWidth, 1, true);
            }
        }
    }

    /** One row of the fade, drawn down the whole screen. */
    private static int[] fadeRow = new int[screenWidth];

    private static int markerTime;

    /** A new impact marker of the given colour variant, shown for a second. */
    public static Marker createMarker(int variant) {
        Marker m = new Marker();
        m.variant = variant;
        // Every new marker restarts the one shared timer.
        markerTime = 1000;
        return m;
    }

    // -- Sound: s<id>.wav plays once, m<id>.wav loops; no audio device just means silence --

    private static Player music;

    public static void playSound(int id) {
        startPlayer("/s" + id + ".wav", 1);
    }

    public static void playMusic(int id) {
        music = startPlayer("/m" + id + ".wav", -1);
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    private static Player startPlayer(String name, int loops) {
        try {
            // Any failure, including no resource or no audio, gives null. playMusic then stores
            // null, and stopMusic skips it.
            Player p = Manager.createPlayer(Game.class.getResourceAsStream(name), "audio/x-wav");
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    // -- Scores --

    /** Score of the run of special levels. */
    public static int totalScore;
    public static int totalTime;
    public static int savedHealth;
    /** The health bonus of level 18 counts in full. */
    public static boolean bonusEnabled;
    /** Presses needed to break free from an enemy holding the player. */
    public static int comboCount;
    /** Items dropped in this level. */
    public static int dropCount;

    public static void addScore(int pts) {
        level.stats[1] += pts;
        level.stats[2] += pts;
        totalScore += pts;
    }

    /** Points and bonus, plus 10 for every second under ten minutes. */
    public static int computeScore(int time, int points, int bonus) {
        // time is in ms, and 600000 is ten minutes. 540000 ms adds 600 points.
        return points + bonus + Math.max(0, 600000 - time) / 100;
    }

    /** An ammo pickup of the item lies in front of the player. */
    public static void dropItem(short itemId) {
        PlayerCharacter p = level.player;
        // 24 px ahead; facing 1 is left, as directionOf gives for dx < 0.
        Actor a = placePickup(p.x + (p.facing == 1 ? -24 : 24), p.y);
        if (a != null) {
            // The pickup's state holds the item id.
            a.state = (byte) itemId;
            dropCount++;
        }
    }

    /** Puts an ammo pickup (pool 67) at (x, y), where enemies may grab it; null when the pool is full. */
    public static Actor placePickup(int x, int y) {
        Actor a = LevelScene.acquireActor(67);
        if (a != null) {
            a.x = (short) x;
            a.y = (short) y;
            // The fixed-point position is kept in step with the pixel one.
            a.worldX = x << 6;
            a.worldY = y << 6;
            a.health = 1;
            a.targetable = true;
        }
        return a;
    }

    // -- Tracking (debug) --

    public static boolean debugMode;
    public static int debugIndex;
    public static int debugCount;
    /** The enemy or opponent kind whose instance is tracked; -1 none. */
    public static int trackedKind = -1;
    public static Actor tracked;

    public static boolean debugEnabled() {
        return debugMode;
    }

    public static void trackEnemy(Actor e) {
        tracked = e;
    }

    public static void clearTarget() {
        tracked = null;
    }

    /** An enemy with a linked slot talks on first contact: the slot is its message. */
    public static void releaseLink(short slot) {
        showMessage(slot);
    }

    // -- The canvas --

    public Game(HarryMidlet m) {
        midlet = m;
        fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };
        font = fonts[0];
        backImage = Image.createImage(screenWidth, screenHeight);
        backBuffer = backImage.getGraphics();
        LevelScene.tileImage = Image.createImage(screenWidth, screenHeight);
        LevelScene.tileGraphics = LevelScene.tileImage.getGraphics();
        mainViewport = new Graphics2(screenWidth, screenHeight);
        loadTables();
        level = new LevelScene();
        SaveData.load();
        level.objects = new Sprite[14][];
        for (int group = 0; group < 14; group++) {
            // Group 0 has one slot, the player; every other group has 48.
            Sprite[] list = level.objects[group] = new Sprite[group == 0 ? 1 : 48];
            for (int i = 0; i < list.length; i++) {
                list[i] = newObject(group);
            }
        }
        LevelScene.pools = new Actor[4][];
        LevelScene.poolCount = 0;
        // Types 64 to 67 fill the four slots of pools.
        for (int type = 64; type < 68; type++) {
            LevelScene.allocatePool(type);
        }
        prepareMenu();
        setState(8);
    }

    private static Sprite newObject(int type) {
        switch (type) {
            case 0:
                return new PlayerCharacter();
            case 1:
                return new Enemy();
            case 2:
                return new Collectible();
            case 4:
                return new Breakable();
            case 5:
                return new Door();
            case 6:
                return new MovingEntity();
            case 7:
                return new Wall();
            case 8:
                return new Trigger();
            case 9:
                return new Checkpoint();
            case 10:
                return new Trap();
            case 11:
                return new Emitter();
            case 12:
                return new Pickup();
            case 13:
                return new Bystander();
            default:
                return new Sprite((byte) type);
        }
    }

    /** The loop: one update and one draw per frame, about 25 a second. */
    public void run() {
        running = true;
        // Sheets load here, after the canvas exists, because glow sheets are baked for the
        // display.
        loadSheets();
        // Without this the first frameTime would count from the epoch.
        refresh();
        while (running) {
            long now = System.currentTimeMillis();
            // Not capped: a long stall turns into one large step.
            frameTime = (int) (now - lastTime);
            lastTime = now;
            stateTime += frameTime;
            frameRandom = randomInt(0, 1023);
            update();
            draw();
            repaint();
            serviceRepaints();
            // 40 ms per frame gives about 25 frames a second. At least 5 ms of sleep leaves time
            // for the UI thread.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The game pauses when the screen is hidden. */
    protected void hideNotify() {
        // Only play pauses; other states are left as they are.
        if (gameState == 14) {
            setState(16);
        }
    }

    private static void update() {
        synchronized (Game.class) {
            // The frame's presses are taken and cleared under the lock keyPressed uses.
            framePressed = pressed;
            pressed = 0;
        }
        switch (gameState) {
            case 3:
                load();
                break;
            case 8:
                updateMenu();
                break;
            case 14:
                if (level.phase == 2 && level.timer == 0) {
                    // The start phase ends with the countdown; enemies then see the level's mode.
                    level.phase = level.mode;
                }
                level.updateFrame();
                // updateFrame may have changed the state, for example by opening a message. The
                // pause key is then left alone.
                if (gameState == 14 && takeKey(512)) {
                    setState(16);
                }
                break;
            case 15:
                if (takeKey(16)) {
                    clearMessage();
                }
                level.updateFrame();
                break;
            case 16:
                if (takeKey(16)) {
                    setState(14);
                } else if (takeKey(512 | 1024)) {
                    prepareMenu();
                    setState(8);
                }
                break;
            case 17:
                if (nextState == 14) {
                    level.updateFrame();
                }
                // takeKey runs first, so a fire press in the first 300 ms is spent without closing
                // the dialog.
                if (takeKey(16) && stateTime > 300) {
                    dialogText = -1;
                    setState(nextState);
                }
                break;
            case 18:
                if (stateTime > 1000 && takeKey(16)) {
                    // A retry resumes from the checkpoint only when the snapshot belongs to this
                    // level.
                    loadMode = SaveData.snapshotLevel == levelIndex ? 8 : 18;
                    setState(3);
                } else if (takeKey(512 | 1024)) {
                    prepareMenu();
                    setState(8);
                }
                break;
            case 21:
                if (stateTime > 500 && takeKey(16)) {
                    SaveData.saveToStore();
                    // The run of level 18 goes on while specialEnemyType is below
                    // levelOpponent[18].
                    if (levelIndex == 18 && suspended && specialEnemyType < levelOpponent[18]) {
                        // The run of level 18 goes on with the next opponent.
                        specialEnemyType++;
                        setState(3);
                    } else {
                        prepareMenu();
                        setState(8);
                    }
                }
                break;
        }
    }

    private static void updateMenu() {
        if (takeKey(1)) {
            // Adding menuCount keeps the modulo non-negative: from entry 0 up goes to the last
            // entry.
            menuIndex = (menuIndex + menuCount - 1) % menuCount;
        }
        if (takeKey(2)) {
            menuIndex = (menuIndex + 1) % menuCount;
        }
        if (!takeKey(16)) {
            return;
        }
        int entry = menuEntries[menuIndex];
        if (entry == -1) {
            // Saves before the midlet is destroyed.
            SaveData.saveToStore();
            setState(25);
            midlet.destroyApp(true);
            running = false;
            return;
        }
        if (entry == -2) {
            levelIndex = SaveData.snapshotLevel;
            loadMode = 8;
        } else {
            // A level started here is a new level: its totals start at zero, levels 8 to 10 too.
            levelIndex = entry;
            loadMode = 18;
            SaveData.snapshotLevel = -1;
            if (entry == 17 || entry == 18) {
                // Level 17 uses its fixed opponent from the table; level 18 starts at 0 and counts
                // up through its run.
                specialEnemyType = entry == 17 ? levelOpponent[17] : 0;
                totalScore = 0;
                totalTime = 0;
            }
        }
        setState(3);
    }

    /** Loads levelIndex with its mode and starts play. */
    private static void load() {
        int mode = levelModes[levelIndex];
        gameMode = mode;
        levelId = levelIndex;
        suspended = false;
        stage = 0;
        dropCount = 0;
        currentMessage = null;
        noticeText = -1;
        floatText = -1;
        // The fade is cleared at once rather than faded.
        fade = fadeTarget = 0;
        level.marker = null;
        level.stage = mode == 5 ? 1 : 0;
        level.kills = 0;
        level.clearState();
        level.loadLevel(levelNames[levelIndex], mode);
        // A load mode holds for one load, so the parts 8 and 9 after a retry keep the totals.
        loadMode = 3;
        // loadLevel may have opened a message, which moves state 3 to 15; only a load still in
        // state 3 goes to play.
        if (gameState == 3) {
            setState(14);
        }
        if (mode != 1) {
            // Get ready: 3, 2, 1 (fire skips it).
            level.timer = 3000;
        }
        level.showTip(0);
        // The time spent loading does not count as the first step.
        refresh();
    }

    // -- Drawing --

    private static void draw() {
        // The clip is reset every frame, so a clip set while drawing one frame does not cut the
        // next.
        backBuffer.setClip(0, 0, screenWidth, screenHeight);
        setFont((byte) 0, 0);
        switch (gameState) {
            case 3:
                clear();
                centred(500, screenHeight >> 1);
                break;
            case 8:
                drawMenu();
                break;
            case 17:
                // A dialog opened from the menu draws over the menu instead of the level.
                if (nextState == 8) {
                    drawMenu();
                    drawPopups(mainViewport);
                } else {
                    level.renderFrame();
                }
                break;
            case 21:
                drawResults();
                break;
            case 25:
                clear();
                break;
            default:
                level.renderFrame();
                if (gameState == 16) {
                    centred(501, screenHeight >> 1);
                } else if (gameState == 18 && stateTime > 1000) {
                    centred(502, (screenHeight >> 1) - 10);
                    centred(503, (screenHeight >> 1) + 10);
                }
                break;
        }
    }

    private static void clear() {
        backBuffer.setColor(0, 0, 0);
        backBuffer.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void centred(int textId, int y) {
        setFont((byte) 1, 0);
        setTextColor(0);
        drawText(textId, screenWidth >> 1, y, (byte) 6, mainViewport, screenWidth - 20);
    }

    private static void drawMenu() {
        clear();
        centred(504, 30);
        setFont((byte) 0, 0);
        int y = 60;
        for (int i = 0; i < menuCount; i++) {
            int entry = menuEntries[i];
            setTextColor(i == menuIndex ? 0 : 1);
            String name = entry == -1 ? getText(505) : entry == -2 ? getText(506) + " " + getText(520 + SaveData.snapshotLevel) : getText(520 + entry);
            // High scores are shown for levels 0 to 7 only.
            if (entry >= 0 && entry < 8 && SaveData.highScores[entry] > 0) {
                name += "  " + SaveData.highScores[entry];
            }
            drawString(name, screenWidth >> 1, y, (byte) 4, mainViewport, 0);
            if (i == menuIndex) {
                // cursorWidth comes from the drawString just above, so the square sits 10 px left
                // of the centred name.
                backBuffer.fillRect((screenWidth >> 1) - (cursorWidth >> 1) - 10, y + 4, 5, 5);
            }
            y += 13;
        }
    }

    private static void drawResults() {
        clear();
        int[] stats = level.stats;
        centred(507, 40);
        setFont((byte) 0, 0);
        setTextColor(0);
        // stats[0] is in ms: 125000 shows as 02:05.
        int seconds = stats[0] / 1000;
        String[] lines = {
            getText(508) + " " + twoDigits(seconds / 60) + ":" + twoDigits(seconds % 60),
            getText(509) + " " + stats[1],
            getText(510) + " " + stats[7],
            levelIndex < 8 ? getText(511) + " " + SaveData.highScores[levelIndex] : getText(512) + " " + totalScore };
        for (int i = 0; i < lines.length; i++) {
            drawString(lines[i], screenWidth >> 1, 90 + i * 18, (byte) 4, mainViewport, 0);
        }
        centred(513, screenHeight - 40);
    }
}
