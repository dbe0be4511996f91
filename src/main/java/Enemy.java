/**
 * Actor subclass for both NPCs and enemies.
 * Implements a state machine covering detection, pursuit,
 * melee and ranged attacks, and path-following movement.
 */
public final class Enemy extends Actor {

	// Timing (ms)
	public int walkDistance;    // Chase timer
	public int stepTimer;    // Patrol pause timer

	// Pathfinding
	public Emitter emitter;              // emitter in contact
	public Wall path;               // patrol path asset
	public Pickup  waypoints;           // waypoint timing asset


	// Path following
	public short pathIndex;      // current path point
	public short prevPathIndex;       // previous path point
	public short pathStep;        // step along the path (+1 / -1)
	public int segmentLength; // Manhattan length of the current path segment

	public int moveSpeed;    // movement speed
	public short pathPause;     // pause at the path endpoints

	public boolean reversing;       // true = ping-pong along the path

	// Movement deltas
	public short targetDx, targetDy;

	// Combat AI
	public short iconFrame;       // muzzle flash frame
	public Actor grabbedActor;        // grabbed entity
	public Actor focusTarget;          // current chase target
	public byte attackItem;       // current attack item
	public short aimX, aimY;     // aim point
	public short offX, offY;     // attack offset relative to sprite

	public int effectTimer;    // effect / fire-delay timer

	// Damage / status
	public byte hitCount;      // contact hit count read from level data
	public short linkedSlot;    // linked slot index (-1 = none)
	public boolean pendingAttack;
	public boolean inView;            // visible on screen
	public boolean aggro;             // aggro indicator
	public byte hitsTaken;     // cumulative hit count

	// Fixed-point position of the grabbed actor while homing in
	public int fixedX, fixedY;

	// Normalised step per axis (64 = 1.0)
	public short stepX, stepY;

	public Hud animation; // fade effect

	public byte savedState;   // state taken back from the saved checkpoint (load mode 8)

	public Enemy() {
		super((byte) 1);
	}

	public final void setup(short spawnX, short spawnY, byte variant) {
		super.setup(spawnX, spawnY, variant);

		pathIndex = -1;
		pathIndex = -1;
		reversing = true;
		pathStep = 1;
		moveSpeed = 1;
		hitCount   = 0;
		linkedSlot  = -1;
		animation = null;

		// Read behavior definition and spawn stats
		this.definition = Game.loadDefinition((byte) 1, Game.readByte());
		// These reads consume the level stream in this exact order, and reordering or skipping one
		// shifts every later value. The defaults set above are overwritten here.
		this.state       = Game.readByte();
		initialState = this.state;
		reversing = Game.readBoolean();
		pathPause = Game.readShort();
		moveSpeed = Game.readByte();
		linkedSlot  = Game.readShort();
		hitCount   = Game.readByte();

		switch (this.definition.kind) {
			case 2:
			case 3:
			case 4:
			case 12:
			case 19:
			case 20:
			case 21:
				// All these types point at the one LevelScene.overlay, so their effect timers
				// (animation.elapsed) are a single shared object.
				animation = LevelScene.overlay;
				break;
		}
	}

	// Per-frame enemy AI update

	public final void update(int deltaTime) {
		// inView and aggro are recomputed every frame before the state handler. The attack offsets
		// use the facing left by the previous frame.
		inView = isInRange();
		aggro = false;
		setDirectionOffsets();

		// States 1 and 18 have no per-frame behaviour.
		switch (this.state) {
			case 0:  walk(deltaTime);         break;
			case 1:  break;
			case 2:  chase(deltaTime);        break;
			case 3:  seekEmitter(deltaTime);  break;
			case 4:  scan(deltaTime);         break;
			case 5:  fade(deltaTime);         break;
			case 6:  patrol(deltaTime);       break;
			case 7:  attackPlayer(deltaTime); break;
			case 8:  pullGrabbed(deltaTime);  break;
			case 9:  holdGrabbed(deltaTime);  break;
			case 10: idle(deltaTime);         break;
			case 11: windUp(deltaTime);       break;
			case 12: strike(deltaTime);       break;
			case 13: fall(deltaTime);         break;
			case 14: stun(deltaTime);         break;
			case 15: retreat(deltaTime);      break;
			case 16: search(deltaTime);       break;
			case 17: deathEffect(deltaTime);  break;
			case 18: break;
			case 19: jumpEffect(deltaTime);   break;
			case 20: climb(deltaTime);        break;
			case 21: guard(deltaTime);        break;
			case 22: wander(deltaTime);       break;
		}
	}

	// Play the walk animation in place
	private void walk(int deltaTime) {
		animate(definition.walkStart + getBaseOffset(), deltaTime);
	}

	// Pursuit state: advance along patrol path toward target
	private void chase(int deltaTime) {
		walkDistance += deltaTime;
		stepTimer += deltaTime;

		switch (this.definition.kind) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 14:
				if (tryGrabTarget())
					return;
				if (tryCatchEmitter()) {
					state = 13;
					if (emitter.state != 1)
						emitter.state = 2;
					return;
				}
				// Follow patrol path
				if (!followPath(deltaTime)) {
					// Without a path followPath fails, and the enemy falls back to scanning (state
					// 4).
					this.state = 4;
					break;
				}
				animate(definition.attackStart + getBaseOffset(), deltaTime);
				stepTimer = 0;
				break;

			case 2:
			case 3:
			case 4:
			case 12:
			case 20:
				// Jump between path points
				if (! nextWaypoint(true)) {
					// With a path present, a refused jump keeps the chase state.
					if (path == null)
						this.state = 4;
					break;
				}
				animate(definition.walkStart + getBaseOffset(), deltaTime);
				stepTimer = 0;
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
			case 24:
				if (tryCatchEmitter()) {
					this.state = 13;
					if (emitter.state != 1)
						emitter.state = 2;
					return;
				}
				// Follow patrol path
				if (!followPath(deltaTime)) {
					this.state = 4;
					break;
				}
				animate(definition.attackStart + getBaseOffset(), deltaTime);
				stepTimer = 0;
				break;

			case 10:
				this.state = 4;
				break;

			case 21:
				if (! nextWaypoint(true)) {
					if (path == null)
						this.state = 4;
					break;
				}
				animate(definition.walkStart + getBaseOffset(), deltaTime);
				stepTimer = 0;
				break;
		}

