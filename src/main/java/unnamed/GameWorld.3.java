/*
 * Holds the world state in static fields and builds one room at a time from the R.bin resource.
 * loadLevel resets per-room flags and picks enemy images. It then reads the chosen record into
 * tileMap and derives collisionMap, first from tile shapes and then from hazards, doors, bonuses,
 * gates, blocks and enemies. Finally it sizes the per-room entity arrays and places the players.
 * centerCamera then clamps the camera to the active player and submits every map tile through
 * addGlyph. Positions are kept in 8.8 fixed point (pixels times 256), and loadLevel must run first
 * because it allocates tileMap and sets the map and tile sizes centerCamera uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameWorld {
   public static long lastTime = 0L;
   public static long startTime = 0L;
   public static short[] enemyTileX;
   public static int spriteId;
   public static int drawX;
   public static int drawY;
   public static int curDepth;
   public static int cellWidth;
   public static int cellHeight;
   public static int animPhase;
   public static int cellBottom;
   public static byte curImageIndex;
   public static boolean gameOver3;
   public static byte gridCols;
   public static byte gridRows;
   public static boolean[] flags = new boolean[]{false, false, false, false};
   public static boolean fading;
   public static int tickCount;
   public static int levelStep;
   public static int[] pathPriority = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static byte[] frameIndexes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static byte[] frameAnims = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static byte spawnFlag;
   public static byte[] constantCount;
   public static byte[][] constByte1;
   public static byte[][] constByte2;
   public static byte[][] actionTypes;
   public static byte[][] actionParams;
   public static boolean[][] actionActive;
   public static boolean[] hasGroundAlarm;
   public static boolean[] activeFlags;
   public static byte[] enemyCounts;
   public static byte[][] enemyCols;
   public static byte[][] enemyRows;
   public static byte[][] doorKeys;
   public static byte[][] levelHints;
   public static int[][] levelStarts;
   public static int[][] levelEnds;
   public static byte brightness;
   public static byte powerState;
   public static byte[] arrayOpCount;
   public static boolean[] collected;
   public static byte[] entityCounts;
   public static byte[] entityAnimFrame;
   public static byte[] entityState;
   public static int[] entityScreenX;
   public static byte[][] entityCol;
   public static byte[][] entityRow;
   public static byte[][] entityKind;
   public static byte[][] entityMode;
   public static byte[][] entityTypeIndex;
   public static byte[] entityTimer;
   public static byte[] entityPhase;
   public static byte[] entityLife;
   public static int[] entityPosX;
   public static int[] entityPosY;
   public static byte[] entityDir;
   public static short[][] entityFlipped;
   public static short[] entitySpeed;
   public static boolean[][] entityBlocked;
   public static byte[] hazardCount;
   public static byte[][] hazardX;
   public static byte[][] hazardY;
   public static byte[] doorCount2;
   public static byte[][] doorCol;
   public static byte[][] doorRow;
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
   public static boolean[][] itemDone;
   public static byte[] waypointCount;
   public static boolean[] missileActive;
   public static byte[] missileFrame;
   public static int[] missilePosX;
   public static int[] missileTimer;
   public static byte[] npcCount;
   public static boolean[] npcVisited;
   public static byte[] npcState;
   public static int[] npcX;
   public static int[] npcTimer;
   public static byte bossStage;
   public static byte bossTileX;
   public static byte bossTileY;
   public static byte[] bonusCount;
   public static byte[][] bonusCol;
   public static byte[][] bonusRow;
   public static byte[] animFlags;
   public static boolean[] keyHeld = new boolean[]{false, false};
   public static boolean hasGoal;
   public static short[] jumpTarget;
   public static short countdownTicks;
   public static byte stage;
   /**
    * One code per map tile after remapping; each tile covers a 2x2 block of collision cells, so a
    * row holds mapWidth >> 1 codes.
    */
   public static byte[] tileMap;
   /**
    * One byte per collision cell, row-major with stride mapWidth; loadLevel writes 0xF for a
    * blocked cell and 0 for an open one.
    */
   public static byte[] collisionMap;
   /**
    * Map size counted in collision cells, twice the tile counts stored in the record.
    */
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Pixel size of one collision cell, half the size stored in the record; a drawn tile is twice
    * this on each side.
    */
   public static int tileWidth;
   public static int tileHeight;
   public static byte playerIndex;
   /**
    * Per-player positions in 8.8 fixed point, indexed by playerIndex for the active player and by
    * (playerIndex + 1) & 1 for the other.
    */
   public static int[] playerPixelX2 = new int[]{0, 0};
   public static int[] playerPixelY2 = new int[]{0, 0};
   public static int[] moveDx = new int[]{0, 0};
   public static int[] moveDy = new int[]{0, 0};
   public static byte[] playerCol = new byte[]{0, 0};
   public static byte[] playerRow = new byte[]{0, 0};
   public static byte[] baseCol = new byte[]{0, 0};
   public static byte[] baseRow = new byte[]{0, 0};
   public static byte[] chaseDirection = new byte[]{0, 0};
   public static byte[] baseSteps = new byte[]{0, 0};
   public static int blinkCounter;
   public static boolean animating;
   public static boolean hasKey;
   public static boolean bossEnabled;
   public static boolean hasSpecial;
   public static byte playerTileX;
   public static byte playerTileY;
   public static byte comboCounter;
   public static byte comboThreshold;
   public static int playerPixelX;
   public static int playerPixelY;
   public static int phaseTimer;
   public static byte ammo;
   public static byte attackFrame;
   public static int cameraX;
   public static int cameraY2;
   public static byte currentLevel;
   public static int cameraY;
   public static boolean cameraLocked;
   public static boolean[] buttonHeld = new boolean[]{false, false};
   public static boolean isPaused;
   public static boolean portalMismatch;
   public static byte currentStage;
   public static byte currentFrameIdx;
   public static byte lastDirection;
   public static byte lastAction;
   public static byte dragDirection;
   public static InputStream resourceStream;
   public static DataInputStream dataStream;

   /**
    * Rebuilds the world for a room: target_stage selects the record in R.bin and room indexes
    * every per-room table. With placePlayer both players move to the current spawn cell; without
    * it their cells stay as they were, though the history buffers are still reseeded from them.
    */
   public static final void loadLevel(short target_stage, short room, boolean placePlayer) {
      cameraLocked = false;
      buttonHeld[1] = buttonHeld[0] = false;
      isPaused = false;
      animating = false;
      portalMismatch = false;
      attackFrame = 0;
      ammo = 0;
      blinkCounter = 0;
      cameraY = -1;
      keyHeld[1] = keyHeld[0] = false;
      tickCount = 0;
      levelStep = 0;
      lastDirection = lastAction = dragDirection = -1;
      // A nonzero jumpTarget for the room both turns hasGoal on and becomes the starting
      // countdownTicks.
      if (jumpTarget[room] != 0) {
         hasGoal = true;
      } else {
         hasGoal = false;
      }

      countdownTicks = jumpTarget[room];
      // Both enemy image slots are cleared and System.gc() is requested before new images are
      // created; a slot whose image fails to load stays null because the IOException is swallowed.
      ImageCache.images[7] = null;
      ImageCache.images[5] = null;
      System.gc();
      if (entityCounts[room] > 0) {
         try {
            // Only the kind of the room's first entity picks the images. Any kind other than 0 or
            // 1 loads E3 and E1 and enables the boss, unless hasSpecial is already set, in which
            // case both slots stay null.
            switch (entityKind[room][0]) {
               case 0:
                  ImageCache.images[7] = Image.createImage("/E1.png");
                  break;
               case 1:
                  ImageCache.images[7] = Image.createImage("/E2.png");
                  break;
               default:
                  if (!hasSpecial) {
                     ImageCache.images[5] = Image.createImage("/E3.png");
                     ImageCache.images[7] = Image.createImage("/E1.png");
                     bossEnabled = true;
                     comboCounter = comboThreshold = 0;
                  }
            }
         } catch (IOException ignored) {
         }
      }

      gameOver3 = false;
      // When the room has enemies, a nonzero first hint and a nonzero first door key, the enemies
      // form a grid three wide, and PP.png replaces whatever image 7 was loaded above. Integer
      // division drops a partial row: 7 enemies give 2 rows.
      if (enemyCounts[room] != 0 && levelHints[room][0] != 0 && doorKeys[room][0] != 0) {
         gridCols = 3;
         gridRows = (byte) (enemyCounts[room] / gridCols);

         try {
            ImageCache.images[7] = Image.createImage("/PP.png");
         } catch (IOException ignored) {
         }

         gameOver3 = true;
      }

      try {
         Game.textBuffer.setLength(0);
         Game.textBuffer.append("/").append("R.bin");
         // The absolute path is resolved through the Thread class, so the lookup does not depend
         // on this class's package.
         resourceStream = Class.forName("java.lang.Thread").getResourceAsStream(Game.textBuffer.toString());
         dataStream = new DataInputStream(resourceStream);

         int record = 0;

         try {
            // skip the records that come before the requested one
            while (record != target_stage) {
               // Each record is a width byte, a height byte, two cell-size bytes and width*height
               // tile bytes, so after reading the first two the loop skips their product plus 2.
               // Example: bytes 10 and 8 skip 82 bytes to reach the next record.
               int recordSize = dataStream.readByte();
               recordSize *= dataStream.readByte();
               recordSize += 2;
               dataStream.skipBytes(recordSize);
               ++record;
            }

            // Widths and heights are doubled to count collision cells, and cell sizes are halved
            // to match. Stored 10 by 8 tiles of 16 by 16 pixels give a 20 by 16 cell map of 8 by 8
            // pixel cells.
            int width = dataStream.readByte() << 1;
            int height = dataStream.readByte() << 1;
            int cellW = dataStream.readByte() >> 1;
            int cellH = dataStream.readByte();
            cellH >>= 1;
            int cellCount = width * height;
            tileMap = new byte[cellCount / 4];
            collisionMap = new byte[cellCount];

            int tile = 0;
            mapWidth = width;
            mapHeight = height;
            tileWidth = cellW;
            tileHeight = cellH;

            // Reads width*height/4 codes, which equals the stored tile count, one per tile.
            for (; tile < cellCount / 4; ++tile) {
               // remap the stored tile codes to the ones used by the renderer
               byte code;
               // Example of the remap: 25 becomes 12, 26 becomes 17 and 29 becomes 23; any other
               // code of 27 or more moves down by one, so 28 becomes 27 and 30 becomes 29.
               if ((code = dataStream.readByte()) == 25) {
                  code = 12;
               }

               if (code == 26) {
                  code = 17;
               }

               if (code == 29) {
                  code = 23;
               } else if (code >= 27) {
                  --code;
               }

               tileMap[tile] = code;
               // The indices run tile*4 to tile*4+3, so across the whole loop every collision cell
               // is cleared before any shape is marked.
               collisionMap[tile * 4 + 2] = collisionMap[tile * 4 + 3] = collisionMap[tile * 4 + 1] = collisionMap[tile * 4 + 0] = 0;
            }
         } catch (IOException ignored) {
         }
      } catch (ClassNotFoundException ignored) {
      }

      try {
         // The stream is closed and dropped once the record has been read; nothing below reads
         // from it again.
         dataStream.close();
         dataStream = null;
         System.gc();
      } catch (IOException ignored) {
      }

      int i;
      int col;
      int row;

      // each tile covers 2x2 collision cells; mark the blocked ones by tile shape
      for (int y = 0; y < mapHeight; ++y) {
         // Every collision cell looks up its own tile, so each tile's 2x2 block is written four
         // times with the same result. Row offset 0 is top and 1 bottom; column offset 0 is left
         // and 1 right. Example: with mapWidth 20, tile row 1 column 3 has its bottom-left cell at
         // (2 + 1) * 20 + 6 = 66.
         for (int x = 0; x < mapWidth; ++x) {
            int tileCol = x >> 1;
            int tileRow = y >> 1;
            // The first group and 11/16/18 block the bottom row, 1 and 6 three cells, 2/3/12/19
            // the left column, 7/8/14/17 the right column, 4 and 9 one bottom cell and 21 all
            // four; other codes leave the block open.
            switch (tileMap[tileRow * (mapWidth >> 1) + tileCol]) {
               case 0:
               case 5:
               case 10:
               case 13:
               case 15:
               case 22:
               case 23:
               case 24:
               case 28:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 1:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 2:
               case 3:
               case 12:
               case 19:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  break;
               case 4:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  break;
               case 6:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 7:
               case 8:
               case 14:
               case 17:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 9:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 11:
               case 16:
               case 18:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 21:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               default:
                  break;
            }
         }
      }

      // Hazards, doors and bonus items each block the single cell they stand on; their coordinates
      // are collision cells, not tiles.
      for (i = 0; i < hazardCount[room]; ++i) {
         col = hazardX[room][i];
         row = hazardY[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      for (i = 0; i < doorCount2[room]; ++i) {
         col = doorCol[room][i];
         row = doorRow[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      for (i = 0; i < bonusCount[room]; ++i) {
         col = bonusCol[room][i];
         row = bonusRow[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      // The boss cell is blocked only in the room recorded as bossStage.
      if (bossStage == room) {
         col = bossTileX;
         row = bossTileY;
         collisionMap[row * mapWidth + col] = 0xF;
      }

      // gateOpen is reallocated per room. Without the ground alarm, enemies return to their listed
      // cells, gates close and block their cells, and active type 3 blocks are switched off. With
      // it, enemies keep their stored positions and every gate opens and clears its cell.
      gateOpen = new boolean[gateCount[room]];
      if (!hasGroundAlarm[room]) {
         for (i = 0; i < enemyCounts[room]; ++i) {
            col = enemyCols[room][i];
            row = enemyRows[room][i];
            // Cell centre in 8.8 fixed point; the shift binds after the addition. Example: column
            // 3 with tileWidth 8 gives (24 + 4) << 8 = 7168.
            levelStarts[room][i] = col * tileWidth + tileWidth / 2 << 8;
            levelEnds[room][i] = row * tileHeight + tileHeight / 2 << 8;
         }

         for (i = 0; i < gateCount[room]; ++i) {
            gateOpen[i] = false;
            col = gateCol[room][i];
            row = gateRow[room][i];
            collisionMap[row * mapWidth + col] = 0xF;
         }

         for (i = 0; i < blockCount[room]; ++i) {
            if (blockActive[room][i]) {
               if (blockTypes[room][i] == 3) {
                  blockActive[room][i] = false;
               }
            }
         }
      } else {
         for (i = 0; i < gateCount[room]; ++i) {
            gateOpen[i] = true;
            col = gateCol[room][i];
            row = gateRow[room][i];
            collisionMap[row * mapWidth + col] = 0;
         }
      }

      // Rooms with a jump target activate every type 5 action.
      if (jumpTarget[room] != 0) {
         for (i = 0; i < constantCount[room]; ++i) {
            if (actionTypes[room][i] == 5) {
               actionActive[room][i] = true;
            }
         }
      }

      // Block timers and hit flags are new per load, and type 8 blocks are fully reset each time
      // the room is loaded.
      blockTimers = new byte[blockCount[room]];
      blockHit = new boolean[blockCount[room]];

      for (i = 0; i < blockCount[room]; ++i) {
         if (blockTypes[room][i] == 8) {
            itemDone[room][i] = false;
            blockHit[i] = false;
            blockActive[room][i] = true;
            blockTimers[i] = 0;
         }

         col = blockX[room][i];
         row = blockY[room][i];
         // A block stands in the collision map only while active and not done; otherwise its cell
         // is set to 0, overriding any earlier mark on that cell.
         if (blockActive[room][i] && !itemDone[room][i]) {
            collisionMap[row * mapWidth + col] = 0xF;
         } else {
            collisionMap[row * mapWidth + col] = 0;
         }
      }

      // Enemy cells are always blocked. Under the ground alarm the cell is recovered from the
      // stored position by undoing the centring: 7168 >> 8 = 28, minus 4 is 24, divided by 8 gives
      // column 3.
      for (i = 0; i < enemyCounts[room]; ++i) {
         if (hasGroundAlarm[room]) {
            col = (levelStarts[room][i] >> 8) - tileWidth / 2;
            col /= tileWidth;
            row = (levelEnds[room][i] >> 8) - tileHeight / 2;
            row /= tileHeight;
         } else {
            col = enemyCols[room][i];
            row = enemyRows[room][i];
         }

         collisionMap[row * mapWidth + col] = 0xF;
      }

      // Missile and npc position and flag arrays hold two slots per waypoint or npc, while frame,
      // state and timer arrays hold one.
      missilePosX = new int[waypointCount[room] * 2];
      npcX = new int[npcCount[room] * 2];
      missileFrame = new byte[waypointCount[room]];
      npcState = new byte[npcCount[room]];
      missileActive = new boolean[waypointCount[room] * 2];
      npcVisited = new boolean[npcCount[room] * 2];

      for (i = 0; i < waypointCount[room] * 2; ++i) {
         missileActive[i] = false;
      }

      for (i = 0; i < npcCount[room] * 2; ++i) {
         npcVisited[i] = false;
      }

      missileTimer = new int[waypointCount[room]];
      npcTimer = new int[npcCount[room]];
      powerState = brightness = 0;
      // These per-entity arrays are new on every load, so any value not set below starts at zero.
      collected = new boolean[arrayOpCount[room]];
      entityLife = new byte[entityCounts[room]];
      entityPhase = new byte[entityCounts[room]];
      entityTimer = new byte[entityCounts[room]];
      entitySpeed = new short[entityCounts[room]];
      entityPosX = new int[entityCounts[room]];
      entityPosY = new int[entityCounts[room]];
      entityDir = new byte[entityCounts[room]];
      // Stage 6 room 11 skips the general reset and needs at least three entities there. Entities
      // 1 and 2 get mode 5 and entity 0 speed 8192, while every position keeps the zeros of the
      // new arrays.
      if (stage == 6 && room == 11) {
         entityMode[room][2] = entityMode[room][1] = 5;
         entitySpeed[0] = 8192;
         entityPhase[0] = 0;
         phaseTimer = 0;
      } else {
         for (i = 0; i < entityCounts[room]; ++i) {
            // && binds tighter than ||: an entity resets when it is not blocked and its mode is
            // neither 3 nor 4, or when it is blocked and the room's active flag is clear. A reset
            // moves it to its cell centre and sets mode 0, except that mode 5 is kept.
            if (!entityBlocked[room][i] && entityMode[room][i] != 3 && entityMode[room][i] != 4 || entityBlocked[room][i] && !activeFlags[room]) {
               entityPosX[i] = entityCol[room][i] * tileWidth + tileWidth / 2 << 8;
               entityPosY[i] = entityRow[room][i] * tileHeight + tileHeight / 2 << 8;
               if (entityMode[room][i] != 5) {
                  entityMode[room][i] = 0;
               }

               entityPhase[i] = 0;
               // Speed depends on kind in 8.8 fixed point: 512, 1024 and 8192 are 2, 4 and 32.
               if (entityKind[room][i] == 0) {
                  entitySpeed[i] = 512;
               } else if (entityKind[room][i] == 1) {
                  entitySpeed[i] = 1024;
               } else {
                  entitySpeed[i] = 8192;
               }

               entityLife[i] = 0;
            }
         }
      }

      entityAnimFrame = new byte[entityCounts[room]];
      entityState = new byte[entityCounts[room]];
      entityScreenX = new int[entityCounts[room]];

      // Bit 64 of the animation flags for the entity's type sets entityFlipped to 1, otherwise to
      // 0.
      for (i = 0; i < entityCounts[room]; ++i) {
         if ((animFlags[entityTypeIndex[room][i]] & 64) != 0) {
            entityFlipped[room][i] = 1;
         } else {
            entityFlipped[room][i] = 0;
         }
      }

      // Computed from playerTileX and playerTileY whether or not placePlayer is set.
      playerPixelX = playerTileX * tileWidth + tileWidth / 2 << 8;
      playerPixelY = playerTileY * tileHeight + tileHeight / 2 << 8;
      if (placePlayer) {
         int spawnIdx;
         // The spawn cell comes from the tables for currentStage and currentFrameIdx. The active
         // player stands one step along its move direction and the other on the spawn cell; +
         // binds before &, so (playerIndex + 1) & 1 names the other player. Example: spawn (5, 7)
         // with moveDx 1 and moveDy 0 puts the active player at (6, 7).
         spawnIdx = constByte1[currentStage][currentFrameIdx];
         int spawnRow = constByte2[currentStage][currentFrameIdx];
         playerCol[playerIndex] = (byte) (spawnIdx + moveDx[playerIndex] * 1);
         playerRow[playerIndex] = (byte) (spawnRow + moveDy[playerIndex] * 1);
         playerCol[playerIndex + 1 & 1] = (byte) (spawnIdx + moveDx[playerIndex] * 0);
         playerRow[playerIndex + 1 & 1] = (byte) (spawnRow + moveDy[playerIndex] * 0);
         playerPixelX2[0] = playerCol[0] * tileWidth + tileWidth / 2 << 8;
         playerPixelY2[0] = playerRow[0] * tileHeight + tileHeight / 2 << 8;
         playerPixelX2[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
         playerPixelY2[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
         // The other player copies the active player's direction, then cells and directions are
         // saved as the base values.
         chaseDirection[playerIndex + 1 & 1] = chaseDirection[playerIndex];
         baseCol[0] = playerCol[0];
         baseCol[1] = playerCol[1];
         baseRow[0] = playerRow[0];
         baseRow[1] = playerRow[1];
         baseSteps[0] = chaseDirection[0];
         baseSteps[1] = chaseDirection[1];
      }

      // All ten history entries get the active player's cell and the current tickCount, which is 0
      // after the reset above, so none holds a cell from the previously loaded room.
      for (i = 0; i < 10; ++i) {
         frameIndexes[i] = playerCol[playerIndex];
         frameAnims[i] = playerRow[playerIndex];
         pathPriority[i] = tickCount;
      }

      // Whenever stage is 6, room 10's first action is set to type 4 with parameter 1 and
      // deactivated, whichever room was loaded.
      if (stage == 6) {
         actionActive[10][0] = false;
         actionParams[10][0] = 1;
         actionTypes[10][0] = 4;
         actionParams[10][0] = 1;
      }

   }

   /**
    * Centres the camera on the active player, clamped to the map, then submits every tile.
    * Game.screenWidth bounds the view horizontally and Game.scrollY vertically; the map spans
    * tileWidth * mapWidth by tileHeight * mapHeight pixels.
    */
   public static final void centerCamera() {
      int left = (playerPixelX2[playerIndex] >> 8) - Game.screenWidth / 2;
      int right = (playerPixelX2[playerIndex] >> 8) + Game.screenWidth / 2;
      // Example: a 176-wide screen with the player at x 50 gives left -38, clamped to 0; near the
      // right edge left becomes map width minus screen width, so the view ends at the map edge.
      if (left < 0) {
         left = 0;
      }

      if (right > tileWidth * mapWidth) {
         left = tileWidth * mapWidth - Game.screenWidth;
      }

      int top = (playerPixelY2[playerIndex] >> 8) - Game.scrollY / 2;
      int bottom = (playerPixelY2[playerIndex] >> 8) + Game.scrollY / 2;
      if (top < 0) {
         top = 0;
      }

      if (bottom > tileHeight * mapHeight) {
         top = tileHeight * mapHeight - Game.scrollY;
      }

      // Stored back in 8.8 fixed point to match the position fields.
      cameraX = left << 8;
      cameraY2 = top << 8;
      // camera shake
      if ((hasKey && fading
            || stage == 6 && flags[2] && hasSpecial && currentLevel != 0) && !Game.pausedFlag && !animating) {
         // The shake adds up to 768 either way, three pixels, after clamping, so the view can move
         // slightly past the map edge; it never applies while Game.pausedFlag or animating is set.
         cameraX += Game.randomRange(-768, 768);
         cameraY2 += Game.randomRange(-768, 768);
      }

      // A drawn tile spans two collision cells each way; image 4 and zeroed depth, phase and
      // bottom are the defaults for every tile below.
      cellWidth = tileWidth * 2;
      cellHeight = tileHeight * 2;
      curImageIndex = 4;
      cellBottom = 0;
      animPhase = 0;
      curDepth = 0;
      drawY = -cameraY2;

      for (int tileRow = 0; tileRow < mapHeight >> 1; ++tileRow) {

         // drawX restarts at minus the camera for each row, so a tile's screen position is its map
         // position less the camera offset.
         drawX = -cameraX;

         for (int tileCol = 0; tileCol < mapWidth >> 1; ++tileCol) {
            spriteId = tileMap[tileRow * (mapWidth >> 1) + tileCol];
            // addGlyph is passed only the constant 2; everything else this code supplies is the
            // spriteId and draw fields set just before the call.
            addGlyph(2);
            // On tile 23 with spawnFlag 1, two extra 6 by 16 glyphs from image 0, sprites 5 and
            // 14, are drawn 8 pixels down and 6 then 12 pixels right (2048, 1536 and 3072 in 8.8).
            if (spriteId == 23 && spawnFlag == 1) {
               int savedX = drawX;
               int savedY = drawY;
               cellWidth = 6;
               cellHeight = 16;
               curImageIndex = 0;
               drawX += 1536;
               drawY += 2048;

               spriteId = 5;
               addGlyph(2);
               drawX += 1536;
               spriteId = 14;
               addGlyph(2);

               // restore the regular tile drawing settings
               cellWidth = tileWidth * 2;
               cellHeight = tileHeight * 2;
               curImageIndex = 4;
               // drawX must be restored because the step below advances from it; otherwise the
               // rest of the row would be shifted 12 pixels right.
               drawX = savedX;
               drawY = savedY;
            }

            // Advances one drawn tile, tileWidth * 2 pixels in 8.8; drawX restarts every row while
            // drawY accumulates across rows.
            drawX += tileWidth * 2 << 8;
         }

         drawY += tileHeight * 2 << 8;
      }
   }
}
