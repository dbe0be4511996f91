/** One rectangle of the tile ring buffer to redraw: its world position, place in the image and size. */
public class Strip {
    /**
     * World position in the level; the screen pair places it in the ring-buffer image.
     */
    public short worldX;
    public short worldY;
    public short screenX;
    public short screenY;
    public short width;
    public short height;
}
