/*
 *	Special sprite handling proximity triggers, switches and other events
 */

public final class Door extends Sprite
{
	/**
	 * Selects the branch taken in runAction, continueAction, resetOnFail and drawLate. It is read
	 * from the level stream in setup, and setup also adjusts argX..argZ for some values.
	 */
	public byte		actionType;		/* action type */
	/**
	 * Copy of the state read in setup; reset() puts state back to this value.
	 */
	public byte		startState;		/* initial element state */
	
	/**
	 * Bounds are offsets from this sprite's position, not world coordinates. update compares the
	 * player (or grapple) offset against them inclusively on both ends.
	 */
	public short		minX, minY;		/* element activity area */
	public short		maxX, maxY;
	/**
	 * Zero means an axis-aligned test. Any other value rotates the offset with Game.rotationVector
	 * before the same bounds test.
	 */
	public short		rotation;		/* element activity area rotation */
	/**
	 * When set, resetOnFail marks the door finished (state 2) and notifies links instead of
	 * re-arming it. Actions 1, 2 and 12 also use it to finish or to recenter the viewport on the
	 * player.
	 */
	public boolean		looping;
	public boolean		followsTarget;	/* true: the area is tested against the grapple hook instead of the player */
	/**
	 * Values below 6 are copied to linked group-1 objects and values 6..10 to group-11 objects as
	 * stage - 6. At 11 and above, triggering waits in hasPendingLink.
	 */
	public byte		stage;			/* stage after action */
	
	/**
	 * Four level-supplied parameters whose meaning depends on actionType: scroll targets, message
	 * ids, durations or flag slots.
	 */
	public int		argX, argY;		/* action arguments */
	public int		argZ, argW;
	/**
	 * Accumulates delta in the timed actions. updateLift instead loads it and counts it down.
	 */
	public int		timer;			/* action timer */
	/**
	 * Sub-phase of a multi-frame action. Most sequences start at 100 and switch on "n + 100".
	 * Actions 12 and 18 start at 0 and use step directly as a wall point index.
	 */
	public byte		step;			/* action state */
	
	/* grows the border by one step; true once it has reached 12 */
	private static boolean tryIncrement()
	{
		// Returns false on every call that still grows the border, so callers only proceed on a
		// later call. Starting from 0 it takes 12 growing calls plus a 13th that returns true.
		if ( Game.level.borderHeight < 12 ) {
			Game.level.borderHeight++;
			return false;
		}
		return true;
	}
	
	/* shrinks the border by one step; true once it has reached 0 */
	private static boolean tryDecrement()
	{
		// Same pattern as tryIncrement in reverse: from 12 it takes 13 calls before true is
		// returned.
		if ( Game.level.borderHeight > 0 ) {
			Game.level.borderHeight--;
			return false;
		}
		return true;
	}
	
