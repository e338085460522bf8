/*
 * Runs the game's front-end menus on a full-screen canvas and supplies shared helpers for keys,
 * timing, random numbers and saved settings. runLoop handles one pass each time the midlet frame
 * counter changes: it latches keys through updateKeys, steers the screen chosen by menuMode, then
 * repaints, and paint draws that screen through GameWorld. Key events only set keyDown via
 * onKeyPressed and onKeyReleased; they become edge-detected keyHit flags when updateKeys runs.
 * Help and credits pages come from text resources that loadText reads into fileLines. init must
 * run before loadSettings or saveSettings, since both use the saveData buffer it allocates.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ralmetro.RalmeTroMidlet;

public final class GameCanvas2 extends FullCanvas {
	private static int randomSeed;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Raw held state written by the key callbacks; only updateKeys copies it into keyState, so
	 * menu code sees one consistent snapshot per frame.
	 */
	private static boolean[] keyDown = {false, false, false, false, false, false, false, false};
	public static boolean[] keyState = {false, false, false, false, false, false, false, false};
	public static boolean[] prevKeyState = {false, false, false, false, false, false, false, false};
	/**
	 * True on the update a key goes down, and again each time its keyRepeat countdown runs out
	 * while it stays held.
	 */
	public static boolean[] keyHit = {false, false, false, false, false, false, false, false};
	/**
	 * Bit n is set while logical key n is held; rebuilt on every updateKeys call.
	 */
	public static short keyBits;
	public static byte[] keyRepeat = {0, 0, 0, 0, 0, 0, 0, 0};
	// key code / game action pairs for the eight logical keys (0 = unused)
	private static int[] keyMap = {50, 1, 56, 6, 52, 2, 54, 5, 53, 0, -6, 0, -7, 0, 49, 0};
	/**
	 * Set to 2 by updateTiming; credits scrolling subtracts it from scrollTimer each frame.
	 */
	public static int tickStep;
	public static int frameDelta;
	public static int lastTime;
	public static byte soundOn;
	public static byte levelsUnlocked;
	public static byte exitRequested;
	public static boolean menuDone;
	public static boolean gamePaused;
	public static byte pauseMenuPage;
	public static byte[] pauseMenuCursor = {0, 0, 0, 0};
	private static RecordStore recordStore;
	private static byte[] saveData;
	public static final StringBuffer textBuffer = new StringBuffer(32);
	public static final String[] uiStrings = {"LOADING: ", "Exit", "PLAY", "SOUND: ", "HOW TO PLAY", "CREDITS", "QUIT", "OFF", "ON", "CHOOSE LEVEL", "LEVEL ", "BACK", "LEVEL ", "GAME OVER", "RETRY", "QUIT TO MENUS", "PAUSED", "CONTINUE", "NO", "YES", "TRAPPED!", "PRESS 'ACTION'", "TO RESET", "THE ROOM.", "THE END", "" };
	private static boolean painting;
	public static int menuSelection;
	public static int menuItemCount;
	public static int lastTick;
	public static int lineIndex;
	private static int textY;
	/**
	 * Screen shown by runLoop and paint: 0 main menu, 1 level select, 2 help text, 3 credits.
	 */
	public static int menuMode;
	public static boolean menuActive;
	public static int fadeLevel;
	public static int fadeTimer;
	public static int fadeDir;
	public static int fadeStep;
	/**
	 * Index in fileLines of the first line drawn on the current help or credits page; pageLines
	 * says how many lines are drawn from there.
	 */
	public static byte textStart;
	public static byte pageLines;
	public static byte textEnd;
	public static byte scrollTimer;
	public static String[] fileLines;
	
	/**
	 * Shows one menu screen until a choice is made, then either sets menuMode to the next screen,
	 * clears menuActive to leave the menus, or saves and quits.
	 */
	public final void runLoop() {
		lastTick = RalmeTroMidlet.frameCount;
		menuSelection = 0;
		// A finished game opens on the credits, whatever menuMode held.
		if ( GameWorld.gameCompleted ) menuMode = 3;
		menuDone = false;
		menuSelection = 0;
		// The main menu has five entries (uiStrings 2 to 6) and level select has the level line
		// plus BACK; text screens have none, so the up and down keys do nothing there.
		if ( menuMode == 0 )
			menuItemCount = 5;
		else if ( menuMode == 1 )
			menuItemCount = 2;
		else
			menuItemCount = 0;
		if ( menuMode == 3 ) {
			loadText( 0x23, "/C.txt" );
			textStart = 0;
			pageLines = ( byte ) countPageLines();
		}
		else if ( menuMode == 2 ) {
			loadText( 0x46, "/H.txt" );
			textStart = 0;
			pageLines = 7;
		}
		scrollTimer = 0x64;
		// The fade restarts only when entering the main menu with resetMenuFade set; otherwise it
		// carries on from its previous values.
		if ( ( GameWorld.resetMenuFade )
		&&   ( menuMode == 0 ) ) {
			fadeLevel = 0xff;
			fadeTimer = 0x7f;
			fadeDir = -1;
			fadeStep = 8;
		}
		else {
			if ( menuMode == 1 ) GameWorld.stage = 0;
		}
		GameWorld.resetMenuFade = false;
		do {
			// Work happens only when the frame counter has moved, so one frame is never handled
			// twice.
			if ( RalmeTroMidlet.frameCount != lastTick ) {
				if ( !isShown() ) RalmeTroMidlet.suspend( 0 );
				else if ( ( RalmeTroMidlet.paused )
				&&        ( isShown() ) ) RalmeTroMidlet.resume();
				// With fadeStep 8, fadeTimer falls from 127 below zero after 16 frames and flips
				// fadeDir; from 255 the level drops to 127 and then climbs back, clamped to
				// 0..255.
				fadeLevel = fadeLevel + fadeDir * fadeStep;
				if ( fadeLevel < 0 ) fadeLevel = 0;
				if ( fadeLevel > 0xff ) fadeLevel = 0xff;
				fadeTimer = fadeTimer - fadeStep;
				if ( fadeTimer <= 0 ) {
					fadeTimer = 0x7f;
					fadeDir = -fadeDir;
				}
				// isPlaying reports on whatever sound is current, so this loop clip is restarted
				// only when nothing is playing.
				if ( !SoundPlayer.isPlaying( 0xd ) ) SoundPlayer.playClip( 0xd, true );
				updateKeys();
				updateTiming();
				lastTick = RalmeTroMidlet.frameCount;
				if ( !menuDone ) {
					if ( ( keyHit[ 0] ) && ( menuSelection != 0 ) ) menuSelection--;
					else if ( ( keyHit[ 1] ) && ( menuSelection < menuItemCount - 1 ) ) menuSelection++;
					if ( ( menuMode == 1 ) && ( menuSelection == 0 ) ) {
						// Keys 2 and 3 change the stage only while the level line is selected,
						// keeping it within 0 to levelsUnlocked - 1.
						if ( ( keyHit[ 2] ) && ( GameWorld.stage != 0 ) ) GameWorld.stage--;
						else if ( ( keyHit[ 3] ) && ( GameWorld.stage != levelsUnlocked - 1 ) ) GameWorld.stage++;
					}
					if ( menuMode == 0 ) {
						if ( ( menuSelection != 1 ) && ( ( keyHit[ 4] ) || ( keyHit[ 5] ) ) ) menuDone = true;
						else if ( ( menuSelection == 1 ) &&
						( ( keyHit[ 4] ) || ( keyHit[ 5] ) ) ) {
							// Incrementing then masking with 1 toggles soundOn between 0 and 1;
							// switching off also silences the current sound.
							soundOn++;
							soundOn &= 1;
							if ( soundOn == 0 ) SoundPlayer.stopAll();
						}
					}
					else if ( ( menuMode != 3 ) && ( menuMode != 2 ) ) {
						if ( ( keyHit[ 4] ) || ( keyHit[ 5] ) ) menuDone = true;
					}
					else {
						// During credits after a completed game the select keys are ignored, so
						// the credits must run to the end.
						if ( ( keyHit[ 4] ) || ( keyHit[ 5] ) ) {
							if ( menuMode == 2 ) {
								// Help pages advance by pageLines, since the +1 and -1 cancel:
								// with 7 lines pages start at 0, 7, ..., 63, and the step to 70
								// passes 69 and ends the screen.
								textEnd = 0x45;
								textStart += pageLines + 1;
								textStart--;
								if ( textStart >= textEnd ) menuDone = true;
								else pageLines = 7;
							}
							else if ( !GameWorld.gameCompleted ) menuDone = true;
						}
						// credits scroll on by themselves
						if ( menuMode == 3 ) {
							textEnd = 0x22;
							// scrollTimer starts at 100 and tickStep is 2, so each credits page
							// stays up for 50 frames.
							scrollTimer -= tickStep;
							if ( scrollTimer <= 0 ) {
								scrollTimer = 0x64;
								// The extra 1 steps over the marker line that closed the page just
								// shown.
								textStart += pageLines + 1;
								if ( textStart >= textEnd ) {
									menuDone = true;
									// Clearing gameCompleted stops later runs from forcing the
									// credits again.
									GameWorld.gameCompleted = false;
								}
								else if ( menuMode == 3 )
									pageLines = ( byte ) countPageLines();
								else pageLines = 7;
							}
						}
					}
				}
				// painting is set during paint, so no repaint is requested while one is still
				// drawing.
				if ( !painting ) {
					repaint();
					serviceRepaints();
				}
			}
		} while ( !menuDone );
		if ( menuMode == 0 ) {
			if ( menuSelection == 0 ) {
				// With no levels unlocked, PLAY skips level select and leaves the menus directly.
				if ( levelsUnlocked == 0 ) {
					menuActive = false;
					return;
				}
				menuMode = 1;
				return;
			}
			if ( menuSelection == 2 ) {
				menuMode = 2;
				return;
			}
			if ( menuSelection == 3 ) {
				menuMode = 3;
				return;
			}
			if ( menuSelection == 4 ) {
				saveSettings();
				RalmeTroMidlet.quit();
				return;
			}
		}
		else {
			if ( menuMode == 1 ) {
				if ( menuSelection == 1 ) {
					menuMode = 0;
					return;
				}
				// Leaving for the game drops the loaded text lines so their memory can be
				// reclaimed.
				fileLines = null;
				System.gc();
				menuActive = false;
				return;
			}
			if ( ( menuMode == 3 ) || ( menuMode == 2 ) ) menuMode = 0;
		}
	}
	
	// number of lines from the current page start up to the next line beginning with '4' or '5'
	public static final int countPageLines() {
		int count = 0;
		String line;
		do {
			count++;
			line = fileLines[ textStart + count];
		} while ( ( line.charAt( 0 ) != '4' ) && ( line.charAt( 0 ) != '5' ) );
		return count;
	}
	
	/**
	 * Each byte becomes one character; a 0x0D byte ends a line and the byte after it is skipped.
	 */
	public static final void loadText( int lineCount, String path ) {
		fileLines = new String[lineCount];
		int index = 0;
		try {
			// The resource is looked up through the Thread class, so a leading slash makes the
			// path absolute on the classpath.
			Class threadClass = Class.forName( "java.lang.Thread" );
			InputStream input = threadClass.getResourceAsStream( path );
			DataInputStream stream = new DataInputStream( input );
			byte value;
			// An IOException such as end of stream stops reading; the line in progress stays an
			// empty string and later entries stay null.
			try {
				while ( index < lineCount ) {
					textBuffer.setLength( 0 );
					fileLines[ index] = new String();
					while ( ( value = stream.readByte() ) != 0xd ) textBuffer.append( ( char ) value );
					stream.skipBytes( 1 );
					fileLines[ index] = textBuffer.toString();
					index++;
				}
			} catch ( IOException e ) {
			}
			try {
				stream.close();
			} catch ( IOException e ) {
			}
		} catch ( ClassNotFoundException e ) {
		}
	}
	
	/**
	 * Passes both the raw code and the device's game action so keyMap can match either one.
	 */
	public final void keyPressed(int keyCode) {
		GameCanvas2.onKeyPressed(keyCode, getGameAction( keyCode ));
	}
	
	public final void keyReleased(int keyCode) {
		GameCanvas2.onKeyReleased(keyCode, getGameAction( keyCode ));
	}
	
	/**
	 * Skips drawing while hidden; otherwise queues a full-screen cell 2 with GameWorld, adds the
	 * text for menuMode, and lets GameWorld.render draw it all.
	 */
	public final void paint( Graphics graphics ) {
		if ( !isShown() ) return;
		painting = true;
		graphics.setClip( 0, 0, getWidth(), getHeight() );
		GameWorld.cellOffX = 0;
		GameWorld.cellWidth = screenWidth;
		GameWorld.cellHeight = screenHeight;
		GameWorld.cellOffY = 0;
		GameWorld.drawX = 0;
		GameWorld.curImageIndex = 1;
		GameWorld.drawY = 0;
		GameWorld.spriteId = 0;
		GameWorld.queueCell( 2 );
		if ( menuMode == 0 ) {
			// Positions given to drawText are shifted left 8 bits, so 0x2800 is 40 and each 0xa00
			// step is 10 in unshifted units.
			textY = 0x2800;
			lineIndex = 0;
			while ( lineIndex < menuItemCount ) {
				textBuffer.setLength( 0 );
				textBuffer.append( uiText( 2 + lineIndex ) );
				// Entry 1 gets uiStrings 7 plus soundOn appended; with soundOn 1 it reads SOUND:
				// ON.
				if ( lineIndex == 1 ) textBuffer.append( uiText( 7 + soundOn ) );
				GameWorld.drawText( ( screenWidth / 2 ) << 8, textY, GameWorld.alignHCenter, textBuffer.toString() );
				textY += 0xa00;
				lineIndex++;
			}
		}
		else if ( menuMode == 1 ) {
			textY = 0x2800;
			GameWorld.drawText( ( screenWidth / 2 ) << 8, textY, GameWorld.alignHCenter, uiText( 9 ) );
			textY += 0xf00;
			for ( lineIndex = 0; lineIndex < menuItemCount; lineIndex++ ) {
				textBuffer.setLength( 0 );
				if ( lineIndex != menuItemCount - 1 ) {
					// The selected level line gets a marker on each side where the stage can still
					// move: none when levelsUnlocked is 0, only the trailing one at stage 0, only
					// the leading one at the last unlocked stage.
					if ( menuSelection == lineIndex ) {
						if ( levelsUnlocked == 0 ) textBuffer.append( uiText( 10 ) ).append( GameWorld.stage + 1 );
						else if ( GameWorld.stage == 0 ) textBuffer.append( uiText( 10 ) ).append( GameWorld.stage + 1 ).append( "^" );
						else if ( GameWorld.stage == levelsUnlocked - 1 ) textBuffer.append( "_" ).append( uiText( 10 ) ).append( GameWorld.stage + 1 );
						else textBuffer.append( "_" ).append( uiText( 10 ) ).append( GameWorld.stage + 1 ).append( "^" );
					}
					else textBuffer.append( uiText( 10 ) ).append( GameWorld.stage + 1 );
				}
				else textBuffer.append( uiText( 11 ) );
				GameWorld.drawText( ( screenWidth / 2 ) << 8, textY, GameWorld.alignHCenter, textBuffer.toString() );
				textY += 0xa00;
			}
		}
		else if ( menuMode == 3 ) {
			if ( textStart < 0x23 ) {
				textY = 0x2800;
				for ( lineIndex = textStart; lineIndex < textStart + pageLines; lineIndex++ ) {
					textBuffer.setLength( 0 );
					textBuffer.append( fileLines[ lineIndex] );
					// drop the leading marker character
					textBuffer.deleteCharAt( 0 );
					GameWorld.drawText( ( screenWidth / 2 ) << 8, textY, GameWorld.alignHCenter, textBuffer.toString() );
					textY += 0xa00;
				}
			}
		}
		else if ( ( menuMode == 2 )
		&&        ( textStart < 0x46 ) ) {
			textY = 0x2800;
			for ( lineIndex = textStart; lineIndex < textStart + pageLines; lineIndex++ ) {
				GameWorld.drawText( ( screenWidth / 2 ) << 8, textY, GameWorld.alignHCenter, fileLines[ lineIndex] );
				textY += 0xa00;
			}
		}
		GameWorld.render( graphics );
		graphics.setClip( 0, 0, getWidth(), getHeight() );
		painting = false;
	}
	
	/**
	 * Folds the frame counter into the top bits of the seed, then masks off the sign bit so the
	 * seed stays non-negative.
	 */
	public static final void mixSeed() {
		randomSeed ^= RalmeTroMidlet.frameCount << 0x18;
		if ( randomSeed < 0 ) randomSeed ^= 0x1d872b41;
		randomSeed &= 0x7fffffff;
	}
	
	// pseudo-random value in [min, max]
	public static final int random( int min, int max ) {
		// Doubling alone keeps a zero seed at zero, so it is replaced by a fixed nonzero value
		// first.
		if ( randomSeed == 0 ) randomSeed = 0x4652414e;
		int range = max - min + 1;
		// Doubling, folding in a constant when the top bit is set, and masking keep the seed in
		// 0..2^31-1, so the remainder is non-negative; random(1, 6) returns 1 plus seed mod 6.
		randomSeed += randomSeed;
		if ( randomSeed < 0 ) randomSeed ^= 0x1d872b41;
		randomSeed &= 0x7fffffff;
		mixSeed();
		return min + randomSeed % range;
	}
	
	public static final void updateTiming() {
		frameDelta = RalmeTroMidlet.frameCount - lastTime;
		lastTime = RalmeTroMidlet.frameCount;
		// Example: a jump of 50 ticks gives 20, and a counter that has not moved gives 1.
		if ( frameDelta > 0x14 ) frameDelta = 0x14;
		if ( frameDelta <= 0 ) frameDelta = 1;
		tickStep = 2;
	}
	
	public static final int max( int first, int second ) {
		if ( first > second ) return first;
		return second;
	}
	
	public static final int min( int first, int second ) {
		if ( first < second ) return first;
		return second;
	}
	
	public static final int abs( int value ) {
		if ( value < 0 ) return -value;
		return value;
	}
	
	/**
	 * Zero counts as positive and returns 1.
	 */
	public static final int sign( int value ) {
		if ( value < 0 ) return -1;
		return 1;
	}
	
	public static final String uiText( int index ) {
		return uiStrings[index];
	}
	
	/**
	 * Allocates the 45-byte save buffer used by the save-byte accessors and both settings methods,
	 * and resets menuDone and soundOn.
	 */
	public static final void init() {
		saveData = new byte[0x2d];
		menuDone = false;
		soundOn = (byte) 1;
	}
	
	public static final void onKeyPressed(int keyCode, int gameAction) {
		// Right soft key presses are ignored on the final level after completion, or while
		// playerDead is set.
		if ( GameWorld.stage == 6 && GameWorld.gameCompleted && ( keyCode == -7 ) ) return;
		if ( ( ( GameWorld.playerDead )
		&&     ( keyCode == -7 ) ) ) return;
		// Each logical key has a code and action pair in keyMap; every key whose nonzero code or
		// action matches this event is marked held.
		for ( int key = 0; key < 8; key++ )
			if ( ( ( ( keyMap[key * 2] != 0 ) && ( keyCode == keyMap[key * 2 + 0] ) ) || ( ( keyMap[key * 2 + 1] != 0 ) && ( gameAction == keyMap[key * 2 + 1] ) ) ) ) keyDown[key] = true;
	}
	
	public static final void onKeyReleased(int keyCode, int gameAction) {
		// Mirrors onKeyPressed: the same soft key filters apply, and every matching key is marked
		// released.
		if ( GameWorld.stage == 6 && GameWorld.gameCompleted && ( keyCode == -7 ) ) return;
		if ( ( ( GameWorld.playerDead )
		&&     ( keyCode == -7 ) ) ) return;
		for ( int key = 0; key < 8; key++ )
			if ( ( ( ( keyMap[key * 2] != 0 ) && ( keyCode == keyMap[key * 2 + 0] ) ) || ( ( keyMap[key * 2 + 1] != 0 ) && ( gameAction == keyMap[key * 2 + 1] ) ) ) ) keyDown[key] = false;
	}
	
	/**
	 * Clears held and edge state, so nothing held before the call produces a hit until it is
	 * pressed again.
	 */
	public static final void clearKeys() {
		for ( int key = 0; key < 8; key++ ) {
			keyDown[key] = false;
			keyState[key] = false;
			prevKeyState[key] = false;
			keyHit[key] = false;
			keyRepeat[key] = 0;
		}
	}
	
	// latches key states and computes presses with auto-repeat
	public static final void updateKeys() {
		keyBits = 0;
		for ( int key = 0; key < 8; key++ ) {
			keyState[key] = keyDown[key];
			if ( keyDown[key] ) keyBits |= 1 << key;
			// A key held from update 0 gets keyHit on updates 0, 20, 40 and so on: the press loads
			// 20, each held update counts down, and reaching zero fires and reloads.
			if ( ( !prevKeyState[key] )
			&&   ( keyState[key] ) ) {
				keyRepeat[key] = 0x14;
				keyHit[key] = true;
			}
			else if ( ( prevKeyState[key] )
			&&        ( !keyState[key] ) ) {
				keyRepeat[key] = 0;
				keyHit[key] = false;
			}
			else if ( ( prevKeyState[key] )
			&&        ( keyState[key] ) ) {
				if ( --keyRepeat[key] <= 0 ) {
					keyHit[key] = true;
					if ( menuActive ) keyRepeat[key] = 0x14;
					else keyRepeat[key] = 0x14;
				}
				else keyHit[key] = false;
			}
			else keyHit[key] = false;
			prevKeyState[key] = keyState[key];
		}
		
	}
	
	/**
	 * Slot n is stored at saveData[n + 1], leaving byte 0 to saveSettings; indices below 0 or
	 * above 0x2c are ignored.
	 */
	public static final void setSaveByte( int index, byte value ) {
		if ( ( index < 0 ) || ( index > 0x2c ) ) return;
		saveData[index + 1] = value;
	}
	
	public static final byte getSaveByte( int index ) {
		// Out-of-range indices read as 0.
		if ( ( index < 0 ) || ( index > 0x2c ) )
			return (byte) 0;
		return saveData[index + 1];
	}
	
	/**
	 * Reads record 1 into saveData and uses it only when exactly 45 bytes come back; a store error
	 * leaves length at 0, so soundOn falls back to 1 and levelsUnlocked keeps its value.
	 */
	public static final void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore( "The Mummy", true );
		} catch ( RecordStoreException e ) {
		}
		int length = 0;
		try {
			length = recordStore.getRecord( 1, saveData, 0 );
		} catch ( RecordStoreException e ) {
		}
		if ( length == 0x2d ) {
			soundOn = getSaveByte( 0 );
			levelsUnlocked = getSaveByte( 2 );
		}
		else soundOn = (byte) 1;
	}
	
	public static final void saveSettings() {
		try {
			recordStore = RecordStore.openRecordStore( "The Mummy", true );
		} catch ( RecordStoreException e ) {
		}
		// Slot 0 holds the sound setting, slot 1 the constant 1 and slot 2 levelsUnlocked.
		setSaveByte( 0, soundOn );
		setSaveByte( 1, (byte) 1 );
		setSaveByte( 2, levelsUnlocked );
		saveData[0] = 0;
		int result = 0;
		// close every open reference until the store reports it is closed
		while ( result == 0 ) {
			try {
				recordStore.closeRecordStore();
			} catch ( RecordStoreException e ) {
				result = 1;
			}
		}
		// If the delete succeeds, the reopened store is new and empty and addRecord gives the data
		// record ID 1, which loadSettings reads; otherwise record 1 is overwritten in place.
		try {
			RecordStore.deleteRecordStore( "The Mummy" );
			result = 1;
		} catch ( RecordStoreException e ) {
			result = 0;
		}
		try {
			recordStore = RecordStore.openRecordStore( "The Mummy", true );
		} catch ( RecordStoreException e ) {
		}
		if ( result != 0 ) {
			try {
				recordStore.addRecord( saveData, 0, 0x2d );
			} catch ( RecordStoreException e ) {
			}
		}
		else {
			try {
				recordStore.setRecord( 1, saveData, 0, 0x2d );
				return;
			} catch ( RecordStoreException e ) {
				return;
			}
			
		}
	}
}
