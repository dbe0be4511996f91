/**
 * An enemy actor runs as a state machine, and update sends each tick to the handler for the
 * current state. setup loads a type-6 definition and reads message and drop ids from the level
 * stream, then readFields loads per-kind tables and chance coefficients from a data record. While
 * patrolling (state 1), decideMove adds or removes steps. Reaching stepLimit moves to alert (2)
 * and then to firing (3), which takes a Projectile from actor pool 64, launches it at target and
 * goes back to walking (5). The attack loop runs between search (7) and attack (6). takeDamage
 * sends a hit to recovery (4) or cooldown (8), and at zero health it opens linked doors or ends
 * the level or stage.
 */
public final class MovingEntity extends Actor {
    /**
     * Patrol progress toward stepLimit; stepForward, stepBack and advanceShot change it.
     */
    public int stepCount;
    public int stepLimit;
    /**
     * Set to the level's player in respawn; it is the projectile target and the actor whose
     * animation changes on death.
     */
    public PlayerCharacter target;
    /**
     * Projectile taken from pool 64 in tickFire; it keeps the last one launched.
     */
    public Projectile missile;
    /**
     * Launch point relative to x/y, filled by applyOffsets from kind and facing.
     */
    public int offsetX;
    public int offsetY;
    public int shotIndex;
    public int weaponId;
    /**
     * Charge frame, 0..11 while charging, because progress stays below 720 and is divided by 60.
     */
    public int stage;
    /**
     * Time accumulated in state 3 after the wind-up animation has finished.
     */
    public int progress;
    public short messageId;
    public short dropItemId;
    public int optionCount;
    public short[] options;
    public short waypointCount;
    public short[] waypoints;
    public short shotCount;
    public short[] shotTable;
    public int range;
    /**
     * The remaining short fields are percentage-style thresholds compared with randomInt(0, 1000)
     * / 10 in decideMove; each *Base is added to a *Step multiplied by a step gap.
     */
    public short baseChance;
    public short chanceStep;
    public short retreatBase;
    public short retreatStep;
    public short attackBase;
    public short attackStep;
    public short fleeBase;
    public short fleeStep;
    public short sparkleIndex;   // icon animation counter shown while a kind 11 entity recovers
    public int pendingMove;      // -1 = back, 0 = none, 1 = forward

    public MovingEntity() {
        // Passes the same category byte 6 that setup passes to Game.loadDefinition.
        super((byte) 6);
    }

    /** Runs the per-tick handler of the current state (0..8). */
    public final void update(int timeDelta) {
        // A state outside 0..8 does nothing on that tick.
        switch (this.state) {
            case 0: tickIdle(timeDelta); return;
            case 1: tickPatrol(timeDelta); return;
            case 2: tickAlert(timeDelta); return;
            case 3: tickFire(timeDelta); return;
            case 4: tickRecover(timeDelta); return;
            case 5: tickWalk(timeDelta); return;
            case 6: tickAttack(timeDelta); return;
            case 7: tickSearch(timeDelta); return;
            case 8: tickCooldown(timeDelta); return;
            default: return;
        }
    }

    /** Restores health and position and starts the walking state. */
    public final void respawn() {
        // Offsets are recomputed first because they depend on the kind and the current facing.
        applyOffsets();
        this.state = 5;
        this.health = super.definition.maxHealth;
        this.target = Game.level.player;
        this.x = this.spawnX;
        this.y = this.spawnY;
        setAnimation(super.definition.startFrame + getBaseOffset());
        this.shotIndex = -1;
        this.sparkleIndex = 0;
    }

    public final void setup(short x, short y, byte type) {
        super.setup(x, y, type);
        // On levels 17 and 18, Game.specialEnemyType chooses the definition, and the value from
        // opponentVariant is discarded.
        if (Game.levelId == 18 || Game.levelId == 17) {
            Game.opponentVariant();
            super.definition = Game.loadDefinition((byte) 6, (byte) Game.specialEnemyType);
        } else {
            super.definition = Game.loadDefinition((byte) 6, Game.opponentVariant());
        }
        // These two shorts follow the data that super.setup reads, so the order of reads here must
        // match the level stream.
        this.messageId = Game.readShort();
        this.dropItemId = Game.readShort();
        this.health = super.definition.maxHealth;
        // readFields runs after messageId and dropItemId are read so that its clearing of both on
        // levels 17 and 18 is not overwritten.
        readFields();
    }

