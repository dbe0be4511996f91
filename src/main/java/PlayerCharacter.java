/**
 * The player (object type 0). States: 0 control, 3 attack, 15 scripted stance, 23 hook coming in,
 * 25 steering the hook, 32 hook coming back, 29 timed stage; in a duel 35 option menu, 16
 * countdown and race, 14 race over.
 */
public class PlayerCharacter extends Actor {
    public GrappleHook grapple = new GrappleHook();
    /** The duel opponent (mode 1). */
    public MovingEntity opponent;
    /** The running timed stage. */
    public Checkpoint timedStage;
    /** Targets of the HUD pointer. */
    public Breakable focusEntity;
    public Actor pickupTarget;
    public Actor hostTarget;
    /** The enemy under the lock-on arrow; shots aim at it. */
    public Enemy lockedEnemy;
    public Projectile heldProjectile;
    /** Overlay animation: the duel cursor and the stage start. */
    public Hud animation = new Hud();
    /** Scripts hold the controls. */
    public boolean isDisabled;
    /** Guards that are not linked engage only an active player. */
    public boolean isActive;
    public boolean canSummon;
    /** The hook can be thrown. */
    public boolean canInteract;
    public boolean isHolding;
    /** The hook is out. */
    public boolean isThrowing;
    /** Nobody has come close yet; far away enemies ignore the player meanwhile. */
    public boolean bonusPending;
    /** Inside a trigger zone (or the level has none): enemies can detect the player. */
    public boolean overlapsTrigger;
    /** In the air: far enemies of the guard kinds can see it. */
    public boolean airborne;
    public boolean radarEnabled;
    public boolean hudHidden;
    /** Aim angles per facing, in degrees. */
    public short angleRight = 20;
    public short angleLeft = 200;
    public short angleUp = 135;
    public short angleDown = 315;
    public int ammo;
    public int ammoReserve;
    /** Animation held while idle, 0 for the normal one. */
    public byte lastPose;
    public int selectedIndex;
    /** Duel race: presses made and needed. */
    public int charges;
    public int chargeMax = 8;
    public byte weaponId;
    public int stateTimer;
    public int attackKind;
    /** Muzzle glow level: set to 7, climbs to 12, 0 after the shot. */
    public int iconFrame;
    /** Aim point relative to the feet. */
    public int hitboxOffsetX = 0;
    public int hitboxOffsetY = -24;
    public int partnerIndex;
    public int sequenceTimer;
    private int launchX;
    private int launchY;
    private short jumpX;
    private short jumpY;
    private int jumpFacing;
    private boolean transportCarry;
    private boolean fired;
    private int raceTime;

    public PlayerCharacter() {
        super((byte) 0);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        // The player definition depends on the level being played.
        this.definition = Game.loadDefinition((byte) 0, Game.levelPlayer[Game.levelIndex]);
    }

    /** Full health at the spawn point with the script flags cleared; a duel goes to its countdown. */
    public void respawn() {
        super.respawn();
        this.isDisabled = false;
        this.isActive = true;
        this.canInteract = true;
        this.isThrowing = false;
        this.airborne = false;
        this.bonusPending = true;
        this.ammo = 0;
        this.ammoReserve = 0;
        this.lastPose = 0;
        this.lockedEnemy = null;
        // The hook starts at the player, so it never appears where it was left.
        this.grapple.placeAt(this.x, this.y);
        setAnimation(this.definition.idleAnimation + getBaseOffset());
        // A duel goes straight to the countdown. charges and fired are cleared so that race fires
        // again.
        if (Game.level.mode == 1) {
            this.state = 16;
            this.charges = 0;
            this.fired = false;
        }
    }

