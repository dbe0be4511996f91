import javax.microedition.lcdui.Image;

/**
 * Base of every level object. type is the object group (0 player, 1 enemy, 2 collectible, 4
 * breakable, 5 door, 6 moving entity, 7 wall, 8 trigger, 9 checkpoint, 10 trap, 11 emitter, 12
 * pickup, 13 bystander, 64-67 pooled actors), the same number as the top 4 bits of a link id.
 */
public class Sprite {
    public byte type;
    /** World position in pixels (the feet). */
    public short x;
    public short y;
    public short spawnX;
    public short spawnY;
    /** 0 right, 1 left, 2 up, 3 down. */
    public byte facing;
    public byte initialFacing;
    public byte state;
    public byte initialState;
    /** Linked objects, each (group << 12) | index. */
    public short[] links;
    /** Current animation (index into the definition's frame sets) and its frame. */
    public int animIndex;
    public int frame;
    public Image image;

    public Sprite(byte type) {
        this.type = type;
    }

    /**
     * Reads the part shared by every object after its position and variant: a link count and the
     * links. The variant is the initial facing.
     */
    public void setup(short x, short y, byte variant) {
        // The spawn copies keep the loaded position; the tests read the player's back as its place
        // in the level file.
        this.x = this.spawnX = x;
        this.y = this.spawnY = y;
        this.facing = this.initialFacing = variant;
        this.state = 0;
        // Consumes the link count and links from the level stream, so a subclass must call this
        // before reading its own fields.
        int count = Game.readByte();
        // A count of zero leaves links null, not an empty array.
        this.links = null;
        if (count > 0) {
            this.links = new short[count];
            for (int i = 0; i < count; i++) {
                this.links[i] = Game.readShort();
            }
        }
    }

    /** Called after the whole record of the object is read. */
    public void finishLoad() {
        // Whatever state setup left becomes initialState; Trap overrides that later in arm.
        this.initialState = this.state;
    }

    public void reset() {
    }

    public void update(int dt) {
    }

    public void draw(Graphics2 g) {
    }

    public void drawLate(Graphics2 g) {
    }

    /** Called on each frame the sprite is in the visible list. */
    public void onVisible() {
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Length of a vector from its absolute components as the enemies' range tests take it: the larger one. */
    public static int distance(int adx, int ady) {
        // Offsets 30 and 40 give 40, where the true length is 50 and the sum is 70.
        return adx > ady ? adx : ady;
    }
}