    public final void reset() {
        this.stepCount = 0;
        this.state = 0;
        // advanceShot also sets stepCount to 0 and stepLimit to 8, so patrolling starts from
        // scratch with the next weapon.
        advanceShot();
        Game.clearTarget();
    }

    private void advanceShot() {
        // Example: with shotCount 3, a shotIndex of 2 becomes 3 and wraps to 0, so the weapons
        // cycle 0, 1, 2, 0.
        this.shotIndex++;
        // The shot index wraps to 0 after the last table entry. Because respawn sets shotIndex
        // to -1, the next call starts at entry 0.
        if (this.shotIndex >= this.shotCount) {
            this.shotIndex = 0;
        }
        // The byte cast keeps only the low 8 bits of the table entry. weaponId later selects the
        // item used for the shot and for the charge graphic.
        this.weaponId = (byte) this.shotTable[this.shotIndex];
        this.stepCount = 0;
        // Eight forward steps in patrol are needed before stepForward switches to the alert state.
        this.stepLimit = 8;
    }

    public final void takeDamage(short amount) {
        this.health -= amount;
        if (this.health <= 0) {
            // Health is clamped so that it never shows as negative after an overkill hit.
            this.health = 0;
            Game.clearTarget();
            // Releases pools 64 to 66; pool 64 is the one tickFire takes projectiles from.
            LevelScene.releaseActors(64);
            LevelScene.releaseActors(65);
            LevelScene.releaseActors(66);
            this.target.animIndex = 15;
            this.target.advanceAnimation(0);
            if (this.links != null && this.links.length > 0) {
                for (int i = 0; i < this.links.length; i++) {
                    // upper 4 bits: object group, lower 12 bits: index in the group
                    int link = this.links[i] & 0xFFFF;
                    int index = link & 4095;
                    int group = link >> 12;
                    if (group == 5) {
                        ((Door) Game.level.objects[group][index]).toggleState();
                        Game.addScore(2);
                    }
                }
                // When linked doors exist on levels 17 and 18, the game is resumed instead of the
                // stage being advanced.
                if (Game.levelId == 18 || Game.levelId == 17) {
                    Game.suspended = false;
                }
            } else {
                // With no links, levels 17 and 18 save the level id, set levelId to -1, suspend
                // play and advance the stage; other levels finish with 8 points.
                if (Game.levelId == 18 || Game.levelId == 17) {
                    Game.previousLevelId = Game.levelId;
                    Game.levelId = -1;
                    Game.suspended = true;
                    Game.level.advanceStage();
                } else {
                    Game.finishLevel();
                    Game.addScore(8);
                }
            }
            // A dropItemId of -1 means no drop.
            if (this.dropItemId != -1) {
                // Game.dropCount is set back to the value it had before the drop.
                int saved = Game.dropCount;
                Game.dropItem(this.dropItemId);
                Game.dropCount = saved;
            }
            return;
        }

        // A hit that does not kill leaves states 4 and 8 as they are, so it does not restart a
        // hurt animation already playing. From search (7) it goes to cooldown, and from every
        // other state it goes to recovery.
        if (this.state != 8 && this.state != 4) {
            if (this.state == 7) {
                this.state = 8;
                return;
            }
            this.state = 4;
            return;
        }
    }

    /** case 0 — wait for level timer, then start patrolling. */
    private void tickIdle(int timeDelta) {
        animate(super.definition.startFrame + getBaseOffset(), timeDelta);
        // Stays idle until the level timer reaches exactly 0.
        if (Game.level.timer == 0) {
            this.state = 1;
        }
    }

    /** case 5 — walking animation loop. */
    private void tickWalk(int timeDelta) {
        animate(super.definition.startFrame + getBaseOffset(), timeDelta);
    }

