/*
 * Holds the whole game state as static arrays indexed by the current level and a slot number, and
 * advances that state one frame at a time. Timed shots and missiles are spawned from 8-step bit
 * patterns and moved along one row. Blocks animate, reveal and are picked up, the player's two
 * held projectiles advance, and contact damage is applied. Every hit test compares tile
 * coordinates with playerCol/playerRow at playerIndex, and damage always requires blinkCounter to
 * be zero before calling checkGameOver. collisionMap is a grid of direction bits that these
 * methods both read and overwrite, so all level arrays and the tile sizes must be set before any
 * update runs.
 */
package unnamed;

public final class GameWorld {

	public static long lastTime = 0L;

	public static boolean[][]	constIsKnown;

	// enemy and NPC arrays
	public static short[] enemyTileX;
	public static short[] enemyTileY;
	public static short[] enemyFrame;
	public static short[] enemyHealthA;
	public static byte[]  enemyKind;
	public static short[] enemyAnimTimer;

	public static short[] colors;

	// transient render state used by drawSprites()
	public static int	spriteId;
	public static int	drawX;
	public static int	drawY;
	public static int curDepth;
	public static int	cellWidth;
	public static int	cellHeight;
	public static int	animPhase;
	public static int	cellBottom;
	public static byte	curImageIndex;

	// per-player countdown timers
	public static byte[] countdowns = { 0, 0 };

	/**
	 * Gates the respawn of the refill item in tickGame and the combo countdown in updateEnemies.
	 */
	public static boolean	gameActive;

	// scripted-event progress flags
	public static boolean[]	flags	= { false, false, false, false };

	// event script stream
	public static byte[]  scriptBytes;
	/**
	 * tickGame sets this to a column beside player 0 (one left if the column is above 2, else one
	 * right), and targetRow to player 0's row, when the eighth contact switches pauseState to 2.
	 */
	public static byte	argA;
	public static byte	targetRow;

	// event script index: [stage*3 + phase] -> script number
	public static byte[] levelIndexMap	= { 0, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13 };

	/**
	 * Per-level number of action slots, which bounds every loop over actionTypes and actionActive;
	 * types 2, 4 and 5 are the ones acted on here.
	 */
	public static byte[]	constantCount;
	public static byte[][]  actionTypes;
	public static boolean[][] actionActive;

	// trigger conditions
	public static boolean[] hasGroundAlarm;
	/**
	 * Set for a level once every entityBlocked entity has reached mode 4; activateSpawns then
	 * enables that level's type-2 actions.
	 */
	public static boolean[] activeFlags;

	/**
	 * Bounds levelStarts/levelEnds, which hold fixed-point pixel positions (shifted left by 8)
	 * whose collision tiles tickGame clears when the goal countdown ends.
	 */
	public static byte[] enemyCounts;
	public static int[][] levelStarts;
	public static int[][] levelEnds;

	// lighting/power
	public static byte	brightness;
	/**
	 * Becomes 1 when the goal countdown ends; tickGame then adds 8 to brightness per call and sets
	 * 2 once it reaches 32, for example 0, 8, 16, 24, 32 over four calls.
	 */
	public static byte	powerState;

	// enemies / entities
	public static byte[] entityCounts;
	/**
	 * Kind 2 uses playerPixelX/Y instead of its own position, and each kind deals different
	 * contact damage in updateEnemies.
	 */
	public static byte[][] entityKind;
	/**
	 * Mode 0, 1 and 2 select the move routine; 3 advances entityPhase until the entity turns into
	 * 4; 3, 4 and 5 are ignored by contact and projectile checks.
	 */
	public static byte[][] entityMode;
	public static byte[] entityPhase;
	/**
	 * Hit cooldown: set to 10 after a projectile hit and reduced by Engine.timeStep; while nonzero
	 * the entity neither moves nor takes projectile damage.
	 */
	public static byte[] entityLife;
	public static int[] entityPosX;
	public static int[] entityPosY;
	/**
	 * 1 when player 1 already stands on column argA at the moment pauseState becomes 2, else 0.
	 */
	public static byte	attackPhase;
	/**
	 * Reduced by 256 or 172 per projectile hit depending on pressSide; at zero or below the entity
	 * is switched to mode 3.
	 */
	public static short[] entitySpeed;
	/**
	 * Marks the entities counted by the all-defeated check in updateEnemies.
	 */
	public static boolean[][] entityBlocked;