		// Try to acquire a target
		boolean found = detectPlayer(false);
		if (findNearestTarget())
			found = true;
		if (found)
			return;
		// When nothing is found, the chase timer restarts before the grapple check.
		walkDistance = 0;
		if (tryGrappleTarget())
			return;
	}

	// Close-range engagement: face the player and begin attacking
	private void attackPlayer(int deltaTime) {
		PlayerCharacter player = Game.level.player;

		switch (this.definition.kind) {
			case 0:
			case 8:
			case 14:
				// Combat ends when there is neither a hit count nor a link, or the target is not
				// the player. With a waypoint asset but no path it goes to state 6, otherwise to
				// 2.
				if ((hitCount <= 0 && linkedSlot < 0) || focusTarget != player) {
					if (waypoints != null && path == null) {
						this.state = 6;
						return;
					}
					this.state = 2;
					return;
				}

				player.facing = player.directionTo(x - player.x, y - player.y);
				Game.level.viewport.facing = player.facing;

				if (pendingAttack) {
					if (linkedSlot >= 0)
						Game.releaseLink(linkedSlot);
					// comboCount is 8 + hitCount - 1, e.g. hitCount 3 gives 10.
					if (hitCount > 1)
						Game.comboCount = 8 + hitCount - 1;
					pendingAttack = false;
					return;
				}

				if (!Game.buttonHeld()) {
					releaseLinked();

					if (hitCount > 1) {
						this.state = 1;
						return;
					}
					// State 7 is kept, so the player takes this damage on every frame the button
					// is up.
					if (hitCount == 1) {
						player.takeDamage(this.definition.hurtDamage);
						return;
					}
					if (waypoints != null && path == null) {
						this.state = 6;
						return;
					}
					this.state = 2;
					return;
				}
				break;

			case 1:
			case 7:
				if ((hitCount <= 0 && linkedSlot < 0) || focusTarget != player) {
					if (walkDistance <= this.definition.chaseDuration) {
						facing = directionTo(focusTarget.x - this.x, focusTarget.y - this.y);
						animate(this.definition.walkStart + this.getBaseOffset(), deltaTime);
						walkDistance += deltaTime;
						return;
					}
					if (focusTarget == player && detectPlayer(true)) {
						this.state = 11;
						resetEntities();
						alertNearby();
						return;
					}
					if (focusTarget != player) {
						this.state = 11;
						return;
					}
					this.state = 15;
					return;
				}

				player.facing = player.directionTo(x - player.x, y - player.y);
				Game.level.viewport.facing = player.facing;

				if (pendingAttack) {
					if (linkedSlot >= 0)
						Game.releaseLink(linkedSlot);
					if (hitCount > 1)
						Game.comboCount = 8 + hitCount - 1;
					pendingAttack = false;
					return;
				}

				if (!Game.buttonHeld()) {
					releaseLinked();

					if (hitCount > 1) {
						this.state = 1;
						return;
					}
					if (hitCount == 1) {
						player.takeDamage(this.definition.hurtDamage);
						return;
					}
					if (waypoints != null && path == null) {
						this.state = 6;
						return;
					}
					this.state = 2;
					return;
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
			case 24:
				if ((hitCount <= 0 && linkedSlot < 0) || focusTarget != player)
					break;
				// In gameMode 0, type 6 ends contact by advancing the stage.
				if (Game.gameMode == 0 && this.definition.kind == 6) {
					pendingAttack = false;
					player.cancelAction();
					Game.level.advanceStage();
					return;
				}
				if (pendingAttack) {
					player.facing = player.directionTo(x - player.x, y - player.y);
					Game.level.viewport.facing = player.facing;
					if (linkedSlot >= 0)
						Game.releaseLink(linkedSlot);
					if (hitCount > 1)
						Game.comboCount = 8 + hitCount - 1;
					pendingAttack = false;
					return;
				}
				if (!Game.buttonHeld()) {
					releaseLinked();
					this.state = 2;
				}
				break;
		}
	}

	// Wind-up before firing: play the strike animation, then pick the attack item
	private void windUp(int deltaTime) {
		if (this.definition.kind != 10)
			facing = directionTo(focusTarget.x - this.x, focusTarget.y - this.y);

		animate(definition.strikeStart + getBaseOffset(), deltaTime);
		walkDistance += deltaTime;
		stepTimer += deltaTime;

		if (!(animationDone()))
			return;

		this.state = 12;
		Bounds box = new Bounds();
		focusTarget.fillBounds(box);
		// Aims at the centre of the target's bounds, e.g. left 10 and right 26 give 18.
		aimX = (short) ((box.left + box.right) >> 1);
		aimY = (short) ((box.top  + box.bottom) >> 1);

		if (this.definition.kind == 20) {
			Bounds ownBox = new Bounds();
			this.fillBounds(ownBox);
			Game.spawnText(1000, 8,
					this.x - Game.level.viewport.viewX + 10,
					ownBox.top - Game.level.viewport.viewY - 10, (byte) 1);
		}

		int aimAngle = 20;
		iconFrame = 7;
		effectTimer = 0;

		// Assign the attack item based on enemy type
		switch (this.definition.kind) {
			case 0: case 8: case 14:
				attackItem = 5;
				break;
			case 1: case 7:
				attackItem = 3;
				break;
			case 2:
				attackItem = Game.frameRandom > 700 ? (byte) 6 : (byte) 8;
				break;
			case 3:
				attackItem = 8;
				break;
			case 4:
				attackItem = Game.frameRandom > 600 ? (byte) 6 : (byte) 8;
				break;
			case 5: case 6: case 9: case 13: case 15: case 16:
			case 17: case 18: case 19: case 22: case 23: case 24:
				// The 0–1024 roll picks item 3 above 640, item 2 above 320, and item 5 otherwise.
				int roll = Game.randomInt(0, 1024);
				if (roll > 640)       attackItem = 3;
				else if (roll > 320)  attackItem = 2;
				else                attackItem = 5;
				break;
			case 10:
				attackItem = 2;
				// Aim angle depends on facing
				switch (facing) {
					case 0: aimAngle = 20; break;
					case 1: aimAngle = 200; break;
					case 2: aimAngle = 135; break;
					case 3: aimAngle = 315; break;
				}
				int aimVector = Game.rotationVector(aimAngle, 0);
				aimX = (short)(x + offX + (Game.unpackX(aimVector) >> 2));
				aimY = (short)(y + offY + (Game.unpackY(aimVector) >> 2));
				iconFrame = 9;
				break;
			case 12:
				attackItem = Game.frameRandom > 500 ? (byte) 6 : (byte) 8;
				break;
			case 20:
				attackItem = 8;
				break;
			case 21:
				attackItem = Game.frameRandom > 300 ? (byte) 6 : (byte) 8;
				break;
		}
	}

	// Attack state: fire projectiles once the fire delay has elapsed
	private void strike(int deltaTime) {
		if (this.definition.kind != 10)
			facing = directionTo(focusTarget.x - this.x, focusTarget.y - this.y);

		animate(definition.strikeStart + getBaseOffset(), deltaTime);
		effectTimer += deltaTime;

		Graphics2 view = Game.level.viewport;
		short fireDelay = Game.attacks[attackItem].delay;

		walkDistance += deltaTime;
		stepTimer += deltaTime;

		// Advance icon animation counter (max 12)
		if (iconFrame < 12)
			iconFrame++;

		// Fires once effectTimer exceeds the item's delay. A target with no health skips the
		// wait, but then only type 10 still fires.
		if (effectTimer <= fireDelay && focusTarget.health > 0)
			return; // still winding up

		// Only fire if within 400 units of the viewport centre
		if ((this.definition.kind == 10 || focusTarget.health > 0 && Game.level.isPathClear(focusTarget.x, focusTarget.y, x, y, (byte) 0) ||
				focusTarget == Game.level.player.grapple && focusTarget.health > 0)
				&& x >= view.viewX + (view.viewWidth >> 1) - 400 &&
				y >= view.viewY + (view.viewHeight >> 1) - 400 &&
				x <= view.viewX + (view.viewWidth >> 1) + 400 &&
				y <= view.viewY + (view.viewHeight >> 1) + 400) {
			// The firing window is a square reaching 400 units each way from the viewport centre.
			Projectile shot;
			if ((shot = (Projectile) LevelScene.acquireActor(64)) != null)
				shot.launch((short)(x + offX), (short)(y + offY), focusTarget, this,
						Game.getItemInfo(attackItem), aimX, aimY);

			// Type 21 fires three shots when below half health
			if (this.definition.kind == 21 &&
					this.health < (this.definition.maxHealth >> 1)) {
				// With facing 0 or 1 and aim (ax, ay), the extra shots go to (ax+16, ay+32) and
				// then (ax-16, ay-32), spreading around the first shot.
				switch (facing) {
					case 0: case 1:
						aimX += 16; aimY += 32; break;
					case 2: case 3:
						aimX += 32; aimY += 16; break;
				}
				Projectile shot2 = (Projectile) LevelScene.acquireActor(64);
				if (shot2 != null)
					shot2.launch((short)(x + offX), (short)(y + offY), focusTarget, this,
							Game.getItemInfo(attackItem), aimX, aimY);
				switch (facing) {
					case 0: case 1:
						aimX -= 32; aimY -= 64; break;
					case 2: case 3:
						aimX -= 64; aimY -= 32; break;
				}
				Projectile shot3 = (Projectile) LevelScene.acquireActor(64);
				if (shot3 != null)
					shot3.launch((short)(x + offX), (short)(y + offY), focusTarget, this,
							Game.getItemInfo(attackItem), aimX, aimY);
			}

			// The aim is reset to -1 only when the main shot got a projectile from the pool.
			if (shot != null) {
				aimX = -1;
				aimY = -1;
			}
		}

		// Pick the next state after firing
		if (focusTarget != Game.level.player.grapple) {
			switch (this.definition.kind) {
				case 0: case 1: case 7: case 8: case 14:
					if (waypoints != null && path == null) {
						this.state = 6;
					} else {
						this.state = 16;
						stepTimer = 0;
					}
					aimX = focusTarget.x;
					aimY = focusTarget.y;
					break;
				case 2:    case 3:    case 4:
				case 5:     case 6:
				case 9:  case 12:    case 13:
				case 15:  case 16:  case 17:  case 18:
				case 19:  case 20: case 21:  case 22:
				case 23:      case 24:
					if (focusTarget.type != 4) {
						this.state = 15;
						break;
					}
					this.state = 0;
					break;
				case 10:
					this.state = 4;
					break;
			}
		} else if (waypoints != null && path == null) {
			this.state = 6;
		} else {
			this.state = 2;
		}

		walkDistance = 0;
	}

	// Keep the focus target in sight and attack when possible
	private void retreat(int deltaTime) {
		PlayerCharacter player = Game.level.player;

		walkDistance += deltaTime;
		stepTimer += deltaTime;

		switch (this.definition.kind) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 14:
				animate(definition.walkStart + getBaseOffset(), deltaTime);

				if (detectPlayer(false))
					return;
				if (tryGrappleTarget())
					return;

				// Rotate facing every pause interval to look around
				if (stepTimer > definition.patrolPause << 4) {
					// Both timers scale patrolPause. With 50, the enemy turns every 800 ms and
					// resumes after 3200 ms: four quarter turns, one full look around.
					stepTimer = 0;
					++facing;
					if (facing > 3)
						facing = 0;
				}

				// Resume patrolling after the full duration has elapsed
				if (walkDistance > definition.patrolPause << 6) {
					if (waypoints != null && path == null) {
						this.state = 6;
					} else {
						this.state = 2;
					}
					walkDistance = 0;
					return;
				}
				break;

			case 2:
			case 3:
			case 4:
			case 12:
			case 20: {
				animate(definition.walkStart + getBaseOffset(), deltaTime);
				boolean found = detectPlayer(false);
				if (findNearestTarget())
					found = true;
				// detectPlayer sees the player through walls, findNearestTarget then drops it.
				if (!found || focusTarget == null) {
					this.state = 2;
					walkDistance = 0;
					return;
				}
				if ((hitCount > 0 || linkedSlot >= 0) && focusTarget == player) {
					player.facing = player.directionTo(x - player.x, y - player.y);
					Game.level.viewport.facing = player.facing;
					if (pendingAttack) {
						if (linkedSlot >= 0)
							Game.releaseLink(linkedSlot);
						if (hitCount > 1)
							Game.comboCount = 8 + hitCount - 1;
						pendingAttack = false;
					} else if (!Game.buttonHeld()) {
						releaseLinked();
						if (hitCount > 1) {
							this.state = 1;
						} else {
							this.state = 0;
						}
					}
				}
				targetDx = (short)(focusTarget.x - this.x);
				targetDy = (short)(focusTarget.y - this.y);
				facing = directionTo(targetDx, targetDy);
				if (walkDistance >= this.definition.attackDelay && targetInReach()) {
					this.state = 11;
					return;
				}
				if (!nextWaypoint(true)) {
					animate(definition.walkStart + getBaseOffset(), deltaTime);
					return;
				}
				break;
			}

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
				if (!findNearestTarget()) {
					this.state = 2;
					walkDistance = 0;
					return;
				}
				facing = directionTo(focusTarget.x - this.x, focusTarget.y - this.y);
				if (walkDistance >= this.definition.attackDelay && targetInReach()) {
					this.state = 11;
					return;
				}
				if (!followPath(deltaTime)) {
					animate(definition.walkStart + getBaseOffset(), deltaTime);
					return;
				}
				int next = path.points[pathIndex];
				int prev = path.points[prevPathIndex];
				targetDx = (short)(Game.unpackX(next) - Game.unpackX(prev));
				targetDy = (short)(Game.unpackY(next) - Game.unpackY(prev));
				facing = directionTo(targetDx, targetDy);
				animate(definition.attackStart + getBaseOffset(), deltaTime);
				stepTimer = 0;
				break;
			}

			case 21: {
				animate(definition.walkStart + getBaseOffset(), deltaTime);
				boolean found = detectPlayer(false);
				if (findNearestTarget())
					found = true;
				if (!found || focusTarget == null) {
					this.state = 2;
					walkDistance = 0;
					return;
				}
				targetDx = (short)(focusTarget.x - this.x);
				targetDy = (short)(focusTarget.y - this.y);
				facing = directionTo(targetDx, targetDy);
				if (walkDistance >= this.definition.attackDelay && targetInReach()) {
					this.state = 11;
					return;
				}
				if (!nextWaypoint(true)) {
					animate(definition.walkStart + getBaseOffset(), deltaTime);
					return;
				}
				break;
			}
		}
	}

	// Scan state: look for targets, otherwise fall back to the path
	private void scan(int deltaTime) {
		animate(definition.walkStart + getBaseOffset(), deltaTime);

		walkDistance += deltaTime;
		stepTimer += deltaTime;

		switch (this.definition.kind) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6:
			case 7: case 8: case 9: case 12: case 13: case 14: case 15:
			case 16: case 17: case 18: case 19: case 20: case 21: case 22:
			case 23: case 24:
				boolean found = detectPlayer(false);
				if (findNearestTarget())
					found = true;
				if (found)
					return;
				if (tryGrappleTarget())
					return;
				if (tryGrabTarget())
					return;
				if (canRetreat())
					this.state = 2;
				break;
		}
	}

	// Patrol state: turn according to the waypoint timing asset
	private void patrol(int deltaTime) {
		if (pathIndex == -1) {
			pathIndex = 0;
			pathIndex = 0;
		}

		animate(definition.walkStart + getBaseOffset(), deltaTime);

		walkDistance += deltaTime;
		stepTimer += deltaTime;

		boolean found = detectPlayer(false);
		if (findNearestTarget())
			found = true;
		if (found)
			return;
		if (tryGrappleTarget())
			return;
		if (tryGrabTarget())
			return;
		// Facing and dwell time come from the waypoint asset at pathIndex, wrapping after
		// lastIndex.
		if (waypoints != null) {
			facing = waypoints.directions[pathIndex];

			if (stepTimer > waypoints.durations[pathIndex]) {
				stepTimer = 0;
				++pathIndex;
				if (pathIndex > waypoints.lastIndex)
					pathIndex = 0;
			}
		}
	}

	// Pull the grabbed actor toward this enemy
	private void pullGrabbed(int deltaTime) {
		Game.level.viewport.centerOn(this, false);
		animate(definition.strikeStart + getBaseOffset(), deltaTime);

		if (detectPlayer(false))
			return;

		if (animationDone()) {
			++iconFrame;
			if (iconFrame > 12)
				iconFrame = 12;

			if (homeIn(grabbedActor, deltaTime)) {
				this.state = 9;
			}
		}
	}

	// Hold the grabbed actor until the animation ends
	private void holdGrabbed(int deltaTime) {
		Game.level.viewport.centerOn(this, false);

		// Pins the grabbed actor at 1 health and untargetable on every frame it is held.
		grabbedActor.health = 1;
		grabbedActor.targetable = false;

		animate(definition.stunStart, deltaTime);

		if (detectPlayer(false))
			return;

		if (animationDone()) {
			this.state = 10;
			alertNearby();
		}
	}

	// Wait until the animation ends, then go dormant once the player is out of range
	private void idle(int deltaTime) {
		animate(definition.fallStart, deltaTime);

		if (!animationDone())
			return;

		// Goes dormant only when off-screen and the player's Chebyshev distance exceeds
		// aggroRange.
		if (!inView) {
			PlayerCharacter player = Game.level.player;
			short dx = (short)(player.x - this.x);
			short dy = (short)(player.y - this.y);
			// Chebyshev distance (max of |dx|, |dy|)
			short dist = (short)(Sprite.abs(dx) >= Sprite.abs(dy)
					? Sprite.abs(dx) : Sprite.abs(dy));
			if (dist > this.definition.aggroRange)
				this.state = 1;
		}
	}

	// Carry the emitter along the path; lose it and switch to state 3
	private void fall(int deltaTime) {
		if (!tryCatchEmitter()) {
			this.state = 3;
			if (emitter.isHeld)
				emitter.state = 3;
			return;
		}
		if (emitter.state != 1) {
			animate(definition.walkStart + getBaseOffset(), deltaTime);
			return;
		}
		stepTimer += deltaTime;
		if (followPath(deltaTime)) {
			animate(definition.attackStart + getBaseOffset(), deltaTime);
			stepTimer = 0;
		}
	}

	// Carry the emitter along the path; lose it and resume chasing
	private void stun(int deltaTime) {
		if (!tryCatchEmitter()) {
			this.state = 2;
			if (emitter.isHeld)
				emitter.state = 3;
			return;
		}
		if (emitter.state != 1) {
			animate(definition.walkStart + getBaseOffset(), deltaTime);
			return;
		}
		stepTimer += deltaTime;
		if (followPath(deltaTime)) {
			animate(definition.attackStart + getBaseOffset(), deltaTime);
			stepTimer = 0;
		}
	}

	// Follow the path until an emitter is touched again
	private void seekEmitter(int deltaTime) {
		if (tryCatchEmitter()) {
			this.state = 14;
			if (emitter.state != 1)
				emitter.state = 2;
		}

		stepTimer += deltaTime;
		if (followPath(deltaTime)) {
			animate(definition.attackStart + getBaseOffset(), deltaTime);
			stepTimer = 0;
		}
	}

	// Move toward the last target position, then give up and scan
	private void search(int deltaTime) {
		switch (this.definition.kind) {
			case 0:
			case 8:
			case 14:
				if (detectPlayer(false))
					return;
				if (tryGrappleTarget())
					return;
				if (tryGrabTarget())
					return;
				walkDistance += deltaTime;
				if (path == null) {
					this.state = 4;
					walkDistance = 0;
				}
				animate(definition.walkStart + getBaseOffset(), deltaTime);
				if (walkDistance > this.definition.searchDuration) {
					this.state = 4;
					walkDistance = 0;
				}
				stepTimer += deltaTime;
				break;

			case 1:
			case 7:
				if (detectPlayer(false))
					return;
				if (tryGrappleTarget())
					return;
				walkDistance += deltaTime;
				if (path == null) {
					this.state = 15;
					walkDistance = 0;
				}
				if (steerAround(deltaTime))
					animate(definition.attackStart + getBaseOffset(), deltaTime);
				else
					animate(definition.walkStart + getBaseOffset(), deltaTime);
				if (walkDistance > this.definition.searchDuration) {
					this.state = 15;
					walkDistance = 0;
				}
				stepTimer += deltaTime;
				break;
		}
	}

	// Death effect, then removal
	private void deathEffect(int deltaTime) {
		LevelScene level = Game.level;

		switch (this.definition.kind) {
			case 2:
			case 3:
			case 4:
			case 12:
			case 20:
			case 21:
				animate(definition.walkStart + getBaseOffset(), deltaTime);

				// On first frame: position the effect
				if (effectTimer == 0) {
					// effectTimer 0 marks the first frame, and every entry into an effect state
					// resets it.
					fillBounds(new Bounds());
					animation.setPosition(x - 17, y + this.definition.hitBottom);
				}
				effectTimer += deltaTime;
				animation.advance((short) 0, deltaTime);

				// Every effect state ends once the shared overlay's elapsed reaches 600.
				if (animation.elapsed >= 600) {
					if (this.definition.kind == 21) {
						releaseLinked();
						this.state = 0;
						return;
					}
					this.state = 18;
					level.stats[7]++;
					// In phase 5, every third kill raises stage and may reactivate dormant allies.
					if (level.phase == 5) {
						level.kills++;
						if (level.kills > 2) {
							level.kills = 0;
							level.stage++;
						}
						rallyAllies();
						return;
					}
				}
				break;

			default:
				this.state = 18;
				break;
		}
	}


	// Effect, then jump to another path point (state 5)
	private void jumpEffect(int deltaTime) {
		animate(definition.walkStart + getBaseOffset(), deltaTime);

		if (effectTimer == 0) {
			fillBounds(new Bounds());
			animation.setPosition(x - 17, y + this.definition.hitBottom);
		}

		effectTimer += deltaTime;
		animation.advance((short) 2, deltaTime);

		if (animation.elapsed >= 600) {
			this.state = 5;
			effectTimer  = 0;
			nextWaypoint(true);
		}
	}

	// Effect after a jump, then resume
	private void fade(int deltaTime) {
		animate(definition.walkStart + getBaseOffset(), deltaTime);

		if (effectTimer == 0) {
			fillBounds(new Bounds());
			animation.setPosition(x - 17, y + this.definition.hitBottom);
		}

		effectTimer += deltaTime;
		animation.advance((short) 2, deltaTime);

		if (animation.elapsed >= 600) {
			if (this.definition.kind == 19) {
				this.state = 1;
				return;
			}
			this.state = 2;
		}
	}

	// Effect, then move to the path's last point and link the emitter
	private void climb(int deltaTime) {
		if (path == null || pathIndex != path.pointCount - 1) {
			animate(definition.walkStart + getBaseOffset(), deltaTime);
			if (effectTimer == 0) {
				fillBounds(new Bounds());
				animation.setPosition(x - 17, y + definition.hitBottom);
			}
			effectTimer += deltaTime;
			animation.advance((short) 2, deltaTime);
		}

		// Either the effect finishing or already standing on the last point moves the enemy there.
		// The last type-11 entry in links becomes emitter.
		if (animation.elapsed >= 600 || path != null && pathIndex == path.pointCount - 1) {
			effectTimer  = 0;
			this.state = 21;
			if (path != null) {
				int last = path.points[path.pointCount - 1];
				x = Game.unpackX(last);
				y = Game.unpackY(last);
				worldX = x << 6;
				worldY = y << 6;
			}
			// Re-resolve the emitter link from links
			if (links != null) {
				for (int i = 0; i < links.length; i++) {
					int raw  = links[i] & 0xffff;
					int slot  = raw & 0xfff;
					int objType = raw >> 12;
					if (objType == 11)
						emitter = (Emitter) Game.level.objects[objType][slot];
				}
			}
		}
	}

	// Wait for the camera, then play the effect and release the emitter
	private void guard(int deltaTime) {
		Graphics2 view = Game.level.viewport;
		view.centerOn(this, false);

		if (emitter != null)
			this.facing = directionTo(emitter.x - this.x, emitter.y - this.y);

		// Wait for the viewport to centre on this enemy
		if (!(view.viewX == this.x  - (view.viewWidth  >> 1)
				&& view.viewY == this.y - (view.viewHeight >> 1)))
			return;

		if (path == null || pathIndex != path.pointCount - 1) {
			animate(definition.walkStart + getBaseOffset(), deltaTime);
			if (effectTimer == 0) {
				fillBounds(new Bounds());
				animation.setPosition(x - 17, y + definition.hitBottom);
			}
			effectTimer += deltaTime;
			animation.advance((short) 2, deltaTime);
		}

		if (animation.elapsed >= 600 || path != null && pathIndex == path.pointCount - 1) {
			// Until the emitter reports state 1, it is set to 2 and the handler returns, repeating
			// every frame.
			if (emitter != null && emitter.state != 1) {
				emitter.state = 2;
				return;
			}
			effectTimer = 0;
			this.state = 22;
		}
	}

	// Play the effect, then release linked objects and go dormant
	private void wander(int deltaTime) {
		Game.level.viewport.centerOn(this, false);
		animate(definition.walkStart + getBaseOffset(), deltaTime);

		if (effectTimer == 0) {
			fillBounds(new Bounds());
			animation.setPosition(x - 17, y + definition.hitBottom);
		}

		effectTimer += deltaTime;
		animation.advance((short) 2, deltaTime);

		if (animation.elapsed >= 600) {
			releaseLinked();
			this.state = 1;
			// Copies this enemy's health to every type-21 enemy.
			propagateHealth((byte) 21);
		}
	}

	// Direct player detection

	private boolean detectPlayer(boolean forced) {
		if (!pendingAttack)
			return false;

		PlayerCharacter player = Game.level.player;

		if (!player.overlapsTrigger || player.state == 28)
			return false;

		if (player.isDisabled && this.linkedSlot < 0)
			return false;

		int dx = player.x - this.x;
		int dy = player.y - this.y;
		int dist = (Sprite.abs(dx) >= Sprite.abs(dy))
				? Sprite.abs(dx) : Sprite.abs(dy);

		// Type 1 ignores the player entirely while grabbing (states 8–10).
		if ((this.state == 8 || this.state == 9 || this.state == 10)
				&& this.definition.kind == 1)
			return false;

		// Engage on close proximity
		if (dist < this.definition.sightRange) {
			// Inside sightRange (Chebyshev), the view, aggro range and line-of-sight checks below
			// are skipped.
			switch (this.definition.kind) {
				case 0:
				case 8:
				case 14:
					if (this.linkedSlot < 0)
						return false;
					if (player.isActive)
						this.aggro = true;
					if (this.state != 7)
						Game.level.stats[3]++;
					this.state      = 7;
					// Close contact presets the timer to chaseDuration, whereas a sighting further
					// away starts it at 0.
					walkDistance = this.definition.chaseDuration;
					facing    = directionTo(dx, dy);
					setAnimation(this.definition.walkStart + this.getBaseOffset());
					focusTarget         = player;
					if (player.bonusPending)
						player.bonusPending = false;
					break;
				case 1:
				case 7:
					if (!player.isActive && this.linkedSlot < 0)
						return false;
					if (player.isActive)
						this.aggro = true;
					if (this.state != 7)
						Game.level.stats[3]++;
					this.state      = 7;
					walkDistance = this.definition.chaseDuration;
					facing    = directionTo(dx, dy);
					setAnimation(this.definition.walkStart + this.getBaseOffset());
					focusTarget         = player;
					if (player.bonusPending)
						player.bonusPending = false;
					break;
				case 2:
				case 3:
				case 4:
				case 12:
				case 20:
				case 21:
					if (!player.isActive && this.linkedSlot < 0)
						return false;
					if (this.state != 15) {
						this.state          = 15;
						walkDistance = this.definition.chaseDuration;
					}
					focusTarget = player;
					// These types return false even after switching to state 15, so callers go on
					// to findNearestTarget, which may replace focusTarget.
					return false;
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
					if (this.linkedSlot >= 0 && pendingAttack) {
						this.state = 7;
						setAnimation(this.definition.walkStart + this.getBaseOffset());
						focusTarget = player;
						break;
					}
					return false;
				case 11:
					return false;
			}
			return true;
		}

		if (this.state == 8 || this.state == 9 || this.state == 10)
			return false;

		if (player.bonusPending)
			return false;

		// Outside aggro range — do not notice
		if (dist >= this.definition.aggroRange)
			return false;

		// Must be on-screen, forced, or the player in state 26
		if (!(inView || forced || player.state == 26))
			return false;

		if (!hasLineOfSight(player))
			return false;

		dx = player.x - x;
		dy = player.y - y;

		switch (this.definition.kind) {
			case 0:
			case 8:
			case 14:
				if (this.linkedSlot < 0)
					return false;
				// aggro is raised before the airborne check, so the indicator can show without
				// engaging.
				if (player.isActive)
					this.aggro = true;
				if (!player.airborne)
					return false;
				if (this.state != 7)
					Game.level.stats[3]++;
				this.state        = 7;
				walkDistance   = 0;
				facing      = directionTo(dx, dy);
				setAnimation(this.definition.walkStart + this.getBaseOffset());
				break;

			case 1:
			case 7:
				if (!player.isActive && this.linkedSlot < 0)
					return false;
				if (player.isActive)
					this.aggro = true;
				if (!player.airborne)
					return false;
				if (this.state != 7)
					Game.level.stats[3]++;
				this.state        = 7;
				walkDistance   = 0;
				facing      = directionTo(dx, dy);
				setAnimation(this.definition.walkStart + this.getBaseOffset());
				break;

			case 2:
			case 3:
			case 4:
			case 12:
			case 20:
			case 21:
				if (!player.isActive && this.linkedSlot < 0)
					return false;
				if (this.state != 15) {
					this.state     = 15;
					walkDistance = this.definition.chaseDuration;
				}
				break;

			// Other types report a sighting but leave state and focusTarget unchanged.
			default:
				return true;
		}

		focusTarget = player;
		return true;
	}

	// Grapple hook detection

	private boolean tryGrappleTarget() {
		PlayerCharacter player = Game.level.player;
		if (player.state != 25)
			return false;
		if (this.linkedSlot >= 0)
			return false;

		GrappleHook grapple = player.grapple;
		if (grapple.health <= 0)
			return false;

		// Distance to the hook and to a point 56 units below it
		int dx = grapple.x - this.x;
		int dy = grapple.y - this.y;
		int dist = (Sprite.abs(dx) >= Sprite.abs(dy))
				? Sprite.abs(dx) : Sprite.abs(dy);

		// distBelow is the Chebyshev distance to a point 56 units below the hook, so a hook just
		// above the enemy also counts as inside sightRange.
		short distBelow = (short)((Sprite.abs(dx) >= Sprite.abs(dy + 56))
				? Sprite.abs(dx) : Sprite.abs(dy + 56));
		if (dist >= this.definition.sightRange && distBelow >= this.definition.sightRange) {
			if (dist < this.definition.aggroRange && inView) {
				boolean reach = hasLineOfSight(grapple);
				// If the hook is blocked, try the point below it
				if (!reach) {
					// The hook is moved only for this test, and the two moves must stay paired so
					// it ends where it was.
					grapple.y += 56;
					reach = hasLineOfSight(grapple);
					grapple.y -= 56;
				}

				if (reach) {
					switch (this.definition.kind) {
						case 0:
						case 1:
						case 7:
						case 8:
						case 14:
							this.aggro = true;
							if (!grapple.grabbable)
								return false;
							this.state = 7;
							walkDistance = this.definition.chaseDuration;
							focusTarget = grapple;
							facing = directionTo(dx, dy);
							setAnimation(this.definition.walkStart + this.getBaseOffset());
							return true;
						default:
							return false;
					}
				}
				return false;
			}
			return false;
		}
		// Hook within sight range
		switch (this.definition.kind) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 14:
				this.aggro = true;
				this.state      = 7;
				walkDistance = this.definition.chaseDuration;
				focusTarget         = grapple;
				facing    = directionTo(dx, dy);
				setAnimation(this.definition.walkStart + this.getBaseOffset());
				break;
		}
		return true;
	}

	// Nearest enemy of an opposing group


	private boolean findNearestTarget() {
		PlayerCharacter player = Game.level.player;
		short enemySlots = Game.level.objectCounts[1];
		Enemy best       = null;
		Enemy other     = null;
		int otherDist = 0;
		int focusDist = 0;
		int bestDist = 999999;

		switch (this.definition.kind) {
			case 2:
			case 3:
			case 4:
			case 12:
			case 20:
			case 21:
				for (int i = 0; i < enemySlots; i++) {
					other = (Enemy) Game.level.objects[1][i];
					switch (other.definition.kind) {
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
							// This group looks for the opposing group within half its aggroRange.
							// The second group below uses the full range.
							if (other.state != 1 && other.health > 0
									&& (otherDist = Sprite.distance(Sprite.abs(other.x - x), Sprite.abs(other.y - y))) <= this.definition.aggroRange >> 1
									&& Game.level.isPathClear(other.x, other.y, x, y, (byte) 0)
									&& otherDist < bestDist) {
								bestDist = otherDist;
								best = other;
							}
							break;
					}
				}
				if (focusTarget == null || focusTarget.health <= 0) {
					focusTarget = best;
				} else {
					focusDist = Sprite.distance(Sprite.abs(focusTarget.x - x), Sprite.abs(focusTarget.y - y));
					if (focusDist > this.definition.aggroRange
							|| !Game.level.isPathClear(focusTarget.x, focusTarget.y, x, y, (byte) 0)) {
						focusTarget = best;
					} else if (focusDist > bestDist)
						focusTarget = best;
				}
				// This group returns true even for the player, but only switches state for a
				// non-player target.
				if (focusTarget != null) {
					if (this.state != 15 && focusTarget != player) {
						this.state         = 15;
						walkDistance = this.definition.chaseDuration;
					}
					return true;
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
			case 24:
				for (int i = 0; i < enemySlots; i++) {
					other = (Enemy) Game.level.objects[1][i];
					switch (other.definition.kind) {
						case 2:
						case 3:
						case 4:
						case 12:
						case 20:
						case 21:
							if (other.state != 1 && other.health > 0
									&& (otherDist = Sprite.distance(Sprite.abs(other.x - x), Sprite.abs(other.y - y))) <= this.definition.aggroRange
									&& Game.level.isPathClear(other.x, other.y, x, y, (byte) 0)
									&& otherDist < bestDist) {
								bestDist = otherDist;
								best = other;
							}
							break;
					}
				}
				if (focusTarget == null || focusTarget.health <= 0) {
					focusTarget = best;
				} else {
					focusDist = Sprite.distance(Sprite.abs(focusTarget.x - x), Sprite.abs(focusTarget.y - y));
					if (focusDist > this.definition.aggroRange
							|| !Game.level.isPathClear(focusTarget.x, focusTarget.y, x, y, (byte) 0)) {
						focusTarget = best;
					} else if (focusDist > bestDist)
						focusTarget = best;
				}
				if (focusTarget != null && focusTarget != player) {
					if (this.state != 15) {
						this.state         = 15;
						walkDistance = this.definition.chaseDuration;
					}
					return true;
				}
				break;
		}
		return false;
	}

	// Line-of-sight: target must be in front and the path clear

	private boolean hasLineOfSight(Actor target) {
		boolean inFront = false;

		if (this.definition.ignoresWalls)
			return true;

		switch (this.definition.kind) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 14:
				int dx = target.x - x;
				int dy = target.y - y;
				switch (this.facing) {
					// Here facing 0 accepts targets with dx >= 0, 1 with dx <= 0, 2 with dy <= 0
					// and 3 with dy >= 0. A target exactly level counts as in front for either
					// side.
					case 0: if (dx >= 0) inFront = true; break;
					case 1: if (dx <= 0) inFront = true; break;
					case 2: if (dy <= 0) inFront = true; break;
					case 3: if (dy >= 0) inFront = true; break;
				}
				if (!(inFront))
					return false;
				Bounds box = new Bounds();
				target.fillBounds(box);
				// Grapple hook: check at a point 56 units lower
				if (target == Game.level.player.grapple) {
					box.top += 56;
					box.bottom  += 56;
					return Game.level.isPathClear(
							(box.left + box.right) >> 1, (box.top + box.bottom) >> 1,
							x, y, (byte) 0);
				}
				return Game.level.isPathClear(target.x, target.y, x, y, (byte) 0);
		}
		return true;
	}

	// Per-type capability flags

	private boolean canRetreat() {
		switch (this.definition.kind) {
			case 0:
			case 5:
			case 9:
			case 11:
			case 13:
			case 17:
			case 18:
			case 19:
			case 22:
			case 23:
			case 24:
				return false;
			default:
				return true;
		}
	}

	// Attack check: target within aggro range and in line-of-sight

	private boolean targetInReach() {
		if (focusTarget == null || focusTarget.health <= 0)
			return false;

		int dx = focusTarget.x - x;
		int dy = focusTarget.y - y;
		int dist = (Sprite.abs(dx) >= Sprite.abs(dy)) ? Sprite.abs(dx) : Sprite.abs(dy);

		boolean clearShot = false;
		if (dist <= this.definition.aggroRange)
			clearShot = Game.level.isPathClear(focusTarget.x, focusTarget.y, x, y, (byte) 0);

		// Even with a clear shot, these types hold fire whenever frameRandom is above 512.
		switch (this.definition.kind) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				// Hold fire when the random seed is above 512
				if (clearShot && Game.frameRandom > 512)
					clearShot = false;
				break;
		}
		return clearShot;
	}

	// Smart patrol
	private boolean followPath(int deltaTime) {
		// Returns true while moving. Returns false when there is no path, while waiting at a
		// point, or when the next segment has zero length. Callers choose the attack or walk
		// animation from this.
		if (path == null) {
			if (this.state != 15)
				facing = this.initialFacing;
			return false;
		}

		boolean reached = false;
		if (pathIndex == -1) {
			pathIndex = 0;
			prevPathIndex  = 0;
			reached = true;
		}

		int toPoint = path.points[pathIndex];
		int fromPoint = path.points[prevPathIndex];

		if (reached) {
			targetDx = (short)(Game.unpackX(toPoint) - x);
			targetDy = (short)(Game.unpackY(toPoint) - y);
			reached = false;
			computeStep(fromPoint, toPoint);
		}
		facing = directionTo(targetDx, targetDy);

		if (moveAlong(fromPoint, toPoint, moveSpeed, deltaTime)) {
			x = Game.unpackX(toPoint);
			y = Game.unpackY(toPoint);
			worldX = x << 6;
			worldY = y << 6;

			if (waypoints != null) {
				// Waypoint timing asset controls when to advance
				facing = waypoints.directions[pathIndex];
				// stepTimer measures only the wait at a point, because every caller zeroes it
				// whenever followPath returns true. Without waypoints the pause applies only at
				// the first and last points.
				if (stepTimer < waypoints.durations[pathIndex])
					return false;
			} else if (stepTimer < pathPause && (pathIndex == 0 || pathIndex == path.pointCount - 1))
				// Hold only at the two endpoints when no waypoints present
				return false;

			// Advance to the next segment
			this.advancePathIndex();
			toPoint = path.points[pathIndex];
			fromPoint = path.points[prevPathIndex];

			targetDx = (short)(Game.unpackX(toPoint) - x);
			targetDy = (short)(Game.unpackY(toPoint) - y);
			// A zero-length next segment returns false, which callers treat like a pause.
			this.computeStep(fromPoint, toPoint);
			facing = directionTo(targetDx, targetDy);

			// No movement on the new segment
			if (targetDx == 0 && targetDy == 0)
				return reached;
		}
		return true;
	}

	// Obstacle avoidance: reverse along the path when blocked and keep the better direction

	private boolean steerAround(int deltaTime) {
		if (path == null)
			return false;

		boolean reached = false;
		if (pathIndex == -1) {
			pathIndex = 0;
			prevPathIndex  = 0;
			reached = true;
		}

		int toPoint = path.points[pathIndex];
		int fromPoint = path.points[prevPathIndex];

		int maxStep = (Sprite.abs(stepX) >= Sprite.abs(stepY))
				? Sprite.abs(stepX) : Sprite.abs(stepY);

		if (reached) {
			if (this.definition.kind == 0 || this.definition.kind == 1
					|| this.definition.kind == 7 || this.definition.kind == 8) {
				targetDx = (short)(Game.unpackX(toPoint) - x);
				targetDy = (short)(Game.unpackY(toPoint) - y);
				this.computeStep(fromPoint, toPoint);
			}
			reached = false;
		}

		facing = directionTo(targetDx, targetDy);

		short prevTargetDx = targetDx;
		short prevTargetDy = targetDy;

		// maxStep is the larger step component. A value of 4 or less (e.g. a zero step) means there
		// is no usable direction, so the enemy snaps to the point.
		if (maxStep > 4) {
			int startWorldX = worldX;
			int startWorldY = worldY;
			int forwardWorldX = worldX;
			int forwardWorldY = worldY;
			int forwardDist = 65536;
			int reverseDist = 65536;

			// Single advance attempt in current direction
			if (!moveAlong(fromPoint, toPoint, moveSpeed, deltaTime)) {
				// This runs when the forward move did not finish the segment. forwardDist takes the
				// Chebyshev distance to focusTarget, which must be set here.
				int sdx = focusTarget.x - x;
				int sdy = focusTarget.y - y;
				forwardDist = (Sprite.abs(sdx) >= Sprite.abs(sdy))
						? Sprite.abs(sdx) : Sprite.abs(sdy);
				forwardWorldX = worldX;
				forwardWorldY = worldY;
				reached = true;
			}

			short oldIndex = pathIndex;
			short oldStep = pathStep;

			if (reached) {
				pathStep = (short)(-pathStep);
				advancePathIndex();
				int next  = path.points[pathIndex];
				int nextPrev = path.points[prevPathIndex];

				// Try the reversed direction
				if (pathIndex != oldIndex && (stepTimer > this.definition.patrolPause << 4 || stepTimer == 0)) {
					// Reversal is tried only when the index really changed, and at most once per
					// patrolPause << 4 ms or right after a reset.
					prevTargetDx = (short)(Game.unpackX(next) - x);
					prevTargetDy = (short)(Game.unpackY(next) - y);

					if (prevTargetDx == 0 && prevTargetDy == 0) {
						stepX = 0;
						stepY = 0;
					} else if (Sprite.abs(prevTargetDx) >= Sprite.abs(prevTargetDy)) {
						stepY = (short)((prevTargetDy << 6) / Sprite.abs(prevTargetDx));
						if (prevTargetDx > 0)
							stepX =  64;
						else
							stepX = -64;
					} else {
						stepX = (short)((prevTargetDx << 6) / Sprite.abs(prevTargetDy));
						if (prevTargetDy > 0)
							stepY =  64;
						else
							stepY = -64;
					}

					if (!moveAlong(nextPrev, next, moveSpeed, deltaTime)) {
						int sdx = focusTarget.x - x;
						int sdy = focusTarget.y - y;
						reverseDist = (Sprite.abs(sdx) >= Sprite.abs(sdy))
								? Sprite.abs(sdx) : Sprite.abs(sdy);
					}
					stepTimer = 0;
				}

				// Keep the direction that leaves the target closer
				if (reverseDist < forwardDist) {
					// reverseDist stays 65536 unless the reversed trial ran without finishing, so
					// the forward direction wins ties and skipped trials.
					targetDx = prevTargetDx;
					targetDy = prevTargetDy;
					this.computeStep(nextPrev, next);
					worldX = startWorldX;
					worldY = startWorldY;
					x = (short)(worldX >> 6);
					y = (short)(worldY >> 6);
					reached = false;
				} else {
					prevPathIndex = pathIndex;
					pathIndex = oldIndex;
					pathStep = oldStep;
					int point = path.points[pathIndex];
					prevTargetDx = (short)(Game.unpackX(point) - x);
					prevTargetDy = (short)(Game.unpackY(point) - y);

					if (prevTargetDx == 0 && prevTargetDy == 0) {
						stepX = 0;
						stepY = 0;
					} else if (Sprite.abs(prevTargetDx) >= Sprite.abs(prevTargetDy)) {
						stepY = (short)((prevTargetDy << 6) / Sprite.abs(prevTargetDx));
						if (prevTargetDx > 0)
							stepX =  64;
						else
							stepX = -64;
					} else {
						stepX = (short)((prevTargetDx << 6) / Sprite.abs(prevTargetDy));
						if (prevTargetDy > 0)
							stepY =  64;
						else
							stepY = -64;
					}

					if (reached) {
						worldX = forwardWorldX;
						worldY = forwardWorldY;
					} else {
						worldX = startWorldX;
						worldY = startWorldY;
					}
					x = (short)(worldX >> 6);
					y = (short)(worldY >> 6);
				}
			} else {
				// Segment finished — snap to the waypoint and advance
				x = Game.unpackX(toPoint);
				y = Game.unpackY(toPoint);
				worldX = x << 6;
				worldY = y << 6;
				advancePathIndex();

				if (this.definition.kind == 0 || this.definition.kind == 1
						|| this.definition.kind == 7 || this.definition.kind == 8
						|| this.definition.kind == 14) {
					int next = path.points[pathIndex];
					int nextPrev = path.points[prevPathIndex];
					targetDx = (short)(Game.unpackX(next) - x);
					targetDy = (short)(Game.unpackY(next) - y);
					this.computeStep(nextPrev, next);
				}
			}
		} else {
			// Already close — snap to waypoint
			x = Game.unpackX(toPoint);
			y = Game.unpackY(toPoint);
			worldX = x << 6;
			worldY = y << 6;
			advancePathIndex();
			if (this.definition.kind == 0 || this.definition.kind == 1
					|| this.definition.kind == 7 || this.definition.kind == 8
					|| this.definition.kind == 14) {
				int next = path.points[pathIndex];
				int nextPrev = path.points[prevPathIndex];
				targetDx = (short)(Game.unpackX(next) - x);
				targetDy = (short)(Game.unpackY(next) - y);
				this.computeStep(nextPrev, next);
			}
		}

		return reached;
	}

	// Jump to another path point (state 19 starts it, state 5 completes it)

	private boolean nextWaypoint(boolean pickRandom) {
		if (path == null)
			return false;

		// Nothing happens until stepTimer has reached patrolPause.
		if (stepTimer < this.definition.patrolPause)
			return false;

		if (pathIndex == -1)
			pathIndex = 0;

		facing = directionTo(targetDx, targetDy);

		PlayerCharacter player = Game.level.player;

		// Unless a jump is already running (state 5 or 19), a jump only starts when frameRandom is
		// 255 or less.
		if (Game.frameRandom > 255 && this.state != 5 && this.state != 19)
			return false;

		boolean pick;
		if (this.state == 5) {
			pick = true;
			stepTimer = 0;
		} else {
			// Starting a jump enters state 19 with a fresh effect timer, and the branch below
			// moves straight to the next point along the path. jumpEffect() calls back once state 5
			// is set.
			pick = false;
			this.state      = 19;
			effectTimer = 0;
		}

		if (pick) {
			if (pickRandom) {
				// The search starts from a random index and walks by pathStep, wrapping at both
				// ends.
				pathIndex = (short) (Game.frameRandom % path.pointCount);
				pick = false;
				short savedX = x;
				short savedY = y;
				// Each candidate moves x and y. The first point that does not overlap the player's
				// hit box and differs from the starting position is accepted. The loop only ends
				// on such a point, so the path must contain one.
				while (!pick) {
					pathIndex += pathStep;
					if (pathIndex < 0)
						pathIndex = (short) (path.pointCount - 1);
					if (pathIndex >= path.pointCount)
						pathIndex = 0;
					int point = path.points[pathIndex];
					x = Game.unpackX(point);
					y = Game.unpackY(point);
					targetDx = (short)(Game.unpackX(point) - player.x);
					targetDy = (short)(Game.unpackY(point) - player.y);

					// Accept a point away from the player's hit box that actually moves us
					if (!overlaps(
							player.x + player.definition.hitLeft, player.y + player.definition.hitTop,
							player.x + player.definition.hitRight, player.y + player.definition.hitBottom)
							&& (x != savedX || y != savedY)) {
						pick = true;
						continue;
					}
					pick = false;
				}
			}
		} else {
			pathIndex += pathStep;
			if (pathIndex < 0)
				pathIndex = (short)(path.pointCount - 1);
			else if (pathIndex >= path.pointCount)
				pathIndex = 0;
			int point = path.points[pathIndex];
			x = Game.unpackX(point);
			y = Game.unpackY(point);
			targetDx = (short)(Game.unpackX(point) - player.x);
			targetDy = (short)(Game.unpackY(point) - player.y);
		}

		return pick;
	}

	// Ping-pong/loop point navigator used by followPath

	private void advancePathIndex() {
		// prevPathIndex normally ends as the point just left, so computeStep(points[prevPathIndex],
		// points[pathIndex]) measures the new segment.
		prevPathIndex = pathIndex;
		pathIndex += pathStep;

		// Underflow only happens with a negative step. Reversing bounces forward to 1, looping
		// wraps to the last point and keeps the negative step, otherwise the index clamps at 0.
		if (pathIndex < 0) {
			if (reversing) {
				pathIndex = 1;
				prevPathIndex  = 0;
				pathStep   = 1;
			} else if (path.looping) {
				pathIndex = (short)(path.pointCount - 1);
				prevPathIndex  = 0;
			} else {
				pathIndex = 0;
				prevPathIndex  = 0;
			}
		}
		// With reversing, pointCount 4 and pathIndex 3 stepping to 4 gives pathIndex 2,
		// prevPathIndex 3, pathStep -1, so reversing needs at least two points. Looping wraps to 0
		// from the last point. Otherwise both indices clamp to the last point and stay there.
		if (pathIndex >= path.pointCount) {
			if (reversing) {
				pathIndex = (short)(path.pointCount - 2);
				prevPathIndex  = (short)(path.pointCount - 1);
				pathStep    = -1;
				return;
			}
			if (path.looping) {
				pathIndex = 0;
				prevPathIndex  = (short)(path.pointCount - 1);
				return;
			}
			pathIndex = (short)(path.pointCount - 1);
			prevPathIndex  = (short)(path.pointCount - 1);
		}
	}

	// Main render path

	public final void draw(Graphics2 canvas) {
		if (this.state != 1 && this.state != 3 && this.state != 18) {
			int clipX = Game.backBuffer.getClipX();
			int clipY = Game.backBuffer.getClipY();
			int clipW = Game.backBuffer.getClipWidth();
			int clipH = Game.backBuffer.getClipHeight();

			// Clip to the emitter bounds while carrying it
			if (emitter != null && (this.state == 13 || this.state == 14)) {
				// While carrying an emitter (states 13 and 14), drawing is clipped from 4 units
				// inside the emitter's top-left. Every exit restores the old clip.
				Bounds clipBox = new Bounds();
				emitter.getBounds(clipBox);
				clipBox.left -= canvas.viewX;
				clipBox.top   -= canvas.viewY;
				clipBox.left += 4;
				clipBox.top += 4;
				Game.backBuffer.setClip(clipBox.left, clipBox.top, clipW, clipH);
			}

			Renderer renderer   = definition.renderer;
			FrameSet frameSet     = definition.frameSets[animIndex];
			int[] parts     = frameSet.frameData[frame];

			switch (this.definition.kind) {
				case 11:
					// animIndex 255 draws nothing and returns early, skipping the linked-slot
					// indicator.
					if (renderer != null && animIndex != 255) {
						// Draw the frame parts back to front
						for (int k = frameSet.frameCounts[frame] - 1; k >= 0; k--) {
							// Each packed part holds the frame index in the low byte, a signed x
							// offset in the next byte, a signed y offset in the next, and flags in
							// the top byte. Frame index 3 always draws at y offset -135.
							int packed = parts[k];
							int frameIdx = packed & 0xff;
							byte offsetX = (byte) (packed >> 8 & 0xff);
							int offsetY = (byte) (packed >> 16 & 0xff);
							int flags = packed >> 24 & 0xff;
							int sx = x + offsetX;
							if (frameIdx == 3)
								offsetY = -135;
							PlayerCharacter player = Game.level.player;
							// When this enemy is lower than the player, parts come from sheet 27
							// instead of its own renderer.
							if (y > player.y) {
								Bounds playerBox = new Bounds();
								playerBox.left   = (short)(player.x - 8);
								playerBox.right  = (short)(player.x + 8);
								playerBox.top    = (short)(player.y - 40);
								playerBox.bottom = player.y;
								Game.renderers[27].drawFrameClipped(frameIdx, sx, y + offsetY, flags, canvas, 0);
							} else {
								renderer.drawFrameClipped(frameIdx, sx, y + offsetY, flags, canvas, 0);
							}
						}
						break;
					}
					Game.backBuffer.setClip(clipX, clipY, clipW, clipH);
					return;
				default:
					super.draw(canvas);
					break;
			}

			// Linked-slot indicator
			if (linkedSlot >= 0 && this.state != 0 && this.state != 14
					&& pendingAttack && Game.trackedKind != this.definition.kind) {
				Renderer sheet = Game.renderers[9];
				Bounds box = new Bounds();
				this.getBounds(box);
				// Indicator height depends on the level's threat value
				if (Game.level.animTimer < 128) {
					sheet.drawFrameClipped(16, x - (sheet.widths[16] >> 1),
							box.top - 4 - sheet.heights[16], 0, canvas, 0);
				} else {
					sheet.drawFrameClipped(16, x - (sheet.widths[16] >> 1),
							box.top - 8 - sheet.heights[16], 0, canvas, 0);
				}
			}

			Game.backBuffer.setClip(clipX, clipY, clipW, clipH);
		}
	}


	public final void drawLate(Graphics2 canvas) {
		if (this.state == 1 || this.state == 3) {
			// Dormant — no overlay
		} else {

			Bounds box = new Bounds();
			switch (this.definition.kind) {
				case 0:
				case 1:
				case 7:
				case 8:
				case 14:
					// Unlinked, state 7 shows frame 19 and states 11/12 show 18. Otherwise frame
					// 17 appears while aggro is set.
					if (this.state == 7 && linkedSlot < 0) {
						Renderer sheet = Game.renderers[9];
						this.getBounds(box);
						sheet.drawFrameImage(19, x - (sheet.widths[19] >> 1),
								box.top - 5 - sheet.heights[19], 0, canvas, false, 0);
					} else if ((this.state != 11 && this.state != 12) || linkedSlot >= 0) {
						if (this.aggro) {
							Renderer sheet = Game.renderers[9];
							this.fillBounds(box);
							sheet.drawFrameImage(17, ((box.left + box.right) >> 1) - (sheet.widths[17] >> 1),
									box.top - 5 - sheet.heights[17], 0, canvas, false, 0);
						}
					} else {
						Renderer sheet = Game.renderers[9];
						this.getBounds(box);
						sheet.drawFrameImage(18, x - (sheet.widths[18] >> 1),
								box.top - 5 - sheet.heights[18], 0, canvas, false, 0);
					}
					if (Game.debugEnabled() && Game.trackedKind == this.definition.kind) {
						Game.trackEnemy(this);
					}
					break;

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 12:
				case 13:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					// Health bar: green background, red for the missing part
					if (health > 0 && !Game.level.player.isDisabled
							&& (Game.level.phase == 0 || Game.level.phase == 5) && this.definition.kind != 23) {
						this.fillBounds(box);
						int barX = x - canvas.viewX - 16;
						int barY = box.top - canvas.viewY - 5;
						Game.backBuffer.setColor(0, 255, 0);
						Game.backBuffer.drawLine(barX, barY, barX + 32, barY);
						Game.backBuffer.setColor(255, 0, 0);
						if (health < this.definition.maxHealth) {
							// filled scales health onto the 32-unit bar. Health 30 of 120 gives
							// 960 / 120 = 8, so red covers barX + 8 to barX + 32 over the green
							// line.
							int filled = (health << 5) / this.definition.maxHealth;
							Game.backBuffer.drawLine(barX + filled, barY, barX + 32, barY);
						}
					}
					if ((this.state == 5 || this.state == 19 || this.state == 20
							  || this.state == 21 || this.state == 22)
							&& animation != null) {
						Renderer sheet = Game.renderers[2];
						if (animation.elapsed < 600
								&& animation.count > 0) {
							sheet.drawFrameBorder(1, 5,
									(animation.effectX + animation.drift >> 6)
											- (sheet.widths[1] >> 1),
									(animation.effectY >> 6) - (sheet.heights[1] >> 1),
									2, canvas);
						}
					}
					if (this.state == 17 && animation != null) {
						Renderer sheet = Game.renderers[2];
						if (animation.elapsed < 600
								&& animation.count > 0) {
							sheet.drawFrameBorder(1, 5,
									(animation.effectX + animation.drift >> 6)
											- (sheet.widths[1] >> 1),
									(animation.effectY >> 6) - (sheet.heights[1] >> 1),
									0, canvas);
						}
					}
					if (animation != null) {
						animation.draw(canvas);
					}
					if (Game.debugEnabled() && Game.trackedKind == this.definition.kind) {
						Game.trackEnemy(this);
					}
					break;
			}

			if ((this.state == 8 || this.state == 12)
					&& animationDone()) {
				// Draw muzzle flash at projectile launch point
				Renderer sheet = Game.renderers[2];
				ItemInfo item = Game.getItemInfo(attackItem);
				// Item kinds 1 and 7 draw no flash. The other kinds choose the border style.
				switch (item.kind) {
					case 0:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								0, canvas);
						break;
					case 2:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								0, canvas);
						break;
					case 3:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								3, canvas);
						break;
					case 4:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								2, canvas);
						break;
					case 5:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								2, canvas);
						break;
					case 6:
					case 8:
						sheet.drawFrameBorder(0, iconFrame,
								x + offX - sheet.widths[0],
								y + offY - sheet.heights[0],
								4, canvas);
						break;
				}
			}
		}
	}

	// Grab the nearest suitable entity from the pool

	private boolean tryGrabTarget() {
		int bestDist = 999999;
		Actor best    = null;
		Actor[] pool = LevelScene.pools[3];

		switch (this.definition.kind) {
			// Among types 0–24, only 1 and 7 reach the search below.
			case 0: case 2: case 3: case 4: case 5: case 6: case 8:
			case 9: case 10: case 11: case 12: case 13: case 14: case 15:
			case 16: case 17: case 18: case 19: case 20: case 21: case 22:
			case 23: case 24:
				return false;
		}

		// Closest targetable entity within half the aggro range and in line-of-sight
		for (int i = 0; i < 16; i++) {
			// Scans exactly 16 entries of pools[3]. bestDist holds the best distance so far.
			Actor candidate = pool[i];
			int dist;
			if (candidate.targetable && candidate.health == 1
					&& (dist = Sprite.distance(Sprite.abs(candidate.x - x), Sprite.abs(candidate.y - y))) <= this.definition.aggroRange >> 1
					&& hasLineOfSight(candidate)
					&& Game.level.sumDamage(candidate.x, candidate.y) > 7
					&& dist < bestDist) {
				bestDist = dist;
				best = candidate;
			}
		}

		if (best != null) {
			facing   = directionTo(best.x - x, best.y - (y - 18));
			grabbedActor    = best;
			// Zeroing health takes the actor out of the health == 1 test, so no other enemy grabs
			// it. holdGrabbed later pins it back to 1 with targetable off.
			grabbedActor.health = 0;
			this.state   = 8;
			// fixedX/fixedY start at the grabbed actor's position in 6-bit fixed point, and homeIn
			// moves it from there.
			fixedX = grabbedActor.x << 6;
			fixedY = grabbedActor.y << 6;
			iconFrame     = 3;
			return true;
		}
		return false;
	}

	// Find a free emitter touching this enemy's hit box

	private boolean tryCatchEmitter() {
		LevelScene level = Game.level;
		Sprite[] emitters = level.objects[11];
		short emitterCount = level.objectCounts[11];
		Bounds emitterBounds  = new Bounds();
		Bounds contactBox = new Bounds();

		for (int i = 0; i < emitterCount; i++) {
			Emitter candidate = (Emitter) emitters[i];
			candidate.getBounds(emitterBounds);

			contactBox.left   = (short)(x + this.definition.hitLeft);
			contactBox.top    = (short)(y + this.definition.hitTop);
			contactBox.right  = (short)(x + this.definition.hitRight);
			contactBox.bottom = (short)(y + this.definition.hitBottom);

			// The contact box is the same on every pass, and the first non-grabbable emitter it
			// touches becomes emitter. On no match, emitter keeps its previous value, which fall
			// and stun then read.
			if (emitterBounds.intersects(
					contactBox.left, contactBox.top, contactBox.right, contactBox.bottom)
					&& !candidate.grabbable) {
				emitter = candidate;
				return true;
			}
		}
		return false;
	}

	// Pull the grabbed actor toward a point 18 units above this enemy

	private boolean homeIn(Actor grabbed, int deltaTime) {
		int dx = this.x - grabbedActor.x;
		int dy = this.y - 18 - grabbedActor.y;

		int absDx = Sprite.abs(dx);
		int absDy = Sprite.abs(dy);
		int len   = (absDx > absDy) ? absDx : absDy;

		// Stop when within 24 units
		if (((absDx > absDy) ? absDx : absDy) < 24)
			return true;

		// Steps are normalised like computeStep. dx -100 and dy 50 give dirX -64 and dirY 32.
		// With deltaTime 20, speed is 120 and fixedX moves by -64 * 120 >> 6 = -120, about 1.9
		// units.
		int dirX = (dx << 6) / len;
		int dirY = (dy << 6) / len;

		// The stop test is the Chebyshev distance to the point 18 units above this enemy, the same
		// point tryGrabTarget faced.
		int speed = 6 * deltaTime;
		fixedX += dirX * speed >> 6;
		fixedY += dirY * speed >> 6;
		grabbed.x = (short)(fixedX >> 6);
		grabbed.y = (short)(fixedY >> 6);
		return false;
	}

	// Bounding box

	public final void getBounds(Bounds box) {
		// Types outside both lists leave box untouched.
		switch (this.definition.kind) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 8:
			case 10:
			case 12:
			case 14:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				box.left   = (short)(x - 8);
				box.top    = (short)(y - 56);
				box.right  = (short)(x + 8);
				box.bottom = (short)(y + 2);
				return;

			case 1:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
				box.left   = (short)(x - 8);
				box.top    = (short)(y - 40);
				box.right  = (short)(x + 8);
				box.bottom = (short)(y + 4);
				break;
		}
	}

	// Viewport visibility check

	public final boolean isInRange() {
		Graphics2 view = Game.level.viewport;
		Bounds box = new Bounds();
		this.getBounds(box);
		if (box.intersects(view.viewX, view.viewY,
				view.viewX + view.viewWidth,
				view.viewY + view.viewHeight))
			return true;
		return false;
	}

	// Set nearby actors without delay to state 3

	private static void resetEntities() {
		int count = Game.level.nearbyCount;
		for (int i = 0; i < count; i++) {
			Collectible actor = LevelScene.nearbySprites[i];
			if (actor.delay == 0)
				actor.state = 3;
		}
	}

	// Target acquired: face it and move toward its position
	private void engage(Actor target) {
		int dx = target.x - x;
		int dy = target.y - y;

		this.focusTarget = target;
		facing = directionTo(dx, dy);
		setAnimation(this.definition.walkStart + this.getBaseOffset());

		// engage enters state 16 with the aim on the target's position and fresh timers.
		this.state = 16;
		aimX     = target.x;
		aimY     = target.y;
		stepTimer        = 0;
		walkDistance     = 0;
	}

	// Alert nearby enemies of type 1 or 7 to engage the player

	private void alertNearby() {
		PlayerCharacter player = Game.level.player;
		Enemy other;
		int count = Game.level.visibleCount;
		for (int i = 0; i < count; i++) {
			if (LevelScene.visibleSprites[i].type == 1){
				other = (Enemy) LevelScene.visibleSprites[i];
				if (other != this && (other.definition.kind == 1
						|| other.definition.kind == 7)) {
					int distX = other.x - x;
					int distY = other.y - y;
					if (distX < 0) distX = -distX;
					if (distY < 0) distY = -distY;
					short dist = (short)(distX >= distY ? distX : distY);

					// Only types 1 and 7 in states 0, 2 or 4, within this enemy's aggroRange
					// (Chebyshev), are sent after the player.
					if (dist <= this.definition.aggroRange) {
						switch (other.state) {
							case 0:
							case 2:
							case 4:
								other.engage(player);
								break;
						}
					}
				}
			}
		}
	}

	// Reset for a new frame / respawn placement

	public final void respawn() {
		health      = this.definition.maxHealth;
		// In gameMode 5 with maxHealth 100, type 15 gets 25, type 18 gets 45 and type 9 gets 55.
		if (Game.gameMode == 5) {
			if (this.definition.kind == 15)
				health >>= 2;
			if (this.definition.kind == 18)
				health = (health >> 1) - 5;
			if (this.definition.kind == 9)
				health = (health >> 1) + 5;
		}
		facing   = this.initialFacing;
		this.state     = this.initialState;
		x      = spawnX;
		y      = spawnY;
		setAnimation(this.definition.walkStart + this.getBaseOffset());

		stepTimer     = 0;
		pathIndex        = -1;
		pathStep      = 1;
		walkDistance  = 0;
		targetDx      = 0;
		targetDy      = 0;
		grabbedActor      = null;
		focusTarget      = null;
		emitter      = null;
		attackItem    = 5;
		aimX          = -1;
		aimY          = -1;

		// detectPlayer acts only while pendingAttack is set, and the attack handling clears it.
		pendingAttack = true;
		inView                   = false;
		aggro                    = false;
		hitsTaken      = 0;
		path       = null;
		waypoints  = null;

		// Resolve linked objects from links
		LevelScene level = Game.level;
		if (links != null) {
			for (int i = 0; i < links.length; i++) {
				// Each links entry uses 16 bits: the top 4 are the object type and the low 12
				// the slot, e.g. 0x7003 is type 7 slot 3. A later entry of the same type
				// overwrites an earlier one.
				int raw  = links[i] & 0xffff;
				int slot  = raw & 0xfff;
				int objType = raw >> 12;
				if (objType == 7)
					path = (Wall) level.objects[objType][slot];
				if (objType == 12)
					waypoints = (Pickup) level.objects[objType][slot];
			}
		}

		// Snap to first path waypoint if a path is assigned
		if (path != null) {
			int first = path.points[0];
			x = Game.unpackX(first);
			y = Game.unpackY(first);
		}
		// worldX/worldY are derived after the optional snap to the first path point, so
		// fixed-point and integer positions agree.
		worldX = x << 6;
		worldY = y << 6;
	}

	// Takes position, health, state and path progress back from the saved checkpoint of this level
	public final byte restoreState() {
		LevelScene level = Game.level;
		int[] saved = SaveData.enemies;
		for (int i = 0; i < level.objectCounts[1]; i++) {
			if (level.objects[1][i] == this && saved != null && i * 6 < saved.length) {
				x = (short) saved[i * 6];
				y = (short) saved[i * 6 + 1];
				// A fight or a grab (states 7 to 15) needs a target that is not kept: it looks again.
				int stored = saved[i * 6 + 2];
				this.state = (byte) (stored >= 7 && stored <= 15 ? 4 : stored);
				health = saved[i * 6 + 3];
				worldX = x << 6;
				worldY = y << 6;
				if (path != null && saved[i * 6 + 4] >= 0) {
					// Heads on along the segment it was on.
					pathIndex = (short) saved[i * 6 + 4];
					prevPathIndex = (short) saved[i * 6 + 5];
					targetDx = (short) (Game.unpackX(path.points[pathIndex]) - x);
					targetDy = (short) (Game.unpackY(path.points[pathIndex]) - y);
					computeStep(path.points[prevPathIndex], path.points[pathIndex]);
				}
			}
		}
		return this.state;
	}

	// Frame tick: skip dormant actors, delegate to Actor.tick otherwise

	public final void tick() {
		// Dormant enemies (state 1) skip the shared per-frame tick.
		if (this.state == 1)
			return;
		super.tick();
	}

	// Inflict damage: update health, share it within the type, handle death

	public final void takeDamage(short amount) {
		health -= amount;

		// For the first group, damage is undone unless gameMode is 18, and the resulting health is
		// copied to every enemy of the same type.
		switch (this.definition.kind) {
			case 5:
			case 6:
			case 9:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 22:
			case 23:
			case 24:
				// Damage only sticks in game mode 18
				if (Game.gameMode != 18)
					health += amount;

				// Share health with all enemies of the same type
				propagateHealth((byte) this.definition.kind);
				break;

			case 12:
			case 20:
			case 21:
				// After three hits switch to state 20
				if (this.reversing) {
					// Hits count only when reversing is set. The third hit switches to state 20
					// with a fresh effect timer.
					hitsTaken++;
					if (hitsTaken > 2) {
						this.state   = 20;
						effectTimer = 0;
					}
				}
				break;
		}

		// Checked last, so death (state 17) overrides any state chosen above.
		if (health <= 0) {
			health      = 0;
			this.state         = 17;
			effectTimer     = 0;
		}
	}

	// Per-type attack anchor offset (offX/offY)

	private void setDirectionOffsets() {
		// Offsets are the launch point relative to x,y per facing. strike and the muzzle flash
		// both use them.
		switch (this.definition.kind) {
			case 0: case 2: case 3: case 4: case 8: case 12:
			case 14: case 21: case 22: case 23: case 24:
				switch (facing) {
					case 0: offX =  30;offY = -30; break;
					case 1:  offX =  -25;offY =  -30; break;
					case 2:    offX =  -5; offY =  -41; break;
					case 3:  offX =   3; offY =  -20; break;
				}
				break;

			case 1: case 6: case 7: case 13: case 15: case 16:
				switch (facing) {
					case 0: offX =  24;offY = -27; break;
					case 1:  offX =  -24;offY =  -27; break;
					case 2:    offX =  9; offY =  -31; break;
					case 3:  offX =   8; offY =  -20; break;
				}
				break;

			case 5: case 9: case 17: case 18:
				switch (facing) {
					case 0: offX = -16;offY = -12; break;
					case 1:  offX =  16;offY = -12; break;
					case 2:    offX = -16; offY = -12; break;
					case 3:  offX = -16;  offY = -12; break;
				}
				break;

			case 10:
				switch (facing) {
					case 0: offX =  15;offY = -10; break;
					case 1:  offX =  -15;offY =  -10; break;
					case 2:    offX =  -20; offY =  -36; break;
					case 3:  offX =  15;  offY =  -10; break;
				}
				break;

			case 19:
				switch (facing) {
					case 0: offX = -30;offY = -36; break;
					case 1:  offX =  30;offY = -36; break;
					case 2:    offX = -30; offY = -36; break;
					case 3:  offX = -30;  offY = -36; break;
				}
				break;

			case 20:
				switch (facing) {
					case 0: offX = -35;offY = -51; break;
					case 1:  offX = -35;offY = -51; break;
					case 2:    offX = 35;offY = -51; break;
					case 3:  offX = -35;offY = -51; break;
				}
				break;
		}
	}

	// Trigger objects linked in links
	private void releaseLinked() {
		if (links != null) {
			for (int i = 0; i < links.length; i++){
				int raw  = links[i] & 0xffff;
				int slot  = raw & 0xfff;
				int objType = raw >> 12;
				switch (objType) {
					case 5:
						((Door) Game.level.objects[objType][slot]).toggleState();
						break;
					case 4:
						((Breakable) Game.level.objects[objType][slot]).resetState();
						break;
				}
			}
		}
	}

	public final int getBaseOffset() {
		switch (this.definition.kind) {
			case 0:
			case 5:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
				return 0;

			case 10: // direction offset per facing
				// Type 10 uses offset 0 for facing 2 and 1 for the other facings.
				switch (this.facing) {
					case 0:  return 1;
					case 1:  return 1;
					case 2:    return 0;
					case 3:  return 1;
					default: return super.getBaseOffset();
				}
		}

		return super.getBaseOffset();
	}

	// Linear step toward a path point
	private boolean moveAlong(int from, int to,
	                                   int speed, int deltaTime) {
		// A zero target vector counts as already arrived, so the caller advances to the next
		// point.
		if (targetDx == 0 && targetDy == 0)
			return true;

		// stepDist works out to speed * deltaTime. With stepX 64 (a full axis), speed 1 and
		// deltaTime 50, worldX gains 64 * 50 >> 6 = 50 fixed units, about 0.78 of a unit of x.
		int stepDist = (speed << 6) * deltaTime >> 6;

		worldX += stepX * stepDist >> 6;
		worldY  += stepY * stepDist >> 6;
		x      = (short)(worldX >> 6);
		y      = (short)(worldY >> 6);

		// Manhattan distance from start for finish test
		int travelled = Sprite.abs(x - Game.unpackX(from))
				+ Sprite.abs(y - Game.unpackY(from));
		// travelled is the Manhattan distance in whole units from the segment's start point. Once
		// it reaches segmentLength, x and y snap to the end point, but worldX/worldY are left for
		// the caller to resync.
		if (travelled >= this.segmentLength) {
			x = Game.unpackX(to);
			y = Game.unpackY(to);
			return true;
		}
		return false;
	}

	// Set the per-axis step toward the target and latch the Manhattan segment length

	private void computeStep(int fromPoint, int toPoint) {
		// segmentLength latches the Manhattan length between the two path points, e.g. (10,20) to
		// (40,10) gives 30 + 10 = 40. stepX/stepY come from targetDx/targetDy instead, the vector
		// from the current position.
		segmentLength = Sprite.abs(Game.unpackX(toPoint) - Game.unpackX(fromPoint))
				+ Sprite.abs(Game.unpackY(toPoint) - Game.unpackY(fromPoint));

		// A zero vector gives zero steps, and moveAlong then reports arrival at once.
		if (targetDx == 0 && targetDy == 0) {
			stepX = 0;
			stepY = 0;
			return;
		}

		// Normalise largest axis to 1.0, scale smaller by ratio
		if (Sprite.abs(targetDx) >= Sprite.abs(targetDy)) {
			// Java division truncates toward zero, so targetDx 30 and targetDy -10 give stepX 64
			// and stepY -640 / 30 = -21.
			stepY = (short)((targetDy << 6) / Sprite.abs(targetDx));
			if (targetDx > 0)
				stepX =  64;
			else
				stepX = -64;
		} else {
			stepX = (short)((targetDx << 6) / Sprite.abs(targetDy));
			if (targetDy > 0)
				stepY =  64;
			else
				stepY = -64;
		}
	}

	// Checks the outline polygon against the player's hit box

	public final boolean blockedByWalls() {
		LevelScene level = Game.level;

		PlayerCharacter playerBody = level.player;
		playerBody.getBounds(new Bounds());
		// traceSegment compares against these fields, so they must hold the player's fixed-point
		// hit box before tracing.
		level.clipX0   = playerBody.worldX + (playerBody.definition.hitLeft   << 6);
		level.clipY0    = playerBody.worldY + (playerBody.definition.hitTop    << 6);
		level.clipX1  = playerBody.worldX + (playerBody.definition.hitRight  << 6);
		level.clipY1 = playerBody.worldY + (playerBody.definition.hitBottom << 6);

		int     pointCount = definition.outline.pointCount;
		int[]  points     = definition.outline.points;

		// The outline is treated as closed and needs at least one point.
		for (int i = 0; i < pointCount - 1; i++) {
			if (level.traceSegment(
					worldX + (Game.unpackX(points[i]) << 6),
					worldY + (Game.unpackY(points[i]) << 6),
					worldX + (Game.unpackX(points[i + 1]) << 6),
					worldY + (Game.unpackY(points[i + 1]) << 6),
					(short) -1))
				return true;
		}
		// Close the polygon: test last point to first point
		if (level.traceSegment(
				worldX + (Game.unpackX(points[pointCount - 1]) << 6),
				worldY + (Game.unpackY(points[pointCount - 1]) << 6),
				worldX + (Game.unpackX(points[0]) << 6),
				worldY + (Game.unpackY(points[0]) << 6),
				(short) -1))
			return true;

		return false;
	}

	// Four-way facing split for some types; keeps the current facing for a zero vector

	public final byte directionTo(int dx, int dy) {
		switch (this.definition.kind) {
			case 5:
			case 9:
			case 17:
			case 18:
			case 19:
				if (dx == 0 && dy == 0)
					return facing;

				// For these types a positive dx gives 1 and a negative dx gives 0, dy < 0 gives 2
				// and dy > 0 gives 3. On exact diagonals: dx 5, dy 5 gives 3; dx 5, dy -5 gives 1;
				// dx -5, dy 5 gives 0; dx -5, dy -5 gives 2.
				if (dx >= 0) {
					if (dy >= 0) {
						if (dx > dy)
							return 1;
						else
							return 3;
					} else {
						if (dx >= -dy)
							return 1;
						else
							return 2;
					}
				} else {
					if (dy >= 0) {
						if (-dx >= dy)
							return 0;
						else
							return 3;
					} else {
						if (dx < dy)
							return 0;
						else
							return 2;
					}
				}
			default:
				return super.directionTo(dx, dy);
		}
	}

	// Reactivate dormant enemies of types 2-4 until the stage count is reached
	private void rallyAllies() {
		LevelScene level      = Game.level;
		int    activeCount = level.targetCount;
		// activeCount is a local copy of targetCount, and reactivation stops once it reaches
		// stage.
		if (activeCount >= level.stage) return;

		short  count       = Game.level.objectCounts[1];

		Sprite[] sprites     = Game.level.objects[1];
		for (int i = 0; i < count; i++) {
			Enemy candidate  = (Enemy) sprites[i];
			if (candidate == this) continue;

			switch (candidate.definition.kind) {
				case 2:
				case 3:
				case 4:
					if ((candidate.state == 18
							 || candidate.state == 1)
							&& activeCount < level.stage) {
						candidate.respawn();
						// Reactivated enemies start in state 5, the fade effect.
						candidate.state = 5;
						++activeCount;
					}
					break;
			}
		}
	}

	// Propagate shared remaining life to all enemies of the same type.
	private void propagateHealth(byte kind) {
		short  count       = Game.level.objectCounts[1];

		Sprite[] sprites     = Game.level.objects[1];
		for (int i = 0; i < count; i++) {
			Actor enemy = (Enemy) sprites[i];
			if (enemy.definition.kind == kind)
				enemy.health = health;
		}
	}

}
