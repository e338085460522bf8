/*
 * Holds the shared static state of a level: the tile map, per-room object and item tables, the two
 * characters, the inventory, boss counters and the pause and game-over menus. startLevel resets
 * all of this and fills it through a fixed chain of loaders, stepping the loading bar once per
 * stage, then places the characters and starts the level intro. resetRoom reloads only the current
 * room, after a death or a game-over retry. The update/draw pairs read GameCanvas.keys and the
 * menu cursors each frame and report back through flags such as resumeRequested and
 * GameCanvas.exitState. Positions and text coordinates are pixels shifted left by 8 bits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import ralmetro.RalmeTroMidlet;

public final class GameWorld {
   public static long resumeTime = 0L;
   public static long timeStamp = 0L;
   /**
    * Copy of itemCollected for the items kept across a death; drawMenu restores the current room
    * from it while the death panel shows.
    */
   public static boolean[][] itemCollectedSaved;
   public static byte[] roomFlags;
   public static short[] roomValues;
   public static byte[] tileTypes;
   public static short[] tileIndices;
   public static int mapWidth;
   public static int mapHeight;
   public static int textAnchor = 4;
   public static int textAnchorVertical = 32;
   public static String[] texts;
   public static String levelName;
   public static LoadingBar loadingBar;
   /**
    * Index 0 and 1 belong to the two characters, as in every other two-entry character array
    * below.
    */
   public static byte[] characterHealth = {0, 0};
   public static byte state;
   public static boolean loading;
   public static boolean bossRoom;
   public static boolean playerDead;
   public static boolean resumeRequested;
   public static int loadingSteps;
   public static int loadingDone;
   /**
    * Four held-direction flags, always cleared together when input must be dropped.
    */
   public static boolean[] directionHeld = {false, false, false, false};
   public static String[] messages;
   public static boolean soundFlag;
   // Per level, three entries each; -1 means no event
   public static byte[] levelEvents = {0, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};
   /**
    * Indexed by room number and passed to loadRoom to select that room's data.
    */
   public static short[] roomOffsets;
   public static byte[] roomItemCount;
   public static boolean[][] itemCollected;
   public static boolean[] roomCleared;
   public static byte[][] roomObjectTypes;
   public static byte[][] roomObjectPositions;
   public static byte[][] roomObjectStates;
   public static int activeObject;
   public static int objectCount;
   public static int objectIndex;
   public static short[] objectX;
   public static short[] objectY;
   public static byte[] objectType;
   public static byte[] objectState;
   public static boolean showingLevelIntro;
   public static boolean exitReached;
   public static boolean resetting;
   public static boolean timerActive;
   public static boolean finishReached;
   public static int levelIntroTimer;
   public static int timerValue;
   public static byte currentLevel;
   public static int tileWidth;
   public static int tileHeight;
   public static int elapsedTime;
   public static byte collectedCount;
   /**
    * Pixel centre of each character's tile, shifted left 8 bits; characterCol and characterRow
    * hold the same position in tiles.
    */
   public static int[] characterX = {0, 0};
   public static int[] characterY = {0, 0};
   public static byte[] characterCol = {0, 0};
   public static byte[] characterRow = {0, 0};
   public static byte[] startCol = {0, 0};
   public static byte[] startRow = {0, 0};
   public static byte[] characterAnim = {0, 0};
   public static byte[] characterFacing = {0, 0};
   public static byte[] startFacing = {0, 0};
   public static int energy;
   public static int panelSlide;
   public static int gameOverChoice;
   public static boolean swapping;
   public static boolean hintShown;
   public static boolean panelSliding;
   public static boolean doorOpen;
   public static boolean switchPressed;
   public static boolean bossFightStarted;
   public static boolean bossTriggered;
   public static boolean gameCompleted;
   public static byte bossPhase;
   public static byte bossHits;
   public static byte bossTimer;
   public static byte bossState;
   public static byte messageIndex;
   public static byte messageTimer;
   public static int inventorySelection;
   public static int inventoryCount;
   public static byte currentRoom;
   public static boolean transitionActive;
   public static byte selectedObject;
   public static byte heldObject;
   public static byte usedObject;
   /**
    * Five slots; startLevel zeroes them all, and level 6 starts with slot 4 set to 1.
    */
   public static byte[] inventory = {0, 0, 0, 0, 0};
   public static DataInputStream levelStream;
   public static String[] levelIntroLines;

   /**
    * Reloads the current room and puts both characters back. With bossStart they go to fixed tiles
    * (6,7) and (7,7) facing 3; otherwise room 0 of levels 4 to 6 uses fixed tiles (7,14) and
    * (8,14) facing 4; any other case uses the saved start tile and facing. resetting stays true
    * for the whole reload, so code that checks it can tell a reload from normal play. Entering
    * room 11 of level 6 before the boss is triggered also arms the boss fight.
    */
   public static final void resetRoom(boolean bossStart) {
      playerDead = false;
      resetting = true;
      // The scene is reset before loadRoom and refreshed only after the room data and the cleared
      // object selections are in place.
      Scene.reset();
      transitionActive = false;
      loadRoom(roomOffsets[currentRoom], (short) currentRoom, false);
      if (currentLevel == 6 && currentRoom == 11) {
         bossRoom = true;
      } else {
         bossRoom = false;
      }
      usedObject = -1;
      heldObject = -1;
      selectedObject = -1;
      Scene.refresh(true);
      GameCanvas.pauseActive = false;
      if (!bossStart && (currentLevel == 6 || currentLevel == 5 || currentLevel == 4) && currentRoom == 0) {
         characterCol[0] = 7;
         characterCol[1] = 8;
         characterRow[0] = 14;
         characterRow[1] = 14;
         characterFacing[0] = 4;
         characterFacing[1] = 4;
      } else if (bossStart) {
         characterCol[0] = 6;
         characterCol[1] = 7;
         characterRow[0] = 7;
         characterRow[1] = 7;
         characterFacing[0] = 3;
         characterFacing[1] = 3;
      } else {
         characterCol[0] = startCol[0];
         characterCol[1] = startCol[1];
         characterRow[0] = startRow[0];
         characterRow[1] = startRow[1];
         characterFacing[0] = startFacing[0];
         characterFacing[1] = startFacing[1];
      }
      // Tile centre in 8-bit fixed point
      characterX[0] = characterCol[0] * tileWidth + tileWidth / 2 << 8;
      characterY[0] = characterRow[0] * tileHeight + tileHeight / 2 << 8;
      characterX[1] = characterCol[1] * tileWidth + tileWidth / 2 << 8;
      characterY[1] = characterRow[1] * tileHeight + tileHeight / 2 << 8;
      // Before the boss is triggered, character 1 is moved to tile (5,2) after the normal
      // placement has run, so this overrides any of the three cases above.
      if (bossRoom && !bossTriggered) {
         characterCol[1] = 5;
         characterRow[1] = 2;
         characterX[1] = characterCol[1] * tileWidth + tileWidth / 2 << 8;
         characterY[1] = characterRow[1] * tileHeight + tileHeight / 2 << 8;
      }
      swapping = false;
      byte[] anim = characterAnim;
      characterAnim[1] = 0;
      anim[0] = 0;
      // Any held direction is dropped, objects 1 and 2 of the room get state 5, and the boss
      // counters start from zero.
      if (bossRoom && !bossTriggered) {
         boolean[] held0 = directionHeld;
         boolean[] held1 = directionHeld;
         boolean[] held2 = directionHeld;
         directionHeld[3] = false;
         held2[2] = false;
         held1[1] = false;
         held0[0] = false;
         roomObjectStates[currentRoom][1] = 5;
         roomObjectStates[currentRoom][2] = 5;
         bossFightStarted = true;
         bossPhase = 0;
         bossHits = 0;
         bossTimer = 0;
      }
      resetting = false;
   }

   /**
    * Handles pause-menu input for one frame. Completion and death screens take priority and return
    * early. Page 0 has cursor rows 0 to 2 (resume, sound, page 1); page 1 has rows 0 and 1 (back,
    * quit). Up is tested before down, so when both are pressed only up moves the cursor.
    */
   public static final void updateMenu() {
      if (gameCompleted) {
         // Keys 4 and 5 both confirm throughout this class.
         if (GameCanvas.keys[4] || GameCanvas.keys[5]) {
            GameCanvas.exitState = 1;
            GameCanvas.menuState = 3;
            Display.getDisplay(RalmeTroMidlet.instance).setCurrent(RalmeTroMidlet.menuScreen);
         }
         // Cleared on every frame the completion screen shows, whether or not a key is pressed.
         timerActive = false;
         return;
      }
      if (playerDead) {
         if (GameCanvas.keys[4] || GameCanvas.keys[5]) {
            resetRoom(false);
            resumeRequested = true;
         }
         return;
      }
      if (GameCanvas.menuPage == 0) {
         if (GameCanvas.keys[0] && GameCanvas.menuCursor[0] != 0) {
            GameCanvas.menuCursor[0]--;
         } else if (GameCanvas.keys[1] && GameCanvas.menuCursor[0] != 2) {
            GameCanvas.menuCursor[0]++;
         }
         if (GameCanvas.menuCursor[0] != 1 && (GameCanvas.keys[4] || GameCanvas.keys[5])) {
            if (GameCanvas.menuCursor[0] == 0) {
               GameCanvas.pauseActive = false;
               resumeRequested = true;
               // Records when play resumed.
               resumeTime = System.currentTimeMillis();
               return;
            }
            if (GameCanvas.menuCursor[0] == 2) {
               GameCanvas.menuPage = 1;
               GameCanvas.menuCursor[1] = 0;
               return;
            }
         } else if (GameCanvas.menuCursor[0] == 1 && (GameCanvas.keys[4] || GameCanvas.keys[5])) {
            // Toggle sound on/off
            GameCanvas.soundSetting++;
            // Increment then mask flips between 0 and 1; sound stops only on the switch to 0.
            GameCanvas.soundSetting &= 1;
            if (GameCanvas.soundSetting == 0) {
               SoundPlayer.stop();
               return;
            }
         }
      } else {
         if (GameCanvas.keys[0] && GameCanvas.menuCursor[1] != 0) {
            GameCanvas.menuCursor[1]--;
         } else if (GameCanvas.keys[1] && GameCanvas.menuCursor[1] != 1) {
            GameCanvas.menuCursor[1]++;
         }
         if (GameCanvas.keys[4] || GameCanvas.keys[5]) {
            if (GameCanvas.menuCursor[1] == 0) {
               GameCanvas.menuPage = 0;
               GameCanvas.menuCursor[0] = 0;
               return;
            }
            // Quitting from page 1 requests exit and stops sound.
            GameCanvas.exitState = 1;
            SoundPlayer.stop();
         }
      }
   }

   /**
    * Draws the panel that matches updateMenu's current branch. In every drawPanel call here the
    * height subtracted from screenHeight is 12 times the second argument (36, 48, 60), so the
    * third argument centres the panel vertically. Selected rows are wrapped with '^' before and
    * '_' after the text.
    */
   public static final void drawMenu() {
      if (gameCompleted) {
         drawPanel(6, 3, GameCanvas.screenHeight - 36 >> 1, (byte) 0);
         drawString(GameCanvas.screenWidth >> 1 << 8, GameCanvas.screenHeight >> 1 << 8, textAnchor | textAnchorVertical, GameCanvas.getText(24));
         return;
      }
      if (playerDead) {
         drawPanel(8, 4, GameCanvas.screenHeight - 48 >> 1, (byte) 0);
         // Items not yet saved for this room are lost
         for (int index = 0; index < roomItemCount[currentRoom]; index++) {
            if (!itemCollectedSaved[currentRoom][index]) {
               itemCollected[currentRoom][index] = false;
            }
         }
         roomCleared[currentRoom] = false;
         // Four text lines, texts 20 to 23, spaced 10 pixels apart starting 20 above centre.
         for (int index = 0; index < 4; index++) {
            drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 20 + index * 10 << 8, textAnchor, GameCanvas.getText(20 + index));
         }
         return;
      }
      drawPanel(8, 5, GameCanvas.screenHeight - 60 >> 1, (byte) 0);
      if (GameCanvas.menuPage == 0) {
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 26 << 8, textAnchor, GameCanvas.getText(16));
      } else {
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 26 << 8, textAnchor, GameCanvas.getText(15));
      }
      if (GameCanvas.menuPage == 0) {
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append(GameCanvas.menuCursor[0] == 0 ? '^' : ' ').append(GameCanvas.getText(17)).append(GameCanvas.menuCursor[0] == 0 ? '_' : ' ');
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 6 << 8, textAnchor, GameCanvas.textBuffer.toString());
         GameCanvas.textBuffer.setLength(0);
         // The sound row appends text 7 or text 8, depending on soundSetting being 0 or 1.
         GameCanvas.textBuffer.append(GameCanvas.menuCursor[0] == 1 ? '^' : ' ').append(GameCanvas.getText(3)).append(GameCanvas.getText(7 + GameCanvas.soundSetting))
                 .append(GameCanvas.menuCursor[0] == 1 ? '_' : ' ');
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 4 << 8, textAnchor, GameCanvas.textBuffer.toString());
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append(GameCanvas.menuCursor[0] == 2 ? '^' : ' ').append(GameCanvas.getText(15)).append(GameCanvas.menuCursor[0] == 2 ? '_' : ' ');
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 14 << 8, textAnchor, GameCanvas.textBuffer.toString());
         return;
      }
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(GameCanvas.menuCursor[1] == 0 ? '^' : ' ').append(GameCanvas.getText(18)).append(GameCanvas.menuCursor[1] == 0 ? '_' : ' ');
      drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 6 << 8, textAnchor, GameCanvas.textBuffer.toString());
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(GameCanvas.menuCursor[1] == 1 ? '^' : ' ').append(GameCanvas.getText(19)).append(GameCanvas.menuCursor[1] == 1 ? '_' : ' ');
      drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 4 << 8, textAnchor, GameCanvas.textBuffer.toString());
   }

   /**
    * levelIntroTimer is set to 40 by startLevel and reduced by the frame time; the intro ends when
    * it reaches zero or on a confirm key.
    */
   public static final void updateLevelIntro() {
      levelIntroTimer -= GameCanvas.frameTime;
      if (levelIntroTimer <= 0 || GameCanvas.keys[4] || GameCanvas.keys[5]) {
         levelIntroTimer = 0;
         showingLevelIntro = false;
      }
   }

   /**
    * Shows text 12 followed by the 1-based level number, then the two intro lines; levelIntroLines
    * must hold at least two entries.
    */
   public static final void drawLevelIntro() {
      drawPanel(8, 4, GameCanvas.screenHeight - 48 >> 1, (byte) 0);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(GameCanvas.getText(12)).append(currentLevel + 1);
      drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 20 << 8, textAnchor, GameCanvas.textBuffer.toString());
      drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 0 << 8, textAnchor, levelIntroLines[0]);
      drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 10 << 8, textAnchor, levelIntroLines[1]);
   }

   /**
    * panelSlide grows by frameTime*128 per frame and is clamped at 2048; with a frameTime of 1
    * that takes 16 frames. Choices can be changed only once the slide has finished, and the choice
    * is reset to 0 when it does.
    */
   public static final void updateGameOver() {
      if (panelSliding) {
         panelSlide += GameCanvas.frameTime * 128;
         if (panelSlide >= 2048) {
            panelSlide = 2048;
            gameOverChoice = 0;
            panelSliding = false;
         }
      }
      if (!panelSliding && panelSlide == 2048) {
         if (GameCanvas.keys[0] && gameOverChoice == 1) {
            gameOverChoice--;
         } else if (GameCanvas.keys[1] && gameOverChoice == 0) {
            gameOverChoice++;
         }
         if (GameCanvas.keys[4] || GameCanvas.keys[5]) {
            if (gameOverChoice == 0) {
               // On level 6 after the boss was triggered, the retry restarts in room 11 with the
               // timer running from 6000 and boss placement.
               boolean bossStart = false;
               if (currentLevel == 6 && bossTriggered) {
                  currentRoom = 11;
                  timerActive = true;
                  timerValue = 6000;
                  bossStart = true;
               }
               resetRoom(bossStart);
               exitReached = false;
               // A retry gives half of startLevel's values: energy 384 instead of 768 and health
               // 15 instead of 30.
               energy = 384;
               byte[] health = characterHealth;
               characterHealth[1] = 15;
               health[0] = 15;
               resumeRequested = true;
               return;
            }
            // Choice 1 requests exit.
            GameCanvas.exitState = 1;
         }
      }
   }

   /**
    * Draws nothing while the panel is still sliding, matching the point where updateGameOver
    * starts accepting input.
    */
   public static final void drawGameOver() {
      if (!panelSliding && panelSlide == 2048) {
         drawPanel(8, 4, GameCanvas.screenHeight - 48 >> 1, (byte) 0);
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) - 20 << 8, textAnchor, GameCanvas.getText(13));
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append(gameOverChoice == 0 ? '^' : ' ').append(GameCanvas.getText(14)).append(gameOverChoice == 0 ? '_' : ' ');
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 0 << 8, textAnchor, GameCanvas.textBuffer.toString());
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append(gameOverChoice == 1 ? '^' : ' ').append(GameCanvas.getText(15)).append(gameOverChoice == 1 ? '_' : ' ');
         drawString(GameCanvas.screenWidth >> 1 << 8, (GameCanvas.screenHeight >> 1) + 10 << 8, textAnchor, GameCanvas.textBuffer.toString());
      }
   }

   // Swaps the two low bytes
   public static final int swapBytes16(int value) {
      return (value & 0xff00) >> 8 | (value & 0xff) << 8;
   }

   // Reverses the byte order of a 32-bit value
   public static final int swapBytes32(int value) {
      return swapBytes16(value >> 16 & 0xffff) | swapBytes16(value & 0xffff) << 16;
   }

   /**
    * Resets all level state and loads the level named by currentLevel into currentRoom. Exactly
    * ten loadingBar.step calls match loadingSteps = 10, so adding or removing a stage means
    * changing both. The level data is read by loadLevelHeader, loadLevelMap and loadLevelObjects
    * in that order, and levelStream is closed only after loadRoom has run.
    */
   public static final void startLevel(byte mode) {
      resetting = true;
      loading = true;
      loadingSteps = 10;
      loadingDone = 0;
      // The old image reference is dropped and gc runs before the new image is created, so both
      // are not held at once. If loading fails, the slot stays null.
      Scene.images[4] = null;
      System.gc();
      try {
         Scene.images[4] = Image.createImage("/LT.png");
      } catch (IOException ignored) {}
      loadingBar.step();
      collectedCount = 0;
      energy = 768;
      // All five aliases point to the same array, so every inventory slot is zeroed.
      byte[] slot0 = inventory;
      byte[] slot1 = inventory;
      byte[] slot2 = inventory;
      byte[] slot3 = inventory;
      inventory[4] = 0;
      slot3[3] = 0;
      slot2[2] = 0;
      slot1[1] = 0;
      slot0[0] = 0;
      gameOverChoice = 0;
      exitReached = false;
      finishReached = false;
      timerActive = false;
      timerValue = 0;
      doorOpen = false;
      bossTriggered = false;
      switchPressed = false;
      resumeRequested = false;
      bossPhase = 0;
      bossHits = 0;
      bossTimer = 0;
      bossState = 0;
      gameCompleted = false;
      loadingBar.step();
      objectCount = 0;
      activeObject = 0;
      objectIndex = 0;
      objectX = null;
      objectY = null;
      objectType = null;
      objectState = null;
      GameCanvas.pauseActive = false;
      boolean[] held0 = directionHeld;
      boolean[] held1 = directionHeld;
      boolean[] held2 = directionHeld;
      directionHeld[3] = false;
      held2[2] = false;
      held1[1] = false;
      held0[0] = false;
      byte[] facing = characterFacing;
      characterFacing[1] = 0;
      facing[0] = 0;
      byte[] health = characterHealth;
      // Both characters start a level with health 30.
      characterHealth[1] = 30;
      health[0] = 30;
      elapsedTime = 0;
      loadLevelHeader();
      loadingBar.step();
      loadLevelMap();
      loadingBar.step();
      loadLevelObjects();
      loadingBar.step();
      loadRoom(roomOffsets[currentRoom], (short) currentRoom, false);
      if (currentLevel == 6 && currentRoom == 11) {
         bossRoom = true;
      } else {
         bossRoom = false;
      }
      usedObject = -1;
      heldObject = -1;
      selectedObject = -1;
      loadingBar.step();
      try {
         levelStream.close();
         levelStream = null;
         System.gc();
      } catch (IOException ignored) {}
      loadingBar.step();
      // Each level owns three entries of levelEvents, and the first one is run at load. Example:
      // level 0 reads index 0, which is 0, so runLevelEvent(0) runs; level 1 reads index 3, which
      // is -1, so nothing runs. Only levels 0 to 5 are checked.
      if (currentLevel <= 5 && levelEvents[currentLevel * 3 + 0] != -1) {
         runLevelEvent(levelEvents[currentLevel * 3 + 0]);
      }
      loadingBar.step();
      Scene.refresh(true);
      loadingBar.step();
      // Characters are placed after the room refresh, using the same fixed-point tile centre as
      // resetRoom.
      characterX[0] = characterCol[0] * tileWidth + tileWidth / 2 << 8;
      characterY[0] = characterRow[0] * tileHeight + tileHeight / 2 << 8;
      characterX[1] = characterCol[1] * tileWidth + tileWidth / 2 << 8;
      characterY[1] = characterRow[1] * tileHeight + tileHeight / 2 << 8;
      showingLevelIntro = true;
      levelIntroTimer = 40;
      inventoryCount = 0;
      inventorySelection = 0;
      hintShown = false;
      messageTimer = 0;
      messageIndex = 0;
      loadingBar.step();
      // Level 6 starts with slot 4 filled and inventoryCount set to 4.
      if (currentLevel == 6) {
         inventory[4] = 1;
         inventoryCount = 4;
      }
      // Both flags are cleared only after all loading is done, then the sound starts.
      resetting = false;
      loading = false;
      SoundPlayer.play(12, false);
   }
}
