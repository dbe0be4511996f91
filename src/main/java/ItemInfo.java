/** One entry of the item table: shots, beams, duel options and attacks share it. */
public class ItemInfo {
    /** Selects the beam colours and the muzzle-flash colour group. */
    public int kind;
    /** Damage of a beam burst. */
    public int effect;
    /** Duel option cost, taken from the opponent's health when the player wins the race. */
    public int cost;
    /** Wind-up time before the shot, in ms. */
    public short delay;
    /** Damage of a shot that hits. */
    public short damage;
    /** Shot speed in pixels per second. */
    public short speed;
}