	/**
	 * Drives one linked enemy toward its path end and reports whether it is finished. The result
	 * is true once the enemy sits in state 0, or when it has no path. Callers AND the results over
	 * all matching links to decide whether a sequence step may advance.
	 */
	private static boolean updateLinkedState( Enemy enemy )
	{
		// A waiting enemy (state 1) is started: state 2 with its pause timer loaded and reversing
		// set.
		if ( enemy.state == 1 ) {
			enemy.state = 2;
			enemy.stepTimer = enemy.pathPause;
			enemy.reversing = true;
		}
		
		if ( enemy.state == 0 ) {
			return true;
		}
		
		if ( enemy.path != null ) {
			// Reaching the last path point in state 4 parks the enemy in state 0. This call still
			// returns false, and the next call returns true from the state 0 check.
			if ( enemy.pathIndex == enemy.path.pointCount - 1 && enemy.state == 4 ) {
				enemy.state = 0;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Mirror of updateLinkedState. It sends an idle enemy (state 0) back along its path and
	 * reports true once it rests in state 1 at index 0.
	 */
	private static boolean updateLinkedWait( Enemy enemy )
	{
		if ( enemy.state == 0 ) {
			enemy.state = 2;
			enemy.stepTimer = enemy.pathPause;
		}
		
		if ( enemy.state == 1 ) {
			return true;
		}
		
		if ( enemy.path != null ) {
			// At index 0 reversing is always cleared, but state 4 is only turned into the resting
			// state 1 here. As above, the true result comes on the following call.
			if ( enemy.pathIndex == 0 ) {
				if ( enemy.state == 4 ) {
					enemy.state = 1;
				}
				enemy.reversing = false;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Adds delta to an idle enemy's walkDistance. Once the distance passes walkLimit plus
	 * Game.randomInt(0, 1024), the enemy is pointed at its first group-4 link. Enemies in any
	 * state other than 0 are left untouched.
	 */
	private static void accumulateTime( Enemy enemy, int delta )
	{
		int limit;
		
		if ( enemy.state != 0 ) {
			return;
		}
		
		enemy.walkDistance += delta;
		
		// The random part is drawn again on every call, so the threshold moves from frame to frame
		// rather than being fixed once.
		limit = enemy.definition.walkLimit + Game.randomInt( 0, 1024 );
		
		if ( enemy.walkDistance > limit ) {
			Actor breakable = null;
			
			if ( enemy.links != null ) {
				for ( int i = 0; i < enemy.links.length; i++ ) {
					// A link keeps the group in bits 12..15 and the index in bits 0..11. For
					// example, 0x4005 gives group 4, index 5.
					int id = enemy.links[i] & 0xFFFF;
					
					int index = id & 0xFFF;
					int group = id >> 12;
					
					if ( group == 4 ) {
						breakable = (Breakable) Game.level.objects[group][index ];
						break;
					}
				}
			}
			
			// Without a group-4 link nothing changes except walkDistance, which keeps growing, so
			// the check repeats on every later call.
			if ( breakable != null )  {
				breakable.health = 100;
				
				enemy.focusTarget = breakable;
				enemy.state = 11;
				
				enemy.walkDistance = 0;
			}
		}
	}
	
	/**
	 * Runs an aim-and-attack loop for the player against its first group-4 link. It only acts
	 * while the player is in state 15 or 3, and the linked object's health is restored to 100 on
	 * every call.
	 */
	private void pursueTarget( PlayerCharacter player, int delta )
	{
		if ( player.state == 15 || player.state == 3 ) {
			Breakable breakable = null;
			
			if ( player.links != null ) {
				for ( int i = 0; i < player.links.length; i++ ) {
					int id = player.links[i] & 0xFFFF;
					
					int index = id & 0xFFF;
					int group = id >> 12;
					
					if ( group == 4 ) {
						breakable = (Breakable) Game.level.objects[group][index ];
						break;
					}
				}
			}
			
			if ( breakable != null )  {
				breakable.health = 100;
				
				player.focusEntity = breakable;
				
				player.facing = player.directionTo( breakable.x - player.x, breakable.y - player.y );
				player.animate( player.definition.aimAnimation + player.getBaseOffset(), delta );
				
				// From state 15 the player enters state 3 only if canAttack allows it. iconFrame
				// starts at 7 and the state timer is cleared. A chosen attack kind of 1 is
				// replaced by 5.
				if ( player.state != 3 ) {
					if ( player.canAttack() ) {
						player.iconFrame = 7;
						player.state = 3;
						player.stateTimer = 0;
						
						player.attackKind = player.chooseAttackKind();
						
						if ( player.attackKind == 1 ) {
							player.attackKind = 5;
						}
					}
				} else {
					player.stateTimer += delta;

					// Example: with a delay of 500, the attack fires on the first frame the timer
					// passes 500. The player returns to state 15 once the timer passes 1000 plus a
					// random amount.
					if ( player.stateTimer > Game.attacks[ player.attackKind ].delay ) {
						// iconFrame is set to 0 right after firing, so each pass through state 3
						// fires exactly once.
						if ( player.iconFrame > 0 ) {
							player.setDirectionOffsets();
							player.fireAttack( delta );
							
							player.iconFrame = 0;
						} else if ( player.stateTimer > ( Game.attacks[ player.attackKind ].delay << 1 ) + Game.randomInt( 0, 1024 ) ) {
							player.state = 15;
							player.setAnimation( player.definition.idleAnimation + player.getBaseOffset() );
						}
					} else {
						// Before the delay elapses, the icon frame climbs from 7 and is capped at
						// 12.
						if ( player.iconFrame < 12 ) {
							player.iconFrame++;
						}
					}
				}
			}
		}
	}

	public Door()
	{
		super( (byte) 5 );
	}
	
	/**
	 * Runs every frame. It tests the area, then either starts the action from the armed state 0,
	 * or continues it while running in state 1. State 2 means finished and does nothing until
	 * toggleState or reset changes it.
	 */
	public final void update( int delta )
	{
		PlayerCharacter player = Game.level.player;
		int offsetX = 0, offsetY = 0;
		boolean canTrigger = false;
		boolean isInArea;
		
		offsetX = player.x - x;
		offsetY = player.y - y;
		// A dead player never triggers. When the door follows the grapple, the player must also be
		// throwing in state 25.
		canTrigger = ( player.health > 0 );
		
		if ( followsTarget ) {
			if ( !(player.isThrowing && player.state == 25) ) {
				canTrigger = false;
			}
			
			// The grapple position replaces the player position even when canTrigger has already
			// been cleared, so leaving the state also counts as leaving the area.
			offsetX = player.grapple.x - x;
			offsetY = player.grapple.y - y;
		}
		
		isInArea = false;
		
		if ( rotation == 0 ) {
			// Inclusive test. For example, with minX -10 and maxX 10, an offset of 10 is inside
			// and 11 is outside.
			if ( !(minX > offsetX || minY > offsetY || offsetX > maxX || offsetY > maxY ) ) {
				isInArea = true;
			}	
		} else {
			int rotatedX, rotatedY;
			int vector = Game.rotationVector( rotation, 0 );
			
			// Computes x·c + y·s and -x·s + y·c from the two unpacked components, then drops 6
			// bits. This divides by 64, which brings the result back to the units of the bounds.
			rotatedX = ( ( offsetX * Game.unpackX( vector ) ) + ( offsetY * Game.unpackY( vector ) ) ) >> 6;
			rotatedY = ( (-offsetX * Game.unpackY( vector ) ) + ( offsetY * Game.unpackX( vector ) ) ) >> 6;

			if ( !(minX > rotatedX || minY > rotatedY || rotatedX > maxX || rotatedY > maxY ) ) {
				isInArea = true;
			}	
		}
	
		// While the player is in state 28, only actions 0 and 13 may be in the area; any other
		// action counts as not in the area.
		if ( (isInArea && canTrigger)
			&& !( player.state == 28 && actionType != 13 && actionType != 0 ) ) {
			if ( state == 0 ) {
				// The early return keeps continueAction from running in the same frame as the
				// start.
				runAction();
				return;
			}
		} else {
			// Leaving the area, or losing canTrigger, while running lets resetOnFail decide.
			// Actions 9, 15 and 22 keep state 1 and continue below.
			if ( state == 1 ) {
				resetOnFail();
			}
		}
		
		if ( state == 1 ) {
			continueAction( delta );
		}
		
	}
	
	/**
	 * Reads the door's record in a fixed order after the base sprite data. The order must match
	 * the level stream exactly: minX is followed by maxX, then minY and maxY.
	 */
	public final void setup( short x, short y, byte variant )
	{
		super.setup( x, y, variant );
		
		actionType = Game.readByte();
		state = Game.readByte();
		startState = state;
		
		minX = Game.readShort();
		maxX = Game.readShort();
		minY = Game.readShort();
		maxY = Game.readShort();
		rotation = Game.readShort();

		looping = Game.readBoolean();
		followsTarget = Game.readBoolean();
		stage = Game.readByte();
		argX = Game.readInt();
		argY = Game.readInt();
		argZ = Game.readInt();
		argW = Game.readInt();
		
		if ( actionType == 1 ) {
			// Action 1 therefore always takes the fade branch in runAction, and the teleport
			// happens in continueAction.
			argZ = 1;
		}
		
		switch ( actionType ) {
		case 2 :
		case 11 :
		case 13 :
		case 16 :
		case 21 :
			// These actions use argX/argY as viewport positions. For example, a stored 400,300
			// becomes 368,250. Action 16 also passes through here, although it reads argX and argY
			// as durations.
			argX -= 32;
			argY -= 50;
			break;
		}
	}
	
	/**
	 * Starts the action on the frame the door is triggered. Actions that need per-frame work leave
	 * state at 1 for continueAction; the rest finish immediately.
	 */
	private void runAction()
	{
		Wall wall;
		PlayerCharacter player;
		Graphics2 viewport;
		
		player = Game.level.player;
		viewport = Game.level.viewport;
		
		// While a linked enemy is still pending, the door stays armed and retries on every frame
		// the player remains in the area.
		if ( hasPendingLink() ) {
			return;
		}
		
		// By default the action finishes at once (state 2). Cases that must keep running set state
		// back to 1. Actions 18 and 22 set it inside startPath and tryStart.
		if ( actionType != 1 ) {
			state = 2;
		}
		
		switch ( actionType ) {
		case 0 :
			// continueAction has no case 0, so this action just stays running until leaving the
			// area hands it to resetOnFail.
			LevelScene.firstFrame = true;
			state = 1;
		
			break;
			
		case 1 :
			if ( argZ != 0 ) {
				// Fades out now and performs the teleport from continueAction while state is 1.
				Game.fadeOut();
				state = 1;
			} else {
				notifyTargets();
				applyStage();
			
				if ( looping ) {
					state = 2;
				}
			
				if ( !followsTarget ) {
					player.respawnAt( (short) argX, (short) argY, facing );
				} else {
					player.grapple.x = (short) argX;
					player.grapple.y = (short) argY;
					// World coordinates are the pixel position shifted left by 6, that is, times
					// 64.
					player.grapple.worldX = player.grapple.x << 6;
					player.grapple.worldY = player.grapple.y << 6;
					player.grapple.facing = facing;
					
					viewport.centerOn( player.grapple, true );
					Game.level.collectNearby();
				}
			}
			break;
			
		case 2 :
			// Without a positive target both ways, the player is not disabled, and continueAction
			// finishes on its next call. The sign of argZ picks the last scrollTo flag.
			if ( argX > 0 && argY > 0 ) {
				if ( argZ >= 0 ) {
					viewport.scrollTo( (short) argX, (short) argY, false );
				} else {
					viewport.scrollTo( (short) argX, (short) argY, true );
				}
			
				player.cancelAction();
				player.isDisabled = true;
			}
			
			state = 1;
			timer = 0;
			break;
			
		case 3 :
			Game.level.advanceStage();
			break;
			
		case 4 :
			if ( argX == 1 ) {
				Game.showMessage( argY );
			} else {
				// The fixed trailing arguments 2 and 1 are passed to showDialog unchanged.
				Game.showDialog( argY, argZ, argW, 2, 1 );
			}
			
			// The linked objects are notified first, and then group-11 links receive stage - 6.
			notifyTargets();
			syncStages();
			state = 2;
			
			break;
			
		case 5 :
			SaveData.captureState();
			break;
		
		case 6 :
			// The first link must be a Checkpoint. Subtracting half the viewport size centers it:
			// checkpoint x 500 with width 240 gives 380.
			Checkpoint checkpoint = (Checkpoint) getTarget();
			
			viewport.scrollTo( (short) ( checkpoint.x - ( viewport.width >> 1 ) ), (short) ( checkpoint.y - ( viewport.height >> 1 ) ), true );
			Game.level.beginStage( checkpoint, argX );
			break;
			
		case 7 :
			if ( argZ > 0 ) {
				Game.showMessage( argZ );
			}
			
			// argW is passed minus one. While state is 1, continueAction repeats the jump on every
			// frame in which no message is open.
			player.jumpTo( (short) argX, (short) argY, argW - 1 );
			state = 1;
			break;
		
		case 8 :
			step = 100;
			player.cancelAction();
			player.isDisabled = true;
			
			state = 1;
			
			// The first link must be a Breakable. The player is turned to face it before
			// updateCarry starts at step 100.
			Breakable breakable = (Breakable) getTarget();
			
			player.facing = Actor.directionOf( (short) ( breakable.x - player.x ), (short) ( breakable.y - player.y ) );
			player.setAnimation( player.definition.idleAnimation + player.getBaseOffset() );
			break;
			
		case 9 :
			Game.fadeOut();
			
			state = 1;
			step = 100;
			break;
			
		case 10 :
			// A zero argX leaves both flags alone. Otherwise the sign sets canSummon and the
			// parity sets canInteract. For example, -3 gives false and false (since -3 & 1 is 1),
			// and 2 gives true and true.
			if ( argX != 0 ) {
				if ( argX > 0 ) {
					player.canSummon = true;
				} else {
					player.canSummon = false;
				}
	
				if ( ( argX & 1 ) == 0 ) {
					player.canInteract = true;
				} else {
					player.canInteract = false;
				}
			}
			
			if ( argY != 0 ) {
				// The sign is inverted compared with argX: a positive argY clears isHolding, and
				// an odd argY sets isActive.
				if ( argY > 0 ) {
					player.isHolding = false;
				} else {
					player.isHolding = true;
				}
	
				if ( ( argY & 1 ) == 0 ) {
					player.isActive = false;
				} else {
					player.isActive = true;
				}
			}
			
			// These are narrowed to byte, so values outside -128..127 wrap.
			player.ammo = (byte) argZ;
			player.lastPose = (byte) argW;
			
			notifyTargets();
			break;
			
		case 11 :
			player.cancelAction();
			
			if ( argX > 0 && argY > 0 ) {
				Game.level.viewport.scrollTo( (short) argX, (short) argY, false );
			}
			
			Game.level.player.isDisabled = true;
			
			state = 1;
			step = 100;
			break;
			
		case 12 :
			// Step starts at 0 because continueAction uses it directly as a wall point index.
			step = 0;
			timer = 0;
			
			state = 1;
			break;
			
		case 13 :
			if ( argX > 0 && argY > 0 ) {
				Game.level.viewport.scrollTo( (short) argX, (short) argY, false );
				state = 1;
				break;
			}
				
			// Without a target, scrolling to the current position holds the viewport in place.
			viewport.scrollTo( viewport.x, viewport.y, false );
			state = 1;
			break;
			
		case 14 :
			// These angles are restored to 20, 200, 135 and 315 by resetOnFail and by toggleState.
			player.angleRight = (short) argX;
			player.angleLeft = (short) argY;
			player.angleUp = (short) argZ;
			player.angleDown = (short) argW;
			
			state = 1;
			break;
			
		case 15 :
			player.isDisabled = true;
			
			// Only argX 2 and 3 fade. updateWaitAll then decides per argX when the action ends.
			if ( argX == 2 ) {
				Game.fadeOut();
			} else if ( argX == 3 ) {
				Game.fadeIn();
			}
			
			applyStage();
			state = 1;
			break;
			
		case 16 :
			player.cancelAction();
			
			Game.level.player.isDisabled = true;
			player.isActive = false;

			// The wall is looked up in group 7 by the low 12 bits of the first link; the link's
			// own group bits are not checked.
			wall = (Wall) Game.level.objects[7][ links[0] & 0xFFF ];
			
			if ( wall != null ) {
				viewport.scrollTo( Game.unpackX( wall.points[0] ), Game.unpackY( wall.points[0] ), true );
			}
			
			state = 1;
			step = 100;
			break;
			
		case 17 :
			player.cancelAction();
			Game.level.player.isDisabled = true;
			state = 1;
			step = 100;
			break;
			
		case 18 :
			startPath();
			break;
			
		case 19 :
			Game.stopMusic();
			Game.playMusic( 14 );
			break;
			
		case 20 :
			// Flag slots are 1-based, so 0 means unused. The notice only shows when a flag
			// about to be set is not already 1.
			if ( ( argY > 0
					&& SaveData.unlockFlags[ argY - 1 ] != 1 )
				|| ( argZ > 0
						&& SaveData.pointFlags[ argZ - 1 ] != 1 ) ) {
				// The trailing arguments are passed as given. argX selects the dialog content.
				Game.showDialog( -1, argX, 68, 2, -1 );
			}
			
			if ( argY > 0 ) {
				SaveData.unlockFlags[ argY - 1 ] = 1;
				// Slot 1 also sets the next slot, index 1, so unlocking the first flag unlocks
				// two.
				if ( argY == 1 ) {
					SaveData.unlockFlags[ argY ] = 1;
				}
			}
			
			if ( argZ > 0 ) {
				SaveData.pointFlags[ argZ - 1 ] = 1;
			}
			break;
			
		case 21 :
			startWait();
			state = 1;
			break;
		
		case 22 :
			tryStart();
			break;
		}
	}

	/**
	 * Called every frame while state is 1. Actions with no case here (0, 3, 4, 5, 6, 10, 19)
	 * simply stay running until resetOnFail or toggleState changes the state.
	 */
	private void continueAction( int delta )
	{
		int x, y;
		Wall wall;
		PlayerCharacter player;
		Graphics2 viewport;
		boolean stopped;
		
		player = Game.level.player;
		viewport = Game.level.viewport;
		
		switch ( actionType ) {
		case 1 :
			notifyTargets();
			applyStage();
			
			// Without looping, state stays 1. After the teleport the player is usually out of the
			// area, and resetOnFail then re-arms the door.
			if ( looping ) {
				state = 2;
			}
			
			if ( !followsTarget ) {
				player.respawnAt( (short) argX, (short) argY, facing );
			} else {
				player.grapple.x = (short) argX;
				player.grapple.y = (short) argY;
				player.grapple.worldX = player.grapple.x << 6;
				player.grapple.worldY = player.grapple.y << 6;
				player.grapple.facing = facing;
				
				viewport.centerOn( player.grapple, true );
				Game.level.collectNearby();
			}
			
			Game.fadeIn();
			
			break;
			
		case 2 :
			if ( argX > 0 && argY > 0 ) {
				if ( argZ >= 0 ) {
					viewport.scrollTo( (short) argX, (short) argY, false );
				} else {
					viewport.scrollTo( (short) argX, (short) argY, true );
				}
				
				// Arrival is detected by exact equality with the target. The timer == 0 test makes
				// the stage change and message happen only on the first arrival frame.
				if ( viewport.x == argX && viewport.y == argY ) {
					if ( timer == 0 ) {
						applyStage();
						if ( argW > 0 ) {
							Game.showMessage( argW );
						}
					}
					
					timer += delta;
					
					// Example: with argZ 1500 the view stays at least 1500 delta units and until
					// any message is closed. A negative argZ only changes the scroll flag; the
					// wait is then satisfied at once.
					if ( timer >= argZ && !Game.isMessageShowing() ) {
						state = 2;
						notifyTargets();
						player.isDisabled = false;
						
						if ( looping ) {
							viewport.centerOn( player, true );
						}
					}
				}
				
				break;
			}
			
			// With no scroll target, the stage, message and notification all happen in this single
			// call.
			state = 2;
			
			if ( argW > 0 ) {
				Game.showMessage( argW );
			}
			
			applyStage();
			notifyTargets();
			break;
			
		case 7 :
			if ( !Game.isMessageShowing() ) {
				player.jumpTo( (short) argX, (short) argY, argW - 1 );
			}
			break;
			
		case 8 :
			updateCarry();
			break;
			
		case 9 :
			updateDrop();
			break;
			
		case 11 :
			updateSequence();
			break;
			
		case 12 :
			player.isDisabled = true;
			wall = (Wall) Game.level.objects[7][ links[0] & 0xFFF ];
			
			// Centers the viewport on wall point "step". Arriving at points 0..3 shows argX..argW
			// respectively, and later points show no message.
			x = Game.unpackX( wall.points[step] ) - ( viewport.width >> 1 );
			y = Game.unpackY( wall.points[step] ) - ( viewport.height >> 1 );
			
			viewport.scrollTo( (short) x, (short) y, false );
			stopped = ( viewport.x == x && viewport.y == y );
			
			if ( stopped ) {
				if ( timer == 0 ) {
					applyStage();
					
					switch ( step ) {
					case 0 :
						if ( argX > 0 ) {
							Game.showMessage( argX );
						}
						
						break;
						
					case 1 :
						if ( argY > 0 ) {
							Game.showMessage( argY );
						}
						
						break;
						
					case 2 :
						if ( argZ > 0 ) {
							Game.showMessage( argZ );
						}
						
						break;
						
					case 3 :
						if ( argW > 0 ) {
							Game.showMessage( argW );
						}
						
						break;
					}
					
					// Making timer nonzero keeps the arrival block from running twice at the same
					// point. It is cleared when step advances.
					timer += delta;
				}
				
				if ( !Game.isMessageShowing() ) {
					step++;
					timer = 0;
					
					// Finishes after the last wall point has been visited and its message closed.
					if ( step >= wall.pointCount ) {
						state = 2;
						notifyTargets();
						player.isDisabled = false;
						
						if ( looping ) {
							viewport.centerOn( player, true );
						}
					}
				}
			}
			
			break;
			
		case 13 :
			if ( argX > 0 && argY > 0 ) {
				// Action 13 never finishes on its own here. It ends through resetOnFail or another
				// door's toggleState.
				viewport.scrollTo( (short) argX, (short) argY, false );
				break;
			}
			
			viewport.scrollTo( viewport.x, viewport.y, false );
			break;
			
		case 14 :
			player.angleRight = (short) argX;
			player.angleLeft = (short) argY;
			player.angleUp = (short) argZ;
			player.angleDown = (short) argW;
			break;
			
		case 15 :
			updateWaitAll();
			break;
			
		case 16 :
			updateTimedSequence( delta );
			break;
			
		case 17 :
			updateSnapToTarget();
			break;
			
		case 18 :
			updatePath( delta );
			break;
			
		case 20 :
			if ( !Game.isMessageShowing() ) {
				state = 2;
				notifyTargets();
			}
			break;
			
		case 21 :
			updateLift( delta );
			break;
			
		case 22 :
			waitAndStop();
			break;
			
		}
	}

	/**
	 * Handles leaving the area while running. Actions 9, 15 and 22 ignore it. Others either finish
	 * and notify (looping) or return to the armed state 0 so they can fire again.
	 */
	private void resetOnFail()
	{
		switch ( actionType ) {
		case 9 :
		case 15 :
		case 22 :
			return;
			
		case 14 :
			Game.level.player.angleRight = 20;
			Game.level.player.angleLeft = 200;
			Game.level.player.angleUp = 135;
			Game.level.player.angleDown = 315;
			break;
		}
		
		if ( looping ) {
			state = 2;
			notifyTargets();
		} else {
			state = 0;
		}
	}

	public final void reset()
	{
		// Only state, step and timer are restored; the other fields keep the values read in setup.
		state = startState;
		step = 0;
		timer = 0;
	}
	
	/**
	 * Pushes a signal along every link. Group-5 doors flip their state and group-4 breakables are
	 * triggered; all other groups are skipped.
	 */
	private void notifyTargets()
	{
		int i, id, index, group;
		
		if ( links == null ) {
			return;
		}
		
		for ( i = 0; i < links.length; i++ ) {
			/* each link holds the object group in its top 4 bits and the index in the low 12 bits */
			id = links[i] & 0xFFFF;
			
			index = id & 0xFFF;
			group = id >> 12;
			
			switch ( group ) {
			case 5 :
				((Door)Game.level.objects[group][index ]).toggleState();
				break;
				
			case 4 :
				((Breakable)Game.level.objects[group][index ]).trigger();
				break;
			}
		}
	}
	
	private void syncStages()
	{
		int i, id, index, group;
		
		if ( links == null ) {
			return;
		}
		
		for ( i = 0; i < links.length; i++ ) {
			id = links[i] & 0xFFFF;
			
			index = id & 0xFFF;
			group = id >> 12;
			
			if ( group == 11 ) {
				// Unlike applyStage, there is no range check here. Stage 8 gives 2, and a stage
				// below 6 would give a negative state.
				Game.level.objects[group][index ].state = (byte) ( stage - 6 );
			}
		}
	}
	
	/**
	 * Copies the stage to linked enemies (group 1, stage below 6, effect timer cleared) and to
	 * group-11 objects (stage 6..10 as stage - 6). Stage 11 and above changes nothing here.
	 */
	private void applyStage()
	{
		int i, id, index, group;
		Sprite sprite = null;
		
		if ( links == null ) {
			return;
		}
		
		for ( i = 0; i < links.length; i++ ) {
			id = links[i] & 0xFFFF;
			
			index = id & 0xFFF;
			group = id >> 12;
			// The object is fetched for every link before its group is checked. Only groups 1 and
			// 11 use it.
			sprite = Game.level.objects[group][index ];
			
			switch ( group ) {
			case 1 :
				if ( stage < 6 ) {
					sprite.state = stage;
					((Enemy)sprite).effectTimer = 0;
				}
					
				break;
				
			case 11 :
				if ( stage >= 6 && stage < 11 ) {
					sprite.state = (byte) ( stage - 6 );
				}
				break;
			}
		}
		
	}
	
	/**
	 * Only for stages of 11 and above. Returns true while any linked group-1 object is in a state
	 * other than 18, which keeps runAction from starting.
	 */
	private boolean hasPendingLink()
	{
		int i, id, index, group;
		Sprite sprite;
		
		if ( stage < 11 ) {
			return false;
		}
		
		if ( links == null ) {
			return false;
		}
		
		for ( i = 0; i < links.length; i++ ) {
			id = links[i] & 0xFFFF;
			
			index = id & 0xFFF;
			group = id >> 12;
			
			if ( group == 1 ) {
				sprite = Game.level.objects[group][index ];
				
				if ( sprite.state != 18 ) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Entry point used by other doors' notifyTargets. A finished door is re-armed. Any other
	 * state, including running, is finished, and the player is re-enabled.
	 */
	public final void toggleState()
	{
		if ( state == 2 ) {
			state = 0;
			return;
		}
		
		state = 2;
		Game.level.player.isDisabled = false;
		
		if ( actionType == 2 && looping ) {
			Game.level.viewport.centerOn( Game.level.player, true );
		}
		
		if( actionType == 14 ) {
			Game.level.player.angleRight = 20;
			Game.level.player.angleLeft = 200;
			Game.level.player.angleUp = 135;
			Game.level.player.angleDown = 315;
		}
	}
	
	/**
	 * Resolves the first link only. Callers cast the result to the type their action expects:
	 * Checkpoint, Breakable or Wall.
	 */
	private Sprite getTarget()
	{
		int index, group, id;
		
		id = links[0] & 0xFFFF;
		
		index = id & 0xFFF;
		group = id >> 12;
		
		return Game.level.objects[group][index ];
	}
	
	/**
	 * Action 8 in three phases. First it centers on the breakable and shows argX once the view
	 * settles. Then it hands the breakable to the player transport, where a nonzero argY is the
	 * first startTransport argument. Finally it follows the grapple until the player leaves state
	 * 23.
	 */
	private void updateCarry()
	{
		Graphics2 viewport;
		PlayerCharacter player;
		Breakable breakable;
		
		viewport = Game.level.viewport;
		player = Game.level.player;
		
		breakable = (Breakable) getTarget();
		
		switch ( step ) {
		case 0 + 100 :
			viewport.centerOn( breakable, false );
			
			if ( viewport.isSettled() ) {
				if ( argX > 0 ) {
					Game.showMessage( argX );
				}
				
				step++;
			}
			
			break;
			
		case 1 + 100 :
			breakable.pickUp();
			
			player.isDisabled = false;
			player.startTransport( ( argY != 0 ), breakable.x, breakable.y );
			
			step++;
			break;
			
		case 2 + 100 :
			viewport.centerOn( player.grapple, true );
			
			// The breakable is triggered and the links notified only after the transport ends.
			if ( player.state != 23 ) {
				breakable.trigger();
				notifyTargets();
				
				state = 2;
			}
			
			break;
			
		}
	}
	
	/**
	 * Action 9, entered after the fade out in runAction. It resets and recenters the player,
	 * starts a transport from outside the view, and shows argX when the player reaches state 25.
	 * It finishes once the player is back in state 0.
	 */
	private void updateDrop()
	{
		PlayerCharacter player;
		Graphics2 viewport;
		
		player = Game.level.player;
		viewport = Game.level.viewport;

		switch ( step ) {
		case 0 + 100 :
			player.state = 0;
			viewport.centerOn( player, true );
			Game.level.collectNearby();
			Game.fadeIn();
			step++;
			
			break;
			
		case 1 + 100 :
			// The start lies below and left of the view. With viewport.y 100 and height 320, the y
			// value is 100 + 320 + 70 - 56 = 434.
			player.startTransport( false, viewport.x - 70, viewport.y + viewport.height + 70 - 56 );
			step++;
			break;
			
		case 2 + 100 :
			if ( player.state == 25 ) {
				Game.showMessage( argX );
				step++;
				
				// Forcing state 32 right after showing the message moves the player on, and step
				// 103 then waits for the player to return to state 0.
				player.state = 32;
			}
			
			break;
			
		case 3 + 100 :
			if ( player.state == 0 ) {
				notifyTargets();
				state = 2;
			}
	
			break;
			
		}
	}
	
	private void updateWaitAll()
	{
		// argX 0 grows the border and argX 1 shrinks it; each finishes only when the border is at
		// its limit. 2..4 finish at once. Any other value leaves the action running until
		// toggleState ends it, since resetOnFail ignores action 15.
		switch ( argX ) {
		case 0 : // increase border
			if ( tryIncrement() ) {
				state = 2;
			}
			break;
			
		case 1 : // decrease border
			if ( tryDecrement() ) {
				state = 2;
			}
			break;
			
		case 2 :
		case 3 :
		case 4 :
			state = 2;
			break;
			
		}
		
		if ( state == 2 ) {
			Game.level.player.isDisabled = false;
			notifyTargets();
		}
	}

	/**
	 * Action 11 scripted sequence. Each frame it holds the view at argX/argY when both are
	 * positive, and keeps the player facing 0 with no action. The steps: grow border, move
	 * renderer-6 enemies, show argZ, wait, return kind-1 enemies, play music 10, show message 113,
	 * move renderer-5 enemies, show argZ + 3, and finally return both groups and shrink the
	 * border.
	 */
	private void updateSequence()
	{
		int i, id, index, group;
		boolean done;
		Enemy enemy;
		LevelScene level;
		
		level = Game.level;
		
		if ( argX > 0 && argY > 0 ) {
			level.viewport.scrollTo( (short) argX, (short) argY, false );
		}
		
		level.player.facing = 0;
		level.player.cancelAction();
		
		switch ( step ) {
		case 0 + 100 :
			if ( tryIncrement() ) {
				// done starts true and is cleared by any matching enemy still moving. With no
				// matching links the step advances on the first full-border frame.
				done = true;
				level.player.isDisabled = true;
				
				if ( links != null ) {
					for ( i = 0; i < links.length; i++ ) {
						id = links[i] & 0xFFFF;
						
						index = id & 0xFFF;
						group = id >> 12;
						
						if ( group == 1 ) {
							enemy = (Enemy)level.objects[group][ index ];
							
							if ( enemy.definition.renderer == Game.renderers[6] ) {
								if ( !updateLinkedState( enemy ) ) {
									done = false;
								}
							}
						}
					}
				}
				
				if ( done ) {
					step++;
					Game.showMessage( argZ );
				}
			}
			
			break;
			
		case 1 + 100 :
			level.player.isDisabled = true;
			if ( !Game.isMessageShowing() ) {
				// Steps 101 and 102 each wait for no open message. When only one message is shown,
				// step 102 passes on its first call.
				step++;
			}
			break;
			
		case 2 + 100 :
			level.player.isDisabled = true;
			if ( !Game.isMessageShowing() ) {
				step++;
			}
			break;
			
		case 3 + 100 :
			done = true;
			level.player.isDisabled = true;
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						if ( enemy.definition.kind == 1 ) {
							if ( !updateLinkedWait( enemy ) ) {
								done = false;
							}
						}
					}
				}
			}
			
			if ( done ) {
				step++;
				Game.stopMusic();
				Game.playMusic( 10 );
			}
			
			break;
			
		case 4 + 100 :
			if ( argX > 0 && argY > 0 ) {
				level.viewport.scrollTo( (short) argX, (short) argY, true );
			}
			
			step++;
			Game.showMessage( 113 );
			break;
			
		case 5 + 100 :
			level.player.isDisabled = true;
			
			if ( argX > 0 && argY > 0 ) {
				level.viewport.scrollTo( (short) argX, (short) argY, true );
			}
			
			if ( !Game.isMessageShowing() ) {
				step++;
			}
			break;
			
		case 6 + 100 :
			done = true;
			level.player.isDisabled = true;
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						if ( enemy.definition.renderer == Game.renderers[5] ) {
							if ( !updateLinkedState( enemy ) ) {
								done = false;
							}
						}
					}
				}
			}
			
			if ( done ) {
				step++;
				Game.showMessage( argZ + 3 );
			}

			break;
			
		case 7 + 100 :
			level.player.isDisabled = true;
	
			if ( !Game.isMessageShowing() ) {
				step++;
			}
			break;
			
		case 8 + 100 :
			done = true;
			level.player.isDisabled = true;
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						if ( enemy.definition.renderer == Game.renderers[6]
						     || enemy.definition.renderer == Game.renderers[5] ) {
							if ( !updateLinkedWait( enemy ) ) {
								done = false;
							}
						}
					}
				}
			}
			
			if ( done ) {
				if ( tryDecrement() ) {
					state = 2;
					notifyTargets();
					level.player.isDisabled = false;
				}
			}
			
			break;
		}
	}

