/**
 * The definition of an actor kind, loaded once per (group, variant) by Game.loadDefinition: its
 * kind, health, sheet, animations, hit box and AI tuning.
 */
public class Gauge {
    public int kind;
    public int maxHealth;
    public Renderer renderer;
    /** Default animation. */
    public int current;
    public FrameSet[] frameSets;
    /** Hit box relative to the position. */
    public short hitLeft;
    public short hitTop;
    public short hitRight;
    public short hitBottom;
    // Animation ids of enemies
    public int walkStart;
    public int attackStart;
    public int strikeStart;
    public int stunStart;
    public int fallStart;
    // Animation ids of moving entities
    public int startFrame;
    public int walkFrame;
    public int hurtFrame;
    public int attackFrame;
    // Animation ids of the player
    public int idleAnimation;
    public int aimAnimation;
    // Enemy timing (ms) and ranges
    public int walkLimit;
    public int patrolPause;
    public int chaseDuration;
    public int searchDuration;
    public int attackDelay;
    public int aggroRange;
    public int sightRange;
    public short hurtDamage;
    /** Attack roll percentage of moving entities. */
    public int chance;
    public boolean ignoresWalls;
    /** Collision outline, read like a Wall's points. */
    public Wall outline;
}