    /** Teleport: position, facing and normal control back, fading in on the new place. */
    public void respawnAt(short x, short y, byte facing) {
        this.x = x;
        this.y = y;
        // Keeps the 6-bit world position in step with the pixel one.
        this.worldX = x << 6;
        this.worldY = y << 6;
        this.facing = facing;
        this.state = 0;
        this.isDisabled = false;
        this.airborne = false;
        this.isThrowing = false;
        this.grapple.placeAt(x, y);
        setAnimation(this.definition.idleAnimation + getBaseOffset());
        Game.fadeIn();
    }

    /** Jumps toward (x, y); on arrival faces arrivalFacing unless it is negative. */
    public void jumpTo(short x, short y, int arrivalFacing) {
        this.jumpX = x;
        this.jumpY = y;
        this.jumpFacing = arrivalFacing;
        // Only the airborne flag starts the jump. update then runs updateJump, and control waits
        // until it lands.
        this.airborne = true;
    }

    /** The hook flies in from (x, y); with carry the player keeps control after, else steers the hook. */
    public void startTransport(boolean carry, int x, int y) {
        this.grapple.placeAt((short) x, (short) y);
        // Full hook health is needed, because steerHook calls the hook back as soon as its health
        // is 0 or less.
        this.grapple.health = this.grapple.definition.maxHealth;
        this.transportCarry = carry;
        this.state = 23;
    }

    /** Stops an attack, a jump or the hook before a script takes over. */
    public void cancelAction() {
        // Only the attack and hook states fall back to control. Duel and script states stay, but
        // the flags and the glow are always cleared.
        if (this.state == 3 || this.state == 23 || this.state == 25 || this.state == 32) {
            this.state = 0;
        }
        this.isThrowing = false;
        this.airborne = false;
        this.iconFrame = 0;
    }

    public boolean canAttack() {
        // Only the ammo shot needs ammo; kind 0 needs only the player alive.
        return this.health > 0 && (this.attackKind != 1 || this.ammo > 0);
    }

    /** 1, the ammo shot, while there is ammo; else 0. */
    public int chooseAttackKind() {
        return this.ammo > 0 ? 1 : 0;
    }

    /** Launch point of a shot for the current facing. */
    public void setDirectionOffsets() {
        // Facing 0 right, 1 left, 2 up, anything else down. The offsets place the launch point
        // near the hands, relative to the feet.
        switch (this.facing) {
            case 0:
                this.launchX = 12;
                this.launchY = -24;
                break;
            case 1:
                this.launchX = -12;
                this.launchY = -24;
                break;
            case 2:
                this.launchX = 0;
                this.launchY = -36;
                break;
            default:
                this.launchX = 0;
                this.launchY = -12;
                break;
        }
    }

    /** Shoots attack attackKind at the locked enemy or the focus, or along the aim angle of the facing. */
    public void fireAttack(int dt) {
        Projectile shot = (Projectile) LevelScene.acquireActor(64);
        // With no free slot in pool 64, nothing is fired, no ammo is spent and no shot is counted.
        if (shot == null) {
            return;
        }
        short sx = (short) (this.x + this.launchX);
        short sy = (short) (this.y + this.launchY);
        // The locked enemy wins over the focus entity.
        Actor target = this.lockedEnemy != null ? this.lockedEnemy : this.focusEntity;
        int aimX;
        int aimY;
        if (target != null) {
            aimX = target.x;
            // Aims 20 pixels above the feet, at the body.
            aimY = target.y - 20;
        } else {
            // Order must match the facing numbers: right, left, up, down. Facing must be 0 to 3
            // here.
            short[] angles = { this.angleRight, this.angleLeft, this.angleUp, this.angleDown };
            int v = Game.rotationVector(angles[this.facing], 0);
            // Only the direction of this point matters, because launch normalises it.
            aimX = sx + Game.unpackX(v) * 4;
            aimY = sy + Game.unpackY(v) * 4;
        }
        shot.launch(sx, sy, target, this, Game.getItemInfo(this.attackKind), (short) aimX, (short) aimY);
        // stats[9] counts shots fired.
        Game.level.stats[9]++;
        if (this.attackKind == 1) {
            this.ammo--;
        }
    }

