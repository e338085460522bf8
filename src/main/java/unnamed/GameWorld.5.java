/*
 * Advances a two-character, tile-based puzzle room by one tick in updateGame and holds all the
 * state that tick reads and writes. Positions are fixed-point pixels with eight fractional bits.
 * They become grid cells by shifting right 8 and dividing by the tile size. Every walk or push
 * lasts three ticks, and the carried flag keeps new input out until the step ends. Per-level
 * tables, indexed first by currentLevel, describe blocks, doors, hazards, gates, floor switches
 * and action tiles, and collisionMap holds the wall bits of the loaded room. When a step ends on
 * an active action tile, the next room is loaded through loadRoom.
 */
package unnamed;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameWorld {

	public static long lastTime = 0L;

	public static long startTime = 0L;

	public static short[] overlayHeight;

	public static String currentText;

	/**
	 * Per-character charges for the action key. An action starts only while the acting character's
	 * entry is above zero, and one charge is spent unless hasKey is set.
	 */
	public static byte[] countdowns = {0, 0};

	public static byte markerX;

	public static byte markerY;

	public static byte markerType;

	public static boolean specialRoom;

	public static boolean turretBlocked;

	public static boolean actionLatch;

	public static boolean gridPuzzle;

	public static byte gridCols;

	public static byte gridRows;

	/**
	 * Cleared all together on entering the special room without hasSpecial. flags[0] is set once
	 * the stage-6 proximity script has started, so that script starts only once.
	 */
	public static boolean[] flags = {false, false, false, false};

	public static byte argA;

	public static byte targetRow;

	public static boolean pendingTransition;

	/**
	 * Looked up at stage*3 + slot, and -1 marks a slot with no script. For example, stage 6 slot 0
	 * reads index 18, which holds 13.
	 */
	public static byte[] scriptIndexMap = {0, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};

	public static int tickCount;

	/**
	 * Write slot of the ten-entry path ring. It is advanced and wrapped (9 becomes 0) before each
	 * write, so it always points at the newest entry.
	 */
	public static int levelStep;

	/**
	 * Tick number recorded with each path entry, so the newest entry has the largest value.
	 */
	public static int[] pathPriority = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Leader column for each path ring slot. frameAnims holds the matching row.
	 */
	public static byte[] frameIndexes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static byte[] frameAnims = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static short[] branchTargets;

	public static byte[] constantCount;

	public static byte[][] constByte1;

	public static byte[][] constByte2;

	public static byte[][] actionTypes;

	public static byte[][] constByte3;

	public static byte[][] constByte4;

	public static byte[][] actionParams;

	/**
	 * Per level and action tile. A true entry makes stepping onto that tile change room, and it is
	 * set by switches, by spending ammo[0] on type 1, or by solving the room for type 4.
	 */
	public static boolean[][] actionActive;

	/**
	 * Per level, true once the room is solved. It keeps the solve effects from running twice and
	 * disables pushing in that room.
	 */
	public static boolean[] hasGroundAlarm;

	public static byte[] enemyCounts;

	public static byte[][] doorKeys;

	/**
	 * Fixed-point x of each block per level, with levelEnds holding y. A block's cell is (value >>
	 * 8) / tileWidth, and a push adds four pixels per tick.
	 */
	public static int[][] levelStarts;

	public static int[][] levelEnds;

	public static byte powerState;

	public static byte[] arrayOpCount;

	public static byte[][] arrayA;

	public static byte[][] arrayB;

	public static byte[][] arrayC;

	/**
	 * Indexed by switch number only, not by level. A true entry means the switch was occupied on
	 * the previous finished step, which keeps its sound from repeating.
	 */
	public static boolean[] collected;

	public static byte[] doorCount;

	public static byte[][] doorX;

	public static byte[][] doorY;

	public static byte[][] doorColors;

	public static byte[][] entityCol;

	public static byte[][] entityRow;

	public static byte[] hazardCount;

	public static byte[][] hazardX;

	public static byte[][] hazardY;

	public static byte[] gateCount;

	public static byte[][] gateCol;

	public static byte[][] gateRow;

	public static boolean[] gateOpen;

	public static byte[] blockCount;

	public static byte[][] blockX;

	public static byte[][] blockY;

	public static byte[][] blockTypes;

	public static byte[] blockTimers;

	public static boolean[][] blockActive;

	public static boolean[] blockHit;

	public static boolean[] bannerVisible;

	public static byte[] bannerX;

	public static byte[] bannerY;

	public static String[] displayedText;

	public static byte[] iincCount;

	public static byte[][] iincA;

	public static byte[][] iincB;

	public static byte[][] iincC;

	public static byte[][] iincD;

	/**
	 * Two slots for the effect spawned by the action animation. A true entry marks a slot in use,
	 * and pressSide records which character filled it.
	 */
	public static boolean[] keyHeld = {false, false};

	public static int[] pressTargetX = {0, 0};

	public static int[] pressTargetY = {0, 0};

	public static int[] pressStartX = {0, 0};

	public static int[] pressStartY = {0, 0};

	public static int[] pressDirX = {0, 0};

	public static int[] pressDirY = {0, 0};

	public static byte[] pressSide = {0, 0};

	/**
	 * Frame tables for directions 0 to 3, indexed by animTimer >> 4. The -1 at index 4 ends the
	 * action animation after four ticks of +16.
	 */
	public static final byte[] frameTableA = {0, 1, 1, 0, -1};

	public static final byte[] frameTableB = {2, 3, 3, 2, -1};

	public static final byte[] frameTableC = {4, 5, 5, 4, -1};

	public static final byte[] frameTableD = {2, 3, 3, 2, -1};

	public static boolean isLoadingImage;

	public static boolean hasGoal;

	public static short[] roomTimers;

	public static short countdownTicks;

	public static byte stage;

	/**
	 * One byte per cell, row-major at row*mapWidth + col. Entering a cell is refused by bit 2 when
	 * moving up, bit 1 moving down, bit 8 moving left and bit 4 moving right. A value of 15 closes
	 * every side and 0 opens them all.
	 */
	public static byte[] collisionMap;

	public static int mapWidth;

	public static int mapHeight;

	public static int tileWidth;

	public static int tileHeight;

	/**
	 * Controlled character, 0 or 1. The expression playerIndex + 1 & 1 names the other character,
	 * because + binds tighter than &.
	 */
	public static byte playerIndex;

	/**
	 * Ticks spent in the current three-tick step, counting 0 to 2. Teleport phases reuse the same
	 * counter.
	 */
	public static byte moveStep;

	/**
	 * Fixed-point centre x of each character, with playerPixelY2 holding y. Grid cells are
	 * recomputed from these at the end of every tick that is not in an action animation.
	 */
	public static int[] playerPixelX2 = {0, 0};

	public static int[] playerPixelY2 = {0, 0};

	public static int[] moveDx = {0, 0};

	public static int[] moveDy = {0, 0};

	public static byte[] playerCol = {0, 0};

	public static byte[] playerRow = {0, 0};

	/**
	 * Follow target column for each character, with keyDown holding the row. It is set to the
	 * leader's tile at the start of a step, so the other character trails one tile behind.
	 */
	public static byte[] keyFire = {0, 0};

	public static byte[] keyDown = {0, 0};

	public static byte[] animTimer = {0, 0};

	/**
	 * Facing of each character: 0 up, 1 right, 2 down, 3 left. Pressing a direction the character
	 * is not facing only turns it and does not move it.
	 */
	public static byte[] chaseDirection = {0, 0};

	/**
	 * Lowered by 64 for each hazard bump; checkGameOver is called right after.
	 */
	public static int health;

	/**
	 * Hurt cooldown, lowered by GameCanvas2.timeStep and clamped at 0. While it is above zero,
	 * hazard bumps do no damage.
	 */
	public static int blinkCounter;

	public static boolean[] active = {true, true};

	/**
	 * True while a three-tick step is in progress. It blocks switching, actions and new movement
	 * input.
	 */
	public static boolean carried;

	public static boolean animating;

	public static boolean dialogOpen;

	public static boolean hasKey;

	public static boolean hasSpecial;

	public static byte pauseState;

	public static byte dialogIndex;

	public static byte attackFrame;

	public static byte currentLevel;

	/**
	 * Index of the block being pushed, or -1 when none.
	 */
	public static int cameraY;

	public static boolean roomChangePending;

	public static boolean[] buttonHeld = {false, false};

	public static boolean pushingBlock;

	public static boolean isTeleporting;

	public static boolean portalMismatch;

	public static int portalStartX;

	public static int portalStartY;

	public static int portalEndX;

	public static int portalEndY;

	public static int portalStepX;

	public static int portalStepY;

	public static int portalSteps;

	public static int portalPhase;

	public static byte currentStage;

	public static byte currentFrameIdx;

	public static byte enemyIndex;

	/**
	 * Tile, with lastAction, where character 1 stepped into its first teleporter. It is kept while
	 * portalMismatch is true, so only a return to that tile clears the mismatch.
	 */
	public static byte lastDirection;

	public static byte lastAction;

	/**
	 * Facing used by the current push. It returns to -1 once that direction key is released, and a
	 * new push is allowed only at -1, so each push needs a fresh press.
	 */
	public static byte dragDirection;

	public static byte[] ammo = {0, 0, 0, 0, 0};

	/**
	 * Runs one tick in a fixed order: cooldown, switching and action input, then the action
	 * animation (which returns early). After that come input or forced movement, teleport travel,
	 * the three-tick step with room change and block settling, grid refresh, the hazard lookahead,
	 * and finally the checks run when a step ends.
	 */
	public static void updateGame() {
		animating = false;

		// hurt cooldown
		if (blinkCounter != 0) {
			blinkCounter -= GameCanvas2.timeStep;
			if (blinkCounter < 0) {
				blinkCounter = 0;
			}
		}

		// Switching and actions are refused mid-step, during an action animation, under forced
		// movement and when pauseState is 2 or more.
		if (!carried && !buttonHeld[0] && !buttonHeld[1] && !hasKey && pauseState < 2) {
			// switch between the two characters
			if (GameCanvas2.keyJustPressed[7] && !isTeleporting && !portalMismatch) {
				// A character can be switched to only if its active flag is set; otherwise the
				// press keeps the current one.
				if (playerIndex == 0 && active[1]) {
					playerIndex = 1;
				} else if (playerIndex == 1 && active[0]) {
					playerIndex = 0;
				}

				// change character image
				ImageCache.images[3] = null;
				System.gc();
				if (playerIndex == 0) {
					try {
						ImageCache.images[3] = Image.createImage("/C2.png");
					} catch (IOException localIOException2) {
					}
				} else {
					try {
						ImageCache.images[3] = Image.createImage("/C3.png");
					} catch (IOException localIOException3) {
					}
				}
			}

			if (GameCanvas2.keyJustPressed[4] || GameCanvas2.keyJustPressed[5]) {
				// tile in front of the player
				byte tX = playerCol[playerIndex];
				byte tY = playerRow[playerIndex];
				if (chaseDirection[playerIndex] == 0) {
					tY--;
				} else if (chaseDirection[playerIndex] == 1) {
					tX++;
				} else if (chaseDirection[playerIndex] == 2) {
					tY++;
				} else {
					tX--;
				}

				// Any block hit or dialog opened by this press clears this, so the same press does
				// not also start the action animation.
				int canMove = 1;

				// blocks
				int n;
				for (n = 0; n < blockCount[currentLevel]; n++) {
					// A hit block is marked and its timer restarted only if it is active and not
					// already hit.
					if (tX == blockX[currentLevel][n] && tY == blockY[currentLevel][n]
							&& blockActive[currentLevel][n] && !blockHit[n]) {
						SoundPlayer.playClip(3, false);
						blockHit[n] = true;
						blockTimers[n] = 0;
						canMove = 0;
					}
				}

				// dialogs
				if (bannerVisible[currentLevel]) {
					if (playerIndex == 0) {
						displayedText[currentLevel] = currentText;
					}
					if (tX == bannerX[currentLevel] && tY == bannerY[currentLevel]) {
						if (!dialogOpen) {
							dialogOpen = true;
							// After the block loop, n equals blockCount[currentLevel].
							dialogIndex = (byte) n;
							attackFrame = 0;
							canMove = 0;
						}
					}
				}

				// An action needs no animation already running, the latch clear, and either a
				// charge left or hasKey.
				if (!isTeleporting && canMove != 0 && !buttonHeld[0] && !buttonHeld[1] && !actionLatch && (countdowns[playerIndex] > 0 || hasKey)) {
					SoundPlayer.playClip(6, false);
					buttonHeld[playerIndex] = true;
					animTimer[playerIndex] = 0;
					if (!hasKey) {
						countdowns[playerIndex]--;
					}
				}
			}
		}

		// The latch is cleared here, after the input check, so it blocks an action for exactly the
		// tick it was set.
		if (actionLatch) {
			actionLatch = false;
		}

		// A pending transition starts the action animation for character 0 without a key press or
		// charge; it is consumed once started.
		if (hasKey && pendingTransition && playerIndex == 0) {
			SoundPlayer.playClip(6, false);
			buttonHeld[0] = true;
			animTimer[0] = 0;
			pendingTransition = false;
		}

		// screen transition in progress
		if (buttonHeld[0] || buttonHeld[1]) {
			// Each tick adds 16, so animTimer >> 4 counts frames 1, 2, 3, 4. The effect is spawned
			// on frame 1, and frame 4 hits the -1 end marker.
			animTimer[playerIndex] += 16;
			if (animTimer[playerIndex] >> 4 == 1 && (!keyHeld[0] || !keyHeld[1])) {
				// Uses the first free slot. The check above ensures at least one slot is free.
				int i = !keyHeld[0] ? 0 : 1;
				keyHeld[i] = true;
				if (playerIndex == 0) {
					pressSide[i] = 0;
				} else {
					pressSide[i] = 1;
				}
				pressStartX[i] = playerPixelX2[playerIndex];
				pressStartY[i] = playerPixelY2[playerIndex];
				switch (chaseDirection[playerIndex]) {
					case 0:
						// The offsets are in the same eight-fraction-bit units; for example, 768
						// is three pixels.
						pressTargetX[i] = playerPixelX2[playerIndex] + 768;
						pressTargetY[i] = playerPixelY2[playerIndex] - 5888;
						pressDirX[i] = 0;
						pressDirY[i] = -1;
						break;

					case 1:
						pressTargetX[i] = playerPixelX2[playerIndex] + 2304;
						pressTargetY[i] = playerPixelY2[playerIndex] - 5888 + 2048;
						pressDirX[i] = 1;
						pressDirY[i] = 0;
						break;

					case 2:
						pressTargetX[i] = playerPixelX2[playerIndex] + 256;
						pressTargetY[i] = playerPixelY2[playerIndex] - 5888 + 4096;
						pressDirX[i] = 0;
						pressDirY[i] = 1;
						break;

					case 3:
						pressTargetX[i] = playerPixelX2[playerIndex] - 2048;
						pressTargetY[i] = playerPixelY2[playerIndex] - 5888 + 2048;
						pressDirX[i] = -1;
						pressDirY[i] = 0;
						break;

					default:
						break;
				}
			}
			// finish animation
			if ((chaseDirection[playerIndex] == 0 && frameTableA[animTimer[playerIndex] >> 4] == -1)
					|| (chaseDirection[playerIndex] == 1 && frameTableB[animTimer[playerIndex] >> 4] == -1)
					|| (chaseDirection[playerIndex] == 2 && frameTableC[animTimer[playerIndex] >> 4] == -1)
					|| (chaseDirection[playerIndex] == 3 && frameTableD[animTimer[playerIndex] >> 4] == -1)) {
				buttonHeld[1] = buttonHeld[0] = false;
			}
			// While an action animation runs nothing else updates: no movement, grid refresh or
			// end-of-step checks.
			return;
		}

		if (!carried && !isTeleporting && pauseState < 2) {
			// Forced movement walks toward column argA and row targetRow. A turn uses up a tick,
			// and when both a column and a row differ, both deltas can be set for a diagonal step.
			if (hasKey) { // forced movement towards the target tile
				if (argA < playerCol[playerIndex]) {
					if (chaseDirection[playerIndex] == 3) {
						moveDx[playerIndex] = -1;
					} else {
						chaseDirection[playerIndex] = 3;
					}
				} else if (argA > playerCol[playerIndex]) {
					if (chaseDirection[playerIndex] == 1) {
						moveDx[playerIndex] = 1;
					} else {
						chaseDirection[playerIndex] = 1;
					}
				}
				if (targetRow < playerRow[playerIndex]) {
					if (chaseDirection[playerIndex] == 0) {
						moveDy[playerIndex] = -1;
					} else {
						chaseDirection[playerIndex] = 0;
					}
				} else if (targetRow > playerRow[playerIndex]) {
					if (chaseDirection[playerIndex] == 2) {
						moveDy[playerIndex] = 1;
					} else {
						chaseDirection[playerIndex] = 2;
					}
				}
				carried = true;
				moveStep = 0;
			} else {
				// release the drag direction once its key is no longer held
				if (dragDirection == 0 && !GameCanvas2.keyDown[0]) {
					dragDirection = -1;
				} else if (dragDirection == 1 && !GameCanvas2.keyDown[3]) {
					dragDirection = -1;
				} else if (dragDirection == 2 && !GameCanvas2.keyDown[1]) {
					dragDirection = -1;
				} else if (dragDirection == 3 && !GameCanvas2.keyDown[2]) {
					dragDirection = -1;
				}

				// horizontal movement has priority over vertical movement
				moveDx[playerIndex] = moveDy[playerIndex] = 0;
				moveDx[playerIndex + 1 & 1] = moveDy[playerIndex + 1 & 1] = 0;
				if (GameCanvas2.keyDown[2]) {
					if (chaseDirection[playerIndex] == 3) {
						moveDx[playerIndex] = -1;
					} else {
						chaseDirection[playerIndex] = 3; // a turn costs one step
					}
				} else if (GameCanvas2.keyDown[3]) {
					if (chaseDirection[playerIndex] == 1) {
						moveDx[playerIndex] = 1;
					} else {
						chaseDirection[playerIndex] = 1;
					}
				}
				// Vertical input is used only when no horizontal move was chosen, so left or right
				// wins when both are held.
				if (GameCanvas2.keyDown[0] && moveDx[playerIndex] == 0) {
					if (chaseDirection[playerIndex] == 0) {
						moveDy[playerIndex] = -1;
					} else {
						chaseDirection[playerIndex] = 0;
					}
				} else if (GameCanvas2.keyDown[1] && moveDx[playerIndex] == 0) {
					if (chaseDirection[playerIndex] == 2) {
						moveDy[playerIndex] = 1;
					} else {
						chaseDirection[playerIndex] = 2;
					}
				}

				if (moveDx[playerIndex] != 0 || moveDy[playerIndex] != 0) {
					int canMove = 1;

					// walls
					if (moveDy[playerIndex] == -1
							&& (collisionMap[(playerRow[playerIndex] - 1) * mapWidth
									+ playerCol[playerIndex]] & 2) == 2) {
						canMove = 0;
					} else if (moveDy[playerIndex] == 1
							&& (collisionMap[(playerRow[playerIndex] + 1) * mapWidth
									+ playerCol[playerIndex]] & 1) == 1) {
						canMove = 0;
					} else if (moveDx[playerIndex] == -1
							&& (collisionMap[playerRow[playerIndex] * mapWidth
									+ (playerCol[playerIndex] - 1)] & 8) == 8) {
						canMove = 0;
					} else if (moveDx[playerIndex] == 1
							&& (collisionMap[playerRow[playerIndex] * mapWidth
									+ (playerCol[playerIndex] + 1)] & 4) == 4) {
						canMove = 0;
					}

					// bumping into a hazard hurts
					if (canMove == 0 && blinkCounter == 0) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else {
							tX++;
						}

						for (int n = 0; n < hazardCount[currentLevel]; n++) {
							if (tX == hazardX[currentLevel][n] && tY == hazardY[currentLevel][n]) {
								health -= 64;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}

					// Reset before the push search, so -1 means no block was picked up this step.
					cameraY = -1;

					// pushable blocks
					if (!pushingBlock && powerState == 0 && !hasGroundAlarm[currentLevel]) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else {
							tX++;
						}
						for (int n = 0; n < enemyCounts[currentLevel]; n++) {
							byte enX = (byte) ((levelStarts[currentLevel][n] >> 8) / tileWidth);
							byte enY = (byte) ((levelEnds[currentLevel][n] >> 8) / tileHeight);
							if (tX == enX && tY == enY && dragDirection == -1) {
								canMove = 1;

								// the block itself must be free to move
								if (moveDy[playerIndex] == -1 && (collisionMap[(enY - 1) * mapWidth + enX] & 2) != 0) {
									canMove = 0;
								} else if (moveDx[playerIndex] == 1
										&& (collisionMap[enY * mapWidth + enX + 1] & 4) != 0) {
									canMove = 0;
								} else if (moveDy[playerIndex] == 1
										&& (collisionMap[(enY + 1) * mapWidth + enX] & 1) != 0) {
									canMove = 0;
								} else if (moveDx[playerIndex] == -1
										&& (collisionMap[enY * mapWidth + enX - 1] & 8) != 0) {
									canMove = 0;
								}

								if (canMove != 0) {
									cameraY = n;
									pushingBlock = true;
									dragDirection = chaseDirection[playerIndex];
									// The block's old cell is opened so the player can enter it.
									// The new cell is closed with 15 when the block comes to rest.
									collisionMap[tY * mapWidth + tX] = 0;
									break;
								}
							}
						}
					}

					// A refused move that picked up no block may still trigger an action tile or a
					// teleporter at the blocked cell.
					if (canMove == 0) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else if (moveDx[playerIndex] == 1) {
							tX++;
						}

						// exits and locked actions
						for (int n = 0; n < constantCount[currentLevel]; n++) {
							if (tX == constByte1[currentLevel][n] && tY == constByte2[currentLevel][n]) {
								// An active action tile starts a normal step toward it and
								// schedules the room change for when the step ends. currentStage
								// and currentFrameIdx come from the tables minus one.
								if (actionActive[currentLevel][n]) {
									keyFire[playerIndex + 1 & 1] = playerCol[playerIndex];
									keyDown[playerIndex + 1 & 1] = playerRow[playerIndex];
									carried = true;
									moveStep = 0;
									roomChangePending = true;
									currentStage = (byte) (constByte3[currentLevel][n] - 1);
									currentFrameIdx = (byte) (constByte4[currentLevel][n] - 1);
									enemyIndex = (byte) n;
									break;
								}
								// An inactive type-1 tile is unlocked by spending one ammo[0]; the
								// move itself still stays refused this tick.
								if (actionTypes[currentLevel][n] == 1 && ammo[0] != 0) {
									ammo[0]--;
									actionActive[currentLevel][n] = true;
								}
							}
						}

						// teleporters, second character only
						if (playerIndex == 1) {
							for (int n = 0; n < iincCount[currentLevel]; n++) {
								if (tX == iincA[currentLevel][n] && tY == iincB[currentLevel][n]) {
									isTeleporting = true;
									if (!portalMismatch) {
										lastDirection = playerCol[1];
										lastAction = playerRow[1];
									}
									portalPhase = 0;
									portalStartX = playerPixelX2[1];
									portalStartY = playerPixelY2[1];
									// Aims at the centre of the destination cell, in fixed point.
									// The travel length is split into moves of at most 768 (three
									// pixels) per tick; for example, a 30-pixel horizontal jump is
									// 7680, giving ten ticks of 768.
									portalEndX = iincC[currentLevel][n] * tileWidth
											+ tileWidth / 2 << 8;
									portalEndY = iincD[currentLevel][n]
											* tileHeight
											+ tileHeight
													/ 2 << 8;
									portalStepX = portalEndX - portalStartX;
									portalStepY = portalEndY - portalStartY;

									portalSteps = GameCanvas2.max(GameCanvas2.abs(portalStepX),
											GameCanvas2.abs(portalStepY)) / 768;
									portalStepX /= portalSteps;
									portalStepY /= portalSteps;
								}
							}
						}
					} else {
						// the other character follows into the current tile
						keyFire[playerIndex + 1 & 1] = playerCol[playerIndex];
						keyDown[playerIndex + 1 & 1] = playerRow[playerIndex];
						carried = true;
						moveStep = 0;
					}
				}
			}
		}

		if (isTeleporting) {
			// Phases 0 and 2 each wait three ticks using moveStep. Phase 1 moves every tick until
			// portalSteps runs out. Reaching phase 3 snaps character 1 to the exact end point.
			if (portalPhase != 1) {
				if (++moveStep == 3) {
					moveStep = 0;
					if (++portalPhase == 3) {
						playerPixelX2[1] = portalEndX;
						playerPixelY2[1] = portalEndY;
						isTeleporting = false;
						byte portalX = (byte) ((playerPixelX2[1] >> 8) / tileWidth);
						byte portalY = (byte) ((playerPixelY2[1] >> 8) / tileHeight);
						// The mismatch stays set unless the arrival cell is the recorded origin.
						// While it is set, the characters cannot switch and the follower does not
						// walk.
						if (portalX == lastDirection && portalY == lastAction) {
							portalMismatch = false;
						} else {
							portalMismatch = true;
						}
						moveStep = 0;
					}
				}
			}
			if (portalPhase == 1) {
				playerPixelX2[1] += portalStepX;
				playerPixelY2[1] += portalStepY;
				if (--portalSteps <= 0) {
					portalSteps = 0;
					portalPhase++;
				}
			}
		}

		if (carried) {
			// the other character walks towards its follow tile
			if (!isTeleporting && !portalMismatch && !hasKey) {
				// The follower closes its row gap before its column gap, one axis per step, and
				// faces the way it moves.
				if (keyDown[playerIndex + 1 & 1] < playerRow[playerIndex + 1 & 1]) {
					moveDy[playerIndex + 1 & 1] = -1;
					chaseDirection[playerIndex + 1 & 1] = 0;
				} else if (keyDown[playerIndex + 1 & 1] > playerRow[playerIndex + 1 & 1]) {
					moveDy[playerIndex + 1 & 1] = 1;
					chaseDirection[playerIndex + 1 & 1] = 2;
				} else if (keyFire[playerIndex + 1 & 1] < playerCol[playerIndex + 1 & 1]) {
					moveDx[playerIndex + 1 & 1] = -1;
					chaseDirection[playerIndex + 1 & 1] = 3;
				} else if (keyFire[playerIndex + 1 & 1] > playerCol[playerIndex + 1 & 1]) {
					moveDx[playerIndex + 1 & 1] = 1;
					chaseDirection[playerIndex + 1 & 1] = 1;
				}
			}

			// pushed block moves with the player
			if (pushingBlock && cameraY != -1) {
				levelStarts[currentLevel][cameraY] += moveDx[playerIndex] * 4 << 8;
				levelEnds[currentLevel][cameraY] += moveDy[playerIndex] * 4 << 8;
			}

			if (hasKey) {
				playerPixelX2[playerIndex] += moveDx[playerIndex] * 4 << 8;
				playerPixelY2[playerIndex] += moveDy[playerIndex] * 4 << 8;
			} else {
				playerPixelX2[playerIndex] += moveDx[playerIndex] * 4 << 8;
				playerPixelY2[playerIndex] += moveDy[playerIndex] * 4 << 8;
				playerPixelX2[playerIndex + 1 & 1] += moveDx[playerIndex + 1 & 1] * 4 << 8;
				playerPixelY2[playerIndex + 1 & 1] += moveDy[playerIndex + 1 & 1] * 4 << 8;
				// When character 1 is inactive in the special room, it is pinned to cell (5, 2)
				// every tick.
				if (specialRoom && !active[1]) {
					// the inactive second character stays at a fixed tile
					playerCol[1] = 5;
					playerRow[1] = 2;
					playerPixelX2[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
					playerPixelY2[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
				}
			}

			// The third tick ends the step: 3 ticks of four pixels move twelve pixels in total.
			if (++moveStep == 3) {
				carried = false;
				moveStep = 0;
				animating = true;
				if (roomChangePending && !hasKey) {
					// Leaving through a type-5 action tile while a goal timer runs stops that
					// timer.
					if (roomTimers[currentLevel] != 0 && hasGoal
							&& actionTypes[currentLevel][enemyIndex] == 5) {
						roomTimers[currentLevel] = 0;
						hasGoal = false;
						countdownTicks = 0;
					}
					// Images are released before loadRoom and reloaded after it, with
					// isLoadingImage set over that span.
					isLoadingImage = true;
					ImageCache.releaseImages();
					roomChangePending = false;
					loadRoom(branchTargets[currentStage], (short) currentStage, true);
					currentLevel = currentStage;
					currentFrameIdx = -1;
					currentStage = -1;

					// Only stage 6, room 11 counts as the special room.
					if (stage == 6 && currentLevel == 11) {
						specialRoom = true;
					} else {
						specialRoom = false;
					}
					if (specialRoom && !active[1]) {
						playerCol[1] = 5;
						playerRow[1] = 2;
						playerPixelX2[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
						playerPixelY2[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
					}
					ImageCache.loadImages(true);
					isLoadingImage = false;
					if (specialRoom && !hasSpecial) {
						flags[3] = (flags[2] = (flags[1] = (flags[0] = false)));
					}
				}
				// pushed block comes to rest
				if (pushingBlock && !hasKey && powerState == 0) {
					pushingBlock = false;
					if (cameraY != -1) {
						byte eyeX = (byte) ((levelStarts[currentLevel][cameraY] >> 8) / tileWidth);
						byte eyeY = (byte) ((levelEnds[currentLevel][cameraY] >> 8) / tileHeight);
						// The block's new cell is closed on every side.
						collisionMap[eyeY * mapWidth + eyeX] = 15;
						for (int n = 0; n < doorCount[currentLevel]; n++) {
							// With key 0 any door cell gives the sound; otherwise the door colour
							// must equal the block's key.
							if (doorKeys[currentLevel][cameraY] == 0) {
								if (doorX[currentLevel][n] == eyeX && doorY[currentLevel][n] == eyeY) {
									SoundPlayer.playClip(5, false);
									break;
								}
							} else if (doorX[currentLevel][n] == eyeX && doorY[currentLevel][n] == eyeY
									&& doorColors[currentLevel][n] == doorKeys[currentLevel][cameraY]) {
								SoundPlayer.playClip(5, false);
								break;
							}
						}
						cameraY = -1;

						// is a block now standing in front of an action tile between two walls?
						boolean found = false;
						for (int n = 0; n < constantCount[currentLevel]; n++) {
							byte tX = constByte1[currentLevel][n];
							byte tY = constByte2[currentLevel][n];
							if (actionParams[currentLevel][n] == 0) {
								tY++;
							} else if (actionParams[currentLevel][n] == 1) {
								tX--;
							} else if (actionParams[currentLevel][n] == 2) {
								tY--;
							} else {
								tX++;
							}

							for (byte en = 0; en < enemyCounts[currentLevel]; en++) {
								byte enX = (byte) ((levelStarts[currentLevel][en] >> 8) / tileWidth);
								byte enY = (byte) ((levelEnds[currentLevel][en] >> 8) / tileHeight);
								if (tX == enX && tY == enY) {
									if (actionParams[currentLevel][n] != 0
											&& actionParams[currentLevel][n] != 2) {
										if ((collisionMap[(enY - 1) * mapWidth + enX] & 2) != 0) {
											found = true;
										} else if ((collisionMap[(enY + 1) * mapWidth + enX] & 1) != 0) {
											found = true;
										}
									} else if ((collisionMap[enY * mapWidth + (enX - 1)] & 8) != 0) {
										found = true;
									} else if ((collisionMap[enY * mapWidth + (enX + 1)] & 4) != 0) {
										found = true;
									}
								}
							}
							if (found) {
								GameCanvas2.pausedFlag = true;
								turretBlocked = true;
								break;
							}
						}
					}
				}
			}
		}

		// grid positions from pixel positions
		playerCol[0] = (byte) ((playerPixelX2[0] >> 8) / tileWidth);
		playerRow[0] = (byte) ((playerPixelY2[0] >> 8) / tileHeight);
		playerCol[1] = (byte) ((playerPixelX2[1] >> 8) / tileWidth);
		playerRow[1] = (byte) ((playerPixelY2[1] >> 8) / tileHeight);

		// look up to four tiles ahead for a hazard
		byte tX = playerCol[playerIndex];
		byte tY = playerRow[playerIndex];
		int sdy = 0;
		int sdx = 0;
		if (chaseDirection[playerIndex] == 0) {
			sdy = -1;
		} else if (chaseDirection[playerIndex] == 1) {
			sdx = 1;
		} else if (chaseDirection[playerIndex] == 2) {
			sdy = 1;
		} else if (chaseDirection[playerIndex] == 3) {
			sdx = -1;
		}
		markerType = -1;
		markerY = -1;
		markerX = -1;
		boolean hitPerturbation = false;
		for (byte step = 0; step < 4; step++) {
			for (int n = 0; n < hazardCount[currentLevel]; n++) {
				if (tX == hazardX[currentLevel][n] && tY == hazardY[currentLevel][n]) {
					markerX = tX;
					markerY = tY;
					markerType = chaseDirection[playerIndex];
					hitPerturbation = true;
					break;
				}
			}

			tX += sdx;
			tY += sdy;

			if (tX < 0 || tX >= mapWidth || tY < 0 || tY >= mapHeight || hitPerturbation) {
				break;
			}
		}

		// a step has just finished
		if (animating && !hasKey) {
			if (stage == 6 && specialRoom && !flags[0]) {
				// When character 0 comes within three cells on both axes of the room's first
				// entity, the stage's first script starts.
				int dx1 = GameCanvas2.abs(entityCol[currentLevel][0] - playerCol[0]);
				int dy1 = GameCanvas2.abs(entityRow[currentLevel][0] - playerRow[0]);
				if (dx1 <= 3 && dy1 <= 3) {
					startScript(scriptIndexMap[stage * 3 + 0]);
					flags[0] = true;
				}
			}

			// record the path history
			levelStep++;
			levelStep %= 10;
			tickCount++;
			pathPriority[levelStep] = tickCount;
			frameIndexes[levelStep] = playerCol[playerIndex];
			frameAnims[levelStep] = playerRow[playerIndex];

			// floor switches
			for (int n = 0; n < arrayOpCount[currentLevel]; n++) {
				tX = arrayA[currentLevel][n];
				tY = arrayB[currentLevel][n];
				// A switch is pressed when either character stands on it. Its target action tile
				// stays active after the character leaves, while collected resets.
				if ((tX == playerCol[playerIndex] && tY == playerRow[playerIndex])
						|| (tX == playerCol[playerIndex + 1 & 1] && tY == playerRow[playerIndex + 1 & 1])) {
					if (!collected[n]) {
						SoundPlayer.playClip(5, false);
					}
					collected[n] = true;
					byte target = arrayC[currentLevel][n];
					if (!actionActive[currentLevel][target]) {
						actionActive[currentLevel][target] = true;
					}
				} else {
					collected[n] = false;
				}
			}

			// blocks standing on their goal tiles
			byte vezes = 0;
			for (byte n = 0; n < doorCount[currentLevel]; n++) {
				for (byte en = 0; en < enemyCounts[currentLevel]; en++) {
					byte enX = (byte) ((levelStarts[currentLevel][en] >> 8) / tileWidth);
					byte enY = (byte) ((levelEnds[currentLevel][en] >> 8) / tileHeight);
					if (doorKeys[currentLevel][0] == 0) {
						if (enX == doorX[currentLevel][n] && enY == doorY[currentLevel][n]
								&& powerState == 0) {
							vezes++;
						}
					} else if (enX == doorX[currentLevel][n] && enY == doorY[currentLevel][n]
							&& doorKeys[currentLevel][en] == doorColors[currentLevel][n]
							&& powerState == 0) {
						vezes++;
					}
				}
			}

			// blocks arranged as a grid relative to the first block
			byte gridMatches = 0;
			// Block y*gridCols + x must sit at block 0's cell plus (x, y). For example, with a 2
			// by 2 grid, block 3 must be one cell right of and one cell below block 0.
			if (gridPuzzle) {
				int baseY = 0;
				int baseX = 0;
				for (byte y = 0; y < gridRows; y++) {
					for (byte x = 0; x < gridCols; x++) {
						if (y == 0 && x == 0) {
							baseX = (levelStarts[currentLevel][0] >> 8) / tileWidth;
							baseY = (levelEnds[currentLevel][0] >> 8) / tileHeight;
							gridMatches++;
						} else {
							int wantX = baseX + x;
							int wantY = baseY + y;
							byte gotX = (byte) ((levelStarts[currentLevel][y * gridCols + x] >> 8) / tileWidth);
							byte gotY = (byte) ((levelEnds[currentLevel][y * gridCols + x] >> 8) / tileHeight);
							if (gotX == wantX && gotY == wantY) {
								gridMatches++;
							}
						}
					}
				}
			}

			// room solved
			if (((vezes == doorCount[currentLevel] && doorCount[currentLevel] > 0) || (gridPuzzle
					&& gridMatches == gridCols * gridRows)) && !hasGroundAlarm[currentLevel]) {
				hasGroundAlarm[currentLevel] = true;
				SoundPlayer.playClip(2, false);

				if (hasGoal) {
					roomTimers[currentLevel] = 0;
					hasGoal = false;
					countdownTicks = 0;
				}

				// Type-3 blocks appear on solving and close their cells with 15.
				for (int n = 0; n < blockCount[currentLevel]; n++) {
					if (blockTypes[currentLevel][n] == 3) {
						blockActive[currentLevel][n] = true;
						tX = blockX[currentLevel][n];
						tY = blockY[currentLevel][n];
						collisionMap[tY * mapWidth + tX] = 15;
					}
				}

				// open the gates
				for (int n = 0; n < gateCount[currentLevel]; n++) {
					gateOpen[n] = true;
					tX = gateCol[currentLevel][n];
					tY = gateRow[currentLevel][n];
					collisionMap[tY * mapWidth + tX] = 0;
				}

				// Type-4 action tiles unlock only when the room is solved.
				for (int n = 0; n < constantCount[currentLevel]; n++) {
					if (actionTypes[currentLevel][n] == 4) {
						if (!actionActive[currentLevel][n]) {
							actionActive[currentLevel][n] = true;
						}
					}
				}
			}
		}
	}

}