    private void stepForward() {
        this.stepCount++;
        // Example: with stepLimit 8, the eighth step sets state 2 and sets stepCount back to 0 for
        // the next patrol.
        if (this.stepCount >= this.stepLimit) {
            this.state = 2;
            this.stepCount = 0;
        }
    }

    private void stepBack() {
        this.stepCount--;
        // Backing off never takes stepCount below 0.
        if (this.stepCount < 0) {
            this.stepCount = 0;
        }
    }

    /** case 1 — patrol animation; the steps themselves are decided in decideMove. */
    private void tickPatrol(int timeDelta) {
        animate(super.definition.startFrame + getBaseOffset(), timeDelta);
    }

    /** Randomly decides whether to step while patrolling; mode selects the rule used. */
    public final void decideMove(int mode) {
        // Calls outside patrol are ignored, so pendingMove stays as it is.
        if (this.state != 1) return;

        // Modes 0, 1 and 3 first use a move queued by mode 2 and skip their own roll. Mode 2 only
        // queues moves and never uses them.
        if (mode != 2) {
            if (this.pendingMove == 1) {
                this.pendingMove = 0;
                stepForward();
                return;
            }
            if (this.pendingMove == -1) {
                this.pendingMove = 0;
                stepBack();
                return;
            }
        }

        // Gap between the player's chargeMax and charges; it is weighed against the steps this
        // entity has left.
        int playerRange = Game.level.player.chargeMax - Game.level.player.charges;
        int stepsLeft = this.stepLimit - this.stepCount;

        switch (mode) {
            case 0:
                // Example: baseChance 30, chanceStep 5, stepsLeft 6 and playerRange 4 give 30 + 2
                // * 5 = 40, so a roll of 0..39 steps. A threshold of 0 or less never lets a
                // non-negative roll pass.
                if (Game.randomInt(0, 1000) / 10 < this.baseChance + (stepsLeft - playerRange) * this.chanceStep) {
                    stepForward();
                }
                break;
            case 1:
                if (Game.randomInt(0, 1000) / 10 < this.baseChance + (stepsLeft - playerRange) * this.chanceStep) {
                    stepForward();
                }
                // The second roll reuses the stepsLeft computed before the first step.
                if (this.stepCount < this.stepLimit) {
                    if (Game.randomInt(0, 1000) / 10 < this.baseChance + (stepsLeft - playerRange) * this.chanceStep) {
                        stepForward();
                    }
                }
                break;
            case 2:
                // Only one move is queued at a time, and it waits until a later call with another
                // mode uses it.
                if (this.pendingMove != 0) break;
                int retreatChance;
                // Example: playerRange 9 and stepsLeft 4 give 9 - 3 > 4, so the chance is
                // retreatBase + 5 * retreatStep. With playerRange 6 the else branch uses the
                // negative gap -2.
                if (playerRange - 3 > stepsLeft) {
                    retreatChance = this.retreatBase + (playerRange - stepsLeft) * this.retreatStep;
                } else {
                    retreatChance = this.retreatBase + (stepsLeft - playerRange) * this.retreatStep;
                }
                if (Game.randomInt(0, 1000) / 10 < retreatChance) {
                    // A successful retreat roll queues a forward step, and a successful attack
                    // roll queues a back step. The attack roll is made only when the retreat roll
                    // fails.
                    this.pendingMove = 1;
                    break;
                }
                if (Game.randomInt(0, 1000) / 10 < this.attackBase + (playerRange - stepsLeft) * this.attackStep) {
                    this.pendingMove = -1;
                }
                break;
            case 3:
                // Mode 3 uses the same rule as mode 0 but with the flee coefficients.
                if (Game.randomInt(0, 1000) / 10 < this.fleeBase + (stepsLeft - playerRange) * this.fleeStep) {
                    stepForward();
                }
                break;
        }
    }