    /** The partner picked by partnerIndex among the player's linked enemies, if it is alive. */
    public Actor getPartner() {
        int enemyCount = 0;
        for (int i = 0; this.links != null && i < this.links.length; i++) {
            // In a link, bits 12 to 15 hold the object type and the low 12 bits the index; type 1
            // marks an enemy.
            if ((this.links[i] & 0xFFFF) >> 12 == 1) {
                enemyCount++;
            }
        }
        for (int i = 0, k = 0; enemyCount > 0 && i < this.links.length; i++) {
            // partnerIndex wraps over the linked enemies. With three enemies, 4 picks the second
            // one.
            if ((this.links[i] & 0xFFFF) >> 12 == 1 && k++ == this.partnerIndex % enemyCount) {
                Actor a = (Actor) Game.level.objects[1][this.links[i] & 0xFFF];
                // A dead pick gives null; no other partner is tried.
                return a.health > 0 ? a : null;
            }
        }
        return null;
    }

    public boolean isBusy() {
        // The same states that cancelAction stops.
        return this.isDisabled || this.state == 3 || this.state == 23 || this.state == 25 || this.state == 32;
    }

    public void onFire() {
        this.iconFrame = 7;
        setAnimation(this.definition.aimAnimation + getBaseOffset());
    }

    public void takeDamage(short amount) {
        super.takeDamage(amount);
        Game.level.showTip(5);
        // In a duel, surviving a hit once the race is over restarts the level for the next round.
        if (Game.level.mode == 1 && this.health > 0 && this.state == 14) {
            // Hit by the opponent's shot: the next round of the duel.
            Game.level.startLevel();
        }
    }

    public void update(int dt) {
        LevelScene level = Game.level;
        updateZones(level);
        // The jump moves before the state switch. Being disabled freezes it in mid-flight.
        if (this.airborne && !this.isDisabled) {
            updateJump(dt);
        }
        switch (this.state) {
            case 0:
            case 29:
                // Any level timer, such as the duel countdown, holds the controls.
                if (!this.isDisabled && !this.airborne && level.timer == 0) {
                    control(level, dt);
                } else {
                    animate(idle(), dt);
                }
                break;
            case 3:
                if (!this.isDisabled) {
                    updateAttack(dt);
                }
                break;
            case 23:
                // The hook comes back to a point 8 pixels above the feet, at 200 pixels per
                // second.
                if (this.grapple.flyTo(this.x, this.y - 8, 200, dt)) {
                    this.state = (byte) (this.transportCarry ? 0 : 25);
                    // isThrowing is set only when the hook goes on to be steered.
                    this.isThrowing = this.state == 25;
                }
                break;
            case 25:
                steerHook(level, dt);
                break;
            case 32:
                if (this.grapple.flyTo(this.x, this.y - 8, 200, dt)) {
                    this.state = 0;
                    this.isThrowing = false;
                }
                break;
            case 35:
                chooseOption(level, dt);
                break;
            case 16:
                race(level, dt);
                break;
            default:
                if (!this.isDisabled) {
                    animate(idle(), dt);
                }
                break;
        }
        // The HUD hides while the hook flies in or back.
        this.hudHidden = this.state == 23 || this.state == 32;
        this.animation.update(dt);
    }

    private int idle() {
        return this.lastPose != 0 ? this.lastPose : this.definition.idleAnimation + getBaseOffset();
    }