	// passable tiles for shots
	public static byte[] hazardCount;
	/**
	 * With hazardY, lists tiles where a wall bit does not stop shots, missiles or projectiles.
	 */
	public static byte[][] hazardX;
	public static byte[][] hazardY;

	// block objects
	public static byte[] blockCount;
	public static byte[][] blockX;
	public static byte[][] blockY;
	/**
	 * Type 0 restores health, types 1 to 7 raise a flags5 counter and type 8 refills countdowns.
	 */
	public static byte[][] blockTypes;
	/**
	 * blockTimers and blockHit are indexed by slot only, unlike the other block arrays, which also
	 * take the level.
	 */
	public static byte[] blockTimers;
	public static boolean[][] blockActive;
	public static boolean[] blockHit;
	/**
	 * Set once the hit animation finishes; only done blocks can be picked up.
	 */
	public static boolean[][] itemDone;

	// missile launchers
	public static byte[] waypointCount;
	/**
	 * Two missile slots per launcher, at launcher*2 and launcher*2+1.
	 */
	public static boolean[] missileActive;
	/**
	 * Per launcher: arithA is the spawn column, arithB the fixed row, arithC an 8-bit firing
	 * pattern, arithSign the direction (+1 or -1) and arithIndex the reload period in frameDelta
	 * units.
	 */
	public static byte[][] arithA;
	public static byte[][] arithB;
	public static byte[][] arithC;
	/**
	 * Pattern step 0 to 7, choosing which bit of arithC decides whether a missile spawns.
	 */
	public static byte[] missileFrame;
	public static byte[][] arithSign;
	/**
	 * Fixed-point pixel X (shifted left by 8); the Y coordinate is always the launcher's row.
	 */
	public static int[] missilePosX;
	public static int[] missileTimer;
	public static int[][] arithIndex;

	// shot launchers
	public static byte[] cmpCount;
	/**
	 * Shot slots laid out like the missile slots, with cmpA/cmpB/cmpC/cmpSign/cmpIndex in the same
	 * roles as the arith arrays.
	 */
	public static boolean[] npcVisited;
	public static byte[][] cmpA;
	public static byte[][] cmpB;
	public static byte[][] cmpC;
	public static byte[] npcState;
	public static byte[][] cmpSign;
	public static int[] npcX;
	public static int[] npcTimer;
	public static int[][] cmpIndex;

	// boss position/config
	public static byte	bossStage;
	/**
	 * tryBomb requires the player to stand one row below (bossTileX, bossTileY) on level
	 * bossStage.
	 */
	public static byte	bossTileX;
	public static byte	bossTileY;

	// player projectile state
	public static boolean[]	keyHeld		= { false, false };
	/**
	 * Each side's projectile keeps a target point, which is drawn, and a start point, which is
	 * collision-tested; both move 2304 (9 pixels in fixed point) per tickGame along pressDir.
	 */
	public static int[] pressTargetX	= { 0, 0 };
	public static int[] pressTargetY	= { 0, 0 };
	public static int[] pressStartX	= { 0, 0 };
	public static int[] pressStartY	= { 0, 0 };
	public static int[] pressDirX	= { 0, 0 };
	public static int[] pressDirY	= { 0, 0 };
	/**
	 * 0 gives the short sprite and 256 damage per hit; any other value gives the long sprite and
	 * 172 damage.
	 */
	public static byte[] pressSide	= { 0, 0 };

	// gameplay state
	public static boolean	gameOver;
	/**
	 * While set, bonusTimer reaching zero or below sets health to 0 and ends the game.
	 */
	public static boolean	bonusActive;
	public static boolean	hasGoal;
	public static int bonusTimer;
	public static short	countdownTicks;
	/**
	 * Selects which flags5 counter tryBomb needs and the levelIndexMap row, using stage*3 plus a
	 * phase.
	 */
	public static byte	stage;
	/**
	 * Half-resolution map read at (row>>1)*(mapWidth>>1)+(col>>1); a value of 21 lets projectiles
	 * pass wall bits.
	 */
	public static byte[] tileMap;
	/**
	 * Full-resolution direction bits 1, 2, 4 and 8 per tile, indexed row*mapWidth+col; 15 sets all
	 * four and 0 clears the tile.
	 */
	public static byte[] collisionMap;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static byte	playerIndex;
	public static byte[] playerCol	= new byte[2];
	public static byte[] playerRow	= new byte[2];
	/**
	 * Items cap it at 768; hits remove 64, 128 or 192.
	 */
	public static int health;
	/**
	 * Set to 20 after any hit; all damage code requires it to be zero first.
	 */
	public static int blinkCounter;
	public static int gameOverTimer;
	/**
	 * Required for picking up items and for the stage 4 to 6 triggers in tryBomb.
	 */
	public static boolean	fireHeld;
	public static boolean	dead;
	public static boolean	advancePending;
	public static boolean	bossEnabled;
	public static boolean	hasSpecial;
	/**
	 * Decremented as each entity finishes mode 3; reaching zero with comboThreshold at 4 or more
	 * sets pauseState to 1.
	 */
	public static byte	comboCounter;
	public static byte	comboThreshold;