    /** case 2 — alert: wind-up before firing. */
    private void tickAlert(int timeDelta) {
        animate(super.definition.walkFrame + getBaseOffset(), timeDelta);
        if (animationDone()) {
            // progress and stage are cleared so the charge graphic starts at frame 0.
            this.progress = 0;
            this.stage = 0;
            this.state = 3;
            fillBounds(new Bounds());
        }
    }

    /** case 3 — charge for 720 time units, then fire a projectile. */
    private void tickFire(int timeDelta) {
        animate(super.definition.walkFrame + getBaseOffset(), timeDelta);
        if (animationDone()) {
            // Time counts only once the wind-up animation has finished.
            this.progress += timeDelta;
            if (this.progress < 720) {
                // Example: a progress of 150 gives stage 2.
                this.stage = this.progress / 60;
                return;
            }
            // If pool 64 has no free projectile, the state stays at 3 and the launch is tried
            // again next tick with progress already at 720 or more.
            this.missile = (Projectile) LevelScene.acquireActor(64);
            if (this.missile != null) {
                // The target's x/y are shifted by its hitbox offset only for the launch calls and
                // are shifted back at the end of this block.
                this.target.x += this.target.hitboxOffsetX;
                this.target.y += this.target.hitboxOffsetY;
                // Kind 11 against a target that is not busy moves to the target's next partner. If
                // that partner exists, item 11 is used instead of the shot-table weapon, the
                // partner becomes the owner and the target keeps the projectile.
                if (super.definition.kind == 11 && !this.target.isBusy()) {
                    this.target.partnerIndex++;
                    Actor partner = this.target.getPartner();
                    if (partner != null) {
                        this.target.animIndex = 33;
                        this.target.sequenceTimer = 0;
                        this.missile.launch(
                                (short) (this.x + this.offsetX),
                                (short) (this.y + this.offsetY),
                                this.target, this,
                                Game.getItemInfo(11), (short) -1, (short) -1);
                        this.missile.owner = partner;
                        this.target.heldProjectile = this.missile;
                    } else {
                        this.missile.launch(
                                (short) (this.x + this.offsetX),
                                (short) (this.y + this.offsetY),
                                this.target, this,
                                Game.getItemInfo((byte) this.weaponId), (short) -1, (short) -1);
                    }
                } else {
                    this.missile.launch(
                            (short) (this.x + this.offsetX),
                            (short) (this.y + this.offsetY),
                            this.target, this,
                            Game.getItemInfo((byte) this.weaponId), (short) -1, (short) -1);
                }
                this.target.x -= this.target.hitboxOffsetX;
                this.target.y -= this.target.hitboxOffsetY;
                // After a launch the walking animation and state 5 resume until reset starts a new
                // cycle.
                setAnimation(super.definition.startFrame + getBaseOffset());
                this.state = 5;
            }
        }
    }

    /** case 4 — hurt recovery; kind 11 also shows an icon animation. */
    private void tickRecover(int timeDelta) {
        animate(super.definition.hurtFrame + getBaseOffset(), timeDelta);
        if (animationDone()) {
            // The icon dialog appears only for kind 11 when the previous level id is 7.
            if (super.definition.kind == 11 && Game.previousLevelId == 7) {
                Game.showDialog(16, 317 + this.sparkleIndex, 68, 3, 1);
                // Cycles 0..3, so the dialog's second argument runs 317, 318, 319, 320 and then
                // repeats.
                this.sparkleIndex = (short) ((this.sparkleIndex + 1) % 4);
            }
            // The level is restarted each time the hurt animation ends, for every kind.
            Game.level.startLevel();
        }
    }

    public final void startFlee() {
        this.state = 7;
    }

    /** Attacks with the definition's chance if the level finds a target. */
    private boolean tryAttack(int timeDelta) {
        Interaction nearest = Game.level.findNearestTarget(this, timeDelta);
        if (nearest != null) {
            // Attacks when the roll is below the definition's chance; for example, a chance of 25
            // passes on rolls 0..24.
            int roll = Game.randomInt(0, 100);
            if (roll < super.definition.chance) {
                performAttack(Game.level);
                this.state = 6;
                return true;
            }
        }
        return false;
    }