    /** Trigger zones, the locked enemy, pickups and the pickup pointer. */
    private void updateZones(LevelScene level) {
        // A level with no trigger zones counts as always overlapping.
        this.overlapsTrigger = level.objectCounts[8] == 0;
        for (int i = 0; i < level.objectCounts[8]; i++) {
            if (((Trigger) level.objects[8][i]).contains(this.x, this.y)) {
                this.overlapsTrigger = true;
            }
        }
        this.lockedEnemy = null;
        // Lock-on is rebuilt every frame: the nearest living hostile enemy within 160 pixels, not
        // in state 1 or 18.
        int best = 160;
        for (int i = 0; i < level.visibleCount; i++) {
            Sprite s = LevelScene.visibleSprites[i];
            if (s.type == 1 && ((Enemy) s).health > 0 && s.state != 1 && s.state != 18 && isHostile(((Enemy) s).definition.kind)) {
                int d = distance(abs(s.x - this.x), abs(s.y - this.y));
                if (d < best) {
                    best = d;
                    this.lockedEnemy = (Enemy) s;
                }
            }
        }
        if (this.lockedEnemy != null) {
            level.showTip(3);
        }
        this.pickupTarget = null;
        best = 120;
        Actor[] pool = LevelScene.pools[3];
        // Only the first 16 slots of pool 3 are scanned, so the pool must hold at least 16.
        for (int i = 0; i < 16; i++) {
            Actor a = pool[i];
            if (a.active && a.health > 0) {
                int d = distance(abs(a.x - this.x), abs(a.y - this.y));
                // Within 16 pixels a pickup is collected for 5 reserve shots. Otherwise the
                // nearest one within 120 pixels gets the pointer.
                if (d < 16) {
                    // Picked up: ammo for the reserve.
                    a.active = false;
                    this.ammoReserve += 5;
                    level.stats[4]++;
                } else if (d < best) {
                    best = d;
                    this.pickupTarget = a;
                }
            }
        }
    }

    private static boolean isHostile(int kind) {
        switch (kind) {
            case 0: case 1: case 2: case 3: case 4: case 7: case 8: case 10: case 11: case 12: case 14: case 20: case 21:
                return true;
        }
        return false;
    }

    /** Arrow keys move through computeSlide, fire attacks, key 1 throws the hook. */
    private void control(LevelScene level, int dt) {
        // Key bits: 8 right, 4 left, 2 down, 1 up. Fire is 16 and the hook key 32.
        int dx = (Game.isKeyDown(8) ? 64 : 0) - (Game.isKeyDown(4) ? 64 : 0);
        int dy = (Game.isKeyDown(2) ? 64 : 0) - (Game.isKeyDown(1) ? 64 : 0);
        if (dx != 0 && dy != 0) {
            // Diagonals scale 64 to 45, about 0.7, so diagonal speed matches straight speed.
            dx = dx * 45 / 64;
            dy = dy * 45 / 64;
        }
        if (dx != 0 || dy != 0) {
            this.facing = directionTo(dx, dy);
            int slide = level.computeSlide(this.worldX, this.worldY, this.definition.hitLeft << 6, this.definition.hitTop << 6,
                    this.definition.hitRight << 6, this.definition.hitBottom << 6, dx, dy, 90 * dt * 64 / 1000, 0);
            moveBy(Game.unpackX(slide), Game.unpackY(slide));
            if (blockedByEnemies(level)) {
                // The whole step is undone when an enemy blocks, so the player never ends inside
                // one.
                moveBy(-Game.unpackX(slide), -Game.unpackY(slide));
            }
            animate(this.definition.walkStart + getBaseOffset(), dt);
            level.showTip(1);
        } else {
            animate(idle(), dt);
        }
        // In a timed stage the player can move but cannot attack or throw the hook.
        if (this.state == 29) {
            // A timed stage only runs.
        } else if (Game.isKeyPressed(16)) {
            // Releasing the key makes one press give one attack.
            Game.releaseKey(16);
            this.attackKind = chooseAttackKind();
            if (canAttack()) {
                this.iconFrame = 7;
                this.state = 3;
                this.stateTimer = 0;
                level.showTip(2);
            }
        } else if (Game.isKeyPressed(32) && this.canInteract) {
            Game.releaseKey(32);
            this.grapple.placeAt(this.x, (short) (this.y - 8));
            this.grapple.health = this.grapple.definition.maxHealth;
            this.state = 25;
            this.isThrowing = true;
            level.showTip(4);
        }
        if (this.ammo == 0 && this.ammoReserve > 0) {
            // Reloads up to 10 from the reserve when empty. A reserve of 13 gives 10 now and 3
            // later.
            this.ammo = Math.min(10, this.ammoReserve);
            this.ammoReserve -= this.ammo;
        }
    }