	// camera / pause state
	public static byte	pauseState;
	/**
	 * Counts projectile contacts with a kind-2 entity; the eighth resets it and sets pauseState to
	 * 2.
	 */
	public static byte	phaseTicks;
	/**
	 * Fixed-point pixel position, used as the position of kind-2 entities.
	 */
	public static int playerPixelX;
	public static int playerPixelY;
	public static int phaseTimer;
	public static int cameraX;
	public static int cameraY2;
	/**
	 * Set to the group index (0 to 4) of the first collectible picked while all flags5 counters
	 * are zero.
	 */
	public static int animFrame;

	// current level index
	public static byte	currentLevel;
	
	/**
	 * Pickup counters: [0] for types 1 to 3 and [1] to [4] for types 4 to 7; tryBomb checks one of
	 * them per stage.
	 */
	public static byte[] flags5 = { 0, 0, 0, 0, 0 };

	/**
	 * Runs per frame over the current level's active blocks: hit blocks advance their timer until
	 * done, and a done block is picked up when fireHeld is set and the player stands on its tile.
	 */
	public static final void collectItems() {
		for (int i = 0; i < blockCount[currentLevel]; i++) {
			if (!blockActive[currentLevel][i])
				continue;

			// blocks that were hit but are not finished yet animate
			if (blockHit[i] && !itemDone[currentLevel][i]) {
				// At 16 per time step a timer from 0 reaches 96 after six calls with timeStep 1;
				// the block is then done and its tile loses all collision bits.
				blockTimers[i] += 16 * Engine.timeStep;
				if (blockTimers[i] >= 96) {
					blockHit[i] = true;
					itemDone[currentLevel][i] = true;
					blockTimers[i] = 64;
					// clear the block's collision tile
					byte tx = blockX[currentLevel][i];
					byte ty = blockY[currentLevel][i];
					collisionMap[ty * mapWidth + tx] = 0;
				}
				continue;
			}

			// item blocks that are done: check for pickup
			if (itemDone[currentLevel][i] && fireHeld) {
				byte tx = blockX[currentLevel][i];
				byte ty = blockY[currentLevel][i];
				// player walks onto the item tile
				if (playerCol[playerIndex] == tx
						&& playerRow[playerIndex] == ty) {
					// Deactivated before the effect is applied, so a block is collected only once.
					blockActive[currentLevel][i] = false;
					switch (blockTypes[currentLevel][i]) {
					case 0: // restores health
						// For example 640 + 256 = 896, clamped to 768.
						health += 256;
						if (health > 768)
							health = 768;
						SoundPlayer.playClip(4, false);
						break;
					case 1:
					case 2:
					case 3:
						if (flags5[0] == 0 && flags5[1] == 0 && flags5[2] == 0 && flags5[3] == 0 && flags5[4] == 0) {
							animFrame = 0;
						}
						flags5[0] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 4:
						if (flags5[0] == 0 && flags5[1] == 0 && flags5[2] == 0 && flags5[3] == 0 && flags5[4] == 0) {
							animFrame = 1;
						}
						flags5[1] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 5:
						if (flags5[0] == 0 && flags5[1] == 0 && flags5[2] == 0 && flags5[3] == 0 && flags5[4] == 0) {
							animFrame = 2;
						}
						flags5[2] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 6:
						if (flags5[0] == 0 && flags5[1] == 0 && flags5[2] == 0 && flags5[3] == 0 && flags5[4] == 0) {
							animFrame = 3;
						}
						flags5[3] += 1;
						SoundPlayer.playClip(4, false);
						// In stages 4 and 5 this also loads a script; stage 4 uses
						// levelIndexMap[13].
						if (stage >= 4 && stage <= 5) {
							loadScript(levelIndexMap[stage * 3+1]);
						}
						break;
					case 7:
						if (flags5[0] == 0 && flags5[1] == 0 && flags5[2] == 0 && flags5[3] == 0 && flags5[4] == 0) {
							animFrame = 4;
						}
						flags5[4] += 1;
						SoundPlayer.playClip(4, false);	
						break;
					case 8: // refills the player's counter
						// For example 25 + 10 = 35, clamped to 30.
						countdowns[playerIndex] += 10;
						if (countdowns[playerIndex] > 30)
							countdowns[playerIndex] = 30;
						SoundPlayer.playClip(4, false);
						break;
					}
				}
			}
		}
	}

