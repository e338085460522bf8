/*
 * Reads one byte-coded script from the CS.bin resource and runs it one step per call, driving
 * shared static state for two characters, timers, sounds and image slots. loadScript must run
 * first: it fills scriptBytes with the script's opcodes and helpLines with its strings. runOpcode
 * is then called repeatedly; it reads the opcode at scriptPos and moves scriptPos past the opcode
 * and its operands once that opcode's work is done. Opcodes that span several calls use opState,
 * where 0 means set up and any other value means count down by GameState.timeStep. Opcode 0 ends
 * the script, drops both arrays and may advance the stage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    public static long lastTime = 0L;
    public static long startTime = 0L;
    public static TextBuilder textBuffer;
    public static boolean gameActive;
    public static boolean[] flags = new boolean[]{false, false, false, false};
    public static String[] helpLines;

    /**
     * Opcodes of the loaded script with their operands inline, ending with the 0 opcode that
     * closes the script.
     */
    public static byte[] scriptBytes;
    /**
     * Being a byte, it can index only the first 127 entries of scriptBytes.
     */
    public static byte scriptPos;
    public static byte opcode;
    /**
     * 0 before an opcode's first call; the setup branch increments it, and finishing resets it to
     * 0 for the next opcode.
     */
    public static byte opState;
    /**
     * argA and argB are the two operands of opcodes 1 and 2, compared against the addressed
     * character's column and row.
     */
    public static byte argA;
    public static byte argB;
    public static boolean hasPendingInput;
    public static boolean fading;
    public static boolean blinkOn;
    public static boolean flashing;
    public static int countdown;
    public static byte[] frameIndexes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean isLoadingImage;
    public static byte stage;
    public static int byteOffset;
    /**
     * Selects which of the two characters, 0 or 1, the per-character arrays below are addressed
     * through.
     */
    public static byte playerIndex;
    public static int[] moveDx = new int[]{0, 0};
    public static int[] moveDy = new int[]{0, 0};
    public static byte[] playerCol = new byte[]{0, 0};
    public static byte[] playerRow = new byte[]{0, 0};
    public static byte[] animTimer = new byte[]{0, 0};
    /**
     * Values 0 to 3; opcode 7 sets the two entries to opposite values so each character faces the
     * other.
     */
    public static byte[] chaseDirection = new byte[]{0, 0};
    public static boolean[] active = new boolean[]{true, true};
    public static boolean fireHeld;
    public static boolean animating;
    /**
     * True from loadScript until opcode 0 releases the script.
     */
    public static boolean hasKey;
    public static boolean advancePending;
    public static boolean bossEnabled;
    public static boolean hasSpecial;
    public static boolean finished;

    public static byte playerTileX;
    public static byte playerTileY;
    public static byte pauseState;
    public static int phaseTimer;
    public static byte ammo;
    public static byte attackFrame;
    public static byte currentLevel;
    /**
     * Entry 4 is cleared by opcode 8 at stage 6 and set by opcode 13 at stage 5.
     */
    public static byte[] flags5 = new byte[]{0, 0, 0, 0, 0};

    public static InputStream resourceStream;

    // Loads script number scriptIndex from CS.bin: its opcode bytes and its string table.
    public static final void loadScript(int scriptIndex) {
        hasKey = true;
        scriptPos = 0;
        opState = 0;
        opcode = 0;
        // Counts bytes consumed from the start of the file so a second stream can be skipped
        // forward to the same point.
        byteOffset = 0;
        byte stringCount = 0;

        try {
            GameState.textBuffer.setLength(0);
            GameState.textBuffer.append("/").append("CS.bin");
            // An absolute path makes getResourceAsStream resolve CS.bin from the classpath root.
            resourceStream = Class.forName("java.lang.Thread").getResourceAsStream(GameState.textBuffer.toString());
            DataInputStream stream = new DataInputStream(resourceStream);

            // skip the scripts stored before the requested one
            try {
                // Each earlier script is skipped as a 3-byte header (a byte plus a length
                // converted by reverseShort) and then length bytes; with lengths 10 and 20, asking
                // for script 2 leaves byteOffset at 3+10+3+20 = 36.
                for (int i = 0; i != scriptIndex; ++i) {
                    stream.readByte();
                    int readCount = 0;
                    short length = (short) reverseShort(stream.readShort());
                    byteOffset += 3;
                    stream.skipBytes(length);
                    byteOffset += length;
                }
            } catch (IOException ex) {
            }

            // The requested script's 4-byte header holds a byte, a short that is read and not
            // used, and the number of strings.
            try {
                stream.readByte();
                stream.readShort();
                stringCount = stream.readByte();
                byteOffset += 4;
            } catch (IOException ex) {
            }

            // Where the opcodes begin in the file, kept so the second stream can be positioned
            // there.
            int scriptStart = byteOffset;
            int scriptLength = 0;
            boolean ended = false;

            // measure the opcode stream up to its terminating 0, counting operand bytes
            byte value;
            // Every opcode is one byte; 1, 2, 9 and 10 carry two operand bytes, and 5, 6, 8, 13
            // and 14 carry one. For the bytes 13, 4, 7, 0 the length is 2 + 1 + 1 = 4, and the
            // closing 0 is included.
            do {
                try {
                    value = stream.readByte();
                    ++scriptLength;
                    switch (value) {
                    case 0:
                        ended = true;
                        break;
                    case 1:
                    case 2:
                    case 9:
                    case 10:
                        scriptLength += 2;
                        stream.skipBytes(2);
                        break;
                    case 5:
                    case 6:
                    case 8:
                    case 13:
                    case 14:
                        ++scriptLength;
                        stream.skipBytes(1);
                    }
                } catch (IOException ex) {
                }
            } while (!ended);

            // This pass only measured the script; the stream reads forward only, so a fresh one is
            // opened to copy the bytes.
            try {
                stream.close();
                System.gc();
            } catch (IOException ex) {
            }

            GameState.textBuffer.setLength(0);
            GameState.textBuffer.append("/").append("CS.bin");
            resourceStream = Class.forName("java.lang.Thread").getResourceAsStream(GameState.textBuffer.toString());
            DataInputStream scriptStream = new DataInputStream(resourceStream);

            int skipped = 0;
            // Skips one byte at a time to reach the first opcode again.
            while (skipped != scriptStart) {
                try {
                    scriptStream.readByte();
                    ++skipped;
                } catch (IOException ex) {
                }
            }

            // Sized to hold exactly the opcodes plus the trailing 0 that runOpcode needs to end
            // the script.
            scriptBytes = new byte[scriptLength];

            int pos = 0;
            while (pos != scriptLength) {
                try {
                    scriptBytes[pos] = scriptStream.readByte();
                    ++pos;
                } catch (IOException ex) {
                }
            }

            helpLines = new String[stringCount];

            // zero-terminated strings follow the opcodes
            for (int line = 0; line < stringCount; ++line) {
                helpLines[line] = new String();

                try {
                    GameState.textBuffer.setLength(0);

                    while ((value = scriptStream.readByte()) != 0) {
                        GameState.textBuffer.append((char) value);
                        ++byteOffset;
                    }

                    helpLines[line] = GameState.textBuffer.toString();
                } catch (IOException ex) {
                }
            }

            try {
                scriptStream.close();
                System.gc();
            } catch (IOException ex) {
            }

        } catch (ClassNotFoundException ex) {
            return;
        }
    }

    // Runs one step of the opcode at scriptPos.
    public static final void runOpcode() {
        // Each case either moves scriptPos on when its work is done, or leaves it so the same
        // opcode runs again on the next call.
        opcode = scriptBytes[scriptPos];
        switch (opcode) {
        case 0:
            scriptPos = 0;
            hasKey = false;
            isLoadingImage = true;
            scriptBytes = null;
            helpLines = null;
            System.gc();
            isLoadingImage = false;
            // Stage is capped at 6 and levelCount at 7; from stage 5 the stage becomes 6 and
            // levelCount 7, and the save is written before resetGame runs.
            if (advancePending) {
                ImageCache.releaseImages();
                advancePending = false;
                ++stage;
                if (stage > 6) {
                    stage = 6;
                }

                GameState.levelCount = (byte) (stage + 1);
                if (GameState.levelCount > 7) {
                    GameState.levelCount = 7;
                }

                GameState.writeSave();
                resetGame(stage);
            }

            if (gameActive && flags[2] && !flags[3]) {
                pauseState = 3;
                phaseTimer = 0;
                hasSpecial = true;
            }

            if (stage == 6 && currentLevel == 0 && flags[3] && hasSpecial) {
                GameState.pausedFlag = true;
                finished = true;
            }
            break;
        // Waits until character 0 stands at column argA and row argB while fireHeld is set; then
        // it stops that character and skips the 3 bytes. Until then hasPendingInput stays true and
        // scriptPos does not move.
        case 1:
            argA = scriptBytes[scriptPos + 1];
            argB = scriptBytes[scriptPos + 2];
            playerIndex = 0;
            hasPendingInput = true;
            if (fireHeld && playerCol[0] == argA && playerRow[0] == argB) {
                moveDx[0] = moveDy[0] = 0;
                scriptPos = (byte) (scriptPos + 3);
                hasPendingInput = false;
            }
            break;
        // Same wait for character 1, and image slot 3 is reloaded from C3.png first.
        case 2:
            argA = scriptBytes[scriptPos + 1];
            argB = scriptBytes[scriptPos + 2];
            playerIndex = 1;
            // Clearing the slot and collecting before decoding lets the old image be freed first;
            // if loading fails the slot stays null.
            ImageCache.images[3] = null;
            System.gc();

            try {
                ImageCache.images[3] = Image.createImage("/C3.png");
            } catch (IOException ex) {
            }

            hasPendingInput = true;
            if (fireHeld && playerCol[1] == argA && playerRow[1] == argB) {
                moveDx[1] = moveDy[1] = 0;
                scriptPos = (byte) (scriptPos + 3);
                hasPendingInput = false;
            }
            break;
        // Does nothing and does not move scriptPos, so the script stays on this opcode.
        case 3:
            return;
        // Switches to the other character and loads its image into slot 3: C2.png for 0, C3.png
        // for 1.
        case 4:
            if (playerIndex == 0) {
                playerIndex = 1;
            } else {
                playerIndex = 0;
            }

            ++scriptPos;
            ImageCache.images[3] = null;
            System.gc();

            try {
                if (playerIndex == 0) {
                    ImageCache.images[3] = Image.createImage("/C2.png");
                } else {
                    ImageCache.images[3] = Image.createImage("/C3.png");
                }
            } catch (IOException ex) {
            }
            break;
        // Sets up an attack with ammo from the operand, one less for opcode 14. This case only
        // sets up; it never moves scriptPos or resets opState itself.
        case 5:
        case 6:
        case 14:
            if (opState == 0) {
                animating = true;
                ammo = scriptBytes[scriptPos + 1];
                if (opcode == 14) {
                    --ammo;
                }

                attackFrame = 0;
                ++opState;
            }
            break;
        // Columns are compared before rows: if character 0 is left of character 1 it gets 1 and
        // the other 3. With equal positions nothing changes.
        case 7:
            if (playerCol[0] < playerCol[1]) {
                chaseDirection[0] = 1;
                chaseDirection[1] = 3;
            } else if (playerCol[0] > playerCol[1]) {
                chaseDirection[0] = 3;
                chaseDirection[1] = 1;
            } else if (playerRow[0] < playerRow[1]) {
                chaseDirection[0] = 2;
                chaseDirection[1] = 0;
            } else if (playerRow[0] > playerRow[1]) {
                chaseDirection[0] = 0;
                chaseDirection[1] = 2;
            }

            ++scriptPos;
            break;
        // Waits for the operand's count; with operand 30 and timeStep 10 the count reaches 0 on
        // the third later call, and then the 2 bytes are skipped.
        case 8:
            if (opState == 0) {
                countdown = scriptBytes[scriptPos + 1];
                fading = true;
                ++opState;
                if (stage == 6) {
                    flags5[4] = 0;
                    break;
                }
            } else {
                countdown -= GameState.timeStep;
                if (countdown <= 0) {
                    countdown = 0;
                    opState = 0;
                    fading = false;
                    scriptPos = (byte) (scriptPos + 2);
                }
            }
            break;
        // Loads E3.png into slot 7 and places the tile at character 0's column and the row from
        // the second operand, which leaves the first operand unused here. phaseTimer then grows by
        // 4 * timeStep; with timeStep 8 it reaches 96 on the third call, is set to 80, and the 3
        // bytes are skipped.
        case 9:
            if (opState == 0) {
                isLoadingImage = true;
                ImageCache.images[7] = null;
                System.gc();

                try {
                    ImageCache.images[7] = Image.createImage("/E3.png");
                } catch (IOException ex) {
                }

                isLoadingImage = false;
                playerTileX = playerCol[0];
                playerTileY = scriptBytes[scriptPos + 2];
                phaseTimer = 0;
                bossEnabled = true;
                hasSpecial = false;
                ++opState;
            } else {
                phaseTimer += 4 * GameState.timeStep;
                if (phaseTimer >= 96) {
                    phaseTimer = 80;
                    opState = 0;
                    scriptPos = (byte) (scriptPos + 3);
                }
            }
            break;
        // Shows character 0 facing the direction from the first operand, with blinkOn set, for a
        // countdown from the second operand.
        case 10:
            if (opState == 0) {
                isLoadingImage = true;
                ImageCache.images[3] = null;
                System.gc();

                try {
                    ImageCache.images[3] = Image.createImage("/C2.png");
                } catch (IOException ex) {
                }

                isLoadingImage = false;
                playerIndex = 0;
                chaseDirection[0] = scriptBytes[scriptPos + 1];
                countdown = scriptBytes[scriptPos + 2];
                blinkOn = true;
                animTimer[0] = 0;
                ++opState;
            } else {
                countdown -= GameState.timeStep;
                if (countdown <= 0) {
                    countdown = 0;
                    opState = 0;
                    scriptPos = (byte) (scriptPos + 3);
                }
            }
            break;
        // Counts phaseTimer up to 80, then plays clip 10, sets the timer to 64 and moves on one
        // byte.
        case 11:
            if (opState == 0) {
                phaseTimer = 0;
                ++opState;
            } else {
                phaseTimer += 4 * GameState.timeStep;
                if (phaseTimer >= 80) {
                    SoundPlayer.playClip(10, false);
                    phaseTimer = 64;
                    opState = 0;
                    ++scriptPos;
                }
            }
            break;
        // Runs animTimer[1] up to 48 in steps of 4 * timeStep, then deactivates character 1 and
        // clears bossEnabled and flashing.
        case 12:
            if (opState == 0) {
                ++opState;
                flashing = true;
                animTimer[1] = 0;
            } else {
                animTimer[1] = (byte) (animTimer[1] + 4 * GameState.timeStep);
                if (animTimer[1] >= 48) {
                    animTimer[1] = 0;
                    active[1] = false;
                    bossEnabled = false;
                    flashing = false;
                    opState = 0;
                    ++scriptPos;
                }
            }
            break;
        // Plays the clip named by the operand and skips the 2 bytes. After that, scriptPos points
        // at the next opcode, so scriptBytes[scriptPos + 1] is that opcode's first operand.
        case 13:
            SoundPlayer.playClip(scriptBytes[scriptPos + 1], false);
            scriptPos = (byte) (scriptPos + 2);
            if (stage == 5 && scriptBytes[scriptPos + 1] == 5) {
                flags5[4] = 1;
            }
        }

    }

}