    /** An enemy with a collision outline stands in the way. */
    private static boolean blockedByEnemies(LevelScene level) {
        for (int i = 0; i < level.visibleCount; i++) {
            Sprite s = LevelScene.visibleSprites[i];
            if (s.type == 1 && ((Enemy) s).definition.outline != null && ((Enemy) s).blockedByWalls()) {
                return true;
            }
        }
        return false;
    }

    private void moveBy(int fx, int fy) {
        this.worldX += fx;
        this.worldY += fy;
        // Pixel position always follows the world position with its fraction dropped.
        this.x = (short) (this.worldX >> 6);
        this.y = (short) (this.worldY >> 6);
    }

    /** Wind-up, one shot after the attack's delay, back to control after twice the delay. */
    private void updateAttack(int dt) {
        ItemInfo attack = Game.attacks[this.attackKind];
        this.stateTimer += dt;
        animate(this.definition.aimAnimation + getBaseOffset(), dt);
        // With delay 200: the glow climbs until 200 ms, one shot fires after that, and control
        // returns after 400 ms. iconFrame 0 marks the shot as fired, so entering state 3 must set
        // it above 0.
        if (this.stateTimer > attack.delay) {
            if (this.iconFrame > 0) {
                setDirectionOffsets();
                fireAttack(dt);
                this.iconFrame = 0;
            } else if (this.stateTimer > attack.delay << 1) {
                this.state = 0;
            }
        } else if (this.iconFrame < 12) {
            this.iconFrame++;
        }
    }

    /** Flies over walls toward the jump target at 150 pixels per second. */
    private void updateJump(int dt) {
        int dx = this.jumpX - this.x;
        int dy = this.jumpY - this.y;
        // The +1 keeps the step above 0 at small dt. dt 16 gives 3 pixels.
        int step = 150 * dt / 1000 + 1;
        int len = distance(abs(dx), abs(dy));
        if (len <= step) {
            this.worldX = this.jumpX << 6;
            this.worldY = this.jumpY << 6;
            // Copies the snapped world position into x and y.
            moveBy(0, 0);
            this.airborne = false;
            // A negative arrivalFacing keeps the facing of the flight.
            if (this.jumpFacing >= 0) {
                this.facing = (byte) this.jumpFacing;
            }
            return;
        }
        this.facing = directionTo(dx, dy);
        // The step is scaled to world units. No wall test is made, so the jump passes over walls.
        moveBy((dx * step << 6) / len, (dy * step << 6) / len);
    }

    /** Arrows move the hook; fire or key 1 calls it back. */
    private void steerHook(LevelScene level, int dt) {
        GrappleHook hook = this.grapple;
        int dx = (Game.isKeyDown(8) ? 64 : 0) - (Game.isKeyDown(4) ? 64 : 0);
        int dy = (Game.isKeyDown(2) ? 64 : 0) - (Game.isKeyDown(1) ? 64 : 0);
        if (dx != 0 || dy != 0) {
            hook.facing = hook.directionTo(dx, dy);
            int slide = level.computeSlide(hook.worldX, hook.worldY, hook.definition.hitLeft << 6, hook.definition.hitTop << 6,
                    hook.definition.hitRight << 6, hook.definition.hitBottom << 6, dx, dy, 120 * dt * 64 / 1000, 0);
            hook.placeAt((short) ((hook.worldX + Game.unpackX(slide)) >> 6), (short) ((hook.worldY + Game.unpackY(slide)) >> 6));
        }
        hook.animate(hook.definition.current + hook.getBaseOffset(), dt);
        // Either fire or key 1 calls the hook back, and so does losing its health.
        if (Game.isKeyPressed(16 | 32) || hook.health <= 0) {
            Game.releaseKey(16 | 32);
            this.state = 32;
        }
    }