	/**
	 * For each shot launcher, counts down its reload timer; on expiry it may spawn a shot from its
	 * bit pattern, then it moves live shots along the launcher's row and tests walls and the
	 * player.
	 */
	public static final void updateShots() {
		for (int idx = 0; idx < cmpCount[currentLevel]; idx++) {
			npcTimer[idx] -= Engine.frameDelta;
			if (npcTimer[idx] <= 0) {
				// The reload restarts from the per-launcher period, so one pattern step passes per
				// period.
				npcTimer[idx] = cmpIndex[currentLevel][idx];

				// fire a shot when the pattern bit for this phase is set
				if ((cmpC[currentLevel][idx] & (1 << npcState[idx])) != 0) {
					// At most two shots per launcher are alive; if both slots are busy, this
					// step's shot is skipped.
					for (int k = 0; k < 2; k++) {
						if (!npcVisited[idx * 2 + k]) {
							npcVisited[idx * 2 + k] = true;
							npcX[idx * 2 + k] = (cmpA[currentLevel][idx]
									* tileWidth + tileWidth / 2) << 8;
							SoundPlayer.playClip(0, false);
							break;
						}
					}
				}
				// Wraps the step to 0 to 7, so cmpC repeats every eight reloads.
				npcState[idx]++;
				npcState[idx] &= 7;
			}

			for (int k = 0; k < 2; k++) {
				if (npcVisited[idx * 2 + k]) {
					// 768 per time step is 3 pixels in fixed point, signed by the launcher
					// direction.
					npcX[idx * 2 + k] += cmpSign[currentLevel][idx]
							* 768 * Engine.timeStep;
					int bulletTileX = (npcX[idx * 2 + k] >> 8) / tileWidth;
					int bulletTileY = cmpB[currentLevel][idx];
					byte moveDir = cmpSign[currentLevel][idx];
					// While still inside the launcher's own column, the shot skips wall and player
					// tests.
					if (bulletTileX != cmpA[currentLevel][idx]) {
						if (bulletTileX < 0 || bulletTileX >= mapWidth
								|| bulletTileY < 0 || bulletTileY >= mapHeight) {
							npcVisited[idx * 2 + k] = false;
						} else if ((moveDir > 0 && (collisionMap[bulletTileY
								* mapWidth + bulletTileX]
								& 8) != 0)
								|| (moveDir < 0 && (collisionMap[bulletTileY
										* mapWidth + bulletTileX]
										& 4) != 0)) {
							// wall hit
							boolean found = false;
							// A wall bit does not stop the shot on a listed hazard tile.
							for (int h = 0; h < hazardCount[currentLevel]; h++) {
								if (bulletTileX == hazardX[currentLevel][h]
										&& bulletTileY == hazardY[currentLevel][h]) {
									found = true;
								}
							}
							if (!found) {
								npcVisited[idx * 2 + k] = false;
							}
						}
						// player hit check
						if (bulletTileX == playerCol[playerIndex]
								&& bulletTileY == playerRow[playerIndex]) {
							// The shot stays alive after hitting; only blinkCounter limits repeat
							// damage.
							if (blinkCounter == 0) {
								health -= 128;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same scheme as updateShots at twice the speed (1536 per time step) and 64 damage, except
	 * that a missile is removed when it hits the player.
	 */
	public static final void updateMissiles() {
		for (int idx = 0; idx < waypointCount[currentLevel]; idx++) {
			missileTimer[idx] -= Engine.frameDelta;
			if (missileTimer[idx] <= 0) {
				missileTimer[idx] = arithIndex[currentLevel][idx];
				// spawn a missile when the pattern bit for this phase is set
				if ((arithC[currentLevel][idx] & (1 << missileFrame[idx])) != 0) {
					for (int k = 0; k < 2; k++) {
						if (!missileActive[idx * 2 + k]) {
							missileActive[idx * 2 + k] = true;
							missilePosX[idx * 2 + k] = (arithA[currentLevel][idx]
									* tileWidth + tileWidth / 2) << 8;
							SoundPlayer.playClip(1, false);
							break;
						}
					}
				}
				missileFrame[idx]++;
				missileFrame[idx] &= 7;
			}

			for (int j = 0; j < 2; j++) {
				if (missileActive[idx * 2 + j]) {
					missilePosX[idx * 2 + j] += arithSign[currentLevel][idx]
							* 1536 * Engine.timeStep;
					int mx = (missilePosX[idx * 2 + j] >> 8) / tileWidth;
					int my = arithB[currentLevel][idx];
					byte dir = arithSign[currentLevel][idx];
					if (mx != arithA[currentLevel][idx]) {
						// wall collision
						if (mx < 0 || mx >= mapWidth || my < 0
								|| my >= mapHeight) {
							missileActive[idx * 2 + j] = false;
						} else if ((dir > 0 && (collisionMap[my * mapWidth + mx]
								& 8) != 0)
								|| (dir < 0 && (collisionMap[my * mapWidth + mx]
										& 4) != 0)) {
							boolean found = false;
							for (int h = 0; h < hazardCount[currentLevel]; h++) {
								if (mx == hazardX[currentLevel][h]
										&& my == hazardY[currentLevel][h]) {
									found = true;
								}
							}
							if (!found) {
								missileActive[idx * 2 + j] = false;
							}
						}
						// player hit
						if (mx == playerCol[playerIndex]
								&& my == playerRow[playerIndex]) {
							if (blinkCounter == 0) {
								missileActive[idx * 2 + j] = false;
								health -= 64;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Per-tick rules: respawns the refill item, ramps brightness, ends the bonus and goal timers,
	 * then advances both held projectiles and stops them on walls or entities.
	 */
	public static final void tickGame() {
		// respawn a refill item when the first player's counter runs low
		if (gameActive) {
			// Block slot 0 is reused for the refill item and placed in the quadrant away from
			// player 0, for example column 8 and row 3 give tile (1, 10).
			if (countdowns[0] < 10 && !blockActive[currentLevel][0]) {
				int tx;
				if (playerCol[0] > 6)
					tx = 1;
				else
					tx = 10;
				int ty;
				if (playerRow[0] > 6)
					ty = 2;
				else
					ty = 10;
				// All four bits block the tile until the item is collected.
				collisionMap[ty * mapWidth + tx] = 15;
				blockActive[currentLevel][0] = true;
				blockTypes[currentLevel][0] = 8;
				blockHit[0] = false;
				itemDone[currentLevel][0] = false;
				blockX[currentLevel][0] = (byte) tx;
				blockY[currentLevel][0] = (byte) ty;
				blockTimers[0] = 0;
			}
		}
		if (powerState == 1) {
			brightness += 8;
			if (brightness >= 32) {
				brightness = 32;
				powerState = 2;
			}
		}
		// bonusActive is cleared so this fires once.
		if (bonusActive && bonusTimer <= 0) {
			health = 0;
			checkGameOver();
			bonusActive = false;
		}
		// Ending the goal disables type-5 actions, starts the brightness ramp and opens the listed
		// tiles.
		if (hasGoal && !bonusActive && countdownTicks <= 0) {
			hasGoal = false;
			// deactivate type-5 actions
			for (int i = 0; i < constantCount[currentLevel]; i++) {
				if (actionTypes[currentLevel][i] == 5) {
					actionActive[currentLevel][i] = false;
				}
			}
			powerState = 1;
			brightness = 0;
			// clear the collision tiles under these positions
			for (int i = 0; i < enemyCounts[currentLevel]; i++) {
				int col = (levelStarts[currentLevel][i] >> 8) / tileWidth;
				int row = (levelEnds[currentLevel][i] >> 8) / tileHeight;
				collisionMap[row * mapWidth + col] = 0;
			}
		}

		for (int side = 0; side < 2; side++) {
			if (!keyHeld[side])
				continue;

			pressTargetX[side] += 2304 * pressDirX[side];
			pressTargetY[side] += 2304 * pressDirY[side];
			pressStartX[side] += 2304 * pressDirX[side];
			pressStartY[side] += 2304 * pressDirY[side];

			// Picks the collisionMap bit for the direction of travel: 2 up, 1 down, 8 left and 4
			// right.
			int dirMask;
			if (pressDirY[side] == -1)
				dirMask = 2;
			else if (pressDirY[side] == 1)
				dirMask = 1;
			else if (pressDirX[side] == -1)
				dirMask = 8;
			else
				dirMask = 4;

			// stop at wall
			int tileCol = (pressStartX[side] >> 8) / tileWidth;
			int tileRow = (pressStartY[side] >> 8) / tileHeight;
			// Leaving the map always stops the projectile; a wall bit stops it unless the
			// half-resolution tile is 21 or the tile is a hazard.
			if (tileCol < 0 || tileCol >= mapWidth || tileRow < 0
					|| tileRow >= mapHeight) {
				keyHeld[side] = false;
			} else if ((collisionMap[tileRow * mapWidth + tileCol]
					& dirMask) != 0) {
				byte tt = tileMap[(tileRow >> 1) * (mapWidth >> 1)
						+ (tileCol >> 1)];
				if (tt != 21) {
					boolean onHazard = false;
					for (int h = 0; h < hazardCount[currentLevel]; h++) {
						if (tileCol == hazardX[currentLevel][h]
								&& tileRow == hazardY[currentLevel][h]) {
							onHazard = true;
							break;
						}
					}
					if (!onHazard)
						keyHeld[side] = false;
				}
			}

			// stop at entity
			if (keyHeld[side]) {
				// Entities in modes 3, 4 and 5 are passed through.
				for (int idx = 0; idx < entityCounts[currentLevel]; idx++) {
					if (entityMode[currentLevel][idx] == 4
							|| entityMode[currentLevel][idx] == 3
							|| entityMode[currentLevel][idx] == 5)
						continue;

					int dx, dy;
					if (entityKind[currentLevel][idx] == 2) {
						dx = playerPixelX - pressStartX[side];
						dy = playerPixelY - pressStartY[side];
					} else {
						dx = entityPosX[idx] - pressStartX[side];
						dy = entityPosY[idx] - pressStartY[side];
					}
					// Contact means both axis offsets are under 6 whole pixels after dropping the
					// fraction.
					if ((pressDirX[side] == 0 && Engine.abs(dy >> 8) < 6 && Engine.abs(dx >> 8) < 6)
							|| (pressDirY[side] == 0 && Engine.abs(dx >> 8) < 6 && Engine.abs(dy >> 8) < 6)) {
						// A kind-2 entity only stops the projectile when flags[1] is set and
						// pauseState is below 2.
						if (entityKind[currentLevel][idx] != 2
								|| (entityKind[currentLevel][idx] == 2
										&& flags[1] && pauseState < 2)) {
							keyHeld[side] = false;

							// Damage is applied only when the cooldown is zero, so one contact
							// cannot hit twice within the cooldown.
							if (entityLife[idx] == 0) {
								if (pressSide[side] == 0) {
									entitySpeed[idx] -= 256;
								} else {
									entitySpeed[idx] -= 172;
								}
								entityLife[idx] = 10;
							}
							if (entitySpeed[idx] <= 0) {
								entitySpeed[idx] = 0;
								entityMode[currentLevel][idx] = 3;
								entityLife[idx] = 0;
								entityPhase[idx] = 0;
								SoundPlayer.playClip(9, false);
							}
						}
						if (entityKind[currentLevel][idx] == 2 && flags[1]
								&& pauseState < 2) {
							// The eighth such contact forces entities 1 and 2 into mode 3 unless
							// they are already in mode 3 or 4.
							if (++phaseTicks == 8) {
								phaseTicks = 0;
								pauseState = 2;
								if (entityMode[currentLevel][1] != 4
										&& entityMode[currentLevel][1] != 3)
									entityMode[currentLevel][1] = 3;
								if (entityMode[currentLevel][2] != 4
										&& entityMode[currentLevel][2] != 3)
									entityMode[currentLevel][2] = 3;

								if (playerCol[0] > 2) {
									argA = (byte) (playerCol[0] - 1);
								} else {
									argA = (byte) (playerCol[0] + 1);
								}
								targetRow = playerRow[0];
								if (playerCol[1] == argA) {
									attackPhase = 1;
								} else {
									attackPhase = 0;
								}
							}
						}
						// Stops the entity scan once this projectile has been stopped.
						if (!keyHeld[side])
							break;
					}
				}
			}
		}
	}

	/**
	 * For each held projectile, chooses sprite, cell size and half sizes from pressSide and
	 * direction, moves side 1 one pixel across its path, converts to screen space with the camera,
	 * then calls addGlyph(1).
	 */
	public static final void drawSprites() {
		for (int side = 0; side < 2; side++) {
			if (!keyHeld[side]) {
				continue;
			}
			for (int pass = 0; pass < 2; pass++) {
				drawX = pressTargetX[side];
				drawY = pressTargetY[side];
				curDepth = drawY;
				curImageIndex = 1;
				if (pressSide[side] == 0) {
					if (pressDirY[side] == -1 || pressDirY[side] == 1) {
						cellWidth = 1;
						cellHeight = 2;
						if (pressDirY[side] == -1) {
							spriteId = 500;
						} else {
							spriteId = 464;
						}
						drawX += (side << 8);
					} else if (pressDirX[side] == -1 || pressDirX[side] == 1) {
						cellWidth = 2;
						cellHeight = 1;
						if (pressDirX[side] == -1) {
							spriteId = 568;
						} else {
							spriteId = 569;
						}
						drawY += (side << 8);
					}
					// Half extents, for example a 4-by-1 sprite gives 2 and 0.
					animPhase = cellWidth >> 1;
					cellBottom = cellHeight >> 1;
				} else {
					if (pressDirY[side] == -1 || pressDirY[side] == 1) {
						cellWidth = 1;
						cellHeight = 4;
						if (pressDirY[side] == -1) {
							spriteId = 249;
						} else {
							spriteId = 231;
						}
						drawX += (side << 8);
					} else if (pressDirX[side] == -1 || pressDirX[side] == 1) {
						cellWidth = 4;
						cellHeight = 1;
						if (pressDirX[side] == -1) {
							spriteId = 348;
						} else {
							spriteId = 349;
						}
						drawY += (side << 8);
					}
					animPhase = cellWidth >> 1;
					cellBottom = cellHeight >> 1;
				}
				drawX -= cameraX;
				drawY -= cameraY2;
				addGlyph(1);
			}
		}
	}

	/**
	 * Loads the stage's closing script when its pickup counter is nonzero, for example stage 0
	 * with flags5[1] loads levelIndexMap[2]; stages 4 and 5 also need the player below the boss
	 * tile.
	 */
	public static final void tryBomb() {
		if (stage == 0) {
			if (flags5[1] != 0) {
				loadScript(levelIndexMap[stage * 3+2]);
				advancePending = true;
				return;
			}
		} else if (stage >= 1 && stage <= 3) {
			if (flags5[2] != 0) {
				loadScript(levelIndexMap[stage * 3+2]);
				advancePending = true;
				return;
			}
		} else if (stage >= 4 && stage <= 5) {
			if (flags5[3] != 0) {
				if (bossStage == currentLevel && fireHeld) {
					byte tx = bossTileX;
					int ty = bossTileY;
					ty += 1;
					if (playerCol[playerIndex] == tx
							&& playerRow[playerIndex] == ty) {
						loadScript(levelIndexMap[stage * 3+2]);
						advancePending = true;
						return;
					}		
				}
			}
		} else if (stage == 6) {
			if (hasSpecial) {
				if (currentLevel == 0) {
					if (fireHeld && playerCol[playerIndex] <= 13) {
						if (!flags[3]) {
							// Stage 6 uses levelIndexMap[21], and flags[3] keeps it from loading
							// again.
							loadScript(levelIndexMap[stage * 3 + 3]);
							flags[3] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Any health at or below zero is clamped to zero and sets dead and gameOver; every damage site
	 * calls this after subtracting.
	 */
	public static final void checkGameOver() {
		if (health <= 0) {
			health = 0;
			dead = true;
			gameOverTimer = 0;
			gameOver = true;
			SoundPlayer.playClip(11, false);
		}
	}

	/**
	 * Enables type-4 actions while hasGroundAlarm is set and type-2 actions while activeFlags is
	 * set, for the current level only.
	 */
	public static final void activateSpawns() {
		for (int idx = 0; idx < constantCount[currentLevel]; idx++) {
			if (actionTypes[currentLevel][idx] == 4
					&& !actionActive[currentLevel][idx] && hasGroundAlarm[currentLevel]) {
				actionActive[currentLevel][idx] = true;
			}
			if (actionTypes[currentLevel][idx] == 2
					&& !actionActive[currentLevel][idx]
							&& activeFlags[currentLevel]) {
				actionActive[currentLevel][idx] = true;
			}
		}
	}

	/**
	 * For each entity, applies contact damage when it shares the player's tile, then either runs
	 * down its cooldown or runs its mode.
	 */
	public static final void updateEnemies() {
		for (int idx = 0; idx < entityCounts[currentLevel]; idx++) {
			int tileX, tileY;
			if (entityKind[currentLevel][idx] == 2) {
				tileX = (playerPixelX >> 8) / tileWidth;
				tileY = (playerPixelY >> 8) / tileHeight;
			} else {
				tileX = (entityPosX[idx] >> 8) / tileWidth;
				tileY = (entityPosY[idx] >> 8) / tileHeight;
			}
			if (tileX == playerCol[playerIndex]
					&& tileY == playerRow[playerIndex]
					&& blinkCounter == 0
					&& (entityMode[currentLevel][idx] != 3 && entityMode[currentLevel][idx] != 4
					&& entityMode[currentLevel][idx] != 5)) {
			switch (entityKind[currentLevel][idx]) {
			case 0:
				health -= 192;
				blinkCounter = 20;
				checkGameOver();
				break;
			case 1:
				health -= 128;
				blinkCounter = 20;
				checkGameOver();
				break;
			case 2:
				// Kind 2 hurts only without hasSpecial, with bossEnabled and before pauseState 2.
				if (!hasSpecial && bossEnabled) {
					if (pauseState < 2) {
						health -= 128;
						blinkCounter = 20;
						checkGameOver();
					}
				}
				break;
			}
		}
			
			if (entityLife[idx] != 0) {
				entityLife[idx] -= Engine.timeStep;
				if (entityLife[idx] < 0)
					entityLife[idx] = 0;
			} else if (entityKind[currentLevel][idx] != 2) {
				// Runs only for non-kind-2 entities whose cooldown is zero.
				switch (entityMode[currentLevel][idx]) {
				case 0:
					moveUnit(idx);
					break;
				case 1:
					chaseUnit(idx);
					break;
				case 2:
					updateEnemy(idx);
					break;
				case 3: {
					// Three calls at 16 reach 48, after which the entity is counted as defeated.
					entityPhase[idx] += 16;
					if (entityPhase[idx] >= 48) {
						entityPhase[idx] = 0;
						entityMode[currentLevel][idx] = 4;
						if (gameActive && pauseState < 2) {
							comboCounter--;
							if (comboCounter == 0) {
								if (comboThreshold >= 4) {
									pauseState = 1;
									phaseTimer = 0;
								}
							}
						}
						// 都显示完，检测消灭的数
						{
							// Counts the tracked entities and how many are in mode 4.
							int defeated = 0;
							int total = 0;
							for (int idx2 = 0; idx2 < entityCounts[currentLevel]; idx2++) {
								if (entityBlocked[currentLevel][idx2]) {
									total++;
									if (entityMode[currentLevel][idx2] == 4) {
										defeated++;
									}
								}
							}
							// With no tracked entities the counts are both zero, so hidden type-2
							// blocks still appear, but the sound and activeFlags need at least
							// one.
							if (defeated == total) {
								if (total > 0) {
									SoundPlayer.playClip(2, false);
									activeFlags[currentLevel] = true;
								}
								for (int i = 0; i < blockCount[currentLevel]; i++) {
									if (blockTypes[currentLevel][i] == 2
											&& !blockActive[currentLevel][i]
											&& !blockHit[i]
											&& !itemDone[currentLevel][i]) {
										// Revealed blocks get full collision until hit.
										blockActive[currentLevel][i] = true;
										byte tx = blockX[currentLevel][i];
										byte ty = blockY[currentLevel][i];
										collisionMap[ty * mapWidth + tx] = 15;
									}
								}
							}
						}
					}
				}
					break;
				case 4: // 消灭
					break;
				}
			} else {
				// Kind-2 entities with a zero cooldown go to tickPhase instead of the mode switch.
				tickPhase(idx);
			}
		}
	}

}
