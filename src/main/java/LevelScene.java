/*
 * Runs one playable level: loadLevel reads a delta-coded tile layout and per-type object records
 * from the level stream into reused object slots, clears the actor pools and calls restart. Each
 * frame, updateFrame clamps the frame time, checks for death and counts targets, gathers the
 * sprites near the view centre, rebuilds the solid edges and advances objects, pools, HUD and
 * viewport. renderFrame then scrolls a wrapped offscreen tile image, redraws only the newly
 * exposed strips and blits the image in up to four blocks. After that it draws the row-sorted
 * sprites, the pools and the HUD. Movement collision reads the shared static edgeKeys together
 * with clip fields that clipEdges, traceHit and computeSlide overwrite in turn, so it reflects the
 * edges of the last prepareEdges call. Pools, sprite lists and scroll state are static and shared
 * by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level playfield: viewport scrolling, object pools, clipping, and rendering.
public final class LevelScene {

    /** Fog colour read from the level header. */
    public static int fogColor;
    /** Number of tiles in the level layout. */
    public int tileCount;
    /** Level layout: header, x and y for every tile. */
    public short[] tileData;
    /** Number of used entries in clipBuffer. */
    public short clipCount;
    /** Tiles collected for the current frame, stored as y, x, header. */
    public short[] clipBuffer = new short[1536];
    /** Number of object types in the level. */
    public short typeCount;
    /** Object count per type. */
    public short[] objectCounts;
    /** Per-type object slots array, by object type index. */
    public Sprite[][] objects;
    /** Number of allocated actor pools. */
    public static int poolCount;
    /** Actor pools of 16 slots each, indexed by pool type - 64. */
    public static Actor[][] pools;
    /** Player character (the type-0 object). */
    public PlayerCharacter player;
    /**
     * Last marker created by fireWeapon and placed at the shot point; each shot replaces the
     * reference.
     */
    public Marker marker;
    /** Visible sprites collected for the current frame. */
    public static Sprite[] visibleSprites = new Sprite[512];
    /** Number of active entries in visibleSprites. */
    public int visibleCount;
    /** Nearby Collectible subset, used by sumDamage. */
    public static Collectible[] nearbySprites = new Collectible[200];
    /** Number of active entries in nearbySprites. */
    public int nearbyCount;
    /** Renderer used for the level tiles. */
    public Renderer renderer;
    /**
     * Main viewport taken from Game at load; its x and y are the world position that renderFrame
     * scrolls to, and its size fixes viewWidth and viewHeight.
     */
    public Graphics2 viewport;
    /** Top-left corner of the update area around the view centre. */
    public int areaLeft;
    /**
     * Set together with areaLeft in updateFrame to 0x100 left of and above the view centre; this
     * class only writes these two values.
     */
    public int areaTop;
    /** Number of packed edge end points in edgeKeys. */
    public short edgeCount;
    /** Packed end points of the solid edges, two per edge. */
    public static int[] edgeKeys = new int[400];
    /** Number of edges found by the last clip query. */
    public short hitCount;
    /** Edge indices found by the last clip query. */
    public short[] hitIndices = new short[64];
    /** Current clip rectangle for segment tests. */
    public int clipX0;
    public int clipY0;
    /**
     * The right and bottom limits are inclusive: the outcodes in traceSegment only flag values
     * strictly greater than clipX1 or clipY1.
     */
    public int clipX1;
    public int clipY1;
    /** Whether the last trace hit a corner of the moving box instead of an edge. */
    public boolean hitBoxSide;
    /**
     * Countdown: updateFrame subtracts the frame time, clamps it at 0 and clears it when key 16 is
     * pressed; restartLevel sets 3000, and renderCountdown displays it.
     */
    public int timer;
    /**
     * Grows by the frame time and drops back to 0 once it passes 0x100; restart clears it.
     */
    public int animTimer;
    /** Number of living target enemies. */
    public short targetCount;
    /**
     * restart sets phase to 2 and phaseTimer to 0.
     */
    public int phase;
    public int phaseTimer;
    /** Number of enemies the phase-5 rally keeps active; every third kill raises it. */
    public int stage;
    /** Kills counted towards the next stage. */
    public int kills;
    /** Current game mode. */
    public int mode;

    /** HUD pointer and effects of the level. */
    public Hud hud;
    /** Height of the black bars at the top and bottom of the screen. */
    public short borderHeight;
    /** Level statistics. */
    public int[] stats;
    /**
     * Static buffer that the constructor creates and assigns to stats, so stats and statBuffer are
     * one array until a new LevelScene replaces both.
     */
    public static int[] statBuffer;
    public static int[] savedStats;
    /**
     * Set to 550 by startLevel and compared with 275 in renderStatusBar.
     */
    public int introTimer;
    // Tutorial tip counters.
    public short tipCount1;
    public short tipCount2;
    public short tipCount3;
    public short tipCount0;
    public short tipCount4;
    public short tipCount5;
    /**
     * First integer token of the mode-4 stage record, read by readLevelData.
     */
    public int headerFlags;
    /** Number of route points of the timed stage. */
    public byte pointCount;
    /**
     * Per route point icon offsets; renderTimerBar draws frame 5 plus each id, from the stage's
     * currentPoint onwards.
     */
    public byte[] pointIds;
    /**
     * pointCount + 1 colours, each packed by readLevelData with red shifted left by 10, green by 5
     * and blue in the low bits.
     */
    public short[] pointPalette;
    /**
     * Shared static Hud that updateFrame advances each active frame, next to the per-scene hud.
     */
    public static Hud overlay = new Hud();

    // Constructor.
    public LevelScene() {
        // loadLevel indexes objectCounts by type, so a level can declare at most 14 object types.
        objectCounts = new short[14];
        savedStats = new int[10];
        statBuffer = new int[10];
        stats = statBuffer;
        tileData = null;
        hud = new Hud();
        tipCount1 = 0;
        tipCount2 = 0;
        tipCount3 = 0;
        tipCount0 = 0;
        tipCount4 = 0;
        tipCount5 = 0;
    }

    /**
     * Builds the gameplay scene state for the given level.
     *
     * @param mode current game mode
     */
    public final void loadLevel(String levelName, int mode) {
        // Stored first because restart, the HUD and the edge rebuild all switch on mode.
        this.mode = mode;
        System.gc();
        // Tiles are drawn with renderer 0; renderFrame also passes its maxWidth and maxHeight to
        // collectTiles as the margin for tiles that overhang the view.
        renderer = Game.renderers[0];
        viewport = Game.mainViewport;
        // Mirror the render buffer dimensions into the scroll window size.
        viewWidth = viewport.width;
        viewHeight = viewport.height;

        // The stream order is two skipped shorts, the fog colour, the tile count, all tile
        // headers, all x deltas, all y deltas, then for each type a count and that many object
        // records. Every read below must keep exactly this order.
        Game.openData(levelName);
        // Two header shorts are read and discarded.
        Game.readShort();
        Game.readShort();
        // A 15-bit colour moved into the upper half of the int. Renderer.colorTint is reset to this
        // at the start of each frame in renderFrame.
        fogColor = Renderer.colorTint = (Game.readShort() & 0x7fff) << 16;

        this.tileCount = Game.readShort();
        // Each tile takes three shorts: header at i, x at i + 1 and y at i + 2, so 10 tiles need
        // 30 entries. With a tile count of 0 the array is not created and the loops below do not
        // run.
        int dataLength = tileCount * 3;
        if (this.tileCount != 0) {
            this.tileData = new short[dataLength];
        }

        // The first pass fills only the headers, because the header decides how wide each
        // coordinate delta is in the passes that follow.
        for (int i = 0; i < dataLength; i+=3) {
            this.tileData[i] = (short)(Game.readShort() & 0xFFFF);
        }
        // Coordinates are delta coded; header bits 0x200 / 0x100 select short or byte deltas.
        for (int i = 0; i < dataLength; i+=3) {
            // The first tile's x is absolute; each later x adds its delta to the previous tile's
            // x, found at i - 2. For example, a previous x of 100 and a byte delta of -4 give 96.
            if (i == 0) {
                if ((this.tileData[i] & 512) != 0) {
                    this.tileData[i + 1] = Game.readShort();
                } else {
                    this.tileData[i + 1] = Game.readByte();
                }
            } else if ((this.tileData[i] & 512) != 0) {
                this.tileData[i + 1] = (short)(this.tileData[i - 2] + Game.readShort());
            } else {
                this.tileData[i + 1] = (short)(this.tileData[i - 2] + Game.readByte());
            }
        }
        // Same scheme for y, selected by header bit 0x100, with the previous tile's y at i - 1.
        for (int i = 0; i < dataLength; i+=3) {
            if (i == 0) {
                if ((this.tileData[i] & 256) != 0) {
                    this.tileData[i + 2] = Game.readShort();
                } else {
                    this.tileData[i + 2] = Game.readByte();
                }
            } else if ((this.tileData[i] & 256) != 0) {
                this.tileData[i + 2] = (short)(this.tileData[i - 1] + Game.readShort());
            } else {
                this.tileData[i + 2] = (short)(this.tileData[i - 1] + Game.readByte());
            }
        }

        // Object records follow. Type 0 must hold the player, because objects[0][0] is cast to
        // PlayerCharacter below.
        this.typeCount = Game.readShort();
        for (int type = 0; type < this.typeCount; type++) {
            short count = Game.readShort();
            objectCounts[type] = count;
            if (objectCounts[type] != 0) {
                // Existing slot objects are reused and refilled from the stream; initObject reads
                // each record, so the counts must match the stream content or every later read
                // shifts.
                Sprite[] list = objects[type];
                for (int i = 0; i < count; i++) {
                    Sprite sprite = list[i];
                    initObject(sprite, type);
                    sprite.finishLoad();
                    list[i] = sprite;
                }
            }
        }
        player = (PlayerCharacter) objects[0][0];

        // The stream is closed only after the last object record has been read.
        Game.closeData();
        System.gc();

        // Clear the sprite lists and free every pool slot.
        for (int counter = 0; counter < visibleSprites.length; counter++) {
            visibleSprites[counter] = null;
        }
        for (int counter = 0; counter < nearbySprites.length; counter++) {
            nearbySprites[counter] = null;
        }
        // Requires all four pools, types 64 to 67, to be allocated already, because releaseActors
        // dereferences each of their 16 slots.
        releaseActors(64);
        releaseActors(65);
        releaseActors(66);
        releaseActors(67);
        System.gc();
        // In mode 1 the first type-6 object is the player's opponent. It must be set before
        // restart, which resets it in mode 1.
        if (mode == 1) {
            player.opponent = (MovingEntity) objects[6][0];
        } else {
            player.opponent = null;
        }
        player.hostTarget = null;
        player.focusEntity = null;
        player.pickupTarget = null;
        player.timedStage = null;

        // Traps are armed before restart, which then calls reset on every object.
        armTraps();

        if (mode == 1) {
            player.opponent.respawn();
        }

        // Mode 4 also reads level data record 83: the header flags, the route points and their
        // palette.
        if (mode == 4) {
            readLevelData(83);
        }

        // Load mode 18 makes restart treat the level as new and zero all ten stats; other modes
        // keep them for SaveData.applyState.
        if (Game.loadMode == 18) {
            restart(true);
        } else {
            restart(false);
        }

        // Outside load mode 8, stats are zeroed except on level indices 8, 9 and 10; advanceStage
        // moves from level 3 to 8 and from 4 to 9, so stats carry on into those parts.
        if (Game.loadMode != 8) {
            if (Game.levelIndex != 8
                    && Game.levelIndex != 9
                    && Game.levelIndex != 10) {
                for (int counter = 0; counter < stats.length; counter++) {
                    stats[counter] = 0;
                }
            }
            SaveData.applyCounts();
        } else {
            // Load mode 8 is changed to 3, and each visible enemy stores the result of its
            // restoreState call in savedState.
            Game.loadMode = 3;
            for (int counter = 0; counter < visibleCount; counter++) {
                if (visibleSprites[counter].type == 1) {
                    Enemy enemy = (Enemy) visibleSprites[counter];
                    enemy.savedState = enemy.restoreState();
                }
            }
        }

        // Allocated once and kept across levels; its 9600 ints are the upper limit that addStrip
        // enforces for each strip.
        if (Renderer.spareBuffer == null) {
            Renderer.spareBuffer = new int[9600];
        }
    }

    /**
     * Clears level resources after a level completes so the garbage collector
     * can reclaim them before the next level loads.
     */
    public final void clearState(){
        // Only tileData and the sprite images are released; object slots, counts and pools stay in
        // place for the next loadLevel.
        this.tileData = null;
        System.gc();

        tipCount1 = 0;
        tipCount2 = 0;
        tipCount3 = 0;
        tipCount0 = 0;
        tipCount4 = 0;
        tipCount5 = 0;

        Sprite sprite;
        for (int type = 0; type < this.typeCount; type++) {
            if (objectCounts[type] != 0) {
                Sprite[] list = objects[type];
                for (int i = 0; i < objectCounts[type]; i++) {
                    sprite = list[i];
                    sprite.image = null;
                }
            }
        }
        for (int counter = 0; counter < visibleSprites.length; counter++) {
            visibleSprites[counter] = null;
        }
        for (int j = 0; j < nearbySprites.length; j++) {
            nearbySprites[j] = null;
        }
        // edgeCount is zeroed so no stale edge is tested before prepareEdges runs again.
        this.edgeCount = 0;
        for (int j = 0; j < edgeKeys.length; j++) {
            edgeKeys[j] = 0;
        }

        System.gc();
    }

    /** Arms every trap of the level. */
    private void armTraps() {
        for (int i = 0; i < objectCounts[10]; ++i) {
            ((Trap)objects[10][i]).arm();
        }
    }

    // -- Object pools --

    /** Allocates a 16-slot pool for the given pool type. */
    public static void allocatePool(int type) {
        // The pool index is type - 64. Only types 64 to 67 create actors in the switch below; for
        // any other type the slots stay null.
        pools[type - 64] = new Actor[16];
        Actor[] actors = pools[type - 64];
        for (int i = 0; i < 16; i++) {
            actors[i] = null;
            System.gc();
            switch (type) {
                case 64:
                    actors[i] = new Projectile();
                    break;
                case 65:
                    actors[i] = new Beam();
                    break;
                case 66:
                    actors[i] = new Interaction();
                    break;
                case 67:
                    // Type 67 actors are plain Actors that take definition 67/0 and start its
                    // current animation.
                    actors[i] = new Actor((byte) 67);
                    actors[i].definition = Game.loadDefinition((byte) 67, (byte) 0);
                    actors[i].setAnimation(actors[i].definition.current);
                    break;
                default:
                    break;
            }
        }
        // poolCount counts calls, and updateActors, restart and collectActors walk pools 0 to
        // poolCount - 1, so pools have to be allocated in order from 64 for those loops to reach
        // them.
        poolCount++;
    }

    /** Checks out an inactive actor from a pool and marks it active. */
    public static Actor acquireActor(int type) {
        // Linear search of the 16 slots: the first inactive actor is marked active and returned.
        // When all 16 are busy the result is null, which callers must check, as fireWeapon does.
        Actor[] actors = pools[type - 64];
        for (int i = 0; i < 16; i++) {
            Actor actor = actors[i];
            if (!actor.active) {
                actor.active = true;
                return actor;
            }
        }
        return null;
    }

    /** Counts the active actors in a pool. */
    public static int countActive(int type) {
        Actor[] actors = pools[type - 64];
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (actors[i].active) count++;
        }
        return count;
    }

    /** Marks every actor of a pool inactive. */
    public static void releaseActors(int type) {
        // Only the active flag changes; every other field of the actor keeps its value.
        Actor[] actors = pools[type - 64];
        for (int i = 0; i < 16; i++) {
            actors[i].active = false;
        }
    }

    /** Advances every active pooled actor. */
    private static void updateActors(int dt) {
        // Pools are walked by index, not type; an actor activated during its pool's walk is
        // updated in the same frame if its slot comes later.
        for (int p = 0; p < poolCount; p++) {
            Actor[] actors = pools[p];
            for (int i = 0; i < 16; i++) {
                Actor actor = actors[i];
                if (actor.active) actor.update(dt);
            }
        }
    }

    /** Advances the active nearby collectibles. */
    private void updateNearby(int dt) {
        // Uses the list from the last collection; collectibles that are inactive stay in the list
        // but are not updated.
        Collectible[] nearby = nearbySprites;
        int count = nearbyCount;
        for (int i = 0; i < count; i++) {
            if (nearby[i].active) nearby[i].update(dt);
        }
    }

    /** Draws the active actors of a pool. */
    private static void renderPool(int type, Graphics2 g) {
        Actor[] pool = pools[type - 64];
        for (int i = 0; i < 16; i++) {
            Actor actor = pool[i];
            if (actor.active) actor.draw(g);
        }
    }

    /** Draws the late layer of the active actors of a pool. */
    private static void renderPoolOverlay(int type, Graphics2 g) {
        Actor[] actors = pools[type - 64];
        for (int i = 0; i < 16; i++) {
            Actor actor = actors[i];
            if (actor.active) actor.drawLate(g);
        }
    }

    /** Finds the closest active interaction that the given actor can reach. */
    public final Interaction findNearestTarget(Actor origin, int maxRange) {
        // pools[2] is pool type 66, whose slots hold Interaction actors.
        Actor[] pool = pools[2];
        // Squared distances are compared, which avoids a square root; the start value 999999
        // ignores any candidate about 1000 units or more away.
        int bestDist = 999999;
        Interaction best = null;
        Bounds bounds = new Bounds();
        player.getBounds(bounds);

        for (int i = 0; i < 16; i++) {
            Interaction cand;
            int dist;
            // canReach is checked before the distance, so only reachable interactions compete; a
            // tie keeps the earlier slot because the test is strict.
            if (pool[i].active && (cand = (Interaction) pool[i]).canReach(maxRange, origin)
                    && (dist = (origin.x - cand.x) * (origin.x - cand.x) + (origin.y - cand.y) * (origin.y - cand.y)) < bestDist) {
                bestDist = dist;
                best = cand;
            }
        }
        return best;
    }

    /** Reads the next object of the given type from the level stream into the existing object. */
    private static Sprite initObject(Sprite obj, int type) {
        // Walls and pickups read their own data in build, without the shared x, y and variant
        // prefix.
        if (type == 7) {
            Wall wall;
            (wall = (Wall) obj).build();
            return wall;
        }
        if (type == 12) {
            Pickup pickup;
            (pickup = (Pickup) obj).build();
            return pickup;
        }
        // All other types share a prefix of two coordinate shorts and a variant byte that setup
        // receives.
        short cx = Game.readShort();
        short cy = Game.readShort();
        byte variant = Game.readByte();
        switch (type) {
            case 0: {
                PlayerCharacter character;
                (character = (PlayerCharacter) obj).setup(cx, cy, variant);
                return character;
            }
            case 1: {
                Enemy enemy;
                (enemy = (Enemy) obj).setup(cx, cy, variant);
                return enemy;
            }
            case 2: {
                Collectible collectible;
                (collectible = (Collectible) obj).setup(cx, cy, variant);
                return collectible;
            }
            case 4: {
                Breakable breakable;
                (breakable = (Breakable) obj).setup(cx, cy, variant);
                return breakable;
            }
            case 5: {
                Door door;
                (door = (Door) obj).setup(cx, cy, variant);
                return door;
            }
            case 6: {
                MovingEntity moving;
                (moving = (MovingEntity) obj).setup(cx, cy, variant);
                return moving;
            }
            case 8: {
                Trigger trigger;
                (trigger = (Trigger) obj).setup(cx, cy, variant);
                return trigger;
            }
            case 9: {
                Checkpoint checkpoint;
                (checkpoint = (Checkpoint) obj).setup(cx, cy, variant);
                return checkpoint;
            }
            case 10: {
                Trap trap;
                (trap = (Trap) obj).setup(cx, cy, variant);
                return trap;
            }
            case 11: {
                Emitter emitter;
                (emitter = (Emitter) obj).setup(cx, cy, variant);
                return emitter;
            }
            case 13: {
                Bystander bystander;
                (bystander = (Bystander) obj).setup(cx, cy, variant);
                return bystander;
            }
            // Type 3 and any unknown type consume the prefix but configure nothing and return
            // null.
            default:
                return null;
        }
    }

    /** Resets the active level state. */
    public final void restart(boolean isNewLevel) {
        Game.resetFrame();

        timer = 0;
        // firstFrame makes the next scrollTo rebuild the whole offscreen view instead of scrolling
        // it.
        firstFrame = true;
        phase = 2;
        phaseTimer = 0;
        // Only a new level clears the stats here; otherwise SaveData.applyState below may restore
        // saved values.
        if (isNewLevel) {
            for (int i = 0; i < 10; i++) {
                stats[i] = 0;
            }
        }
        animTimer = 0;
        // Reseeded from Game.getSeed so that the random sequence repeats for the same seed.
        Game.random.setSeed(Game.getSeed());

        // Every loaded object of every type is reset, not only the visible ones.
        for (int type = 0; type < typeCount; type++) {
            short count = objectCounts[type];
            Sprite[] list = objects[type];
            for (int i = 0; i < count; i++) {
                list[i].reset();
            }
        }

        // Clear every actor pool.
        for (int p = 0; p < poolCount; p++) {
            Actor[] actors = pools[p];
            for (int i = 0; i < 16; i++) {
                actors[i].active = false;
            }
        }

        // The lists are emptied before applyState, and collectVisible below fills them again from
        // the restored positions.
        visibleCount = 0;
        nearbyCount = 0;
        if (!isNewLevel) {
            SaveData.applyState();
        }

        System.gc();

        viewport.reset();
        borderHeight = 0;
        hud.reset();
        firstFrame = true;

        // Center the viewport on the player's current position.
        viewport.centerOn(player, true);
        // Collected right after centring, so the first update and render work on the sprites
        // around the new view.
        collectVisible();
        switch (mode) {
            // Mode 1 resets the opponent and goes straight into the intro through startLevel, with
            // the first option selected.
            case 1:
                player.opponent.reset();
                startLevel();
                player.selectedIndex = 0;
                break;
            default:
                break;
        }
        Game.dialogActive = false;
        Game.refresh();
    }

    /** Advances all doors of the level. */
    private void updateDoors(int dt) {
        // Doors are updated by updateFrame in every game state, ahead of the state check.
        short count = objectCounts[5];
        for (int i = 0; i < count; i++) {
            ((Door)objects[5][i]).update(dt);
        }
    }

    /** Advances every object of the given type one frame. */
    public final void updateLayer(int type, int dt) {
        short count = objectCounts[type];
        Sprite[] list = objects[type];
        for (int i = 0; i < count; i++) {
            list[i].update(dt);
        }
    }

    /** Advances the breakables of kinds 5 to 8. */
    private void updateHazards(int dt) {
        short count;
        if ((count = objectCounts[4]) == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Breakable hazard;
            // Kinds 5 to 8 are advanced here because collectVisible skips them, so they run every
            // frame whatever their distance from the view.
            if ((hazard = (Breakable)objects[4][i]).kind == 5 || hazard.kind == 6 || hazard.kind == 7 || hazard.kind == 8) {
                hazard.update(dt);
            }
        }
    }

    /** Draws the breakables of kinds 5 to 8. */
    private void renderHazards(Graphics2 g) {
        short count;
        if ((count = objectCounts[4]) == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Breakable hazard;
            // Drawn here for the same reason; renderFrame only calls this outside game state 18.
            if ((hazard = (Breakable)objects[4][i]).kind == 5 || hazard.kind == 6 || hazard.kind == 7 || hazard.kind == 8) {
                hazard.draw(g);
            }
        }
    }

    /** Draws every object of the given type. */
    private void renderLayer(int type, Graphics2 g) {
        short count;
        if ((count = objectCounts[type]) == 0) {
            return;
        }
        Sprite[] list = objects[type];
        for (int i = 0; i < count; i++) {
            list[i].draw(g);
        }
    }

    /** Draws the late layer of every object of the given type. */
    private void renderLayerLate(int type, Graphics2 g) {
        short count;
        if ((count = objectCounts[type]) == 0) {
            return;
        }
        Sprite[] list = objects[type];
        for (int i = 0; i < count; i++) {
            list[i].drawLate(g);
        }
    }

    /** Collects the tiles inside the view that lie in one of the two dirty rectangles. */
    private void collectTiles(Bounds horizontal, Bounds vertical, int offsetX, int offsetY) {
        // The camera rectangle is widened left and up by the largest tile size, so tiles whose
        // origin lies above or left of the view but that overlap it are still kept. For example,
        // worldX 300 with offsetX 32 accepts tile x from 268 to 300 + viewWidth - 1.
        int cameraLeft = worldX - offsetX;
        int cameraRight = worldX + viewWidth;
        int cameraTop = worldY - offsetY;
        int cameraBottom = worldY + viewHeight;
        // The dirty rectangles are widened in the same way, on their left and top sides only.
        int sweep0Left = horizontal.left - offsetX;
        int sweep0Top = horizontal.top - offsetY;
        int sweep0Right = horizontal.right;
        int sweep0Bottom = horizontal.bottom;
        int sweep1Left = vertical.left - offsetX;
        int sweep1Top = vertical.top - offsetY;
        int sweep1Right = vertical.right;
        int sweep1Bottom = vertical.bottom;
        clipCount = 0;
        int pos = 0;

        for (int i = 0; i < tileCount; i++) {
            short header = tileData[pos++];
            short tileX = tileData[pos++];
            short tileY = tileData[pos++];
            // hit records whether the tile lies in the horizontal dirty rectangle; when it does
            // not, the tile must lie in the vertical one to be kept.
            boolean hit = true;
            // Header bit 0x8000 marks tiles that are never drawn.
            if ((header & 0x8000) != 0
                    || tileX < cameraLeft || tileX >= cameraRight
                    || tileY < cameraTop || tileY >= cameraBottom) continue;

            if (tileX < sweep0Left) hit = false;
            else if (tileX >= sweep0Right) hit = false;
            else if (tileY < sweep0Top) hit = false;
            else if (tileY >= sweep0Bottom) hit = false;

            if (!hit && (tileX < sweep1Left || tileX >= sweep1Right
                    || tileY < sweep1Top || tileY >= sweep1Bottom)) continue;

            // Keep at most 512 tiles per frame.
            if (clipCount + 2 < 512 * 3) {
                // Stored as y, x, header so that drawTiles, reading backwards, meets the header
                // first.
                clipBuffer[clipCount++] = tileY;
                clipBuffer[clipCount++] = tileX;
                clipBuffer[clipCount++] = header;
            }
        }
    }

    /** Draws every collected tile. */
    private void drawTiles() {
        // Triples are read from the end, so tiles are drawn in the reverse of their collection
        // order.
        for (int i = clipCount - 1; i >= 0; ) {
            short header = clipBuffer[i--];
            // Decode the shape, flip and tile index from the tile header.
            int shape = (header >> 12) & 7;
            int flip = (header >> 10) & 3;
            int idx = header & 255;

            // Java evaluates arguments left to right, so the first clipBuffer[i--] yields x and
            // the second yields y.
            renderer.drawFrameBehind(idx, clipBuffer[i--], clipBuffer[i--], flip, viewport, shape);
        }
    }

    /** Draws the nearby collectibles. */
    private void renderNearby() {
        // Called inside renderFrame's strip loop, after drawTiles and before the buffer is
        // converted and copied into the tile image.
        Collectible[] nearby = nearbySprites;
        int count = nearbyCount;
        for (int i = 0; i < count; i++) {
            nearby[i].draw(viewport);
        }
    }

    // -- HUD rendering --

    /** Draws a health bar with its frame.
     * @param x screen X
     * @param y screen Y
     * @param maxHP maximum health
     * @param currentHP current health */
    public static void drawHealthBar(int x, int y, int maxHP, int currentHP, Graphics2 g) {
        Renderer frames = Game.renderers[9];

        int baseX = x;
        int baseY = y;
        // Negative health is clamped to 0 so the filled width cannot become negative.
        if (currentHP < 0) currentHP = 0;
        int barWidth;
        int filledWidth;
        // Widths scale health to at most 78 pixels, with 6 extra bits of precision during the
        // multiply: the scale is 100 up to maxHP 100 and 255 above it. For example, maxHP 100 and
        // currentHP 50 give 3200 * 78 / 100 = 2496, which >> 6 is 39 pixels, and the full bar is
        // 78.
        if (maxHP <= 100) {
            barWidth = (maxHP << 6) * 78 / 100 >> 6;
            filledWidth = (currentHP << 6) * 78 / 100 >> 6;
        } else {
            barWidth = (maxHP << 6) * 78 / 255 >> 6;
            filledWidth = (currentHP << 6) * 78 / 255 >> 6;
        }
        // Drawn straight onto Game.backBuffer: a three-row background over the full bar width and
        // a one-row line on its top row, then the filled part over it with its own one-row line on
        // row 1.
        Game.backBuffer.setColor(0x61, 0x11, 0x00);
        Game.backBuffer.fillRect(baseX, baseY, barWidth, 3);
        Game.backBuffer.setColor(0xb4, 0x09, 0x1a);
        Game.backBuffer.fillRect(baseX, baseY, barWidth, 1);
        Game.backBuffer.setColor(0x00, 0x7f, 0x0f);
        Game.backBuffer.fillRect(baseX, baseY, filledWidth, 3);
        Game.backBuffer.setColor(0x55, 0xff, 0x64);
        Game.backBuffer.fillRect(baseX, baseY + 1, filledWidth, 1);
        // The frame is built from frame 15, two copies of frame 14 placed end to end using the
        // widths table, and frame 13 placed 10 pixels higher at the end.
        frames.drawFrameImage(15, x - 4, y, 0, g, true, 0);
        frames.drawFrameImage(14, x - 4 + frames.widths[15], y, 0, g, true, 0);
        frames.drawFrameImage(14, x - 4 + frames.widths[15] + frames.widths[14], y, 0, g, true, 0);
        frames.drawFrameImage(13, x - 12 + frames.widths[15] + (frames.widths[14] << 1), y - 10, 0, g, true, 0);
    }

    /** Draws the player health bar and portrait. */
    private void renderPlayerInfo(Graphics2 g) {
        // Fixed screen position, scaled against the player definition's maxHealth.
        drawHealthBar(77, 24, player.definition.maxHealth, player.health, g);
        Game.renderers[22].drawFrameImage(1, 1, 1, 0, g, true, 0);
    }

    /** Draws the player portrait for the current character kind. */
    private void renderPortrait(Graphics2 g) {
        Renderer icons = Game.renderers[22];
        // State 25 overrides the portrait chosen by kind; kinds other than 0, 1 and 2 draw no
        // portrait.
        if (this.player.state == 25) {
            icons.drawFrameImage(17, 1, 1, 0, g, true, 0);
            return;
        }
        switch (this.player.definition.kind) {
            case 0: {
                icons.drawFrameImage(1, 1, 1, 0, g, true, 0);
                return;
            }
            case 1: {
                icons.drawFrameImage(4, 1, 1, 0, g, true, 0);
                return;
            }
            case 2: {
                icons.drawFrameImage(16, 1, 1, 0, g, true, 0);
                break;
            }
            default:
                break;
        }
    }

    /** Draws mode-specific HUD elements. */
    private void renderHud(Graphics2 g) {
        // Modes 0 and 5 show the health bar and minimap, mode 1 the status bar, mode 2 the
        // portrait, radar minimap, ammo and stage timer, and mode 4 the route bar. Game states 16,
        // 17 and 21 hide the HUD of modes 0, 2 and 5.
        switch (mode) {
            case 0:
            case 5:
                if (Game.gameState != 16 && Game.gameState != 17 && Game.gameState != 21) {
                    renderPlayerInfo(g);
                    renderMinimap(g);
                    return;
                }
                return;
            case 1: {
                renderStatusBar(g);
                return;
            }
            case 2: {
                if (Game.gameState != 16 && Game.gameState != 17 && Game.gameState != 21) {
                    renderPortrait(g);
                    if (player.radarEnabled) renderMinimap(g);
                    // The ammo readout shows while ammo or reserve remains, except in state 25.
                    // Its icon is the low 8 bits of the first frame entry in the current frame set
                    // of definition 67/0.
                    if ((player.ammo != 0 || this.player.ammoReserve != 0) && this.player.state != 25) {
                        Gauge gauge = Game.loadDefinition((byte) 67, (byte) 0);
                        int frameId = gauge.frameSets[gauge.current].frameData[0][0];
                        int frame = frameId & 255;
                        gauge.renderer.drawFrameImage(frame, 44, 5, 0, g, true, 0);
                        // Only the loaded ammo is printed, not the reserve.
                        String ammoText = "" + (this.player.ammo);
                        Game.setFont((byte) 0, 0);
                        Game.drawString(ammoText, 56, 6, (byte) 16, g, g.width);
                    }
                    // State 29 is the timed stage that beginStage enters, so its timer text is
                    // added.
                    if (this.player.state == 29) {
                        renderTimerText(g);
                        return;
                    }
                    break;
                }
                return;
            }
            case 4: {
                renderTimerBar(g);
                break;
            }
            default:
                break;
        }
    }

    /** Renders player and opponent health bars and the option menu. */
    private void renderStatusBar(Graphics2 g) {
        if (mode != 1) {
            return;
        }
        Renderer icons = Game.renderers[22];
        // State 35 is the option screen entered by startLevel: both bars and icons, the option
        // list, and the cost of the selected option.
        if (this.player.state == 35) {
            drawHealthBar(46, 10, this.player.definition.maxHealth, this.player.health, g);
            // The opponent's option at the player's selectedIndex names the item whose cost is
            // previewed on the bar and printed in the box below.
            ItemInfo weapon = Game.getItemInfo((byte) this.player.opponent.options[this.player.selectedIndex]);
            if (this.introTimer < 275) {
                // During the intro (introTimer < 275) the opponent bar previews health minus the
                // cost of the selected option.
                drawHealthBar(46, 48, this.player.opponent.definition.maxHealth, this.player.opponent.health - weapon.cost, g);
            } else {
                drawHealthBar(46, 48, this.player.opponent.definition.maxHealth, this.player.opponent.health, g);
            }
            switch (this.player.definition.kind) {
                case 0: {
                    icons.drawFrameImage(1, 1, 1, 0, g, true, 0);
                    break;
                }
                case 2: {
                    icons.drawFrameImage(16, 1, 1, 0, g, true, 0);
                    break;
                }
                default:
                    break;
            }
            icons.drawFrameImage(this.player.opponent.getIconIndex(), 1, 39, 0, g, true, 0);
            Game.setTextColor(0);
            Game.drawText(482, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 25, (byte) 4, g, 0);
            int lineY = (Game.screenHeight >> 1) + 5;
            // Options are listed from text 483 onwards, 11 pixels apart, starting 5 pixels below
            // the screen centre; the selected line gets text colour 0, the others colour 1.
            for (int i = 0; i < this.player.opponent.optionCount; ++i) {
                Game.setTextColor(1);
                if (i == this.player.selectedIndex) {
                    Game.setTextColor(0);
                }
                Game.drawString(Game.getText(483 + i), Game.screenWidth >> 1, lineY, (byte) 6, g, 0);
                if (i == this.player.selectedIndex) {
                    // Offsets the player's animation to the left of the selected line, relative to
                    // the screen centre, so it follows the selection.
                    this.player.animation.offsetX = -(Game.cursorWidth >> 1) - 10;
                    this.player.animation.offsetY = lineY - (Game.screenHeight >> 1) - 4;
                }
                lineY += 11;
            }
            Game.setTextColor(0);
            // A box 35 pixels in from each side at row 260 is filled and then outlined, and the
            // cost line is printed in it.
            Game.backBuffer.setColor(0, 0, 0);
            Game.backBuffer.fillRect(35, 260, Game.screenWidth - 70, 18);
            Game.backBuffer.setColor(0xce, 0xb9, 0x9c);
            Game.backBuffer.drawRect(35, 260, Game.screenWidth - 70, 18);
            String costText = new StringBuffer().append(Game.getText(487)).append(" ").append(weapon.cost).toString();
            Game.drawString(costText, Game.screenWidth >> 1, 260, (byte) 4, g, 0);
            return;
        }
        // State 16 adds two rows of 8 pips under the bars: the player's charges on row 18 and the
        // opponent's scaled stepCount on row 56.
        if (this.player.state == 16) {
            drawHealthBar(46, 10, this.player.definition.maxHealth, this.player.health, g);
            drawHealthBar(46, 48, this.player.opponent.definition.maxHealth, this.player.opponent.health, g);
            switch (this.player.definition.kind) {
                case 0: {
                    icons.drawFrameImage(1, 1, 1, 0, g, true, 0);
                    break;
                }
                case 2: {
                    icons.drawFrameImage(16, 1, 1, 0, g, true, 0);
                    break;
                }
                default:
                    break;
            }
            icons.drawFrameImage(this.player.opponent.getIconIndex(), 1, 39, 0, g, true, 0);
            Game.setFont((byte) 2, 0);
            int barX = 43;
            Renderer frames = Game.renderers[9];
            // Pip i uses frame 26 while i is below the charge count and frame 27 after it, so 3
            // charges give three of frame 26 and then five of frame 27. Each pip moves right by
            // its own width plus 2.
            for (int i = 0; i < 8; ++i) {
                int frame = i >= this.player.charges ? 27 : 26;
                frames.drawFrameImage(frame, barX, 18, 0, g, true, 0);
                barX += frames.widths[frame] + 2;
            }
            barX = 43;
            // The opponent charge is scaled to 8 pips. chargeMax must be non-zero.
            int filled = this.player.opponent.stepCount * 8 / this.player.chargeMax;
            for (int i = 0; i < 8; ++i) {
                int frame = i >= filled ? 27 : 26;
                frames.drawFrameImage(frame, barX, 56, 0, g, true, 0);
                barX += frames.widths[frame] + 2;
            }
            return;
        }
        // Any other state except 14 shows only the icons and both health bars.
        if (this.player.state != 14) {
            switch (this.player.definition.kind) {
                case 0: {
                    icons.drawFrameImage(1, 1, 1, 0, g, true, 0);
                    break;
                }
                case 2: {
                    icons.drawFrameImage(16, 1, 1, 0, g, true, 0);
                    break;
                }
                default:
                    break;
            }
            icons.drawFrameImage(this.player.opponent.getIconIndex(), 1, 39, 0, g, true, 0);
            drawHealthBar(46, 10, this.player.definition.maxHealth, this.player.health, g);
            drawHealthBar(46, 48, this.player.opponent.definition.maxHealth, this.player.opponent.health, g);
        }
    }

    /** Draws the remaining route points and the stage timer. */
    private void renderTimerBar(Graphics2 g) {
        Checkpoint stageCtrl;
        if ((stageCtrl = this.player.timedStage) == null) {
            return;
        }
        // The backing box is drawn while route points remain or the icons are offset; the icons
        // then start at offsetX + 1.
        if (stageCtrl.currentPoint < this.pointCount || stageCtrl.offsetX != 0) {
            Game.backBuffer.setColor(0, 0, 0);
            Game.backBuffer.fillRect(0, Game.screenHeight - 45, Game.screenWidth, 35);
            Game.backBuffer.setColor(0xce, 0x8a, 0x31);
            Game.backBuffer.drawRect(0, Game.screenHeight - 44, Game.screenWidth - 1, 35);
        }
        Renderer icons = Game.renderers[23];
        int iconX = stageCtrl.offsetX + 1;
        int iconY = Game.screenHeight - 42;
        // Only points not yet reached are shown, from currentPoint onwards, placed left to right
        // by their widths.
        for (int i = stageCtrl.currentPoint; i < this.pointCount; ++i) {
            icons.drawFrameImage(5 + this.pointIds[i], iconX, iconY, 0, g, true, 0);
            iconX += icons.widths[5 + this.pointIds[i]];
        }
        // timeLeft is in milliseconds: for example, 125000 gives 2 minutes and 5 seconds.
        int minutes = stageCtrl.timeLeft / 60000;
        int seconds = stageCtrl.timeLeft % 60000 / 1000;
        String timeText = Game.getText(462) + " " + Game.twoDigits(minutes) + ":" + Game.twoDigits(seconds);
        Game.setFont((byte) 1, 0);
        Game.drawString(timeText, 1, 1, (byte) 0, g, 0);
    }

    /** Draws the stage timer readout. */
    private void renderTimerText(Graphics2 g) {
        Checkpoint stageCtrl;
        // Drawn only while the stage status is 0, centred near the top of the view.
        if ((stageCtrl = this.player.timedStage) != null && stageCtrl.status == 0) {
            int minutes = stageCtrl.timeLeft / 60000;
            int seconds = stageCtrl.timeLeft % 60000 / 1000;
            String timeText = Game.getText(462) + " " + Game.twoDigits(minutes) + ":" + Game.twoDigits(seconds);
            Game.setFont((byte) 1, 0);
            Game.drawString(timeText, g.width >> 1, 10, (byte) 4, g, 0);
        }
    }

    /** Draws the minimap with traps and enemies around the player. */
    private void renderMinimap(Graphics2 g) {
        // The minimap sits at screen offset (200, 1). World offsets from the player are divided by
        // 16 and centred on map position 18, so one map pixel spans 16 world units.
        Game.backBuffer.setColor(255, 0, 0);
        // Level 6 also marks traps of kind 5 in state 0 as 2x2 squares.
        if (Game.levelIndex == 6) {
            Game.backBuffer.setColor(255, 255, 0);
            short trapCount = objectCounts[10];
            Sprite[] traps = objects[10];
            for (int i = 0; i < trapCount; ++i) {
                Trap trap;
                if ((trap = (Trap)traps[i]).kind == 5 && trap.state == 0) {
                    // Minus binds tighter than shift, so the difference is shifted: 64 units to
                    // the right of the player gives dx 4 and mapX 22.
                    int dx = (trap.x - this.player.x >> 4);
                    int dy = (trap.y - this.player.y >> 4);
                    int mapX = 18 + dx;
                    int mapY = 18 + dy;
                    if (isInsideMinimap(mapX, mapY)) {
                        Game.backBuffer.fillRect(200 + mapX - 1, 1 + mapY - 1, 2, 2);
                    }
                }
            }
        }
        switch (mode) {
            case 0:
            case 2:
            case 5: {
                Game.backBuffer.setColor(0xff, 0x00, 0x00);
                short enemyCount = objectCounts[1];
                Sprite[] enemyList = objects[1];
                for (int i = 0; i < enemyCount; ++i) {
                    Enemy enemy = (Enemy)enemyList[i];
                    switch (enemy.definition.kind) {
                        case 0:
                        case 1:
                        case 7:
                        case 8:
                        case 14:
                            // Without radar these kinds are only shown once alerted.
                            if (!this.player.radarEnabled && enemy.linkedSlot < 0) {
                                break;
                            }
                            // fall through
                        default:
                            // Enemies in state 1 or 10, or without health, get no mark.
                            if (enemy.state != 1 && enemy.state != 10 && enemy.health > 0) {
                                int dx;
                                int dy;
                                // In state 25 the map is centred on the grapple instead of the
                                // player.
                                if (this.player.state == 25) {
                                    dx = (enemy.x - this.player.grapple.x >> 4);
                                    dy = (enemy.y - this.player.grapple.y >> 4);
                                } else {
                                    dx = (enemy.x - this.player.x >> 4);
                                    dy = (enemy.y - this.player.y >> 4);
                                }
                                int mapX = 18 + dx;
                                int mapY = 18 + dy;
                                if (isInsideMinimap(mapX, mapY)) {
                                    // The enemy mark shows its direction of movement or facing.
                                    boolean horizontal = false;
                                    // A standing enemy uses its facing: 0 and 1 draw a two-line
                                    // horizontal mark, 2 and 3 a two-line vertical one, and other
                                    // facings draw none.
                                    if (enemy.stepX == 0 && enemy.stepY == 0) {
                                        switch (enemy.facing) {
                                            case 0:
                                            case 1:
                                                horizontal = true;
                                                break;
                                            case 2:
                                            case 3:
                                                Game.backBuffer.drawLine(200 + mapX, 1 + mapY - 1, 200 + mapX, 1 + mapY + 2);
                                                Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY - 1, 200 + mapX - 1, 1 + mapY + 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (Sprite.abs(enemy.stepX) <= Sprite.abs(enemy.stepY) << 1) {
                                        if (Sprite.abs(enemy.stepY) > Sprite.abs(enemy.stepX) << 1) {
                                            Game.backBuffer.drawLine(200 + mapX, 1 + mapY - 1, 200 + mapX, 1 + mapY + 2);
                                            Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY - 1, 200 + mapX - 1, 1 + mapY + 2);
                                        } else if (enemy.stepX * enemy.stepY <= 0) {
                                            Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY + 1, 200 + mapX + 1, 1 + mapY - 1);
                                            Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY, 200 + mapX + 1, 1 + mapY - 2);
                                        } else {
                                            Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY - 1, 200 + mapX + 1, 1 + mapY + 1);
                                            Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY - 2, 200 + mapX + 1, 1 + mapY);
                                        }
                                    } else {
                                        horizontal = true;
                                    }
                                    if (horizontal) {
                                        Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY, 200 + mapX + 2, 1 + mapY);
                                        Game.backBuffer.drawLine(200 + mapX - 1, 1 + mapY - 1, 200 + mapX + 2, 1 + mapY - 1);
                                    }
                                }
                            }
                            break;
                        // Enemies of these kinds get no mark on the map.
                        case 5:
                        case 6:
                        case 9:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 22:
                        case 23:
                        case 24:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The square at (218, 19) is map position (18, 18), where the player sits; frame 11 is
        // then drawn twice as the map frame, the second copy one frame height lower with transform
        // 1.
        Game.backBuffer.setColor(255, 255, 255);
        Game.backBuffer.drawRect(218, 19, 2, 2);
        Renderer frames = Game.renderers[9];
        frames.drawFrameImage(11, 200, 1, 0, g, true, 0);
        frames.drawFrameImage(11, 200, 1 + frames.heights[11], 1, g, true, 0);
    }

    /** Confirms that a position falls inside the minimap circle. */
    private static boolean isInsideMinimap(int x, int y) {
        // A box test comes first, then a circle of radius 16 around (19, 19). For example, (30,
        // 19) gives dx -11 and 121 < 256, so it is inside; (35, 19) gives 256 and is outside.
        if (x < 2 || y < 2 || x > 38 || y > 38) {
            return false;
        }
        short dx = (short)(19 - x);
        short dy = (short)(19 - y);
        if (dx * dx + dy * dy >= 256) {
            return false;
        }
        return true;
    }

    // -- Sprite collection --

    /**
     * Rebuilds the visible sprite list and the nearby collectible list from
     * the objects within 600 pixels of the view centre.
     */
    private void collectVisible() {
        int centerX = this.viewport.x + (this.viewport.width >> 1);
        int centerY = this.viewport.y + (this.viewport.height >> 1);
        this.visibleCount = 0;
        this.nearbyCount = 0;
        // The player always takes slot 0, and the type loop starts at 1, so it is not added twice.
        visibleSprites[this.visibleCount++] = this.player;

        // A 1200 by 1200 square centred on the view; sprites exactly on its border are still
        // collected.
        int left = centerX - 600;
        int top = centerY - 600;
        int right = centerX + 600;
        int bottom = centerY + 600;

        for (int type = 1; type < this.typeCount; type++) {
            if (objectCounts[type] == 0) {
                continue;
            }
            Sprite[] list = objects[type];
            for (int i = 0; i < objectCounts[type]; i++) {
                Sprite sp = list[i];
                // Enemies of kind 21 are always collected.
                if (type == 1 && ((Enemy) sp).definition.kind == 21) {
                    // 512 is the length of visibleSprites; sprites beyond it are not collected
                    // this frame.
                    if (this.visibleCount < 512) {
                        visibleSprites[this.visibleCount++] = sp;
                        sp.onVisible();
                    }
                    continue;
                }
                if (sp.x > right || sp.x < left
                        || sp.y < top || sp.y > bottom) {
                    continue;
                }

                // Types 1, 6, 8, 10 and 13 go to the visible list, type 2 only to nearbySprites,
                // and type 4 unless its kind is 5 to 8. Types 3, 5, 7, 9, 11 and 12 fall to the
                // default and are not collected.
                switch (type) {
                    case 1:
                    case 6:
                    case 8:
                    case 10:
                    case 13:
                        break;
                    case 2: {
                        if (this.nearbyCount < 200) {
                            nearbySprites[this.nearbyCount++] = (Collectible) sp;
                        }
                        continue;
                    }
                    case 4: {
                        Breakable breakable = (Breakable) sp;
                        if (breakable.kind == 5 || breakable.kind == 6 || breakable.kind == 7 || breakable.kind == 8) {
                            continue;
                        }
                        // Kind 3 breakables are stored 50 below their base so that sortVisible
                        // orders them by that lower row; renderSprites draws them at baseY and
                        // then restores the offset.
                        if (breakable.kind == 3) {
                            breakable.y = (short) (breakable.baseY + 50);
                        }
                        break;
                    }
                    default:
                        continue;
                }
                if (this.visibleCount < 512) {
                    visibleSprites[this.visibleCount++] = sp;
                    // onVisible is called each time a sprite is collected, which is every frame it
                    // stays in range.
                    sp.onVisible();
                }
            }
        }
    }

    /** Collects the collectibles near the view centre. */
    public final void collectNearby() {
        // Uses the same 1200-unit square as collectVisible but rebuilds only the collectible list,
        // in object order, stopping at 200 entries.
        int centerX = viewport.x + (viewport.width >> 1);
        int centerY = viewport.y + (viewport.height >> 1);
        nearbyCount = 0;

        int left = centerX - 600;
        int top = centerY - 600;
        int right = centerX + 600;
        int bottom = centerY + 600;

        Sprite[] collectibles = objects[2];
        for (int i = 0; i < objectCounts[2]; i++) {
            Sprite sprite = collectibles[i];
            if (sprite.x > right || sprite.x < left || sprite.y < top || sprite.y > bottom || nearbyCount >= 200) {
                continue;
            }
            nearbySprites[nearbyCount++] = (Collectible) sprite;
        }
    }

    /** Adds every active pooled actor, except type 67, to the visible list. */
    private void collectActors() {
        // Called by renderFrame after updateFrame's collectVisible and before sortVisible. Type 67
        // actors are left out because renderPool(67) draws them as their own layer.
        for (int p = 0; p < poolCount; p++) {
            Actor[] bucket = pools[p];
            for (int i = 0; i < 16; i++) {
                Actor actor = bucket[i];
                Sprite sprite = actor;
                if (!actor.active || visibleCount >= 512
                        || sprite.type == 67) {
                    continue;
                }
                visibleSprites[visibleCount++] = sprite;
            }
        }
    }

    /** Sorts the visible sprites by screen row (counting sort, in place). */
    private void sortVisible() {
        // One bucket per screen row plus 50 rows of margin below the view; sprites outside that
        // range fall into bucket 0 and so are drawn first.
        int[] buckets = new int[viewport.height + 50];
        int[] order = new int[visibleCount];

        for (int i = 0; i < visibleCount; i++) {
            int row;
            if ((row = (this.visibleSprites[i].y - this.viewport.y)) >= 0
                    && row < this.viewport.height + 50) {
                buckets[visibleSprites[i].y - this.viewport.y]++;
            } else {
                buckets[0]++;
            }
        }
        // Prefix sums turn each bucket count into the end position of that row's block.
        for (int i = 1; i < this.viewport.height + 50; i++) {
            buckets[i] += buckets[i - 1];
        }
        // Filling each block from its end gives order[new position] = old index; sprites on the
        // same row end up in the reverse of their previous order.
        for (int i = 0; i < visibleCount; i++) {
            int row;
            if ((row = (visibleSprites[i].y - viewport.y)) < 0
                    || row >= viewport.height + 50) {
                row = 0;
            }
            order[--buckets[row]] = i;
        }
        // Applies the permutation in place by following cycles: each slot takes the sprite at
        // order[slot] until the cycle returns to i, then the held sprite closes it, and resolved
        // slots are marked order[s] = s. For example, order {2, 0, 1} puts old 2 in slot 0, old 1
        // in slot 2 and old 0 in slot 1.
        for (int i = 0; i < visibleCount; i++) {
            if (order[i] != i) {
                int slot;
                Sprite held = visibleSprites[slot = i];
                while (order[slot] != i) {
                    this.visibleSprites[slot] = this.visibleSprites[order[slot]];
                    int previous = slot;
                    slot = order[slot];
                    order[previous] = previous;
                }
                this.visibleSprites[slot] = held;
                order[slot] = slot;
            }
        }
    }

    /** Advances every visible sprite one frame. */
    private void updateSprites(int dt) {
        // Runs on the list that collectVisible built this frame, which holds no pooled actors;
        // updateActors advances those separately.
        for (int i = 0; i < visibleCount; i++) {
            this.visibleSprites[i].update(dt);
        }
    }

    /** Draws the visible sprites; raised breakables are drawn at their base row. */
    private void renderSprites(Graphics2 g) {
        int state = Game.gameState;
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = visibleSprites[i];
            // In game state 18 no sprite is drawn.
            if (state != 18) {
                if (sprite.type == 4) {
                    // Kind 3 is drawn at baseY, and y is then set back to baseY + 50 so the
                    // sorting offset from collectVisible stays in place.
                    if (((Breakable) sprite).kind == 3) {
                        sprite.y = ((Breakable) sprite).baseY;
                        sprite.draw(g);
                        sprite.y = (short) (((Breakable) sprite).baseY + 50);
                    } else {
                        sprite.draw(g);
                    }
                } else {
                    sprite.draw(g);
                }
            }
        }
    }

    /** Draws the late layer of the visible sprites. */
    private void renderSpritesLate(Graphics2 g) {
        for (int i = 0; i < visibleCount; i++) {
            visibleSprites[i].drawLate(g);
        }
    }

    /** Adds the four edges of a rectangle to the solid edge list. */
    public final void addEdge(short left, short top, short right, short bottom) {
        // Each edge takes two consecutive packed points, giving the left, right, top and bottom
        // sides in that order. edgeKeys holds 400 points, which is 200 edges or 50 rectangles.
        edgeKeys[edgeCount++] = Game.pack(left, top);
        edgeKeys[edgeCount++] = Game.pack(left, bottom);
        edgeKeys[edgeCount++] = Game.pack(right, top);
        edgeKeys[edgeCount++] = Game.pack(right, bottom);
        edgeKeys[edgeCount++] = Game.pack(left, top);
        edgeKeys[edgeCount++] = Game.pack(right, top);
        edgeKeys[edgeCount++] = Game.pack(left, bottom);
        edgeKeys[edgeCount++] = Game.pack(right, bottom);
    }

    /** Rebuilds the per-frame solid edges from walls, emitters and, in mode 1, the view border. */
    private void prepareEdges() {
        // Edges are rebuilt from scratch each frame, so edge indices in hitIndices are only valid
        // until the next rebuild.
        this.edgeCount = 0;

        short wallCount = objectCounts[7];
        for (int i = 0; i < wallCount; i++) {
            Wall wall;
            // Only kind 0 walls contribute, each given a 1024-unit square around the player, and
            // in state 25 also one around the grapple.
            if ((wall = (Wall) objects[7][i]).kind == 0) {
                if (this.player.state == 25) {
                    wall.addEdges(this.player.grapple.x - 512, this.player.grapple.y - 512, this.player.grapple.x + 512, this.player.grapple.y + 512);
                }
                wall.addEdges(this.player.x - 512, this.player.y - 512, this.player.x + 512, this.player.y + 512);
            }
        }

        short emitterCount = objectCounts[11];
        for (int objectId = 0; objectId < emitterCount; objectId++) {
            ((Emitter) this.objects[11][objectId]).refresh();
        }
        // In mode 1 the visible view is enclosed by its four borders, with the bottom-right corner
        // inclusive.
        if (this.mode == 1) {
            this.addEdge((short) this.viewport.x, (short) this.viewport.y, (short) (this.viewport.x + this.viewport.width - 1), (short) (this.viewport.y + this.viewport.height - 1));
        }
    }

    /** Finds the first living enemy that overlaps the given box. */
    public final Sprite findSpriteAt(int left, int top, int right, int bottom) {
        for (int i = 0; i < this.visibleCount; i++) {
            Sprite sprite = this.visibleSprites[i];
            // Skips non-enemies, dead enemies, enemies in states 1, 10 and 18, and kind 11, then
            // returns the first overlap in the list's current order rather than the nearest one.
            if (sprite.type != 1 || ((Enemy) sprite).health <= 0 || sprite.state == 1 || sprite.state == 10 || sprite.state == 18 || ((Enemy) sprite).definition.kind == 11 || !((Actor)sprite).overlaps(left, top, right, bottom)) continue;
            return sprite;
        }
        return null;
    }

    /**
     * Checks whether the segment from start to end crosses no solid edge.
     * With a positive half size, the four corners of the box around the end are tested.
     */
    public final boolean isPathClear(int sx, int sy, int ex, int ey, byte halfSize) {
        int k;
        // With a positive halfSize, lines from the start to each corner of the box around the end
        // must miss every edge. For example, halfSize 4 and end (100, 50) test the corners (96,
        // 46), (104, 46), (96, 54) and (104, 54).
        if (halfSize > 0) {
            for (k = 0; k < this.edgeCount; k += 2) {
                // The edges are unpacked without the << 6 scaling that the trace methods use, so
                // the points given here share the units of edgeKeys; null asks for no hit
                // position.
                if (intersectSegments(sx, sy, ex - halfSize, ey - halfSize, Game.unpackX(edgeKeys[k]), Game.unpackY(edgeKeys[k]), Game.unpackX(edgeKeys[k + 1]), Game.unpackY(edgeKeys[k + 1]), null)) {
                    return false;
                }
                if (intersectSegments(sx, sy, ex + halfSize, ey - halfSize, Game.unpackX(edgeKeys[k]), Game.unpackY(edgeKeys[k]), Game.unpackX(edgeKeys[k + 1]), Game.unpackY(edgeKeys[k + 1]), null)) {
                    return false;
                }
                if (intersectSegments(sx, sy, ex - halfSize, ey + halfSize, Game.unpackX(edgeKeys[k]), Game.unpackY(edgeKeys[k]), Game.unpackX(edgeKeys[k + 1]), Game.unpackY(edgeKeys[k + 1]), null)) {
                    return false;
                }
                if (!intersectSegments(sx, sy, ex + halfSize, ey + halfSize, Game.unpackX(edgeKeys[k]), Game.unpackY(edgeKeys[k]), Game.unpackX(edgeKeys[k + 1]), Game.unpackY(edgeKeys[k + 1]), null)) continue;
                return false;
            }
        } else {
            for (k = 0; k < this.edgeCount; k += 2) {
                if (!intersectSegments(sx, sy, ex, ey, Game.unpackX(edgeKeys[k]), Game.unpackY(edgeKeys[k]), Game.unpackX(edgeKeys[k + 1]), Game.unpackY(edgeKeys[k + 1]), null)) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Clips a segment against the clip rectangle (Cohen-Sutherland) and
     * records the edge index when any part of it lies inside.
     */
    public final boolean traceSegment(int x0, int y0, int x1, int y1, short edgeIndex) {
        // Outcode bits: 8 is left of clipX0, 4 right of clipX1, 2 above clipY0 and 1 below clipY1;
        // 0 means inside.
        int code0 = (((x0 < this.clipX0) ? 8 : 0) | ((x0 > this.clipX1) ? 4 : 0) | ((y0 < this.clipY0) ? 2 : 0) | ((y0 > this.clipY1) ? 1 : 0));
        int code1 = (((x1 < this.clipX0) ? 8 : 0) | ((x1 > this.clipX1) ? 4 : 0) | ((y1 < this.clipY0) ? 2 : 0) | ((y1 > this.clipY1) ? 1 : 0));
        while ((code0 | code1) != 0) {
            // When both end points lie beyond the same side, the segment misses and nothing is
            // recorded.
            if ((code0 & code1) != 0) {
                return false;
            }
            int dx = x1 - x0;
            int dy = y1 - y0;
            if (code0 != 0) {
                if ((code0 & 8) != 0) {
                    // dx is non-zero here: with dx 0 both outcodes would share bit 8 and the loop
                    // would already have returned. For example, with a clip range of 0 to 100 on
                    // both axes, (-50, 0) to (50, 100) moves endpoint 0 to (0, 50).
                    y0 += (this.clipX0 - x0) * dy / dx;
                    x0 = this.clipX0;
                } else if ((code0 & 4) != 0) {
                    y0 += (this.clipX1 - x0) * dy / dx;
                    x0 = this.clipX1;
                } else if ((code0 & 2) != 0) {
                    // dy is non-zero for the same reason, since a horizontal segment above or
                    // below the rectangle sets the same bit on both ends.
                    x0 += (this.clipY0 - y0) * dx / dy;
                    y0 = this.clipY0;
                } else if ((code0 & 1) != 0) {
                    x0 += (this.clipY1 - y0) * dx / dy;
                    y0 = this.clipY1;
                }
                code0 = ((x0 < this.clipX0) ? 8 : 0) | ((x0 > this.clipX1) ? 4 : 0) | ((y0 < this.clipY0) ? 2 : 0) | ((y0 > this.clipY1) ? 1 : 0);
                // Endpoint 0 is clipped first; endpoint 1 is handled only once code0 is 0.
                continue;
            }
            if (code1 != 0) {
                if ((code1 & 8) != 0) {
                    y1 += (this.clipX0 - x1) * dy / dx;
                    x1 = this.clipX0;
                } else if ((code1 & 4) != 0) {
                    y1 += (this.clipX1 - x1) * dy / dx;
                    x1 = this.clipX1;
                } else if ((code1 & 2) != 0) {
                    x1 += (this.clipY0 - y1) * dx / dy;
                    y1 = this.clipY0;
                } else if ((code1 & 1) != 0) {
                    x1 += (this.clipY1 - y1) * dx / dy;
                    y1 = this.clipY1;
                }
                code1 = (((x1 < this.clipX0) ? 8 : 0) | ((x1 > this.clipX1) ? 4 : 0) | ((y1 < this.clipY0) ? 2 : 0) | ((y1 > this.clipY1) ? 1 : 0));
            }
        }
        // An edgeIndex of -1 clips without recording. At most 63 of the 64 hitIndices slots are ever
        // filled.
        if (edgeIndex != -1 && this.hitCount < 63) {
            this.hitIndices[this.hitCount++] = edgeIndex;
        }
        return true;
    }

    // -- Path clipping / edge traces --

    /** Collects the solid edges that cross the given rectangle. */
    private int clipEdges(int cx0, int cy0, int cx1, int cy1) {
        // Stores the rectangle in the clip fields, which traceHit later overwrites, and compares
        // it with edge points scaled by 64 into the units of the moving box. Returns how many
        // edges touch it, at most 63.
        this.clipX0 = cx0;
        this.clipY0 = cy0;
        this.clipX1 = cx1;
        this.clipY1 = cy1;
        this.hitCount = 0;
        for (int i = 0; i < this.edgeCount; i+=2) {
            // The even index i is recorded, so each entry in hitIndices points at the first point
            // of an edge.
            this.traceSegment(Game.unpackX(edgeKeys[i]) << 6, Game.unpackY(edgeKeys[i]) << 6, Game.unpackX(edgeKeys[i + 1]) << 6, Game.unpackY(edgeKeys[i + 1]) << 6, (short)i);
        }
        return this.hitCount;
    }

    /** Intersects segment A with segment B; hitParam receives the position along B in 1/64 units. */
    public static boolean intersectSegments(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1, int[] hitParam) {
        // Bounding-box rejection runs first, on min/max copies of both segments.
        int aLeft = ax0;
        int aTop = ay0;
        int aRight = ax1;
        int aBottom = ay1;
        if (ax0 > ax1) {
            int swap = aLeft;
            aLeft = aRight;
            aRight = swap;
        }
        if (ay0 > ay1) {
            int swap = aTop;
            aTop = aBottom;
            aBottom = swap;
        }
        int bLeft = bx0;
        int bTop = by0;
        int bRight = bx1;
        int bBottom = by1;
        if (bx0 > bx1) {
            int swap = bLeft;
            bLeft = bRight;
            bRight = swap;
        }
        if (by0 > by1) {
            int swap = bTop;
            bTop = bBottom;
            bBottom = swap;
        }
        if (aLeft > bRight || aRight < bLeft || aTop > bBottom || aBottom < bTop) {
            return false;
        }
        int aDx = ax1 - ax0;
        int aDy = ay1 - ay0;
        int bDx = bx1 - bx0;
        int bDy = by1 - by0;
        int startDx = bx0 - ax0;
        int startDy = by0 - ay0;
        // denom is the cross product of the two direction vectors with its sign reversed; when its
        // magnitude is below 64 the segments count as parallel and miss.
        int denom = aDy * bDx - aDx * bDy;
        int denomAbs = denom >= 0 ? denom : -denom;
        if ((denomAbs >> 6) == 0) {
            return false;
        }
        // numU / denom is the fraction along A and numV / denom the fraction along B; both must
        // lie between 0 and denom, with the comparisons reversed when denom is negative.
        int numU = startDy * bDx - startDx * bDy;
        int numV = aDx * startDy - aDy * startDx;
        if (denom < 0) {
            if (numU > 0 || numV > 0) {
                return false;
            }
            if (numU < denom || numV < denom) {
                return false;
            }
        } else {
            if (numU < 0 || numV < 0) {
                return false;
            }
            if (numU > denom || numV > denom) {
                return false;
            }
        }
        if (hitParam != null) {
            // Dividing by denom >> 6 gives the position along A in 1/64 steps. For example, A from
            // (0, 0) to (640, 0) and B from (320, -320) to (320, 320) give denom -409600, numU
            // -204800 and a result of 32, the midpoint.
            hitParam[0] = numU / (denom >> 6);
        }
        return true;
    }

    /** Intersects the trace path with the collected edges only. */
    private boolean traceSegmentHit(int ax0, int ay0, int ax1, int ay1, int[] params, int[] idx) {
        // 512 is a sentinel well above the 0 to 64 range of results, so any hit replaces it; only
        // the smallest position along the path is kept, together with its even edge index.
        int bestParam = 512;
        for (int i = 0; i < this.hitCount; i++) {
            short edge = this.hitIndices[i];
            int ex0 = Game.unpackX(edgeKeys[edge]) << 6;
            int ey0 = Game.unpackY(edgeKeys[edge]) << 6;
            int ex1 = Game.unpackX(edgeKeys[edge + 1]) << 6;
            int ey1 = Game.unpackY(edgeKeys[edge + 1]) << 6;
            int[] singleP = new int[1];
            if (intersectSegments(ax0, ay0, ax1, ay1, ex0, ey0, ex1, ey1, singleP) && singleP[0] < bestParam) {
                params[0] = bestParam = singleP[0];
                idx[0] = edge;
            }
        }
        if (bestParam != 512) {
            return true;
        }
        return false;
    }

    /** Intersects a segment with the four sides of the clip rectangle. */
    private boolean traceBoundsHit(int ax0, int ay0, int ax1, int ay1, int[] params, int[] idx) {
        // The clip sides are tested in order top, bottom, left, right and numbered 0 to 3; the
        // nearest wins, and a tie keeps the earlier side.
        int bestParam = 512;
        int[] singleP = new int[1];
        if (intersectSegments(ax0, ay0, ax1, ay1, this.clipX0, this.clipY0, this.clipX1, this.clipY0, singleP) && singleP[0] < 512) {
            params[0] = bestParam = singleP[0];
            idx[0] = 0;
        }
        if (intersectSegments(ax0, ay0, ax1, ay1, this.clipX0, this.clipY1, this.clipX1, this.clipY1, singleP) && singleP[0] < bestParam) {
            params[0] = bestParam = singleP[0];
            idx[0] = 1;
        }
        if (intersectSegments(ax0, ay0, ax1, ay1, this.clipX0, this.clipY0, this.clipX0, this.clipY1, singleP) && singleP[0] < bestParam) {
            params[0] = bestParam = singleP[0];
            idx[0] = 2;
        }
        if (intersectSegments(ax0, ay0, ax1, ay1, this.clipX1, this.clipY0, this.clipX1, this.clipY1, singleP) && singleP[0] < bestParam) {
            params[0] = bestParam = singleP[0];
            idx[0] = 3;
        }
        if (bestParam != 512) {
            return true;
        }
        return false;
    }

    /**
     * Casts the box corners along the motion vector and the edge end points
     * against the box; returns the nearest edge index or box side.
     */
    private int traceHit(int sx, int sy, int ex, int ey, int stepX, int stepY) {
        // The corners are (sx, sy), (ex, sy), (sx, ey) and (ex, ey) of the box before the move;
        // they are tested only against the edges collected by the last clipEdges call.
        int bestParam = 512;
        int bestIdx = -1;
        int[] param = new int[1];
        int[] idx;
        (idx = new int[1])[0] = -1;
        // The four corners of the box are cast along the step vector (stepX, stepY). The nearest hit
        // wins, and idx then holds an edge index into edgeKeys.
        if (this.traceSegmentHit(sx, sy, sx + stepX, sy + stepY, param, idx) && param[0] < 512) {
            bestParam = param[0];
            bestIdx = idx[0];
        }
        if (this.traceSegmentHit(ex, sy, ex + stepX, sy + stepY, param, idx) && param[0] < bestParam) {
            bestParam = param[0];
            bestIdx = idx[0];
        }
        if (this.traceSegmentHit(sx, ey, sx + stepX, ey + stepY, param, idx) && param[0] < bestParam) {
            bestParam = param[0];
            bestIdx = idx[0];
        }
        if (this.traceSegmentHit(ex, ey, ex + stepX, ey + stepY, param, idx) && param[0] < bestParam) {
            bestParam = param[0];
            bestIdx = idx[0];
        }
        // Reverse test: each collected edge end point is cast backwards along the step against the
        // box itself. When a box side is nearer, idx holds a side number from 0 to 3 and hitBoxSide
        // is set.
        this.clipX0 = sx;
        this.clipY0 = sy;
        this.clipX1 = ex;
        this.clipY1 = ey;
        // This overwrites the clip rectangle set by clipEdges; computeSlide calls clipEdges again
        // before it next relies on hitIndices.
        for (int i = 0; i < this.hitCount; i++) {
            short edge = this.hitIndices[i];

            int pointX = Game.unpackX(edgeKeys[edge]) << 6;
            int pointY = Game.unpackY(edgeKeys[edge]) << 6;
            if (this.traceBoundsHit(pointX, pointY, pointX - stepX, pointY - stepY, param, idx) && param[0] < bestParam) {
                bestParam = param[0];
                bestIdx = idx[0];
                // hitBoxSide is only ever set here, never cleared; computeSlide clears it before
                // each call.
                this.hitBoxSide = true;
            }
            pointX = Game.unpackX(edgeKeys[edge + 1]) << 6;
            pointY = Game.unpackY(edgeKeys[edge + 1]) << 6;
            if (!(this.traceBoundsHit(pointX, pointY, pointX - stepX, pointY - stepY, param, idx)) || param[0] >= bestParam) continue;
            bestParam = param[0];
            bestIdx = idx[0];
            this.hitBoxSide = true;
        }
        return bestIdx;
    }

    /** Computes the packed movement of a box, sliding along the edge it hits. */
    public final int computeSlide(int x, int y, int left, int top, int right, int bottom, int dirX, int dirY, int speed, int collisionIdx) {
        // Direction times speed, shifted right by 6, gives the step: a direction of 64 with speed
        // 10 steps 10 units. The result is the accepted movement packed with Game.pack, or 0 when
        // the box may not move.
        short stepX = (short)(dirX * speed >> 6);
        short stepY = (short)(dirY * speed >> 6);
        // Fast path: when the moved box touches no edge, the full step is returned.
        if (this.clipEdges(x + left + stepX, y + top + stepY, x + right + stepX, y + bottom + stepY) == 0) {
            return Game.pack(stepX, stepY);
        }
        int ax = 0;
        int ay = 0;
        this.hitBoxSide = false;
        int hitIndex = this.traceHit(x + left, y + top, x + right, y + bottom, stepX, stepY);
        if (!this.hitBoxSide) {
            // When no trace found a nearer hit, the first edge that touches the moved box supplies
            // the slide axis.
            if (hitIndex == -1) {
                hitIndex = this.hitIndices[0];
            }
            // hitIndex is the even index of an edge's first end point, so +1 is its other end
            // point.
            ax = Game.unpackX(edgeKeys[hitIndex + 1]) - Game.unpackX(edgeKeys[hitIndex]);
            ay = Game.unpackY(edgeKeys[hitIndex + 1]) - Game.unpackY(edgeKeys[hitIndex]);
        } else {
            // Box sides 0 and 1 are horizontal and 2 and 3 vertical, giving the axis (1, 0) or (0,
            // 1); hitIndex becomes -1 because it is no edge index.
            switch (hitIndex) {
                case 0:
                case 1: {
                    ax = 1;
                    ay = 0;
                    break;
                }
                case 2:
                case 3: {
                    ax = 0;
                    ay = 1;
                    break;
                }
                default:
                    break;
            }
            hitIndex = -1;
        }
        int lengthSq = ax * ax + ay * ay;

        // Project the movement onto the slide axis.
        int dot = (ax * dirX + ay * dirY) * speed >> 6;
        // Example: axis (10, 0), direction (45, 45) and speed 64 give dot = 450 * 64 >> 6 = 450
        // and an x slide of 450 * 10 / 100 = 45 with y 0, so only the x part of the move survives.
        int axSlide = dot * ax / lengthSq;
        int aySlide = dot * ay / lengthSq;
        int slide = Game.pack((short) axSlide, (short) aySlide);
        // The slide is negated when it points against the original step.
        if (stepX * axSlide + stepY * aySlide < 0) {
            slide = Game.pack((short) (-Game.unpackX(slide)), (short) (-Game.unpackY(slide)));
        }
        // When the box moved by the slide touches no edge, the slide is accepted.
        if (this.clipEdges(x + left + Game.unpackX(slide), y + top + Game.unpackY(slide), x + right + Game.unpackX(slide), y + bottom + Game.unpackY(slide)) == 0) {
            return slide;
        }

        // Searches the edges still touching for the one that gave the axis. With a box-side axis,
        // hitBoxSide keeps the loop running to the end, so that case returns 0.
        int hi;
        for (hi = 0; hi < this.hitCount && (this.hitIndices[hi] != hitIndex || this.hitBoxSide); hi++) {
        }
        int result;
        if (hi < this.hitCount) {
            // Nudge one unit away from the edge that is still hit.
            int nudgeX = 0;
            int nudgeY = 0;
            // The nudge is the unit normal (-sign(ay), sign(ax)) of the axis, flipped when it lies
            // on the step's side, and then scaled by 64. For example, axis (10, 0) gives (0, 1); a
            // step of (0, 5) makes stepX * -ay + stepY * ax = 50 > 0, so it flips to (0, -1).
            if (ay > 0) {
                nudgeX = -1;
            } else if (ay < 0) {
                nudgeX = 1;
            }
            if (ax > 0) {
                nudgeY = 1;
            } else if (ax < 0) {
                nudgeY = -1;
            }
            if (stepX * -ay + stepY * ax > 0) {
                nudgeX = -nudgeX;
                nudgeY = -nudgeY;
            }
            result = Game.pack((short) (Game.unpackX(slide) + (nudgeX << 6)), (short) (Game.unpackY(slide) + (nudgeY << 6)));
            // If even the nudged slide still touches an edge, the box does not move.
            if (this.clipEdges(x + left + Game.unpackX(result), y + top + Game.unpackY(result), x + right + Game.unpackX(result), y + bottom + Game.unpackY(result)) != 0) {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /** Advances the level by one frame. */
    public final void updateFrame() {
        // Debug controls for cycling the option index.
        if (Game.debugMode && this.player.state == 35) {
            // Keys 4 and 8 move Game.debugIndex down and up, held within 0 to debugCount - 1; each
            // key is released after use.
            if (Game.isKeyPressed(4)) {
                Game.releaseKey(4);
                Game.debugIndex--;
                if (Game.debugIndex < 0) {
                    Game.debugIndex = 0;
                }
            }
            if (Game.isKeyPressed(8)) {
                Game.releaseKey(8);
                Game.debugIndex++;
                if (Game.debugIndex >= Game.debugCount) {
                    Game.debugIndex = Game.debugCount - 1;
                }
            }
        }

        int dt;
        // The frame time is clamped to 128, so a long stall advances the level by at most 128. The
        // countdown only runs on frames shorter than that, and a press of key 16 skips it.
        if ((dt = Game.frameTime) < 128) {
            if (this.timer > 0) {
                if (Game.isKeyPressed(16)) {
                    this.timer = 0;
                    Game.releaseKey(16);
                }
                this.timer -= dt;
                if (this.timer < 0) {
                    this.timer = 0;
                }
            }
        } else {
            dt = 128;
        }
        // stats[0] accumulates the level time that updateStats later scores.
        this.stats[0] += dt;
        this.animTimer += dt;
        // Wraps to 0 after passing 0x100 instead of taking a remainder: 250 + 20 = 270 becomes 0.
        if (this.animTimer > 0x100) {
            this.animTimer = 0;
        }

        // Death ends the frame before anything else updates. Mode 1 may show the opponent's message
        // before the round ends.
        if (this.player.health <= 0) {
            if (this.mode == 1) {
                if (this.player.opponent.messageId != -1) {
                    Game.showMessage(this.player.opponent.messageId);
                    Game.dialogActive = true;
                } else {
                    Game.playSound(11);
                    Game.setState(18);
                }
                Game.finishRound();
                return;
            }
            // In mode 5 the player's death finishes the stage through advanceStage.
            if (this.mode == 5) {
                advanceStage();
                return;
            }
            Game.playSound(11);
            Game.setState(18);
            return;
        }

        // Modes 0 and 5 recount the living target enemies each frame. If an enemy of the second
        // group of kinds has no health, the level ends with the same sound and state as the
        // player's death.
        if (this.mode == 0
                || this.mode == 5) {
            this.targetCount = 0;
            for (int enemyIdx = 0; enemyIdx < this.objectCounts[1]; ++enemyIdx) {
                Enemy enemy = (Enemy) this.objects[1][enemyIdx];
                switch (enemy.definition.kind) {
                    case 2:
                    case 3:
                    case 4:
                    case 12:
                    case 20:
                    case 21:
                        if (enemy.health > 0 && enemy.state != 1) {
                            this.targetCount++;
                        }
                        break;
                    case 5:
                    case 6:
                    case 9:
                    case 13:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24: {
                        if (enemy.health <= 0) {
                            Game.playSound(11);
                            Game.setState(18);
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        updateDoors(dt);
        // In game states 15, 16 and 17 only the doors advance and the visible list is rebuilt;
        // objects, pools, viewport and HUD stay frozen.
        if (Game.gameState != 15
                && Game.gameState != 17
                && Game.gameState != 16) {
            updateHazards(dt);
            updateLayer(11, dt);
            int centerX = this.viewport.x + (this.viewport.width >> 1);
            int centerY = this.viewport.y + (this.viewport.height >> 1);
            areaLeft = centerX - 0x100;
            areaTop = centerY - 0x100;
            // The lists are collected before prepareEdges and the updates, so edges and sprite
            // lists match the view that objects move in; the viewport moves last, and renderFrame
            // scrolls to where it ended up.
            collectVisible();
            prepareEdges();
            updateLayer(9, dt);
            updateSprites(dt);
            updateActors(dt);
            updateNearby(dt);
            updateHudPointer(dt);
            this.viewport.update(dt);
            Game.updateEffects(dt);
            this.hud.update(dt);
            overlay.update(dt);
            return;
        }
        collectVisible();
    }

    /** Keeps only the red channel of each handled pixel. */
    private static void keepRedChannel(int pixelCount) {
        int[] pixels = Renderer.screenBuffer;
        // Masks the pixels of the strip that was just converted in Renderer.screenBuffer, walking
        // from the end.
        --pixelCount;
        while (pixelCount != 0) {
            pixels[pixelCount--] &= 0xFF0000;
        }
    }

    /** Darkens each handled pixel by dropping colour precision. */
    private static void reduceColorDepth(int pixelCount) {
        int[] pixels = Renderer.screenBuffer;
        int pixel;
        --pixelCount;
        while (pixelCount != 0) {
            pixel = pixels[pixelCount];
            // Red and blue lose two bits and green one: for example, 0x80C040 becomes red 0x20,
            // green 0x60 and blue 0x10, so 0x206010.
            int red = pixel >> 16;
            int green = pixel >> 8 & 255;
            int blue = pixel & 255;
            red >>= 2;
            green >>= 1;
            blue >>= 2;
            pixels[pixelCount--] = red << 16 | green << 8 | blue;
        }
    }

    /** Renders the level, its objects and the HUD. */
    public final void renderFrame() {
        // scrollTo must run first. It queues the strips that computeDirtyBounds and collectTiles
        // read.
        scrollTo(this.viewport.x, this.viewport.y);
        this.viewport.beginFrame();
        computeDirtyBounds(boundsA, boundsB);
        // Tiles are collected once per frame for all strips, with renderer 0's largest tile size
        // as the margin.
        collectTiles(boundsA, boundsB, Game.renderers[0].maxWidth, Game.renderers[0].maxHeight);
        // Actors join the list only here, after updateFrame's collectVisible, so they are drawn
        // and sorted but not stepped by updateSprites.
        collectActors();
        sortVisible();

        // Redraw the tiles of each newly exposed strip into the offscreen image.
        for (int i = 0; i < stripCount; i++) {
            Strip strip = strips[i];
            viewport.setRegion(strip.worldX, strip.worldY, strip.width, strip.height, strip.screenX, strip.screenY);

            int pixelCount = strip.width * strip.height;
            // Each strip starts from the contents of spareBuffer; addStrip keeps width * height at
            // or below 9600, so the copy fits.
            System.arraycopy(Renderer.spareBuffer, 0, Renderer.screenBuffer, 0, pixelCount);

            // The tint is chosen at the first strip and kept for the rest: the fog colour, unless
            // a door with action type 0 is in state 1, whose three arguments are packed into a
            // colour of the same layout; the last such door wins.
            if (i == 0) {
                Renderer.colorTint = fogColor;
                short doorCount = objectCounts[5];
                for (int d = 0; d < doorCount; d++) {
                    Door door;
                    if ((door = (Door) objects[5][d]).actionType == 0 && door.state == 1) {
                        Renderer.colorTint = (door.argX << 10) + (door.argY << 5) + door.argZ << 16;
                    }
                }
            }
            // drawTiles runs once per strip over the whole list of collected tiles.
            drawTiles();
            renderNearby();
            Renderer.convertBuffer(strip.width, strip.height);
            // Game state 18 applies a screen filter to the strip: filter mode 11 keeps only red
            // and mode 8 reduces the colour depth.
            if (Game.gameState == 18) {
                if (Game.filterMode == 11) {
                    keepRedChannel(strip.width * strip.height);
                }
                if (Game.filterMode == 8) {
                    reduceColorDepth(strip.width * strip.height);
                }
            }
            // The strip is written at its wrapped position in the offscreen tile image, where it
            // stays until scrolling exposes that area again.
            tileGraphics.drawRGB(Renderer.screenBuffer, 0, strip.width, strip.screenX, strip.screenY, strip.width, strip.height, false);
        }
        viewport.endFrame();
        blitScroll();

        // Render the object layers into the active viewport.
        renderLayer(11, viewport);
        renderLayer(9, viewport);
        renderPool(67, viewport);
        // Game state 18 skips the hazards and the lock marker, and rendering stops after the
        // sprite pass, so no HUD or messages are drawn.
        if (Game.gameState != 18) {
            renderHazards(viewport);
            renderPlayerArrow(viewport);
        }
        renderSprites(viewport);
        if (Game.gameState == 18) {
            return;
        }
        renderSpritesLate(viewport);
        renderPoolOverlay(65, viewport);
        renderCountdown(viewport);
        Game.drawEffects(viewport);

        Checkpoint stageCtrl;
        // Relies on timedStage being set whenever the player is in state 29, as beginStage
        // ensures.
        if (player.state == 29 && (stageCtrl = player.timedStage).status == 2 && stageCtrl.state == 1) {
            stageCtrl.drawTimer(viewport);
        }
        player.drawEffects(viewport);
        hud.draw(viewport);

        // The HUD is hidden in game state 15, when the player hides it, or while the black bars
        // are shown.
        if (Game.gameState != 15
                && !this.player.hudHidden
                && this.borderHeight == 0) {
            renderHud(viewport);
        }
        // Level 1 also shows the minimap while message 461 is displayed in game state 15.
        if (Game.levelIndex == 1
                && Game.gameState == 15
                && Game.currentMessage != null
                && Game.currentMessage.textId == 461) {
            this.renderMinimap(viewport);
        }
        if (this.borderHeight != 0) {
            Game.backBuffer.setColor(0, 0, 0);
            Game.backBuffer.fillRect(0, 0, Game.screenWidth, this.borderHeight);
            Game.backBuffer.fillRect(0, Game.screenHeight - this.borderHeight, Game.screenWidth, this.borderHeight);
        }

        Game.drawMessages(viewport);
        Game.drawPopups(viewport);
        // Level 0 draws the late layer of its doors on top of the HUD.
        if (Game.levelIndex == 0) {
            renderLayerLate(5, viewport);
        }
        // Cursor and dialog come last, so they sit above everything else.
        this.player.drawCursor(viewport);
        this.player.drawDialog(viewport);
    }

    /** Draws the countdown. */
    private void renderCountdown(Graphics2 g) {
        if (mode == 1) {
            // Mode 1 shows text 12 plus the whole seconds left once the timer is below 3000: 2500
            // shows text 14 and 500 shows text 12.
            if (timer != 0 && timer < 3000) {
                Game.drawText(12 + timer / 1000, Game.screenWidth >> 1, Game.screenHeight >> 1, (byte) 6, g, Game.screenWidth);
                return;
            }
        } else if (timer != 0) {
            // Other modes round up, so any value from 2001 to 3000 shows 3.
            Game.drawCountdown((timer + 999) / 1000, g.width / 2, g.height / 2);
        }
    }

    /** Draws a marker above the enemy locked by the player. */
    private void renderPlayerArrow(Graphics2 g) {
        Enemy enemy;
        if ((enemy = this.player.lockedEnemy) == null) {
            return;
        }
        if (enemy.health <= 0) {
            return;
        }
        Renderer frames;
        (frames = Game.renderers[9]).drawFrameClipped(12, enemy.x - 16, enemy.y + 6, 1, g, 0);
        frames.drawFrameClipped(12, enemy.x - 16, enemy.y + 6 - frames.heights[12], 0, g, 0);
    }

    /** Moves the HUD pointer to the player's current focus or pickup target. */
    private void updateHudPointer(int deltaTime) {
        Sprite target = null;
        int pointX = 0;
        int pointY = 0;
        // States 2, 22 and 27 leave the pointer where it is; focusEntity takes priority over
        // pickupTarget.
        if (this.player.state != 2 && this.player.state != 22 && this.player.state != 27) {
            if (this.player.focusEntity != null) {
                Renderer frames = Game.renderers[1];
                // For frame 2 the pointer aims at the centre of the frame, otherwise at its
                // bottom-right corner, using renderer 1's size tables.
                if (this.player.focusEntity.frame == 2) {
                    pointX = this.player.focusEntity.x + (frames.widths[this.player.focusEntity.frame] >> 1);
                    pointY = this.player.focusEntity.y + (frames.heights[this.player.focusEntity.frame] >> 1);
                } else {
                    pointX = this.player.focusEntity.x + frames.widths[this.player.focusEntity.frame];
                    pointY = this.player.focusEntity.y + frames.heights[this.player.focusEntity.frame];
                }
                target = this.player.focusEntity;
            } else if (this.player.pickupTarget != null) {
                pointX = this.player.pickupTarget.x + 8;
                pointY = this.player.pickupTarget.y + 12;
                target = this.player.pickupTarget;
            }
            if (target == null) {
                return;
            }
            // The pointer target is offset by (-2, -12) from the aim point: a pickup at (100, 40)
            // aims at (108, 52), so the target becomes (106, 40).
            this.hud.targetX = pointX - 2;
            this.hud.targetY = pointY - 0xc;
            this.hud.updatePointer(deltaTime);
        }
    }

    /** Restarts the level gameplay resources. */
    public final void restartLevel() {
        // Frees pools 64 to 66 but keeps pool 67. Timer 3000 then runs the mode 1 countdown
        // through texts 14, 13 and 12. An opponent is required, as mode 1 sets one.
        releaseActors(64);
        releaseActors(65);
        releaseActors(66);
        this.timer = 3000;
        this.player.respawn();
        this.player.opponent.respawn();
        Game.refresh();
    }

    /** Starts the level intro. */
    public final void startLevel() {
        // Clears pool 66 before entering state 35, the option screen that renderStatusBar draws,
        // with the opponent set to state 5.
        clearSelection();
        this.timer = 0;
        this.player.state = 35;
        this.player.opponent.state = 5;
        // The HUD opponent bar shows the option cost while introTimer is below 275.
        this.introTimer = 550;
        this.player.animation.play(Game.introAnim, 0, 0, 1);
        Game.refresh();
    }

    /** Fires the weapons of the player and its partner at the given point. */
    public final void fireWeapon(short sx, short sy) {
        Beam beam;
        // Two beams come from pool 65, one for the player's weapon and one for the opponent's;
        // each is skipped when the pool has no free slot.
        if ((beam = (Beam)acquireActor(65)) != null) {
            ItemInfo item = Game.getItemInfo(this.player.weaponId);
            beam.launch(sx, sy, item.effect);
            // Item kinds 2, 3, 5, 6 and 11 choose colour sets; any other kind leaves the beam's
            // colours as they were.
            switch (item.kind) {
                case 2: {
                    beam.setColors(100, 500, 0, 400, 36, 32767, 32569, 32352);
                    break;
                }
                case 3: {
                    beam.setColors(0, 800, 400, 768, 36, 32767, 32575, 32383);
                    break;
                }
                case 5: {
                    beam.setColors(0, 800, 400, 768, 36, 32767, 26431, 639);
                    break;
                }
                case 6:
                case 11: {
                    beam.setColors(0, 800, 400, 768, 36, 32767, 16356, 12064);
                    break;
                }
                default:
                    break;
            }
        }
        Beam partnerBeam;
        if ((partnerBeam = (Beam)acquireActor(65)) != null) {
            ItemInfo item = Game.getItemInfo((byte) this.player.opponent.weaponId);
            partnerBeam.launch(sx, sy, item.effect);
            switch (item.kind) {
                case 2: {
                    partnerBeam.setColors(100, 500, 0, 400, 36, 32767, 32569, 32352);
                    break;
                }
                case 3: {
                    partnerBeam.setColors(0, 800, 400, 768, 36, 32767, 32575, 32383);
                    break;
                }
                case 5: {
                    partnerBeam.setColors(0, 800, 400, 768, 36, 32767, 26431, 639);
                    break;
                }
                case 6:
                case 11: {
                    partnerBeam.setColors(0, 800, 400, 768, 36, 32767, 16356, 12064);
                    break;
                }
                default:
                    break;
            }
        }
        // A random marker index from Game.randomInt(0, markerCount - 1) is created and placed at
        // the shot point.
        this.marker = Game.createMarker(Game.randomInt(0, Game.markerCount - 1));
        this.marker.place(sx, sy);
        this.player.onFire();
        this.player.opponent.onFire();
    }

    /** Starts the given checkpoint stage. */
    public final void beginStage(Checkpoint ctrl, int messageId) {
        // timedStage is set before state 29, since renderFrame and renderHud read it in that
        // state; one of three animations is chosen with randomInt(0, 2).
        this.player.timedStage = ctrl;
        this.player.timedStage.start();
        this.player.state = 29;
        int idx = Game.randomInt(0, 2);
        this.player.animation.play(Game.getAnimation(ctrl.animIds[idx]), 0, 0, 1);
        Game.refresh();
        // A message id of 0 or less shows no message.
        if (messageId > 0) {
            Game.showMessage(messageId);
        }
    }

    /** Ends the current checkpoint stage. */
    public final void endLevel() {
        // Mode 4 goes to menu state 8 with a dialog for Game.stage 0 or 4 and leaves the player as
        // is; other modes drop the stage, return the player to state 0 and centre the view on it
        // again.
        if (this.mode == 4) {
            Game.prepareMenu();
            Game.setState(8);
            if (Game.stage == 0) {
                Game.showDialog(12, 463, 68, 3, 2);
            } else if (Game.stage == 4) {
                Game.showDialog(12, 464, 68, 3, 2);
            }
            Game.nextState = 8;
            return;
        }
        this.player.timedStage = null;
        this.player.state = 0;
        Game.refresh();
        this.viewport.centerOn(this.player, true);
    }

    /** Sums the collision results of the nearby collectibles at a point.
     *
     * @param px world X
     * @param py world Y */
    public final int sumDamage(int px, int py) {
        int damage = 0;
        Renderer frames = Game.renderers[1];

        // Each nearby collectible's frame rectangle is taken from renderer 1; a point inside it
        // adds the result of collide.
        for (int i = 0; i < nearbyCount; i++) {
            Collectible c = nearbySprites[i];
            short hitboxX = frames.widths[c.frame];
            short hitboxY = frames.heights[c.frame];
            switch (c.frame) {
                case 0:
                case 1: {
                    // These frames are tiled 2x2 with mirrored copies.
                    if (c.x <= px
                            && c.y <= py
                            && c.x + hitboxX > px
                            && c.y + hitboxY > py) {
                        // Only the first copy that contains the point counts, and the breaks skip
                        // the rest; the mirrored copies pass flip values 2, 1 and 3. For example,
                        // a 16x16 frame at (0, 0) and the point (20, 5) match the top-right copy
                        // at origin (16, 0) with flip 1.
                        damage += c.collide(c.x, c.y, px, py, c.flip);
                        break;
                    }
                    if (c.x <= px
                            && c.y + frames.heights[c.frame] <= py
                            && c.x + hitboxX > px
                            && c.y + frames.heights[c.frame] + hitboxY > py) {
                        damage += c.collide(c.x, c.y + frames.heights[c.frame], px, py, (byte) 2);
                        break;
                    }
                    if (c.x + frames.widths[c.frame] <= px
                            && c.y <= py
                            && c.x + frames.widths[c.frame] + hitboxX > px
                            && c.y + hitboxY > py) {
                        damage += c.collide(c.x + frames.widths[c.frame], c.y, px, py, (byte) 1);
                        break;
                    }
                    if (c.x + frames.widths[c.frame] <= px
                            && c.y + frames.heights[c.frame] <= py
                            && c.x + frames.widths[c.frame] + hitboxX > px
                            && c.y + frames.heights[c.frame] + hitboxY > py) {
                        damage += c.collide(c.x + frames.widths[c.frame], c.y + frames.heights[c.frame], px, py, (byte) 3);
                    }
                    break;
                }
                default: {
                    if (c.x <= px
                            && c.y <= py
                            && c.x + hitboxX > px
                            && c.y + hitboxY > py) {
                        damage += c.collide(c.x, c.y, px, py, c.flip);
                    }
                    break;
                }
            }
        }
        return damage;
    }

    /** Shows a tutorial tip the first time it is triggered. */
    public final void showTip(int tipId) {
        // Tips appear only in levels 11 and 12, and in level 12 only while Game.stage is 8 or
        // less.
        if (Game.levelIndex != 12
                && Game.levelIndex != 11
                || Game.levelIndex == 12 && Game.stage > 8) {
            return;
        }
        switch (tipId) {
            case 0: {
                // Each counter keeps counting after the first trigger, and only the first shows
                // the tip; the constructor and clearState reset the counters.
                ++this.tipCount0;
                if (this.tipCount0 == 1) {
                    Game.showMessage(109);
                    return;
                }
                break;
            }
            case 1: {
                ++this.tipCount1;
                if (this.tipCount1 == 1) {
                    Game.showDialog(2000, 422, 68, 4, -1);
                    return;
                }
                break;
            }
            case 2: {
                ++this.tipCount2;
                if (this.tipCount2 == 1) {
                    Game.showMessage(107);
                    return;
                }
                break;
            }
            case 3: {
                ++this.tipCount3;
                if (this.tipCount3 == 1) {
                    Game.showMessage(108);
                    return;
                }
                break;
            }
            case 4: {
                ++this.tipCount4;
                if (this.tipCount4 == 1) {
                    Game.showDialog(-1, 427, 68, 1, -1);
                    return;
                }
                break;
            }
            case 5: {
                ++this.tipCount5;
                if (this.tipCount5 == 1) {
                    Game.showMessage(115);
                }
                break;
            }
            default:
                break;
        }
    }

    /** Advances to the next level or level part. */
    public final void advanceStage() {
        // Levels 3 and 4 continue into parts 8 and 9 through state 3 without scoring; finishing 8
        // or 9 maps back to 3 or 4, so unlocking and high scores use the main level index.
        if (Game.levelIndex == 3) {
            Game.levelIndex = 8;
            Game.setState(3);
            return;
        }
        if (Game.levelIndex == 4) {
            Game.levelIndex = 9;
            Game.setState(3);
            return;
        }
        if (Game.levelIndex == 8) {
            Game.levelIndex = 3;
        }
        if (Game.levelIndex == 9) {
            Game.levelIndex = 4;
        }
        Game.lastLevel = Game.levelIndex;
        Game.playSound(8);
        Game.prepareMenu();
        Game.setState(21);
        // Unlocks the next level: finishing level 2 with unlockedLevels 3 sets it to 4, while
        // level 7 and above unlock nothing.
        if (Game.levelIndex < 7
                && Game.levelIndex + 1 >= SaveData.unlockedLevels) {
            SaveData.unlockedLevels = (byte) (Game.levelIndex + 2);
        }
        updateStats();
    }

    /** Computes the final score of the level and updates the high score. */
    public final void updateStats() {
        // stats[0] is the time, stats[2] the points (stats[4] * 100 in mode 2) and stats[5] the
        // bonus; the score goes into stats[1].
        int time = this.stats[0];
        int points = this.stats[2];
        if (Game.level.mode == 2) {
            points = this.stats[4] * 100;
        }
        int bonus = this.stats[5];
        int healthBonus = 0;
        switch (Game.levelIndex) {
            case 16: {
                // On level 16 the score is 200 per stats[7], truncated to a short.
                this.stats[1] = (short)(this.stats[7] * 200);
                break;
            }
            case 18: {
                if (Game.bonusEnabled) {
                    Game.savedHealth = Game.level.player.health;
                }
                // On level 18, stats[7] becomes the score's table position plus 1, the time
                // accumulates into Game.totalTime, and (stats[8] / stats[9]) * health is added as
                // a bonus. For example, 900 / 10 = 90 times 30 health gives 2700, or 270 without
                // bonusEnabled.
                this.stats[7] = SaveData.indexOf(Game.totalScore) + 1;
                Game.totalTime += this.stats[0];
                this.stats[0] = Game.totalTime;
                if (this.stats[9] > 0 && Game.level.player.health >= 0) {
                    healthBonus = this.stats[8] / this.stats[9] * Game.level.player.health;
                }
                if (!Game.bonusEnabled) {
                    healthBonus /= 10;
                }
                this.stats[1] += healthBonus;
                break;
            }
            default: {
                this.stats[1] = (short)Game.computeScore(time, points, bonus);
                break;
            }
        }
        // Only levels 0 to 7 keep high scores, and only a strictly higher score replaces the
        // stored one.
        if (Game.levelIndex < 8 && this.stats[1] > SaveData.highScores[Game.levelIndex]) {
            SaveData.highScores[Game.levelIndex] = this.stats[1];
        }
    }

    // -- Level data --

    /**
     * Reads the header flags, the route points and the route palette of the
     * timed stage.
     *
     * @param stageIdx index of the level data block to read
     */
    private void readLevelData(int stageIdx) {
        // Four records are read in order, each opened with beginRecord and with marker tokens
        // skipped before the values: the flags, the point count, the point ids and the palette.
        Game.seekRecord(stageIdx);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.headerFlags = Game.readIntToken(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.pointCount = Game.readByteToken(Game.recordTokens);

        // The arrays are created only for a positive count; with 0 the loops below do not run.
        if (this.pointCount > 0) {
            this.pointIds = new byte[this.pointCount];
            pointPalette = new short[this.pointCount + 1];
        }
        Game.beginRecord();
        Game.readMarker();
        for (int i = 0; i < this.pointCount; ++i) {
            Game.readMarker();
            this.pointIds[i] = Game.readByteToken(Game.recordTokens);
        }
        Game.beginRecord();
        Game.readMarker();
        if (this.pointCount > 0) {
            for (int i = 0; i < this.pointCount + 1; ++i) {
                Game.readMarker();
                byte red = Game.readByteToken(Game.recordTokens);
                Game.readMarker();
                byte green = Game.readByteToken(Game.recordTokens);
                Game.readMarker();
                byte blue = Game.readByteToken(Game.recordTokens);
                // For example, red 31, green 0 and blue 31 pack to 0x7C1F.
                pointPalette[i] = (short)(red << 10 | green << 5 | blue);
            }
        }
    }

    /** Deactivates every actor of pool 66. */
    private static void clearSelection() {
        // pools[2] is pool type 66.
        Actor[] actors = pools[2];
        for (int i = 0; i < 16; i++) {
            if (actors[i].active) {
                actors[i].active = false;
            }
        }
    }

    // -- Scrolling / dirty tracking --

    /** Wrap offset of the offscreen tile image. */
    public static int scrollX;
    /**
     * Both lie between 0 and the view size minus 1 and give the position in tileImage that holds
     * world column worldX and row worldY.
     */
    public static int scrollY;
    /** World position of the previous frame. */
    public static int lastWorldX;
    /**
     * Equal to worldX and worldY once scrollTo returns; the next call subtracts them from the new
     * target to get the scroll delta.
     */
    public static int lastWorldY;
    /** Current world position of the view. */
    public static int worldX;
    public static int worldY;
    /** View dimensions, set at load. */
    public static int viewWidth;
    /**
     * Copied from the viewport in loadLevel; strips and wrap offsets are measured against them.
     */
    public static int viewHeight;
    /** Number of strips currently in use. */
    public static int stripCount;
    /** Strips to redraw this frame. */
    public static Strip[] strips = new Strip[24];
    /** Strip index where the vertical strips begin; -1 means the whole view is dirty. */
    public static int splitIndex;
    /** Offscreen tile image. */
    public static Image tileImage;
    /** Graphics of the offscreen tile image. */
    public static Graphics tileGraphics;
    /** First-frame flag. */
    public static boolean firstFrame = true;
    /** Scratch rectangles for the dirty bounds. */
    private static Bounds boundsA = new Bounds();
    private static Bounds boundsB = new Bounds();

    /**
     * Begin a fresh scroll frame: the given world position becomes the new
     * origin and the whole view is queued for redraw.
     */
    private static void startScroll(int wx, int wy) {
        // -1 tells computeDirtyBounds that the whole view is dirty. A single view-sized strip is
        // queued, and addStrip splits it: 240x320 = 76800 pixels is halved in width down to 30x320
        // = 9600, giving 8 strips.
        splitIndex = -1;
        worldX = wx;
        worldY = wy;
        scrollX = 0;
        scrollY = 0;
        lastWorldX = wx;
        lastWorldY = wy;
        stripCount = 0;
        addStrip(wx, wy, scrollX, scrollY, viewWidth, viewHeight);
    }

    /** Shifts the view horizontally and queues the exposed columns. */
    private static void scrollHorizontal(int dx) {
        // cur is the old wrap offset, and the exposed columns are written where the departing ones
        // were. worldX still holds the old position here; scrollTo updates it afterwards.
        int cur = scrollX;
        scrollX += dx;

        // Wrap past the right edge: with width 240, scrollX 200 and dx 60, scrollX becomes 20, and
        // columns 200 to 239 receive world x from worldX + 240 onwards while columns 0 to 19
        // receive the next 20.
        if (scrollX >= viewWidth) {
            scrollX -= viewWidth;
            fillStrip(worldX + viewWidth, cur, viewWidth - cur);
            fillStrip(worldX + viewWidth + (viewWidth - cur), 0, scrollX);
            return;
        }
        // Wrap past the left edge for a negative dx: the columns from the new scrollX to the end
        // receive the leftmost new world columns, and columns 0 to cur - 1 receive the rest.
        if (scrollX < 0) {
            scrollX += viewWidth;
            fillStrip(worldX + dx, scrollX, viewWidth - scrollX);
            fillStrip(worldX + dx + viewWidth - scrollX, 0, cur);
            return;
        }
        // Without a wrap, the dx new columns start at the old offset cur.
        if (dx > 0) {
            fillStrip(worldX + viewWidth, cur, dx);
            return;
        }
        // Moving left, the -dx columns from cur + dx receive the world columns just left of the
        // old view.
        fillStrip(worldX + dx, cur + dx, -dx);
    }

    /** Queues a column at the given world X, split in two where the Y wrap falls. */
    private static void fillStrip(int wx, int screenX, int w) {
        // A column spans the full view height but is split at the Y wrap: from scrollY down it
        // holds rows from worldY, and above that the remaining rows. It uses the current worldY,
        // so horizontal strips come before the vertical move.
        if (w == 0) return;
        addStrip(wx, worldY, screenX,  scrollY, w,  viewHeight - scrollY);
        if (scrollY != 0) {
            addStrip(wx, worldY + (viewHeight - scrollY), screenX,  0, w, scrollY);
        }
    }

    /** Shifts the view vertically and queues the exposed rows. */
    private static void scrollVertical(int dy) {
        // Runs after scrollTo has updated worldX, so the new rows cover the new x range.
        int cur = scrollY;
        scrollY += dy;

        if (scrollY >= viewHeight) {
            scrollY -= viewHeight;
            fillVerticalStrip(worldY + viewHeight, cur, viewHeight - cur);
            fillVerticalStrip(worldY + viewHeight + (viewHeight - cur), 0, scrollY);
            return;
        }
        if (scrollY < 0) {
            scrollY += viewHeight;
            fillVerticalStrip(worldY + dy, scrollY, viewHeight - scrollY);
            fillVerticalStrip(worldY + dy + viewHeight - scrollY, 0, cur);
            return;
        }
        if (dy > 0) {
            fillVerticalStrip(worldY + viewHeight, cur, dy);
            return;
        }
        fillVerticalStrip(worldY + dy, cur + dy, -dy);
    }

    /** Queues a row at the given world Y, split in two where the X wrap falls. */
    private static void fillVerticalStrip(int wy, int screenY, int h) {
        // The row is split at the X wrap, using the already updated scrollX and worldX.
        if (h == 0) return;
        addStrip(worldX, wy, scrollX,  screenY, viewWidth - scrollX,  h);
        if (scrollX != 0) {
            addStrip(worldX + (viewWidth - scrollX), wy, 0,  screenY, scrollX, h);
        }
    }

    /** Appends a strip to the draw list, halving it while it exceeds 9600 pixels. */
    private static void addStrip(int wx, int wy, int sx, int sy, int w, int h) {
        // 9600 matches the length of Renderer.spareBuffer copied into Renderer.screenBuffer for each
        // strip, so no strip may hold more pixels. Only the width is halved, recursively.
        if (w * h > 9600) {
            int half = w >> 1;
            addStrip(wx, wy, sx, sy, half, h);
            addStrip(wx + half, wy, sx + half, sy, w - half, h);
            return;
        }
        // Coordinates and sizes are stored as shorts.
        Strip s = new Strip();
        s.worldX = (short) wx;
        s.worldY = (short) wy;
        s.screenX = (short) sx;
        s.screenY = (short) sy;
        s.width = (short) w;
        s.height = (short) h;
        strips[stripCount++] = s;
    }

    /** Scrolls to the given world position, rebuilding the whole view on large jumps. */
    private static void scrollTo(int nx, int ny) {
        // splitIndex is 0 unless startScroll sets it to -1 for a full redraw.
        splitIndex = 0;

        if (firstFrame) {
            startScroll(nx, ny);
            firstFrame = false;
            return;
        }

        // The previous frame's strips are dropped; only the newly exposed areas are queued.
        stripCount = 0;
        int dx = nx - lastWorldX;
        // A jump of a full view width or more redraws the whole view.
        if (dx <= -viewWidth || dx >= viewWidth) {
            startScroll(nx, ny);
            return;
        }
        if (dx != 0) {
            scrollHorizontal(dx);
        }
        worldX = nx;
        lastWorldX = nx;
        // Mark where the vertical strips begin.
        if (splitIndex != -1) {
            // Strips 0 to splitIndex - 1 are the columns from the horizontal move; the remaining
            // strips are rows.
            splitIndex = stripCount;
        }

        int dy = ny - lastWorldY;
        // A large vertical jump discards the horizontal strips and restarts the view; worldX
        // already holds nx at this point.
        if (dy <= -viewHeight || dy >= viewHeight) {
            startScroll(nx, ny);
            return;
        }
        if (dy != 0) {
            scrollVertical(dy);
        }

        worldY = ny;
        lastWorldY = ny;
    }

    /**
     * Computes the world-space bounds of the horizontal strips and the
     * vertical strips queued this frame.
     */
    private static void computeDirtyBounds(Bounds horizontal, Bounds vertical) {
        Bounds cur = vertical;
        // The 29999 / 0 sentinels make an empty list give left > right, so collectTiles then
        // accepts no tile from that rectangle.
        vertical.left = 29999;
        cur.top = 29999;
        cur.right = 0;
        cur.bottom = 0;
        cur = horizontal;
        horizontal.left = 29999;
        cur.top = 29999;
        cur.right = 0;
        cur.bottom = 0;

        // The whole view is dirty.
        if (splitIndex == -1) {
            // The whole view goes into the horizontal rectangle, and the vertical one keeps its
            // empty sentinels.
            cur.left = (short) worldX;
            cur.top = (short) worldY;
            cur.right = (short) (worldX + viewWidth);
            cur.bottom = (short) (worldY + viewHeight);
            return;
        }

        cur = horizontal;
        // Each rectangle is the union of the world rectangles of its group, with right and bottom
        // exclusive.
        for (int i = 0; i < splitIndex; i++) {
            Strip s = strips[i];
            if (s.worldX < cur.left) cur.left = s.worldX;
            if (s.worldY < cur.top) cur.top = s.worldY;
            if (s.worldX + s.width > cur.right) cur.right = (short) (s.worldX + s.width);
            if (s.worldY + s.height > cur.bottom) cur.bottom = (short) (s.worldY + s.height);
        }
        cur = vertical;
        for (int i = splitIndex; i < stripCount; i++) {
            Strip s = strips[i];
            if (s.worldX < cur.left) cur.left = s.worldX;
            if (s.worldY < cur.top) cur.top = s.worldY;
            if (s.worldX + s.width > cur.right) cur.right = (short) (s.worldX + s.width);
            if (s.worldY + s.height > cur.bottom) cur.bottom = (short) (s.worldY + s.height);
        }
    }

    /**
     * Copies the wrapped offscreen tile image to the back buffer in up to
     * four blocks.
     */
    private static void blitScroll() {
        // The image is split at (scrollX, scrollY), and each part is copied to its place on
        // screen; zero-size blocks are skipped. For example, with a view 240 wide and scrollX 20,
        // image columns 20 to 239 go to screen 0 to 219 and columns 0 to 19 to screen 220 to 239.
        if (viewWidth - scrollX != 0) {
            if (viewHeight - scrollY != 0) {
                Game.backBuffer.drawRegion(
                        tileImage,
                        scrollX, scrollY,
                        viewWidth - scrollX, viewHeight - scrollY,
                        0,
                        0, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (scrollY != 0) {
                Game.backBuffer.drawRegion(
                        tileImage,
                        scrollX, 0,
                        viewWidth - scrollX, scrollY,
                        0,
                        0, viewHeight - scrollY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (scrollX != 0) {
            if (viewHeight - scrollY != 0) {
                Game.backBuffer.drawRegion(
                        tileImage,
                        0, scrollY,
                        scrollX, viewHeight - scrollY,
                        0,
                        viewWidth - scrollX, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (scrollY != 0) {
                Game.backBuffer.drawRegion(
                        tileImage,
                        0, 0,
                        scrollX, scrollY,
                        0,
                        viewWidth - scrollX, viewHeight - scrollY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

}