    /** Duel option menu: up and down choose, fire takes the option and starts the countdown. */
    private void chooseOption(LevelScene level, int dt) {
        // The opponent must offer at least one option, or the modulo below divides by zero.
        int optionCount = this.opponent.optionCount;
        level.introTimer -= dt;
        if (level.introTimer < 0) {
            // introTimer cycles every 550 ms while the menu is open.
            level.introTimer += 550;
        }
        if (Game.isKeyPressed(1)) {
            // Adding optionCount before subtracting wraps from the first option to the last.
            this.selectedIndex = (this.selectedIndex + optionCount - 1) % optionCount;
        }
        if (Game.isKeyPressed(2)) {
            this.selectedIndex = (this.selectedIndex + 1) % optionCount;
        }
        if (Game.isKeyPressed(16)) {
            Game.releaseKey(16);
            this.weaponId = (byte) this.opponent.options[this.selectedIndex];
            this.animation.reset();
            this.state = 16;
            this.charges = 0;
            this.fired = false;
            // A 3000 ms countdown; race waits until the level timer is 0.
            level.timer = 3000;
        }
    }

    /**
     * After the countdown both sides fire at the middle; then each press of fire is a charge while
     * the opponent steps toward its own shot. Eight charges first cost the opponent the option's
     * price in health.
     */
    private void race(LevelScene level, int dt) {
        if (level.timer > 0) {
            return;
        }
        // On the first frame after the countdown, both shots go to the midpoint, 20 pixels up.
        if (!this.fired) {
            this.fired = true;
            this.raceTime = 0;
            this.opponent.reset();
            level.fireWeapon((short) ((this.x + this.opponent.x) >> 1), (short) (((this.y + this.opponent.y) >> 1) - 20));
            return;
        }
        if (Game.isKeyPressed(16)) {
            Game.releaseKey(16);
            this.charges++;
        }
        // The opponent decides a move every 150 ms. A 320 ms frame gives two moves and keeps the
        // remaining 20.
        for (this.raceTime += dt; this.raceTime >= 150; this.raceTime -= 150) {
            this.opponent.decideMove(Game.randomInt(0, 3));
        }
        // Reaching the charges wins over the opponent reaching state 2 in the same frame.
        if (this.charges >= this.chargeMax) {
            this.state = 14;
            this.opponent.takeDamage((short) Game.getItemInfo(this.weaponId).cost);
        } else if (this.opponent.state == 2) {
            this.state = 14;
        }
    }

    /** The muzzle glow of an attack and the hook while it is out. */
    public void drawEffects(Graphics2 g) {
        if (this.state == 3 && this.iconFrame > 0) {
            Renderer glow = Game.renderers[2];
            // The glow is drawn up and left of the launch point by the size of frame 0.
            glow.drawFrameBorder(0, this.iconFrame, this.x + this.launchX - glow.widths[0], this.y + this.launchY - glow.heights[0], 0, g);
        }
        if (this.state == 23 || this.state == 25 || this.state == 32) {
            this.grapple.draw(g);
        }
    }

    /** The overlay animation at the centre of the screen plus its offset. */
    public void drawCursor(Graphics2 g) {
        this.animation.draw(g);
    }

    /** The prompt of the duel race. */
    public void drawDialog(Graphics2 g) {
        // The prompt shows only once the shots have fired.
        if (this.state == 16 && this.fired) {
            Game.setFont((byte) 1, 0);
            Game.setTextColor(0);
            Game.drawText(514, Game.screenWidth >> 1, Game.screenHeight - 60, (byte) 6, g, 0);
        }
    }
}