	/**
	 * Action 16 scripted sequence over the wall points of the first link. It visits points 0 to 4
	 * with argX and argY dwell times and shows argW. It then runs a timed phase of argZ length in
	 * which linked enemies and the player act, and ends by fading, resetting the enemies and
	 * pools, and shrinking the border.
	 */
	private void updateTimedSequence( int delta )
	{
		PlayerCharacter player;
		Graphics2 viewport;
		Enemy enemy;
		LevelScene level;
		Wall wall;
		int i, id, index, group;
		short x, y;
		
		level = Game.level;
		player = level.player;
		wall = (Wall) level.objects[7][ links[0] & 0xFFF ];
		viewport = level.viewport;
		
		switch ( step ) {
		case 0 + 100 :
			if ( wall != null ) {
				viewport.scrollTo( Game.unpackX( wall.points[0] ), Game.unpackY( wall.points[0] ), true );
			}
			
			if ( tryIncrement() ) {
				// The timer only counts once the border is full, and is held at 0 while it is
				// still growing, so argX is measured from full height.
				timer += delta;
				
				if ( timer > argX ) {
					step++;
				}
			} else {
				timer = 0;
			}
			
			break;
			
		case 1 + 100 :
			player.isDisabled = true;
			if ( wall != null ) {
				x = Game.unpackX( wall.points[1] );
				y = Game.unpackY( wall.points[1] );
				
				viewport.scrollTo( x, y, false );
				
				// Wall points are used directly as the viewport position here, not centered. The
				// timer is cleared while still moving, but a value carried over from the previous
				// step can skip the dwell if the view is already at the point.
				if ( viewport.x == x && viewport.y == y ) {
					timer += delta;
					
					if ( timer > argY ) {
						step++;
					}
				} else {
					timer = 0;
				}
			} else {
				step++;
			}
			
			break;
			
		case 2 + 100 :
			player.isDisabled = true;
			if ( wall != null ) {
				x = Game.unpackX( wall.points[2] );
				y = Game.unpackY( wall.points[2] );
				
				viewport.scrollTo( x, y, false );
				
				if ( viewport.x == x && viewport.y == y ) {
					timer += delta;
					
					if ( timer > argY ) {
						step++;
					}
				} else {
					timer = 0;
				}
			} else {
				step++;
			}
			
			break;
			
		case 3 + 100 :
			player.isDisabled = true;
			
			if ( wall != null ) {
				x = Game.unpackX( wall.points[3] );
				y = Game.unpackY( wall.points[3] );
				
				viewport.scrollTo( x, y, false );
				
				if ( viewport.x == x && viewport.y == y ) {
					step++;
					Game.showMessage( argW );
				}
			} else {
				step++;
				Game.showMessage( argW );
			}
			
			break;
			
		case 4 + 100 :
			player.isDisabled = true;
			
			if ( !Game.isMessageShowing() ) {
				step++;
			}
			
			break;
			
		case 5 + 100 :
			player.isDisabled = true;
			
			if ( wall != null ) {
				x = Game.unpackX( wall.points[4] );
				y = Game.unpackY( wall.points[4] );
				
				viewport.scrollTo( x, y, false );
				
				if ( viewport.x == x && viewport.y == y ) {
					step++;
					
					// From state 15 the player can enter the attack loop in pursueTarget during
					// step 106.
					player.state = 15;
					
					timer = 0;
					
					if ( links != null ) {
						for ( i = 0; i < links.length; i++ ) {
							id = links[i] & 0xFFFF;
							
							index = id & 0xFFF;
							group = id >> 12;
							
							if ( group == 1 ) {
								enemy = (Enemy)level.objects[group][ index ];
								
								switch( enemy.definition.kind ) {
								case 5 :
								case 6 :
								case 9 :
								case 13 :
								case 15 :
								case 16 :
								case 17 :
								case 18 :
									// The listed enemy kinds restart their walk distance from
									// walkStart, so accumulateTime measures from that value.
									enemy.walkDistance = enemy.definition.walkStart;
									break;
								}
							}
						}
					}
				}
			} else {
				step++;
				player.state = 15;
				
				timer = 0;
				
				if ( links != null ) {
					for ( i = 0; i < links.length; i++ ) {
						id = links[i] & 0xFFFF;
						
						index = id & 0xFFF;
						group = id >> 12;
						
						if ( group == 1 ) {
							enemy = (Enemy)level.objects[group][ index ];
							
							switch( enemy.definition.kind ) {
							case 5 :
							case 6 :
							case 9 :
							case 13 :
							case 15 :
							case 16 :
							case 17 :
							case 18 :
								enemy.walkDistance = enemy.definition.walkStart;
								break;
							}
						}
					}
				}
			}
			
			break;
			
		case 6 + 100 :
			level.player.isDisabled = true;
			
			timer += delta;
			
			if ( wall != null ) {
				viewport.scrollTo( Game.unpackX( wall.points[4] ), Game.unpackY( wall.points[4] ), true );
			}
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						switch( enemy.definition.kind ) {
						case 5 :
						case 6 :
						case 9 :
						case 13 :
						case 15 :
						case 16 :
						case 17 :
						case 18 :
							accumulateTime( enemy, delta );
							break;
						}
					}
				}
			}
			
			pursueTarget( player, delta );
			
			// The timer was cleared when step 105 advanced, so this phase lasts at least argZ
			// delta units.
			if ( timer >= argZ ) {
				step++;
			}
			break;
			
		case 7 + 100 :
			level.player.isDisabled = true;
			
			level.player.state = 0;
			Game.fadeOut();
			
			step++;
			break;
			
		case 8 + 100 :
			level.player.isDisabled = true;
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						switch( enemy.definition.kind ) {
						case 5 :
						case 6 :
						case 9 :
						case 12 :
						case 13 :
						case 15 :
						case 16 :
						case 17 :
						case 18 :
						case 21 :
							// The state-1 list includes kinds 12 and 21, which are not in the
							// earlier lists. Kinds 2..4 are handled in step 109.
							enemy.state = 1;
							break;
						}
					}
				}
			}
			
			Actor[] pool = LevelScene.pools[0];
			// Only the first 16 entries of each pool are deactivated. The pools must hold at least
			// 16 actors.
			for ( i = 0; i < 16; i++ ) {
				pool[i].active = false;
			}
			
			pool = LevelScene.pools[1];
			for ( i = 0; i < 16; i++ ) {
				pool[i].active = false;
			}
	
			Game.fadeIn();
			step++;
			
			break;
			
		case 9 + 100 :
			level.player.isDisabled = true;
			
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						
						switch( enemy.definition.kind ) {
						case 2 :
						case 3 :
						case 4 :
							enemy.state = 4;
							break;
						}
					}
				}
			}
			
			// The kind 2..4 enemies are set to state 4 on every frame until the border has shrunk
			// to 0.
			if ( tryDecrement() ) {
				state = 2;
				notifyTargets();
				level.player.isDisabled = false;
				level.player.isActive = true;
			}
			
			break;
		}
		
	}
	
	/**
	 * Action 17. The target is the first linked enemy of kind 24, or else the last group-1 link.
	 * The view centers on the player (message argX), waits, then frames the target at an offset of
	 * +20, -50 (message argY). advanceStage is called on every frame once no message is open.
	 */
	private void updateSnapToTarget()
	{
		int i, id, index, group;
		short x, y;
		LevelScene level;
		PlayerCharacter player;
		Sprite target;
		Enemy enemy;
		Graphics2 viewport;
		
		level = Game.level;
		player = level.player;
		target = null;
		viewport = level.viewport;
		
		if ( links != null ) {
			for ( i = 0; i < links.length; i++ ) {
				id = links[i] & 0xFFFF;
				
				index = id & 0xFFF;
				group = id >> 12;
				
				if ( group == 1 ) {
					enemy = (Enemy)level.objects[group][ index ];
					target = enemy;
					
					if ( enemy.definition.kind == 24 ) {
						break;
					}
				}
			}
		}
		
		switch ( step ) {
		case 0 + 100 :
			viewport.centerOn( player, false );
			
			// Requires the view center to equal the player position exactly, not just a settled
			// viewport.
			if ( viewport.x + ( viewport.width >> 1 ) == player.x
					&& viewport.y + ( viewport.height >> 1 ) == player.y ) {
				step++;
				
				if ( argX > 0 ) {
					Game.showMessage( argX );
				}
			}
			
			break;
			
		case 1 + 100 :
			player.isDisabled = true;
			
			if ( !Game.isMessageShowing() ) {
				step++;
			}
			
			break;
			
		case 2 + 100 :
			target.state = 0;
			
			// Example: target x 300 with width 240 gives 300 + 20 - 120 = 200.
			x = (short) ( target.x + 20 - ( viewport.width >> 1 ) );
			y = (short) ( target.y - 50 - ( viewport.height >> 1 ) );
			viewport.scrollTo( x, y, false );
			
			if ( viewport.isSettled() ) {
				step++;
				
				if ( argY > 0 ) {
					Game.showMessage( argY );
				}
			}
			
			break;
			
		case 3 + 100 :
			x = (short) ( target.x + 20 - ( viewport.width >> 1 ) );
			y = (short) ( target.y - 50 - ( viewport.height >> 1 ) );
			viewport.scrollTo( x, y, false );
			
			player.isDisabled = true;
			
			if ( !Game.isMessageShowing() ) {
				Game.level.advanceStage();
			}
			
			break;
		}
	}
	
	/**
	 * Prepares action 18: the grapple is placed at wall point 0, the view snaps centered on point
	 * 1, and the border is set to full. Step 0 tells updatePath to start with the first segment.
	 */
	private void startPath()
	{
		int x, y;
		Wall wall;
		PlayerCharacter player;
		Graphics2 viewport;
		GrappleHook grapple;
		
		state = 1;
		step = 0;
		
		wall = (Wall) getTarget();
		viewport = Game.level.viewport;

		player = Game.level.player;
		grapple = player.grapple;
		player.isDisabled = true;

		grapple.placeAt( Game.unpackX( wall.points[0] ), Game.unpackY( wall.points[0] ) );
		
		x = Game.unpackX( wall.points[1] );
		y = Game.unpackY( wall.points[1] );
		viewport.scrollTo( (short) ( x - ( viewport.width >> 1 ) ), (short) ( y - ( viewport.height >> 1 ) ), true );
		
		timer = 0;
		
		Game.level.borderHeight = 12;
	}
	
	/**
	 * Moves the grapple along the wall points of the first link. The first segment takes 2500
	 * delta units. The middle segments share 7000, with the camera following the grapple. The last
	 * segment lasts up to 5000 or until the grapple leaves the view. After that it shows argZ,
	 * fades out and respawns the player at argX/argY.
	 */
	private void updatePath( int delta )
	{
		short x0, y0, x1, y1;
		Wall wall;
		PlayerCharacter player;
		Graphics2 viewport;
		GrappleHook grapple;
		
		wall = (Wall) getTarget();
		viewport = Game.level.viewport;

		player = Game.level.player;
		grapple = player.grapple;
		
		// skip the sequence while key 1024 is held
		if ( step < wall.pointCount - 1 && Game.isKeyDown( 1024 ) ) {
			// Skipping clears input so the key press does not carry into play, and it restores the
			// border at once. No message or fade happens on this path.
			Game.resetInput();
			player.respawnAt( (short) argX, (short) argY, facing );
			
			state = 2;
			Game.level.borderHeight = 0;
			return;
		}
		
		// first segment
		if ( step == 0 ) {
			int duration = 2500;
			
			x0 = Game.unpackX( wall.points[1] );
			y0 = Game.unpackY( wall.points[1] );
			// During the first segment the camera stays fixed, centered on point 1, while the
			// grapple travels from point 0 to it.
			viewport.scrollTo( (short) ( x0 - ( viewport.width >> 1 ) ), (short) ( y0 - ( viewport.height >> 1 ) ), true );
			
			x0 = Game.unpackX( wall.points[0] );
			y0 = Game.unpackY( wall.points[0] );
			x1 = Game.unpackX( wall.points[1] );
			y1 = Game.unpackY( wall.points[1] );
			
			timer += delta;
			
			if ( timer < duration ) {
				grapple.moveAlong( x0, y0, x1, y1, timer, duration, delta );
			} else {
				timer = 0;
				step++;
			}
			
			return;
		}
		
		// middle segments
		if ( step < wall.pointCount - 1 ) {
			int duration;
			
			x0 = Game.unpackX( wall.points[step] );
			y0 = Game.unpackY( wall.points[step] );
			x1 = Game.unpackX( wall.points[step + 1] );
			y1 = Game.unpackY( wall.points[step + 1] );
			// Example: with 6 points, steps 1..4 are middle segments of 7000 / 4 = 1750 each. With
			// 2 points this branch is never entered, so the division is not reached.
			duration = 7000 / ( wall.pointCount - 2 );
			
			timer += delta;
			
			if ( timer < duration ) {
				grapple.moveAlong( x0, y0, x1, y1, timer, duration, delta );
				
				x0 = (short) ( grapple.x - ( viewport.width >> 1 ) );
				y0 = (short) ( grapple.y - ( viewport.height >> 1 ) );
				viewport.scrollTo( x0, y0, false );
				return;
			} else {
				timer = 0;
				step++;
				x0 = (short) ( grapple.x - ( viewport.width >> 1 ) );
				y0 = (short) ( grapple.y - ( viewport.height >> 1 ) );
				viewport.scrollTo( x0, y0, false );
				
				// When the last middle segment ends, execution falls through so the final segment
				// starts in the same call.
				if ( step < wall.pointCount - 1 ) {
					return;
				}
			}
		}
		
		// last segment
		x0 = Game.unpackX( wall.points[wall.pointCount - 1] );
		y0 = Game.unpackY( wall.points[wall.pointCount - 1] );
		viewport.scrollTo( (short) ( x0 - ( viewport.width >> 1 ) ), (short) ( y0 - ( viewport.height >> 1 ) ), true );
		
		if ( step == wall.pointCount - 1 ) {
			int duration;
			
			// The end point is the previous point mirrored through the last one, so the grapple
			// keeps its direction. A previous point at (100,50) and a last point at (160,80) give
			// (220,110).
			x0 = (short) ( 2 * Game.unpackX( wall.points[step] ) - Game.unpackX( wall.points[step - 1] ) );
			y0 = (short) ( 2 * Game.unpackY( wall.points[step] ) - Game.unpackY( wall.points[step - 1] ) );

			x1 = Game.unpackX( wall.points[step] );
			y1 = Game.unpackY( wall.points[step] );
			duration = 5000;
			
			timer += delta;
			
			if ( timer < duration && grapple.isVisibleIn( viewport ) ) {
				grapple.moveAlong( x1, y1, x0, y0, timer, duration, delta );
				return;
			}
			
			step++;
		}
		
		// finish
		switch ( step - wall.pointCount ) {
		case 0 :
			Game.showMessage( argZ );
			
			step++;
			break;
		
		case 1 :
			if ( !Game.isMessageShowing() ) {
				Game.fadeOut();
				
				step++;
			}
			
			break;
			
		case 2 :
			player.respawnAt( (short) argX, (short) argY, facing );
			
			step++;
			
			state = 2;
			Game.level.borderHeight = 0;
			break;
		}
	}
	
	/**
	 * Prepares action 21: step 100, the player holding and disabled, and the view snapped to
	 * argX/argY.
	 */
	private void startWait()
	{
		step = 100;
		Game.level.player.isHolding = true;
		Game.level.player.isDisabled = true;
		Game.level.viewport.scrollTo( (short) argX, (short) argY, true );
	}
	
	/**
	 * Action 21. Each frame it holds the view. It shows argW, then after the message runs a
	 * countdown of 20 * 76 = 1520 delta units. During the countdown the enemy at the first link's
	 * low 12 bits in group 1 advances through accumulateTime. It ends with a fade and a respawn at
	 * a fixed position facing 3.
	 */
	private void updateLift( int delta )
	{
		int index;
		LevelScene level;
		Enemy enemy;
		
		level = Game.level;
		
		level.viewport.scrollTo( (short) argX, (short) argY, true );
		
		switch ( step ) {
		case 0 + 100 :
			Game.showMessage( argW );
			
			step++;
			break;
			
		case 1 + 100 :
			if ( !Game.isMessageShowing() ) {
				timer = 20 * 76;
				step++;
			}
			
			break;
			
		case 2 + 100 :
			index = links[0] & 0xFFF;
			
			enemy = (Enemy)level.objects[1][ index ];
			
			accumulateTime( enemy, delta );
			
			timer -= delta;
			if ( timer <= 0 ) {
				Game.fadeOut();
				step++;
			}
			break;
			
		case 3 + 100 :
			// The player is re-enabled here, but isHolding, set in startWait, is left as it is.
			Game.clearMessage();
			level.player.respawnAt( (short) 324, (short) 289, facing );
			
			level.player.facing = 3;
			level.viewport.centerOn( level.player, true );
			
			level.player.isDisabled = false;
			
			state = 2;
			break;
		}
	}
	
	/**
	 * Action 22 start. It is blocked while any linked enemy is in state 11 or 12, or while any of
	 * the first 16 actors of pool 0 is active. A blocked start leaves state 0 so it is retried on
	 * a later frame in the area.
	 */
	private void tryStart()
	{
		int i, id, index, group, started;
		boolean canStart;
		LevelScene level;
		Enemy enemy;
		
		canStart = true;
		started = 0;
		level = Game.level;
		
		if ( links != null ) {
			for ( i = 0; i < links.length; i++ ) {
				id = links[i] & 0xFFFF;
				
				index = id & 0xFFF;
				group = id >> 12;
				
				if ( group == 1 ) {
					enemy = (Enemy)level.objects[group][ index ];
					
					if ( enemy.state == 11 || enemy.state == 12 ) {
						canStart = false;
						break;
					}
				}
			}
		}
		
		Actor[] pool = LevelScene.pools[0];
		for ( i = 0; i < 16; i++ ) {
			if ( pool[i].active ) {
				canStart = false;
				break;
			}
		}
		
		if ( canStart ) {
			if ( links != null ) {
				for ( i = 0; i < links.length; i++ ) {
					id = links[i] & 0xFFFF;
					
					index = id & 0xFFF;
					group = id >> 12;
					
					if ( group == 1 ) {
						enemy = (Enemy)level.objects[group][ index ];
						// Only the first two group-1 links are started; the loop stops after the
						// second. They face 0 and 1 respectively.
						enemy.state = 4;
						
						if ( started == 0 ) {
							enemy.facing = 0;
							started++;
						} else if ( started == 1 ) {
							enemy.facing = 1;
							break;
						}
					}
				}
			}
	
			level.player.facing = 3;
			level.player.isDisabled = true;
			
			state = 1;
		} else {
			state = 0;
		}
	}
	
	/**
	 * Holds the player disabled and grows the border. When it is full, the links are notified and
	 * the action finishes, with the player still disabled.
	 */
	private void waitAndStop()
	{
		Game.level.player.isDisabled = true;
		
		if ( tryIncrement() ) {
			notifyTargets();
			state = 2;
		}
	}
	
	
	public final void drawLate( Graphics2 graphics )
	{
		// Only a running action 18 draws anything. It draws the grapple, then the frame image once
		// the path has ended, or text entry 357 before that.
		if ( state != 1 ) {
			return;
		}
		
		switch ( actionType ) {
		case 18 :
			Game.level.player.grapple.draw( graphics );
			Wall wall = (Wall) getTarget();
			
			if ( step >= wall.pointCount ) {
				Game.renderers[22].drawFrameImage( 16, 0, ( graphics.height - 77 ), 0, graphics, true, 0 );
			} else {
				Game.drawText( 357, 0, ( Game.screenHeight - 3 ), (byte) 8, graphics, 0 );
			}
			
			break;
		}

	}
	public final void ignoreInput( Graphics2 graphics ){}
}