    /** case 7 — idle animation while looking for a target to attack. */
    private void tickSearch(int timeDelta) {
        animate(super.definition.startFrame + getBaseOffset(), timeDelta);
        tryAttack(timeDelta);
    }

    /** case 6 — attack animation; when it ends, attack again or go back to state 7. */
    private void tickAttack(int timeDelta) {
        // Unlike most other states, the attack and cooldown frames are used without getBaseOffset.
        animate(super.definition.attackFrame, timeDelta);
        // When the animation ends, a fresh attack roll decides whether to stay in state 6; a
        // failed roll or no target returns to search.
        if (animationDone() && !tryAttack(timeDelta)) {
            this.state = 7;
        }
        // While the state is still 6 after the check, performAttack runs on every tick of the
        // attack animation.
        if (this.state == 6) {
            performAttack(Game.level);
        }
    }

    /** case 8 — hurt animation, then back to state 7. */
    private void tickCooldown(int timeDelta) {
        animate(super.definition.hurtFrame, timeDelta);
        if (animationDone()) {
            this.state = 7;
        }
    }

    public final void getBounds(Bounds result) {
        // Kind 11 has a 24 by 65 box and all other kinds a 20 by 44 box, both placed relative to
        // the position x/y.
        switch (super.definition.kind) {
            case 11:
                result.left = (short) (this.x - 14);
                result.top = (short) (this.y - 56);
                result.right = (short) (this.x + 10);
                result.bottom = (short) (this.y + 9);
                return;
            default:
                result.left = (short) (this.x - 10);
                result.top = (short) (this.y - 32);
                result.right = (short) (this.x + 10);
                result.bottom = (short) (this.y + 12);
                return;
        }
    }

    public final void drawLate(Graphics2 g) {
        // The charge graphic is drawn only while firing.
        if (this.state == 3) {
            // Offsets are recomputed so that the graphic follows the current facing.
            applyOffsets();
            Renderer sheet = Game.renderers[2];
            ItemInfo info = Game.getItemInfo((byte) this.weaponId);
            switch (info.kind) {
                case 0:
                case 1:
                case 2:
                    // The frame is the charge stage, drawn so that the sheet's first frame size is
                    // subtracted from the launch point. Only the last argument changes with the
                    // item kind: 0 for kinds 0..2, 3 for kind 3, 2 for kinds 4 and 5, and 4 for
                    // kinds 6 and 8. Other item kinds draw nothing.
                    sheet.drawFrameBorder(0, this.stage,
                            this.x + this.offsetX - sheet.widths[0],
                            this.y + this.offsetY - sheet.heights[0], 0, g);
                    break;
                case 3:
                    sheet.drawFrameBorder(0, this.stage,
                            this.x + this.offsetX - sheet.widths[0],
                            this.y + this.offsetY - sheet.heights[0], 3, g);
                    break;
                case 4:
                    sheet.drawFrameBorder(0, this.stage,
                            this.x + this.offsetX - sheet.widths[0],
                            this.y + this.offsetY - sheet.heights[0], 2, g);
                    break;
                case 5:
                    sheet.drawFrameBorder(0, this.stage,
                            this.x + this.offsetX - sheet.widths[0],
                            this.y + this.offsetY - sheet.heights[0], 2, g);
                    break;
                case 6:
                case 8:
                    sheet.drawFrameBorder(0, this.stage,
                            this.x + this.offsetX - sheet.widths[0],
                            this.y + this.offsetY - sheet.heights[0], 4, g);
                    break;
            }
        }
        // Tracking runs on every draw in any state, but only on special levels and only for the
        // tracked kind.
        if (Game.isSpecialLevel() && Game.trackedKind == super.definition.kind) {
            Game.trackEnemy(this);
        }
    }

