/*
 * Runs the per-tick logic and the sprite setup for a tile-based stage with a player and a set of
 * path-following units, all kept in static fields that the rest of the program shares. Positions
 * are pixels shifted left by 8, and the per-level tables are indexed by currentLevel and then by
 * unit number. tickPhase drives a four-state sequence in pauseState: it respawns units 1 and 2,
 * walks the player between fixed columns, steers the second player entry toward a target tile and
 * finally starts a bonus. moveUnit, chaseUnit and updateEnemy each advance one unit and pass new
 * targets to planMove. renderSprites turns the resulting state into addGlyph calls.
 */
package unnamed;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameWorld
{
	public static long tick = 0L, lastTime = 0L;
	public static boolean[][] constIsKnown;
	public static short[] enemyTileX;

	public static byte[] enemyKind;

	public static short colors[];

	/**
	 * Per-sprite draw state that renderSprites fills in before each addGlyph(1) call; spriteId
	 * holds the frame number, and bit 13 is set for a mirrored frame.
	 */
	public static int spriteId;
					
	/**
	 * drawX and drawY are screen positions in the same fixed point as entity positions, with
	 * cameraX/cameraY already taken off; curDepth keeps the world Y before that subtraction.
	 */
	public static int drawX, drawY, curDepth;
	/**
	 * renderSprites always sets animPhase to half of cellWidth (15 gives 7) and cellBottom to
	 * cellHeight.
	 */
	public static int cellWidth, cellHeight, animPhase;
	public static int cellBottom;
	/**
	 * Slot in ImageCache.images that the current sprite is drawn from: 2, 5 or 7 in this code.
	 */
	public static byte curImageIndex;
	
	public static boolean gameActive;
	public static boolean gameOver2;

	/**
	 * flags[0] and bossEnabled together gate tickPhase; flags[1] and flags[2] are set once the
	 * scripts at stage*3+1 and stage*3+2 are loaded, and flags[1] also turns on the player's blink
	 * in renderSprites.
	 */
	public static boolean[] flags = {false, false, false, false};

	/**
	 * When hasKey is set and gameActive is false, renderSprites picks the player pose from opcode:
	 * 9 and 11 have their own frame sequences, and any other value falls back to the flashing
	 * choice.
	 */
	public static byte opcode;
	/**
	 * Target tile for the second player entry while pauseState is 2; the entry closes the column
	 * first, then the row.
	 */
	public static byte targetColumn;
	public static byte targetRow;
	public static boolean flashing;

	/**
	 * Read at stage*3+1 and stage*3+2 to choose the script for loadScript, so with 22 entries the
	 * stage may be at most 6.
	 */
	public static byte[] levelIndexMap = {0, (byte)-1, 1, (byte)-1, (byte)-1, 2, (byte)-1, (byte)-1, 3, (byte)-1, (byte)-1, 4, 5, 6, 7, (byte)-1, 8, 9, 10, 11, 12, 13};

	// Number of units per level.
	public static byte[] entityCounts;
	// Tile column each unit is heading for.
	public static byte[] targetCol;
	// Tile row each unit is heading for.
	public static byte[] entityState;
	/**
	 * Cleared to 0 when tickPhase respawns units 1 and 2.
	 */
	public static int[] entityScreenX;
	// Start tile column per level and unit.
	public static byte[][] entityCol;
	// Start tile row per level and unit.
	public static byte[][] entityRow;
	// Unit kind per level and unit.
	public static byte[][] entityKind;
	// Unit mode per level and unit.
	public static byte[][] entityMode;
	// Path index per level and unit.
	public static byte[][] entityTypeIndex;
	// Facing per unit: 0 up, 1 right, 2 down, 3 left.
	public static byte[] entityTimer;
	// Step counter per unit.
	public static byte[] entityPhase;
	// Blink counter per unit; while nonzero the unit flickers.
	public static byte[] entityLife;

	/**
	 * Unit position in pixels shifted left by 8, and the tile is (value >> 8) / tileWidth.
	 * Example: column 3 with tileWidth 16 is centred at (3*16+8) << 8 = 14336.
	 */
	public static int[] entityPosX;
	public static int[] entityPosY;
	/**
	 * Leg of the chase in chaseUnit: 0 while closing in on targetCol, 1 while closing in on the
	 * row held in entityState.
	 */
	public static byte[] entityDir;
	/**
	 * 0 while the second player entry aligns its column, 1 once it moves along the row; tickPhase
	 * moves it from 0 to 1.
	 */
	public static byte attackPhase;
	
	/**
	 * Index of the path entry that the unit is steering for, per level and unit; moveUnit wraps it
	 * at animFrameCounts.
	 */
	public static short[][] entityFlipped;
	/**
	 * tickPhase sets this to 512 for kind 0 and 1024 for kind 1 when it respawns a unit.
	 */
	public static short[] entitySpeed;
	/**
	 * Number of entries per path
	 */
	public static short[] animFrameCounts; 
	/**
	 * Start of each path in animDeltaX / animDeltaY
	 */
	public static short[] animStartIndex; 
	/**
	 * List of x coordinates
	 */
	public static byte[] animDeltaX;	
	/**
	 * List of y coordinates
	 */
	public static byte[] animDeltaY;
	/**
	 * Path flags; bit 6 set: entries are absolute tiles, else offsets from the start tile
	 */
	public static byte[] animFlags;
	
	/**
	 * Is loading image
	 */
	public static boolean isLoadingImage;

	/**
	 * Turned on, with bonusTimer = 6000, when pauseState 3 finishes.
	 */
	public static boolean bonusActive;
	public static int bonusTimer;

	/**
	 * Multiplied by 3 to index levelIndexMap.
	 */
	public static byte stage;
	/**
	 * Pixel size of one tile; every pixel-to-tile conversion divides by these, so they must be
	 * nonzero before any update or draw.
	 */
	public static int tileWidth;
	public static int tileHeight;

	/**
	 * Which of the two player entries (0 or 1) the units look for and measure their distance to.
	 */
	public static byte playerIndex;
	/**
	 * Player positions in fixed point; tickPhase moves entry 1 in pauseState 2, and updateEnemy
	 * measures its distance to the entry at playerIndex.
	 */
	public static int[] playerPixelX2 = {0, 0};
	public static int[] playerPixelY2 = {0, 0};
	/**
	 * Tile of each player entry, used by the sight and catch checks; tickPhase compares entry 1
	 * with the target tile but does not write it.
	 */
	public static byte[] playerCol = {0, 0};
	public static byte[] playerRow = {0, 0};
	/**
	 * animTimer[1] counts ticks 0..2 in pauseState 2, and the flashing pose in renderSprites draws
	 * frame 18 + (animTimer[1] >> 4).
	 */
	public static byte[] animTimer = {0, 0};
	/**
	 * chaseDirection[1] keeps the second entry moving once its column or row already matches: 1
	 * goes right and 0 goes up, while any other value goes left or down.
	 */
	public static byte[] chaseDirection = {0, 0};

	/**
	 * Advances pauseState by one tick and does nothing unless flags[0] and bossEnabled are both
	 * set. State 0 counts phaseTimer up and respawns units 1 and 2 each time it reaches 96. State
	 * 1 walks the player sideways and state 2 steers the second player entry. State 3 retires the
	 * units and starts the bonus.
	 */
	public static final void tickPhase(int tick)
	{
	  	if (flags[0] && bossEnabled)
	  	{
	  		if (pauseState == 0)
		  	{
		  		if (comboCounter == 0)
		  		{
		  			// This fires once, when comboThreshold is 3 (3 + 1 gives 4) and comboCounter
		  			// is 0. It loads the script and parks units 1 and 2 in mode 5, which
		  			// renderSprites skips. It also centres the player on its tile before the walk
		  			// of state 1 begins.
		  			int bb = comboThreshold + 1;
		  			if (bb == 4 && !flags[1])
	  				{	
	  					loadScript(levelIndexMap[(stage * 3) + 1]);
	  					flags[1] = true;

	  					playerFacing = 1;
	  					phaseTimer = 0;
	  					pauseState = 1;
						entityMode[currentLevel][1] = 5;
						entityMode[currentLevel][2] = 5;
	  					playerPixelX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
	  					playerPixelY = (playerTileY * tileHeight + (tileHeight / 2)) << 8;
	  					// Returning keeps the count below from also running in this tick.
	  					return;
	  				}
	  			}

		  		if (comboCounter == 0)
		  		{
					{
						// phaseTimer climbs by 4 per time step and drops back to 48 on reaching
						// 96, so after the first respawn the next one takes 48 / (4 * timeStep)
						// ticks, 12 when timeStep is 1.
						phaseTimer += 4 * GameCanvas2.timeStep;
						if (phaseTimer >= 96)
						{
	  						SoundPlayer.playClip(10, false);
							phaseTimer = 48;
							// A nonzero comboCounter sends later ticks to the branch that only
							// lowers phaseTimer; this method never clears it.
							comboCounter = 2;

							// Only units 1 and 2 are respawned; unit 0 is left as it is.
							for(int bombId = 1; bombId < 3; bombId++)
							{
								{
									entityMode[currentLevel][bombId] = 1;
									entityDir[bombId] = 0;
									// menuRows supplies the column and menuCols the row, so unit 1
									// starts at tile (2, 6) and unit 2 at (9, 6).
									entityCol[currentLevel][bombId] = menuRows[bombId - 1];
									entityRow[currentLevel][bombId] = menuCols[bombId - 1];
									// The shift binds after the additions, so this is the tile
									// centre in fixed point, the same value as the parenthesized
									// form used elsewhere.
									entityPosX[bombId] = entityCol[currentLevel][bombId] * tileWidth + (tileWidth / 2) << 8;
									entityPosY[bombId] = entityRow[currentLevel][bombId] * tileHeight + (tileHeight / 2) << 8;
									entityPhase[bombId] = 0;
									entityLife[bombId] = 0;
									entityState[bombId] = 0;
									targetCol[bombId] = 0;
									entityScreenX[bombId] = 0;

									// planMove runs before the kind below is written, so any read
									// of entityKind inside it still sees the value from before
									// this respawn.
									planMove(bombId, entityCol[currentLevel][bombId], entityRow[currentLevel][bombId]);

									// The kind alternates every four respawns: comboThreshold 0 to
									// 3 gives kind 0, 4 to 7 gives kind 1, and 8 to 11 gives kind
									// 0 again.
									entityKind[currentLevel][bombId] = (byte)((comboThreshold / 4) & 1);
									if (entityKind[currentLevel][bombId] == 0)
									{
										entitySpeed[bombId] = 512;
									}
									else
									{
										entitySpeed[bombId] = 4 * 256;
									}
								}
							}

							// Swap the unit images when the kind changes
							if (comboThreshold > 0)
							{
								// curA is the kind of the previous respawn and curB the kind of
								// this one; they differ only at comboThreshold 4, 8, 12 and so on.
								byte curA = (byte)(((comboThreshold - 1) / 4) & 1);
								byte curB = (byte)(((comboThreshold - 0) / 4) & 1);

								if (curA != curB)
								{
									isLoadingImage = true;
									// The old image is dropped and a collection is requested
									// before the new one is created, so the two are never held
									// together; isLoadingImage marks that gap. If createImage
									// throws, the IOException is ignored and slot 7 stays null.
									ImageCache.images[7] = null;
									System.gc();

									if (curB == (byte)0)
									{
										// Load images
										try
								        	{ImageCache.images[7] = Image.createImage("/E1.png");}
								        	catch (IOException e) {}
									}
									else
									{
										// Load images
										try
								        	{ImageCache.images[7] = Image.createImage("/E2.png");}
								        	catch (IOException e) {}
									}
									isLoadingImage = false;
								}
							}
							
							// Raised last, so the kind and image choices above use the value from
							// before this respawn.
							comboThreshold++;
						}
					}
				}
				else
				{
					// Below zero the timer is held at 0.
					phaseTimer -= 4 * GameCanvas2.timeStep;
					if (phaseTimer <= 0)
					{								
						phaseTimer = 0;
					}
				}
		  	}
		  	else if (pauseState == 1)
		  	{
		  		// Move player
		  		playerPixelX += (playerFacing << 1) << 8;
	  			// The player moves 2 pixels per tick along playerFacing (1 or -1), and its column
	  			// is checked only on every sixth tick, that is every 12 pixels; phaseTimer
	  			// therefore stays within 0..5 in this state.
	  			phaseTimer += 1;
	  			if (phaseTimer == 6)
	  			{
	  				phaseTimer = 0;
		  			// Columns 2, 6 and 9 are the stops. At 2 and 9 the facing is reversed so the
		  			// next walk heads back, while at 6 it is kept.
		  			int xr = ((playerPixelX >> 8) / tileWidth);
		  			int halfK = xr;

					if (halfK == 2 || halfK == 6 || halfK == 9)
					{
						pauseState = 0;
			  			if (halfK == 9)
						{
							playerFacing = -1;
						}
						else if (halfK == 2)
						{
							playerFacing = (byte)1;
						}
						phaseTimer = 0;
					}
				}
		  	}
		  	else if (pauseState == 2)
		  	{
	  			// playerFacing cycles through 0..3 every tick here, and renderSprites draws that
	  			// as a turning pose.
	  			playerFacing++;
	  			playerFacing &= 3;
	  					// rx and ry are the tile of the second player entry, taken from its
	  					// fixed-point position.
	  					int rx = ((playerPixelX2[1] >> 8) / tileWidth);
	  					int ry = ((playerPixelY2[1] >> 8) / tileHeight);
	  				int playerPixelX2A = 0;
	  				int playerPixelY2A = 0;
		  			if (attackPhase == 0)
		  			{
		  				// First, align horizontally by matching the current column
				    	if (targetColumn < rx)
				    	{
				    		chaseDirection[1] = (byte)3;
				    		playerPixelX2A = -1;
				    	}
				    	else if (targetColumn > rx)
				    	{
				    		chaseDirection[1] = (byte)1;
				    		playerPixelX2A = 1;
				    	}
				    	else
				    	{
		    				// column matches, so keep the current horizontal direction
				    		if (chaseDirection[1] == 1)
				    		{
				    			playerPixelX2A = 1;
				    		}
				    		else
				    		{
				    			playerPixelX2A = -1;
				    		}
				    	}
		  			}
				    else
				    {
				    	// Then align vertically by comparing the current row
				    	if (targetRow < ry)
				    	{
				    		chaseDirection[1] = (byte)0;
				    		playerPixelY2A = -1;
				    	}
				    	else if (targetRow > ry)
				    	{
				    		chaseDirection[1] = (byte)2;
				    		playerPixelY2A = 1;
				    	}
				    	else
				    	{
		    				// row matches, so keep the current vertical direction
				    		if (chaseDirection[1] == 0)
				    		{
				    			playerPixelY2A = -1;
				    		}
				    		else
				    		{
				    			playerPixelY2A = 1;
				    		}
				    	}
				    } 

				    // Each tick moves the entry 4 pixels along one axis only, since just one of
				    // the two deltas is nonzero.
				    playerPixelX2[1] += (playerPixelX2A << 2) << 8;
			    	playerPixelY2[1] += (playerPixelY2A << 2) << 8;
				    
					animTimer[1]++;
				    // Every third tick (12 pixels) the column is checked to switch to the row leg,
				    // and the tile entries are compared with the target.
				    if (animTimer[1] == 3)
				    {
				    	animTimer[1] = 0;

				    	int F = ((playerPixelX2[1] >> 8) / tileWidth);
				    	if (attackPhase == 0)
				    	{
					    	if (F == targetColumn)
					    	{
					    		attackPhase = 1;
					    	}
				    	}

				    	// Reaching the target tile activates the second entry and loads the next
				    	// script, but pauseState is not changed here.
				    	if (playerCol[1] == targetColumn && playerRow[1] == targetRow)
			  			{
			  				active[1] = true;
			  				loadScript(levelIndexMap[(stage * 3) + 2]);
			  				flags[2] = true;
			  			}
				    }
		  	}  	
		  	else if (pauseState == 3)
			{
				// From a timer of 0, three ticks (16, 32, 48) finish this state, and phaseTimer is
				// left at 32.
				phaseTimer += 16;
				if (phaseTimer >= 48)
				{
					phaseTimer = 32;

					// Units already in mode 3 or 4 keep their mode, so they are not put back into
					// mode 3.
					if (entityMode[currentLevel][1] != 4 && entityMode[currentLevel][1] != 3)
						entityMode[currentLevel][1] = 3;
					if (entityMode[currentLevel][2] != 4 && entityMode[currentLevel][2] != 3)
						entityMode[currentLevel][2] = 3;

					// Clearing bossEnabled stops tickPhase from doing anything more and also turns
					// off the player drawing in renderSprites.
					bossEnabled = false;
					pauseState = 0;

					bonusTimer = 6000;
					bonusActive = true;
				}
			}
	  	}
	}

	/**
	 * Advances a path-following unit by one tick. It works out the tile of its current path entry
	 * and steps 2 pixels toward it, rows first. It moves on to the next entry once a 6-tick check
	 * finds it on that tile. For kind 1 units it then looks for the player in a cone ahead.
	 */
	public static final void moveUnit(int bombId)
	{
		// Absolute paths use the entry at the current index directly as the target tile.
		if ((animFlags[entityTypeIndex[currentLevel][bombId]] & 64) != 0)
		{
			short cur = entityFlipped[currentLevel][bombId];
			short p = animStartIndex[entityTypeIndex[currentLevel][bombId]];
			targetCol[bombId] = (byte)animDeltaX[p + cur];
			entityState[bombId] = (byte)animDeltaY[p + cur];
		}
		else
		{
			short cur = entityFlipped[currentLevel][bombId];
			short p = animStartIndex[entityTypeIndex[currentLevel][bombId]];
			// Relative paths add the offsets of entries 0 through cur to the start tile, so the
			// do-while always adds at least entry 0. Example: start (3, 5) with offsets (1, 0) and
			// (0, 2), and cur 1, gives target (4, 7).
			int r = 0;
			targetCol[bombId] = entityCol[currentLevel][bombId];
			entityState[bombId] = entityRow[currentLevel][bombId];
			do
			{
				targetCol[bombId] += animDeltaX[p + r];
				entityState[bombId] += (byte)animDeltaY[p + r];
			}
			while (++r <= cur);
		}

		int dx = 0;
		int dy = 0;

		int cx = ((entityPosX[bombId] >> 8) / tileWidth);
		int cy = ((entityPosY[bombId] >> 8) / tileHeight);
		// The row is closed first, then the column; on the target tile the unit keeps going in its
		// current facing until the 6-tick check moves the path on.
		if (entityState[bombId] < cy)
		{
			entityTimer[bombId] = (byte)0;
			dx = 0;
			dy = -1;
		}
		else if (entityState[bombId] > cy)
		{
			entityTimer[bombId] = (byte)2;
			dx = 0;
			dy = 1;
		}
		else if (targetCol[bombId] < cx)
		{
			entityTimer[bombId] = (byte)3;
			dx = -1;
			dy = 0;
		}
		else if (targetCol[bombId] > cx)
		{
			entityTimer[bombId] = (byte)1;
			dx = 1;
			dy = 0;
		}
		else
		{
			dx = 0;
			dy = 0;
			if (entityTimer[bombId] == 0)
			{
				dy = -1;
			}
			else if (entityTimer[bombId] == 1)
			{
				dx = 1;
			}
			else if (entityTimer[bombId] == 2)
			{
				dy = 1;
			}
			else
			{
				dx = -1;
			}
		}

		{
			int speed = 2;
			entityPosX[bombId] += (dx * speed) << 8;
			entityPosY[bombId] += (dy * speed) << 8;
		}

		// stepped marks the tick on which the 6-tick counter rolled over; the tile and sight
		// checks happen only then.
		int stepped = 0;
		entityPhase[bombId]++;
		if (entityPhase[bombId] == 6)
		{
			stepped = 1;
			entityPhase[bombId] = 0;

			{
				cx = ((entityPosX[bombId] >> 8) / tileWidth);
				cy = ((entityPosY[bombId] >> 8) / tileHeight);

				// On the target tile the entry index moves on. At the end it wraps to 1 for
				// absolute paths and to 0 for relative ones, which restarts the offset sum from
				// the start tile.
				if (cx == targetCol[bombId] && cy == entityState[bombId])
				{
					entityFlipped[currentLevel][bombId]++;
					if (entityFlipped[currentLevel][bombId] == animFrameCounts[entityTypeIndex[currentLevel][bombId]])
					{
						if ((animFlags[entityTypeIndex[currentLevel][bombId]] & 64) != 0)
						{
							entityFlipped[currentLevel][bombId] = 1;
						}
						else
						{
							entityFlipped[currentLevel][bombId] = 0;
						}
					}
				}
			}
		}

		if (entityPhase[bombId] == 0 && entityKind[currentLevel][bombId] == 1 && stepped != 0)
		{
			// Detect if the player is within a 4-tile radius of the unit
			int dx1 = playerCol[(byte)playerIndex] - cx;
			// A squared tile distance up to 16 means within 4 tiles in a straight line: offsets
			// (3, 2) give 13 and pass, while (3, 3) give 18 and fail.
			int dy1 = playerRow[(byte)playerIndex] - cy;
			int dist = (dx1 * dx1) + (dy1 * dy1);

			if (dist <= (4 * 4))
			{
				// get the angle to the player from the unit
				int angle0 = computeAngle(dx1 << 12, dy1 << 12);
				// rotate by a quarter turn so the ranges below match the facings
				angle0 += 4 * 256;
				// The 0xFFF mask keeps the angle in 0..4095, so a full turn is 4096 and each
				// facing cone below spans 1024.
				angle0 &= 0xFFF;

				// determine if the player is within the quarter cone the unit is facing
				boolean ok = false;
				switch (entityTimer[bombId])
				{
					default: ok = false; break;
					case 0:
					{
						// facing up / angle3584 - angle512
						if (angle0 >= 3584 || angle0 < 512) { ok = true; }
					}
					break;

					case 1:
					{
						// facing right / angle512 - angle1536
						if (angle0 >= 512 && angle0 < 1536) { ok = true; }
					}
					break;

					case 2:
					{
						// facing down / angle1536 - angle2560
						if (angle0 >= 1536 && angle0 < 2560) { ok = true; }
					}
					break;

					case 3:
					{
						// facing left / angle2560 - angle 3584
						if (angle0 >= 2560 && angle0 < 3584) { ok = true; }
					}
					break;
				}

				// if the unit can see the player
				if (ok == true)
				{
					// only re-plan while fewer than two units are moving or catching
					int countMoving = 0;
					// The count includes this unit itself when its own mode is 1 or 2.
					for 
					(	int rowScan = 0; 
						rowScan < entityCounts[currentLevel]; 
						rowScan++
					)
					{
						int rowFlags = entityMode[currentLevel][rowScan];
						if 
						(	rowFlags == 1 
						|| 	rowFlags == 2
						)
						{
							countMoving++;
						}
					}

					if (countMoving < (2))
					{ 
						planMove(bombId, cx, cy);
					}
				}
			}
		}
	}

	/**
	 * Moves a unit toward the tile in targetCol and entityState at 2 pixels per tick, column first
	 * and then row, as tracked by entityDir. Every 6 ticks it checks its tile: reaching the column
	 * switches to the row leg, and reaching the whole tile resets the leg and calls planMove. For
	 * kind 1 units it then tests whether a player stands on the unit's tile or on the one in front
	 * of it.
	 */
	public static final void chaseUnit(int bombId)
	{
		int dx = 0;
		int dy = 0;
		int cx = ((entityPosX[bombId] >> 8) / tileWidth);
		int cy = ((entityPosY[bombId] >> 8) / tileHeight);
		if (entityDir[bombId] == 0)
		{
			// First move horizontally toward the target column
	    	if (targetCol[bombId] < cx)
	    	{
	    		entityTimer[bombId] = (byte)3;
	    		dx = -1;
	    	}
	    	else if (targetCol[bombId] > cx)
	    	{
	    		entityTimer[bombId] = (byte)1;
	    		dx = 1;
	    	}
	    	else
	    	{
				// column matches, so check which direction to continue
	    		if (entityTimer[bombId] == 1)
	    		{
	    			dx = 1;
	    		}
	    		else
	    		{
	    			dx = -1;
	    		}
	    	}
		}
		else
		{
			if (entityState[bombId] < cy)
	    	{
	    		entityTimer[bombId] = (byte)0;
	    		dx = 0;
	    		dy = -1;
	    	}
	    	else if (entityState[bombId] > cy)
	    	{
	    		entityTimer[bombId] = (byte)2;
	    		dx = 0;
	    		dy = 1;
	    	}
	    	else
	    	{
				// row matches, so check which direction to continue
	    		if (entityTimer[bombId] == 0)
	    		{
	    			dy = -1;
	    		}
	    		else
	    		{
	    			dy = 1;
	    		}
	    	}
		}

	    {
	    	int speed = 2;
	    	entityPosX[bombId] += (dx * speed) << 8;
    		entityPosY[bombId] += (dy * speed) << 8;
	    }

		entityPhase[bombId]++;
		if (entityPhase[bombId] == 6)
		{
			entityPhase[bombId] = 0;

		    int dx1 = ((entityPosX[bombId] >> 8) / tileWidth);
		    int dy1 = ((entityPosY[bombId] >> 8) / tileHeight);

		    // Only the column leg ends here; the row leg ends when the whole target tile is
		    // reached below.
		    if (entityDir[bombId] == 0 && dx1 == targetCol[bombId])
		    	entityDir[bombId] = 1;

		    if (dx1 == targetCol[bombId] && dy1 == entityState[bombId])
		    {
		    	entityDir[bombId] = 0;
		    	planMove(bombId, dx1, dy1);
		    	
			    // The tile in front comes from entityTimer, which can still hold a sideways facing
			    // on the tick the row leg begins.
			    if (entityKind[currentLevel][bombId] == 1)
			    {
					int cx1 = dx1;
					int cy1 = dy1;

					// Example: a unit on (4, 5) facing 1 checks (5, 5), and facing 0 checks (4,
					// 4).
					if (entityTimer[bombId] == 0)
					{
						cy1 = dy1 - 1;
					}
					else if (entityTimer[bombId] == 1)
					{
						cx1 = dx1 + 1;
					}
					else if (entityTimer[bombId] == 2)
					{
						cy1 = dy1 + 1;
					}
					else
					{
						cx1 = dx1 - 1;
					}

					// the unit caught a player on or in front of its tile
					if 
					(
						(cx1 == playerCol[(byte)0] && cy1 == playerRow[(byte)0]) ||
						(dx1 == playerCol[(byte)0] && dy1 == playerRow[(byte)0]) ||
						
						(active[1] && (cx1 == playerCol[(byte)1] && cy1 == playerRow[(byte)1])) ||
						(active[1] && (dx1 == playerCol[(byte)1] && dy1 == playerRow[(byte)1]))
					)
					{
						// Mode 2 makes renderSprites draw fixed frames for the facing instead of
						// walking frames; SoundPlayer.stopAll is called right after clip 7 is
						// started.
						entityMode[currentLevel][bombId] = 2;
						SoundPlayer.playClip(7, false);
						SoundPlayer.stopAll();
						return;
					}
			    }
		    }
		    else
		    {
			    // The same catch test runs on ticks that did not end on the target tile, without
			    // calling planMove.
			    if (entityKind[currentLevel][bombId] == 1)
			    {
					int cx1 = dx1;
					int cy1 = dy1;

					if (entityTimer[bombId] == 0)
					{
						cy1 = dy1 - 1;
					}
					else if (entityTimer[bombId] == 1)
					{
						cx1 = dx1 + 1;
					}
					else if (entityTimer[bombId] == 2)
					{
						cy1 = dy1 + 1;
					}
					else
					{
						cx1 = dx1 - 1;
					}

					// the unit caught a player on or in front of its tile
					if 
					(
						(cx1 == playerCol[(byte)0] && cy1 == playerRow[(byte)0]) ||
						(dx1 == playerCol[(byte)0] && dy1 == playerRow[(byte)0]) ||
						
						(active[1] && (cx1 == playerCol[(byte)1] && cy1 == playerRow[(byte)1])) ||
						(active[1] && (dx1 == playerCol[(byte)1] && dy1 == playerRow[(byte)1]))
					)
					{
						entityMode[currentLevel][bombId] = 2;
						SoundPlayer.playClip(7, false);
						SoundPlayer.stopAll();
					}
			    }
		    }
		}
	}

	/**
	 * Lowered by 192 for each hit in updateEnemy, after which checkGameOver is called.
	 */
	public static int health;
	/**
	 * Set to 20 on each hit.
	 */
	public static int blinkCounter;
	/**
	 * active[1] decides whether the second player entry counts in the catch checks; tickPhase sets
	 * it when that entry reaches its target.
	 */
	public static boolean[] active = {true, true};

	public static boolean hasKey;
	/**
	 * Together with flags[0] this enables tickPhase, and it also gates the player drawing in
	 * renderSprites.
	 */
	public static boolean bossEnabled;
	/**
	 * Tile that tickPhase centres playerPixelX/Y on, and where renderSprites draws the poses shown
	 * while the key is held.
	 */
	public static byte playerTileX;
	public static byte playerTileY;
	/**
	 * 1 or -1 while walking in pauseState 1, and 0..3 while turning in pauseState 2.
	 */
	public static byte playerFacing;
	public static byte comboCounter;
	/**
	 * Number of respawns done so far; it picks the unit kind and triggers the script load when it
	 * reaches 3.
	 */
	public static byte comboThreshold;
	public static byte pauseState;
	/**
	 * Player position in fixed point, which renderSprites draws from while the key is not held.
	 */
	public static int playerPixelX;
	public static int playerPixelY;
	/**
	 * A timer whose use depends on pauseState: it runs up to 96 in state 0, counts ticks 0..5 in
	 * state 1 and steps by 16 in state 3. renderSprites reads it as a frame source in each state.
	 */
	public static int phaseTimer;

	/**
	 * Turns a unit toward the chosen player and raises entityPhase by 4 per tick. When entityPhase
	 * reaches 32, after 8 ticks, the unit calls planMove, goes to mode 1 and is recentred on its
	 * tile, and it hits the player if the player is closer than 18 pixels.
	 */
	public static final void updateEnemy(int id)
	{
		int cx = ((entityPosX[id] >> 8) / tileWidth);
		int cy = ((entityPosY[id] >> 8) / tileHeight);

		// Facing is chosen by priority: a player above gives 0, else a player to the right gives
		// 1, else a player below gives 2, and anything else gives 3, including the same tile.
		if (cy > playerRow[(byte)playerIndex])
		    entityTimer[id] = (byte)0;
	    else if (cx < playerCol[(byte)playerIndex])
	    	entityTimer[id] = (byte)1;
	    else if (cy < playerRow[(byte)playerIndex])
	    	entityTimer[id] = (byte)2;
	    else
	    	entityTimer[id] = (byte)3;

		int speed = 4;
		// renderSprites shows the first mode 2 pose of a kind 1 unit while this is below 16 and
		// the second from 16 on, which takes four ticks.
		entityPhase[id] += speed;
		if (entityPhase[id] >= 32)
		{
		    planMove(id, cx, cy);

			entityMode[currentLevel][id] = 1;

			entityPhase[id] = 0;

			// Recentring puts the unit back on the tile grid before it resumes moving.
			entityPosX[id] = (cx * tileWidth + (tileWidth / 2)) << 8;
			entityPosY[id] = (cy * tileHeight + (tileHeight / 2)) << 8;
			
			int dx = playerPixelX2[(byte)playerIndex]-entityPosX[id];
			int dy = playerPixelY2[(byte)playerIndex]-entityPosY[id];

			// The difference is taken in fixed point and then shifted down to whole pixels,
			// rounding toward negative infinity.
			dx = dx>>8;
			dy = dy>>8;

			int len = dx * dx + dy * dy;
			// Example: offsets of 10 and 14 pixels give 296, which is under 324, so the player is
			// hit; 12 and 14 give 340 and miss.
			if (len < (18*18))
			{	
	  			// Damage the player
	  			health -= 192;
	  			{
	  				blinkCounter = (5 * 4);
	  				checkGameOver();
	  			}
			}
		}
	}

	/**
	 * Makes one addGlyph(1) call per visible sprite: the player first when bossEnabled is set,
	 * then each unit of the current level. The shared draw fields are written before each call, so
	 * each sprite's values must be complete before its call. Any exception ends the rest of this
	 * call's drawing silently.
	 */
	public static final void renderSprites()
	{
		try
		{
		{
			if (bossEnabled)
			{
				// With the key held and gameActive false, the player is drawn at the centre of
				// playerTileX/Y rather than at playerPixelX/Y.
				if (hasKey && gameActive == false)
				{
					if (opcode == (byte)9)
					{
						// phaseTimer >> 4 picks the frame: 0..15 gives sprite 20, 16..31 gives 19
						// and 32..47 gives 18, and from 48 on sprite 6 of image 7 is used.
						int curB = phaseTimer >> 4;
						if (curB <= 2)
						{
							cellWidth = 14;
							cellHeight = 23;
							animPhase = cellWidth >> 1;
							cellBottom = cellHeight;

							drawX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (playerTileY * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 2;
							spriteId = (2 - curB) + 18;
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
							animPhase = cellWidth >> 1;
							cellBottom = cellHeight;

							drawX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (playerTileY * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 7;
							spriteId = 6;

						}
					}
					else if (opcode == (byte)11)
					{
						int curB = phaseTimer >> 4;
						cellWidth = 15;
						cellHeight = 23;
						animPhase = cellWidth >> 1;
						cellBottom = cellHeight;

						drawX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
						drawY = curDepth = (playerTileY * tileHeight + (tileHeight / 2)) << 8;

						drawX -= cameraX;
						drawY -= cameraY;
						curImageIndex = 7;
						// The sequence runs 9, 10, 11 and then stays on 11.
						spriteId = 9 + (curB);
						if (spriteId > 11) spriteId = 11;
					}
					else
					{
						if (flashing)
						{
							cellWidth = 14;
							cellHeight = 23;
							animPhase = cellWidth >> 1;
							cellBottom = cellHeight;

							drawX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (playerTileY * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 2;
							spriteId = 18 + (animTimer[1] >> 4);
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
							animPhase = cellWidth >> 1;
							cellBottom = cellHeight;

							drawX = (playerTileX * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (playerTileY * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 7;
							spriteId = 6;
						}
					}
			
					addGlyph(1);
				}
				else
				{
					// blink while the blink counter runs
					int groundDetected = 0;
					// The player blinks only while entityLife[0] is nonzero and flags[1] is set,
					// and is then drawn when the counter modulo 4 is 0 or 1.
					if (entityLife[0] != 0 && flags[1])
					{
						if ((entityLife[0] % 4) < 2)
						{
							groundDetected = 1;
						}
					}
					else
					{
						groundDetected = 1;
					}


		{
			cellWidth = 15;
			cellHeight = 23;
			animPhase = cellWidth >> 1;
			cellBottom = cellHeight;
			
			curImageIndex = 5;
			
			if (pauseState == 0)
			{
				drawX = playerPixelX;
				drawY = curDepth = playerPixelY;
				drawX -= cameraX;
				drawY -= cameraY;
				int curB = phaseTimer >> 4;
				boolean ok = (curB == 0);
				if (ok)
				{
					spriteId = 6;
				}
				else
				{
					spriteId = GameCanvas2.min(2, curB);
					spriteId += 9;
				}
			}	
			else if (pauseState == 1)
			{
				drawX = playerPixelX;
				drawY = curDepth = playerPixelY;
				drawX -= cameraX;
				drawY -= cameraY;
				if (hasKey)
				{
					spriteId = 6;	
				}
				else
				{
					// Here phaseTimer stays within 0..5, matching the six entries of
					// animFrameTable, so 0..2 give sprite 3 and 3..5 give sprite 4; bit 13 mirrors
					// the sprite when walking left.
					spriteId = animFrameTable[phaseTimer];
					spriteId += 3;
					if (playerFacing == -1)
					{
						spriteId |= (1 << 13);
					}
				}
			}	
			else if (pauseState == 2)
			{
				drawX = playerPixelX;
				drawY = curDepth = playerPixelY;
				drawX -= cameraX;
				drawY -= cameraY;
				// The facing cycled by tickPhase becomes sprites 0, 3, 6 and a mirrored 3.
				if (playerFacing == 0)
				{
					spriteId = 0;
				}
				else if (playerFacing == 1)
				{
					spriteId = 3;
				}
				else if (playerFacing == 2)
				{
					spriteId = 6;
				}
				else 
				{
					spriteId = (1 << 13) | 3;
				}
			}	
			else
			{
				cellWidth = 14;
				cellHeight = 23;
				animPhase = cellWidth >> 1;
				cellBottom = cellHeight;
				
				drawX = playerPixelX;
				drawY = curDepth = playerPixelY;
				drawX -= cameraX;
				drawY -= cameraY;
				curImageIndex = 2;
				// In state 3, phaseTimer 16 gives sprite 19 and 32 gives 20.
				spriteId = 18 + (phaseTimer >> 4);
			}

		}
					



					if (groundDetected != 0)
						addGlyph(1);
				}   			
				
			}
		}

	    // Units in mode 4 or 5, and units of kind 2, are not drawn.
	    for (int bombId = 0; bombId < entityCounts[currentLevel]; bombId++)
	    {
			if (entityMode[currentLevel][bombId] != 4 && entityMode[currentLevel][bombId] != 5 && entityKind[currentLevel][bombId] != 2)
			{
				if (entityMode[currentLevel][bombId] == 3)
				{
					curImageIndex = 2;
					cellWidth = 14;
					cellHeight = 23;
					animPhase = cellWidth >> 1;
					cellBottom = cellHeight;

					drawX = entityPosX[bombId] - cameraX;
					drawY = curDepth = entityPosY[bombId];
					drawY -= cameraY;
					// Mode 3 units use frames from 21 on in image 2, advanced by entityPhase >> 4.
					spriteId = 21 + (entityPhase[bombId] >> 4);
					addGlyph(1);
				}
				else
				{
					{
						int groundDetected = 0;
						// A nonzero entityLife shows the unit only when the counter modulo 4 is
						// below 2.
						if (entityLife[bombId] == 0)
						{
							groundDetected = 1;
						}
						else
						{
							if ((entityLife[bombId] % 4) < 2)
							{
								groundDetected = 1;
							}
						}
					
						curImageIndex = 7;						
						// Kind 1 uses a cell 17 pixels wide; kind 0 and any other kind use 15.
						if (entityKind[currentLevel][bombId] == 0)
						{
							cellWidth = 15;
							cellHeight = 22;
						}
						else if (entityKind[currentLevel][bombId] == 1)
						{
							cellWidth = 17;
							cellHeight = 22;
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
						}

						animPhase = cellWidth >> 1;
						cellBottom = cellHeight;
								
						if (entityMode[currentLevel][bombId] == 2)
						{
							if (entityKind[currentLevel][bombId] == 0)
							{
								// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
								if (entityTimer[bombId] == 0)
								{
									spriteId = 0;
								}
								else if (entityTimer[bombId] == 1)
								{
									spriteId = 2;
								}
								else if (entityTimer[bombId] == 2)
								{
									spriteId = 4;
								}
								else if (entityTimer[bombId] == 3)
								{
									spriteId = (1 << 13) | 2;
								}
							}
							else
							{
								// Kind 1 switches to the second pose at entityPhase 16.
								int curB = GameCanvas2.min(1, (entityPhase[bombId] >> 4));
								if (curB == 0)
								{
									// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
									if (entityTimer[bombId] == 0)
									{
										spriteId = 0;
									}
									else if (entityTimer[bombId] == 1)
									{
										spriteId = 2;
									}
									else if (entityTimer[bombId] == 2)
									{
										spriteId = 4;
									}
									else if (entityTimer[bombId] == 3)
									{
										spriteId = (1 << 13) | 2;
									}
								}
								else
								{
									// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
									if (entityTimer[bombId] == 0)
									{
										spriteId = 6;
									}
									else if (entityTimer[bombId] == 1)
									{
										spriteId = 7;
									}
									else if (entityTimer[bombId] == 2)
									{
										spriteId = 8;
									}
									else if (entityTimer[bombId] == 3)
									{
										spriteId = (1 << 13) | 7;
									}
								}
							}
						}
						else
						{
							// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
							if (entityTimer[bombId] == 0)
							{
								// entityPhase stays within 0..5 while moveUnit or chaseUnit runs
								// the unit, which keeps this index inside animFrameTable; the
								// frame alternates between the base sprite and the next one every
								// 3 ticks.
								spriteId = 0 + animFrameTable[entityPhase[bombId]];
							}
							else if (entityTimer[bombId] == 1)
							{
								spriteId = 2 + animFrameTable[entityPhase[bombId]];
							}
							else if (entityTimer[bombId] == 2)
							{
								spriteId = 4 + animFrameTable[entityPhase[bombId]];
							}
							else if (entityTimer[bombId] == 3)
							{
								spriteId = (1 << 13) | (2 + animFrameTable[entityPhase[bombId]]);
							}
						}

						drawX = entityPosX[bombId] - cameraX;
						drawY = curDepth = entityPosY[bombId];
						drawY -= cameraY;

						if (groundDetected != 0)
							addGlyph(1);
					}
				}
			}
	    }
		}
		catch (Exception e) {}
	}
	/**
	 * Maps a 0..5 tick counter to a two-frame cycle, so callers must keep the index below 6.
	 */
	public static final byte[] animFrameTable = 
	{
		0, 0, 0,
		1, 1, 1,
	};
	/**
	 * Camera offset in the same fixed point as positions, taken off every drawX and drawY.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Selects the row of every per-level table, such as entityMode and entityCol.
	 */
	public static byte currentLevel;
	/**
	 * Indexed by unit number minus 1.
	 */
	public static final byte[] menuRows = {2, 9};
	public static final byte[] menuCols = {6, 6};
}