    /**
     * These offsets set the launch point relative to x/y for both the projectile and the
     * charge graphic. A facing outside 0..3 or an unlisted kind leaves the previous values
     * unchanged.
     */
    private void applyOffsets() {
        switch (super.definition.kind) {
            // Only these kinds have a launch point that depends on facing; the other listed kinds
            // use a fixed point.
            case 0: case 1: case 2: case 7:
                switch (this.facing) {
                    case 0:
                        this.offsetX = 24;
                        this.offsetY = -27;
                        return;
                    case 1:
                        this.offsetX = -24;
                        this.offsetY = -27;
                        return;
                    case 2:
                        this.offsetX = 9;
                        this.offsetY = -31;
                        return;
                    case 3:
                        this.offsetX = 8;
                        this.offsetY = -20;
                        return;
                }
                return;
            case 3: case 4: case 5: case 6:
                this.offsetX = -16;
                this.offsetY = -12;
                return;
            case 8:
                this.offsetX = 30;
                this.offsetY = -36;
                return;
            case 9:
                this.offsetX = -25;
                this.offsetY = -30;
                return;
            case 10:
                this.offsetX = -25;
                this.offsetY = -30;
                return;
            case 11:
                this.offsetX = -35;
                this.offsetY = -51;
                return;
        }
    }

    public final int getIconIndex() {
        // An unknown kind uses icon 7, the same as kind 0.
        switch (super.definition.kind) {
            case 0: return 7;
            case 1: return 10;
            case 2: return 4;
            case 3: return 0;
            case 4: return 9;
            case 5: return 2;
            case 6: return 3;
            case 7: return 5;
            case 8: return 6;
            case 9: return 13;
            case 10: return 15;
            case 11: return 8;
            default: return 7;
        }
    }

    public final int getBaseOffset() {
        switch (super.definition.kind) {
            // These kinds use absolute frame numbers; kinds 0, 1, 2 and 10 and unknown kinds keep
            // the Actor offset.
            case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 11:
                return 0;
            default:
                return super.getBaseOffset();
        }
    }

    /** Reads the animation and behaviour tables of this kind from the data file. */
    public final void readFields() {
        // Example: kind 3 reads record 60. The fields below must be read in the order they appear
        // in the record.
        Game.seekRecord(57 + super.definition.kind);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        // Each table is a count record followed by a record of values, each value after its own
        // marker.
        this.optionCount = Game.readShortValue(Game.recordTokens);
        // A count of 0 leaves the array unset, and the loop after it does not run.
        if (this.optionCount != 0) {
            this.options = new short[this.optionCount];
        }
        Game.beginRecord();
        Game.readMarker();
        for (int i = 0; i < this.optionCount; i++) {
            Game.readMarker();
            // Option values are read as unsigned, while waypoints and shots are read as signed
            // shorts.
            this.options[i] = (short) (Game.readUnsigned(Game.recordTokens));
        }
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.waypointCount = Game.readShortValue(Game.recordTokens);
        if (this.waypointCount != 0) {
            this.waypoints = new short[this.waypointCount];
        }
        Game.beginRecord();
        Game.readMarker();
        for (int i = 0; i < this.waypointCount; i++) {
            Game.readMarker();
            this.waypoints[i] = Game.readShortValue(Game.recordTokens);
        }
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.shotCount = Game.readShortValue(Game.recordTokens);
        if (this.shotCount != 0) {
            this.shotTable = new short[this.shotCount];
        }
        Game.beginRecord();
        Game.readMarker();
        for (int i = 0; i < this.shotCount; i++) {
            Game.readMarker();
            this.shotTable[i] = Game.readShortValue(Game.recordTokens);
        }
        // Each scalar takes its own record with the same begin-and-two-markers layout.
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.range = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.baseChance = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.chanceStep = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.retreatBase = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.retreatStep = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.attackBase = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.attackStep = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.fleeBase = Game.readShortValue(Game.recordTokens);
        Game.beginRecord();
        Game.readMarker();
        Game.readMarker();
        this.fleeStep = Game.readShortValue(Game.recordTokens);
        // On levels 17 and 18 any message and drop are cleared, so takeDamage drops nothing there.
        if (Game.levelId == 17 || Game.levelId == 18) {
            this.messageId = -1;
            this.dropItemId = -1;
        }
    }
}
